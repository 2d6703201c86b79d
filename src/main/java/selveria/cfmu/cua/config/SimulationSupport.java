package selveria.cfmu.cua.config;

/**
 * Which calls a node takes: real ones only, simulated ones only, or both.
 */
public enum SimulationSupport {
    NO_SIMULATION,
    SIMULATION_ONLY,
    DEFAULT
}
