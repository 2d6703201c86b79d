/*
 * Stand-in for the common library, which no registry serves: a small working replacement with
 * only the members that this project calls.
 */
package selveria.cfmu.common.iem.marshaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Writes any serializable value, null included, through Java serialization: an int length, then
 * the serialized bytes.
 */
public final class FreeTypeMarshaller extends TypeMarshaller {

    private static final FreeTypeMarshaller defaultMarshaller = new FreeTypeMarshaller();

    public static FreeTypeMarshaller getDefaultMarshaller() {
        return defaultMarshaller;
    }

    public byte[] serialize(Object value) throws MarshallerException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(value);
            oos.close();
            return baos.toByteArray();
        } catch (IOException e) {
            throw new MarshallerException(e);
        }
    }

    @Override
    public void marshall(Object value, BinaryMarshaller<?> marshaller, MarshallingContext context)
            throws MarshallerException {
        ByteTypeMarshaller.instance.marshallArray(serialize(value), marshaller, context);
    }

    @Override
    public Object unmarshall(BinaryUnmarshaller<?> unmarshaller, UnmarshallingContext context)
            throws MarshallerException {
        byte[] bytes = new byte[IntTypeMarshaller.instance.unmarshallPrimitive(unmarshaller, context)];
        unmarshaller.readFully(bytes);
        return unmarshall(bytes, context);
    }

    /**
     * Reads a value from its serialized bytes.
     */
    public Object unmarshall(byte[] bytes, UnmarshallingContext context) throws MarshallerException {
        try {
            return new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new MarshallerException(e);
        }
    }
}
