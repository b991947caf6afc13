// Replacement for the push server and the API server (neither can be had here), on the JDK's HTTP
// server. The app's URLs stay as they are: the JVM settings http.proxyHost=127.0.0.1 and
// http.proxyPort=PORT send their requests here, and it serves them by path.
// Start: java -cp target/classes pushserver.PushServer PORT
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PushServer {
    /** Each registered user's fields, appId/deviceType/version/uniqueId/registrationId/userId, by registration id. */
    public final Map<String, String> users = new ConcurrentHashMap<String, String>();
    /** How many connects came for each appId/deviceType/version/userKey/ud. */
    public final Map<String, Integer> connects = new ConcurrentHashMap<String, Integer>();
    private final HttpServer server;

    public PushServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        String fields = String.join("/", Arrays.asList(parts).subList(Math.min(3, parts.length), parts.length));
        String call = parts.length > 2 && parts[1].equals("apiPush") ? parts[2] : "";
        String answer = null;
        if (call.equals("addUser") && parts.length == 9) {
            users.put(parts[7], fields);
            answer = fields;
        } else if (call.equals("pushConnectUsers") && parts.length == 8) {
            answer = Integer.toString(connects.merge(fields, 1, Integer::sum));
        }
        System.out.println("push server: " + call + " " + fields + " -> " + (answer == null ? "404" : answer));
        byte[] body = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        System.out.println("push server on port " + new PushServer(Integer.parseInt(args[0])).port());
    }
}
