/*
 * Stand-in for the JOperate analytics SDK (cn.jiguang.joperate), which no registry here serves.
 * It keeps only the members that EventAnalyzeModule calls and does the SDK's work on the device:
 * a CUID made once and kept in the app's SharedPreferences, events recorded in order with their
 * properties, profile properties merged. There is no analytics server, so each record is logged.
 */
package cn.jiguang.joperate.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.UUID;

public class JOperateInterface {
    private static final String TAG = "JOperate";
    private static final String PREFERENCES = "joperate";
    private static boolean debug;
    private static JOperateInterface instance;

    private final Context context;
    private boolean initialized;

    public interface CallBack {
        void onCallBack(int code, String msg);
    }

    private JOperateInterface(Context context) {
        this.context = context;
    }

    public static void setDebug(boolean enable) {
        debug = enable;
    }

    /**
     * One SDK per application.
     */
    public static synchronized JOperateInterface getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new JOperateInterface(application);
        }
        return instance;
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public synchronized void init() {
        if (preferences().getString("cuid", null) == null) {
            preferences().edit().putString("cuid", UUID.randomUUID().toString()).commit();
        }
        initialized = true;
        log("init, cuid " + getCuid());
    }

    public String getCuid() {
        return preferences().getString("cuid", null);
    }

    /**
     * Appends {"event": name, "properties": properties} to the events kept on the device.
     */
    public synchronized void onEvent(String eventName, JSONObject properties) {
        try {
            JSONArray events = new JSONArray(preferences().getString("events", "[]"));
            events.put(new JSONObject().put("event", eventName).put("properties", properties));
            preferences().edit().putString("events", events.toString()).commit();
            log("event " + eventName + " " + properties);
        } catch (JSONException e) {
            Log.e(TAG, "event not recorded", e);
        }
    }

    /**
     * Merges the properties into the profile kept on the device; code 0 once they are stored.
     */
    public synchronized void profileSet(JSONObject properties, CallBack callBack) {
        if (!initialized) {
            callBack.onCallBack(1, "JOperate is not initialized: call init() first");
            return;
        }
        try {
            JSONObject profile = new JSONObject(preferences().getString("profile", "{}"));
            for (Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                String key = keys.next();
                profile.put(key, properties.get(key));
            }
            preferences().edit().putString("profile", profile.toString()).commit();
            log("profile " + profile);
            callBack.onCallBack(0, "success");
        } catch (JSONException e) {
            callBack.onCallBack(2, e.toString());
        }
    }

    private static void log(String message) {
        if (debug) {
            Log.d(TAG, message);
        } else {
            Log.i(TAG, message);
        }
    }
}
