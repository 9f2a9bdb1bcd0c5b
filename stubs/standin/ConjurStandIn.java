package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for a CyberArk Conjur server of one account: authn login (HTTP basic with the login and
 * password given, answers the API key), authenticate (API key in, access token out) and reads of the
 * variables given to it, only with that access token.
 */
public class ConjurStandIn implements AutoCloseable {
    private final HttpServer server;
    private final String account, login, password, apiKey = UUID.randomUUID().toString();
    private final String token = "{\"protected\":\"" + b64("{\"alg\":\"none\"}") + "\",\"payload\":\"" + b64("{\"sub\":\"stand-in\"}")
            + "\",\"signature\":\"" + UUID.randomUUID() + "\",\"expiration\":\"2999-01-01 00:00:00 UTC\"}";
    private final Map<String, String> variables;

    public ConjurStandIn(String account, String login, String password, Map<String, String> variables) throws IOException {
        this.account = account;
        this.login = login;
        this.password = password;
        this.variables = variables;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange x) throws IOException {
        String p = x.getRequestURI().getRawPath(), authn = "/authn/" + account + "/", secrets = "/secrets/" + account + "/variable/";
        String auth = x.getRequestHeaders().getFirst("Authorization");
        if (p.equals(authn + "login")) {
            boolean ok = ("Basic " + b64(login + ":" + password)).equals(auth);
            reply(x, ok ? 200 : 401, ok ? apiKey : "Unauthorized");
        } else if (p.startsWith(authn) && p.endsWith("/authenticate")) {
            boolean ok = decode(p.substring(authn.length(), p.length() - "/authenticate".length())).equals(login)
                    && apiKey.equals(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply(x, ok ? 200 : 401, ok ? token : "Unauthorized");
        } else if (p.startsWith(secrets) && ("Token token=\"" + b64(token) + "\"").equals(auth)) {
            String value = variables.get(decode(p.substring(secrets.length())));
            reply(x, value == null ? 404 : 200, value == null ? "Variable not found" : value);
        } else {
            reply(x, 401, "Unauthorized");
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange x, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(status, bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }
}
