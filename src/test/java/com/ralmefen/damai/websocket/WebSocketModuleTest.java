/*
 * Opens a WebSocket through WebSocketModule to a local EchoServer, sends two texts, closes it, and
 * checks the four events in order. Each waitFor counts output lines: one for open, two echoes, and
 * one for closed. The echo server produces the closed event by closing back with the same code and
 * reason.
 */
package com.ralmefen.damai.websocket;

import com.ralmefen.damai.example.JsHostExample.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockWebServer;
import stubs.EchoServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WebSocketModuleTest {

    @Test
    public void talksToAnEchoServer() throws Exception {
        List<String> out = new CopyOnWriteArrayList<>();
        Host host = new Host((name, value) -> out.add(name + " " + value));
        MockWebServer server = EchoServer.start(0);
        try {
            // The arguments are the URL, null protocols, null options and socket id 1; the id tags
            // every event and prints as 1.0.
            host.call("WebSocketModule", "connect", "[\"ws://127.0.0.1:" + server.getPort() + "\", null, null, 1]");
            assertTrue(Host.waitFor(() -> out.size() == 1, 5));
            host.call("WebSocketModule", "send", "[\"hello\", 1]");
            host.call("WebSocketModule", "send", "[\"second\", 1]");
            assertTrue(Host.waitFor(() -> out.size() == 3, 5));
            host.call("WebSocketModule", "close", "[1000, \"bye\", 1]");
            assertTrue(Host.waitFor(() -> out.size() == 4, 5));
        } finally {
            // The server shuts down even if a wait fails, and the final check runs only after
            // that.
            server.shutdown();
        }
        assertEquals(Arrays.asList("websocketOpen {protocol=, id=1.0}",
                "websocketMessage {data=hello, id=1.0, type=text}",
                "websocketMessage {data=second, id=1.0, type=text}",
                "websocketClosed {reason=bye, code=1000.0, id=1.0}"), out);
    }
}
