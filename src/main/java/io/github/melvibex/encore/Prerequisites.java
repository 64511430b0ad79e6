/*
 * Converts one LinkMonitor.Requirements snapshot into an ordered list of Diagnostics.Check entries
 * in the PREREQUISITES group, each with a level, localized text, an optional hint and an optional
 * Fix. evaluate walks the requirements in a fixed order and returns early when there is no
 * dual-mode property, the module has not reported, or no device is found, so later checks appear
 * only once those hold. unmet then keeps the FAIL entries, and fixLabel gives each Fix its button
 * label.
 */
package io.github.melvibex.encore;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

// Turns the requirements reported by LinkMonitor into prerequisite checks.
final class Prerequisites {
    /**
     * The remedy offered with a check; fixLabel's switch expression must name every constant, so a
     * new one will not compile until it gets a label there.
     */
    enum Fix {
        ENABLE_DUAL_MODE,
        POWER_SAVER,
        ENABLE_PREFERENCE,
        INSTALL_APP,
        BLUETOOTH_SETTINGS,
        RECONNECT,
        RESTART_SCOPE,
    }

    private Prerequisites() {}

    static List<Diagnostics.Check> evaluate(Context context, LinkMonitor.Requirements requirements) {
        List<Diagnostics.Check> checks = new ArrayList<>();
        String property = requirements.dualModeProperty();
        // With no dual-mode property the list stays empty, so not even the power-saver check is
        // added.
        if (property == null) return checks;
        // Only the exact string "true" counts as on; "1", "TRUE" or an empty value take the FAIL
        // branch.
        if (!"true".equals(property)) {
            checks.add(check(context, Diagnostics.Level.FAIL, R.string.req_dual_mode,
                    R.string.req_dual_mode_off, R.string.req_dual_mode_hint, Fix.ENABLE_DUAL_MODE));
        } else if (requirements.reported() && !requirements.flag("feature")) {
            checks.add(check(context, Diagnostics.Level.FAIL, R.string.req_dual_mode,
                    R.string.req_dual_mode_pending, R.string.req_restart_hint, Fix.RESTART_SCOPE));
        } else {
            checks.add(check(context, Diagnostics.Level.OK, R.string.req_dual_mode,
                    R.string.diag_on, 0, null));
        }

        // Either signal alone marks power saver on; "1".equals keeps a null setting from throwing.
        boolean powerSave = "1".equals(requirements.powerSaver())
                || requirements.flag("powerSave");
        checks.add(powerSave
                ? check(context, Diagnostics.Level.FAIL, R.string.diag_power_saver,
                R.string.diag_power_saver_on, R.string.req_power_saver_hint, Fix.POWER_SAVER)
                : check(context, Diagnostics.Level.OK, R.string.diag_power_saver,
                R.string.diag_off, 0, null));

        // Without a module report one INFO entry is added and evaluation stops, so the whitelist,
        // device, profile and LE checks are skipped.
        if (!requirements.reported()) {
            String moduleState = requirements.module().get("state");
            // A null or any other state counts as missing and is offered a scope restart.
            boolean unsupported = "unsupported".equals(moduleState)
                    || "error".equals(moduleState);
            checks.add(unsupported
                    ? check(context, Diagnostics.Level.INFO, R.string.req_module,
                    R.string.req_module_unsupported, 0, null)
                    : check(context, Diagnostics.Level.INFO, R.string.req_module,
                    R.string.req_module_missing, R.string.req_restart_hint, Fix.RESTART_SCOPE));
            return checks;
        }

        if (requirements.flag("lowLatency")) {
            // Built directly because its detail is a computed list of app names rather than a
            // string resource.
            checks.add(new Diagnostics.Check(Diagnostics.Group.PREREQUISITES, Diagnostics.Level.OK,
                    context.getString(R.string.req_whitelist),
                    appLabels(context, requirements.apps()), null, null));
        } else if (requirements.flag("whitelistBypass")) {
            checks.add(check(context, Diagnostics.Level.OK, R.string.req_whitelist,
                    R.string.req_whitelist_bypassed, 0, null));
        } else {
            checks.add(check(context, Diagnostics.Level.FAIL, R.string.req_whitelist,
                    R.string.req_whitelist_none, R.string.req_whitelist_hint, Fix.INSTALL_APP));
        }

        // Any value other than "found", null included, fails and stops evaluation, so dual
        // support, preference, profile and LE checks are omitted.
        if (!"found".equals(requirements.module().get("device"))) {
            checks.add(check(context, Diagnostics.Level.FAIL, R.string.diag_x4,
                    R.string.req_device_none, R.string.req_device_hint, Fix.BLUETOOTH_SETTINGS));
            return checks;
        }

        // Unlike the device check, a missing "dual" flag adds a FAIL but evaluation continues.
        if (!requirements.flag("dual")) {
            checks.add(check(context, Diagnostics.Level.FAIL, R.string.req_dual_support,
                    R.string.req_dual_support_no, R.string.req_reconnect_hint, Fix.RECONNECT));
        }

        boolean preference = requirements.flag("pref");
        String prefKey = requirements.module().get("prefKey");
        // A failing preference offers ENABLE_PREFERENCE only when the reported key passes
        // validPreferenceKey; otherwise it points to Bluetooth settings.
        checks.add(preference
                ? check(context, Diagnostics.Level.OK, R.string.req_preference, R.string.diag_on, 0, null)
                : check(context, Diagnostics.Level.FAIL, R.string.req_preference,
                R.string.req_preference_off, R.string.req_preference_hint,
                validPreferenceKey(prefKey) ? Fix.ENABLE_PREFERENCE : Fix.BLUETOOTH_SETTINGS));

        int hfp = requirements.number("hfp");
        int a2dp = requirements.number("a2dp");
        // Zero in either profile fails and only both at exactly 100 pass; any other mix, such as
        // hfp 100 with a2dp 50, is a WARN.
        if (hfp == 0 || a2dp == 0) {
            checks.add(check(context, Diagnostics.Level.FAIL, R.string.req_profiles,
                    R.string.req_profiles_off, R.string.req_profiles_hint, Fix.BLUETOOTH_SETTINGS));
        } else if (hfp == 100 && a2dp == 100) {
            checks.add(check(context, Diagnostics.Level.OK, R.string.req_profiles,
                    R.string.req_profiles_on, 0, null));
        } else {
            checks.add(check(context, Diagnostics.Level.WARN, R.string.req_profiles,
                    R.string.req_profiles_unknown, R.string.req_profiles_hint, Fix.BLUETOOTH_SETTINGS));
        }

        int le = requirements.number("le");
        // A positive count is OK, a negative one means unavailable, and zero is a WARN whose fix
        // depends on the "needed" flag.
        if (le > 0) {
            // Built directly so the count fills the format argument of req_le_connected; e.g. le 2
            // passes 2.
            checks.add(new Diagnostics.Check(Diagnostics.Group.PREREQUISITES,
                    Diagnostics.Level.OK, context.getString(R.string.req_le),
                    context.getString(R.string.req_le_connected, le), null, null));
        } else if (le < 0) {
            checks.add(check(context, Diagnostics.Level.INFO, R.string.req_le,
                    R.string.req_unavailable, 0, null));
        } else if (requirements.flag("needed")) {
            checks.add(check(context, Diagnostics.Level.WARN, R.string.req_le,
                    R.string.req_le_waiting, R.string.req_reconnect_hint, Fix.RECONNECT));
        } else {
            checks.add(check(context, Diagnostics.Level.WARN, R.string.req_le,
                    R.string.req_le_not_needed, 0, null));
        }
        return checks;
    }

    static boolean validPreferenceKey(String key) {
        // String.matches needs the whole key to match: the fixed prefix plus exactly 64 lowercase
        // hex digits, so uppercase hex or any suffix fails, and null returns false.
        return key != null && key.matches(RouteSettings.PREFERENCE_KEY_PATTERN);
    }

    /**
     * Keeps FAIL checks in their original order; WARN and INFO entries never count as unmet.
     */
    static List<Diagnostics.Check> unmet(List<Diagnostics.Check> checks) {
        List<Diagnostics.Check> result = new ArrayList<>();
        for (Diagnostics.Check check : checks) {
            if (check.level() == Diagnostics.Level.FAIL) result.add(check);
        }
        return result;
    }

    /**
     * Switching on a null Fix throws NullPointerException, and OK checks carry null, so pass only
     * a non-null fix.
     */
    static int fixLabel(Fix fix) {
        return switch (fix) {
            case ENABLE_DUAL_MODE -> R.string.fix_dual_mode;
            case POWER_SAVER -> R.string.fix_power_saver;
            case ENABLE_PREFERENCE -> R.string.fix_preference;
            case INSTALL_APP -> R.string.fix_install;
            case BLUETOOTH_SETTINGS -> R.string.bluetooth_settings;
            case RECONNECT -> R.string.reconnect_x4;
            case RESTART_SCOPE -> R.string.restart_scope;
        };
    }

    private static String appLabels(Context context, List<String> packages) {
        // An empty package list still yields a generic detail rather than an empty string.
        if (packages.isEmpty()) return context.getString(R.string.req_whitelist_present);
        PackageManager packageManager = context.getPackageManager();
        List<String> labels = new ArrayList<>();
        for (String packageName : packages) {
            try {
                labels.add(packageManager.getApplicationLabel(
                        packageManager.getApplicationInfo(packageName, 0)).toString());
            } catch (PackageManager.NameNotFoundException ignored) {
                // A package that is not installed shows its package name, so each package yields
                // one item, joined in list order.
                labels.add(packageName);
            }
        }
        return String.join("、", labels);
    }

    private static Diagnostics.Check check(Context context, Diagnostics.Level level,
                                           int title, int detail, int hint, Fix fix) {
        // A hint id of 0 means no hint and becomes null; fix is null on every OK check.
        return new Diagnostics.Check(Diagnostics.Group.PREREQUISITES, level,
                context.getString(title), context.getString(detail),
                hint == 0 ? null : context.getString(hint), fix);
    }
}
