/*
 * A stand-in for the contacts update server, which can't be had here: it serves the files that
 * UpdateFragment reads over HTTPS, and nothing else. Run it with the JDK alone:
 *
 *     java stubs/UpdateServer.java PORT DIR KEYSTORE PASSWORD
 *
 * /data/version.php answers with the file DIR/version, /data/uploads/NAME with the file DIR/NAME,
 * and anything DIR lacks with 404. Its certificate, for contacts.example, is the one in the PKCS12
 * file KEYSTORE, which keytool makes when the file is missing. PORT takes the CONNECT requests of
 * an HTTPS proxy, so the app's URLs (https://contacts.example/data/...) reach it through the JVM
 * settings https.proxyHost=127.0.0.1 and https.proxyPort=PORT.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path dir = Paths.get(args[1]);
        Path keystore = Paths.get(args[2]);
        char[] password = args[3].toCharArray();

        if (!Files.exists(keystore)) {
            int exit = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
                    "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-validity", "3650",
                    "-dname", "CN=contacts.example", "-ext", "SAN=dns:contacts.example",
                    "-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", args[3])
                    .inheritIO().start().waitFor();
            if (exit != 0) {
                throw new IOException("keytool exited with " + exit);
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/data/version.php", exchange -> send(exchange, dir.resolve("version")));
        // Only the last part of the path names a file, so nothing outside DIR is served.
        server.createContext("/data/uploads/", exchange ->
                send(exchange, dir.resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName().toString())));
        server.start();

        ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("Update server on 127.0.0.1:" + port + ", serving " + dir);
        while (true) {
            Socket client = proxy.accept();
            new Thread(() -> tunnel(client, server.getAddress().getPort())).start();
        }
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

    /** Answers a CONNECT request, whatever host it names, with a tunnel to the HTTPS server. */
    private static void tunnel(Socket client, int httpsPort) {
        try (Socket from = client; Socket to = new Socket(InetAddress.getLoopbackAddress(), httpsPort)) {
            InputStream in = from.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.append((char) b);
            }
            if (!head.toString().startsWith("CONNECT ")) {
                from.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            from.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread back = new Thread(() -> copy(to, from));
            back.start();
            copy(from, to);
            back.join();
        } catch (IOException | InterruptedException e) {
            // The connection ends with the client.
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // The other side closed.
        }
    }
}
