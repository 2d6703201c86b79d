package selveria.cfmu.cua.config;

import selveria.cfmu.cua.client.CUAConnectionHelper;

/**
 * Source of the nodes and connection settings of a load balancer, handed in by the library's
 * caller.
 */
public interface ConnectionParametersProvider {

    /** @return whether nodes of other instances than the caller's own may be used */
    boolean canUseOtherInstanceNodes();

    CUAConnectionHelper getHelper();

    /** @return the time in ms after which a node marked down is tried again */
    long getInterNodeRetryInterval();
}
