/*
 * Supplies the pool's node list by asking a cell provider for the parameters of one fixed cell
 * class. The base class rebuilds its pool whenever that call returns a new list object.
 */
package selveria.cfmu.cua.client;

import selveria.cfmu.cua.config.CellClass;
import selveria.cfmu.cua.config.CellConnectionParametersProvider;
import selveria.cfmu.cua.config.NodeConnectionParameters;

import java.util.List;

/**
 * Simple load-balancer based on a round robin pool.
 *
 */
public final class CellClassLoadBalancer extends AbstractLoadBalancer {

    private final CellClass cellClass;

    private final CellConnectionParametersProvider provider;

    public CellClassLoadBalancer(CellClass cellClass, CellConnectionParametersProvider provider) {
        super(provider);

        this.cellClass = cellClass;
        this.provider = provider;
    }

    /**
     * Runs under the base class lock on every getAvailableConnections call.
     */
    @Override
    protected List<NodeConnectionParameters> getConnectionParameters() {
        return this.provider.getConnectionParameters(this.cellClass);
    }

}
