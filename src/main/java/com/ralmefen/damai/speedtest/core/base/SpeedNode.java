/*
 * Keeps three fixed URLs. SpeedTestWorker opens pingURL for each ping, downloadURL for each
 * download stream request and uploadURL for each upload POST.
 */
package com.ralmefen.damai.speedtest.core.base;

/**
 * The three URLs of one speed-test server.
 */
public class SpeedNode {
    private final String pingURL;
    private final String downloadURL;
    private final String uploadURL;

    public SpeedNode(String pingURL, String downloadURL, String uploadURL) {
        this.pingURL = pingURL;
        this.downloadURL = downloadURL;
        this.uploadURL = uploadURL;
    }

    public String getPingURL() {
        return pingURL;
    }

    public String getDownloadURL() {
        return downloadURL;
    }

    public String getUploadURL() {
        return uploadURL;
    }
}
