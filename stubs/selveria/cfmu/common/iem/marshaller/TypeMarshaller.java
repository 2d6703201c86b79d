/*
 * Stand-in for the common library, which no registry serves: a small working replacement with
 * only the members that this project calls.
 */
package selveria.cfmu.common.iem.marshaller;

/**
 * Writes and reads values of one type.
 */
public abstract class TypeMarshaller {

    public abstract void marshall(Object value, BinaryMarshaller<?> marshaller, MarshallingContext context)
            throws MarshallerException;

    public abstract Object unmarshall(BinaryUnmarshaller<?> unmarshaller, UnmarshallingContext context)
            throws MarshallerException;
}
