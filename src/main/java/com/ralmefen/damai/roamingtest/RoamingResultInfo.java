/*
 * Roaming test result that RoamingTestModule serialises to JSON for JavaScript. resultInfoType
 * records which constructor built it: the two strength constructors set UPDATE, the loss and
 * duration one sets ADD, and the no-arg one leaves it null.
 */
package com.ralmefen.damai.roamingtest;

import java.util.ArrayList;
import java.util.List;

public class RoamingResultInfo  {
    public RoamingRresultInfoType resultInfoType;
    public WiFiFrequencyType wifiFrequencyType;
    public Long lossPackageNum;
    public Long roamingDuration;
    public String ssid;
    public String bssid ;
    public int accessStrength;
    public int currentStrength;
    /**
     * These start as empty lists, but the eight-argument constructor replaces both with the
     * caller's lists.
     */
    public List<Integer> rssiArray = new ArrayList<>();
    public List<Integer> rttArray = new ArrayList<>();
    public List<Integer> linkSpeedArray;
    public Long startTime;
    /**
     * Strengths arrive as Integer and are unboxed into int fields, so neither may be null.
     */
    public RoamingResultInfo(WiFiFrequencyType wifiFrequencyType, String ssid, String bssid, Integer accessStrength, Integer currentStrength){
        this.resultInfoType = RoamingRresultInfoType.UPDATE;
        this.wifiFrequencyType = wifiFrequencyType;
        this.ssid = ssid;
        this.bssid = bssid;
        this.accessStrength = accessStrength;
        this.currentStrength = currentStrength;
    }
    public RoamingResultInfo(WiFiFrequencyType wifiFrequencyType, String ssid, String bssid, Integer accessStrength, Integer currentStrength, List<Integer> rssiArray, List<Integer> rttArray, Long startTime){
        this.resultInfoType = RoamingRresultInfoType.UPDATE;
        this.wifiFrequencyType = wifiFrequencyType;
        this.ssid = ssid;
        this.bssid = bssid;
        this.accessStrength = accessStrength;
        this.currentStrength = currentStrength;
        this.rssiArray = rssiArray;
        this.rttArray = rttArray;
        this.startTime = startTime;
    }

    /**
     * Used for ping events, where RoamingTestModule fills all three sample lists; the type tag
     * stays null, so Gson omits it.
     */
    public RoamingResultInfo(){
        this.linkSpeedArray = new ArrayList<>();
    }
    /**
     * Only the loss count and duration are set, so the strength fields stay 0 and linkSpeedArray
     * stays null.
     */
    public RoamingResultInfo(Long lossPackageNum, Long roamingDuration){
        this.resultInfoType = RoamingRresultInfoType.ADD;
        this.lossPackageNum = lossPackageNum;
        this.roamingDuration = roamingDuration;
    }
}
