package selveria.cfmu.cua.client;

import selveria.cfmu.cua.RemoteCUAException;

/**
 * Fetches a client application's profile from the gateway.
 */
public interface RemoteProfileServer {

    Profile getProfile() throws RemoteCUAException;

    Profile getProfile(String userId) throws RemoteCUAException;
}
