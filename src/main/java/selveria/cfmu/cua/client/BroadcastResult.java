package selveria.cfmu.cua.client;

import selveria.cfmu.common.iem.validation.MethodResult;
import selveria.cfmu.cua.config.NodeConnectionParameters;

/**
 * Outcome of a broadcast call, index by index: the node, its result, or its error.
 */
public final class BroadcastResult {

    public MethodResult<?>[] results;

    public Exception[] exceptions;

    public NodeConnectionParameters[] nodes;
}
