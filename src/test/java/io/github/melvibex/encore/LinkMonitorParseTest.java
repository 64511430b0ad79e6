/*
 * Tests LinkMonitor.parse. It reads Bluetooth dump lines into a Snapshot of the active route, the
 * codec figures and per-ear link quality. It also uses a map of quality reports that the caller
 * keeps between calls. Route choice is tested with A2DP and LE Audio both active, and ear data
 * with a streaming LE group plus stale and inactive rows.
 */
package io.github.melvibex.encore;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LinkMonitorParseTest {
    /**
     * A2DP and LE Audio both report an active device, the LE group is IDLE and playback is on.
     */
    private static final List<String> BOTH_ACTIVE = List.of(
            "12-25 10:00:00",
            "  A2DP:",
            "    Active: AA:BB:CC:DD:EE:FF: OPPO Enco X4",
            "  LE Audio:",
            "    Active: AA:BB:CC:DD:EE:01: OPPO Enco X4",
            "    Group (gID): 1, Active",
            "      Current state: IDLE",
            "Current Codec: SBC",
            "A2DP SBC State:",
            "  Config: Rate=44100 Bits=16",
            "mIsPlaying: true");

    @Test public void a2dpWinsWhilePlayingUnlessLeAudioStreams() {
        LinkMonitor.Snapshot a2dp = LinkMonitor.parse(BOTH_ACTIVE, new HashMap<>());
        assertEquals(LinkMonitor.Route.A2DP, a2dp.route());
        assertEquals("SBC 44100 16 true", a2dp.codec() + " " + a2dp.sampleRateHz() + " "
                + a2dp.bitsPerSample() + " " + a2dp.streaming());

        // Only the group state changes, so the move to LE_AUDIO comes from the STREAMING state
        // alone.
        List<String> streaming = BOTH_ACTIVE.stream()
                .map(line -> line.replace("IDLE", "STREAMING")).toList();
        assertEquals(LinkMonitor.Route.LE_AUDIO, LinkMonitor.parse(streaming, new HashMap<>()).route());
    }

    @Test public void earsTakeOnlyFreshReportsOfTheActiveGroup() {
        Map<Integer, LinkMonitor.QualityReport> reports = new HashMap<>();
        LinkMonitor.Snapshot le = LinkMonitor.parse(List.of(
                "12-25 10:00:30",
                "  LE Audio:",
                "    Active: AA:BB:CC:DD:EE:01: OPPO Enco X4",
                "    Group (gID): 1, Active",
                "      Current state: STREAMING",
                "      Stream config: \"Lc3_48_2\"",
                "      Device [AA:BB:CC:DD:EE:02]",
                "      Audio Locations: Sink= right",
                "        1  true  sink  1 / 97  120  10  2  x",
                "      Device [AA:BB:CC:DD:EE:01]",
                "      Audio Locations: Sink= left",
                "        1  true  sink  1 / 96  100  20  4  x",
                "== Inactive Groups ==",
                "        1  true  sink  1 / 98  999  99  9  x",
                "12-25 10:00:25 Monitoring, Handle: 0x60, ISO, RSSI: -50, TxTotal: 200, TxFlushed: 3",
                "12-25 10:00:05 Monitoring, Handle: 0x61, ISO, RSSI: -70, TxTotal: 100, TxFlushed: 1"),
                reports);
        // The left ear's row carries 96, which is handle 0x60, so it takes the report from
        // 10:00:25: RSSI -50, 200 sent, 3 flushed. The right ear's row carries 97, which is handle
        // 0x61, but that report is stamped 10:00:05, 25 seconds before the 10:00:30 dump time. So
        // the right ear stays at zeros.
        assertEquals(List.of(new LinkMonitor.Ear("left", -50, 200, 3), new LinkMonitor.Ear("right", 0, 0, 0)),
                le.ears());
        // LC3 and 48000 come from the "Lc3_48_2" stream config. Each of the other three figures
        // matches the larger value across the two active rows: 120 over 100, 20 over 10, 4 over 2.
        // The inactive group's 999/99/9 row plays no part.
        assertEquals("LC3 48000 120 20 4", le.codec() + " " + le.sampleRateHz() + " " + le.sduOctets()
                + " " + le.transportLatencyMs() + " " + le.retransmissions());
        // Only handle 96 is kept in the caller's map, so the stale 0x61 report is not stored
        // either.
        assertEquals(List.of(96), List.copyOf(reports.keySet()));
    }
}
