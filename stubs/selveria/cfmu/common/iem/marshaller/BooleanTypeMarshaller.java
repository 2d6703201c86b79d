/*
 * Stand-in for the common library, which no registry serves: a small working replacement with
 * only the members that this project calls.
 */
package selveria.cfmu.common.iem.marshaller;

import java.io.IOException;

/**
 * Writes and reads boolean values.
 */
public final class BooleanTypeMarshaller {

    public static final BooleanTypeMarshaller instance = new BooleanTypeMarshaller();

    public void marshallPrimitive(boolean value, BinaryMarshaller<?> marshaller, MarshallingContext context)
            throws MarshallerException {
        try {
            marshaller.getOutput().writeBoolean(value);
        } catch (IOException e) {
            throw new MarshallerException(e);
        }
    }

    public boolean unmarshallPrimitive(BinaryUnmarshaller<?> unmarshaller, UnmarshallingContext context)
            throws MarshallerException {
        try {
            return unmarshaller.getInput().readBoolean();
        } catch (IOException e) {
            throw new MarshallerException(e);
        }
    }
}
