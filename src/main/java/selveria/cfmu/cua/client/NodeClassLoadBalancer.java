/*
 * Supplies the pool's node list by asking a node provider for the parameters of one fixed node
 * class. The base class rebuilds its pool whenever that call returns a new list object.
 */
package selveria.cfmu.cua.client;

import selveria.cfmu.cua.config.NodeClass;
import selveria.cfmu.cua.config.NodeConnectionParameters;
import selveria.cfmu.cua.config.NodeConnectionParametersProvider;

import java.util.List;

/**
 * Simple load-balancer based on a round robin pool.
 *
 */
public final class NodeClassLoadBalancer extends AbstractLoadBalancer {

    private final NodeClass nodeClass;

    private final NodeConnectionParametersProvider provider;

    public NodeClassLoadBalancer(NodeClass nodeClass, NodeConnectionParametersProvider provider) {
        super(provider);

        this.nodeClass = nodeClass;
        this.provider = provider;
    }

    /**
     * Runs under the base class lock on every getAvailableConnections call.
     */
    @Override
    protected List<NodeConnectionParameters> getConnectionParameters() {
        return this.provider.getConnectionParameters(this.nodeClass);
    }

}
