/*
 * Stand-in for the common library, which no registry serves: a small working replacement with
 * only the members that this project calls.
 */
package selveria.cfmu.common.iem.marshaller;

import java.io.IOException;

/**
 * Writes and reads byte values.
 */
public final class ByteTypeMarshaller {

    public static final ByteTypeMarshaller instance = new ByteTypeMarshaller();

    public void marshallPrimitive(byte value, BinaryMarshaller<?> marshaller, MarshallingContext context)
            throws MarshallerException {
        try {
            marshaller.getOutput().writeByte(value);
        } catch (IOException e) {
            throw new MarshallerException(e);
        }
    }

    public byte unmarshallPrimitive(BinaryUnmarshaller<?> unmarshaller, UnmarshallingContext context)
            throws MarshallerException {
        try {
            return unmarshaller.getInput().readByte();
        } catch (IOException e) {
            throw new MarshallerException(e);
        }
    }

    /**
     * Writes an int length, then the bytes.
     */
    public void marshallArray(byte[] value, BinaryMarshaller<?> marshaller, MarshallingContext context)
            throws MarshallerException {
        try {
            marshaller.getOutput().writeInt(value.length);
            marshaller.getOutput().write(value);
        } catch (IOException e) {
            throw new MarshallerException(e);
        }
    }
}
