package selveria.cfmu.cua.client;

import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;

/**
 * Settings and credentials of authenticated connections, handed in by the library's caller. A
 * method asked for credentials returns null when it has none.
 */
public interface AuthenticatedCUAConnectionHelper extends CUAConnectionHelper {

    void setCookieStore(CookieStore cookieStore);

    boolean isProxyTraversed();

    String getProxyHost();

    int getProxyPort();

    int getMaxAuthenticationTryCount();

    void notifyAuthenticationFailed();

    void notifyAuthenticationSucceeded();

    UsernamePasswordCredentials getWWWCredentials(String realm, int tryCount);

    UsernamePasswordCredentials getProxyCredentials(String realm, int tryCount);

    /** The token-login user and passcode */
    UsernamePasswordCredentials getAceCredentials(int tryCount);

    /** The new PIN, twice */
    AceCredentials getAceNewPinCredentials(int tryCount);

    /** The next token code, in second */
    AceCredentials getAceNextCodeCredentials(int tryCount);

    void resetAuthenticationParameters();
}
