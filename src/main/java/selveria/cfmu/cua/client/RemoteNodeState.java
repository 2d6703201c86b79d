package selveria.cfmu.cua.client;

import selveria.cfmu.cua.config.NodeConnectionParameters;

/**
 * Structure to describe the state of a node
 */
public class RemoteNodeState {

    public final NodeConnectionParameters connectionParams;

    public final CUAConnection connection;

    /**
     * Up and lastFailure are public and non-final; the constructor starts every node as up with
     * lastFailure 0.
     */
    public boolean up;

    public long lastFailure;

    public RemoteNodeState(final NodeConnectionParameters params,
            final CUAConnection connection) {
        this.connectionParams = params;
        this.connection = connection;

        // automatically assume that node is up
        this.up = true;
        this.lastFailure = 0;
    }

}
