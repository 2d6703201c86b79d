/*
 * Stand-in for the common library, which no registry serves: a small working replacement with
 * only the members that this project calls.
 */
package selveria.cfmu.common.iem.marshaller;

/**
 * Writes a value that may be null: a boolean null flag, then the value through the class's own
 * marshaller.
 */
public final class ClassTypeMarshaller extends TypeMarshaller {

    private final TypeMarshaller classMarshaller;

    public ClassTypeMarshaller(TypeMarshaller classMarshaller) {
        this.classMarshaller = classMarshaller;
    }

    @Override
    public void marshall(Object value, BinaryMarshaller<?> marshaller, MarshallingContext context)
            throws MarshallerException {
        BooleanTypeMarshaller.instance.marshallPrimitive(value == null, marshaller, context);
        if (value != null) {
            this.classMarshaller.marshall(value, marshaller, context);
        }
    }

    @Override
    public Object unmarshall(BinaryUnmarshaller<?> unmarshaller, UnmarshallingContext context)
            throws MarshallerException {
        if (BooleanTypeMarshaller.instance.unmarshallPrimitive(unmarshaller, context)) {
            return null;
        }
        return this.classMarshaller.unmarshall(unmarshaller, context);
    }
}
