/*
 * Constant strings and defaults shared across the app: preference names, scene values, package
 * names, a settings content URI, a key pattern and system property keys.
 */
package io.github.melvibex.encore;

/** Shared preference names, package names, settings URIs and system property keys. */
final class RouteSettings {
    static final String FILE = "route";
    static final String ROUTE_ENABLED = "route_enabled";
    static final String SCENE_LOCK = "scene_lock";
    static final boolean DEFAULT_ROUTE_ENABLED = true;
    static final String SCENE_GAME = "game", SCENE_FOLLOW = "follow";
    static final String RECONNECT_REQUEST = "reconnect_request", GAME_VND = "game_vnd";
    static final String LE_ONLY_THIRD_PARTY = "le_only_third_party";
    static final String WHITELIST_APP = "com.superpowered.superpoweredlatency";
    static final String BLUETOOTH_PACKAGE = "com.android.bluetooth";
    static final String PREFERENCE_URI = "content://com.oplus.appplatform.settings/global";
    /**
     * Matches the fixed prefix followed by exactly 64 lowercase hex characters, so uppercase hex
     * digits do not match.
     */
    static final String PREFERENCE_KEY_PATTERN = "oplus_lea_dual_connection_preference_[0-9a-f]{64}";
    static final String DUAL_MODE_PROPERTY = "persist.sys.bt.leacoexist";
    static final String COEXIST_PROPERTY = "persist.sys.bt.coexist_optimization";
    static final boolean DEBUG_BUILD = false;

    /**
     * The private constructor blocks instantiation, leaving only the static fields for use.
     */
    private RouteSettings() {}
}
