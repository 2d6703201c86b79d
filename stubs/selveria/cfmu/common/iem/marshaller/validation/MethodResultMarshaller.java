/*
 * Stand-in for the common library, which no registry serves: a small working replacement with
 * only the members that this project calls.
 */
package selveria.cfmu.common.iem.marshaller.validation;

import selveria.cfmu.common.iem.marshaller.BinaryMarshaller;
import selveria.cfmu.common.iem.marshaller.BinaryUnmarshaller;
import selveria.cfmu.common.iem.marshaller.FreeTypeMarshaller;
import selveria.cfmu.common.iem.marshaller.MarshallerException;
import selveria.cfmu.common.iem.marshaller.MarshallingContext;
import selveria.cfmu.common.iem.marshaller.StringTypeMarshaller;
import selveria.cfmu.common.iem.marshaller.TypeMarshaller;
import selveria.cfmu.common.iem.marshaller.UnmarshallingContext;
import selveria.cfmu.common.iem.validation.MethodResult;

/**
 * Writes a method result: its status name, then its result as a free type.
 */
public final class MethodResultMarshaller extends TypeMarshaller {

    public static final MethodResultMarshaller instance = new MethodResultMarshaller();

    @Override
    public void marshall(Object value, BinaryMarshaller<?> marshaller, MarshallingContext context)
            throws MarshallerException {
        MethodResult<?> methodResult = (MethodResult<?>) value;
        StringTypeMarshaller.instance.marshallValue(methodResult.getStatus().name(), marshaller, context);
        FreeTypeMarshaller.getDefaultMarshaller().marshall(methodResult.getResult(), marshaller, context);
    }

    @Override
    public Object unmarshall(BinaryUnmarshaller<?> unmarshaller, UnmarshallingContext context)
            throws MarshallerException {
        String status = (String) StringTypeMarshaller.instance.unmarshall(String.class, unmarshaller, context);
        Object result = FreeTypeMarshaller.getDefaultMarshaller().unmarshall(unmarshaller, context);
        try {
            return new MethodResult<Object>(MethodResult.Status.valueOf(status), result);
        } catch (RuntimeException e) {
            throw new MarshallerException(e);
        }
    }
}
