/*
 * Holds the identity and routing data of one remote client call: the caller (client, domain, role,
 * session, machine), the target service, the DMZ flag, the call id, call parameters, the
 * service-slice stack and the routing context. The constructors fix almost every field. Only the
 * server URL, gateway URL and task id change afterwards, through package-private setters that the
 * client stub calls while it tries each node and reads each reply. equals, hashCode and toString
 * decide how a context compares and how it appears in trace and error logs. toString flattens the
 * call parameters and the stack onto one line.
 */
package selveria.cfmu.cua.client;

import selveria.cfmu.common.em.engine.EqualsContext;
import selveria.cfmu.common.em.engine.StringTypeEngine;
import selveria.cfmu.common.iem.RoutingContext;
import selveria.cfmu.cua.NMVersion;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Concrete subclasses only pass constructor arguments, and every getter here is final, so the
 * stored values are exactly what callers and the stub's request marshalling read.
 */
public abstract class RemoteClientContextImpl implements RemoteClientContext,
        Serializable {

    private static final long serialVersionUID = 1L;

    private NMVersion version = null;

    private String clientName = null;

    private String domain = null;

    private String role = null;

    private String sessionId = null;

    private String machineName = null;

    private String serviceName = null;

    /**
     * Transient, with "?" until a node is tried. Because this class is Serializable, its field
     * initializers do not run on deserialization, so a deserialized copy holds null here. equals
     * compares this field, so such a copy differs from a context whose URL was set.
     */
    private transient String serverURL = "?"; // NOSONAR

    private transient String gatewayURL = "?"; // NOSONAR

    /**
     * Stays -1 until a reply header from a node supplies a task id through setTaskId.
     */
    private long taskId = -1;

    private boolean inDmz;

    private String clientCallId;

    private RemoteCallParameters params;

    /**
     * toString and the stub's request header both dereference each element, so a non-null array
     * must contain no null slices.
     */
    private ServiceSlice[] stack;

    private RoutingContext routingContext;

    /**
     * Only the second constructor sets this; with the first it stays false. The stub passes a true
     * value on as a simulation flag when it asks the load balancer for connections.
     */
    private boolean simulation;

    /**
     * Leaves simulation false. The stack array and parameter objects are kept by reference, so
     * later changes to them by the caller show through this context.
     */
    protected RemoteClientContextImpl(final NMVersion version,
            final String clientName, final String domain, final String role,
            final String sessionId, final String machineName, final String serviceName,
            final boolean inDmz, final String clientCallId,
            final RemoteCallParameters params, final ServiceSlice[] stack,
            final RoutingContext routingContext) {
        this.version = version;
        this.clientName = clientName;
        this.domain = domain;
        this.role = role;
        this.sessionId = sessionId;
        this.machineName = machineName;
        this.serviceName = serviceName;
        this.inDmz = inDmz;
        this.clientCallId = clientCallId;
        this.params = params;
        this.stack = stack;
        this.routingContext = routingContext;
    }

    protected RemoteClientContextImpl(final NMVersion version,
            final String clientName, final String domain, final String role,
            final String sessionId, final String machineName, final String serviceName,
            final boolean inDmz, final String clientCallId,
            final RemoteCallParameters params, final ServiceSlice[] stack,
            final RoutingContext routingContext, final boolean simulation) {
        this.version = version;
        this.clientName = clientName;
        this.domain = domain;
        this.role = role;
        this.sessionId = sessionId;
        this.machineName = machineName;
        this.serviceName = serviceName;
        this.inDmz = inDmz;
        this.clientCallId = clientCallId;
        this.params = params;
        this.stack = stack;
        this.routingContext = routingContext;
        this.simulation = simulation;
    }

    @Override
    public final NMVersion getVersion() {
        return this.version;
    }

    public final String getClientName() {
        return this.clientName;
    }

    @Override
    public final String getDomain() {
        return this.domain;
    }

    @Override
    public final String getRole() {
        return this.role;
    }

    @Override
    public final String getSessionId() {
        return this.sessionId;
    }

    @Override
    public final String getMachineName() {
        return this.machineName;
    }

    /* package */final void setServerURL(final String serverURL) {
        // The stub calls this before every node attempt, so after a call it names the last node
        // tried, whether that node answered or failed.
        this.serverURL = serverURL;
    }

    @Override
    public final String getServerURL() {
        return this.serverURL;
    }

    /* package */final void setGatewayURL(final String gatewayURL) {
        this.gatewayURL = gatewayURL;
    }

    @Override
    public final String getGatewayURL() {
        return this.gatewayURL;
    }

    /* package */final void setTaskId(final long taskId) {
        // Set from the first field of each reply header, including replies whose status then
        // raises an exception.
        this.taskId = taskId;
    }

    @Override
    public final long getTaskId() {
        return this.taskId;
    }

    public final String getServiceName() {
        return this.serviceName;
    }

    /**
     * @return usage context
     */
    public final String getUsageContext() {
        // usage context is service name
        return this.serviceName;
    }

    /**
     * @return {@link #inDmz}
     */
    @Override
    public final boolean isInDmz() {
        return this.inDmz;
    }

    /**
     * @return {@link #clientCallId}
     */
    @Override
    public final String getClientCallId() {
        return this.clientCallId;
    }

    /**
     * @return remote call parameters
     */
    @Override
    public final RemoteCallParameters getRemoteCallParameters() {
        return this.params;
    }

    /**
     * @return service slice stack
     */
    @Override
    public final ServiceSlice[] getServiceSliceStack() {
        return this.stack;
    }

    /**
     * @return routing context
     */
    @Override
    public final RoutingContext getRoutingContext() {
        return this.routingContext;
    }

    /**
     * @return {@link #simulation}
     */
    @Override
    public final boolean isSimulation() {
        return this.simulation;
    }

    @Override
    public boolean equals(final Object o) {
        // After the identity check, the other object only has to be an instance of this base
        // class, so contexts of two different subclasses can compare equal.
        boolean equals = this == o;
        if (!equals && o instanceof RemoteClientContextImpl) {
            final RemoteClientContextImpl that = RemoteClientContextImpl.class.cast(o);
            // One EqualsContext is shared by all the string comparisons of this call. Version,
            // task id and simulation take no part in the comparison.
            final EqualsContext context = new EqualsContext();
            // Call parameters and routing context are compared null-safely with their own equals,
            // and the stack element by element with Arrays.equals. The && chain stops at the first
            // mismatch.
            equals = this.inDmz == that.inDmz
                    && StringTypeEngine.instance.deepEquals(this.clientCallId,
                            that.clientCallId, context)
                    && StringTypeEngine.instance.deepEquals(this.clientName,
                            that.clientName, context)
                    && StringTypeEngine.instance.deepEquals(this.domain, that.domain,
                            context)
                    && StringTypeEngine.instance.deepEquals(this.gatewayURL,
                            that.gatewayURL, context)
                    && StringTypeEngine.instance.deepEquals(this.machineName,
                            that.machineName, context)
                    && (this.params == that.params || this.params != null
                            && this.params.equals(that.params))
                    && StringTypeEngine.instance.deepEquals(this.role, that.role, context)
                    && (this.routingContext == that.routingContext
                            || this.routingContext != null
                            && this.routingContext.equals(that.routingContext))
                    && StringTypeEngine.instance.deepEquals(this.serverURL,
                            that.serverURL, context)
                    && StringTypeEngine.instance.deepEquals(this.serviceName,
                            that.serviceName, context)
                    && StringTypeEngine.instance.deepEquals(this.sessionId,
                            that.sessionId, context)
                    && (this.stack == that.stack || this.stack != null
                            && Arrays.equals(this.stack, that.stack));
        }

        return equals;
    }

    /**
     * Built from compared fields only, so contexts equal by equals hash alike.
     */
    @Override
    public int hashCode() {
        // Arrays.hashCode counts a null field as 0, so unset names still give a stable hash.
        return Arrays.hashCode(new Object[] { this.clientCallId, this.clientName, this.domain,
                this.machineName, this.role, this.serviceName, this.sessionId });
    }

    private static final String VERSION = "VERSION=";

    private static final String CLIENT = "CLIENT=";

    private static final String DOMAIN = "DOMAIN=";

    private static final String ROLE = "ROLE=";

    private static final String SESSION_ID = "SESSION_ID=";

    private static final String MACHINE_NAME = "MACHINE_NAME=";

    private static final String SERVER_URL = "SERVER_URL=";

    private static final String GATEWAY_URL = "GATEWAY_URL=";

    private static final String TASK_ID = "TASK_ID=";

    private static final String SERVICE_NAME = "SERVICE=";

    private static final String IN_DMZ = "IN_DMZ=";

    private static final String CLIENT_CALL_ID = "CLIENT_CALL_ID=";

    private static final String MODE = "MODE=";

    private static final String RESTRICTION = "RESTRICTION=";

    private static final String STICKY = "STICKY=";

    private static final String STACK = "STACK=";

    @Override
    public final String toString() {
        final StringBuilder buf = new StringBuilder();
        // When params is null, this prints MODE=null RESTRICTION=null STICKY=false rather than
        // failing.
        buf.append(VERSION).append(this.version).append(" ")
                .append(CLIENT).append(this.clientName).append(" ")
                .append(DOMAIN).append(this.domain).append(" ").append(ROLE)
                .append(this.role).append(" ").append(SESSION_ID).append(this.sessionId)
                .append(" ").append(MACHINE_NAME).append(this.machineName).append(" ")
                .append(IN_DMZ).append(this.inDmz).append(" ")
                .append(SERVER_URL).append(this.serverURL).append(" ")
                .append(GATEWAY_URL).append(this.gatewayURL).append(" ")
                .append(TASK_ID).append(this.taskId).append(" ")
                .append(SERVICE_NAME).append(this.serviceName).append(" ")
                .append(CLIENT_CALL_ID).append(this.clientCallId).append(" ")
                .append(MODE).append(this.params != null ? this.params.getMode() : null)
                .append(" ").append(RESTRICTION)
                .append(this.params != null ? this.params.getRestriction() : null)
                .append(" ").append(STICKY)
                .append(this.params != null ? this.params.isStickySession() : false)
                .append(" ");
        // A null stack leaves the text ending in "STACK=" with nothing after it.
        buf.append(STACK);
        if (this.stack != null) {
            for (int i = 0; i < this.stack.length; i++) {
                if (i > 0) {
                    buf.append(",");
                }
                // Each slice prints as key.class.name.taskId, and slices are separated by commas.
                // For example, two slices give k1.C.n1.5,k2.C.n2.7.
                buf.append(this.stack[i].getApplicationInstanceKey()).append(".")
                        .append(this.stack[i].getNodeClass()).append(".")
                        .append(this.stack[i].getNodeName()).append(".")
                        .append(Long.toString(this.stack[i].getTaskId()));
            }
        }
        return buf.toString();
    }

}
