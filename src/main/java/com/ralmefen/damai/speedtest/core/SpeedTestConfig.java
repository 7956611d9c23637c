/*
 * Holds speed test settings: ping count, maximum time, stream count, and fixed connect and read
 * timeouts.
 */
package com.ralmefen.damai.speedtest.core;

public class SpeedTestConfig {

    private int pingCount;
    private int timeMax;
    private int streamCount;

    /**
     * Timeouts are in milliseconds, 5 s and 10 s, and no constructor changes them.
     */
    private int connectTimeout = 5 * 1000;
    private int soTimeout = 10 * 1000;

    public SpeedTestConfig() {
        this.pingCount = 10;
        this.timeMax = 15;
        this.streamCount = 3;
    }

    /**
     * The arguments come in the order timeMax, pingCount, streamCount. Values are stored as given,
     * with no range checks.
     */
    public SpeedTestConfig(int timeMax, int pingCount, int streamCount) {
        this.timeMax = timeMax;
        this.pingCount = pingCount;
        this.streamCount = streamCount;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getSoTimeout() {
        return soTimeout;
    }

    public int getStreamCount() {
        return streamCount;
    }

    public int getPingCount() {
        return pingCount;
    }

    public int getTimeMax() {
        return timeMax;
    }

}
