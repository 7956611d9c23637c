/*
 * Holder pairing a list of RTT samples with a list of RSSI samples; both references are stored as
 * given.
 */
package com.ralmefen.damai.roamingtest;

import java.util.List;

public class RoamingPingData {
    public List<Integer> rttArray ;
    public List<Integer> rssiArray;
    public RoamingPingData(List<Integer> rttArray,List<Integer> rssiArray){
        this.rttArray = rttArray;
        this.rssiArray = rssiArray;
    }
}
