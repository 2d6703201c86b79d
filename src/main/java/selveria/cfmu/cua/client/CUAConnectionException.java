package selveria.cfmu.cua.client;

/**
 * An exception that occurred on the transport/connection side, not within the application.
 *
 */
public final class CUAConnectionException extends Exception {

    /**
     * The type of the exception
     */
    public static enum Type {
        SERVICE_UNAVAILABLE,
        AUTHENTICATION_ERROR,

        /** Something went wrong while connecting. The nature of the problem may be network, DNS, routing ... */
        CONNECTION_ERROR
    }

    /**
     * The type of the exception
     */
    private Type type;

    /**
     * Creates an exception of the given type.
     *
     * @param type
     *            the type of the exception
     */
    public CUAConnectionException(Type type) {
        super();
        this.type = type;
    }

    /**
     * Creates an exception with the given message of the given type.
     *
     * @param type
     *            the type of the exception
     * @param message
     *            the message of the exception
     */
    public CUAConnectionException(Type type, String message) {
        super(message);
        this.type = type;
    }

    /**
     * Creates an exception wrapping the given cause of the given type.
     *
     * @param type
     *            the type of the exception
     * @param t
     *            the wrapped exception
     */
    public CUAConnectionException(Type type, Throwable t) {
        super(t);
        this.type = type;
    }

    /**
     * Creates an exception with the given message of the given type.
     *
     * @param type
     *            the type of the exception
     * @param message
     *            the message of the exception
     * @param t
     *            the wrapped exception
     */
    public CUAConnectionException(Type type, String message, Throwable t) {
        super(message, t);
        this.type = type;
    }

    /**
     * Returns the type of the exception.
     *
     * @return the type of the exception
     */
    public Type getType() {
        return this.type;
    }

}
