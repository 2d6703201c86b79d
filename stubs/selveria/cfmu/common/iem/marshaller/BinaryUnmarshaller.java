/*
 * Stand-in for the common library, which no registry serves: a small working replacement with
 * only the members that this project calls.
 */
package selveria.cfmu.common.iem.marshaller;

import selveria.cfmu.cua.client.CompressionMode;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * Reads binary data from its input.
 */
public class BinaryUnmarshaller<T extends DataInput> {

    private final T input;

    public BinaryUnmarshaller(T input) {
        this.input = input;
    }

    public T getInput() {
        return this.input;
    }

    public void readFully(byte[] bytes) throws MarshallerException {
        try {
            this.input.readFully(bytes);
        } catch (IOException e) {
            throw new MarshallerException(e);
        }
    }

    /**
     * @return the stream inflated when the mode is ALWAYS, else the stream itself
     */
    public static InputStream createInflaterInputStream(InputStream in, CompressionMode mode) {
        return mode == CompressionMode.ALWAYS ? new InflaterInputStream(in) : in;
    }
}
