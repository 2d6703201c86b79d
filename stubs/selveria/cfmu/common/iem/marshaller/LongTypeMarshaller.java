/*
 * Stand-in for the common library, which no registry serves: a small working replacement with
 * only the members that this project calls.
 */
package selveria.cfmu.common.iem.marshaller;

import java.io.IOException;

/**
 * Writes and reads long values.
 */
public final class LongTypeMarshaller {

    public static final LongTypeMarshaller instance = new LongTypeMarshaller();

    public void marshallPrimitive(long value, BinaryMarshaller<?> marshaller, MarshallingContext context)
            throws MarshallerException {
        try {
            marshaller.getOutput().writeLong(value);
        } catch (IOException e) {
            throw new MarshallerException(e);
        }
    }

    public long unmarshallPrimitive(BinaryUnmarshaller<?> unmarshaller, UnmarshallingContext context)
            throws MarshallerException {
        try {
            return unmarshaller.getInput().readLong();
        } catch (IOException e) {
            throw new MarshallerException(e);
        }
    }
}
