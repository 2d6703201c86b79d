package selveria.cfmu.cua.client;

/**
 * How a call uses the nodes: the first one that answers, or all of them.
 */
public enum RemoteCallMode {
    ANY_NODE,
    BROADCAST
}
