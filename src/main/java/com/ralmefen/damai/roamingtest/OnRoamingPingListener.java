/*
 * Callback that delivers lists of RTT, RSSI and link-speed samples.
 */
package com.ralmefen.damai.roamingtest;

import java.util.List;

public interface OnRoamingPingListener {
    public void  OnPing(List<Integer> rttArray,List<Integer> rssiArray,List<Integer> linkSpeedArray);
}
