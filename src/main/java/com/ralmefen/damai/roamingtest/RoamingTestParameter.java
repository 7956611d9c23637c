/*
 * Parameters for a roaming test, filled either by Gson from the JSON that JavaScript sends or by
 * the setters.
 */
package com.ralmefen.damai.roamingtest;

public class RoamingTestParameter {
    public String testAddress;
    public Integer testInterval;
    /**
     * Package size is kept as text, unlike the integer interval.
     */
    public String pingPackageSize;

    /**
     * Gson uses this no-arg constructor when parsing.
     */
    public RoamingTestParameter(){
    }

    public RoamingTestParameter(String testAddress,Integer testInterval,String pingPackageSize){
        this.testAddress = testAddress;
        this.testInterval = testInterval;
        this.pingPackageSize = pingPackageSize;
    }
    public void setAddress(String address){
        testAddress = address;
    }
    public void setInterval(Integer interval){
        testInterval = interval;
    }
    public void setPackageSize(String packageSize){
        pingPackageSize = packageSize;
    }
}
