/*
 * Stand-in for the common library, which no registry serves: a small working replacement with
 * only the members that this project calls.
 */
package selveria.cfmu.common.iem.marshaller;

/**
 * State of one marshalling.
 */
public class MarshallingContext {
}
