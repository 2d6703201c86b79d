package selveria.cfmu.cua.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import example.RemoteCallExample;
import example.RemoteCallExample.EchoStub;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnauthenticatedCallTest extends GatewayTestBase {

    @ClassRule
    public static TemporaryFolder web = new TemporaryFolder();

    /**
     * Built once in startGateway and shared by the tests of this class.
     */
    private static NodeClassLoadBalancer balancer;

    @BeforeClass
    public static void startGateway() throws Exception {
        // The one page served; its text is what the web resource test expects back.
        Files.write(new File(web.getRoot(), "page.html").toPath(), "<p>page</p>".getBytes("UTF-8"));
        balancer = balancer(provider(start("n1", "--users", "alice", "--web", web.getRoot().getPath())));
    }

    @Test
    public void remoteCallWithCompressionReturnsResultComputedFromArguments() throws Exception {
        // CompressionMode.ALWAYS, yet both arguments, including the non-ASCII "bé", must come back
        // intact.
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

    /**
     * The timeout turns a hang during the eleven refusals below into a failure.
     */
    @Test(timeout = 30000)
    public void webResourceIsServedFromTheGatewayRoot() throws Exception {
        // The connection is taken straight from the balancer's list of available nodes, so
        // resources are fetched without a stub.
        CUAConnection connection = balancer(provider(start("w", "--web", web.getRoot().getPath())))
                .getAvailableConnections(RemoteCallParameters.createAnyNode(false), false).get(0).connection;
        assertEquals("<p>page</p>", new String(connection.getWebResource("/page.html"), "UTF-8"));
        for (int i = 0; i < 11; i++) { // each refusal releases its pooled connection
            try {
                connection.getWebResource("/missing.html");
                fail();
            } catch (CUAConnectionException e) {
                // Every refusal of the missing file must be a SERVICE_UNAVAILABLE connection
                // error.
                assertEquals(CUAConnectionException.Type.SERVICE_UNAVAILABLE, e.getType());
            }
        }
    }
}
