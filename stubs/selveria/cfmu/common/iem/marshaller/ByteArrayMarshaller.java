/*
 * Stand-in for the common library, which no registry serves: a small working replacement with
 * only the members that this project calls.
 */
package selveria.cfmu.common.iem.marshaller;

import selveria.cfmu.cua.client.CompressionMode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

/**
 * Appends to a byte array stream, deflated when the mode is ALWAYS; the bytes already in the
 * stream stay as they are.
 */
public class ByteArrayMarshaller extends BinaryMarshaller<DataOutputStream> {

    private final ByteArrayOutputStream baos;

    private final DeflaterOutputStream deflater;

    public ByteArrayMarshaller(ByteArrayOutputStream baos, CompressionMode mode) {
        super(null);
        this.baos = baos;
        this.deflater = mode == CompressionMode.ALWAYS ? new DeflaterOutputStream(baos) : null;
        this.output = new DataOutputStream(this.deflater != null ? this.deflater : baos);
    }

    /**
     * Ends the deflated part, if any.
     *
     * @return all the bytes of the stream
     */
    public byte[] toByteArray() throws IOException {
        this.output.flush();
        if (this.deflater != null) {
            this.deflater.finish();
        }
        return this.baos.toByteArray();
    }
}
