/*
 * Checks that a call is logged once before and once after, with the full context text, when the
 * context is built with createAnyNode(true) and the logger allows FINE, and that nothing is logged
 * at the default level. The second test checks that UnauthenticatedRemoteClientContextImpl
 * compares by value and, after Java serialization, keeps its user, routing context class and
 * service slice stack while its URLs print as null.
 */
package selveria.cfmu.cua.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import example.RemoteCallExample;
import selveria.cfmu.common.iem.DynamicRoutingContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.logging.Level;

import org.junit.Test;

public class TracingAndContextTest extends GatewayTestBase {

    @Test
    public void callAndReturnAreTracedOnlyWhenTraceIsOn() throws Exception {
        NodeClassLoadBalancer balancer = balancer(provider(start("n1")));
        RemoteClientContext context = RemoteCallExample.context("alice", RemoteCallParameters.createAnyNode(true));
        log.setLevel(Level.FINE);
        try {
            call(balancer, context);
        } finally {
            // A null level makes the logger inherit its parent's level again, so the repeat call
            // below must add no messages.
            log.setLevel(null);
        }
        assertEquals(2, logged.size());
        // The three %s slots take the server URL, the gateway URL and the task id.
        String text = "Echo.op CONTEXT=(VERSION=1.0 CLIENT=example DOMAIN=OPS ROLE=USER SESSION_ID=session"
                + " MACHINE_NAME=localhost IN_DMZ=false SERVER_URL=%s GATEWAY_URL=%s TASK_ID=%s SERVICE=example"
                + " CLIENT_CALL_ID=call-1 MODE=ANY_NODE RESTRICTION=NONE STICKY=true STACK=)";
        // Before the call the URLs print as "?" and the task id as -1.
        assertEquals("Client stub call: " + String.format(text, "?", "?", -1), logged.get(0));
        String url = context.getServerURL();
        // After the call the context holds the serving node's URL and task id 1, and the result
        // map is appended.
        assertEquals("Client stub returned: " + String.format(text, url, url, 1)
                + " {RESULT_VALUE=node=n1 call=Echo.op user=alice args=[x], RESULT_STATUS=OK}", logged.get(1));

        call(balancer, context);
        assertEquals(2, logged.size());
    }

    /**
     * Fixed values in every field but the user, with two service slices, so contexts differ only
     * by user id.
     */
    private static UnauthenticatedRemoteClientContextImpl context(String userId) {
        return new UnauthenticatedRemoteClientContextImpl(userId, "app", "OPS", "USER", "s", "m", "svc", true,
                "id", RemoteCallParameters.createAnyNode(false),
                new ServiceSlice[] {new ServiceSlice("A", "nc", "n1", 7), new ServiceSlice("B", "nc", "n2", 8)},
                new DynamicRoutingContext());
    }

    @Test
    public void contextEqualsByValueAndSurvivesSerializationWithoutItsUrls() throws Exception {
        UnauthenticatedRemoteClientContextImpl context = context("alice");
        assertEquals(context, context("alice"));
        assertNotEquals(context, context("bob"));
        // A null user also makes the context unequal.
        assertNotEquals(context, context(null));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(context);
        }
        UnauthenticatedRemoteClientContextImpl copy = (UnauthenticatedRemoteClientContextImpl)
                new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("alice", copy.getUserId());
        assertEquals(DynamicRoutingContext.class, copy.getRoutingContext().getClass());
        assertArrayEquals(context.getServiceSliceStack(), copy.getServiceSliceStack());
        // The original prints unset URLs as "?" and the copy as "null", so that text is swapped
        // before the rest is compared exactly.
        assertEquals(context.toString().replace("URL=?", "URL=null"), copy.toString());
        // Each slice prints as its four fields joined by dots, and slices are joined by commas.
        assertTrue(copy.toString().endsWith("STACK=A.nc.n1.7,B.nc.n2.8"));
    }
}
