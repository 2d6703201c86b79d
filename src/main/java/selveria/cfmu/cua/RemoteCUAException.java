package selveria.cfmu.cua;

/**
 * Error of a remote call, as reported to the caller of a client stub.
 */
public abstract class RemoteCUAException extends Exception {
    private static final long serialVersionUID = 1L;

    protected RemoteCUAException() {
        super();
    }

    protected RemoteCUAException(String message) {
        super(message);
    }

    protected RemoteCUAException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The node could not serve the call: another node may be tried. */
    public abstract boolean serviceUnavailable();

    /** The node is overloaded: another node may be tried. */
    public abstract boolean overload();

    /** The node could not reach a web resource: another node may be tried. */
    public abstract boolean webResourceUnavailable();

    /** The kind of the error followed by its message. */
    public abstract String getDescription();
}
