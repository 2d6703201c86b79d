package example;

import selveria.cfmu.cua.RemoteCUAException;
import selveria.cfmu.cua.client.AbstractLoadBalancer;
import selveria.cfmu.cua.client.BroadcastResult;
import selveria.cfmu.cua.client.CUAConnectionHelper;
import selveria.cfmu.cua.client.CompressionMode;
import selveria.cfmu.cua.client.NodeClassLoadBalancer;
import selveria.cfmu.cua.client.RemoteCallMode;
import selveria.cfmu.cua.client.RemoteCallParameters;
import selveria.cfmu.cua.client.RemoteCallRestriction;
import selveria.cfmu.cua.client.RemoteClientContext;
import selveria.cfmu.cua.client.RemoteClientStub;
import selveria.cfmu.cua.client.RemoteProfileServerImpl;
import selveria.cfmu.cua.client.UnauthenticatedRemoteClientContextImpl;
import selveria.cfmu.cua.config.CellClass;
import selveria.cfmu.cua.config.CellConnectionParametersProvider;
import selveria.cfmu.cua.config.NodeClass;
import selveria.cfmu.cua.config.NodeConnectionParameters;
import selveria.cfmu.cua.config.NodeConnectionParametersProvider;
import selveria.cfmu.cua.config.SimulationSupport;
import selveria.cfmu.common.iem.validation.MethodResult;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The caller's part: fetches the profile, then calls Echo.OPERATION with the given arguments.
 * Usage: RemoteCallExample [--broadcast] [--user ID] [--operation NAME] [--arg VALUE]... URL...
 */
public final class RemoteCallExample {

    /**
     * Gives the same nodes for every node and cell class; a new list makes new connections.
     */
    public static class Provider implements NodeConnectionParametersProvider, CellConnectionParametersProvider {

        public volatile List<NodeConnectionParameters> nodes;

        public boolean otherInstances = true;

        public long retryInterval = 60000;

        public CUAConnectionHelper helper = new Helper();

        public Provider(List<NodeConnectionParameters> nodes) {
            this.nodes = nodes;
        }

        @Override
        public List<NodeConnectionParameters> getConnectionParameters(NodeClass nodeClass) {
            return this.nodes;
        }

        @Override
        public List<NodeConnectionParameters> getConnectionParameters(CellClass cellClass) {
            return this.nodes;
        }

        @Override
        public boolean canUseOtherInstanceNodes() {
            return this.otherInstances;
        }

        @Override
        public CUAConnectionHelper getHelper() {
            return this.helper;
        }

        @Override
        public long getInterNodeRetryInterval() {
            return this.retryInterval;
        }
    }

    /**
     * Connection settings of unauthenticated connections.
     */
    public static class Helper implements CUAConnectionHelper {

        @Override
        public int getSocketTimeoutMs() {
            return 10000;
        }

        @Override
        public int getSocketConnectTimeoutMs() {
            return 2000;
        }

        @Override
        public int getMaxConnectionCount() {
            return 10;
        }

        @Override
        public boolean requiresAuthentication() {
            return false;
        }
    }

    /**
     * Client stub of the Echo interface, whose operations take String arguments.
     */
    public static class EchoStub extends RemoteClientStub {

        public EchoStub(String clientName, AbstractLoadBalancer loadBalancer) {
            super(clientName, loadBalancer);
        }

        @Override
        protected String getStubName() {
            return "Echo";
        }

        public MethodResult<String> call(String operation, RemoteClientContext context, String... arguments)
                throws RemoteCUAException {
            byte[][] bytes = new byte[arguments.length][];
            for (int i = 0; i < arguments.length; i++) {
                bytes[i] = arguments[i].getBytes(StandardCharsets.UTF_8);
            }
            return new EchoRunner().call(operation, bytes, context);
        }

        private final class EchoRunner extends Runner<String> {
            MethodResult<String> call(String operation, byte[][] arguments, RemoteClientContext context)
                    throws RemoteCUAException {
                return run("Echo", operation, arguments, context);
            }
        }
    }

    /**
     * @return nodes of the own instance at the given gateway URLs, named node1, node2, ...
     */
    public static List<NodeConnectionParameters> nodes(String... urls) {
        List<NodeConnectionParameters> nodes = new ArrayList<NodeConnectionParameters>();
        for (String url : urls) {
            nodes.add(new NodeConnectionParameters(url, url, true, false, "AIK",
                    "node" + (nodes.size() + 1), SimulationSupport.DEFAULT));
        }
        return nodes;
    }

    public static UnauthenticatedRemoteClientContextImpl context(String userId, RemoteCallParameters params) {
        return new UnauthenticatedRemoteClientContextImpl(userId, "example", "OPS", "USER", "session",
                "localhost", "example", false, "call-1", params, null, null);
    }

    public static void main(String[] args) throws Exception {
        boolean broadcast = false;
        String user = "alice";
        String operation = "hello";
        List<String> arguments = new ArrayList<String>();
        int i = 0;
        for (; i < args.length && args[i].startsWith("--"); i++) {
            switch (args[i]) {
                case "--broadcast":
                    broadcast = true;
                    break;
                case "--user":
                    user = args[++i];
                    break;
                case "--operation":
                    operation = args[++i];
                    break;
                case "--arg":
                    arguments.add(args[++i]);
                    break;
                default:
                    throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        Provider provider = new Provider(nodes(Arrays.copyOfRange(args, i, args.length)));
        NodeClassLoadBalancer balancer = new NodeClassLoadBalancer(new NodeClass("example"), provider);
        BroadcastResult broadcastResult = new BroadcastResult();
        RemoteCallParameters params = new RemoteCallParameters(
                broadcast ? RemoteCallMode.BROADCAST : RemoteCallMode.ANY_NODE, RemoteCallRestriction.NONE,
                null, null, broadcastResult, CompressionMode.ABOVE_THRESHOLD, 64, false);
        try {
            System.out.println(new RemoteProfileServerImpl("example", balancer).getProfile(user));
            MethodResult<String> result = new EchoStub("example", balancer)
                    .call(operation, context(user, params), arguments.toArray(new String[0]));
            if (!broadcast) {
                System.out.println(result.getStatus() + " " + result.getResult());
            }
            for (int n = 0; broadcast && n < broadcastResult.nodes.length; n++) {
                Exception error = broadcastResult.exceptions[n];
                System.out.println(broadcastResult.nodes[n].getNodeName() + ": "
                        + (error == null ? broadcastResult.results[n].getResult()
                                : error instanceof RemoteCUAException ? ((RemoteCUAException) error).getDescription()
                                        : String.valueOf(error.getCause())));
            }
        } catch (RemoteCUAException e) {
            System.out.println(e.getDescription());
        }
    }
}
