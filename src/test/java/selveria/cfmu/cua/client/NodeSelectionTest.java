/*
 * Checks which nodes a balancer offers and in what order: round robin across live nodes, filtering
 * by call restriction and by whether other instances are allowed, routing of simulated calls to
 * simulation-only nodes, and reuse of connection objects until the provider hands out a new node
 * list. The select helper turns a restriction into the names of the offered nodes without making
 * any call.
 */
package selveria.cfmu.cua.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import example.RemoteCallExample.Provider;
import selveria.cfmu.common.iem.DynamicRoutingContext;
import selveria.cfmu.cua.NMVersion;
import selveria.cfmu.cua.config.CellClass;
import selveria.cfmu.cua.config.NodeConnectionParameters;
import selveria.cfmu.cua.config.SimulationSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class NodeSelectionTest extends GatewayTestBase {

    @Test
    public void callsGoRoundRobinAcrossNodes() throws Exception {
        NodeClassLoadBalancer balancer = balancer(provider(start("n1"), start("n2"), start("n3")));
        List<String> answered = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Keeps only the first token, such as "node=n2", of each echo.
            answered.add(call(balancer).split(" ")[0]);
        }
        // The fourth call wraps around to n1 after the last node.
        assertEquals(list("node=n1", "node=n2", "node=n3", "node=n1"), answered);
    }

    private static List<String> select(AbstractLoadBalancer balancer, RemoteCallRestriction restriction,
            String aik, String nodeName) throws Exception {
        // Builds ANY_NODE parameters with the given restriction, aik and node name, the other
        // fields as in params().
        return names(balancer.getAvailableConnections(new RemoteCallParameters(RemoteCallMode.ANY_NODE,
                restriction, aik, nodeName, null, CompressionMode.NONE, 0, false), false));
    }

    private static List<String> sorted(List<String> names) {
        // Sorts in place and returns the same list, for checks where the order is not part of the
        // expectation.
        Collections.sort(names);
        return names;
    }

    @Test
    public void restrictionsAndOtherInstancesFilterTheNodes() throws Exception {
        // All four nodes share one dead URL; only selection is tested, so nothing needs to listen.
        String url = deadUrl();
        Provider provider = new Provider(Arrays.asList(
                node(url, "a", true, false, "A", SimulationSupport.DEFAULT),
                node(url, "b", false, true, "B", SimulationSupport.DEFAULT),
                node(url, "c", true, true, "A", SimulationSupport.NO_SIMULATION),
                node(url, "d", true, false, "A", SimulationSupport.SIMULATION_ONLY)));
        CellClassLoadBalancer balancer = new CellClassLoadBalancer(new CellClass("cell"), provider);
        // d is never offered to a plain call, being simulation only.
        assertEquals(list("a", "b", "c"), sorted(select(balancer, RemoteCallRestriction.NONE, null, null)));
        assertEquals(list("a", "c"), sorted(select(balancer, RemoteCallRestriction.OWN_INSTANCE_ONLY, null, null)));
        assertEquals(list("b", "c"),
                sorted(select(balancer, RemoteCallRestriction.PUBLISHER_INSTANCE_ONLY, null, null)));
        // SPECIFIC_NODE needs the aik and node name to match together: c has aik A, so "A" with
        // "c" finds it and "B" with "c" finds nothing.
        assertEquals(list("c"), select(balancer, RemoteCallRestriction.SPECIFIC_NODE, "A", "c"));
        assertEquals(list(), select(balancer, RemoteCallRestriction.SPECIFIC_NODE, "B", "c"));
        // On each of three queries b, the only node that is not own, comes last of the three,
        // whatever order the own nodes take.
        for (int i = 0; i < 3; i++) {
            assertEquals("b", select(balancer, RemoteCallRestriction.OWN_INSTANCE_PREFERABLY, null, null).get(2));
        }

        provider.otherInstances = false;
        // A fresh list object goes with the flag change, the same step the last test uses to make
        // the balancer renew its connections.
        provider.nodes = new ArrayList<>(provider.nodes);
        assertEquals(list("a", "c"), sorted(select(balancer, RemoteCallRestriction.NONE, null, null)));
    }

    @Test
    public void simulatedCallsGoToSimulationNodesOnly() throws Exception {
        NodeClassLoadBalancer balancer = balancer(new Provider(Arrays.asList(
                node(start("real"), "real", true, false, "A", SimulationSupport.NO_SIMULATION),
                node(start("sim"), "sim", true, false, "A", SimulationSupport.SIMULATION_ONLY))));
        RemoteCallParameters any = RemoteCallParameters.createAnyNode(false);
        // Two rounds show that the choice of node depends on the context, not on rotation.
        for (int i = 0; i < 2; i++) {
            assertEquals("node=real", call(balancer).split(" ")[0]);
            // A context carrying a DynamicRoutingContext is expected to reach the simulation node.
            assertEquals("node=sim", call(balancer, new UnauthenticatedRemoteClientContextImpl("alice", "app",
                    null, null, null, null, null, false, null, any, null, new DynamicRoutingContext()))
                    .split(" ")[0]);
            // This constructor, with its last argument true and no routing context, also reaches
            // the simulation node.
            assertEquals("node=sim", call(balancer, new UnauthenticatedRemoteClientContextImpl(
                    NMVersion.CURRENT_VERSION, "alice", "app", null, null, null, null, null, false, null, any,
                    null, null, true)).split(" ")[0]);
        }
    }

    @Test
    public void connectionsAreRenewedOnlyForANewParameterList() throws Exception {
        Provider provider = provider(deadUrl());
        NodeClassLoadBalancer balancer = balancer(provider);
        RemoteCallParameters any = RemoteCallParameters.createAnyNode(false);
        CUAConnection first = balancer.getAvailableConnections(any, false).get(0).connection;
        // The same parameter list yields the very same connection object.
        assertSame(first, balancer.getAvailableConnections(any, false).get(0).connection);
        provider.nodes = new ArrayList<NodeConnectionParameters>(provider.nodes);
        // A copied list with the same entries still yields a new connection, so renewal follows a
        // new list object rather than changed contents.
        assertNotSame(first, balancer.getAvailableConnections(any, false).get(0).connection);
    }
}
