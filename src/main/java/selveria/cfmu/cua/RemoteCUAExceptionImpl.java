/*
 * Wraps a failed remote call as one of three kinds: a client-side throwable, a transport
 * CUAConnectionException, or a server status byte. It then classifies the failure through a set of
 * boolean predicates. Each constructor fixes errorKind once. Each predicate switches on that kind
 * and compares either the stored connection type or the status byte. getDescription asks the
 * predicates in turn to pick a header string. An optional RemoteClientContext supplies the server
 * URL, gateway URL and task id, and each getter returns null when no context was given.
 */
package selveria.cfmu.cua;

import selveria.cfmu.cua.client.CUAConnectionException;
import selveria.cfmu.cua.client.RemoteClientContext;

/**
 * Implementation of a RemoteCUAException.
 *
 */
public final class RemoteCUAExceptionImpl extends RemoteCUAException {
    private static final long serialVersionUID = 1L;

    /**
     * Set by whichever constructor is used and never changed afterwards; every predicate below
     * switches on it before looking at any other field.
     */
    public static enum ErrorKind {
        /** error which occurred on server side */
        SERVER_ERROR,

        /** error/exception which occurred client-transport side meaning that the request has not reached the server */
        CONNECTION_ERROR,

        /** error which occurred on client side (generated stub) */
        CLIENT_STUB_ERROR
    }

    /**
     * Error kind. Either stub error / connection error / server error (has a status value associated)
     */
    private ErrorKind errorKind;

    /** Only meaningful if ErrorKind == SERVER_ERROR */
    private byte serverErrorStatus = 0;

    /** Not null only if ErrorKind == CONNECTION_ERROR */
    private CUAConnectionException.Type connectionErrorType;

    /** Details about routing */
    private RemoteClientContext context;

    /**
     * Header strings for getDescription, one per predicate plus the UNKNOWN_EXCEPTION fallback.
     */
    private static final String CLIENT_STUB_ERROR_STR = "CLIENT_STUB_ERROR";

    private static final String INTERNAL_ERROR_STR = "INTERNAL_ERROR";

    private static final String SERVICE_UNAVAILABLE_STR = "SERVICE_UNAVAILABLE";

    private static final String OVERLOAD_STR = "OVERLOAD";
    
    private static final String WEB_RESOURCE_UNAVAILABLE_STR = "WEB_RESOURCE_UNAVAILABLE";

    private static final String ACCESS_DENIED_STR = "ACCESS_DENIED";

    private static final String REQUEST_CANCELLED_STR = "REQUEST_CANCELLED";

    private static final String BACKEND_BUSINESS_EXCEPTION_STR = "BACKEND_BUSINESS_EXCEPTION";

    private static final String ADAPTER_BUSINESS_EXCEPTION_STR = "ADAPTER_BUSINESS_EXCEPTION";

    private static final String UNKNOWN_EXCEPTION_STR = "UNKNOWN_EXCEPTION";

    /**
     * Prefix placed before getMessage() in the description, giving text such as "OVERLOAD:
     * MSG=...".
     */
    private static final String MESSAGE = "MSG=";

    /**
     * Client stub failure with no routing context, so getServerURL, getGatewayURL and getTaskId
     * all return null.
     */
    public RemoteCUAExceptionImpl(Throwable t) {
        this(t, null);
    }
    
    /**
     * Passes a null message and keeps t as the cause; errorKind CLIENT_STUB_ERROR makes
     * clientStubError() true whatever t is.
     */
    public RemoteCUAExceptionImpl(Throwable t, RemoteClientContext context) {
        super(null, t);
        this.errorKind = ErrorKind.CLIENT_STUB_ERROR;
        this.context = context;
    }

    public RemoteCUAExceptionImpl(CUAConnectionException e) {
        this(e, null);
    }
    
    /**
     * Copies the connection type out of e so the predicates can test it without unwrapping the
     * cause; e must be non-null because getType() is called on it.
     */
    public RemoteCUAExceptionImpl(CUAConnectionException e, RemoteClientContext context) {
        super(null, e);
        this.errorKind = ErrorKind.CONNECTION_ERROR;
        this.connectionErrorType = e.getType();
        this.context = context;
    }

    /**
     * The cast picks the (byte, RemoteClientContext) overload, since a bare null would also fit
     * (byte, String).
     */
    public RemoteCUAExceptionImpl(byte status) {
        this(status, (RemoteClientContext) null);
    }
    
    /**
     * Server error with no message; serverErrorStatus holds the raw status byte that the
     * predicates compare against.
     */
    public RemoteCUAExceptionImpl(byte status, RemoteClientContext context) {
        this.errorKind = ErrorKind.SERVER_ERROR;
        this.serverErrorStatus = status;
        this.context = context;
    }
    
    public RemoteCUAExceptionImpl(byte status, String message) {
        this(status, null, message);
    }

    /**
     * Same as the plain status constructor, but hands message to the superclass so getDescription
     * can print it after MSG=.
     */
    public RemoteCUAExceptionImpl(byte status, RemoteClientContext context, String message) {
        super(message);
        this.errorKind = ErrorKind.SERVER_ERROR;
        this.serverErrorStatus = status;
        this.context = context;
    }

    public ErrorKind getErrorKind() {
        return this.errorKind;
    }

    public CUAConnectionException.Type getConnectionErrorType() {
        return this.connectionErrorType;
    }

    /**
     * Autoboxes the primitive field; for stub and connection errors this returns 0, the field's
     * initial value, not null.
     */
    public Byte getServerErrorStatus() {
        return this.serverErrorStatus;
    }

    public String getServerURL() {
        String url = null;
        if (this.context != null) {
            url = this.context.getServerURL();
        }
        return url;
    }

    public String getGatewayURL() {
        String url = null;
        if (this.context != null) {
            url = this.context.getGatewayURL();
        }
        return url;
    }

    public Long getTaskId() {
        Long taskId = null;
        if (this.context != null) {
            taskId = this.context.getTaskId();
        }
        return taskId;
    }

    /**
     * True for any stub error, and for a connection error whose type is CONNECTION_ERROR; server
     * errors always give false. Example: a CUAConnectionException of type SERVICE_UNAVAILABLE
     * gives false here and true in serviceUnavailable().
     */
    public boolean clientStubError() {
        boolean result = false;
        switch (this.errorKind) {
            case CLIENT_STUB_ERROR: {
                result = true;
                break;
            }
            case CONNECTION_ERROR: {
                result = (this.connectionErrorType == CUAConnectionException.Type.CONNECTION_ERROR);
                break;
            }
            default: {
                break;
            }
        }
        return result;
    }

    /**
     * Only a server error with status 10 counts; unknownException repeats the full status list, so
     * a status added to any predicate must be added there too.
     */
    public boolean internalError() {
        boolean result = false;
        switch (this.errorKind) {
            case SERVER_ERROR: {
                result = (this.serverErrorStatus == 10);
                break;
            }
            default: {
                break;
            }
        }
        return result;
    }

    /**
     * Matches in two ways: a connection error of type SERVICE_UNAVAILABLE, or a server error with
     * status 15.
     */
    @Override
    public boolean serviceUnavailable() {
        boolean result = false;
        switch (this.errorKind) {
            case CONNECTION_ERROR: {
                result = (this.connectionErrorType == CUAConnectionException.Type.SERVICE_UNAVAILABLE);
                break;
            }
            case SERVER_ERROR: {
                result = (this.serverErrorStatus == 15);
                break;
            }
            default: {
                break;
            }
        }
        return result;
    }

    @Override
    public boolean overload() {
        boolean result = false;
        switch (this.errorKind) {
            case SERVER_ERROR: {
                result = (this.serverErrorStatus == 20);
                break;
            }
            default: {
                break;
            }
        }
        return result;
    }
    
    @Override
    public boolean webResourceUnavailable() {
        boolean result = false;
        switch (this.errorKind) {
            case SERVER_ERROR: {
                result = (this.serverErrorStatus == 25);
                break;
            }
            default: {
                break;
            }
        }
        return result;
    }

    /**
     * Matches either a connection error of type AUTHENTICATION_ERROR or a server error with status
     * 30.
     */
    public boolean accessDenied() {
        boolean result = false;
        switch (this.errorKind) {
            case CONNECTION_ERROR: {
                result = (this.connectionErrorType == CUAConnectionException.Type.AUTHENTICATION_ERROR);
                break;
            }
            case SERVER_ERROR: {
                result = (this.serverErrorStatus == 30);
                break;
            }
            default: {
                break;
            }
        }
        return result;
    }

    public boolean requestCancelled() {
        boolean result = false;
        switch (this.errorKind) {
            case SERVER_ERROR: {
                result = (this.serverErrorStatus == 40);
                break;
            }
            default: {
                break;
            }
        }
        return result;
    }

    public boolean backendBusinessException() {
        boolean result = false;
        switch (this.errorKind) {
            case SERVER_ERROR: {
                result = (this.serverErrorStatus == 50);
                break;
            }
            default: {
                break;
            }
        }
        return result;
    }

    public boolean adapterBusinessException() {
        boolean result = false;
        switch (this.errorKind) {
            case SERVER_ERROR: {
                result = (this.serverErrorStatus == 60);
                break;
            }
            default: {
                break;
            }
        }
        return result;
    }

    /**
     * True only for a server error whose status is none of 10, 15, 20, 25, 30, 40, 50 or 60; for
     * example, status 35 gives true. Stub and connection errors give false here.
     */
    public boolean unknownException() {
        boolean result = false;
        switch (this.errorKind) {
            case SERVER_ERROR: {
                // none of the known server statuses
                result = !(
                        this.serverErrorStatus == 30
                        || this.serverErrorStatus == 60
                        || this.serverErrorStatus == 50
                        || this.serverErrorStatus == 10
                        || this.serverErrorStatus == 20
                        || this.serverErrorStatus == 40
                        || this.serverErrorStatus == 15
                        || this.serverErrorStatus == 25);
                break;
            }
            default: {
                break;
            }
        }
        return result;
    }

    /**
     * The predicates never overlap, so at most one of them matches and the order of the chain does
     * not change the result. A connection error of type CONNECTION_ERROR ends at
     * CLIENT_STUB_ERROR. Anything unmatched falls to UNKNOWN_EXCEPTION, such as server status 35
     * or a connection error whose type was null.
     */
    @Override
    public String getDescription() {
        String header = null;
        if (clientStubError()) {
            header = CLIENT_STUB_ERROR_STR;
        } else if (internalError()) {
            header = INTERNAL_ERROR_STR;
        } else if (serviceUnavailable()) {
            header = SERVICE_UNAVAILABLE_STR;
        } else if (overload()) {
            header = OVERLOAD_STR;
        } else if (webResourceUnavailable()) {
            header = WEB_RESOURCE_UNAVAILABLE_STR;
        } else if (accessDenied()) {
            header = ACCESS_DENIED_STR;
        } else if (requestCancelled()) {
            header = REQUEST_CANCELLED_STR;
        } else if (backendBusinessException()) {
            header = BACKEND_BUSINESS_EXCEPTION_STR;
        } else if (adapterBusinessException()) {
            header = ADAPTER_BUSINESS_EXCEPTION_STR;
        } else {
            // last resort
            header = UNKNOWN_EXCEPTION_STR;
        }
        
        // Builds header, colon, space, MSG=, then the message; a null message is appended by
        // StringBuilder as the text "null".
        StringBuilder builder = new StringBuilder(header);
        builder.append(":").append(" ");
        builder.append(MESSAGE).append(getMessage());
        
        return builder.toString();
    }

}
