/*
 * Stand-in for the common library, which no registry serves: a small working replacement with
 * only the members that this project calls.
 */
package selveria.cfmu.common.iem.marshaller;

import java.io.IOException;

/**
 * Writes and reads int values.
 */
public final class IntTypeMarshaller {

    public static final IntTypeMarshaller instance = new IntTypeMarshaller();

    public void marshallPrimitive(int value, BinaryMarshaller<?> marshaller, MarshallingContext context)
            throws MarshallerException {
        try {
            marshaller.getOutput().writeInt(value);
        } catch (IOException e) {
            throw new MarshallerException(e);
        }
    }

    public int unmarshallPrimitive(BinaryUnmarshaller<?> unmarshaller, UnmarshallingContext context)
            throws MarshallerException {
        try {
            return unmarshaller.getInput().readInt();
        } catch (IOException e) {
            throw new MarshallerException(e);
        }
    }
}
