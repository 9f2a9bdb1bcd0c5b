package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

/**
 * Stands in for AWS Secrets Manager: answers GetSecretValue (AWS JSON 1.1 protocol, X-Amz-Target
 * secretsmanager.GetSecretValue) from the secret strings given to it, only for requests signed with the
 * access key ID it was given.
 */
public class SecretsManagerStandIn implements AutoCloseable {
    private static final ObjectMapper JSON = new ObjectMapper();
    private final HttpServer server;
    private final String accessKeyId;
    private final Map<String, String> secrets;

    public SecretsManagerStandIn(String accessKeyId, Map<String, String> secrets) throws IOException {
        this.accessKeyId = accessKeyId;
        this.secrets = secrets;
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
        String auth = x.getRequestHeaders().getFirst("Authorization");
        String target = x.getRequestHeaders().getFirst("X-Amz-Target");
        if (auth == null || !auth.contains("Credential=" + accessKeyId + "/")) {
            reply(x, 400, Map.of("__type", "UnrecognizedClientException", "message", "The security token included in the request is invalid."));
        } else if (!"secretsmanager.GetSecretValue".equals(target)) {
            reply(x, 400, Map.of("__type", "InvalidRequestException", "message", "Unsupported operation " + target));
        } else {
            String name = (String) JSON.readValue(x.getRequestBody(), Map.class).get("SecretId");
            String value = secrets.get(name);
            if (value == null) {
                reply(x, 400, Map.of("__type", "ResourceNotFoundException", "message", "Secrets Manager can't find the specified secret."));
            } else {
                reply(x, 200, Map.of("ARN", "arn:aws:secretsmanager:us-east-1:000000000000:secret:" + name, "Name", name,
                        "SecretString", value, "VersionId", "1", "VersionStages", List.of("AWSCURRENT")));
            }
        }
    }

    private static void reply(HttpExchange x, int status, Object body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        x.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        x.sendResponseHeaders(status, bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }
}
