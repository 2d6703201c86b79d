package selveria.cfmu.cua.config;

/**
 * Names a class of cells, the key of {@link CellConnectionParametersProvider}.
 */
public final class CellClass {

    private final String name;

    public CellClass(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
