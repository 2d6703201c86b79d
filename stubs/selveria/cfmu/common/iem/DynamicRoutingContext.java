/*
 * Stand-in for the common library, which no registry serves: a small working replacement with
 * only the members that this project calls.
 */
package selveria.cfmu.common.iem;

/**
 * Routing context of a simulated call.
 */
public class DynamicRoutingContext extends RoutingContext {
    private static final long serialVersionUID = 1L;
}
