/*
 * Stand-in for the common library, which no registry serves: a small working replacement with
 * only the members that this project calls.
 */
package selveria.cfmu.common.iem.marshaller;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes a string as an int length (-1 for null), then its UTF-8 bytes.
 */
public final class StringTypeMarshaller {

    public static final StringTypeMarshaller instance = new StringTypeMarshaller();

    public void marshall(String value, BinaryMarshaller<?> marshaller, MarshallingContext context)
            throws MarshallerException {
        if (value == null) {
            IntTypeMarshaller.instance.marshallPrimitive(-1, marshaller, context);
        } else {
            marshallValue(value, marshaller, context);
        }
    }

    /**
     * Writes a string that is not null.
     */
    public void marshallValue(String value, BinaryMarshaller<?> marshaller, MarshallingContext context)
            throws MarshallerException {
        ByteTypeMarshaller.instance.marshallArray(value.getBytes(StandardCharsets.UTF_8), marshaller, context);
    }

    public Object unmarshall(Class<String> type, BinaryUnmarshaller<?> unmarshaller, UnmarshallingContext context)
            throws MarshallerException {
        int length = IntTypeMarshaller.instance.unmarshallPrimitive(unmarshaller, context);
        if (length < 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        unmarshaller.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
