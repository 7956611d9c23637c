/*
 * Runs the system ping binary against one target and turns its text output into a PingResult, and
 * repeats that on a timer for callers that want a series. getPingResult normalises the address,
 * builds a one-packet command line, runs it under a time limit, and parses the target, reply host,
 * success flag and average RTT from the output. startPing keeps one PingExecutor per listener in a
 * shared map guarded by the class lock. That entry is removed, and its timer cancelled, either by
 * stopPing or when the run reaches its count.
 */
package com.ralmefen.damai.pingtest;

import android.content.Context;

import com.ralmefen.damai.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Ping 基础工具类
 * 默认 Ping 参数: 超时-1000ms Ping包数量-1 Ping间隔-1000ms
 */
@SuppressWarnings({"NullableProblems", "UnusedReturnValue", "SpellCheckingInspection"})
public class PingUtil {
    public static final int pingMaxPackageSize = 1464;
    public static final String HTTP_SCHEME = "http";
    public static final String DOT = ".";
    // One active run per listener; entries are added and removed only while holding the PingUtil
    // class lock.
    private static HashMap<PingResultListener, PingExecutor> pingExecutorHashMap = new HashMap<>();

    // State of one repeated run: its settings, the timer driving it, and the results collected so
    // far that are handed to onFinished.
    public static class PingExecutor {
        public PingSetting pingSetting;
        public Timer timer;
        public List<PingResult> pingResults;
        public PingExecutor(PingSetting pingSetting, Timer timer, List<PingResult> pingResults) {
            this.pingSetting = pingSetting;
            this.timer = timer;
            this.pingResults = pingResults;
        }
    }

    /**
     * 获取域名 URL: http://host.example:80/path ---> host.example
     */
    private static String getDomain(String url) {
        URI uri;
        try {
            // URI.create throws on malformed input, and that case returns null, which isPingTarget
            // later rejects.
            uri = URI.create(url);
            return uri.getHost();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 得到 Ping 地址: 域名 or IPv4 or IPv6
     */
    public static String getPingURL(String url) {
        String pingURL = "";
        if (url != null) {
            // 将字符串首尾的空格去掉，并把所有大写转换成小写后判断是否为 http 地址
            if (url.trim().toLowerCase().startsWith(HTTP_SCHEME)) {
                return getDomain(url);
            }
            // Anything else, such as a bare host or IP literal, is used unchanged, and a null url
            // gives an empty string.
            pingURL = url;
        }
        return pingURL;
    }

    /**
     * 获取 RTT 域
     */
    public static Float getRtt(String pingResult, String key) {
        // Returns -1 when the output has no rtt summary at all.
        if (!pingResult.contains("rtt")) {
            return -1f;
        } else {
            String rttSummary = pingResult.substring(pingResult.indexOf("rtt"));
            // Matches e.g. rtt min/avg/max/mdev = 1.2/3.4/5.6/0.7 ms, where groups 1 to 4 hold
            // min, avg, max and mdev.
            String pattern = "^rtt\\smin/avg/max/mdev\\s=\\s(\\d+(?:\\.\\d+)?)/(\\d+(?:\\.\\d+)?)/(\\d+(?:\\.\\d+)?)/(\\d+(?:\\.\\d+)?)\\sms$";
            Pattern r = Pattern.compile(pattern);
            Matcher m = r.matcher(rttSummary);
            // Stays -1 when the line does not match or key is not one of the four names.
            float rtt = -1;
            if (m.find()) {
                if (key.equals("min")) {
                    rtt = Float.parseFloat(m.group(1).trim());
                } else if (key.equals("avg")) {
                    rtt = Float.parseFloat(m.group(2).trim());
                } else if (key.equals("max")) {
                    rtt = Float.parseFloat(m.group(3).trim());
                } else if (key.equals("mdev")) {
                    rtt = Float.parseFloat(m.group(4).trim());
                }
            }
            return rtt;
        }
    }

    /**
     * Ping是否成功
     */
    private static Boolean isPingSuccess(String pingResult) {
        // Output cut off before the statistics summary counts as failure.
        if (!pingResult.contains("---") || !pingResult.contains("loss")) {
            return false;
        }
        String pattern = "([0-9]*)\\spackets\\stransmitted,\\s([0-9]*)\\sreceived,\\s([0-9]*)%\\spacket\\s";
        Pattern r = Pattern.compile(pattern);
        // The slice runs from the statistics header up to loss, e.g. ...1 packets transmitted, 1
        // received, 0% packet, which gives group 2 = 1.
        String statistics = pingResult.substring(pingResult.indexOf("---"), pingResult.indexOf("loss"));
        Matcher m = r.matcher(statistics);
        boolean isSuccess = false;
        if (m.find()) {
            // 得到接收到的数据包数
            int received_packets = Integer.parseInt(m.group(2));
            // Any reply counts, so 3 sent and 1 received is still a success.
            isSuccess = (received_packets > 0);
        }
        return isSuccess;
    }

    /**
     * 目标主机
     */
    public static void setTargetHost(PingResult pingResult, String Result) {
        if (Result.contains("PING") && Result.contains("data.")) {
            // Only a dotted four-number address in parentheses matches, so an IPv6 header leaves
            // both fields empty.
            String pattern = "PING\\s(.*)\\s\\(([0-9]*)\\.([0-9]*)\\.([0-9]*)\\.([0-9]*)\\)";
            Pattern r = Pattern.compile(pattern);
            String header = Result.substring(Result.indexOf("PING"), Result.indexOf("data."));
            Matcher m = r.matcher(header);
            if (m.find()) {
                pingResult.setTargetHostName(m.group(1));
                pingResult.setTargetHost(m.group(2) + DOT + m.group(3) + DOT + m.group(4) + DOT + m.group(5));
            }
            else {
                pingResult.setTargetHostName("");
                pingResult.setTargetHost("");
            }
        }
        else{
            pingResult.setTargetHostName("");
            pingResult.setTargetHost("");
        }
    }

    /**
     * Ping响应主机
     */
    public static String getRespondHost(String pingResult) {
        String RespondHost = "";
        if (pingResult.contains("data.") && pingResult.contains("icmp_seq=")) {
            String pattern = "rom\\s(.*):";
            Pattern r = Pattern.compile(pattern);
            //正则表达式匹配
            String reply = pingResult.substring(pingResult.indexOf("data."), pingResult.indexOf("icmp_seq="));
            Matcher m = r.matcher(reply);
            if (m.find()) {
                RespondHost = m.group(1);
            }
        }
        return RespondHost;
    }

    /**
     * 设置Ping结果
     */
    public static void setPingResult(PingResult pingResult, String result) {
        setTargetHost(pingResult, result);
        pingResult.setSuccess(isPingSuccess(result));
        pingResult.setRespondHost(getRespondHost(result));
        // Only the average RTT is kept, and -1 means none was parsed.
        pingResult.setRtt(getRtt(result, "avg"));
    }

    /**
     * 发送Ping包
     */
    public static PingResult getPingResult(Context context, PingSetting pingSetting) {
        String pingURL = getPingURL(pingSetting.getUrl());

        // Timeout is in seconds, e.g. 1.5 gives 1500 ms; without one the limit is 1000 ms.
        long timeoutMillis = pingSetting.getTimeout() != null ? Math.round(pingSetting.getTimeout() * 1000) : 1000;
        // An unusable target skips the process and takes the failure path below.
        String out = isPingTarget(pingURL) ? ping(createPingCommand(context, pingURL, pingSetting), timeoutMillis) : null;
        PingResult pingResult = new PingResult(pingURL, "", "", "", false, -1F, "");

        // Null means the command could not be run; empty means nothing arrived before the time
        // limit.
        if (out == null || out.isEmpty()) {
            pingResult.setSuccess(false);
        } else {
            pingResult.setUrl(pingURL);
            setPingResult(pingResult, out);
        }
        return pingResult;
    }

    /**
     * Ping 地址须为单个参数且不能以 '-' 开头
     */
    private static boolean isPingTarget(String pingURL) {
        // Runtime.exec(String) splits on whitespace, so a single token keeps the host one
        // argument, and a leading dash would be read as an option.
        return pingURL != null && !pingURL.startsWith("-") && pingURL.matches("\\S+");
    }

    /**
     * Ping指令
     */
    private static String ping(String command, long timeoutMillis) {
        String out = null;
        Process process = null;
        try {
            long start = System.currentTimeMillis();
            process = Runtime.getRuntime().exec(command);
            InputStream stdout = process.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(stdout));
            StringBuilder output = new StringBuilder();
            String line;
            boolean isSuccess = false;
            long end;
            // Polls until output is available or the limit passes; the limit only bounds the wait
            // for the first output.
            do {
                end = System.currentTimeMillis();
                if (isSuccess || (end - start) > timeoutMillis) {
                    break;
                }
                if (reader.ready()) {
                    // readLine returns null only once the process closes its output, so every line
                    // is read in one pass before the loop exits.
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append("\n");
                    }
                    isSuccess = true;
                }
            } while (true);
            reader.close();
            stdout.close();
            out = output.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                // Destroying the process ends a ping still running when the wait gives up.
                process.destroy();
            }
        }
        return out;
    }

    /**
     * 建立Ping指令
     */
    public static String createPingCommand(Context context, String pingURL, PingSetting pingSetting) {
        StringBuilder command = new StringBuilder();
        boolean isIPV6 = pingURL.matches(context.getString(R.string.Reg_IPV6));
        if (!isIPV6) {
            // Always a single echo request; startPing's timer provides the repeats.
            command.append("/system/bin/ping -c 1");
        } else {
            command.append("/system/bin/ping6 -c 1");
        }

        if (pingSetting.getTimeout() != null) {
            // The same value sets interval and deadline, e.g. timeout 2 gives -i 2 -w 2.
            command.append(" -i ").append(pingSetting.getTimeout()).append(" -w ").append(pingSetting.getTimeout());
        } else {
            command.append(" -i 1 -w 1");
        }

        int packageSize = 0;
        if (pingSetting.getPayloadSize() != null && pingSetting.getPayloadSize() > 0) {
            // Capped at pingMaxPackageSize, e.g. 2000 becomes -s 1464; a null or non-positive size
            // keeps ping's default.
            packageSize = pingSetting.getPayloadSize() <= pingMaxPackageSize ? pingSetting.getPayloadSize() : pingMaxPackageSize;
            command.append(" -s ").append(packageSize);
        }

        if (pingSetting.getTtl() != null) {
            command.append(" -t ").append(pingSetting.getTtl());
        }

        if (isIPV6) {
            // IPv6 targets get a %wlan0 zone suffix naming the interface.
            pingURL = pingURL + "%wlan0";
        }

        command.append(" ").append(pingURL);
        return command.toString();
    }

    public static synchronized void startPing(final Context appContext,
                                 final PingSetting pingSetting,
                                 final PingResultListener pingResultListener) {
        // Ignored when anything needed is missing or the listener already has a run, so a second
        // start never replaces the first.
        if (pingSetting != null && pingResultListener != null && pingSetting.getCount() != null && !pingExecutorHashMap.containsKey(pingResultListener)) {
            // Period is in seconds, e.g. 0.5 gives 500 ms; without one, pings repeat every second.
            int period = pingSetting.getPeriod() == null ? 1000 : Math.round(pingSetting.getPeriod() * 1000);
            final PingExecutor pingExecutor = new PingExecutor(pingSetting, new Timer(), new ArrayList<PingResult>());
            pingExecutorHashMap.put(pingResultListener, pingExecutor);

            // The first ping starts at once; Timer runs every ping on its one thread, so a slow
            // ping delays the next.
            pingExecutor.timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    PingExecutor tempPingExecutor = pingExecutorHashMap.get(pingResultListener);
                    if (tempPingExecutor != null) {
                        // The ping runs outside the class lock, so stopPing and other runs are not
                        // blocked while it waits.
                        PingResult pingResult = getPingResult(appContext, tempPingExecutor.pingSetting);
                        synchronized (PingUtil.class) {
                            // Looked up again under the lock because stopPing may have removed the
                            // run during the ping, in which case the result is dropped.
                            tempPingExecutor = pingExecutorHashMap.get(pingResultListener);
                            if (tempPingExecutor != null) {
                                pingResult.setId(pingSetting.getId());
                                pingResultListener.onResult(pingResult);
                                tempPingExecutor.pingResults.add(pingResult);
                                // With count 3, the third result triggers onFinished; a count of
                                // zero or less finishes after the first result.
                                if (tempPingExecutor.pingResults.size() >= pingSetting.getCount()) {
                                    pingExecutorHashMap.remove(pingResultListener);
                                    tempPingExecutor.timer.cancel();
                                    pingResultListener.onFinished(tempPingExecutor.pingResults.toArray(new PingResult[0]));
                                }
                            }
                        }
                    }
                }
            }, 0, period);
        }
    }

    public static synchronized void stopPing(PingResultListener pingResultListener) {
        if (pingExecutorHashMap.containsKey(pingResultListener)) {
            // No onFinished is sent for a stopped run, and an unknown listener is a no-op.
            pingExecutorHashMap.get(pingResultListener).timer.cancel();
            pingExecutorHashMap.remove(pingResultListener);
        }
    }
}
