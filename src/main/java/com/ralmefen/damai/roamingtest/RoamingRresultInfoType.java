/*
 * Tells which RoamingResultInfo constructor built the entry: ADD or UPDATE.
 */
package com.ralmefen.damai.roamingtest;

public enum  RoamingRresultInfoType {
    ADD,UPDATE;
}
