/*
 * Turns one stub operation into a binary request, sends it to nodes picked by the load balancer,
 * and decodes the reply into a MethodResult. Runner.run marshals the request once, gets the
 * candidate connections and walks them in list order. A normal call stops at the first node that
 * answers. A broadcast call posts to every node and fills per-node nodes, results and exceptions
 * in the call parameters' BroadcastResult. Nodes that fail as unavailable are marked down and the
 * next one is tried. Other failures end a normal call at once. The context's URLs are reset before
 * each post, and each reply sets its task id, so contexts must be RemoteClientContextImpl
 * instances. Every failure reaches the caller logged and wrapped as a RemoteCUAException.
 */
package selveria.cfmu.cua.client;

import selveria.cfmu.common.em.engine.ExchangeModelType;
import selveria.cfmu.common.iem.DynamicRoutingContext;
import selveria.cfmu.common.iem.RoutingContext;
import selveria.cfmu.common.iem.marshaller.BinaryMarshaller;
import selveria.cfmu.common.iem.marshaller.BinaryUnmarshaller;
import selveria.cfmu.common.iem.marshaller.BooleanTypeMarshaller;
import selveria.cfmu.common.iem.marshaller.ByteArrayMarshaller;
import selveria.cfmu.common.iem.marshaller.ByteTypeMarshaller;
import selveria.cfmu.common.iem.marshaller.ClassTypeMarshaller;
import selveria.cfmu.common.iem.marshaller.FreeTypeMarshaller;
import selveria.cfmu.common.iem.marshaller.IntTypeMarshaller;
import selveria.cfmu.common.iem.marshaller.LongTypeMarshaller;
import selveria.cfmu.common.iem.marshaller.MarshallerException;
import selveria.cfmu.common.iem.marshaller.MarshallingContext;
import selveria.cfmu.common.iem.marshaller.RoutingContextMarshaller;
import selveria.cfmu.common.iem.marshaller.StringTypeMarshaller;
import selveria.cfmu.common.iem.marshaller.TypeMarshaller;
import selveria.cfmu.common.iem.marshaller.UnmarshallingContext;
import selveria.cfmu.common.iem.marshaller.validation.MethodResultMarshaller;
import selveria.cfmu.common.iem.validation.MethodResult;
import selveria.cfmu.cua.RemoteCUAException;
import selveria.cfmu.cua.RemoteCUAExceptionImpl;
import selveria.cfmu.cua.client.log.Logger;
import selveria.cfmu.cua.config.NodeConnectionParameters;
import selveria.cfmu.cua.time.TimeServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

/**
 * Base class of a remote client stub
 */
public abstract class RemoteClientStub { // NOSONAR

    /**
     * Inner (non-static) class, so every run uses the enclosing stub's load balancer, client name
     * and stub name. RESULT is the decoded result type of one operation.
     */
    protected abstract class Runner<RESULT> {

        /**
         * Defaults the exchange model to IEM for decoding the reply.
         */
        protected final MethodResult<RESULT> run(final String interfaceName,
                final String operationName, final byte[][] arguments,
                final RemoteClientContext context) throws RemoteCUAException {
            return run(interfaceName, operationName, arguments, context,
                    ExchangeModelType.IEM);
        }

        /**
         * Returns the decoded result of the node that answered. For a broadcast it returns the
         * last successful node's result, with all per-node outcomes in the BroadcastResult. The
         * result is null when the reply carried no output or no node answered a broadcast.
         */
        protected final MethodResult<RESULT> run(final String interfaceName,
                final String operationName, final byte[][] arguments,
                final RemoteClientContext context, final ExchangeModelType modelType)
                throws RemoteCUAException {
            // local variables
            final RemoteCallParameters callParams = context.getRemoteCallParameters();
            MethodResult<RESULT> methodResult = null;

            // start calling, catch exceptions
            traceCall(operationName, context);

            try {
                // Built once, before any node is tried, so every retry sends identical bytes,
                // including the same caller timestamp.
                final byte[] command = marshallInterfaceRequest(interfaceName,
                        operationName, arguments, context);
                // pick all available connections in order to retry next best if server
                // is unavailable
                final RoutingContext routingContext = context.getRoutingContext();
                // && binds tighter than ||. The call counts as simulation when the routing
                // context's exact class is DynamicRoutingContext (a subclass does not match), or
                // when the context itself is flagged.
                final boolean simulation = routingContext != null
                        && routingContext.getClass() == DynamicRoutingContext.class
                        || context.isSimulation();
                // The list order is the order in which nodes are tried, so the first entry is the
                // first choice for a normal call.
                final List<RemoteNodeState> availableConnections =
                        RemoteClientStub.this.loadBalancer.getAvailableConnections(callParams, simulation);
                // flag this as broadcast call?
                final boolean isBroadcast = callParams.getMode() == RemoteCallMode.BROADCAST;
                // Read for every call but used only in broadcast mode, where it must be non-null
                // or the array assignments below fail.
                final BroadcastResult bcResult = callParams.getBroadcastResult();
                // All three arrays are sized to the connection count, so index i of nodes, results
                // and exceptions always refers to the same connection.
                if (isBroadcast) {
                    bcResult.results =
                            new MethodResult<?>[availableConnections.size()];
                    bcResult.exceptions = new Exception[availableConnections.size()];
                    bcResult.nodes =
                            new NodeConnectionParameters[availableConnections.size()];
                }
                // any connection available?
                if (availableConnections.isEmpty()) {
                    // With nothing to try, a normal call fails at once. The CUAConnectionException
                    // thrown here is caught below, wrapped and logged. A broadcast only logs a
                    // warning, skips the loop with zero-length arrays and returns null.
                    if (!isBroadcast) {
                        throw new CUAConnectionException(
                                CUAConnectionException.Type.SERVICE_UNAVAILABLE,
                                "No connection available");
                    }
                    Logger.log("Warning: no available connection for broadcast");
                }

                // Holds the failure of the most recent attempt only. After the loop it is non-null
                // exactly when the last node tried failed without a rethrow.
                Exception lastException = null;
                // call back end
                for (int i = 0; i < availableConnections.size(); i++) {
                    final RemoteNodeState connection = availableConnections.get(i);
                    // Done before posting so that any exception or log built from the context
                    // names the node actually being called.
                    setUrls(context, connection.connectionParams.getServerUrl(),
                            connection.connectionParams.getGatewayUrl());
                    if (isBroadcast) {
                        bcResult.nodes[i] = connection.connectionParams;
                    }

                    // Cleared per attempt. For example, with three nodes where the first two are
                    // unavailable and the third answers, the loop breaks with this null and no
                    // exception is thrown.
                    lastException = null;
                    try {
                        final byte[] response = connection.connection.post(command);
                        // May throw RemoteCUAException for a non-zero reply status. By then the
                        // context's task id has already been set from that reply.
                        methodResult = unmarshallResponse(response, context, modelType);
                        if (isBroadcast) {
                            bcResult.results[i] = methodResult;
                        } else {
                            // no broadcast, done with first working server
                            break;
                        }
                    } catch (final RemoteCUAException e) {
                        // Unavailable, overloaded or missing-web-resource replies mark the node
                        // down and let the loop try the next node. Any other remote error stops a
                        // normal call immediately, while a broadcast records it and moves on.
                        lastException = e;
                        if (isBroadcast) {
                            bcResult.exceptions[i] = e;
                        }
                        // if server is unavailable, try next node
                        if (e.serviceUnavailable() || e.overload()
                                || e.webResourceUnavailable()) {
                            // mark as down
                            RemoteClientStub.this.loadBalancer.markAsDown(connection);
                        } else if (!isBroadcast) {
                            // exception for no broadcast call, throw to client caller
                            throw e;
                        }
                    } catch (final CUAConnectionException e) {
                        lastException = e;
                        if (isBroadcast) {
                            bcResult.exceptions[i] = e;
                        }
                        // Only SERVICE_UNAVAILABLE marks the node down and continues. Other
                        // connection error types stop a normal call here.
                        if (e.getType() == CUAConnectionException.Type.SERVICE_UNAVAILABLE) {
                            // mark as down
                            RemoteClientStub.this.loadBalancer.markAsDown(connection);
                        } else if (!isBroadcast) {
                            // exception for no broadcast call, throw to client caller
                            throw e;
                        }
                    } catch (final IOException e) {
                        // I/O failures never stop the loop. The node is always marked down and the
                        // next one is tried.
                        lastException = e;
                        if (isBroadcast) {
                            bcResult.exceptions[i] = e;
                        }
                        // mark as down
                        RemoteClientStub.this.loadBalancer.markAsDown(connection);
                    }
                }

                // if non-generic exception (due to unavailable server) occurred and
                // loop terminated due to unavailable server, throw last exception
                // encountered
                // except in case of broadcast where there is no need to throw an
                // additional exception
                if (!isBroadcast && lastException != null) {
                    // Thrown inside the outer try, so the catches below handle it. A
                    // RemoteCUAException passes through as is, and a connection or I/O failure is
                    // wrapped.
                    throw lastException;
                }
            } catch (final RemoteCUAException e) {
                // Already the caller-facing type, so it is logged and rethrown unchanged.
                logException(operationName, e, context);
                throw e;
            } catch (final CUAConnectionException e) {
                // Connection failures, including the empty-list case, become RemoteCUAExceptions
                // so callers see a single exception type.
                final RemoteCUAException ce = new RemoteCUAExceptionImpl(e);
                logException(operationName, ce, context);
                throw ce;
            } catch (final Exception e) {
                // Catches everything else, such as marshalling failures while building the
                // request, and wraps it the same way.
                final RemoteCUAException ce = new RemoteCUAExceptionImpl(e);
                logException(operationName, ce, context);
                throw ce;
            }
            // Reached only when no exception escaped, so failures are logged but never traced as
            // returns.
            traceReturn(operationName, methodResult, context);
            return methodResult;
        }

        /**
         * Layout is the uncompressed inter-node header, then the binding, context and argument
         * arrays written through a marshaller built with the effective compression mode. The size
         * sums each argument plus a 4-byte length. For example, arguments of 10 and 0 bytes give
         * 14 + 4 = 18. A null argument element fails here with a NullPointerException.
         */
        private byte[] marshallInterfaceRequest(final String interfaceName,
                final String operationName, final byte[][] arguments,
                final RemoteClientContext context) throws Exception {
            // evaluate argument list total size
            int argumentListTotalSize = 0;
            for (final byte[] argument : arguments) {
                // 4 is added for the length of each argument
                argumentListTotalSize += argument.length + 4;
            }

            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Written straight into baos before the compressing marshaller wraps it, and it
            // carries the argument size that the compression choice below also uses.
            marshallInterNodeRequestHeader(baos, argumentListTotalSize, context);

            // Compression is decided from the configured mode, the threshold and the total
            // argument size computed above.
            final CompressionMode effectiveCompressionMode =
                    CompressionMode.getEffectiveMode(
                            context.getRemoteCallParameters().getCompressionMode(),
                            context.getRemoteCallParameters().getCompressionThreshold(),
                            argumentListTotalSize);
            // marshall method binding and arguments
            final ByteArrayMarshaller marshaller =
                    new ByteArrayMarshaller(baos, effectiveCompressionMode);
            marshallInterNodeInterfaceRequestHeader(interfaceName, operationName,
                    marshaller, context);
            for (final byte[] argument : arguments) {
                ByteTypeMarshaller.instance.marshallArray(argument,
                        marshaller, null);
            }

            return marshaller.toByteArray();
        }

        /**
         * The write order here is the wire layout of the request header, so reordering or adding
         * fields changes what a node must read.
         */
        private void marshallInterNodeRequestHeader(final OutputStream os,
                final int argumentListTotalSize, final RemoteClientContext context)
                throws Exception {
            final BinaryMarshaller<DataOutputStream> marshaller =
                    new BinaryMarshaller<DataOutputStream>(new DataOutputStream(os));
            // Message type
            if (RemoteClientStub.this.loadBalancer.requiresAuthentication()) {
                // client is authenticated and has SessionId, user id is
                // known
                ByteTypeMarshaller.instance.marshallPrimitive(
                        (byte) 20, marshaller, null);
            } else {
                // client is not authenticated, user id is sent explicitly
                ByteTypeMarshaller.instance.marshallPrimitive((byte) 30,
                        marshaller, null);
                // When no authentication is required, the context must be an
                // UnauthenticatedRemoteClientContextImpl, or this cast throws and the call fails
                // as a generic exception.
                StringTypeMarshaller.instance.marshall(
                        UnauthenticatedRemoteClientContextImpl.class.cast(context)
                        .getUserId(), marshaller, null);
            }
            // Message version
            ByteTypeMarshaller.instance.marshallPrimitive((byte) 4, marshaller,
                    null);
            // NM version
            FreeTypeMarshaller.getDefaultMarshaller().marshall(context.getVersion(),
                    marshaller, null);
            // Compression mode
            ByteTypeMarshaller.instance.marshallPrimitive(
                    context.getRemoteCallParameters().getCompressionMode().value,
                    marshaller, null);
            // Compression threshold
            IntTypeMarshaller.instance.marshallPrimitive(
                    context.getRemoteCallParameters().getCompressionThreshold(),
                    marshaller, null);
            // Argument List Size
            IntTypeMarshaller.instance.marshallPrimitive(argumentListTotalSize,
                    marshaller, null);
        }

        /**
         * The binding sent is the stub's own client name, not the context's clientName. Strings,
         * the DMZ flag and the stack follow in a fixed order that forms the rest of the wire
         * layout.
         */
        private void marshallInterNodeInterfaceRequestHeader(final String interfaceName,
                final String operationName, final BinaryMarshaller<?> marshaller,
                final RemoteClientContext context) throws Exception {
            final MarshallingContext marshallingContext = new MarshallingContext();
            // Binding
            StringTypeMarshaller.instance.marshall(getClientName(), marshaller,
                    marshallingContext);
            // Interface name
            StringTypeMarshaller.instance.marshall(interfaceName, marshaller,
                    marshallingContext);
            // Operation name
            StringTypeMarshaller.instance.marshall(operationName, marshaller,
                    marshallingContext);
            // Context data
            // Client domain name
            StringTypeMarshaller.instance.marshall(context.getDomain(), marshaller,
                    marshallingContext);
            // Client role name
            StringTypeMarshaller.instance.marshall(context.getRole(), marshaller,
                    marshallingContext);
            // Session ID
            StringTypeMarshaller.instance.marshall(context.getSessionId(), marshaller,
                    marshallingContext);
            // Machine Name
            StringTypeMarshaller.instance.marshall(context.getMachineName(),
                    marshaller, marshallingContext);
            // Within DMZ
            BooleanTypeMarshaller.instance.marshallPrimitive(context.isInDmz(),
                    marshaller, marshallingContext);
            // Client call id
            StringTypeMarshaller.instance.marshall(context.getClientCallId(),
                    marshaller, marshallingContext);
            // Service slice stack
            final ServiceSlice[] stack = context.getServiceSliceStack();
            // The flag written is true when the stack is absent, and only a present stack is
            // followed by its count and four fields per slice.
            final boolean stackNull = stack == null;
            BooleanTypeMarshaller.instance.marshallPrimitive(stackNull, marshaller,
                    marshallingContext);
            if (!stackNull) {
                // number of elements in stack
                IntTypeMarshaller.instance.marshallPrimitive(stack.length, marshaller,
                        marshallingContext);
                for (int i = 0; i < stack.length; i++) {
                    StringTypeMarshaller.instance.marshallValue(
                            stack[i].getApplicationInstanceKey(), marshaller,
                            marshallingContext);
                    StringTypeMarshaller.instance.marshallValue(stack[i].getNodeClass(),
                            marshaller, marshallingContext);
                    StringTypeMarshaller.instance.marshallValue(stack[i].getNodeName(),
                            marshaller, marshallingContext);
                    LongTypeMarshaller.instance.marshallPrimitive(stack[i].getTaskId(),
                            marshaller, marshallingContext);
                }
            }
            // Routing context
            routingContextMarshaller.marshall(context.getRoutingContext(), marshaller,
                    marshallingContext);
            // Caller technical time
            LongTypeMarshaller.instance.marshallPrimitive(
                    TimeServer.getTechnicalTime(), marshaller, marshallingContext);
        }

        /**
         * Reads the reply header (task id, status byte, output size) and then either throws for an
         * error status or decodes the MethodResult from the output. A MarshallerException raised
         * while decoding is wrapped with the context.
         */
        @SuppressWarnings("unchecked")
        protected final MethodResult<RESULT> unmarshallResponse(final byte[] response,
                final RemoteClientContext context, final ExchangeModelType modelType)
                throws RemoteCUAException {
            try {
                MethodResult<RESULT> methodResult = null;
                final RemoteCallParameters rcp = context.getRemoteCallParameters();

                final ByteArrayInputStream bais = new ByteArrayInputStream(response);

                byte status = 0;
                int outputSize = 0;
                final BinaryUnmarshaller<?> unmarshaller =
                        new BinaryUnmarshaller<DataInputStream>(new DataInputStream(bais));
                // Unmarshall technical header
                final long taskId = LongTypeMarshaller.instance.unmarshallPrimitive(
                        unmarshaller, null);
                // Done before the status check, so even failing replies leave their task id on the
                // context.
                RemoteClientContextImpl.class.cast(context).setTaskId(taskId);
                status = ByteTypeMarshaller.instance.unmarshallPrimitive(unmarshaller,
                        null);
                outputSize =
                        IntTypeMarshaller.instance.unmarshallPrimitive(unmarshaller,
                                null);
                BinaryUnmarshaller<?> outputUnmarshaller = null;
                // An output reader is created only when there is output. The compression mode is
                // re-derived from the request's mode and threshold applied to the reply's output
                // size.
                if (outputSize > 0) {
                    final CompressionMode effectiveCompressionMode =
                            CompressionMode.getEffectiveMode(rcp.getCompressionMode(),
                                    rcp.getCompressionThreshold(), outputSize);
                    outputUnmarshaller =
                            new BinaryUnmarshaller<DataInputStream>(new DataInputStream(
                                    BinaryUnmarshaller.createInflaterInputStream(bais,
                                            effectiveCompressionMode)));
                }

                // basic exceptions ?
                // these statuses may carry an explanatory message
                if (status == 30 || status == 50 || status == 60 || status == 10
                        || status == 40 || status == 15 || status == 25) {
                    String message = null;
                    if (outputSize > 0) {
                        // extract string message if any
                        message =
                                (String) StringTypeMarshaller.instance.unmarshall(
                                        String.class, outputUnmarshaller, null);
                    }
                    throw new RemoteCUAExceptionImpl(status, context, message);
                } else if (status != 0) {
                    throw new RemoteCUAExceptionImpl(status, context);
                }

                // no exception, unmarshall EM source result
                if (outputSize > 0) {
                    methodResult =
                            (MethodResult<RESULT>) methodResultMarshaller.unmarshall(
                                    outputUnmarshaller, new UnmarshallingContext(
                                            modelType));
                }

                return methodResult;
            } catch (final MarshallerException e) {
                throw new RemoteCUAExceptionImpl(e, context);
            }
        }

        /**
         * The message, including the context's full toString, is built only when tracing is on. It
         * reads like "Client stub call: Stub.op CONTEXT=(...)".
         */
        private void traceCall(final String operationName,
                final RemoteClientContext context) {
            if (Logger.traceEnabled()) {
                final String message = new StringBuilder(TRACE_CALL_PREFIX)
                        .append(getStubName()).append(".")
                        .append(operationName).append(" ")
                        .append(CLIENT_CONTEXT).append(context).append(")")
                        .toString();
                Logger.trace(message);
            }
        }

        /**
         * Adds the result status name and, when the result is non-null, its toString as trace
         * properties. A null methodResult gives an empty property map.
         */
        protected final void traceReturn(final String operationName,
                final MethodResult<RESULT> methodResult,
                final RemoteClientContext context) {
            if (Logger.traceEnabled()) {
                final String message = new StringBuilder(TRACE_RETURN_PREFIX)
                        .append(getStubName()).append(".")
                        .append(operationName).append(" ")
                        .append(CLIENT_CONTEXT).append(context).append(")")
                        .toString();
                final HashMap<String, Object> properties = new HashMap<String, Object>();
                if (methodResult != null) {
                    properties.put(RESULT_STATUS, methodResult.getStatus().name());
                    if (methodResult.getResult() != null) {
                        properties.put(RESULT_VALUE, methodResult.getResult().toString());
                    }
                }
                Logger.trace(message, properties);
            }
        }

        /**
         * Runs for every failure, whether or not tracing is on. The cause part is "null" when
         * there is no cause and NULL_CAUSE_MSG when the cause has no message.
         */
        private void logException(final String operationName,
                final RemoteCUAException exception, final RemoteClientContext context) {
            // Evaluate the message
            final StringBuilder message = new StringBuilder(LOG_EXCEPTION_PREFIX)
                    .append(getStubName()).append(".")
                    .append(operationName).append(" ")
                    .append(CLIENT_CONTEXT).append(context).append(")").append("\n")
                    .append(exception.getDescription()).append("\n")
                    .append(CAUSE);

            final Throwable cause = exception.getCause();

            if (cause == null) {
                message.append("null");
            } else {
                final String causeMessage = cause.getMessage();
                if (causeMessage == null) {
                    message.append(NULL_CAUSE_MSG);
                } else {
                    message.append(causeMessage);
                }
            }

            // Log the exception
            Logger.log(message.toString(), exception);
        }
    }

    private static final String TRACE_CALL_PREFIX = "Client stub call: ";

    private static final String TRACE_RETURN_PREFIX = "Client stub returned: ";

    private static final String LOG_EXCEPTION_PREFIX = "Client stub exception: ";

    private static final String CLIENT_CONTEXT = "CONTEXT=(";

    private static final String CAUSE = "CAUSE=";

    private static final String NULL_CAUSE_MSG = "NULL_MESSAGE";

    private static final String RESULT_STATUS = "RESULT_STATUS";

    private static final String RESULT_VALUE = "RESULT_VALUE";

    /**
     * Marshaller for standard result exchange
     */
    protected static final ClassTypeMarshaller methodResultMarshaller =
            new ClassTypeMarshaller(MethodResultMarshaller.instance);

    private static final TypeMarshaller routingContextMarshaller =
            RoutingContextMarshaller.instance.getTypeMarshaller();

    /**
     * Sent as the binding string in every request header this stub builds.
     */
    private String clientName = null;

    /**
     * Supplies candidate connections, decides whether the authenticated header form is used and
     * receives markAsDown for failing nodes. All Runners of this stub share it.
     */
    protected final AbstractLoadBalancer loadBalancer;

    protected RemoteClientStub(final String clientName,
            final AbstractLoadBalancer loadBalancer) {
        this.clientName = clientName;
        this.loadBalancer = loadBalancer;
    }

    protected String getClientName() {
        return this.clientName;
    }

    /**
     * Used as the stub part of the trace and log prefixes, between the prefix and the operation
     * name.
     */
    protected abstract String getStubName();

    protected final void setUrls(final RemoteClientContext context,
            final String serverURL,
            final String gatewayURL) {
        // The cast is why contexts given to run must be RemoteClientContextImpl instances. The
        // package-private setters are reachable because this class shares their package.
        final RemoteClientContextImpl contextImpl =
                RemoteClientContextImpl.class.cast(context);
        contextImpl.setServerURL(serverURL);
        contextImpl.setGatewayURL(gatewayURL);
    }

}
