/*
 * React Native bridge module that lets JavaScript start and stop a roaming test and receive its
 * progress as events. startRoamingTest initialises WiFiUtil, parses the JSON parameters into
 * RoamingTestParameter, and hands two listeners to the RoamingTestUtil singleton. Each callback is
 * turned into a JSON string and emitted through the device event emitter. stopRoamingTest and
 * getRealTimeTotalPingNum read counters from that same singleton, so they report on whatever test
 * it last ran.
 */
package com.ralmefen.damai.roamingtest;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;

public class RoamingTestModule extends ReactContextBaseJavaModule {
    private ReactContext reactContext;
    /**
     * Shared for parsing parameters and for serialising every event payload.
     */
    Gson gson = null;

    public RoamingTestModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        gson = new Gson();
    }

    @ReactMethod
    public void startRoamingTest(String param, Promise promise) {
        WiFiUtil.init(reactContext.getApplicationContext());
        RoamingTestParameter roamingTestParameter;
        try {
            roamingTestParameter = gson.fromJson(param, RoamingTestParameter.class);
        } catch (JsonSyntaxException e) {
            // Malformed JSON rejects the promise before any detection starts.
            promise.reject("error", "Json invalid");
            return;
        }
        RoamingTestUtil.getInstance().startDetection(reactContext.getApplicationContext(), roamingTestParameter,
                new OnRoamingPingListener() {
                    @Override
                    public void OnPing(List<Integer> rttArray, List<Integer> rssiArray, List<Integer> linkSpeedArray) {
                        // The no-arg constructor gives ping events no ADD or UPDATE tag, unlike
                        // the path events.
                        RoamingResultInfo roamingResultInfo = new RoamingResultInfo();
                        roamingResultInfo.rttArray = rttArray;
                        roamingResultInfo.rssiArray = rssiArray;
                        roamingResultInfo.linkSpeedArray = linkSpeedArray;
                        sendEvent("OnRoamingPingResultEvent", roamingResultInfo);
                    }
                },
                new OnRoamingPathListener() {
                    @Override
                    public void OnRoamingAdd(List<RoamingResultInfo> roamingResultInfo) {
                        sendEvent("OnRoamingTestAddEvent", roamingResultInfo);
                    }

                    @Override
                    public void OnRoamingUpdate(RoamingResultInfo roamingResultInfo) {
                        sendEvent("OnRoamingTestUpdateEvent", roamingResultInfo);
                    }
                });
        // Resolves as soon as detection is started; results arrive later, only as events.
        promise.resolve("0");
    }

    @ReactMethod
    public void stopRoamingTest(Promise promise) {

        RoamingTestUtil.getInstance().stopDetection();

        // Detection is stopped before the loss total is read, and counters go back to JavaScript
        // as strings through String.valueOf.
        promise.resolve(String.valueOf(RoamingTestUtil.getInstance().getTotalLostPackageNum()));
    }
    @ReactMethod
    public void getRealTimeTotalPingNum(Promise promise){
        promise.resolve(String.valueOf(RoamingTestUtil.getInstance().getTotalPingNum()));
    }
    @Override
    public String getName() {
        // JavaScript reaches the module under this name.
        return "RoamingTestModule";
    }

    private void sendEvent(String eventName, Object object) {

        // Payloads are sent as JSON text, so the JavaScript listener must parse the string itself.
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, gson.toJson(object));
    }
}
