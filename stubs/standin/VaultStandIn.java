/*
 * Serves a loopback HTTP imitation of Vault on a free port, returning secrets registered through
 * secret() to requests bearing the one token.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for a HashiCorp Vault server: sys/health, AppRole login (auth/{path}/login) and reads of KV
 * version 1 ({mount}/{path}) and version 2 ({mount}/data/{path}) secrets given to it, only with the token
 * it was given (X-Vault-Token), which AppRole login hands out for the right role and secret ID.
 */
public class VaultStandIn implements AutoCloseable {
    private static final ObjectMapper JSON = new ObjectMapper();
    private final HttpServer server;
    private final String token, roleId, secretId;
    private final Map<String, Integer> mounts = new HashMap<>();
    private final Map<String, Map<String, String>> secrets = new HashMap<>();

    public VaultStandIn(String token, String roleId, String secretId) throws IOException {
        this.token = token;
        this.roleId = roleId;
        this.secretId = secretId;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/", this::handle);
        server.start();
    }

    /** Stores a secret at mount/path of a KV engine of the given version (1 or 2). */
    public VaultStandIn secret(String mount, int kvVersion, String path, Map<String, String> data) {
        mounts.put(mount, kvVersion);
        secrets.put(mount + "/" + path, data);
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange x) throws IOException {
        String p = x.getRequestURI().getPath().substring("/v1/".length());
        if (p.equals("sys/health")) {
            reply(x, 200, Map.of("initialized", true, "sealed", false, "standby", false, "version", "stand-in"));
        } else if (x.getRequestMethod().equals("POST") && p.startsWith("auth/") && p.endsWith("/login")) {
            Map<?, ?> login = JSON.readValue(x.getRequestBody(), Map.class);
            if (roleId != null && roleId.equals(login.get("role_id")) && secretId.equals(login.get("secret_id"))) {
                // Every successful login gets the same fixed token and a fixed 3600-second lease,
                // unlike Vault, which issues a new token per login.
                reply(x, 200, Map.of("auth", Map.of("client_token", token, "lease_duration", 3600, "renewable", true)));
            } else {
                reply(x, 400, Map.of("errors", List.of("invalid role or secret ID")));
            }
        } else if (!token.equals(x.getRequestHeaders().getFirst("X-Vault-Token"))) {
            reply(x, 403, Map.of("errors", List.of("permission denied")));
        } else {
            int slash = p.indexOf('/');
            String mount = slash < 0 ? p : p.substring(0, slash), rest = p.substring(slash + 1);
            Integer version = mounts.get(mount);
            Map<String, String> data = version == null ? null
                    : version == 2 ? (rest.startsWith("data/") ? secrets.get(mount + "/" + rest.substring(5)) : null)
                    : secrets.get(p);
            if (data == null) {
                reply(x, 404, Map.of("errors", List.of()));
            } else {
                // Metadata always reports version 1 here, whereas Vault reports the secret's
                // current version.
                reply(x, 200, Map.of("data", version == 2 ? Map.of("data", data, "metadata", Map.of("version", 1)) : data));
            }
        }
    }

    private static void reply(HttpExchange x, int status, Object body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }
}
