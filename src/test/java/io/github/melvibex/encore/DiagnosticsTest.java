/*
 * Tests Diagnostics.evaluate, which grades root shell output plus an Environment into titled
 * checks, and Diagnostics.write, which exports a result as a zip. The shell output is split into
 * sections by "=== name ===" header lines. Each test feeds hand-built lines and reads the checks
 * back by title.
 */
package io.github.melvibex.encore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    private final Diagnostics diagnostics = new Diagnostics(RuntimeEnvironment.getApplication());

    /**
     * The installed version is 0.8.0. Every field except the LSPosed state is fixed, so that state
     * is the only thing that varies between calls.
     */
    private static Diagnostics.Environment environment(Diagnostics.Lsposed lsposed) {
        return new Diagnostics.Environment("0.8.0", lsposed, 42, true, false, "follow");
    }

    private static Map<String, Diagnostics.Check> byTitle(Diagnostics.Result result) {
        Map<String, Diagnostics.Check> checks = new LinkedHashMap<>();
        // A later check with the same title replaces an earlier one. LinkedHashMap keeps the
        // evaluation order.
        for (Diagnostics.Check check : result.checks()) checks.put(check.title(), check);
        return checks;
    }

    @Test public void moduleLinesGradeTheModuleFeaturesAndRoute() {
        // The module runs 0.7.0 while 0.8.0 is installed and the framework state is STALE, so
        // Module is graded WARN. The feature wear=missing:wearCheck surfaces as "wear check" next
        // to the hook count of 11, and failure=busy becomes the Routing detail.
        Diagnostics.Result result = diagnostics.evaluate(new LinkMonitor.RootOutput(LinkMonitor.Access.GRANTED, List.of(
                "=== settings ===", "bluetooth_on=1",
                "=== encore ===",
                "  Encore version: 0.7.0",
                "  Encore features: route=ok dualMode=ok wear=missing:wearCheck gameVnd=pending",
                "  Encore hooks: active=11 traces=0",
                "  Encore: enabled=true, scheduled=1, executed=1, decision=le, failure=busy")),
                environment(Diagnostics.Lsposed.STALE));
        Map<String, Diagnostics.Check> checks = byTitle(result);
        assertEquals(Diagnostics.Level.WARN, checks.get("Module").level());
        assertEquals("Running 0.7.0, installed 0.8.0", checks.get("Module").detail());
        assertEquals("Missing: wear check, hooks 11", checks.get("Module features").detail());
        assertEquals("busy", checks.get("Routing").detail());

        // A missing route feature is graded FAIL even when LSPosed is up to date and dualMode is
        // only pending.
        Diagnostics.Result unbound = diagnostics.evaluate(new LinkMonitor.RootOutput(LinkMonitor.Access.GRANTED, List.of(
                "=== encore ===", "  Encore features: route=missing:findBrDevice() dualMode=pending")),
                environment(Diagnostics.Lsposed.UP_TO_DATE));
        assertEquals(Diagnostics.Level.FAIL, byTitle(unbound).get("Module features").level());
    }

    @Test public void withoutRootOnlyTheEnvironmentIsChecked() {
        // Root is DENIED and there are no lines, so only environment checks can be made and no
        // files are collected.
        Diagnostics.Result result = diagnostics.evaluate(new LinkMonitor.RootOutput(LinkMonitor.Access.DENIED, List.of()),
                environment(Diagnostics.Lsposed.NO_SERVICE));
        for (Diagnostics.Check check : result.checks()) assertEquals(Diagnostics.Group.ENVIRONMENT, check.group());
        assertEquals(Diagnostics.Level.FAIL, byTitle(result).get("Root").level());
        assertTrue(result.files().isEmpty());
    }

    @Test public void exportRedactsTextAndKeepsBinariesAsTheyAre() throws IOException {
        // A file: section holds text lines, and a b64: section holds base64 spread over several
        // lines. The bad.bin section does not decode.
        Diagnostics.Result result = diagnostics.evaluate(new LinkMonitor.RootOutput(LinkMonitor.Access.GRANTED, List.of(
                "=== file:bluetooth_manager.txt ===", "Active: AA:BB:CC:DD:EE:FF: OPPO Enco X4",
                "=== b64:firmware/fw.bin ===", "QUE6QkI6", "Q0M=",
                "=== b64:firmware/bad.bin ===", "not base64!")),
                environment(Diagnostics.Lsposed.UP_TO_DATE));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // write takes the environment and a link snapshot besides the result, and streams the zip
        // into the given output.
        diagnostics.write(zip, result, environment(Diagnostics.Lsposed.UP_TO_DATE), LinkMonitor.Snapshot.PENDING);

        Map<String, String> entries = new LinkedHashMap<>();
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()));
        for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
            entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.US_ASCII));
        }
        // summary.txt comes first. The section that failed to decode is exported as an .error.txt
        // entry instead of its own name. That entry comes before fw.bin although fw.bin appears
        // first in the output, so entry order does not follow section order.
        assertEquals(List.of("summary.txt", "bluetooth_manager.txt", "firmware/bad.bin.error.txt", "firmware/fw.bin"),
                new ArrayList<>(entries.keySet()));
        // Text entries are redacted: the first four octets of the address, AA:BB:CC:DD, become
        // XX:XX:XX:XX, while EE:FF and the rest of the line stay.
        assertEquals("Active: XX:XX:XX:XX:EE:FF: OPPO Enco X4", entries.get("bluetooth_manager.txt"));
        // Binary entries keep their decoded bytes with no redaction, even where the bytes look
        // like part of an address.
        assertEquals("AA:BB:CC", entries.get("firmware/fw.bin"));
    }
}
