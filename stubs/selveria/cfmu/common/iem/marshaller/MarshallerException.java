/*
 * Stand-in for the common library, which no registry serves: a small working replacement with
 * only the members that this project calls.
 */
package selveria.cfmu.common.iem.marshaller;

/**
 * Data that could not be written or read.
 */
public class MarshallerException extends Exception {
    private static final long serialVersionUID = 1L;

    public MarshallerException(Throwable cause) {
        super(cause);
    }
}
