/*
 * Runs a traceroute as a chain of asynchronous pings and reports each hop to JavaScript as events.
 * startTracert pings the target host once; onFinished takes its IP, emits a hop-0 row, then
 * tracertForResult probes with TTL nextTtl to learn which address answers, and pingRespondIp pings
 * that address and emits its merged row. The chain repeats with nextTtl raised by one until the
 * answering IP equals targetIp, shouldStop is set, or TTL 30 is reached. Each step is started only
 * from the previous ping's onFinished callback, and targetIp, respondIp and nextTtl carry state
 * between them.
 */
package com.ralmefen.damai.tracerttest;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.ralmefen.damai.pingtest.PingResult;
import com.ralmefen.damai.pingtest.PingResultListener;
import com.ralmefen.damai.pingtest.PingSetting;
import com.ralmefen.damai.pingtest.PingUtil;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TracertUtil implements PingResultListener {
    private Gson gson;
    private ReactContext reactContext;
    /**
     * TTL of the hop being probed; starts at 1 and is raised only after a hop that is not the
     * target.
     */
    private int nextTtl = 1;
    private String targetIp = "", respondIp = "";
    /**
     * Volatile so a write from stopTracert is seen by ping callbacks that may run on another
     * thread.
     */
    private volatile boolean shouldStop = false;
    private String targetHost;
    /**
     * Used only for the first ping of targetHost; hop probes use nextTtl instead.
     */
    private Integer ttl;

    public TracertUtil(ReactContext reactContext, Gson gson, String targetHost, Integer ttl) {
        this.reactContext = reactContext;
        this.gson = gson;
        this.targetHost = targetHost;
        this.ttl = ttl;
    }

    private int increase() {
        return nextTtl++;
    }

    public void startTracert() {
        // Results of this first ping arrive in this object's onFinished, which starts the hop
        // chain.
        PingSetting pingSetting = new PingSetting(this.targetHost, 1, null, null, this.ttl, null);
        PingUtil.startPing(reactContext.getApplicationContext(), pingSetting, this);
    }

    public void stopTracert() {
        shouldStop = true;
    }

    @Override
    public void onResult(PingResult pingResult) {

    }

    @Override
    public void onFinished(PingResult[] pingResults) {
        // Only the first result is read; without a dotted IPv4 address in it, targetIp becomes "No
        // RespondIp" and the error message carries that text.
        targetIp = getIpFromRespondHost(pingResults[0].getRespondHost());
        if (!pingResults[0].getSuccess()) {
            sendTracertErrorEvent(targetIp);
        } else {
            // Hop-0 row with no times tells JavaScript the resolved target address before any hop
            // arrives.
            TracertResult tracertResult = new TracertResult(targetIp, null, 0, false);
            sendTracertDataEvent(tracertResult);
            tracertForResult();
        }
    }

    // Probe the target with the current TTL to find the hop that answers
    private void tracertForResult() {
        PingSetting pingSetting = new PingSetting(targetIp, 1, null,null, nextTtl, null);
        PingUtil.startPing(reactContext.getApplicationContext(), pingSetting, new PingResultListener() {
            @Override
            public void onResult(PingResult pingResult) {
            }

            @Override
            public void onFinished(PingResult[] pingResults) {
                respondIp = getIpFromRespondHost(pingResults[0].getRespondHost());
                pingRespondIp();
            }
        });
    }

    // Ping the answering hop to measure its round-trip times, then move on to the next TTL
    private void pingRespondIp() {
        PingSetting pingSetting = new PingSetting(respondIp, 3);
        PingUtil.startPing(reactContext.getApplicationContext(), pingSetting, new PingResultListener() {
            @Override
            public void onResult(PingResult pingResult) {
            }

            @Override
            public void onFinished(PingResult[] pingResults) {
                TracertResult tracertResult = mergeTracertResult(pingResults);
                // The chain ends here without checking shouldStop; sendTracertDataEvent still
                // drops the row if stopped.
                if (Objects.equals(targetIp, tracertResult.respondIp)) {
                    tracertResult.isFinish = true;
                    sendTracertDataEvent(tracertResult);
                } else {
                    sendTracertDataEvent(tracertResult);
                    // Checked after the row is handed over, so a stop prevents any further ping
                    // from starting.
                    if (shouldStop) {
                        return;
                    }
                    // Example: after hop 29, nextTtl becomes 30 and is probed; after hop 30, 30 <
                    // 30 fails and an error event ends the trace.
                    if (nextTtl < 30) {
                        increase();
                        tracertForResult();
                    } else {
                        sendTracertErrorEvent(targetIp);
                    }

                }
            }
        });
    }

    /**
     * ttl is nextTtl as it stands, which is the hop just probed because increase runs only
     * afterwards; respondIp keeps the last result's address.
     */
    private TracertResult mergeTracertResult(PingResult[] pingResults) {
        Float[] avgDelays = new Float[3];
        String respondIp = "";
        for (int i = 0; i < pingResults.length; i++) {
            String tempRespond = getIpFromRespondHost(pingResults[i].getRespondHost());
            if (tempRespond != null) {
                respondIp = tempRespond;
            }
            avgDelays[i] = pingResults[i].getRtt();
        }
        return new TracertResult(respondIp, avgDelays, nextTtl, false);
    }

    private String getIpFromRespondHost(String respondHost) {
        if (respondHost == null) {
            return "No RespondIp";
        }
        String ipPattern = "\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}";
        Pattern pattern = Pattern.compile(ipPattern);
        Matcher matcher = pattern.matcher(respondHost);
        if (matcher.find()) {
            return matcher.group();
        }
        return "No RespondIp";
    }

    /**
     * The payload is a JSON string, and for data events its message is itself JSON, so JavaScript
     * parses twice.
     */
    private void sendEvent(String eventName, Object obj) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, gson.toJson(obj));
    }

    private void sendTracertErrorEvent(String targetIp) {
        RNTracertModulePromiseData data = new RNTracertModulePromiseData();
        data.setMessage(targetIp + "HostCannotAccess");
        sendEvent("TracertErrorEvent", data);

    }

    private void sendTracertDataEvent(TracertResult tracertResult) {
        if (shouldStop) {
            return;
        }
        RNTracertModulePromiseData data = new RNTracertModulePromiseData();
        String message = gson.toJson(tracertResult);
        if (message != null) {
            data.setMessage(message);
            sendEvent("TracertDataEvent", data);
        }

    }
}
