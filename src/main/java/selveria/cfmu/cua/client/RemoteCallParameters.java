/*
 * Immutable holder of one call's node choice and compression settings, built by the constructor or
 * by createAnyNode and read back through the getters. The broadcast result is transient, so a
 * deserialized copy has it null while the other fields survive. Equality compares every field
 * except the broadcast result. The hash uses mode, restriction, instance and node name, a subset
 * of those fields, so equal objects share a hash.
 */
package selveria.cfmu.cua.client;

import java.io.Serializable;
import java.util.Objects;

/**
 * How one call picks its nodes and compresses its data. The broadcast result is where a broadcast
 * call leaves its outcome; it is not serialized.
 */
public final class RemoteCallParameters implements Serializable {
    private static final long serialVersionUID = 1L;

    private final RemoteCallMode mode;

    private final RemoteCallRestriction restriction;

    private final String specificInstance;

    private final String specificNodeName;

    /**
     * Stored by reference, not copied, so the caller reads the outcome through its own reference
     * after the call.
     */
    private final transient BroadcastResult broadcastResult;

    private final CompressionMode compressionMode;

    /**
     * Compared with the data size only in ABOVE_THRESHOLD mode; createAnyNode pairs 0 with NONE,
     * so nothing is compressed.
     */
    private final int compressionThreshold;

    private final boolean stickySession;

    public RemoteCallParameters(RemoteCallMode mode, RemoteCallRestriction restriction,
            String specificInstance, String specificNodeName, BroadcastResult broadcastResult,
            CompressionMode compressionMode, int compressionThreshold, boolean stickySession) {
        this.mode = mode;
        this.restriction = restriction;
        this.specificInstance = specificInstance;
        this.specificNodeName = specificNodeName;
        this.broadcastResult = broadcastResult;
        this.compressionMode = compressionMode;
        this.compressionThreshold = compressionThreshold;
        this.stickySession = stickySession;
    }

    /**
     * @return parameters for a call to any node, without restriction nor compression
     */
    public static RemoteCallParameters createAnyNode(boolean stickySession) {
        return new RemoteCallParameters(RemoteCallMode.ANY_NODE, RemoteCallRestriction.NONE,
                null, null, null, CompressionMode.NONE, 0, stickySession);
    }

    public RemoteCallMode getMode() {
        return this.mode;
    }

    public RemoteCallRestriction getRestriction() {
        return this.restriction;
    }

    public String getSpecificInstance() {
        return this.specificInstance;
    }

    public String getSpecificNodeName() {
        return this.specificNodeName;
    }

    public BroadcastResult getBroadcastResult() {
        return this.broadcastResult;
    }

    public CompressionMode getCompressionMode() {
        return this.compressionMode;
    }

    public int getCompressionThreshold() {
        return this.compressionThreshold;
    }

    public boolean isStickySession() {
        return this.stickySession;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RemoteCallParameters)) {
            return false;
        }
        RemoteCallParameters that = (RemoteCallParameters) o;
        // Enums are compared with == and strings with Objects.equals, so two null node names count
        // as equal; two objects that differ only in their broadcast result are equal.
        return this.mode == that.mode && this.restriction == that.restriction
                && Objects.equals(this.specificInstance, that.specificInstance)
                && Objects.equals(this.specificNodeName, that.specificNodeName)
                && this.compressionMode == that.compressionMode
                && this.compressionThreshold == that.compressionThreshold
                && this.stickySession == that.stickySession;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.mode, this.restriction, this.specificInstance, this.specificNodeName);
    }
}
