/*
 * Stand-in for the common library, which no registry serves: a small working replacement with
 * only the members that this project calls.
 */
package selveria.cfmu.common.iem.validation;

import java.io.Serializable;

/**
 * Result of a remote operation with its status.
 */
public class MethodResult<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Status {
        OK,
        INVALID
    }

    private final Status status;

    private final T result;

    public MethodResult(Status status, T result) {
        this.status = status;
        this.result = result;
    }

    public Status getStatus() {
        return this.status;
    }

    public T getResult() {
        return this.result;
    }
}
