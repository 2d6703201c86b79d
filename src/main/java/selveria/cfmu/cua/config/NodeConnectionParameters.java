package selveria.cfmu.cua.config;

/**
 * Where a node is reached and what calls it takes.
 */
public final class NodeConnectionParameters {

    private final String gatewayUrl;

    private final String serverUrl;

    private final boolean ownInstance;

    private final boolean fcrPublisher;

    private final String aik;

    private final String nodeName;

    private final SimulationSupport simulationSupport;

    /**
     * @param aik
     *            the application instance key of the node
     * @param ownInstance
     *            whether the node belongs to the caller's own instance
     * @param fcrPublisher
     *            whether the node belongs to the publisher instance
     */
    public NodeConnectionParameters(String gatewayUrl, String serverUrl, boolean ownInstance,
            boolean fcrPublisher, String aik, String nodeName, SimulationSupport simulationSupport) {
        this.gatewayUrl = gatewayUrl;
        this.serverUrl = serverUrl;
        this.ownInstance = ownInstance;
        this.fcrPublisher = fcrPublisher;
        this.aik = aik;
        this.nodeName = nodeName;
        this.simulationSupport = simulationSupport;
    }

    public String getGatewayUrl() {
        return this.gatewayUrl;
    }

    public String getServerUrl() {
        return this.serverUrl;
    }

    public boolean isOwnInstance() {
        return this.ownInstance;
    }

    public boolean isFcrPublisher() {
        return this.fcrPublisher;
    }

    public String getAik() {
        return this.aik;
    }

    public String getNodeName() {
        return this.nodeName;
    }

    public SimulationSupport getSimulationSupport() {
        return this.simulationSupport;
    }

    @Override
    public String toString() {
        return this.aik + "/" + this.nodeName + " " + this.gatewayUrl;
    }
}
