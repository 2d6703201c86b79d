/*
 * Stand-in for the common library, which no registry serves: a small working replacement with
 * only the members that this project calls.
 */
package selveria.cfmu.common.em.engine;

/**
 * State shared by the comparisons of one deep equals.
 */
public class EqualsContext {
}
