/*
 * Drives RoamingTestModule through Host while setting the Wi-Fi connection with Host.wifi, then
 * reads the emitted events back from out as JSON payloads. The first test checks that moving to
 * another SSID is not a roam, while a new BSSID under the same SSID yields an ADD entry followed
 * by the new access point. The second checks that bad input is rejected, and that after a run
 * against an unresolvable host, stopRoamingTest resolves the same count as getRealTimeTotalPingNum
 * and no later events arrive.
 */
package com.ralmefen.damai.roamingtest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralmefen.damai.example.JsHostExample.Host;

import org.junit.After;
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
public class RoamingTestModuleTest {
    /**
     * Events may be added from threads other than the test thread while the test reads the list.
     */
    private final List<String> out = new CopyOnWriteArrayList<>();
    private Host host;

    @Before
    public void setUp() {
        host = new Host((name, value) -> out.add(name + " " + value));
    }

    @After
    public void tearDown() throws Exception {
        // Ends any run the test started, so it doesn't keep emitting after the test.
        host.call("RoamingTestModule", "stopRoamingTest", "[]");
    }

    /**
     * For example, the line "OnRoamingTestAddEvent [...]" yields "[...]".
     */
    private List<String> payloads(String event) {
        return out.stream().filter(line -> line.startsWith(event + " "))
                .map(line -> line.substring(event.length() + 1)).collect(Collectors.toList());
    }

    private void start(String address) throws Exception {
        // The single argument is a JSON string that holds the object: testAddress, testInterval 1
        // and pingPackageSize "56" as a string. This is why the quotes are escaped twice.
        host.call("RoamingTestModule", "startRoamingTest",
                "[\"{\\\"testAddress\\\":\\\"" + address + "\\\",\\\"testInterval\\\":1,\\\"pingPackageSize\\\":\\\"56\\\"}\"]");
    }

    @Test
    public void aRoamIsABssidChangeWithinOneSsid() throws Exception {
        Host.wifi("lab", "02:00:00:00:00:01", -50, 2412);
        start("127.0.0.1");
        assertEquals("promise.resolve 0", out.get(0));
        assertTrue(Host.waitFor(() -> payloads("OnRoamingPingResultEvent").size() >= 2, 5));
        JsonObject pings = JsonParser.parseString(payloads("OnRoamingPingResultEvent").get(1)).getAsJsonObject();
        // The arrays grow by one entry per ping, so the second event carries two rtts.
        assertEquals(2, pings.getAsJsonArray("rttArray").size());
        assertEquals(-50, pings.getAsJsonArray("rssiArray").get(1).getAsInt());
        // 144 is the link speed that Host.wifi sets for 2412 MHz, which is not above 5000.
        assertEquals(144, pings.getAsJsonArray("linkSpeedArray").get(1).getAsInt());
        assertTrue(payloads("OnRoamingTestUpdateEvent").get(0).contains("\"bssid\":\"02:00:00:00:00:01\",\"accessStrength\":-50"));

        Host.wifi("other", "02:00:00:00:00:02", -60, 5180);
        Host.sleep(1);
        // A change of SSID gives no ADD event, even after a second.
        assertTrue(payloads("OnRoamingTestAddEvent").isEmpty());

        Host.wifi("lab", "02:00:00:00:00:03", -60, 5180);
        assertTrue(Host.waitFor(() -> !payloads("OnRoamingTestAddEvent").isEmpty(), 2));
        JsonArray path = JsonParser.parseString(payloads("OnRoamingTestAddEvent").get(0)).getAsJsonArray();
        assertEquals(2, path.size());
        JsonObject roam = path.get(0).getAsJsonObject(), accessPoint = path.get(1).getAsJsonObject();
        assertEquals("ADD", roam.get("resultInfoType").getAsString());
        // A second passed between the two Wi-Fi changes, and the roam is reported as lasting more
        // than 500 ms.
        assertTrue(roam.get("roamingDuration").getAsLong() > 500);
        assertEquals("UPDATE", accessPoint.get("resultInfoType").getAsString());
        assertEquals("02:00:00:00:00:03", accessPoint.get("bssid").getAsString());
        // 5180 MHz is reported as "G5".
        assertEquals("G5", accessPoint.get("wifiFrequencyType").getAsString());
    }

    @Test
    public void invalidInputAndStopCountsTheLostPings() throws Exception {
        // The argument is the string "{", which is not valid JSON, so the promise is rejected with
        // code "error".
        host.call("RoamingTestModule", "startRoamingTest", "[\"{\"]");
        assertEquals("promise.reject [error, Json invalid]", out.get(0));
        Host.wifi("lab", "02:00:00:00:00:01", -50, 2412);
        start("no-such-host.invalid");
        assertTrue(Host.waitFor(() -> payloads("OnRoamingPingResultEvent").size() >= 2, 8));
        host.call("RoamingTestModule", "stopRoamingTest", "[]");
        // Stopping resolves its promise last, so its count is the final line.
        String lost = out.get(out.size() - 1);
        host.call("RoamingTestModule", "getRealTimeTotalPingNum", "[]");
        assertEquals(lost, out.get(out.size() - 1));
        int events = out.size();
        assertTrue(Integer.parseInt(lost.substring("promise.resolve ".length())) >= 2);
        // Failed pings appear as 0 in rttArray.
        assertTrue(payloads("OnRoamingPingResultEvent").get(1).contains("\"rttArray\":[0,0]"));
        // Two more seconds pass without a new line, so stopping ended the events.
        Host.sleep(2);
        assertEquals(events, out.size());
    }
}
