/*
 * Stand-in for the common library, which no registry serves: a small working replacement with
 * only the members that this project calls.
 */
package selveria.cfmu.common.em.engine;

/**
 * Compares strings, null included.
 */
public final class StringTypeEngine {

    public static final StringTypeEngine instance = new StringTypeEngine();

    public boolean deepEquals(String a, String b, EqualsContext context) {
        return a == null ? b == null : a.equals(b);
    }
}
