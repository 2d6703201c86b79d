/*
 * Command-line client that reads options, turns the remaining arguments into node parameters, and
 * sends one profile request and one Echo call through a single load balancer built over those
 * nodes. The Provider hands its node list and helper to the balancer. Replacing its helper with a
 * ConsoleHelper before the balancer is built makes the connections authenticated and sends the
 * credential prompts to the console. The EchoStub encodes String arguments as UTF-8 byte arrays
 * before passing them to its runner. The call parameters carry a BroadcastResult, which main reads
 * back after a broadcast call to print one line per node.
 */
package example;

import selveria.cfmu.cua.NMVersion;
import selveria.cfmu.cua.RemoteCUAException;
import selveria.cfmu.cua.client.AbstractLoadBalancer;
import selveria.cfmu.cua.client.AceCredentials;
import selveria.cfmu.cua.client.AuthenticatedCUAConnectionHelper;
import selveria.cfmu.cua.client.AuthenticatedRemoteClientContextImpl;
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;

/**
 * The caller's part: fetches the profile, then calls Echo.OPERATION with the given arguments.
 * Usage: RemoteCallExample [--broadcast] [--user ID] [--operation NAME] [--arg VALUE]...
 * [--auth [--proxy HOST:PORT]] URL... With --auth the connections are authenticated, and the
 * credentials that the gateway or the proxy ask for are read from the console.
 */
public final class RemoteCallExample {

    /**
     * Gives the same nodes for every node and cell class; a new list makes new connections.
     */
    public static class Provider implements NodeConnectionParametersProvider, CellConnectionParametersProvider {

        /**
         * Volatile so that a list assigned on one thread is seen when another thread calls
         * getConnectionParameters; the providers' interfaces say connections are rebuilt only when
         * the returned list is another object, so even an equal new list triggers a rebuild.
         */
        public volatile List<NodeConnectionParameters> nodes;

        /**
         * Returned by canUseOtherInstanceNodes; every node built by nodes() is marked as own
         * instance, so this flag matters only for lists built elsewhere.
         */
        public boolean otherInstances = true;

        /**
         * Milliseconds before a node marked down is tried again; 60000 is one minute.
         */
        public long retryInterval = 60000;

        /**
         * Starts as the unauthenticated Helper; main and the tests replace it with a ConsoleHelper
         * before building the balancer.
         */
        public CUAConnectionHelper helper = new Helper();

        /**
         * The list is stored as given rather than copied, so later changes to it reach every
         * caller of getConnectionParameters.
         */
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

        /**
         * Fixed settings: a 10000 ms read timeout, a 2000 ms connect timeout and at most 10
         * connections; ConsoleHelper inherits all three.
         */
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

        /**
         * ConsoleHelper overrides this to true; the interface ties true to being an
         * AuthenticatedCUAConnectionHelper, so a plain Helper must keep false.
         */
        @Override
        public boolean requiresAuthentication() {
            return false;
        }
    }

    /**
     * Settings of authenticated connections; asks for whatever the gateway asks on the console,
     * and gives no credentials once the input ends.
     */
    public static class ConsoleHelper extends Helper implements AuthenticatedCUAConnectionHelper {

        /**
         * One reader serves every prompt, so answers are consumed line by line in the order the
         * library asks for them.
         */
        private final BufferedReader in;

        private final PrintStream out;

        /**
         * A null host means no proxy: isProxyTraversed then returns false, and proxyPort is
         * reported but has no effect here.
         */
        private final String proxyHost;

        private final int proxyPort;

        /**
         * @param proxyHost
         *            the authenticating proxy's host, or null for none
         */
        public ConsoleHelper(BufferedReader in, PrintStream out, String proxyHost, int proxyPort) {
            this.in = in;
            this.out = out;
            this.proxyHost = proxyHost;
            this.proxyPort = proxyPort;
        }

        /**
         * Prints the prompt without a newline and flushes so the prompt appears before the read
         * blocks; it returns null both at end of input and on a read error, and callers treat that
         * as having no credentials.
         */
        private String ask(String prompt) {
            this.out.print(prompt + ": ");
            this.out.flush();
            try {
                return this.in.readLine();
            } catch (IOException e) {
                return null;
            }
        }

        private UsernamePasswordCredentials askCredentials(String user, String password) {
            String name = ask(user);
            // The password is asked for only when a name was read, so at end of input a single
            // prompt is printed and no further line is consumed.
            String secret = name == null ? null : ask(password);
            return secret == null ? null : new UsernamePasswordCredentials(name, secret);
        }

        @Override
        public boolean requiresAuthentication() {
            return true;
        }

        @Override
        public void setCookieStore(CookieStore cookieStore) {
            // the session cookies stay with the connections
        }

        /**
         * True exactly when a proxy host was given; the two getters below then report that host
         * and port.
         */
        @Override
        public boolean isProxyTraversed() {
            return this.proxyHost != null;
        }

        @Override
        public String getProxyHost() {
            return this.proxyHost;
        }

        @Override
        public int getProxyPort() {
            return this.proxyPort;
        }

        /**
         * Allows up to three attempts; the tests feed three wrong pairs and expect three prompt
         * pairs before "Authentication failed".
         */
        @Override
        public int getMaxAuthenticationTryCount() {
            return 3;
        }

        @Override
        public void notifyAuthenticationFailed() {
            this.out.println("Authentication failed");
        }

        @Override
        public void notifyAuthenticationSucceeded() {
            this.out.println("Authentication succeeded");
        }

        /**
         * tryCount is ignored and every try prompts again with the realm in the text; for example,
         * the realm "gateway" prints "User for gateway: Password: ".
         */
        @Override
        public UsernamePasswordCredentials getWWWCredentials(String realm, int tryCount) {
            return askCredentials("User for " + realm, "Password");
        }

        @Override
        public UsernamePasswordCredentials getProxyCredentials(String realm, int tryCount) {
            return askCredentials("Proxy user for " + realm, "Proxy password");
        }

        @Override
        public UsernamePasswordCredentials getAceCredentials(int tryCount) {
            return askCredentials("Token user", "Passcode");
        }

        @Override
        public AceCredentials getAceNewPinCredentials(int tryCount) {
            String pin = ask("New PIN");
            // The confirmation is asked for only after a first PIN was read; both values are
            // passed on as entered, without being compared here.
            String again = pin == null ? null : ask("New PIN again");
            return again == null ? null : new AceCredentials(pin, again);
        }

        @Override
        public AceCredentials getAceNextCodeCredentials(int tryCount) {
            String code = ask("Next token code");
            // The code goes in second and first stays null, matching the layout AceCredentials
            // describes for a next token code.
            return code == null ? null : new AceCredentials(null, code);
        }

        @Override
        public void resetAuthenticationParameters() {
            // nothing is kept: every credential is asked for anew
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

        /**
         * Each argument becomes its own UTF-8 byte array; for example, "héllo" gives 6 bytes. A
         * null argument throws NullPointerException before any call is made.
         */
        public MethodResult<String> call(String operation, RemoteClientContext context, String... arguments)
                throws RemoteCUAException {
            byte[][] bytes = new byte[arguments.length][];
            for (int i = 0; i < arguments.length; i++) {
                bytes[i] = arguments[i].getBytes(StandardCharsets.UTF_8);
            }
            // A new runner is made for each call; run receives the interface name "Echo" and the
            // operation, so "--operation hello" calls Echo.hello.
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
        // Each name comes from the list size before the add, so the first URL gives node1 and the
        // second node2. Each URL serves as both gateway and server URL, and every node is
        // own-instance, not publisher, and takes real and simulated calls. No URLs gives an empty
        // list.
        List<NodeConnectionParameters> nodes = new ArrayList<NodeConnectionParameters>();
        for (String url : urls) {
            nodes.add(new NodeConnectionParameters(url, url, true, false, "AIK",
                    "node" + (nodes.size() + 1), SimulationSupport.DEFAULT));
        }
        return nodes;
    }

    /**
     * Sends the user ID as given; authenticatedContext instead sends the current platform version
     * and takes no user ID, since the tests show the user coming from the sign-in.
     */
    public static UnauthenticatedRemoteClientContextImpl context(String userId, RemoteCallParameters params) {
        return new UnauthenticatedRemoteClientContextImpl(userId, "example", "OPS", "USER", "session",
                "localhost", "example", false, "call-1", params, null, null);
    }

    public static RemoteClientContext authenticatedContext(RemoteCallParameters params) {
        return new AuthenticatedRemoteClientContextImpl(NMVersion.CURRENT_VERSION, "example", "OPS", "USER",
                "session", "localhost", "example", false, "call-1", params, null, null);
    }

    /**
     * Options must come first: the first argument that does not start with "--" ends option
     * parsing, and it and every later argument are taken as URLs.
     */
    public static void main(String[] args) throws Exception {
        boolean broadcast = false;
        boolean authenticated = false;
        String proxy = null;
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
                    // args[++i] consumes the next argument as the option's value; an option given
                    // last without a value throws ArrayIndexOutOfBoundsException.
                    user = args[++i];
                    break;
                case "--operation":
                    operation = args[++i];
                    break;
                case "--auth":
                    authenticated = true;
                    break;
                case "--proxy":
                    proxy = args[++i];
                    break;
                case "--arg":
                    arguments.add(args[++i]);
                    break;
                default:
                    throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        Provider provider = new Provider(nodes(Arrays.copyOfRange(args, i, args.length)));
        if (authenticated) {
            provider.helper = new ConsoleHelper(new BufferedReader(new InputStreamReader(System.in)), System.out,
                    proxy == null ? null : proxy.split(":")[0],
                    proxy == null ? 0 : Integer.parseInt(proxy.split(":")[1]));
        }
        // The profile server and the Echo stub below share this balancer, so both use the same
        // connections and, when authenticated, the same helper's prompts.
        NodeClassLoadBalancer balancer = new NodeClassLoadBalancer(new NodeClass("example"), provider);
        // Filled in by a broadcast call; main reads it only in broadcast mode.
        BroadcastResult broadcastResult = new BroadcastResult();
        // Per CompressionMode.getEffectiveMode, data is compressed only when its size is above 64:
        // 100 bytes are compressed, 64 are not. There is no restriction, no specific instance or
        // node, and no sticky session.
        RemoteCallParameters params = new RemoteCallParameters(
                broadcast ? RemoteCallMode.BROADCAST : RemoteCallMode.ANY_NODE, RemoteCallRestriction.NONE,
                null, null, broadcastResult, CompressionMode.ABOVE_THRESHOLD, 64, false);
        try {
            RemoteProfileServerImpl profileServer = new RemoteProfileServerImpl("example", balancer);
            // An authenticated connection fetches the profile of the signed-in user, so --user has
            // an effect only without --auth.
            System.out.println(authenticated ? profileServer.getProfile() : profileServer.getProfile(user));
            MethodResult<String> result = new EchoStub("example", balancer).call(operation,
                    authenticated ? authenticatedContext(params) : context(user, params),
                    arguments.toArray(new String[0]));
            // In broadcast mode the single result is not printed; the per-node lines below are
            // printed instead.
            if (!broadcast) {
                System.out.println(result.getStatus() + " " + result.getResult());
            }
            // Testing broadcast inside the loop condition means broadcastResult's arrays are read
            // only after a broadcast call.
            for (int n = 0; broadcast && n < broadcastResult.nodes.length; n++) {
                Exception error = broadcastResult.exceptions[n];
                // Index n links a node to its result and its error. A RemoteCUAException prints
                // its description; any other error prints its cause, which shows as "null" when it
                // has none.
                System.out.println(broadcastResult.nodes[n].getNodeName() + ": "
                        + (error == null ? broadcastResult.results[n].getResult()
                                : error instanceof RemoteCUAException ? ((RemoteCUAException) error).getDescription()
                                        : String.valueOf(error.getCause())));
            }
        } catch (RemoteCUAException e) {
            // Only RemoteCUAException from the profile request or the call is caught and printed;
            // any other exception leaves main.
            System.out.println(e.getDescription());
        }
    }
}
