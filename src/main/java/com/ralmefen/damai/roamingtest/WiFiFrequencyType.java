/*
 * Radio band of an access point, chosen from its frequency by WiFiUtil.is2g.
 */
package com.ralmefen.damai.roamingtest;

public enum WiFiFrequencyType {
   G2_4,

   G5,;
}
