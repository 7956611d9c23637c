/*
 * Runs TracertModule through Host and logs every emission as a "name value" line, then reads the
 * hops back out of the TracertDataEvent lines. The tests check a full trace of 127.0.0.1. They
 * also check that stopTracert or a new startTracert ends the data events of the running trace. The
 * error paths they cover are a name that can't resolve and input that isn't JSON.
 */
package com.ralmefen.damai.tracerttest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralmefen.damai.example.JsHostExample.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TracertModuleTest {
    private final List<String> out = new CopyOnWriteArrayList<>();
    private Host host;

    @Before
    public void setUp() {
        host = new Host((name, value) -> out.add(name + " " + value));
    }

    /**
     * The TracertResult of each TracertDataEvent.
     */
    private List<JsonObject> hops() {
        // 17 is the length of "TracertDataEvent " with its space; the event's message field holds
        // the hop as a JSON string, so it is parsed a second time.
        return out.stream().filter(line -> line.startsWith("TracertDataEvent "))
                .map(line -> JsonParser.parseString(line.substring(17)).getAsJsonObject().get("message").getAsString())
                .map(message -> JsonParser.parseString(message).getAsJsonObject())
                .collect(Collectors.toList());
    }

    @Test
    public void tracesThisMachine() throws Exception {
        // The one argument is a JSON string that itself holds {"targetHost":...}, hence the double
        // escaping.
        host.call("TracertModule", "startTracert", "[\"{\\\"targetHost\\\":\\\"127.0.0.1\\\"}\"]");
        // The promise resolves before any hop arrives, so its line comes first.
        assertEquals("promise.resolve {}", out.get(0));
        assertTrue(Host.waitFor(() -> hops().size() == 2, 10));
        JsonObject target = hops().get(0), hop = hops().get(1);
        assertEquals(0, target.get("ttl").getAsInt());
        assertEquals("127.0.0.1", target.get("respondIp").getAsString());
        assertEquals("127.0.0.1", hop.get("respondIp").getAsString());
        assertEquals(3, hop.getAsJsonArray("rtt").size());
        assertTrue(hop.get("isFinish").getAsBoolean());
    }

    @Test
    public void stopTracertAndANewTraceEndTheDataEvents() throws Exception {
        host.call("TracertModule", "startTracert", "[\"{\\\"targetHost\\\":\\\"127.0.0.1\\\"}\"]");
        assertTrue(Host.waitFor(() -> hops().size() == 1, 5));
        host.call("TracertModule", "stopTracert", "[]");
        // No new hop appears during this wait, which shows the trace has stopped.
        Host.sleep(4);
        assertEquals(1, hops().size());

        out.clear();
        host.call("TracertModule", "startTracert", "[\"{\\\"targetHost\\\":\\\"localhost\\\"}\"]");
        host.call("TracertModule", "startTracert", "[\"{\\\"targetHost\\\":\\\"127.0.0.1\\\"}\"]");
        assertTrue(Host.waitFor(() -> hops().stream().anyMatch(hop -> hop.get("isFinish").getAsBoolean()), 10));
        Host.sleep(1);
        assertEquals(2, hops().size());
    }

    @Test
    public void unreachableHostAndInvalidInput() throws Exception {
        // .invalid names never resolve, so the module sends one error event and no hop.
        host.call("TracertModule", "startTracert", "[\"{\\\"targetHost\\\":\\\"no-such-host.invalid\\\"}\"]");
        assertTrue(Host.waitFor(() -> out.contains("TracertErrorEvent {\"message\":\"No RespondIpHostCannotAccess\"}"), 5));
        assertTrue(hops().isEmpty());
        // Empty and truncated JSON are both rejected during the call, so the reject is already the
        // last line when each call returns.
        host.call("TracertModule", "startTracert", "[\"\"]");
        assertEquals("promise.reject [error, Json invalid]", out.get(out.size() - 1));
        host.call("TracertModule", "startTracert", "[\"{\"]");
        assertEquals("promise.reject [error, Json invalid]", out.get(out.size() - 1));
    }
}
