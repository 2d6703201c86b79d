/*
 * Stand-in for the common library, which no registry serves: a small working replacement with
 * only the members that this project calls.
 */
package selveria.cfmu.common.iem.marshaller;

import java.io.DataOutput;

/**
 * Writes binary data to its output.
 */
public class BinaryMarshaller<T extends DataOutput> {

    protected T output;

    public BinaryMarshaller(T output) {
        this.output = output;
    }

    public T getOutput() {
        return this.output;
    }
}
