package com.ralmefen.damai.pingtest;

/**
 * Told of each ping of a run as it comes, then of all of them once the run reaches its count.
 */
public interface PingResultListener {
    void onResult(PingResult pingResult);

    void onFinished(PingResult[] pingResults);
}
