package cn.jiguang.plugins.joperate;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralmefen.damai.example.JsHostExample.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EventAnalyzeModuleTest {
    /**
     * Each output becomes one "name value" line in call order, so out.get(i) is the i-th event,
     * promise or return.
     */
    private final List<String> out = new ArrayList<>();
    private Host host;

    @Before
    public void setUp() {
        host = new Host((name, value) -> out.add(name + " " + value));
    }

    /**
     * What the SDK keeps on the device.
     */
    private static SharedPreferences device() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("joperate", Context.MODE_PRIVATE);
    }

    @Test
    public void initGivesTheDeviceOneCuid() throws Exception {
        host.call("EventAnalyzeModule", "init", "[]");
        Object cuid = host.call("EventAnalyzeModule", "getCuid", "[]");
        assertNotNull(cuid);
        assertEquals(cuid, host.call("EventAnalyzeModule", "getCuid", "[]"));
        // The second Host runs on the same Robolectric application, so its init sees the same
        // preferences and must keep the existing cuid instead of making a new one.
        Host again = new Host((name, value) -> { });
        again.call("EventAnalyzeModule", "init", "[]");
        assertEquals(cuid, again.call("EventAnalyzeModule", "getCuid", "[]"));
    }

    @Test
    public void reportEventRecordsEventsInOrder() throws Exception {
        host.call("EventAnalyzeModule", "init", "[]");
        // The arguments are the event name, then a properties object that Host turns into a
        // ReadableMap.
        host.call("EventAnalyzeModule", "reportEvent", "[\"open\", {\"page\":\"home\",\"n\":2}]");
        host.call("EventAnalyzeModule", "reportEvent", "[\"close\", {\"page\":\"home\"}]");
        JSONArray events = new JSONArray(device().getString("events", "[]"));
        assertEquals(2, events.length());
        assertEquals("open", events.getJSONObject(0).getString("event"));
        JSONObject properties = events.getJSONObject(0).getJSONObject("properties");
        assertEquals("home", properties.getString("page"));
        assertEquals(2, properties.getInt("n"));
        assertEquals("close", events.getJSONObject(1).getString("event"));
    }

    @Test
    public void profileSetResolvesTheSdkAnswer() throws Exception {
        host.call("EventAnalyzeModule", "profileSet", "[{\"name\":\"early\"}]");
        // A profileSet before init still resolves, but with an answer other than code 0.
        assertTrue(out.get(0).startsWith("promise.resolve {msg="));
        assertFalse(out.get(0).contains("code=0.0"));
        host.call("EventAnalyzeModule", "init", "[]");
        host.call("EventAnalyzeModule", "profileSet", "[{\"name\":\"a\",\"age\":3}]");
        host.call("EventAnalyzeModule", "profileSet", "[{\"name\":\"b\"}]");
        // Index 2 assumes init adds no line: out[0] is the early call, out[1] the "a" call and
        // out[2] the "b" call.
        assertEquals("promise.resolve {msg=success, code=0.0}", out.get(2));
        JSONObject profile = new JSONObject(device().getString("profile", "{}"));
        // The profiles are merged: name is replaced by the later call, while age is kept from the
        // first.
        assertEquals("b", profile.getString("name"));
        assertEquals(3, profile.getInt("age"));
    }
}
