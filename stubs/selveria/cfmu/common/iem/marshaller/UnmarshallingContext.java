/*
 * Stand-in for the common library, which no registry serves: a small working replacement with
 * only the members that this project calls.
 */
package selveria.cfmu.common.iem.marshaller;

import selveria.cfmu.common.em.engine.ExchangeModelType;

/**
 * State of one unmarshalling, in the given exchange model.
 */
public class UnmarshallingContext {

    public UnmarshallingContext(ExchangeModelType modelType) {
    }
}
