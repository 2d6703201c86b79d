/*
 * Checks how a NodeClassLoadBalancer handles failing nodes. It moves past refused connections and
 * failover statuses to a live node and leaves the failed nodes out of later selections; when every
 * node fails, the error of the last one tried reaches the caller; a node marked down is offered
 * again after the provider's retry interval. In broadcast mode it calls every node and fills a
 * BroadcastResult with each node's result or exception, in parallel arrays.
 */
package selveria.cfmu.cua.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import example.RemoteCallExample;
import example.RemoteCallExample.Provider;
import selveria.cfmu.cua.RemoteCUAException;
import selveria.cfmu.cua.RemoteCUAExceptionImpl;

import java.util.ArrayList;

import org.junit.Test;

public class FailoverAndBroadcastTest extends GatewayTestBase {

    @Test
    public void failingNodesAreMarkedDownAndTheCallSucceedsOnALiveNode() throws Exception {
        // A dead URL, then nodes with the three failover statuses 15, 20 and 25, and last the live
        // n1.
        NodeClassLoadBalancer balancer = balancer(provider(deadUrl(), start("u15", "--status", "15"),
                start("o20", "--status", "20"), start("w25", "--status", "25"), start("n1")));
        assertEquals("node=n1 call=Echo.op user=alice args=[x]", call(balancer));
        // Only the fifth entry, named node5 in the provider's list, stays available; the four
        // failing nodes are marked down.
        assertEquals(list("node5"), names(balancer.getAvailableConnections(
                RemoteCallParameters.createAnyNode(false), false)));
    }

    @Test
    public void whenEveryNodeFailsTheLastNodesErrorReachesTheCaller() throws Exception {
        // All three fail; the description comes from u15, the last node tried, not from o20.
        NodeClassLoadBalancer balancer = balancer(provider(start("o20", "--status", "20"), deadUrl(),
                start("u15", "--status", "15")));
        try {
            call(balancer);
            fail();
        } catch (RemoteCUAException e) {
            assertEquals("SERVICE_UNAVAILABLE: MSG=Node u15 answers status 15", e.getDescription());
        }
    }

    @Test
    public void downNodeIsOfferedAgainAfterTheRetryIntervalOrAtOnceWhenAlone() throws Exception {
        Provider provider = provider(start("u15", "--status", "15"), start("n1"));
        // Set before the balancer is built; the later 400 ms sleep outlasts this interval of 300.
        provider.retryInterval = 300;
        NodeClassLoadBalancer balancer = balancer(provider);
        call(balancer);
        RemoteCallParameters any = RemoteCallParameters.createAnyNode(false);
        // The first call marked u15 down, so only n1 is offered.
        assertEquals(1, balancer.getAvailableConnections(any, false).size());
        Thread.sleep(400);
        assertEquals(2, balancer.getAvailableConnections(any, false).size());

        // A single node that always fails is still tried on each call, so both calls give the same
        // status 15 error rather than no node at all.
        NodeClassLoadBalancer alone = balancer(provider(start("u15", "--status", "15")));
        for (int i = 0; i < 2; i++) {
            try {
                call(alone);
                fail();
            } catch (RemoteCUAException e) {
                assertEquals("SERVICE_UNAVAILABLE: MSG=Node u15 answers status 15", e.getDescription());
            }
        }
    }

    @Test
    public void profileFetchFailsOverAndMarksTheRefusingNodeDown() throws Exception {
        // The profile fetch reaches n1 after the dead first node, and only node2 stays available
        // afterwards.
        NodeClassLoadBalancer balancer = balancer(provider(deadUrl(), start("n1")));
        assertEquals("PROFILE(CLIENT=app USER=alice)",
                new RemoteProfileServerImpl("app", balancer).getProfile("alice").toString());
        assertEquals(list("node2"), names(balancer.getAvailableConnections(
                RemoteCallParameters.createAnyNode(false), false)));
    }

    @Test
    public void broadcastPostsEveryNodeAndReportsEachResultOrError() throws Exception {
        NodeClassLoadBalancer balancer = balancer(provider(start("n1"), deadUrl(), start("d30", "--status", "30")));
        // Two rounds show that broadcast still posts to nodes that failed in the first round,
        // since each round expects all three entries.
        for (int round = 0; round < 2; round++) {
            BroadcastResult result = new BroadcastResult();
            call(balancer, RemoteCallExample.context("alice", params(RemoteCallMode.BROADCAST, result)));
            assertEquals(3, result.nodes.length);
            // Entries are matched by node name, not position, so the test does not depend on the
            // order of the arrays.
            for (int i = 0; i < 3; i++) {
                String name = result.nodes[i].getNodeName();
                if (name.equals("node1")) {
                    assertEquals("node=n1 call=Echo.op user=alice args=[x]", result.results[i].getResult());
                    assertNull(result.exceptions[i]);
                } else if (name.equals("node2")) {
                    // The node with nothing listening is reported as a CUAConnectionException, the
                    // status 30 node as an access-denied exception with no result.
                    assertTrue(result.exceptions[i] instanceof CUAConnectionException);
                } else {
                    assertTrue(((RemoteCUAExceptionImpl) result.exceptions[i]).accessDenied());
                    assertNull(result.results[i]);
                }
            }
        }
    }

    @Test
    public void broadcastWithoutNodesLogsAWarning() throws Exception {
        BroadcastResult result = new BroadcastResult();
        // With an empty node list the stub call returns null, the result arrays stay empty and a
        // warning is logged.
        assertNull(new RemoteCallExample.EchoStub("app", balancer(new Provider(new ArrayList<>())))
                .call("op", RemoteCallExample.context("alice", params(RemoteCallMode.BROADCAST, result))));
        assertEquals(0, result.nodes.length);
        assertTrue(logged.contains("Warning: no available connection for broadcast"));
    }
}
