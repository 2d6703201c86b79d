package selveria.cfmu.cua.config;

/**
 * Names a class of nodes, the key of {@link NodeConnectionParametersProvider}.
 */
public final class NodeClass {

    private final String name;

    public NodeClass(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
