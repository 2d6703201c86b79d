package selveria.cfmu.cua.client;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import example.RemoteCallExample;
import example.RemoteCallExample.EchoStub;
import example.RemoteCallExample.Provider;
import selveria.cfmu.cua.config.NodeClass;
import standin.GatewayServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnauthenticatedCallTest {

    @ClassRule
    public static TemporaryFolder web = new TemporaryFolder();

    private static HttpServer gateway;

    private static NodeClassLoadBalancer balancer;

    @BeforeClass
    public static void startGateway() throws Exception {
        Files.write(new File(web.getRoot(), "page.html").toPath(), "<p>page</p>".getBytes("UTF-8"));
        gateway = GatewayServer.start(0, "n1", "--users", "alice", "--web", web.getRoot().getPath());
        balancer = new NodeClassLoadBalancer(new NodeClass("c"), new Provider(RemoteCallExample.nodes(
                "http://127.0.0.1:" + gateway.getAddress().getPort() + "/gateway")));
    }

    @AfterClass
    public static void stopGateway() {
        gateway.stop(0);
    }

    @Test
    public void remoteCallWithCompressionReturnsResultComputedFromArguments() throws Exception {
        RemoteCallParameters params = new RemoteCallParameters(RemoteCallMode.ANY_NODE,
                RemoteCallRestriction.NONE, null, null, null, CompressionMode.ALWAYS, 0, false);
        assertEquals("node=n1 call=Echo.greet user=alice args=[a, bé]", new EchoStub("app", balancer)
                .call("greet", RemoteCallExample.context("alice", params), "a", "bé").getResult());
    }

    @Test
    public void profileIsMadeForClientAndUser() throws Exception {
        assertEquals("PROFILE(CLIENT=app USER=alice)",
                new RemoteProfileServerImpl("app", balancer).getProfile("alice").toString());
    }

    @Test
    public void webResourceIsServedFromTheGatewayRoot() throws Exception {
        CUAConnection connection = balancer.getAvailableConnections(
                RemoteCallParameters.createAnyNode(false), false).get(0).connection;
        assertEquals("<p>page</p>", new String(connection.getWebResource("/page.html"), "UTF-8"));
    }
}
