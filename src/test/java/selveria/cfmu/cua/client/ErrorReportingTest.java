package selveria.cfmu.cua.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import example.RemoteCallExample;
import selveria.cfmu.cua.RemoteCUAExceptionImpl;
import selveria.cfmu.cua.RemoteCUAExceptionImpl.ErrorKind;

import java.net.InetSocketAddress;

import org.junit.Test;

public class ErrorReportingTest extends GatewayTestBase {

    /**
     * Returns the exception the call throws; a call that returns normally stops the test with an
     * AssertionError, so a status that unexpectedly succeeds cannot pass.
     */
    private static RemoteCUAExceptionImpl failure(AbstractLoadBalancer balancer) throws Exception {
        try {
            call(balancer);
        } catch (RemoteCUAExceptionImpl e) {
            return e;
        }
        throw new AssertionError("no failure");
    }

    @Test
    public void eachServerStatusGivesItsPredicateDescriptionAndNode() throws Exception {
        // Each entry pairs a status code with its description prefix, in the same order as the
        // predicates built below, because the inner loop matches them by index.
        String[] headers = {"10 INTERNAL_ERROR", "15 SERVICE_UNAVAILABLE", "20 OVERLOAD",
            "25 WEB_RESOURCE_UNAVAILABLE", "30 ACCESS_DENIED", "40 REQUEST_CANCELLED",
            "50 BACKEND_BUSINESS_EXCEPTION", "60 ADAPTER_BUSINESS_EXCEPTION", "70 UNKNOWN_EXCEPTION"};
        // One healthy node, started once and used as the fallback in every round's failover check.
        String live = start("n1");
        for (String header : headers) {
            String status = header.split(" ")[0];
            // The node is named after its status, so for "30" it is s30 and its expected message
            // is "Node s30 answers status 30".
            String url = start("s" + status, "--status", status);
            RemoteCUAExceptionImpl e = failure(balancer(provider(url)));
            // Statuses 20 and 70 carry no message, so the string concatenation yields "MSG=null",
            // for example "OVERLOAD: MSG=null".
            boolean withMessage = !status.equals("20") && !status.equals("70");
            assertEquals(header.split(" ")[1] + ": MSG=" + (withMessage ? "Node s" + status + " answers status "
                    + status : null), e.getDescription());
            // The status text is parsed as a byte, so "15" must equal the reported status 15.
            assertEquals(Byte.valueOf(status), e.getServerErrorStatus());
            assertEquals(url, e.getServerURL());
            assertEquals(url, e.getGatewayURL());
            assertEquals(Long.valueOf(1), e.getTaskId());
            boolean[] predicates = {e.internalError(), e.serviceUnavailable(), e.overload(),
                e.webResourceUnavailable(), e.accessDenied(), e.requestCancelled(),
                e.backendBusinessException(), e.adapterBusinessException(), e.unknownException()};
            for (int i = 0; i < headers.length; i++) {
                // Exactly the predicate at the header's own index must be true; headers[i] ==
                // header compares array elements by reference, and the message names the header
                // and index of a failing pair.
                assertEquals(header + " " + i, headers[i] == header, predicates[i]);
            }
            // Only the part of the context text before " SERVER_URL" is compared, since the rest
            // depends on the node that served the call.
            assertTrue(logged.get(logged.size() - 1).startsWith("Client stub exception: Echo.op CONTEXT=("
                    + RemoteCallExample.context("alice", null).toString().split(" SERVER_URL")[0]));

            // a failover status tries the next node, any other ends the call at once
            boolean failover = e.serviceUnavailable() || e.overload() || e.webResourceUnavailable();
            // The failing node is listed before n1, so the echo comes back only when the balancer
            // moves on; otherwise the call throws again into the catch below.
            try {
                assertEquals("node=n1 call=Echo.op user=alice args=[x]", call(balancer(provider(url, live))));
                assertTrue(failover);
            } catch (RemoteCUAExceptionImpl again) {
                assertTrue(!failover);
            }
        }
    }

    @Test
    public void connectionAndUnreadableReplyErrorsAreReportedAsSuch() throws Exception {
        // Nothing listens at deadUrl, so the refusal is expected as a connection error of type
        // SERVICE_UNAVAILABLE.
        RemoteCUAExceptionImpl refused = failure(balancer(provider(deadUrl())));
        assertEquals(ErrorKind.CONNECTION_ERROR, refused.getErrorKind());
        assertEquals(CUAConnectionException.Type.SERVICE_UNAVAILABLE, refused.getConnectionErrorType());

        // Port 0 binds a free loopback port; the handler answers 200 with the three bytes "xyz",
        // which is not a gateway reply.
        HttpServer garbage = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        garbage.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                exchange.sendResponseHeaders(200, 3);
                exchange.getResponseBody().write("xyz".getBytes());
                exchange.close();
            }
        });
        garbage.start();
        try {
            String url = "http://127.0.0.1:" + garbage.getAddress().getPort() + "/gateway";
            // Even with a live n1 after it, the unreadable reply fails the call and is reported as
            // a CLIENT_STUB_ERROR.
            RemoteCUAExceptionImpl unreadable = failure(balancer(provider(url, start("n1"))));
            assertEquals(ErrorKind.CLIENT_STUB_ERROR, unreadable.getErrorKind());
            assertTrue(unreadable.getDescription().startsWith("CLIENT_STUB_ERROR"));
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            garbage.stop(0);
        }
    }
}
