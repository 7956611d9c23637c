/*
 * Holds the outcome of one ping in mutable fields, set through the constructor and then
 * overwritten by setters. PingUtil.setPingResult fills success, the hosts and rtt of an instance
 * that a caller has already built, as PingUtilTest shows.
 */
package com.ralmefen.damai.pingtest;

/**
 * The outcome of one ping, read from the ping command's output by PingUtil. rtt is the average
 * round trip in ms, -1 when the output has none.
 */
public class PingResult {
    private String url;
    private String targetHostName;
    private String targetHost;
    private String respondHost;
    private Boolean success;
    private Float rtt;
    private String id;

    /**
     * The tests pass empty strings, a success flag and -1F here, and let the parser overwrite what
     * the output holds.
     */
    public PingResult(String url, String targetHostName, String targetHost, String respondHost, Boolean success, Float rtt, String id) {
        this.url = url;
        this.targetHostName = targetHostName;
        this.targetHost = targetHost;
        this.respondHost = respondHost;
        this.success = success;
        this.rtt = rtt;
        this.id = id;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTargetHostName() {
        return targetHostName;
    }

    public void setTargetHostName(String targetHostName) {
        this.targetHostName = targetHostName;
    }

    public String getTargetHost() {
        return targetHost;
    }

    public void setTargetHost(String targetHost) {
        this.targetHost = targetHost;
    }

    public String getRespondHost() {
        return respondHost;
    }

    public void setRespondHost(String respondHost) {
        this.respondHost = respondHost;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public Float getRtt() {
        return rtt;
    }

    public void setRtt(Float rtt) {
        this.rtt = rtt;
    }

    public void setId(String id) {
        this.id = id;
    }
}
