package selveria.cfmu.cua.client;

import selveria.cfmu.common.iem.RoutingContext;
import selveria.cfmu.cua.NMVersion;

/**
 * RemoteClientContextImpl implementation with authenticated call context.
 *
 */
public final class AuthenticatedRemoteClientContextImpl extends RemoteClientContextImpl {

    /**
     *
     * @param clientName
     *            the client service name
     * @param domain
     *            the domain of the authenticated subject
     * @param role
     *            the role of the authenticated subject
     * @param machineName
     *            the client machine name
     * @param usageContext
     *            the usage context
     * @param dmzFlag
     *            whether the caller is in the DMZ
     */
    public AuthenticatedRemoteClientContextImpl(NMVersion version,
                                                String clientName,
                                                String domain,
                                                String role,
                                                String sessionId,
                                                String machineName,
                                                String usageContext,
                                                boolean dmzFlag,
                                                String clientCallId,
                                                RemoteCallParameters callParameters,
                                                ServiceSlice[] clientCallStack,
                                                RoutingContext routingContext) {
        super(version,
              clientName,
              domain,
              role,
              sessionId,
              machineName,
              usageContext,
              dmzFlag,
              clientCallId,
              callParameters,
              clientCallStack,
              routingContext);
    }

    @Override
    public boolean requiresAuthentication() {
        return true;
    }

}
