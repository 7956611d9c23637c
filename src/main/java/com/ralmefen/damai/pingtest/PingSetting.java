package com.ralmefen.damai.pingtest;

/**
 * What one ping run sends: the address, how many pings, and the options of each ping command.
 * Times are in seconds; a null option leaves PingUtil's default.
 */
public class PingSetting {
    private String url;
    private Integer count;
    private String payloadSize;
    private Float timeout;
    private Integer ttl;
    private Float period;
    private String id;

    public PingSetting(String url, Integer count) {
        this(url, count, null, null, null, null);
    }

    public PingSetting(String url, Integer count, String payloadSize, Float timeout, Integer ttl, Float period) {
        this.url = url;
        this.count = count;
        this.payloadSize = payloadSize;
        this.timeout = timeout;
        this.ttl = ttl;
        this.period = period;
    }

    public String getUrl() {
        return url;
    }

    public Integer getCount() {
        return count;
    }

    /**
     * The payload size is kept as the string that JavaScript sends and read as a number of bytes.
     */
    public Integer getPayloadSize() {
        return payloadSize == null ? null : Integer.valueOf(payloadSize);
    }

    public Float getTimeout() {
        return timeout;
    }

    public Integer getTtl() {
        return ttl;
    }

    public Float getPeriod() {
        return period;
    }

    public String getId() {
        return id;
    }
}
