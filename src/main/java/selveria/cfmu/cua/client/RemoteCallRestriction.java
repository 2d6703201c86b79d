package selveria.cfmu.cua.client;

/**
 * Which nodes a call may go to.
 */
public enum RemoteCallRestriction {
    NONE,
    OWN_INSTANCE_ONLY,
    OWN_INSTANCE_PREFERABLY,
    PUBLISHER_INSTANCE_ONLY,
    SPECIFIC_NODE
}
