package selveria.cfmu.cua.client;

import com.sun.net.httpserver.HttpServer;

import example.RemoteCallExample;
import example.RemoteCallExample.EchoStub;
import example.RemoteCallExample.Provider;
import selveria.cfmu.cua.config.NodeClass;
import selveria.cfmu.cua.config.NodeConnectionParameters;
import selveria.cfmu.cua.config.SimulationSupport;
import standin.GatewayServer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;

/**
 * Starts stand-in gateway nodes on loopback and captures the library's log.
 */
public abstract class GatewayTestBase {

    private static final List<HttpServer> servers = new ArrayList<>();

    protected static final Logger log = Logger.getLogger("selveria.cfmu.cua");

    /**
     * JUnit makes a new instance per test method, so each test sees only the messages logged
     * during its own run.
     */
    protected final List<String> logged = new ArrayList<>();

    /**
     * Keeps only getMessage(), the unformatted message text, which is what the tests compare.
     */
    private final Handler capture = new Handler() {
        @Override
        public void publish(LogRecord record) {
            logged.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @Before
    public void captureLog() {
        // Added before and removed after each test, since the logger is static and handlers would
        // otherwise pile up and feed lists of earlier tests.
        log.addHandler(this.capture);
    }

    @After
    public void releaseLog() {
        log.removeHandler(this.capture);
    }

    @AfterClass
    public static void stopNodes() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
    }

    /** @return the gateway URL of a new node */
    protected static String start(String nodeName, String... options) throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the URL.
        HttpServer server = GatewayServer.start(0, nodeName, options);
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/gateway";
    }

    /** @return a gateway URL where nothing listens */
    protected static String deadUrl() throws Exception {
        // Binds a free port and closes the socket when the try ends, so the URL names a port with
        // no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/gateway";
        }
    }

    protected static NodeConnectionParameters node(String url, String name, boolean own, boolean publisher,
            String aik, SimulationSupport simulation) {
        // The same URL is passed as both the server and the gateway URL.
        return new NodeConnectionParameters(url, url, own, publisher, aik, name, simulation);
    }

    protected static Provider provider(String... urls) {
        return new Provider(RemoteCallExample.nodes(urls));
    }

    protected static NodeClassLoadBalancer balancer(Provider provider) {
        return new NodeClassLoadBalancer(new NodeClass("c"), provider);
    }

    protected static RemoteCallParameters params(RemoteCallMode mode, BroadcastResult broadcastResult) {
        return new RemoteCallParameters(mode, RemoteCallRestriction.NONE, null, null, broadcastResult,
                CompressionMode.NONE, 0, false);
    }

    /** @return the result of Echo.op called as alice with the argument x */
    protected static String call(AbstractLoadBalancer balancer) throws Exception {
        // Uses the context built for user alice with createAnyNode(false) parameters.
        return call(balancer, RemoteCallExample.context("alice", RemoteCallParameters.createAnyNode(false)));
    }

    protected static String call(AbstractLoadBalancer balancer, RemoteClientContext context) throws Exception {
        // The stub is built for client "app" and calls operation "op" with the single argument
        // "x".
        return new EchoStub("app", balancer).call("op", context, "x").getResult();
    }

    protected static List<String> names(List<RemoteNodeState> nodes) {
        List<String> names = new ArrayList<>();
        for (RemoteNodeState node : nodes) {
            names.add(node.connectionParams.getNodeName());
        }
        return names;
    }

    protected static List<String> list(String... names) {
        return Arrays.asList(names);
    }
}
