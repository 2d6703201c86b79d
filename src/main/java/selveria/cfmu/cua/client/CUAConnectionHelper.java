package selveria.cfmu.cua.client;

/**
 * Settings of the HTTP connections, handed in by the library's caller.
 */
public interface CUAConnectionHelper {

    int getSocketTimeoutMs();

    int getSocketConnectTimeoutMs();

    int getMaxConnectionCount();

    /**
     * @return true when the helper is an {@link AuthenticatedCUAConnectionHelper}
     */
    boolean requiresAuthentication();
}
