/*
 * Stand-in for the React Native host and its JavaScript, which don't run here. The host part
 * (Host) builds a ReactApplicationContext on Robolectric's application over a CatalystInstance
 * stand-in, registers the five packages as the host does and calls the modules' @ReactMethods as
 * JavaScript does. The example runs the calls file named by -Dcalls, one step a line:
 *   Module.method [JSON array of the arguments before any Promise or Callback]
 *   sleep SECONDS
 *   wifi SSID BSSID RSSI FREQUENCY_MHZ
 * and prints every event, promise, callback and synchronous return value.
 */
package com.ralmefen.damai.example;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.ralmefen.damai.roamingtest.RoamingTestPackage;
import com.ralmefen.damai.speedtest.SpeedTestPackage;
import com.ralmefen.damai.tracerttest.TracertPackage;
import com.ralmefen.damai.websocket.WebSocketPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import cn.jiguang.plugins.joperate.EventAnalyzePackage;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JsHostExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Host host = new Host((name, value) -> System.out.println(name + " " + value));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] step = line.trim().split("\\s+", 2);
            if (step[0].isEmpty() || step[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            if (step[0].equals("sleep")) {
                Host.sleep(Double.parseDouble(step[1]));
            } else if (step[0].equals("wifi")) {
                String[] wifi = step[1].split("\\s+");
                Host.wifi(wifi[0], wifi[1], Integer.parseInt(wifi[2]), Integer.parseInt(wifi[3]));
            } else {
                String[] call = step[0].split("\\.", 2);
                host.call(call[0], call[1], step.length > 1 ? step[1] : "[]");
            }
        }
    }

    public static class Host {
        private static final Gson GSON = new Gson();
        private final BiConsumer<String, Object> out;
        private final Map<String, NativeModule> modules = new HashMap<>();

        /**
         * out gets each event (its name and payload), "promise.resolve" or "promise.reject",
         * "callback" and "return" with what they carry.
         */
        public Host(BiConsumer<String, Object> out) {
            this.out = out;
            ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
            context.initializeWithInstance(proxy(CatalystInstance.class, this::answer));
            for (ReactPackage reactPackage : Arrays.asList(new EventAnalyzePackage(), new WebSocketPackage(),
                    new SpeedTestPackage(), new TracertPackage(), new RoamingTestPackage())) {
                for (NativeModule module : reactPackage.createNativeModules(context)) {
                    module.initialize();
                    modules.put(module.getName(), module);
                }
            }
        }

        /**
         * What the CatalystInstance, its queue configuration and its threads answer: every queue
         * runs its work at once, and each JavaScript module hands its emitted events to out.
         */
        private Object answer(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
                case "getReactQueueConfiguration":
                    return proxy(ReactQueueConfiguration.class, this::answer);
                case "getUIQueueThread":
                case "getNativeModulesQueueThread":
                case "getJSQueueThread":
                    return proxy(MessageQueueThread.class, this::answer);
                case "runOnQueue":
                    ((Runnable) args[0]).run();
                    return true;
                case "isOnThread":
                    return true;
                case "getJSModule":
                    return proxy((Class<?>) args[0], (emitter, emit, event) -> {
                        if (emit.getName().equals("emit")) {
                            out.accept((String) event[0], event.length > 1 ? event[1] : null);
                        }
                        return null;
                    });
                default:
                    return null;
            }
        }

        /**
         * Calls the @ReactMethod as JavaScript does: the JSON arguments fill the parameters in
         * order, and a Promise or Callback parameter gets one that hands what it is given to out.
         */
        public Object call(String moduleName, String methodName, String jsonArguments) throws Exception {
            NativeModule module = modules.get(moduleName);
            Method method = reactMethod(module.getClass(), methodName);
            JsonArray arguments = GSON.fromJson(jsonArguments, JsonArray.class);
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0, next = 0; i < types.length; i++) {
                if (types[i] == Promise.class) {
                    values[i] = proxy(Promise.class, (promise, m, a) -> {
                        out.accept("promise." + m.getName(), a.length == 1 ? a[0] : Arrays.asList(a));
                        return null;
                    });
                } else if (types[i] == Callback.class) {
                    values[i] = proxy(Callback.class, (callback, m, a) -> {
                        out.accept("callback", Arrays.asList((Object[]) a[0]));
                        return null;
                    });
                } else {
                    values[i] = value(arguments.get(next++), types[i]);
                }
            }
            Object result = method.invoke(module, values);
            if (method.getReturnType() != void.class) {
                out.accept("return", result);
            }
            return result;
        }

        private static Method reactMethod(Class<?> type, String name) throws NoSuchMethodException {
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                for (Method method : c.getDeclaredMethods()) {
                    if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
                        return method;
                    }
                }
            }
            throw new NoSuchMethodException(type.getName() + "." + name);
        }

        private static Object value(JsonElement json, Class<?> type) {
            if (json.isJsonNull()) {
                return null;
            } else if (type == ReadableMap.class) {
                List<Object> keysAndValues = new ArrayList<>();
                ((Map<?, ?>) GSON.fromJson(json, Map.class)).forEach((key, value) -> keysAndValues.addAll(Arrays.asList(key, value)));
                return JavaOnlyMap.of(keysAndValues.toArray());
            } else if (type == ReadableArray.class) {
                return JavaOnlyArray.from(GSON.fromJson(json, List.class));
            }
            return GSON.fromJson(json, type);
        }

        @SuppressWarnings("unchecked")
        private static <T> T proxy(Class<T> type, InvocationHandler handler) {
            return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
                Object result = handler.invoke(proxy, method, args == null ? new Object[0] : args);
                Class<?> returnType = method.getReturnType();
                // zero, false or null for what the stand-in leaves unanswered
                return result != null || !returnType.isPrimitive() || returnType == void.class
                        ? result : Array.get(Array.newInstance(returnType, 1), 0);
            });
        }

        /**
         * Waits while the device's clock runs, so that handlers on its loopers go on working.
         */
        public static void sleep(double seconds) throws InterruptedException {
            long last = System.currentTimeMillis(), end = last + (long) (seconds * 1000);
            while (last < end) {
                Thread.sleep(Math.min(10, end - last));
                long now = System.currentTimeMillis();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
                last = now;
            }
        }

        /**
         * Waits as sleep does until the condition holds; false if it doesn't within the seconds.
         */
        public static boolean waitFor(BooleanSupplier condition, double seconds) throws InterruptedException {
            for (double waited = 0; !condition.getAsBoolean(); waited += 0.1) {
                if (waited >= seconds) {
                    return false;
                }
                sleep(0.1);
            }
            return true;
        }

        /**
         * Connects the device to this access point.
         */
        public static void wifi(String ssid, String bssid, int rssi, int frequency) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            ShadowWifiInfo shadow = shadowOf(info);
            shadow.setSSID(ssid);
            shadow.setBSSID(bssid);
            shadow.setRssi(rssi);
            shadow.setFrequency(frequency);
            shadow.setNetworkId(1);
            shadow.setLinkSpeed(frequency > 5000 ? 866 : 144);
            shadow.setSupplicantState(SupplicantState.COMPLETED);
            WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
            shadowOf(wifiManager).setConnectionInfo(info);
        }
    }
}
