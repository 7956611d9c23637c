/*
 * Request fields that Gson fills from JSON: the host to trace and the TTL for its first ping;
 * missing keys stay null.
 */
package com.ralmefen.damai.tracerttest;

public class TracertMessage {
    public String targetHost;
    public Integer ttl;

    public TracertMessage() {
    }

    public TracertMessage(String targetHost) {
        this.targetHost = targetHost;
    }
    public TracertMessage(String targetHost, Integer ttl) {
        this.targetHost = targetHost;
        this.ttl = ttl;
    }
}
