package selveria.cfmu.cua.config;

import java.util.List;

/**
 * Gives the nodes of a node class. The load balancer builds new connections only when the list
 * returned is another object than the last one.
 */
public interface NodeConnectionParametersProvider extends ConnectionParametersProvider {

    List<NodeConnectionParameters> getConnectionParameters(NodeClass nodeClass);
}
