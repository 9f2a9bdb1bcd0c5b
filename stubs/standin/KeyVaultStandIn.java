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
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;

/**
 * Stands in for an Azure Key Vault: get-secret (GET /secrets/{name}[/{version}]) over HTTPS with a
 * self-signed certificate for 127.0.0.1 (made with the JDK's keytool), from the secrets given to it.
 * A request without the bearer token it was given gets the 401 bearer challenge the Key Vault client
 * answers with a token of its credential.
 */
public class KeyVaultStandIn implements AutoCloseable {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final char[] PASSWORD = "stand-in".toCharArray();
    private final HttpsServer server;
    private final KeyStore keyStore;
    private final String token;
    private final Map<String, String> secrets;

    public KeyVaultStandIn(String token, Map<String, String> secrets) throws IOException, GeneralSecurityException, InterruptedException {
        this.token = token;
        this.secrets = secrets;
        Path file = Files.createTempDirectory("keyvault").resolve("stand-in.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-keystore", file.toString(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD), "-alias", "stand-in",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool could not make the certificate");
        }
        keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/secrets/", this::handle);
        server.start();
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
