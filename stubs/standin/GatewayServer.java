/*
 * Stand-in for the platform's HTTP gateway, which cannot be had here: a small server that reads
 * the requests of this library with the same marshallers and answers them from what it read.
 */
package standin;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import selveria.cfmu.common.iem.marshaller.BinaryMarshaller;
import selveria.cfmu.common.iem.marshaller.BinaryUnmarshaller;
import selveria.cfmu.common.iem.marshaller.BooleanTypeMarshaller;
import selveria.cfmu.common.iem.marshaller.ByteArrayMarshaller;
import selveria.cfmu.common.iem.marshaller.ByteTypeMarshaller;
import selveria.cfmu.common.iem.marshaller.ClassTypeMarshaller;
import selveria.cfmu.common.iem.marshaller.FreeTypeMarshaller;
import selveria.cfmu.common.iem.marshaller.IntTypeMarshaller;
import selveria.cfmu.common.iem.marshaller.LongTypeMarshaller;
import selveria.cfmu.common.iem.marshaller.StringTypeMarshaller;
import selveria.cfmu.common.iem.marshaller.validation.MethodResultMarshaller;
import selveria.cfmu.common.iem.validation.MethodResult;
import selveria.cfmu.cua.client.CompressionMode;
import selveria.cfmu.cua.profile.ProfileImpl;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One gateway node. Options: --users a,b (the users it serves; all when absent), --status N (it
 * answers every call with status N), --web DIR (GET requests are served from files under DIR),
 * --basic USER:PASSWORD (HTTP Basic authentication), --token USER:PASSCODE (token-login forms,
 * with --form radius for the Radius flavour, --newpin to require a new PIN at first login and
 * --nextcode CODE to require a next token code after login). An authenticated request is served
 * as its signed-in user.
 */
public final class GatewayServer implements HttpHandler {

    private final String nodeName;

    private Set<String> users;

    private byte forcedStatus = 0;

    private File webRoot;

    private String basic;

    private TokenLogin tokenLogin;

    private final AtomicLong taskIds = new AtomicLong();

    private GatewayServer(String nodeName, String... options) {
        this.nodeName = nodeName;
        String token = null;
        String nextCode = null;
        boolean radius = false;
        boolean newPin = false;
        for (int i = 0; i < options.length; i++) {
            String option = options[i];
            if (option.equals("--newpin")) {
                newPin = true;
                continue;
            }
            String value = options[++i];
            switch (option) {
                case "--users":
                    this.users = new HashSet<String>(Arrays.asList(value.split(",")));
                    break;
                case "--status":
                    this.forcedStatus = Byte.parseByte(value);
                    break;
                case "--web":
                    this.webRoot = new File(value);
                    break;
                case "--basic":
                    this.basic = value;
                    break;
                case "--token":
                    token = value;
                    break;
                case "--form":
                    radius = value.equals("radius");
                    break;
                case "--nextcode":
                    nextCode = value;
                    break;
                default:
                    throw new IllegalArgumentException("unknown option " + option);
            }
        }
        if (token != null) {
            this.tokenLogin = new TokenLogin(token, radius, newPin, nextCode);
        }
    }

    /**
     * Starts a node on the loopback address; port 0 takes a free port.
     */
    public static HttpServer start(int port, String nodeName, String... options) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final GatewayServer gateway = new GatewayServer(nodeName, options);
        HttpContext context = server.createContext("/", gateway);
        if (gateway.basic != null) {
            context.setAuthenticator(new BasicAuthenticator("gateway") {
                @Override
                public boolean checkCredentials(String user, String password) {
                    return gateway.basic.equals(user + ":" + password);
                }
            });
        }
        server.start();
        return server;
    }

    /**
     * Usage: GatewayServer PORT NODE_NAME [options]
     */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1],
                Arrays.copyOfRange(args, 2, args.length));
        System.out.println("Gateway node " + args[1] + " on http://127.0.0.1:"
                + server.getAddress().getPort() + "/gateway");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String user = exchange.getPrincipal() == null ? null : exchange.getPrincipal().getUsername();
            if (this.tokenLogin != null) {
                user = this.tokenLogin.sessionUser(exchange);
                if (this.tokenLogin.isFormPath(exchange.getRequestURI().getPath())) {
                    reply(exchange, 200, this.tokenLogin.post(exchange).getBytes("UTF-8"));
                    return;
                }
                if (user == null) {
                    exchange.getResponseHeaders().add("Location", this.tokenLogin.loginPath());
                    reply(exchange, 302, new byte[0]);
                    return;
                }
            }
            if ("GET".equals(exchange.getRequestMethod())) {
                serveWebResource(exchange);
            } else {
                reply(exchange, 200, answer(exchange.getRequestBody(), user));
            }
        } catch (Exception e) {
            reply(exchange, 500, String.valueOf(e).getBytes("UTF-8"));
        } finally {
            exchange.close();
        }
    }

    /**
     * A folder named without its closing slash is redirected to it; a folder serves its
     * index.html.
     */
    private void serveWebResource(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = this.webRoot == null ? null : new File(this.webRoot, path).getCanonicalFile();
        if (file != null && file.isDirectory()) {
            if (!path.endsWith("/")) {
                exchange.getResponseHeaders().add("Location",
                        "http://" + exchange.getRequestHeaders().getFirst("Host") + path + "/");
                reply(exchange, 302, new byte[0]);
                return;
            }
            file = new File(file, "index.html");
        }
        if (file == null || !file.isFile()
                || !file.getPath().startsWith(this.webRoot.getCanonicalPath() + File.separator)) {
            reply(exchange, 404, "Not found".getBytes("UTF-8"));
        } else {
            reply(exchange, 200, Files.readAllBytes(file.toPath()));
        }
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }

    /**
     * Reads a request and computes its response: task id, status, output size, output.
     *
     * @param authenticatedUser
     *            the user of an authenticated request (message type 20)
     */
    byte[] answer(InputStream body, String authenticatedUser) throws Exception {
        BinaryUnmarshaller<DataInputStream> in =
                new BinaryUnmarshaller<DataInputStream>(new DataInputStream(body));
        byte type = ByteTypeMarshaller.instance.unmarshallPrimitive(in, null);
        String user = type == 30 ? readString(in) : authenticatedUser;
        byte message = ByteTypeMarshaller.instance.unmarshallPrimitive(in, null);
        if (message == 0) {
            return response((byte) 0, new byte[0], CompressionMode.NONE);
        }
        if (message == 2) {
            String clientName = readString(in);
            byte status = statusFor(user);
            if (status != 0) {
                return response(status, statusMessage(status, user), CompressionMode.NONE);
            }
            return response(status, FreeTypeMarshaller.getDefaultMarshaller()
                    .serialize(new ProfileImpl(clientName, user)), CompressionMode.NONE);
        }
        FreeTypeMarshaller.getDefaultMarshaller().unmarshall(in, null); // NM version
        byte modeValue = ByteTypeMarshaller.instance.unmarshallPrimitive(in, null);
        CompressionMode mode = CompressionMode.NONE;
        for (CompressionMode m : CompressionMode.values()) {
            if (m.value == modeValue) {
                mode = m;
            }
        }
        int threshold = IntTypeMarshaller.instance.unmarshallPrimitive(in, null);
        int argumentListSize = IntTypeMarshaller.instance.unmarshallPrimitive(in, null);
        BinaryUnmarshaller<DataInputStream> args = new BinaryUnmarshaller<DataInputStream>(
                new DataInputStream(BinaryUnmarshaller.createInflaterInputStream(body,
                        CompressionMode.getEffectiveMode(mode, threshold, argumentListSize))));
        readString(args); // binding
        String interfaceName = readString(args);
        String operationName = readString(args);
        for (int i = 0; i < 4; i++) {
            readString(args); // domain, role, session id, machine name
        }
        BooleanTypeMarshaller.instance.unmarshallPrimitive(args, null); // in DMZ
        readString(args); // client call id
        if (!BooleanTypeMarshaller.instance.unmarshallPrimitive(args, null)) {
            int slices = IntTypeMarshaller.instance.unmarshallPrimitive(args, null);
            for (int i = 0; i < slices; i++) {
                readString(args);
                readString(args);
                readString(args);
                LongTypeMarshaller.instance.unmarshallPrimitive(args, null);
            }
        }
        FreeTypeMarshaller.getDefaultMarshaller().unmarshall(args, null); // routing context
        LongTypeMarshaller.instance.unmarshallPrimitive(args, null); // caller time
        List<String> arguments = new ArrayList<String>();
        for (int read = 0; read < argumentListSize;) {
            byte[] argument = new byte[IntTypeMarshaller.instance.unmarshallPrimitive(args, null)];
            args.readFully(argument);
            arguments.add(new String(argument, "UTF-8"));
            read += argument.length + 4;
        }

        byte status = statusFor(user);
        byte[] output;
        if (status != 0) {
            output = statusMessage(status, user);
        } else {
            String result = "node=" + this.nodeName + " call=" + interfaceName + "." + operationName
                    + " user=" + user + " args=" + arguments;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            new ClassTypeMarshaller(MethodResultMarshaller.instance).marshall(
                    new MethodResult<String>(MethodResult.Status.OK, result),
                    new BinaryMarshaller<DataOutputStream>(new DataOutputStream(baos)), null);
            output = baos.toByteArray();
        }
        return response(status, output,
                CompressionMode.getEffectiveMode(mode, threshold, output.length));
    }

    private byte statusFor(String user) {
        if (this.forcedStatus != 0) {
            return this.forcedStatus;
        }
        return this.users != null && !this.users.contains(user) ? (byte) 30 : 0;
    }

    /**
     * @return the marshalled message that goes with a status other than 0
     */
    private byte[] statusMessage(byte status, String user) throws Exception {
        String message = this.forcedStatus != 0 ? "Node " + this.nodeName + " answers status " + status
                : "Access denied to user " + user;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        StringTypeMarshaller.instance.marshall(message,
                new BinaryMarshaller<DataOutputStream>(new DataOutputStream(baos)), null);
        return baos.toByteArray();
    }

    private byte[] response(byte status, byte[] output, CompressionMode mode) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BinaryMarshaller<DataOutputStream> header =
                new BinaryMarshaller<DataOutputStream>(new DataOutputStream(baos));
        LongTypeMarshaller.instance.marshallPrimitive(this.taskIds.incrementAndGet(), header, null);
        ByteTypeMarshaller.instance.marshallPrimitive(status, header, null);
        IntTypeMarshaller.instance.marshallPrimitive(output.length, header, null);
        ByteArrayMarshaller body = new ByteArrayMarshaller(baos, mode);
        body.getOutput().write(output);
        return body.toByteArray();
    }

    private static String readString(BinaryUnmarshaller<?> in) throws Exception {
        return (String) StringTypeMarshaller.instance.unmarshall(String.class, in, null);
    }
}
