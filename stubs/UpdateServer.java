/*
 * A stand-in for the contacts update server, which can't be had here: it serves the files that
 * UpdateFragment reads, and nothing else. Run it with the JDK alone:
 *
 *     java stubs/UpdateServer.java PORT DIR
 *
 * /data/version.php answers with the file DIR/version, /data/uploads/NAME with the file DIR/NAME,
 * and anything DIR lacks with 404. The app's URLs (http://contacts.example/data/...) reach it through
 * the JVM settings http.proxyHost=127.0.0.1 and http.proxyPort=PORT.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class UpdateServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path dir = Paths.get(args[1]);

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/data/version.php", exchange -> send(exchange, dir.resolve("version")));
        // Only the last part of the path names a file, so nothing outside DIR is served.
        server.createContext("/data/uploads/", exchange ->
                send(exchange, dir.resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName().toString())));
        server.start();
        System.out.println("Update server on 127.0.0.1:" + port + ", serving " + dir);
    }

    private static void send(HttpExchange exchange, Path file) throws IOException {
        boolean found = Files.isRegularFile(file);
        byte[] body = found ? Files.readAllBytes(file) : "Not found".getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells the server there is no body; either way it sends a Content-Length.
        exchange.sendResponseHeaders(found ? 200 : 404, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
