/*
 * Stand-in for the WebSocket server that the app talks to: okhttp's MockWebServer on 127.0.0.1
 * upgrading each request to a WebSocket that answers every text message with the same text.
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.EchoServer -Dexec.args=PORT
 */
package stubs;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import java.io.IOException;
import java.net.InetAddress;

public class EchoServer {
    public static MockWebServer start(int port) throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket webSocket, String text) {
                        webSocket.send(text);
                    }

                    @Override
                    public void onClosing(WebSocket webSocket, int code, String reason) {
                        webSocket.close(code, reason);
                    }
                });
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return server;
    }

    public static void main(String[] args) throws IOException {
        MockWebServer server = start(Integer.parseInt(args[0]));
        System.out.println("echo server: ws://127.0.0.1:" + server.getPort());
    }
}
