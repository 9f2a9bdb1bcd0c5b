package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for an Azure Key Vault: get-secret (GET /secrets/{name}[/{version}]) over HTTPS with the
 * self-signed certificate for 127.0.0.1 of keyvault-stand-in.p12 beside it (made with the JDK's keytool; the
 * tests' JVM trusts it), from the secrets given to it. A request without the bearer token it was given gets the
 * 401 bearer challenge (tenant "tenant") the Key Vault client answers with a token of its credential; as the
 * login authority it hands that token to the client ID and secret given to it (POST /{tenant}/oauth2/v2.0/token).
 */
public class KeyVaultStandIn implements AutoCloseable {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final char[] PASSWORD = "stand-in".toCharArray();
    private final HttpsServer server;
    private final KeyStore keyStore;
    private final String token;
    private final Map<String, String> secrets;
    private String clientId, clientSecret;

    public KeyVaultStandIn(String token, Map<String, String> secrets) throws IOException, GeneralSecurityException {
        this.token = token;
        this.secrets = secrets;
        keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("stubs/standin/keyvault-stand-in.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/secrets/", this::handle);
        server.createContext("/", this::login);
        server.start();
    }

    /** The client that the login authority gives the token to. */
    public KeyVaultStandIn client(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        return this;
    }

    private void login(HttpExchange x) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        if (!x.getRequestURI().getPath().endsWith("/oauth2/v2.0/token")) {
            reply(x, 404, Map.of("error", "not_found"));
        } else if (clientId != null && clientId.equals(form.get("client_id")) && clientSecret.equals(form.get("client_secret"))) {
            reply(x, 200, Map.of("token_type", "Bearer", "expires_in", 3600, "ext_expires_in", 3600, "access_token", token));
        } else {
            reply(x, 401, Map.of("error", "invalid_client", "error_description", "AADSTS7000215: Invalid client secret provided."));
        }
    }

    /** The key store holding the stand-in's certificate, for a client to trust. */
    public KeyStore keyStore() {
        return keyStore;
    }

    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange x) throws IOException {
        String name = x.getRequestURI().getPath().substring("/secrets/".length()).split("/")[0];
        if (!("Bearer " + token).equals(x.getRequestHeaders().getFirst("Authorization"))) {
            x.getResponseHeaders().set("WWW-Authenticate", "Bearer authorization=\"" + url() + "/tenant\", resource=\"https://vault.azure.net\"");
            reply(x, 401, Map.of("error", Map.of("code", "Unauthorized", "message", "AKV10000: Request is missing a Bearer or PoP token.")));
        } else if (secrets.containsKey(name)) {
            reply(x, 200, Map.of("value", secrets.get(name), "id", url() + "/secrets/" + name + "/1", "attributes",
                    Map.of("enabled", true, "created", 1700000000, "updated", 1700000000, "recoveryLevel", "Recoverable+Purgeable", "recoverableDays", 90)));
        } else {
            reply(x, 404, Map.of("error", Map.of("code", "SecretNotFound", "message", "A secret with (name/id) " + name + " was not found in this key vault.")));
        }
    }

    private static void reply(HttpExchange x, int status, Object body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(status, bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }
}
