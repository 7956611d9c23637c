package com.ralmefen.damai.pingtest;

import android.content.Context;

import com.ralmefen.damai.example.JsHostExample.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PingUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static class Recorder implements PingResultListener {
        /**
         * Both fields can be read from the test thread, whichever thread PingUtil calls back on.
         */
        final List<PingResult> results = new CopyOnWriteArrayList<>();
        volatile PingResult[] finished;

        @Override
        public void onResult(PingResult pingResult) {
            results.add(pingResult);
        }

        @Override
        public void onFinished(PingResult[] pingResults) {
            finished = pingResults;
        }
    }

    @Test
    public void pingsThisMachineCountTimesThenFinishes() throws Exception {
        Recorder recorder = new Recorder();
        PingUtil.startPing(context, new PingSetting("127.0.0.1", 3), recorder);
        // Waits up to 10 seconds for onFinished. Three pings must yield three onResult calls and
        // three finished results.
        assertTrue(Host.waitFor(() -> recorder.finished != null, 10));
        assertEquals(3, recorder.results.size());
        assertEquals(3, recorder.finished.length);
        for (PingResult result : recorder.finished) {
            assertTrue(result.getSuccess());
            assertEquals("127.0.0.1", result.getRespondHost());
            assertTrue(result.getRtt() > 0);
        }
    }

    @Test
    public void unresolvableNameFailsAndStopPingEndsTheRun() throws Exception {
        Recorder recorder = new Recorder();
        PingUtil.startPing(context, new PingSetting("no-such-host.invalid", 5), recorder);
        // Waits for the first result, which must be a failure, then stops the run.
        assertTrue(Host.waitFor(() -> !recorder.results.isEmpty(), 5));
        PingUtil.stopPing(recorder);
        int count = recorder.results.size();
        assertFalse(recorder.results.get(0).getSuccess());
        // After 2.5 more seconds no result has been added and onFinished never ran, because the
        // run stopped before reaching its count of 5.
        Host.sleep(2.5);
        assertEquals(count, recorder.results.size());
        assertNull(recorder.finished);
    }

    @Test
    public void readsThePingOutput() {
        // The success flag starts false and rtt starts at -1, so the asserts show that the parser
        // set them.
        PingResult reply = new PingResult("", "", "", "", false, -1F, "");
        PingUtil.setPingResult(reply, "PING localhost (127.0.0.1) 56(84) bytes of data.\n"
                + "64 bytes from localhost (127.0.0.1): icmp_seq=1 ttl=64 time=0.402 ms\n\n"
                + "--- localhost ping statistics ---\n"
                + "1 packets transmitted, 1 received, 0% packet loss, time 0ms\n"
                + "rtt min/avg/max/mdev = 0.302/0.402/0.502/0.000 ms\n");
        assertTrue(reply.getSuccess());
        assertEquals("localhost", reply.getTargetHostName());
        assertEquals("127.0.0.1", reply.getTargetHost());
        assertEquals("localhost (127.0.0.1)", reply.getRespondHost());
        // 0.402 is both the reply's time= value and the summary's avg, and it differs from the min
        // of 0.302 and the max of 0.502.
        assertEquals(0.402f, reply.getRtt(), 0f);

        PingResult hop = new PingResult("", "", "", "", true, -1F, "");
        PingUtil.setPingResult(hop, "PING 127.0.0.1 (127.0.0.1) 56(84) bytes of data.\n"
                + "From 192.0.2.1: icmp_seq=1 Time to live exceeded\n\n"
                + "--- 127.0.0.1 ping statistics ---\n"
                + "1 packets transmitted, 0 received, +1 errors, 100% packet loss, time 0ms\n\n");
        // The success flag started true. A "Time to live exceeded" reply from another host must
        // set it false.
        assertFalse(hop.getSuccess());
        assertEquals("192.0.2.1", hop.getRespondHost());
        // With no rtt summary line, rtt keeps the -1 passed in.
        assertEquals(-1f, hop.getRtt(), 0f);
    }

    @Test
    public void buildsThePingCommand() {
        // With only a count set, each command sends one ping with an interval and a deadline of 1
        // second.
        assertEquals("/system/bin/ping -c 1 -i 1 -w 1 localhost",
                PingUtil.createPingCommand(context, "localhost", new PingSetting("localhost", 1)));
        // With period null, both -i and -w take the 2.5 timeout. A payload of "2000" appears as -s
        // 1464, and ttl 7 as -t 7.
        assertEquals("/system/bin/ping -c 1 -i 2.5 -w 2.5 -s 1464 -t 7 127.0.0.1",
                PingUtil.createPingCommand(context, "127.0.0.1", new PingSetting("127.0.0.1", 1, "2000", 2.5f, 7, null)));
        // IPv6 literals, whether compressed or written in full, switch to ping6 and get "%wlan0"
        // appended.
        for (String address : new String[]{"::1", "fe80::1", "2001:db8::1", "2001:0db8:0000:0000:0000:0000:0000:0001"}) {
            assertEquals("/system/bin/ping6 -c 1 -i 1 -w 1 " + address + "%wlan0",
                    PingUtil.createPingCommand(context, address, new PingSetting(address, 1)));
        }
        // IPv4 addresses and host names keep the plain ping command.
        for (String address : new String[]{"127.0.0.1", "localhost", "cafe.example"}) {
            assertTrue(PingUtil.createPingCommand(context, address, new PingSetting(address, 1)).startsWith("/system/bin/ping "));
        }
    }
}
