// Stand-in for the vendor's update server, which can't be had here (see README): serves the
// version.json beside this file at http://127.0.0.1:PORT/version.json. Not the vendor's code.
// Run from the repository's root:  java stubs/update-server/UpdateServer.java [PORT]  (8765)
package updateserver;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class UpdateServer {

    public static final Path VERSION_JSON = Path.of("stubs", "update-server", "version.json");

    /** Serves [json] on 127.0.0.1:[port] (0 picks a free port) until the server is stopped. */
    public static HttpServer start(int port, Path json) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/version.json", exchange -> {
            byte[] body = Files.readAllBytes(json);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765, VERSION_JSON);
        System.out.println("update stand-in: http://127.0.0.1:" + server.getAddress().getPort() + "/version.json");
    }
}
