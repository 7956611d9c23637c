/*
 * Runs a Wi-Fi roaming test made of two loops. A Timer thread pings the test address once per
 * interval and appends RTT, RSSI and link speed to three lists of equal length, which it hands to
 * the ping listener. A HandlerThread polls the connection every 20 ms, and when the BSSID changes
 * within the same SSID it reports the lost-ping count, the time taken and the samples gathered
 * since the previous roam. WiFiUtil.init must have run before startDetection, which records the
 * starting SSID and BSSID and then starts both loops; stopDetection tears them down.
 */
package com.ralmefen.damai.roamingtest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.ralmefen.damai.pingtest.PingSetting;
import com.ralmefen.damai.pingtest.PingUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class RoamingTestUtil {

    /**
     * detectRoaming treats this value the same as an empty BSSID, meaning no access point is
     * associated.
     */
    public static final String emptyBSSID = "00:00:00:00:00:00";

    private Context context;
    private Handler detectHandler;
    private HandlerThread detectThread;

    /**
     * The ping currently running; it is destroyed after each ping and by stopDetection so a hung
     * ping ends.
     */
    private Process pingProcess;
    private TimerTask pingTask;
    private Timer pingTimer;
    //表示这轮Roaming里面有多少pingPackage丢失
    private AtomicLong lostPackageNumDuringThisRoaming = new AtomicLong(0);
    private Handler mDetectionHandler = new Handler();
    private WifiReceiver wifiReceiver;
    /**
     * Counts successful pings (in ping) and lost pings (in the timer task); read by
     * getTotalPingNum.
     */
    private int pingCount = 0;
    /**
     * System.nanoTime at the first tick where the link looked broken or changed; -1 means no roam
     * is in progress.
     */
    private long roamingStartTime = -1;
    /**
     * Poll period in milliseconds for the detection loop.
     */
    private static final int DETECT_INTERVAL = 20;
    private static final int CONNECTING_STATUE = -1;
    /**
     * Static because the static WifiReceiver writes it on every scan-results broadcast. Until the
     * first broadcast it is below every RSSI, so getAccessRssi does not prefer it.
     */
    private static volatile int currentRssi = Integer.MIN_VALUE;
    /**
     * Written by the timer thread after each ping and read by the detection thread; while true,
     * each tick reports the current access point.
     */
    private volatile boolean isPingSuccess;

    /**
     * Index i in pingRttArray, rssiArray and linkSpeedArray describes the same ping; arrayIndex
     * marks the first sample not yet attached to a roam.
     */
    private List<Integer> pingRttArray = new ArrayList<>();
    private List<Integer> rssiArray = new ArrayList<>();
    private int arrayIndex = 0;
    private RoamingTestParameter params = null;
    private String currentBSSID = "";
    private String currentSSID = "";
    private List<Integer> linkSpeedArray = new ArrayList<>();

    private static RoamingTestUtil instance = new RoamingTestUtil();

    public static RoamingTestUtil getInstance() {
        return instance;
    }

    /**
     * The receiver is registered before startScan so the results broadcast is caught, and
     * resetData sets the baseline SSID and BSSID before detectRoaming first compares against it.
     */
    public void startDetection(Context context, RoamingTestParameter params, OnRoamingPingListener onPingListener, OnRoamingPathListener pathListener) {
        this.params = params;
        this.context = context;
        initBackgroundThreads();
        wifiReceiver = new WifiReceiver();
        this.context.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        ((WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).startScan();
        resetData();
        startRoamingDetection(pathListener);
        startPing(params, onPingListener);
    }

    private void initBackgroundThreads() {
        detectThread = new HandlerThread("WifiRoaming_DetectThread");
        detectThread.start();
        detectHandler = new Handler(detectThread.getLooper());
    }

    /**
     * Baseline that detectRoaming compares each poll against.
     */
    private void resetData() {
        WifiInfo info = WiFiUtil.getWifiInfo();
        currentSSID = info.getSSID();
        currentBSSID = info.getBSSID();
    }

    /**
     * Builds the command once, clears the samples, then pings 1 s after start and every
     * testInterval seconds; with testInterval 2 the period and the timeout are both 2000 ms.
     */
    private void startPing(RoamingTestParameter roamingParameter, OnRoamingPingListener onPingListener) {

        String url = PingUtil.getPingURL(roamingParameter.testAddress);
        // This local shadows the field, so each command sends a single echo.
        int pingCount = 1;
        final String createPingCommand = PingUtil.createPingCommand(context, url, new PingSetting(url, pingCount, roamingParameter.pingPackageSize, roamingParameter.testInterval*1.0f, null, null));
        pingRttArray.clear();
        rssiArray.clear();
        linkSpeedArray.clear();
        arrayIndex = 0;
        this.pingCount = 0;
        pingTask = new TimerTask() {
            long timeOut = roamingParameter .testInterval * 1000;

            @Override
            public void run() {
                boolean isPingSuc = ping(createPingCommand, onPingListener, timeOut);
                if (!isPingSuc) {
                    // pingTimer is null once stopDetection has run, so a ping that fails after
                    // stopping is not recorded.
                    if (pingTimer != null) {
                        lostPackageNumDuringThisRoaming.incrementAndGet();
                        // An RTT of 0 marks a lost ping; getTotalLostPackageNum counts these.
                        pingRttArray.add(0);
                        rssiArray.add(WiFiUtil.getRssi());
                        linkSpeedArray.add(WiFiUtil.getLinkSpeed());
                        Log.d("LinkSpeed", ""+WiFiUtil.getLinkSpeed());
                        onPingListener.OnPing(pingRttArray, rssiArray, linkSpeedArray);
                        RoamingTestUtil.this.pingCount++;
                    }
                }
            }
        };
        pingTimer = new Timer();
        pingTimer.schedule(pingTask, 1000, roamingParameter .testInterval * 1000);
    }

    /**
     * Polls until output is ready or timeOut ms pass, then reads to end of stream. Empty output is
     * a loss that the caller records; non-empty output is parsed for the average RTT and recorded
     * here. The result is also stored in isPingSuccess for the detection thread.
     */
    private boolean ping(String pingCommand, OnRoamingPingListener onPingListener, long timeOut) {
        long startTime = System.currentTimeMillis();
        boolean suc = true;
        BufferedReader reader = null;
        try {
            pingProcess = Runtime.getRuntime().exec(pingCommand);
            InputStream inputStream = pingProcess.getInputStream();
            reader = new BufferedReader(new InputStreamReader(inputStream));
            boolean terminate = false;
            StringBuilder result = new StringBuilder();

            // Once output is ready, readLine blocks until the process closes its output, so a
            // reply that has begun is read in full even past the timeout.
            while (!terminate && System.currentTimeMillis() - startTime <= timeOut) {
                if (reader.ready()) {
                    String str;
                    while ((str = reader.readLine()) != null) {
                        result.append(str);
                        result.append("\n");
                    }
                    terminate = true;
                }
            }
            reader.close();
            inputStream.close();

            String resultText = result.toString();
            if (resultText.isEmpty()) {
                suc = false;
            } else {
                float  rtt = PingUtil.getRtt(resultText, "avg");
                pingCount++;
                // The average RTT is truncated to whole ms, so 12.7 becomes 12; a reply under 1 ms
                // is kept as 1, as 0 marks a lost ping. The three lists are appended together so
                // they stay the same length.
                pingRttArray.add(rtt > 0 && rtt < 1 ? 1 : (int) rtt);
                rssiArray.add(WiFiUtil.getRssi());
                Log.d("getLinkSpeed",String.valueOf(WiFiUtil.getLinkSpeed()));
                linkSpeedArray.add(WiFiUtil.getLinkSpeed());
                onPingListener.OnPing(pingRttArray, rssiArray, linkSpeedArray);
            }
        } catch (IOException e) {
            suc = false;
            e.printStackTrace();
        } finally {
            // The field is read once into a local so a concurrent stopDetection that clears it
            // cannot cause a null dereference between the check and the use.
            Process process = pingProcess;
            if (process != null) {
                process.destroy();
                pingProcess = null;
            }
        }
        isPingSuccess = suc;
        return isPingSuccess;
    }

    /**
     * The runnable reposts itself after each run; the loop ends when stopDetection sets
     * detectHandler to null.
     */
    private void startRoamingDetection(OnRoamingPathListener onRoamingPathListener) {
        detectHandler.post(new Runnable() {
            @Override
            public void run() {
                detectRoaming(onRoamingPathListener);
                Handler handler = detectHandler;
                if (handler != null) {
                    handler.postDelayed(this, DETECT_INTERVAL);
                }
            }
        });
    }

    private void detectRoaming(OnRoamingPathListener onRoamingPathListener) {
        WifiInfo wifiInfo = WiFiUtil.getWifiInfo();
        String newBSSID = wifiInfo.getBSSID();
        if (isPingSuccess) {
            RoamingResultInfo roamingInfo = new RoamingResultInfo(WiFiUtil.is2g(wifiInfo.getFrequency()) ? WiFiFrequencyType.G2_4 : WiFiFrequencyType.G5, wifiInfo.getSSID(),
                    wifiInfo.getBSSID(), WiFiUtil.getRssi(), WiFiUtil.getRssi());
            onRoamingPathListener.OnRoamingUpdate(roamingInfo);
        }
        // Any sign of disconnection or change starts a roam, but only the first such tick sets the
        // start time, so the elapsed time runs from the earliest sign.
        if (!isWifiConnected(wifiInfo) || !currentSSID.equals(wifiInfo.getSSID()) || !currentBSSID.equals(newBSSID) || TextUtils.isEmpty(newBSSID) || newBSSID.equals(emptyBSSID)) {
            if (roamingStartTime == -1) {
                //连接断开或BSSID变化，记录本轮漫游开始时间并清零丢包数
                lostPackageNumDuringThisRoaming.set(0);
                roamingStartTime = System.nanoTime();
            }
        }

        // A roam completes only on a real association; if the SSID differs, the baseline is kept
        // and roamingStartTime stays set.
        if (isWifiConnected(wifiInfo) && currentBSSID != null && !TextUtils.isEmpty(newBSSID) && !newBSSID.equals(emptyBSSID)) {
            if (currentBSSID.equals(newBSSID)) {
                //一切状态正常，无需漫游，只是RSSI不同而已
                roamingStartTime = -1;
            } else if (currentSSID.equals(wifiInfo.getSSID())) {
                updateRoamingPath(wifiInfo, onRoamingPathListener);
                // Updating the baseline makes the next tick match and reset roamingStartTime to
                // -1.
                currentBSSID = newBSSID;
            }
        }
    }

    /**
     * Sends two entries: a summary with the lost count and elapsed ms, then the new access point
     * with the samples taken since the last roam. With 12 samples and arrayIndex 5, indexes 5 to
     * 11 are sent and arrayIndex becomes 12. On the first roam arrayIndex is 0 and is moved to the
     * end, so the slice is empty.
     */
    private void updateRoamingPath(WifiInfo newWifiInfo, OnRoamingPathListener onRoamingPathListener) {
        List<RoamingResultInfo> newRoamingPath = new ArrayList<>();
        // Elapsed time in milliseconds, e.g. 350,000,000 ns since roamingStartTime gives 350.
        RoamingResultInfo changeFrameWifiInfo = new RoamingResultInfo(lostPackageNumDuringThisRoaming.get(), TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - roamingStartTime));
        newRoamingPath.add(changeFrameWifiInfo);

        WiFiFrequencyType freType = WiFiUtil.is2g(newWifiInfo.getFrequency()) ? WiFiFrequencyType.G2_4 : WiFiFrequencyType.G5;
        int correctRssi = getAccessRssi(newWifiInfo.getRssi(), newWifiInfo.getBSSID());
        // The check also clamps arrayIndex if startPing has cleared the lists below it.
        if (arrayIndex == 0 || arrayIndex > rssiArray.size()) {
            arrayIndex = rssiArray.size();
        }
        List<Integer> roamingRssiArray = new ArrayList<>(rssiArray.subList(arrayIndex, rssiArray.size()));
        // Uses rssiArray's size as the end because the lists are appended together.
        List<Integer> roamingRttArray = new ArrayList<>(pingRttArray.subList(arrayIndex, rssiArray.size()));
        arrayIndex = rssiArray.size();
        RoamingResultInfo roamingInfo = new RoamingResultInfo(freType, newWifiInfo.getSSID(), newWifiInfo.getBSSID(), correctRssi, correctRssi, roamingRssiArray, roamingRttArray, roamingStartTime);

        newRoamingPath.add(roamingInfo);
        onRoamingPathListener.OnRoamingAdd(newRoamingPath);
    }

    /**
     * Requires non-null info, RSSI above -100 dBm, a positive frequency, an assigned network id
     * and a COMPLETED supplicant state.
     */
    private boolean isWifiConnected(WifiInfo wifiInfo) {
        return wifiInfo != null && wifiInfo.getRssi() > -100 && wifiInfo.getFrequency() > 0 && (wifiInfo.getNetworkId() != -1) && (SupplicantState.COMPLETED.equals(wifiInfo.getSupplicantState()));
    }

    /**
     * Returns the receiver's RSSI if stronger than accessRssi, else the first scan level above it
     * for that BSSID, else the RSSI the connection reports now. With accessRssi -70: currentRssi
     * -65 gives -65; otherwise a scan entry at -68 gives -68. Any exception returns accessRssi.
     */
    private int getAccessRssi(int accessRssi, String accessBSSID) {
        int linkRssi = accessRssi;

        // 当前linkRssi优先
        if (currentRssi > linkRssi) {
            return currentRssi;
        }

        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The scan finishes asynchronously, so getScanResults right after returns results
            // already cached.
            wifiManager.startScan();
            List<ScanResult> scanResultList = wifiManager.getScanResults();
            for (ScanResult scanResult : scanResultList) {
                Log.d("WiFiUtil", "getAccessRssi: " + scanResult.SSID + " " + scanResult.BSSID + " " + scanResult.level);
                if (!scanResult.BSSID.equals(accessBSSID)) {
                    continue;
                }

                if (scanResult.level > linkRssi) {
                    return scanResult.level;
                }
            }

            WifiInfo linkWifiInfo = wifiManager.getConnectionInfo();
            if (linkWifiInfo != null) {
                linkRssi = linkWifiInfo.getRssi();
            }
            return linkRssi;
        } catch (Exception e) {
            e.printStackTrace();
            return accessRssi;
        }
    }

    /**
     * On each scan-results broadcast it starts a new scan, so scans keep cycling while it is
     * registered. The private constructor means only this class creates it.
     */
    public static class WifiReceiver extends BroadcastReceiver {
        private WifiReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiManager.startScan();
            WifiInfo LinkWifiInfo = wifiManager.getConnectionInfo();
            if (LinkWifiInfo != null) {
                currentRssi = LinkWifiInfo.getRssi();
            }
        }
    }

    /**
     * detectHandler is nulled first so the detection runnable stops reposting. Each step checks
     * for null, so a second call does nothing. The sample lists are kept, so the totals can still
     * be read.
     */
    public void stopDetection() {
        if (detectHandler != null) {
            detectHandler.removeCallbacks(null);
            detectHandler = null;

        }
        if (detectThread != null) {
            detectThread.quitSafely();
            detectThread = null;
        }
        Process process = pingProcess;
        if (process != null) {
            process.destroy();
            pingProcess = null;
        }
        if (pingTask != null) {
            pingTask.cancel();
            pingTask = null;

        }
        if (pingTimer != null) {
            pingTimer.cancel();
            pingTimer = null;
        }
        if (wifiReceiver != null) {
            context.unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
    }

    /**
     * Counts RTT entries of 0, which mark lost pings, across all samples since startPing.
     */
    public long getTotalLostPackageNum() {
        long lostNum = 0;
        for (Integer rtt : pingRttArray) {
            if (rtt == 0) {
                lostNum++;
            }
        }

        return lostNum;
    }

    /**
     * Includes lost pings as well as successful ones.
     */
    public int getTotalPingNum() {
        return pingCount;
    }

}
