/*
 * Tests Prerequisites.evaluate under Robolectric. Each case builds a LinkMonitor.Requirements from
 * a dual-mode value, "0", a module status map and an empty list, runs the checks against the test
 * application, and flattens every Diagnostics.Check into a "level title fix" string. The first
 * test expects no checks for a null dual-mode value and three rows when the module state is
 * "unsupported". It also expects a fourth row pointing to Bluetooth settings when the module
 * reports no device. The second test checks the fixes for a map with a found device and a false
 * preference, then again with the preference key upper-cased.
 */
package io.github.melvibex.encore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PrerequisitesTest {
    /**
     * The prefix is followed by 64 lowercase hex digits, sixteen repeated four times; the second
     * test also passes the upper-case form, which changes the fourth row.
     */
    private static final String KEY = "oplus_lea_dual_connection_preference_" + "0123456789abcdef".repeat(4);

    private static List<String> evaluate(String dualMode, Map<String, String> module) {
        Context context = RuntimeEnvironment.getApplication();
        List<String> rows = new ArrayList<>();
        for (Diagnostics.Check check : Prerequisites.evaluate(context,
                new LinkMonitor.Requirements(dualMode, "0", module, List.of()))) {
            // String concatenation turns a null fix into the word null, which is what the expected
            // OK and INFO rows contain.
            rows.add(check.level() + " " + check.title() + " " + check.fix());
        }
        return rows;
    }

    @Test public void evaluationStopsAtABlockingRequirement() {
        assertTrue(evaluate(null, Map.of()).isEmpty());
        assertEquals(List.of("OK Dual mode null", "OK Power saver null", "INFO Module null"),
                evaluate("true", Map.of("state", "unsupported")));
        List<String> noDevice = evaluate("true", Map.of("state", "ok", "feature", "true",
                "whitelistBypass", "true"));
        assertEquals(4, noDevice.size());
        assertTrue(noDevice.get(3), noDevice.get(3).endsWith("BLUETOOTH_SETTINGS"));
    }

    @Test public void fixesFollowThePreferenceKeyAndProfileLevels() {
        // Copied into a HashMap because Map.of is immutable and prefKey is replaced further down.
        Map<String, String> module = new HashMap<>(Map.of("state", "ok", "feature", "true",
                "device", "found", "dual", "true", "pref", "false", "prefKey", KEY,
                "hfp", "100", "a2dp", "50", "le", "0", "needed", "true"));
        List<String> rows = evaluate("true", module);
        assertEquals("FAIL Low latency app INSTALL_APP", rows.get(2));
        assertTrue(rows.get(3), rows.get(3).startsWith("FAIL") && rows.get(3).endsWith("ENABLE_PREFERENCE"));
        assertTrue(rows.get(4), rows.get(4).startsWith("WARN") && rows.get(4).endsWith("BLUETOOTH_SETTINGS"));
        assertTrue(rows.get(5), rows.get(5).startsWith("WARN") && rows.get(5).endsWith("RECONNECT"));

        module.put("prefKey", KEY.toUpperCase(Locale.ROOT));
        assertTrue(evaluate("true", module).get(3).endsWith("BLUETOOTH_SETTINGS"));
        // With the upper-cased key, exactly two of the checks count as unmet.
        assertEquals(2, Prerequisites.unmet(Prerequisites.evaluate(RuntimeEnvironment.getApplication(),
                new LinkMonitor.Requirements("true", "0", module, List.of()))).size());
    }
}
