/*
 * Stand-in for the common library, which no registry serves: a small working replacement with
 * only the members that this project calls.
 */
package selveria.cfmu.common.iem.marshaller;

/**
 * Gives the marshaller of routing contexts.
 */
public final class RoutingContextMarshaller {

    public static final RoutingContextMarshaller instance = new RoutingContextMarshaller();

    public TypeMarshaller getTypeMarshaller() {
        return FreeTypeMarshaller.getDefaultMarshaller();
    }
}
