package selveria.cfmu.cua;

import java.io.Serializable;

/**
 * Version of the remote service platform that a client speaks, sent with every interface request.
 */
public final class NMVersion implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final NMVersion CURRENT_VERSION = new NMVersion(1, 0);

    private final int major;

    private final int minor;

    private NMVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    @Override
    public String toString() {
        return this.major + "." + this.minor;
    }
}
