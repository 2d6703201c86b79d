/*
 * Stand-in for the common library, which no registry serves: a small working replacement with
 * only the members that this project calls.
 */
package selveria.cfmu.common.iem;

import java.io.Serializable;

/**
 * Routing information sent with a call.
 */
public class RoutingContext implements Serializable {
    private static final long serialVersionUID = 1L;
}
