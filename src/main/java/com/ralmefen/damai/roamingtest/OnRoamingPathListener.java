/*
 * Callbacks through which a roaming test reports a batch of results or one updated result.
 */
package com.ralmefen.damai.roamingtest;

import java.util.List;

public interface OnRoamingPathListener {

    public void OnRoamingAdd(List<RoamingResultInfo> roamingResultInfo);

    public void OnRoamingUpdate(RoamingResultInfo roamingResultInfo);
}
