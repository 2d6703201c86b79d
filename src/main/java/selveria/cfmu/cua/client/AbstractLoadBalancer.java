/*
 * Keeps a round-robin pool of node connections built from the parameter list a subclass supplies.
 * On each call it returns the nodes that fit the call's restriction and simulation flag and that
 * are up or due for a retry. All pool state is guarded by LOCK: the connection list, the rotation
 * index and the last parameter list seen. When getConnectionParameters returns a different list
 * object, the pool is rebuilt around one shared Apache HttpClient. Otherwise the existing
 * RemoteNodeState objects, with their up flags and failure times, are reused. markAsDown feeds
 * failures back, so later calls skip that node until its retry interval passes.
 */
package selveria.cfmu.cua.client;

import selveria.cfmu.cua.config.ConnectionParametersProvider;
import selveria.cfmu.cua.config.NodeConnectionParameters;
import selveria.cfmu.cua.time.TimeServer;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecProvider;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.cookie.RFC2109Spec;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;

/**
 * Simple load-balancer based on a round robin pool.
 *
 */
public abstract class AbstractLoadBalancer {

    /**
     * Single monitor for connections, lastConnectionIndex, lastConnectionParameters and the
     * up/lastFailure fields of each RemoteNodeState, so markAsDown and getAvailableConnections
     * never interleave.
     */
    private final Object LOCK = new Object();

    private final List<RemoteNodeState> connections = new ArrayList<RemoteNodeState>();

    /**
     * Slot that the previous call started from; each call starts one past it, so the first
     * candidate rotates from call to call.
     */
    private int lastConnectionIndex = 0;

    /**
     * Compared by reference, not equality: only a new list object from getConnectionParameters
     * triggers a rebuild, and the first call, with this still null, always builds unless the list
     * is null too.
     */
    private List<NodeConnectionParameters> lastConnectionParameters = null;

    /** Provider of the connection parameters */
    private ConnectionParametersProvider provider;

    protected AbstractLoadBalancer(ConnectionParametersProvider provider) {
        this.provider = provider;
    }

    /**
     * The node then stays excluded until getInterNodeRetryInterval has passed since lastFailure,
     * or until it is the only accepted node; both checks happen in getAvailableConnections.
     */
    public final void markAsDown(RemoteNodeState connection) {
        synchronized (LOCK) {
            connection.up = false;
            connection.lastFailure = TimeServer.getTechnicalTime();
        }
    }

    /**
     * Called under LOCK on every getAvailableConnections call; returning the same list instance
     * keeps the current pool and its node states.
     */
    protected abstract List<NodeConnectionParameters> getConnectionParameters();
    
    /**
     * Retrieves the available connections in the pool, using the round robin algorithm defined for the pool.
     *
     * @param callParams 
     *      the parameters of the call (restrictions).
     * @param simulation 
     *      whether the call is a simulation or not
     *
     * @return the available connections in the pool matching the parameters passed in, taking into account the client
     *         restrictions and the instance type (up or out).
     * 
     * @throws CUAConnectionException 
     *      if the connections cannot be set up
     */
    public final List<RemoteNodeState> getAvailableConnections(RemoteCallParameters callParams,
                                                               boolean simulation)
                                                                       throws CUAConnectionException {
        
        // Read once before taking the lock; every retry check in this call compares against this
        // instant.
        long now = TimeServer.getTechnicalTime();

        List<RemoteNodeState> upConnections = new ArrayList<RemoteNodeState>();
        
        synchronized (LOCK) {
            List<NodeConnectionParameters> connectionParams = getConnectionParameters();
            if (connectionParams != lastConnectionParameters) {
                lastConnectionParameters = connectionParams;

                // renew the connections
                boolean canUseOtherInstanceNodes = provider.canUseOtherInstanceNodes();
                // Old RemoteNodeState objects are dropped along with their up/down history; index
                // -1 makes the rotation below start at slot 0.
                this.connections.clear();
                this.lastConnectionIndex = -1;

                CUAConnectionHelper helper = provider.getHelper();

                // setup the http client
                SSLContext sslcontext;
                // A null trust strategy leaves only the default trust material; any failure while
                // building the context surfaces as SERVICE_UNAVAILABLE.
                try {
                    sslcontext = SSLContexts
                            .custom()
                            // default trust material
                            .loadTrustMaterial((TrustStrategy) null)
                            .build();
                } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException e) {
                    throw new CUAConnectionException(CUAConnectionException.Type.SERVICE_UNAVAILABLE, e);
                }

                // Every request parses cookies by RFC 2109, registered under the same id that
                // defaultRequestConfig selects.
                CookieSpecProvider cookieSpecProvider = new CookieSpecProvider() {
                    @Override
                    public CookieSpec create(HttpContext context) {
                        return new RFC2109Spec();
                    }
                };
                Registry<CookieSpecProvider> cookieSpecProviderRegistry = RegistryBuilder.<CookieSpecProvider>create()
                    .register("RFC_2109", cookieSpecProvider)
                    .build();

                // HTTPS is limited to TLSv1.1 and TLSv1.2 and uses the library's default host name
                // verifier.
                Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.INSTANCE)
                    .register("https", new SSLConnectionSocketFactory(sslcontext,
                            new String[] { "TLSv1.1", "TLSv1.2" }, null,
                            SSLConnectionSocketFactory.getDefaultHostnameVerifier()))
                    .build();

                SocketConfig defaultSocketConfig = SocketConfig.custom()
                    .setTcpNoDelay(true)
                    .setSoTimeout(helper.getSocketTimeoutMs())
                    .build();

                // Socket and connect timeouts come from the helper; the stale check tests a pooled
                // connection before it is reused.
                RequestConfig defaultRequestConfig = RequestConfig.custom()
                    .setCookieSpec("RFC_2109")
                    .setSocketTimeout(helper.getSocketTimeoutMs())
                    .setConnectTimeout(helper.getSocketConnectTimeoutMs())
                    .setStaleConnectionCheckEnabled(true)
                    .build();

                // The per-route and total limits are both set to the helper's maximum, so a single
                // gateway may take the whole pool, which all nodes share.
                PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
                connManager.setDefaultMaxPerRoute(helper.getMaxConnectionCount());
                connManager.setMaxTotal(helper.getMaxConnectionCount());
                connManager.setDefaultSocketConfig(defaultSocketConfig);

                // One cookie store is shared by every node's connection; an authenticating helper
                // receives a reference to this same store.
                CookieStore cookieStore = new BasicCookieStore();
                HttpClientBuilder httpClientBuilder = HttpClients
                        .custom()
                        .setConnectionManager(connManager)
                        .setDefaultRequestConfig(defaultRequestConfig)
                        .setDefaultCookieSpecRegistry(cookieSpecProviderRegistry)
                        .setDefaultCookieStore(cookieStore);

                // The helper must then be an AuthenticatedCUAConnectionHelper, as the casts here
                // and in the node loop require.
                if (helper.requiresAuthentication()) {
                    AuthenticatedCUAConnectionHelper authenticatedHelper = (AuthenticatedCUAConnectionHelper) helper;
                    authenticatedHelper.setCookieStore(cookieStore);

                    if (authenticatedHelper.isProxyTraversed()) {
                        httpClientBuilder.setProxy(new HttpHost(authenticatedHelper.getProxyHost(),
                                authenticatedHelper.getProxyPort()));
                    }
                }
                // Every connection is kept alive for 80000 ms, whatever the server's response
                // headers say.
                httpClientBuilder.setKeepAliveStrategy(new ConnectionKeepAliveStrategy() {
                    @Override
                    public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
                        return 80000;
                    }
                });

                CloseableHttpClient httpClient = httpClientBuilder.build();

                // Nodes of other instances join the pool only when the provider allows it; one
                // malformed gateway URL aborts the whole rebuild with SERVICE_UNAVAILABLE.
                for (NodeConnectionParameters connectionParam : connectionParams) {
                    if (connectionParam.isOwnInstance() || canUseOtherInstanceNodes) {
                        // create the connection
                        CUAConnection connection;
                        try {
                            if (helper.requiresAuthentication()) {
                                connection = new AuthenticatedCUAConnection(httpClient,
                                        new URL(connectionParam.getGatewayUrl()),
                                        (AuthenticatedCUAConnectionHelper) helper);
                            } else {
                                connection = new UnauthenticatedCUAConnection(httpClient,
                                        new URL(connectionParam.getGatewayUrl()));
                            }
                        } catch (MalformedURLException e) {
                            throw new CUAConnectionException(CUAConnectionException.Type.SERVICE_UNAVAILABLE, e);
                        }

                        RemoteNodeState connectionState = new RemoteNodeState(connectionParam, connection);
                        this.connections.add(connectionState);
                    }
                }
            }

            // retrieves only up and accepted connections
            int numberOfAcceptedConnections = 0;
            // Marks which pool slots pass accept(); the count decides whether a lone down node is
            // retried at once.
            boolean[] acceptedConnections = new boolean[this.connections.size()];

            for (int i = 0; i < this.connections.size(); i++) {
                // filter restriction and simulation
                acceptedConnections[i] = accept(this.connections.get(i).connectionParams, callParams, simulation);
                if (acceptedConnections[i]) {
                    numberOfAcceptedConnections++;
                }
            }

            // filter according to status
            for (int i = 0; i < this.connections.size(); i++) {
                // Visits every slot once, starting one past the previous start. Example: with 3
                // nodes and lastConnectionIndex 1, the visit order is 2, 0, 1.
                int index = (this.lastConnectionIndex + 1 + i) % this.connections.size();

                if (acceptedConnections[index]) {
                    RemoteNodeState connection = this.connections.get(index);
                    boolean available = false;
                    // A down node is marked up again if it is the only accepted node, or if its
                    // retry interval since lastFailure has passed. Example: failure at 1000,
                    // interval 500 and now 1600 gives 1500 < 1600, so it is retried.
                    if (connection.up) {
                        available = true;
                    } else if (numberOfAcceptedConnections == 1
                            || (connection.lastFailure + provider.getInterNodeRetryInterval() < now)) {
                        connection.lastFailure = 0;
                        connection.up = true;
                        available = true;
                    }
                    // In BROADCAST mode accepted nodes are returned even while down, without
                    // resetting their state.
                    if (available
                            || callParams.getMode() == RemoteCallMode.BROADCAST) {
                        // Own-instance nodes go to the front under OWN_INSTANCE_PREFERABLY;
                        // because each one is inserted at 0, several such nodes end up in reverse
                        // visit order.
                        if (callParams.getRestriction() == RemoteCallRestriction.OWN_INSTANCE_PREFERABLY 
                        		&& connection.connectionParams.isOwnInstance()) {
                            upConnections.add(0, connection);
                        } else {
                            upConnections.add(connection);
                        }
                    }
                }
            }

            // Advances by exactly one per call, whichever nodes were returned; an empty pool
            // resets the index to -1.
            if (this.connections.size() > 0) {
                this.lastConnectionIndex = (this.lastConnectionIndex + 1) % this.connections.size();
            } else {
                this.lastConnectionIndex = -1;
            }
        }
        return upConnections;
    }

    /**
     * A node must first fit the simulation flag and then the call's restriction. NO_SIMULATION
     * allows only real calls, SIMULATION_ONLY allows only simulations, and DEFAULT allows both. An
     * unlisted enum value on either side rejects the node.
     */
    private boolean accept(NodeConnectionParameters nodeParams,
                           RemoteCallParameters callParams,
                           boolean simulation) {
        boolean okForSimulation = false;
        switch (nodeParams.getSimulationSupport()) {
            case NO_SIMULATION: {
                okForSimulation = !simulation;
                break;
            }
            case SIMULATION_ONLY: {
                okForSimulation = simulation;
                break;
            }
            case DEFAULT: {
                okForSimulation = true;
                break;
            }
            default: {
            }
        }
        if (okForSimulation) {
            // filter node class
            switch (callParams.getRestriction()) {
                case OWN_INSTANCE_ONLY: {
                    return nodeParams.isOwnInstance();
                } 
                case OWN_INSTANCE_PREFERABLY:
                case NONE: {
                    // all
                    return true;
                }
                case PUBLISHER_INSTANCE_ONLY: {
                    return nodeParams.isFcrPublisher();
                }
                // Needs both the node's aik and its node name to equal the requested ones; the
                // node's values are the receivers of equals, so they must be non-null.
                case SPECIFIC_NODE: {
                    return nodeParams.getAik().equals(callParams.getSpecificInstance())
                            && nodeParams.getNodeName().equals(callParams.getSpecificNodeName());
                }
                default: {
                }
            }
        }
        return false;
    }

    /**
     * Reads the helper from the provider anew on each call rather than from the helper the pool
     * was built with.
     */
    public final boolean requiresAuthentication() {
        return provider.getHelper().requiresAuthentication();
    }

}
