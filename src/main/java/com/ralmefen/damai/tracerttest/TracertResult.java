/*
 * One hop row sent to JavaScript as JSON: the answering IP, its round-trip times, the hop's TTL,
 * and whether the target was reached.
 */
package com.ralmefen.damai.tracerttest;

public class TracertResult {
    public String respondIp;
    public Float[] rtt;
    public Integer ttl;
    public Boolean isFinish = false;

    public TracertResult(String respondIp, Float[] rtt, Integer ttl, Boolean isFinish) {
        this.respondIp = respondIp;
        this.rtt = rtt;
        this.ttl = ttl;
        this.isFinish = isFinish;
    }
}
