/*
 * Integration tests of authenticated connections. Each builds a balancer whose ConsoleHelper reads
 * scripted answers from a string and writes its prompts into a byte buffer, then checks both the
 * call's result and the captured prompts. Gateways are started through the base class's start,
 * with options for basic login, token login or web resources. An HTTP proxy with basic
 * authentication runs once for the whole class on a loopback port. callAndProfile makes an Echo
 * call and a profile request on the same balancer, and the assertions expect a single sign-in for
 * both.
 */
package selveria.cfmu.cua.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import example.RemoteCallExample;
import example.RemoteCallExample.ConsoleHelper;
import example.RemoteCallExample.Provider;
import selveria.cfmu.cua.RemoteCUAExceptionImpl;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AuthenticatedConnectionTest extends GatewayTestBase {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static Process tinyproxy;

    private static int proxyPort;

    /** Installs tinyproxy when missing and starts it with BasicAuth on a free loopback port. */
    @BeforeClass
    public static void startProxy() throws Exception {
        // Installs the proxy with apt-get only when its binary is absent.
        if (!new File("/usr/bin/tinyproxy").exists()) {
            new ProcessBuilder("sh", "-c", "apt-get update -qq && DEBIAN_FRONTEND=noninteractive"
                    + " apt-get install -y -qq tinyproxy").inheritIO().start().waitFor();
        }
        // Binding port 0 lets the system pick a free port; the socket is closed at once so the
        // proxy can then bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            proxyPort = socket.getLocalPort();
        }
        File conf = folder.newFile("tinyproxy.conf");
        // Only loopback clients are allowed, and the BasicAuth line makes the proxy demand the
        // credentials that the proxy test then types.
        Files.write(conf.toPath(), ("Port " + proxyPort + "\nListen 127.0.0.1\nAllow 127.0.0.1\nTimeout 30\n"
                + "LogLevel Warning\nBasicAuth proxyuser proxypass\n").getBytes("UTF-8"));
        tinyproxy = new ProcessBuilder("tinyproxy", "-d", "-c", conf.getPath()).inheritIO().start();
        // Polls up to 100 times, 100 ms apart (about 10 seconds), until a TCP connect to the proxy
        // succeeds.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", proxyPort)) {
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("tinyproxy did not start");
    }

    @AfterClass
    public static void stopProxy() {
        tinyproxy.destroy();
    }

    /**
     * One buffer per test instance; tests that run several scenarios call reset between them so
     * each assertion sees only its own prompts.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();

    /** A balancer whose helper reads the given console input. */
    private NodeClassLoadBalancer balancer(String input, boolean proxied, String url) {
        Provider provider = provider(url);
        // The proxy port is passed even without a proxy; ConsoleHelper then reports no proxy
        // because the host is null.
        provider.helper = new ConsoleHelper(new BufferedReader(new StringReader(input)),
                new PrintStream(this.console, true), proxied ? "127.0.0.1" : null, proxyPort);
        return balancer(provider);
    }

    private String console() {
        return this.console.toString();
    }

    /** Calls and fetches the profile, or returns the access-denied failure. */
    private String callAndProfile(NodeClassLoadBalancer balancer) throws Exception {
        // Joins the Echo result and the profile with " / ". An access-denied failure from either
        // call returns its description instead, and any other exception fails the test.
        try {
            return new RemoteCallExample.EchoStub("app", balancer).call("op", RemoteCallExample.authenticatedContext(
                    RemoteCallParameters.createAnyNode(false)), "x").getResult() + " / "
                    + new RemoteProfileServerImpl("app", balancer).getProfile();
        } catch (RemoteCUAExceptionImpl e) {
            assertTrue(e.accessDenied());
            return e.getDescription();
        }
    }

    @Test
    public void basicAuthenticationSignsInOnceOrFailsAfterTheTries() throws Exception {
        String url = start("n1", "--basic", "alice:secret", "--users", "alice");
        assertEquals("node=n1 call=Echo.op user=alice args=[x] / PROFILE(CLIENT=app USER=alice)",
                callAndProfile(balancer("alice\nsecret\n", false, url)));
        // A single prompt pair for both calls shows that the profile request reused the sign-in
        // made for the Echo call.
        assertEquals("User for gateway: Password: Authentication succeeded\n", console());

        this.console.reset();
        // Eight lines are fed, but three tries of two lines each use only six; the prefix check
        // allows further output after the failure message.
        assertEquals("ACCESS_DENIED: MSG=null", callAndProfile(balancer("a\nb\nc\nd\ne\nf\ng\nh\n", false, url)));
        assertTrue(console().startsWith("User for gateway: Password: User for gateway: Password: User for"
                + " gateway: Password: Authentication failed\n"));
    }

    @Test(timeout = 30000)
    public void authenticatingProxyIsTraversed() throws Exception {
        String url = start("n1");
        assertEquals("node=n1 call=Echo.op user=null args=[x] / PROFILE(CLIENT=app USER=null)",
                callAndProfile(balancer("proxyuser\nproxypass\n", true, url)));
        assertEquals("Proxy user for Tinyproxy: Proxy password: Authentication succeeded\n", console());

        this.console.reset();
        NodeClassLoadBalancer failing = balancer("proxyuser\nwrong\n", true, url);
        for (int i = 0; i < 3; i++) { // each challenge releases its pooled connection
            assertEquals("ACCESS_DENIED: MSG=null", callAndProfile(failing));
        }
        assertTrue(console().endsWith("Authentication failed\n"));
    }

    @Test
    public void tokenLoginFormsWithNewPinAndNextCode() throws Exception {
        // Each case gives the token form, the gateway's extra step and the console input. For a
        // new PIN, the input is user and old passcode, the new PIN twice, then user and the new
        // PIN; for a next code, it is user, passcode and then the next token code.
        String[][] cases = {
            {"pkms", "--newpin", "bob\n1234\n5678\n5678\nbob\n5678\n"},
            {"radius", "--newpin", "bob\n1234\n5678\n5678\nbob\n5678\n"},
            {"pkms", "--nextcode", "bob\n1234\n777\n"},
            {"radius", "--nextcode", "bob\n1234\n777\n"},
        };
        for (String[] c : cases) {
            String url = c[1].equals("--newpin") ? start("t", "--token", "bob:1234", "--form", c[0], "--newpin")
                    : start("t", "--token", "bob:1234", "--form", c[0], "--nextcode", "777");
            this.console.reset();
            assertEquals(c[0] + c[1], "node=t call=Echo.op user=bob args=[x] / PROFILE(CLIENT=app USER=bob)",
                    callAndProfile(balancer(c[2], false, url)));
            assertTrue(console().endsWith("Authentication succeeded\n"));
        }
        this.console.reset();
        String url = start("t", "--token", "bob:1234");
        // Three wrong passcodes use up the three tries and end in access denied.
        assertEquals("ACCESS_DENIED: MSG=null", callAndProfile(balancer("bob\n1\nbob\n2\nbob\n3\n", false, url)));
        assertTrue(console().startsWith("Token user: Passcode: Token user: Passcode: Token user: Passcode: "
                + "Authentication failed\n"));
    }

    @Test
    public void webResourceIsFetchedThroughAnAuthenticatedConnectionFollowingRedirects() throws Exception {
        File docs = folder.newFolder("web", "docs");
        Files.write(new File(docs, "index.html").toPath(), "<p>docs</p>".getBytes("UTF-8"));
        String url = start("n1", "--basic", "alice:secret", "--web", docs.getParent());
        // Takes the first available connection directly, without a stub. A request for /docs
        // returns index.html's content, while an unknown path is reported as SERVICE_UNAVAILABLE.
        CUAConnection connection = balancer("alice\nsecret\n", false, url).getAvailableConnections(
                RemoteCallParameters.createAnyNode(false), false).get(0).connection;
        assertEquals("<p>docs</p>", new String(connection.getWebResource("/docs"), "UTF-8"));
        try {
            connection.getWebResource("/missing");
            fail();
        } catch (CUAConnectionException e) {
            assertEquals(CUAConnectionException.Type.SERVICE_UNAVAILABLE, e.getType());
        }
    }
}
