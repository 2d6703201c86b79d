package selveria.cfmu.cua.profile;

import selveria.cfmu.cua.client.Profile;

import java.io.Serializable;

/**
 * Profile of a client application's user, made by the gateway and sent back serialized.
 */
public final class ProfileImpl implements Profile, Serializable {
    private static final long serialVersionUID = 1L;

    private final String clientName;

    private final String userId;

    public ProfileImpl(String clientName, String userId) {
        this.clientName = clientName;
        this.userId = userId;
    }

    @Override
    public String toString() {
        return "PROFILE(CLIENT=" + this.clientName + " USER=" + this.userId + ")";
    }
}
