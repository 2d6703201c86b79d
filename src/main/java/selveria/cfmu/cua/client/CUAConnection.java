package selveria.cfmu.cua.client;

import java.io.IOException;

/**
 * A CUA connection. Base interface for protocol-specific implementations.
 *
 */
public interface CUAConnection {

    byte[] post(byte[] request) throws CUAConnectionException, IOException;

    byte[] getWebResource(String path) throws CUAConnectionException, IOException;

    boolean requiresAuthentication();

}
