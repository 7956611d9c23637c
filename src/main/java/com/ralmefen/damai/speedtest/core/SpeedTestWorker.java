/*
 * Runs a speed test on its own thread: run calls ping, then a download transfer, then an upload
 * transfer, and finally onEnd. Every callback goes through report, so once abort has set the flag,
 * no callback runs. Stream threads started by transfer share the bytes counter, the aborted flag
 * and the failure field with the worker thread. An IOException from a stream is stored in failure,
 * and the reporting loop rethrows it, so it ends the run just as a failure in ping does.
 */
package com.ralmefen.damai.speedtest.core;

import com.ralmefen.damai.speedtest.core.base.SpeedNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Measures one speed-test server in order: ping and jitter, download, upload, then onEnd. A
 * server that can't be reached or answers with an error status ends the test with
 * onCriticalFailure and nothing after it. After abort() no callback follows.
 */
public abstract class SpeedTestWorker extends Thread {
    /**
     * 65,536 bytes, which is the size of every read and every write, so one upload request is
     * exactly 16 writes of 1,048,576 bytes in total.
     */
    private static final int BUFFER_SIZE = 64 * 1024;
    /**
     * Bytes posted by one upload request; a stream posts one after another until the time is up.
     */
    private static final int UPLOAD_SIZE = 16 * BUFFER_SIZE;
    /**
     * Milliseconds the reporting loop in transfer sleeps between updates, which gives about five
     * updates a second.
     */
    private static final long REPORT_INTERVAL = 200;

    private final SpeedNode node;
    private final SpeedTestConfig config;
    private final Object callbackLock = new Object();
    /**
     * Both fields are volatile because stream threads read aborted and write failure while the
     * worker thread reads both.
     */
    private volatile boolean aborted = false;
    private volatile IOException failure;

    public SpeedTestWorker(SpeedNode node, SpeedTestConfig config) {
        this.node = node;
        // A null config is replaced by a default SpeedTestConfig, so the config getters are never
        // called on null.
        this.config = config == null ? new SpeedTestConfig() : config;
    }

    public abstract void onDownloadUpdate(double bps, double percent);

    public abstract void onUploadUpdate(double bps, double percent);

    public abstract void onPingJitterUpdate(double ping, double jitter, double percent);

    public abstract void onEnd();

    public abstract void onCriticalFailure(String message);

    public void abort() {
        // Taken under the callback lock, so a callback in progress ends before abort returns.
        synchronized (callbackLock) {
            aborted = true;
        }
        // The interrupt wakes the worker from the sleep or join in transfer, which ends run
        // through the silent InterruptedException branch.
        interrupt();
    }

    @Override
    public void run() {
        try {
            ping();
            transfer(false);
            transfer(true);
            report(this::onEnd);
        } catch (IOException e) {
            // For an error status, the message is the exception's class name followed by "HTTP
            // <code> from <url>", as built by check.
            report(() -> onCriticalFailure(e.toString()));
        } catch (InterruptedException e) {
            // aborted
        }
    }

    private void report(Runnable callback) {
        // The flag is tested and the callback is run under one lock, so abort either waits for
        // this callback to finish or makes it skip.
        synchronized (callbackLock) {
            if (!aborted) {
                callback.run();
            }
        }
    }

    /**
     * Ping is the mean round trip so far, jitter the mean difference between successive ones.
     */
    private void ping() throws IOException {
        int count = config.getPingCount();
        double sum = 0, differences = 0, last = 0;
        byte[] buffer = new byte[BUFFER_SIZE];
        // aborted is checked only between pings. With a ping count of zero, the loop is skipped
        // and nothing is reported.
        for (int i = 1; i <= count && !aborted; i++) {
            // The timed span covers connecting, the response and reading the whole body.
            long start = System.nanoTime();
            HttpURLConnection connection = open(node.getPingURL());
            try (InputStream in = check(connection).getInputStream()) {
                while (in.read(buffer) != -1) {
                    // the body is read and dropped
                }
            } finally {
                connection.disconnect();
            }
            double rtt = (System.nanoTime() - start) / 1e6;
            sum += rtt;
            differences += i > 1 ? Math.abs(rtt - last) : 0;
            last = rtt;
            // Example with round trips of 10, 14 and 11 ms: ping = 35/3 ≈ 11.67, jitter = (4+3)/2
            // = 3.5, and percent reaches 100 on the third ping.
            final double ping = sum / i, jitter = i > 1 ? differences / (i - 1) : 0, percent = i * 100.0 / count;
            report(() -> onPingJitterUpdate(ping, jitter, percent));
        }
    }

    /**
     * Runs streamCount streams for timeMax seconds and reports the bits per second of all of them.
     */
    private void transfer(final boolean upload) throws IOException, InterruptedException {
        final AtomicLong bytes = new AtomicLong();
        final long start = System.currentTimeMillis();
        // The config gives seconds; the comparisons use milliseconds.
        final long timeMax = config.getTimeMax() * 1000L;
        List<Thread> streams = new ArrayList<>();
        for (int i = 0; i < config.getStreamCount(); i++) {
            Thread stream = new Thread(() -> {
                try {
                    // Each stream repeats whole requests until the time is up, an abort happens or
                    // any stream has failed.
                    while (!aborted && failure == null && System.currentTimeMillis() - start < timeMax) {
                        if (upload) {
                            post(bytes);
                        } else {
                            read(bytes, start, timeMax);
                        }
                    }
                } catch (IOException e) {
                    failure = e;
                }
            });
            // Daemon threads don't keep the JVM alive if the worker stops waiting for them.
            stream.setDaemon(true);
            stream.start();
            streams.add(stream);
        }
        double percent = 0;
        while (percent < 100) {
            Thread.sleep(REPORT_INTERVAL);
            if (failure != null) {
                throw failure;
            }
            long elapsed = System.currentTimeMillis() - start;
            // Example: 2,500,000 bytes after 1,000 ms gives 2,500,000 × 8 × 1000 / 1000 =
            // 20,000,000 bps. Math.max avoids dividing by zero.
            final double bps = bytes.get() * 8 * 1000.0 / Math.max(1, elapsed);
            // Capped at 100, which ends the loop. For example, 2,000 ms of a 10,000 ms test gives
            // 20.
            final double done = percent = Math.min(100, elapsed * 100.0 / timeMax);
            report(upload ? () -> onUploadUpdate(bps, done) : () -> onDownloadUpdate(bps, done));
        }
        // A download stops reading as soon as the time is up, but an upload finishes its current 1
        // MiB request before its thread ends.
        for (Thread stream : streams) {
            stream.join();
        }
    }

    private void read(AtomicLong bytes, long start, long timeMax) throws IOException {
        HttpURLConnection connection = open(node.getDownloadURL());
        byte[] buffer = new byte[BUFFER_SIZE];
        try (InputStream in = check(connection).getInputStream()) {
            int n;
            // The body may be cut off part way. Only the bytes actually read are counted.
            while (!aborted && System.currentTimeMillis() - start < timeMax && (n = in.read(buffer)) != -1) {
                bytes.addAndGet(n);
            }
        } finally {
            connection.disconnect();
        }
    }

    private void post(AtomicLong bytes) throws IOException {
        HttpURLConnection connection = open(node.getUploadURL());
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // The length is declared up front, so the body streams out in 64 KiB writes. Each
        // zero-filled write is counted as soon as it is written.
        connection.setFixedLengthStreamingMode(UPLOAD_SIZE);
        byte[] buffer = new byte[BUFFER_SIZE];
        try (OutputStream out = connection.getOutputStream()) {
            for (int sent = 0; sent < UPLOAD_SIZE; sent += buffer.length) {
                out.write(buffer);
                bytes.addAndGet(buffer.length);
            }
        }
        // The response code is read only after the whole body is sent, so an error status fails
        // the upload after the bytes are already counted.
        check(connection).disconnect();
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Both timeouts are in milliseconds. Turning off caches keeps every request going to the
        // server.
        connection.setConnectTimeout(config.getConnectTimeout());
        connection.setReadTimeout(config.getSoTimeout());
        connection.setUseCaches(false);
        return connection;
    }

    private static HttpURLConnection check(HttpURLConnection connection) throws IOException {
        // Getting the code sends the request if it has not been sent yet; an unreachable server
        // throws IOException here.
        int code = connection.getResponseCode();
        // Only statuses of 400 and above fail; lower codes pass.
        if (code >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " from " + connection.getURL());
        }
        return connection;
    }
}
