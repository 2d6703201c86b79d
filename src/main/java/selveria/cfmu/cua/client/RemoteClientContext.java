package selveria.cfmu.cua.client;

import selveria.cfmu.common.iem.RoutingContext;
import selveria.cfmu.cua.NMVersion;

/**
 * What a client stub sends about its caller with every remote call, and where the call went.
 */
public interface RemoteClientContext {

    NMVersion getVersion();

    String getDomain();

    String getRole();

    String getSessionId();

    String getMachineName();

    String getServerURL();

    String getGatewayURL();

    long getTaskId();

    boolean isInDmz();

    String getClientCallId();

    RemoteCallParameters getRemoteCallParameters();

    ServiceSlice[] getServiceSliceStack();

    RoutingContext getRoutingContext();

    boolean isSimulation();

    boolean requiresAuthentication();
}
