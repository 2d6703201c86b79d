/*
 * Stand-in for the platform's token-login service, which is not rebuilt here: a plain form
 * sign-in for one user and passcode that lets the library's token-login flow run.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Token-login forms in front of the gateway. Flavours: login-form-type posted to /pkmslogin.form
 * (new PIN to /pkmspasswd.form), or type=AUTHN / type=CHPWD posted to /auth/html/Radius. A right
 * passcode opens a session (cookie GWSESSION), unless a new PIN is required first or a next token
 * code is required after it. A request without a session is redirected to the login form.
 */
final class TokenLogin {

    private static final String COOKIE = "GWSESSION";

    private static final String NEXT_TOKEN_PREFIX = "nexttoken_";

    private final String user;

    private String passcode;

    private boolean newPinRequired;

    private final String nextCode;

    private boolean nextCodeAwaited;

    private final boolean radius;

    private final Map<String, String> sessions = new HashMap<String, String>();

    /**
     * @param nextCode
     *            the next token code asked for after each login, or null
     */
    TokenLogin(String userAndPasscode, boolean radius, boolean newPinRequired, String nextCode) {
        this.user = userAndPasscode.split(":", 2)[0];
        this.passcode = userAndPasscode.split(":", 2)[1];
        this.radius = radius;
        this.newPinRequired = newPinRequired;
        this.nextCode = nextCode;
    }

    /**
     * @return the user of the request's session, or null
     */
    String sessionUser(HttpExchange exchange) {
        String cookies = String.valueOf(exchange.getRequestHeaders().get("Cookie"));
        for (String cookie : cookies.split("[\\[\\];, ]+")) {
            if (cookie.startsWith(COOKIE + "=")) {
                return this.sessions.get(cookie.substring(COOKIE.length() + 1));
            }
        }
        return null;
    }

    /**
     * @return the path of the login form, where a request without a session is redirected
     */
    String loginPath() {
        return this.radius ? "/auth/html/Radius" : "/pkmslogin.form";
    }

    /**
     * @return whether the path is one of the forms of this flavour
     */
    boolean isFormPath(String path) {
        return path.equals(loginPath()) || !this.radius && path.equals("/pkmspasswd.form");
    }

    /**
     * Answers a post of one of the forms; a post that is not a form gets the login page.
     */
    String post(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange.getRequestBody());
        if (!form.containsKey("username")) {
            return loginPage(null);
        }
        String username = String.valueOf(form.get("username"));
        String secret = form.containsKey("password") ? form.get("password") : form.get("passcode");
        if (exchange.getRequestURI().getPath().equals("/pkmspasswd.form") || "CHPWD".equals(form.get("type"))) {
            String pin = form.get("new1");
            if (!this.newPinRequired || !username.equals(this.user) || pin == null || pin.isEmpty()
                    || !pin.equals(form.get("new2"))) {
                return page("newpin", "38cf07eb");
            }
            this.passcode = pin;
            this.newPinRequired = false;
            return loginPage(null);
        }
        if (username.startsWith(NEXT_TOKEN_PREFIX)) {
            if (this.nextCodeAwaited && username.equals(NEXT_TOKEN_PREFIX + this.user)
                    && this.nextCode.equals(secret)) {
                this.nextCodeAwaited = false;
                return openSession(exchange);
            }
            return page("nextcode", "132120d1");
        }
        if (!username.equals(this.user) || !this.passcode.equals(secret)) {
            return loginPage("132120c8");
        }
        if (this.newPinRequired) {
            return page("newpin", "132120cc");
        }
        if (this.nextCode != null) {
            this.nextCodeAwaited = true;
            return page("nextcode", "132120d1");
        }
        return openSession(exchange);
    }

    private String openSession(HttpExchange exchange) {
        String session = UUID.randomUUID().toString();
        this.sessions.put(session, this.user);
        exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/");
        return "<html><p>Signed in as " + this.user + "</p></html>";
    }

    /**
     * @param errorCode
     *            the code of the failure shown, or null
     */
    String loginPage(String errorCode) {
        return page("login", errorCode);
    }

    private String page(String tag, String errorCode) {
        String form = "<form method=\"post\" action=\"" + loginPath() + "\">\n" + (this.radius
                ? "<input type=\"hidden\" name=\"type\" value=\"AUTHN\">"
                : "<input type=\"hidden\" name=\"login-form-type\" value=\"token\">");
        return "<html><!-- ACE: " + tag + " -->\n" + (errorCode == null ? "" : "<p>Error " + errorCode + "</p>\n")
                + form + "\n<input type=\"text\" name=\"username\">\n</form></html>";
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
            body.write(buffer, 0, read);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.toString("UTF-8").split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                form.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
            }
        }
        return form;
    }
}
