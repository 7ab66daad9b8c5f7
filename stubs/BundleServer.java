// Stand-in for NiceBundle's download server, which can't be had here (see the README). JDK only.
// Start: java stubs/BundleServer.java PORT DIR. DIR holds the files it hands out and catalogue.txt,
// one line a file: filename fileversion filetype ("bundle" is NiceBundle itself, any other type an app).
// POST /myNiceBundleApp answers the catalogue as it is now; GET /files/<filename> streams that file.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class BundleServer {
    public static void main(String[] args) throws IOException {
        Path dir = Path.of(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/myNiceBundleApp", exchange -> {
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/";
            StringBuilder data = new StringBuilder();
            int no = 0;
            for (String line : Files.readAllLines(dir.resolve("catalogue.txt"))) {
                String[] entry = line.trim().split("\\s+");
                if (entry.length < 3) {
                    continue;
                }
                data.append(no == 0 ? "" : ",").append(String.format(
                        "{\"no\":%d,\"filename\":\"%s\",\"fileversion\":\"%s\",\"filepath\":\"%s\",\"filetype\":\"%s\"}",
                        ++no, entry[0], entry[1], base + entry[0], entry[2]));
            }
            send(exchange, 200, ("{\"data\":[" + data + "]}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/files/", exchange -> {
            Path file = dir.resolve(exchange.getRequestURI().getPath().substring("/files/".length())).normalize();
            if (file.getParent().equals(dir) && Files.isRegularFile(file)) {
                send(exchange, 200, Files.readAllBytes(file));
            } else {
                send(exchange, 404, new byte[0]);
            }
        });
        server.start();
        System.out.println("BundleServer on http://127.0.0.1:" + args[0] + "/ serving " + dir);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
