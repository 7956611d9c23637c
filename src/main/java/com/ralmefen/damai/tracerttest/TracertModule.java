package com.ralmefen.damai.tracerttest;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class TracertModule extends ReactContextBaseJavaModule {
    private TracertUtil util;
    private Gson gson = null;
    private ReactContext reactContext;


    public TracertModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        gson = new Gson();
    }

    @ReactMethod
    public void startTracert(String message, Promise promise) {
        // Gson returns null for empty input and throws for text that is not JSON; both are
        // rejected below.
        TracertMessage tracertMessage;
        try {
            tracertMessage = gson.fromJson(message, TracertMessage.class);
        } catch (JsonSyntaxException e) {
            tracertMessage = null;
        }
        if (tracertMessage != null) {
            // A trace still in progress is stopped before util is replaced, so only the newest
            // trace sends data events and stopTracert reaches it.
            stopTracert();
            util = new TracertUtil(reactContext, gson, tracertMessage.targetHost, tracertMessage.ttl);
            util.startTracert();
            // Resolves once the first ping starts. Hop results arrive later as TracertDataEvent or
            // TracertErrorEvent.
            promise.resolve("{}");
        } else {
            promise.reject("error", "Json invalid");
        }
    }

    @ReactMethod
    public void stopTracert() {
        if (util != null) {
            util.stopTracert();
        }
    }

    @Override
    public String getName() {
        // Name JavaScript uses to look up this module.
        return "TracertModule";
    }
}
