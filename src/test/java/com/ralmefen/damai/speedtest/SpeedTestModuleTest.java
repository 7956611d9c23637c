/*
 * Drives the RNSpeedTest module through Host against a local SpeedTestServer and checks the
 * SpeedTest.SpeedEvent maps it emits. Each test starts a server on a free port, calls run with
 * three URLs, and then waits on the collected events. tearDown stops any run still going before it
 * stops the server, so no run outlives its test.
 */
package com.ralmefen.damai.speedtest;

import com.facebook.react.bridge.ReadableMap;
import com.ralmefen.damai.example.JsHostExample.Host;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import stubs.SpeedTestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestModuleTest {
    /**
     * The Host listener writes these lists while waitFor conditions read them, so copy-on-write
     * lists are used, which can be read while they grow.
     */
    private final List<ReadableMap> events = new CopyOnWriteArrayList<>();
    private final List<Object> callbacks = new CopyOnWriteArrayList<>();
    private Host host;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Every emission named SpeedTest.SpeedEvent is a progress map; anything else, such as the
        // [true] checked after run, goes to callbacks.
        host = new Host((name, value) -> {
            if (name.equals("SpeedTest.SpeedEvent")) {
                events.add((ReadableMap) value);
            } else {
                callbacks.add(value);
            }
        });
        // Port 0 lets the system pick a free port, which run reads back from the server's address.
        server = SpeedTestServer.start(0);
    }

    @After
    public void tearDown() throws Exception {
        // Stops the module first, so a run left going by a short or failed test no longer sends
        // requests once the server is gone.
        host.call("RNSpeedTest", "stop", "[]");
        server.stop(0);
    }

    private void run(String ping, String download, String upload) throws Exception {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The arguments are a JSON array of three full URLs in the order ping, download, upload.
        host.call("RNSpeedTest", "run", "[\"" + base + ping + "\", \"" + base + download + "\", \"" + base + upload + "\"]");
    }

    private List<String> types() {
        // distinct keeps first-seen order, so the list shows the order in which the phases began.
        return events.stream().map(event -> event.getString("type")).distinct().collect(Collectors.toList());
    }

    private List<ReadableMap> of(String type) {
        return events.stream().filter(event -> event.getString("type").equals(type)).collect(Collectors.toList());
    }

    @Test
    public void measuresPingDownloadAndUploadThenEnds() throws Exception {
        run("/ping", "/download", "/upload");
        assertEquals("[true]", callbacks.get(0).toString());
        assertTrue(Host.waitFor(() -> types().contains("end"), 40));
        assertEquals("[ping, download, upload, end]", types().toString());
        assertEquals(10, of("ping").size());
        for (String type : new String[]{"download", "upload"}) {
            List<ReadableMap> updates = of(type);
            // Progress must grow between the first two updates, and the last update must reach
            // exactly 100 with a positive speed.
            assertTrue(updates.get(0).getDouble("progress") < updates.get(1).getDouble("progress"));
            ReadableMap last = updates.get(updates.size() - 1);
            assertEquals(100, last.getDouble("progress"), 0);
            assertTrue(last.getDouble("speed") > 0);
        }
    }

    @Test
    public void stopEndsTheEvents() throws Exception {
        run("/ping", "/download", "/upload");
        assertTrue(Host.waitFor(() -> types().contains("download"), 5));
        host.call("RNSpeedTest", "stop", "[]");
        // The count is taken right after stop; since no event is added during the sleep that
        // follows, stop has ended the stream.
        int count = events.size();
        Host.sleep(1);
        assertEquals(count, events.size());
    }

    @Test
    public void aDeadOrFailingServerEndsWithOneError() throws Exception {
        // Port 9 is expected to refuse the connection, so the run fails on its first request with
        // a single error.
        host.call("RNSpeedTest", "run", "[\"http://127.0.0.1:9/ping\", \"http://127.0.0.1:9/download\", \"http://127.0.0.1:9/upload\"]");
        assertTrue(Host.waitFor(() -> !events.isEmpty(), 5));
        assertTrue(events.get(0).getString("error").contains("Connection refused"));
        // No context serves /missing, so the stub answers 404 at the download step.
        run("/ping", "/missing", "/upload");
        assertTrue(Host.waitFor(() -> of("error").size() == 2, 5));
        Host.sleep(0.5);
        // 12 = 1 error from the dead server + 10 ping events + 1 error for the 404; nothing
        // follows an error, so index 11 holds the second error.
        assertEquals(12, events.size());
        assertTrue(events.get(11).getString("error").contains("HTTP 404"));
    }
}
