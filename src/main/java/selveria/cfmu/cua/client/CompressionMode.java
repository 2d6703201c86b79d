package selveria.cfmu.cua.client;

/**
 * Deflate compression of request arguments and response output.
 */
public enum CompressionMode {
    NONE((byte) 0),
    ALWAYS((byte) 1),
    ABOVE_THRESHOLD((byte) 2);

    /** The value sent in the request header */
    public final byte value;

    private CompressionMode(byte value) {
        this.value = value;
    }

    /**
     * @return ALWAYS or NONE: ABOVE_THRESHOLD compresses when the size is above the threshold
     */
    public static CompressionMode getEffectiveMode(CompressionMode mode, int threshold, int size) {
        if (mode == ABOVE_THRESHOLD) {
            return size > threshold ? ALWAYS : NONE;
        }
        return mode;
    }
}
