/*
 * Exposes a network speed test to React Native JavaScript as the module "RNSpeedTest". run builds
 * a SpeedNode from three address strings, aborts any worker already held, and starts a new
 * SpeedTestWorker. That worker's callbacks turn progress into maps emitted as
 * "SpeedTest.SpeedEvent" events. stop aborts and clears the held worker. Both methods lock the
 * same mutex, so replacing and clearing the single worker field never interleave.
 */
package com.ralmefen.damai.speedtest;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.ralmefen.damai.speedtest.core.SpeedTestWorker;
import com.ralmefen.damai.speedtest.core.base.SpeedNode;

public class SpeedTestModule extends ReactContextBaseJavaModule {

    /**
     * Guards the worker field so that one caller's replace in run and another's clear in stop
     * cannot overlap.
     */
    private final Object mutex = new Object();
    private ReactContext reactContext;
    private SpeedTestWorker worker;

    /**
     * getName returns this, and JavaScript looks the module up by this name.
     */
    private final String NAME = "RNSpeedTest";

    public SpeedTestModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    /**
     * Every event carries a "type" key ("download", "upload", "ping", "end" or "error") that tells
     * listeners which other keys are present.
     */
    private void sendEvent(WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("SpeedTest.SpeedEvent", params);
    }

    @ReactMethod
    public void run(String ping, String download, String upload, final Callback callback) {
        synchronized (mutex) {
            SpeedNode speedNode = new SpeedNode(ping, download, upload);

            // The old worker must be aborted before the field is overwritten, because afterwards
            // this class keeps no reference to it to abort later.
            if (worker != null) {
                worker.abort();
            }

            // Each override copies the worker's values into a fresh map and sends it, leaving
            // speed in bps and progress as the percent value the worker gives.
            worker = new SpeedTestWorker(speedNode, null) {
                @Override
                public void onDownloadUpdate(double bps, double percent) {
                    WritableMap params = Arguments.createMap();
                    params.putString("type", "download");
                    params.putDouble("speed", bps);
                    params.putDouble("progress", percent);

                    sendEvent(params);
                }

                @Override
                public void onUploadUpdate(double bps, double percent) {
                    WritableMap params = Arguments.createMap();
                    params.putString("type", "upload");
                    params.putDouble("speed", bps);
                    params.putDouble("progress", percent);

                    sendEvent(params);
                }

                @Override
                public void onPingJitterUpdate(double ping, double jitter, double percent) {
                    WritableMap params = Arguments.createMap();

                    params.putString("type", "ping");
                    params.putDouble("ping", ping);
                    params.putDouble("jitter", jitter);
                    params.putDouble("progress", percent);

                    sendEvent(params);
                }

                @Override
                public void onEnd() {
                    WritableMap params = Arguments.createMap();
                    params.putString("type", "end");

                    sendEvent(params);
                }

                @Override
                public void onCriticalFailure(String message) {
                    WritableMap params = Arguments.createMap();
                    params.putString("type", "error");
                    params.putString("error", message);

                    sendEvent(params);
                }
            };

            worker.start();
            // True only reports that the worker was started; results and failures arrive later as
            // events.
            callback.invoke(true);
        }
    }

    @ReactMethod
    public void stop() {
        // If no worker is held, this does nothing; clearing the field also lets the next run skip
        // its abort step.
        synchronized (mutex) {
            if (worker != null) {
                worker.abort();
                worker = null;
            }
        }
    }

    @Override
    public String getName() {
        return NAME;
    }
}
