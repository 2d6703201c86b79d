/*
 * Sends requests to a CUA gateway through Apache HttpClient and performs whatever login the
 * gateway demands before each one. It handles HTTP Basic or Digest challenges from the server or
 * from a proxy, and an ACE form login whose state is read from tags and codes in pages, headers
 * and redirect targets. post and getWebResource first call authenticate, which loops on the code
 * held in one shared AuthenticationState. That loop asks the helper for credentials and pings the
 * gateway, and every Sender exchange updates the state again. Senders are built per request;
 * subclasses differ only in how the HTTP request is built. The client context (auth cache,
 * credentials, route) and the login form path are kept across calls.
 */
package selveria.cfmu.cua.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpMessage;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.RouteInfo;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.auth.RFC2617Scheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * authenticate is serialized on this connection's loginState object; the sends made by post and
 * getWebResource themselves are not.
 */
public final class AuthenticatedCUAConnection implements CUAConnection {

    /**
     * Classifies each response into a top-level code: authenticated, WWW or proxy challenge, ACE
     * login needed, or undefined. For 200, 301 and 302 responses it also derives a finer ACE code.
     * It keeps the last challenge's realm and scheme and the ACE user name and password, which
     * later form posts reuse.
     */
    private static class AuthenticationState {
        /**
         * These tags are searched for as plain substrings, both in decoded bodies and in the
         * joined header text.
         */
        private static final String ACE_LOGIN_TAG = "<!-- ACE: login -->";
        private static final String ACE_NEWPIN_TAG = "<!-- ACE: newpin -->";
        private static final String ACE_NEXTCODE_TAG = "<!-- ACE: nextcode -->";
        private static final String ACE_ERROR_TAG = "<!-- ACE: error -->";

        /**
         * Prefix that evalRealm searches the challenge header for.
         */
        private static final String REALM = "realm=";
        private static final char DBL_QUOTE = '\"';



        /**
         * ACE_AUTHENTICATION_ERROR has no branch in aceAuthenticate, so that loop only counts
         * tries on it, without sending anything, until the limit.
         */
        private static final int ACE_AUTHENTICATION_ERROR       = -1;
        private static final int ACE_AUTHENTICATED              = 0;
        private static final int ACE_LOGIN_REQUIRED             = 1;
        private static final int ACE_NEW_PIN_REQUIRED           = 2;
        private static final int ACE_NEXT_CODE_REQUIRED         = 3;

        /**
         * Any status other than 200, 301, 302, 401 or 407 leaves the code UNDEFINED, which makes
         * send throw SERVICE_UNAVAILABLE.
         */
        public static final  int UNDEFINED                      = -1;
        public static final  int AUTHENTICATED                  = 0;
        public static final  int WWW_AUTHENTICATION_REQUIRED    = 1;
        public static final  int PROXY_AUTHENTICATION_REQUIRED  = 11;

        public static final  int ACE_AUTHENTICATION_REQUIRED    = 21;
        /**
         * Matched literally and case-sensitively in bodies, headers and Location values.
         * TAM_OP_TOKEN_LOGIN counts only when ERROR_CODE_OK also appears in the same text.
         */
        public static final  String TAM_OP_TOKEN_LOGIN          = "TAM_OP=token_login";
        public static final  String ERROR_CODE_OK               = "00000000";
        public static final  String ERROR_PIN_EXPIRED           = "132120cc";
        public static final  String ERROR_NEXT_TOKEN            = "132120d1";
        public static final  String ERROR_PASSWORD_EXPIRED      = "13212073";
        public static final  String ERROR_PASSWORD_MIN_LENGTH   = "1321212d";
        public static final  String ERROR_INVALID_AUTH          = "132120c9";
        public static final  String ERROR_AUTH_FAILED           = "132120c8";
        public static final  String INTERNAL_ERROR              = "13212064";
        public static final  String AUTH_MECH_NOT_AVAILABLE     = "13212077";

        public static final  String PASSWD_VERIFICATION_FAILED  = "38cf07eb";
        public static final  String ERROR_FORBIDDEN             = "38cf0427";
        public static final  String ERROR_NOT_FOUND             = "38cf0428";

        /**
         * Tells parseAceCode how to read ERROR_AUTH_FAILED. After a login post it means log in
         * again; after a PIN change it means a new PIN is needed again. Under OPERATION_UNDEFINED
         * it matches nothing by itself.
         */
        public static final int OPERATION_UNDEFINED = -1;
        public static final int OPERATION_LOGIN     =  0;
        public static final int OPERATION_CHPWD     =  1;

        private int operationCode    = OPERATION_UNDEFINED;

        /**
         * Starting at UNDEFINED makes the first authenticate call enter its loop and match no
         * case. It then pings the gateway to learn the real state, which also counts as
         * authentication having been required.
         */
        private int code = UNDEFINED;
        /**
         * Changed only for 200, 301 and 302 responses; other statuses keep the previous ACE code.
         */
        private int aceCode = ACE_AUTHENTICATED;

        private String aceUsername;
        private String acePassword;


        /**
         * Overwritten by each 401 challenge and kept as is by every other response; the proxy pair
         * below works the same way for 407.
         */
        private String wwwRealm;
        private RFC2617Scheme wwwScheme;

        private String proxyRealm;
        private RFC2617Scheme proxyScheme;

        public AuthenticationState() {
        }

        /**
         * Runs after every completed send, including each hop of a followed redirect. Realm and
         * scheme are re-read only for the two challenge codes.
         */
        public void update(HttpResponse httpResponse, byte[] response) {
            updateCodes(httpResponse, response);
            switch (code) {
                case WWW_AUTHENTICATION_REQUIRED:
                    setWWWRealm(evalRealm(httpResponse, HttpHeaders.WWW_AUTHENTICATE));
                    setWWWScheme(evalScheme(httpResponse, HttpHeaders.WWW_AUTHENTICATE));
                    break;

                case PROXY_AUTHENTICATION_REQUIRED:
                    setProxyRealm(evalRealm(httpResponse, HttpHeaders.PROXY_AUTHENTICATE));
                    setProxyScheme(evalScheme(httpResponse, HttpHeaders.PROXY_AUTHENTICATE));
            }
        }

        /**
         * Example: a 302 whose body holds ACE_LOGIN_TAG gives aceCode ACE_LOGIN_REQUIRED and code
         * ACE_AUTHENTICATION_REQUIRED. A 500 leaves code UNDEFINED.
         */
        private void updateCodes(HttpResponse httpResponse, byte[] response) {
            code = UNDEFINED;
            switch (httpResponse.getStatusLine().getStatusCode()) {
                case HttpStatus.SC_OK:
                case HttpStatus.SC_MOVED_PERMANENTLY:
                case HttpStatus.SC_MOVED_TEMPORARILY:
                    updateAceCode(httpResponse, response);
                    code = (aceCode == ACE_AUTHENTICATED) ? AUTHENTICATED : ACE_AUTHENTICATION_REQUIRED;
                    break;

                case HttpStatus.SC_UNAUTHORIZED:
                    code = WWW_AUTHENTICATION_REQUIRED;
                    break;

                case HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED:
                    code = PROXY_AUTHENTICATION_REQUIRED;
                    break;

                default:break;
            }
        }

        /**
         * The groups are tested in order and the first match wins, so a page holding both the
         * login tag and the next-code tag yields ACE_LOGIN_REQUIRED. Text matching no group yields
         * ACE_AUTHENTICATED. The local code shadows the field.
         */
        private int parseAceCode(String body) {
            int code = ACE_AUTHENTICATED;
            if( (body.indexOf(ACE_LOGIN_TAG) >= 0) ||
                (body.indexOf(ERROR_INVALID_AUTH) >= 0) ||
                (   (body.indexOf(TAM_OP_TOKEN_LOGIN) >= 0) &&
                    (body.indexOf(ERROR_CODE_OK) >= 0) ) ||
                (   (body.indexOf(ERROR_AUTH_FAILED) >= 0) &&
                    (operationCode == OPERATION_LOGIN) ) ) {

                code = ACE_LOGIN_REQUIRED;
            } else if( (body.indexOf(ACE_NEWPIN_TAG) >= 0) ||
                       (body.indexOf(ERROR_PIN_EXPIRED) >= 0) ||
                       (body.indexOf(ERROR_PASSWORD_EXPIRED) >= 0) ||
                       (body.indexOf(PASSWD_VERIFICATION_FAILED) >= 0) ||
                       (body.indexOf(ERROR_PASSWORD_MIN_LENGTH) >= 0) ||
                       (  (body.indexOf(ERROR_AUTH_FAILED) >= 0) &&
                          (operationCode==OPERATION_CHPWD) ) ) {

                code = ACE_NEW_PIN_REQUIRED;
            } else if( (body.indexOf(ACE_NEXTCODE_TAG) >= 0) ||
                       (body.indexOf(ERROR_NEXT_TOKEN) >= 0) ) {

                code = ACE_NEXT_CODE_REQUIRED;
            } else if ( ( body.indexOf(INTERNAL_ERROR) >= 0) ||
                        ( body.indexOf(AUTH_MECH_NOT_AVAILABLE) >= 0) ||
                        ( body.indexOf(ERROR_FORBIDDEN) >= 0) ||
                        ( body.indexOf(ERROR_NOT_FOUND) >= 0) ||
                        ( body.indexOf(ACE_ERROR_TAG) >= 0)) {
                // The error group is tested last, so a page carrying an error code together with a
                // login or PIN marker is classified by that marker.
                code = ACE_AUTHENTICATION_ERROR;
            }
            return code;
        }

        /**
         * The body is decoded with the platform default charset. A null body goes straight to the
         * header scan. The headers are joined as "Name: value, Name: value", so a code that
         * appears only in a header such as Location is still found.
         */
        private void updateAceCode(HttpResponse httpResponse, byte[] response) {
            aceCode = ACE_AUTHENTICATED;
            if (response != null) {
                aceCode = parseAceCode(new String(response));
            }
            // do this check only if no aceCode found in response body.
            if (aceCode == ACE_AUTHENTICATED) {
                Header [] httpHeaders = httpResponse.getAllHeaders();
                StringBuffer strHeaders = new StringBuffer();
                for( Header header : httpHeaders ) {
                    strHeaders.append(strHeaders.length()>0?", ":"").append(header.getName()).append(": ").append(header.getValue());
                }
                aceCode = parseAceCode(strHeaders.toString());
            }
        }

        public int getOperationCode() { return operationCode; }
        public void setOperationCode(int operationCode) { this.operationCode = operationCode; }

        public int getCode() {
            return code;
        }

        public int getAceCode() {
            return aceCode;
        }

        /**
         * Expects "realm=" after the scheme name (index above zero) and a quoted value. Example:
         * 'Basic realm="Gate"' finds start 6, moves it to 13 and returns Gate. With no realm or no
         * closing quote the result is null, and callers then pass a default realm name to the
         * helper. The first header of the given name is assumed present, since this is only called
         * for 401 or 407.
         */
        private static String evalRealm(HttpResponse httpResponse, String header) {
            String realm = httpResponse.getFirstHeader(header).getValue();
            int start = realm.indexOf(REALM);
            int end = -1;
            if (start > 0) {
                // skip the opening quote as well
                start += REALM.length() + 1;
                end = realm.indexOf(DBL_QUOTE, start);
            }
            realm = end > 0 ? realm.substring(start, end) : null;
            return realm;
        }

        /**
         * Takes the token before the first space, e.g. Digest from 'Digest realm="x", nonce="y"'.
         */
        private static String evalScheme(HttpResponse httpResponse, String header) {
            return httpResponse.getFirstHeader(header).getValue().split(" ")[0];
        }

        /**
         * Only exact, case-sensitive Basic and Digest produce a scheme; anything else gives null.
         * isProxy returns the flag given here, because these schemes go into the auth cache
         * without ever parsing a challenge.
         */
        private static RFC2617Scheme createScheme(String scheme, final boolean proxy) {
            if ("Basic".equals(scheme))
                return new BasicScheme() {
                    @Override public boolean isProxy() {
                        return proxy;
                    }
                };
            if ("Digest".equals(scheme))
                return new DigestScheme() {
                    @Override public boolean isProxy() {
                        return proxy;
                    }
                };
            return null;
        }

        private void setWWWScheme(String scheme) {
            wwwScheme = createScheme(scheme, false);
        }

        private RFC2617Scheme getWWWScheme() {
            return wwwScheme;
        }

        private void setWWWRealm(String wwwRealm) {
            this.wwwRealm = wwwRealm;
        }

        public String getWWWRealm() {
            return wwwRealm;
        }

        private void setProxyRealm(String proxyRealm) {
            this.proxyRealm = proxyRealm;
        }

        public String getProxyRealm() {
            return proxyRealm;
        }

        private void setProxyScheme(String scheme) {
            proxyScheme = createScheme(scheme, true);
        }

        private RFC2617Scheme getProxyScheme() {
            return proxyScheme;
        }

        /**
         * The user name stays here after aceLogin so that new-PIN and next-code posts can send it
         * without asking the helper again.
         */
        public void setAceUsername(String aceUsername) { this.aceUsername = aceUsername; }

        public String getAceUsername() { return aceUsername; }

        public void setAcePassword(String acePassword) { this.acePassword = acePassword; }

        public String getAcePassword() { return acePassword; }
    }

    /**
     * Performs one request and response and reads the enclosing connection's client, context,
     * loginState and formAction. A followed redirect reuses the same Sender, so response holds the
     * last body read across the hops.
     */
    private abstract class Sender {

        private final static String REQUIRES_AUTHENTICATION = "REQUIRES AUTHENTICATION: YES";
        private final static String PROXY = "PROXY: ";
        private final static String SERVER_URL = "SERVER URL: ";
        private final static String GATEWAY_URL = "GATEWAY URL: ";
        private final static String HTTP_STATUS = "HTTP status: ";
        private static final String START_FIELD = "<input type";
        private static final String END_FIELD = ">";

        /**
         * null until a body is read. 401 and 407 responses do not replace it. A redirect Location
         * carrying an error code replaces it with the Location text.
         */
        private byte [] response;

        /**
         * null when no body was read, e.g. a new Getter whose only response was a 401.
         */
        public final byte[] getResponseBody() {
            return response;
        }

        public final void send(URL url) throws CUAConnectionException {
            send(url, false);
        }

        public final void sendAndFollowMoved(URL url) throws CUAConnectionException {
            send(url, true);
        }

        /**
         * Builds the diagnostic text: the optional message, a fixed authentication line, the proxy
         * as host:port or none, then the server and gateway URLs, one per line.
         */
        private String getExceptionMessage(String message) {
            StringBuilder buf = new StringBuilder();
            if (message != null)
                buf.append(message).append("\n");
            buf.append(REQUIRES_AUTHENTICATION).append("\n").append("\n").
                    append(PROXY);
            if (helper.isProxyTraversed())
                buf.append(helper.getProxyHost()).append(":").append(helper.getProxyPort());
            else
                buf.append("none");
            buf.append("\n").
                    append(SERVER_URL).append(serverUrl).append("\n").
                    append(GATEWAY_URL).append(gatewayUrl);
            return buf.toString();
        }

        /**
         * Each header goes on its own line in the form its toString gives.
         */
        private void updateExceptionMessage(HttpMessage httpMessage, StringBuilder buf) {
            Header[] headers = httpMessage.getAllHeaders();
            if (headers != null) {
                for (int i=0; i<headers.length; i++) {
                    buf.append("\n").
                            append(headers[i]);
                }
            }
        }

        private String getExceptionMessage(String message, HttpMessage httpMessage) {
            StringBuilder buf = new StringBuilder(getExceptionMessage(message));
            updateExceptionMessage(httpMessage, buf);
            return buf.toString();
        }

        /**
         * Adds the numeric status and the full status line ahead of the response headers.
         */
        private String getExceptionMessage(String message, HttpResponse httpResponse) {
            StringBuilder buf = new StringBuilder(getExceptionMessage(message)).
                    append("\n").
                    append(HTTP_STATUS).
                    append(httpResponse.getStatusLine().getStatusCode()).
                    append(":").
                    append(" ").
                    append(httpResponse.getStatusLine());
            updateExceptionMessage(httpResponse, buf);
            return buf.toString();
        }

        /**
         * None of these overloads returns normally. They differ only in whether a cause, the
         * request's headers, or the response's status and headers go into the message.
         */
        private void throwConnectionException(CUAConnectionException.Type type, Exception e) throws CUAConnectionException {
            throw new CUAConnectionException(type, getExceptionMessage(null), e);
        }

        private void throwConnectionException(CUAConnectionException.Type type, Exception e, HttpRequest request) throws CUAConnectionException {
            throw new CUAConnectionException(type, getExceptionMessage(null, request), e);
        }

        private void throwConnectionException(CUAConnectionException.Type type, String message, HttpResponse response) throws CUAConnectionException {
            throw new CUAConnectionException(type, getExceptionMessage(message, response));
        }

        private void throwConnectionException(CUAConnectionException.Type type, HttpResponse response) throws CUAConnectionException {
            throw new CUAConnectionException(type, getExceptionMessage(null, response));
        }

        /**
         * Only pages with the ACE login tag are scanned. Each "<input type ...>" element, without
         * its closing bracket, is split on whitespace, and attribute values lose their first and
         * last character, on the assumption that they are quoted: name="type" gives type. A later
         * matching input overrides an earlier one; when nothing matches, the result is "".
         */
        private String getFormActionFromResponse(){

            String action = "";

            if (this.response != null){
                String strResponse = new String(this.response);

                if (strResponse.indexOf(AuthenticationState.ACE_LOGIN_TAG) >= 0){
                    int startFieldIndex = -1;
                    int endFieldIndex = -1;
                    // Fields are found by the literal "<input type", so an input whose first
                    // attribute is not type is never examined.
                    startFieldIndex = strResponse.indexOf(START_FIELD);
                    while (startFieldIndex >= 0){
                        endFieldIndex = strResponse.indexOf(END_FIELD, startFieldIndex);
                        if (endFieldIndex >= 0){
                            String strField = strResponse.substring(startFieldIndex, endFieldIndex);

                            String[] keyValuePairs = strField.split("\\s");
                            String name = "";
                            String value = "";
                            for (String keyValue:keyValuePairs){
                                String[] attr = keyValue.split("=");
                                if (attr.length > 1){
                                    if (attr[0].equals("name"))
                                        name = attr[1].substring(1,attr[1].length()-1);
                                    else if (attr[0].equals("value"))
                                        value = attr[1].substring(1,attr[1].length()-1);
                                }
                            }

                            // type=AUTHN selects NEW_AUTH_PATH. Any input named login-form-type
                            // selects DEFAULT_AUTH_PATH, whatever its value.
                            if (name.equals("type") && value.equals("AUTHN"))
                                action = NEW_AUTH_PATH;
                            else if (name.equals("login-form-type"))
                                action = DEFAULT_AUTH_PATH;

                        } else {
                            break;
                        }
                        // The search resumes after the ">" just found; if a field has no ">" the
                        // scan stops at the break above.
                        startFieldIndex = strResponse.indexOf(START_FIELD, endFieldIndex+1);
                    }
                }
            }
            return action;
        }

        /**
         * Runs one request with the shared context, keeps its body, then updates loginState from
         * this response. Errors are mapped as follows: a CUAConnectionException passes through
         * both catch blocks unchanged. An IOException from executing or reading becomes
         * SERVICE_UNAVAILABLE with the request's headers. Any other exception, such as a
         * URISyntaxException from createRequest or a MalformedURLException from a Location,
         * becomes SERVICE_UNAVAILABLE without them.
         */
        private void send(URL url, boolean followMoved) throws CUAConnectionException {
            try {
                HttpUriRequest request = createRequest(url);
                try {
                    HttpResponse httpResponse = client.execute(request, context);
                    int statusCode = httpResponse.getStatusLine().getStatusCode();
                    // Redirect responses never set the form path, so only a page returned directly
                    // can supply it.
                    boolean refreshFormAction = true;
                    switch (statusCode) {
                        case HttpStatus.SC_MOVED_PERMANENTLY:
                        case HttpStatus.SC_MOVED_TEMPORARILY:
                            readResponse(httpResponse);
                            refreshFormAction = false;
                            // Without followMoved, as for login and next-code posts, the
                            // redirect's own body and headers, Location included, are all that
                            // updateAceCode sees.
                            if( followMoved ) {
                                Header movedWhere = httpResponse.getFirstHeader(LOCATION_HEADER);
                                if (movedWhere != null) {
                                    // Whitespace in the Location is percent-encoded so that new
                                    // URL and toURI accept it, e.g. "/a b" becomes "/a%20b". A
                                    // relative Location resolves against the URL requested.
                                    String strMovedWhere = movedWhere.getValue().replaceAll("\\s", "%20");
                                    // A Location naming any of these codes is not followed. Its
                                    // text becomes the body, so a Location holding
                                    // ERROR_NEXT_TOKEN makes parseAceCode return
                                    // ACE_NEXT_CODE_REQUIRED.
                                    if (strMovedWhere.indexOf(AuthenticationState.ERROR_PIN_EXPIRED) == -1 &&
                                            strMovedWhere.indexOf(AuthenticationState.ERROR_NEXT_TOKEN)                == -1 &&
                                            strMovedWhere.indexOf(AuthenticationState.ERROR_PASSWORD_EXPIRED)          == -1 &&
                                            strMovedWhere.indexOf(AuthenticationState.ERROR_PASSWORD_MIN_LENGTH)       == -1 &&
                                            strMovedWhere.indexOf(AuthenticationState.ERROR_INVALID_AUTH)              == -1 &&
                                            strMovedWhere.indexOf(AuthenticationState.ERROR_AUTH_FAILED)               == -1 &&
                                            strMovedWhere.indexOf(AuthenticationState.INTERNAL_ERROR)                  == -1 &&
                                            strMovedWhere.indexOf(AuthenticationState.AUTH_MECH_NOT_AVAILABLE)         == -1 &&
                                            strMovedWhere.indexOf(AuthenticationState.PASSWD_VERIFICATION_FAILED)      == -1 &&
                                            strMovedWhere.indexOf(AuthenticationState.ERROR_FORBIDDEN)                 == -1 &&
                                            strMovedWhere.indexOf(AuthenticationState.ERROR_NOT_FOUND)                 == -1 ) {
                                        // The nested send updates loginState for the target. When
                                        // it returns, the update below reruns with this 302's
                                        // status and the body now held, which is the last one
                                        // read. So the state after a redirect chain comes from the
                                        // first 302's status paired with the last body.
                                        sendAndFollowMoved(new URL(url, strMovedWhere));
                                    }
                                    else {
                                        this.response = strMovedWhere.getBytes();
                                    }
                                }
                                else {
                                    // A redirect with no Location cannot be followed, so it ends
                                    // the send with SERVICE_UNAVAILABLE.
                                    String msg = new StringBuilder("URL ").
                                            append(url).
                                            append(" moved to unspecified URL").
                                            toString();
                                    throwConnectionException(CUAConnectionException.Type.SERVICE_UNAVAILABLE, msg, httpResponse);
                                }
                            }
                            break;

                        // 401 and 407 bodies are discarded, which releases the pooled connection.
                        // loginState takes the challenge from the headers, and response stays as
                        // it was.
                        case HttpStatus.SC_UNAUTHORIZED:
                        case HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED:
                            EntityUtils.consume(httpResponse.getEntity());
                            break;

                        case HttpStatus.SC_OK:
                        default:
                            readResponse(httpResponse);
                            break;
                    }

                    // The form path is looked for only while it is still empty. Once a login page
                    // yields a path, it is kept for the connection's lifetime. A page yielding
                    // nothing leaves it empty, so the next response is scanned again.
                    if(refreshFormAction && formAction.equals("") ){
                        formAction = getFormActionFromResponse();
                    }

                    // Runs for every response that did not throw; the check after it rejects the
                    // statuses updateCodes does not recognise.
                    loginState.update(httpResponse, response);
                    if( loginState.getCode() == AuthenticationState.UNDEFINED )
                        throwConnectionException(CUAConnectionException.Type.SERVICE_UNAVAILABLE, httpResponse);

                } catch (CUAConnectionException e) {
                    throw e;

                } catch (IOException e) {
                    throwConnectionException(CUAConnectionException.Type.SERVICE_UNAVAILABLE, e, request);
                }
            } catch (CUAConnectionException e) {
                throw e;
            } catch (Exception e) {
                throwConnectionException(CUAConnectionException.Type.SERVICE_UNAVAILABLE, e);
            }
        }

        /**
         * Reads the whole entity into memory in 1 KB chunks. No entity leaves the previous body in
         * place.
         */
        private void readResponse(HttpResponse httpResponse) throws IOException {
            HttpEntity entity = httpResponse.getEntity();
            if( entity != null ) {
                InputStream inputStream = entity.getContent();
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int read = inputStream.read(buffer);
                    while (read >= 0) {
                        baos.write(buffer, 0, read);
                        Thread.yield();
                        read = inputStream.read(buffer);
                    }
                    inputStream.close();
                    baos.close();
                    // The body is replaced only after the full read succeeds; a failed read leaves
                    // the old one.
                    response = baos.toByteArray();
                } finally {
                    inputStream.close();
                }
            }
        }


        /**
         * Called once per hop. Following a redirect therefore builds a fresh request, and a Poster
         * sends its body again to the redirect target.
         */
        protected abstract HttpUriRequest createRequest(URL url) throws IOException, URISyntaxException;
    }

    /**
     * A URL that toURI rejects, e.g. one with unencoded characters, surfaces from send as
     * SERVICE_UNAVAILABLE.
     */
    private class Getter extends Sender {
        @Override
        protected final HttpUriRequest createRequest(URL url) throws URISyntaxException {
            return new HttpGet(url.toURI());
        }
    }

    private abstract class Poster extends Sender {
        @Override
        protected final HttpUriRequest createRequest(URL url) throws IOException, URISyntaxException {
            HttpPost post = new HttpPost(url.toURI());
            fillBody(post);
            return post;
        }

        protected abstract void fillBody(HttpPost post) throws IOException;
    }

    private class ByteArrayPoster extends Poster {
        private byte [] body;

        /**
         * The same array is sent again on each redirect hop, and by post when it retries after
         * authenticating.
         */
        public ByteArrayPoster(byte[] body) {
            super();
            this.body = body;
        }

        @Override
        protected final void fillBody(HttpPost post) {
            HttpEntity entity = new ByteArrayEntity(body);
            post.setEntity(entity);
        }
    }

    private class NVArrayPoster extends Poster {
        private NameValuePair [] body;

        public NVArrayPoster(NameValuePair [] body) {
            super();
            this.body = body;
        }

        @Override
        protected final void fillBody(HttpPost post) throws IOException {
            // The pairs are sent form-encoded in the given order.
            HttpEntity entity = new UrlEncodedFormEntity(Arrays.asList(body));
            post.setEntity(entity);
        }
    }


    /**
     * Static, so ACE form steps of every connection in the JVM run one at a time. The hold covers
     * asking the helper for credentials as well as the post.
     */
    private static final Object ACE_LOCK = new Object();
    /**
     * Realm names handed to the helper when a challenge carried no parsable realm.
     */
    private static final String PROXY_REALM = "Proxy";
    private static final String WWW_REALM = "WWW";
    /**
     * Paths resolved against the server root; formAction only ever holds the first two.
     */
    private static final String DEFAULT_AUTH_PATH = "/pkmslogin.form";
    private static final String NEW_AUTH_PATH = "/auth/html/Radius";
    private static final String NEW_AUTH_NEW_PIN_PATH = "/pkmspasswd.form";
    /**
     * HttpClient header lookup ignores case, so this matches any spelling of Location.
     */
    private static final String LOCATION_HEADER = "location";

    private final AuthenticatedCUAConnectionHelper helper;


    private final URL gatewayUrl;
    private final URL serverUrl;

    private final HttpClient client;
    /**
     * Shared by every send of this connection. wwwAuthenticate and proxyAuthenticate fill its auth
     * cache, credentials and route. authenticate replaces it when a proxy challenge repeats.
     */
    private HttpClientContext context = HttpClientContext.create();

    private AuthenticationState loginState;
    private URL aceNewPinURL;
    private String formAction = "";

    /**
     * serverUrl keeps only the gateway's protocol, host and port with an empty file part, so web
     * resources and login forms resolve from the server root. A gateway URL with no port keeps -1
     * there.
     */
    public AuthenticatedCUAConnection(HttpClient client, URL gatewayUrl, AuthenticatedCUAConnectionHelper helper)
            throws MalformedURLException {
        super();

        this.client = client;
        this.helper = helper;
        this.gatewayUrl = gatewayUrl;
        this.serverUrl  = new URL(gatewayUrl.getProtocol(), gatewayUrl.getHost(), gatewayUrl.getPort(), "");
        this.aceNewPinURL = new URL(serverUrl, NEW_AUTH_NEW_PIN_PATH);

        this.loginState = new AuthenticationState();
    }

    @Override
    public boolean requiresAuthentication() {
        return true;
    }

    /**
     * These feed the WWW auth cache and scope; getPort gives -1 when the gateway URL names no
     * port.
     */
    private String getHost() throws IOException {
        return gatewayUrl.getHost();
    }

    private int getPort() throws IOException {
        return gatewayUrl.getPort();
    }

    private String getProtocol() throws IOException {
        return gatewayUrl.getProtocol();
    }

    /**
     * Posts once. If the response shows any challenge, it authenticates and posts exactly once
     * more, returning the second body whatever state it leaves. An unrecognised status throws from
     * send instead.
     */
    @Override
    public byte[] post(byte[] request) throws CUAConnectionException, IOException {
        authenticate();


        ByteArrayPoster poster = new ByteArrayPoster(request);
        poster.send(gatewayUrl);

        switch (loginState.getCode()) {
            case AuthenticationState.WWW_AUTHENTICATION_REQUIRED:
            case AuthenticationState.PROXY_AUTHENTICATION_REQUIRED:
            case AuthenticationState.ACE_AUTHENTICATION_REQUIRED:
                authenticate();
                poster = new ByteArrayPoster(request);
                poster.send(gatewayUrl);
        }
        return poster.getResponseBody();
    }

    /**
     * The path resolves against the server root and redirects are followed. There is no retry
     * here, so a 401 answer returns null, because its body is discarded.
     */
    @Override
    public byte[] getWebResource(String path) throws CUAConnectionException, IOException {
        authenticate();

        Getter getter = new Getter();
        getter.sendAndFollowMoved(new URL(serverUrl, path));
        return getter.getResponseBody();
    }

    /**
     * Each pass does one step for the current code, then pings. The try counter resets whenever
     * the code changes, so the limit applies to consecutive tries in one state. Example with a
     * limit of 3: a WWW challenge rejected three times counts 1, 2, 3, then the helper is notified
     * and AUTHENTICATION_ERROR is thrown. A limit of 0 or less fails at once unless the state is
     * already AUTHENTICATED. An exception from ping leaves without notifying the helper.
     */
    public void authenticate() throws CUAConnectionException, IOException {
        synchronized (loginState) {
            int tryCount = 0;
            int maxTryCount = helper.getMaxAuthenticationTryCount();
            int code = loginState.getCode();
            int newCode = code;
            boolean requiredAuthentication = false;
            while( code != AuthenticationState.AUTHENTICATED && tryCount < maxTryCount ) {
                requiredAuthentication = true;
                switch (code) {
                    case AuthenticationState.WWW_AUTHENTICATION_REQUIRED:
                        tryCount += wwwAuthenticate(tryCount);
                        break;

                    case AuthenticationState.PROXY_AUTHENTICATION_REQUIRED:
                        // if client connection has proxy credentials context to be reset
                        if(tryCount > 0)
                            context = HttpClientContext.create();

                        tryCount += proxyAuthenticate(tryCount);
                        break;

                    case AuthenticationState.ACE_AUTHENTICATION_REQUIRED:
                        // Adds 0 when the ACE loop ended on a state change and the limit when it
                        // stalled, which ends this loop too if the code stays the same.
                        tryCount += aceAuthenticate();
                        break;
                }
                // The step's own posts also update the state, but the ping's response decides the
                // code the loop continues with.
                ping();
                newCode = loginState.getCode();
                if (newCode != code)
                    tryCount = 0;
                code = newCode;
            }

            boolean authenticated = AuthenticationState.AUTHENTICATED == code;
            if( !authenticated ) {
                helper.notifyAuthenticationFailed();
                throw new CUAConnectionException(CUAConnectionException.Type.AUTHENTICATION_ERROR);
            } else if( requiredAuthentication ) {
                helper.notifyAuthenticationSucceeded();
            }
        }
    }

    /**
     * The fixed two-byte body is posted to the gateway with redirects followed; only the resulting
     * state update is used.
     */
    private void ping() throws CUAConnectionException, IOException {
        byte [] request = { 0x14, 0x00 };
        ByteArrayPoster poster = new ByteArrayPoster(request);
        poster.sendAndFollowMoved(gatewayUrl);
    }

    /**
     * Asks the helper with the realm, or WWW, and the try index. Null credentials set nothing, yet
     * still count as one try. Otherwise the scheme is cached for the gateway host so it goes out
     * preemptively, and the credentials are scoped to host, port and realm; a null realm matches
     * any realm.
     */
    private int wwwAuthenticate(int tryCount) throws IOException {
        String realm = loginState.getWWWRealm();

        UsernamePasswordCredentials credentials = helper.getWWWCredentials((realm != null)?realm:WWW_REALM,
                tryCount);
        if (credentials != null) {
            RFC2617Scheme scheme = loginState.getWWWScheme();
            Object attribute = context.getAttribute(HttpClientContext.AUTH_CACHE);
            if (attribute == null) {
                attribute = new BasicAuthCache();
                context.setAttribute(HttpClientContext.AUTH_CACHE, attribute);
            }
            String host = getHost();
            int port = getPort();
            HttpHost httpHost = new HttpHost(host, port, getProtocol());
            ((AuthCache)attribute).put(httpHost, scheme);
            AuthScope scope = new AuthScope(host, port, realm);
            context.getCredentialsProvider().setCredentials(scope, credentials);
        }

        return 1;
    }

    /**
     * The realm is only passed to the helper: the credentials are scoped to the proxy host and
     * port for any realm. A route to the gateway through the proxy, marked secure, is recorded
     * only if the context holds none yet. The credentials provider is created when absent.
     */
    private int proxyAuthenticate(int tryCount) {
        String realm = loginState.getProxyRealm();
        UsernamePasswordCredentials credentials = helper.getProxyCredentials((realm != null)?realm:PROXY_REALM,
                tryCount);
        if (credentials != null) {
            RFC2617Scheme scheme = loginState.getProxyScheme();
            Object attribute = context.getAttribute(HttpClientContext.AUTH_CACHE);

            if (attribute == null) {
                attribute = new BasicAuthCache();
                context.setAttribute(HttpClientContext.AUTH_CACHE, attribute);
            }
            
            String proxyHost = helper.getProxyHost();
            int proxyPort = helper.getProxyPort();
            HttpHost proxyHttpHost = new HttpHost(proxyHost, proxyPort);
            ((AuthCache) attribute).put(proxyHttpHost, scheme);
            
            RouteInfo routeInfo = (RouteInfo) context.getAttribute(HttpClientContext.HTTP_ROUTE);
            if (routeInfo == null) {
                HttpHost targetHttpHost = new HttpHost(gatewayUrl.getHost(), gatewayUrl.getPort());
            	HttpRoute httpRoute = new HttpRoute(targetHttpHost, null, proxyHttpHost, true);
            	context.setAttribute(HttpClientContext.HTTP_ROUTE, httpRoute);
            }

            AuthScope scope = new AuthScope(proxyHost, proxyPort);
            if (context.getCredentialsProvider() == null)
            	context.setCredentialsProvider( new BasicCredentialsProvider());
            context.getCredentialsProvider().setCredentials(scope, credentials);

        }
        return 1;
    }

    /**
     * Retries one ACE state until it changes or the limit is reached, and returns the count of
     * same-state tries. That is 0 when the last step changed the state, including reaching
     * ACE_AUTHENTICATED. Null credentials from the helper send nothing, so the count climbs. The
     * operation starts cleared; aceNextCode does not set it, so its responses are read under the
     * operation an earlier step of this round set, or UNDEFINED.
     */
    private int aceAuthenticate() throws CUAConnectionException {
        int maxTryCount = helper.getMaxAuthenticationTryCount();
        int aceCode = loginState.getAceCode();
        int newAceCode = aceCode;
        int tryCount = 0;
        loginState.setOperationCode(AuthenticationState.OPERATION_UNDEFINED);
        while (aceCode != AuthenticationState.ACE_AUTHENTICATED && tryCount < maxTryCount) {
            switch (aceCode) {
                case AuthenticationState.ACE_LOGIN_REQUIRED :
                    aceLogin(tryCount);
                    break;
                case AuthenticationState.ACE_NEW_PIN_REQUIRED :
                    aceNewPin(tryCount);
                    break;
                case AuthenticationState.ACE_NEXT_CODE_REQUIRED :
                    aceNextCode(tryCount);
                    break;
            }
            newAceCode = loginState.getAceCode();
            if (newAceCode==aceCode)
                tryCount++;
            else
                tryCount=0;
            aceCode = newAceCode;
        }
        return tryCount;
    }

    /**
     * Stores the user name and password in loginState for later steps and marks the operation as a
     * login. DEFAULT_AUTH_PATH sends password with login-form-type=token; NEW_AUTH_PATH sends
     * passcode with type=AUTHN. Redirects are not followed, so their headers and body decide the
     * next ACE state.
     */
    private void aceLogin(int tryCount) throws CUAConnectionException {
        synchronized (ACE_LOCK) {

            UsernamePasswordCredentials credentials = helper.getAceCredentials(tryCount);
            if( credentials != null ) {
                loginState.setAceUsername(credentials.getUserName());
                loginState.setAcePassword(credentials.getPassword());
                loginState.setOperationCode(AuthenticationState.OPERATION_LOGIN);

                String authPath = (!formAction.isEmpty()) ? formAction : DEFAULT_AUTH_PATH;
                NameValuePair [] params = null;
                if(authPath.equals(DEFAULT_AUTH_PATH)) {
                    params = new NameValuePair[] {
                        new BasicNameValuePair("username",loginState.getAceUsername()),
                        new BasicNameValuePair("password",loginState.getAcePassword()),
                        new BasicNameValuePair("login-form-type","token")
                    };

                }else if(authPath.equals(NEW_AUTH_PATH)) {
                    params = new NameValuePair[] {
                        new BasicNameValuePair("username",loginState.getAceUsername()),
                        new BasicNameValuePair("passcode",loginState.getAcePassword()),
                        new BasicNameValuePair("type","AUTHN")
                    };
                }

                NVArrayPoster poster = new NVArrayPoster(params);
                try {
                    poster.send(new URL(serverUrl,authPath));
                } catch (MalformedURLException ex) {
                    throw new CUAConnectionException(CUAConnectionException.Type.CONNECTION_ERROR, ex);
                }
            }
        }
    }


    /**
     * Calls resetAuthenticationParameters on the helper before posting. The user name comes from
     * the last aceLogin on this connection. With NEW_AUTH_PATH it posts type=CHPWD to that path;
     * otherwise it posts to aceNewPinURL. The "old" field always carries a fixed placeholder.
     * credentials.first and second fill new1 and new2, and redirects are followed.
     */
    private void aceNewPin(int tryCount) throws CUAConnectionException {
        synchronized (ACE_LOCK) {
            AceCredentials credentials = helper.getAceNewPinCredentials(tryCount);
            if( credentials != null ) {
                helper.resetAuthenticationParameters();
                loginState.setOperationCode(AuthenticationState.OPERATION_CHPWD);

                String authPath = (!formAction.isEmpty()) ? formAction : DEFAULT_AUTH_PATH;
                NameValuePair [] params = null;
                URL postUrl = aceNewPinURL;

                if(authPath.equals(NEW_AUTH_PATH)) {
                    params = new NameValuePair[] {
                        new BasicNameValuePair("old","dummy"),
                        new BasicNameValuePair("type","CHPWD"),
                        new BasicNameValuePair("username",loginState.getAceUsername()),
                        new BasicNameValuePair("new1",credentials.first),
                        new BasicNameValuePair("new2",credentials.second)
                    };
                    try {
                        postUrl = new URL(serverUrl, NEW_AUTH_PATH);
                    } catch (MalformedURLException ex) {
                        throw new CUAConnectionException(CUAConnectionException.Type.CONNECTION_ERROR, ex);
                    }

                }else {
                    params = new NameValuePair[] {
                        new BasicNameValuePair("old","dummypwd"),
                        new BasicNameValuePair("username",loginState.getAceUsername()),
                        new BasicNameValuePair("new1",credentials.first),
                        new BasicNameValuePair("new2",credentials.second)
                    };
                }
                NVArrayPoster poster = new NVArrayPoster(params);
                poster.sendAndFollowMoved(postUrl);
            }
        }
    }

    /**
     * The stored user name gets the nexttoken_ prefix, so abc is sent as nexttoken_abc. Only
     * credentials.second is sent, as password or passcode depending on the path, and redirects are
     * not followed.
     */
    private void aceNextCode(int tryCount) throws CUAConnectionException {
        synchronized (ACE_LOCK) {
            AceCredentials credentials = helper.getAceNextCodeCredentials(tryCount);
            if( credentials != null ) {
                String authPath = (!formAction.isEmpty()) ? formAction : DEFAULT_AUTH_PATH;
                NameValuePair [] params = null;
                if(authPath.equals(DEFAULT_AUTH_PATH)) {
                    params = new NameValuePair[] {
                        new BasicNameValuePair("username", "nexttoken_" + loginState.getAceUsername()),
                        new BasicNameValuePair("login-form-type", "token"),
                        new BasicNameValuePair("password",credentials.second)
                    };
                }
                else if(authPath.equals(NEW_AUTH_PATH)) {
                    // New CUA protocol
                    params = new NameValuePair[] {
                        new BasicNameValuePair("username", "nexttoken_"+ loginState.getAceUsername()),
                        new BasicNameValuePair("type", "AUTHN"),
                        new BasicNameValuePair("passcode",credentials.second)
                    };
                }

                NVArrayPoster poster = new NVArrayPoster(params);
                try {
                    poster.send(new URL(serverUrl,authPath));
                } catch (MalformedURLException ex) {
                    throw new CUAConnectionException(CUAConnectionException.Type.CONNECTION_ERROR, ex);
                }
            }
        }
    }
}
