/*
 * Stand-in for a speed-test server, which can't be had here: an HTTP server on 127.0.0.1 that
 * answers /ping at once with an empty body, streams bytes for /download until the client stops
 * reading, and reads and drops the body of each /upload.
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.SpeedTestServer -Dexec.args=PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public class SpeedTestServer {
    private static final byte[] BLOCK = new byte[64 * 1024];

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ping", exchange -> answer(exchange));
        server.createContext("/download", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                while (true) {
                    out.write(BLOCK);
                }
            } catch (IOException e) {
                // the client stopped reading
            }
        });
        server.createContext("/upload", exchange -> {
            byte[] buffer = new byte[BLOCK.length];
            try (InputStream in = exchange.getRequestBody()) {
                while (in.read(buffer) != -1) {
                    // read and dropped
                }
            }
            answer(exchange);
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        int port = server.getAddress().getPort();
        System.out.println("speed-test server: http://127.0.0.1:" + port + "/ping http://127.0.0.1:" + port + "/download http://127.0.0.1:" + port + "/upload");
    }
}
