package selveria.cfmu.cua.client;

/**
 * A pair of token-login values: a new PIN and its confirmation, or a next token code in second.
 */
public final class AceCredentials {

    public final String first;

    public final String second;

    public AceCredentials(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
