/*
 * Stand-in for the common library, which no registry serves: a small working replacement with
 * only the members that this project calls.
 */
package selveria.cfmu.common.em.engine;

/**
 * The exchange model of a call's data.
 */
public enum ExchangeModelType {
    IEM
}
