/*
 * Stand-in for the LSPosed framework's remote preferences (not served by any registry): one
 * properties file per group, read again whenever another process changed it; listeners in this
 * process hear of every committed key.
 */
package io.github.libxposed.service;

import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RemotePreferences implements SharedPreferences {
    private static final Map<File, RemotePreferences> OPEN = new ConcurrentHashMap<>();
    private final File file;
    private final List<OnSharedPreferenceChangeListener> listeners = new CopyOnWriteArrayList<>();
    private Map<String, Object> values = new HashMap<>();
    private long loaded = -1;

    private RemotePreferences(File file) {
        this.file = file;
    }

    /** The one instance for a file, so that every reader in this process shares its listeners. */
    public static RemotePreferences of(File file) {
        return OPEN.computeIfAbsent(file.getAbsoluteFile(), RemotePreferences::new);
    }

    /** Forgets the open files with their listeners, as the end of a process does. */
    public static void closeAll() {
        OPEN.clear();
    }

    private synchronized Map<String, Object> values() {
        if (file.lastModified() != loaded) {
            Map<String, Object> read = new HashMap<>();
            Properties properties = new Properties();
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    properties.load(in);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            for (String key : properties.stringPropertyNames()) {
                String value = properties.getProperty(key);
                String text = value.substring(2);
                switch (value.charAt(0)) {
                    case 'b': read.put(key, Boolean.parseBoolean(text)); break;
                    case 'i': read.put(key, Integer.parseInt(text)); break;
                    case 'l': read.put(key, Long.parseLong(text)); break;
                    case 'f': read.put(key, Float.parseFloat(text)); break;
                    default: read.put(key, text);
                }
            }
            values = read;
            loaded = file.lastModified();
        }
        return values;
    }

    private Object get(String key, Object fallback) {
        Object value = values().get(key);
        return value == null ? fallback : value;
    }

    @Override public Map<String, ?> getAll() { return new HashMap<>(values()); }
    @Override public String getString(String key, String fallback) { return (String) get(key, fallback); }
    /**
     * Every key gives the fallback in this stub, even one that was committed, whereas Android's
     * SharedPreferences returns the stored set; putStringSet below throws instead of storing one.
     */
    @Override public Set<String> getStringSet(String key, Set<String> fallback) { return fallback; }
    @Override public int getInt(String key, int fallback) { return (Integer) get(key, fallback); }
    @Override public long getLong(String key, long fallback) { return (Long) get(key, fallback); }
    @Override public float getFloat(String key, float fallback) { return (Float) get(key, fallback); }
    @Override public boolean getBoolean(String key, boolean fallback) { return (Boolean) get(key, fallback); }
    @Override public boolean contains(String key) { return values().containsKey(key); }

    @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        listeners.add(listener);
    }

    @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        listeners.remove(listener);
    }

    @Override public Editor edit() {
        return new Editor() {
            private final Map<String, Object> changes = new LinkedHashMap<>();
            private boolean clear;

            @Override public Editor putString(String key, String value) { changes.put(key, value); return this; }
            @Override public Editor putStringSet(String key, Set<String> value) { throw new UnsupportedOperationException(); }
            @Override public Editor putInt(String key, int value) { changes.put(key, value); return this; }
            @Override public Editor putLong(String key, long value) { changes.put(key, value); return this; }
            @Override public Editor putFloat(String key, float value) { changes.put(key, value); return this; }
            @Override public Editor putBoolean(String key, boolean value) { changes.put(key, value); return this; }
            @Override public Editor remove(String key) { changes.put(key, null); return this; }
            @Override public Editor clear() { clear = true; return this; }
            // apply() here writes the file and calls the listeners before it returns, unlike
            // Android's apply(), which updates memory at once and writes to disk in the
            // background.
            @Override public void apply() { commit(); }

            @Override public boolean commit() {
                List<String> changed = new ArrayList<>();
                synchronized (RemotePreferences.this) {
                    Map<String, Object> next = clear ? new HashMap<>() : new HashMap<>(values());
                    Properties properties = new Properties();
                    for (Map.Entry<String, Object> change : changes.entrySet()) {
                        if (change.getValue() == null) next.remove(change.getKey());
                        else next.put(change.getKey(), change.getValue());
                        changed.add(change.getKey());
                    }
                    for (Map.Entry<String, Object> entry : next.entrySet()) {
                        Object value = entry.getValue();
                        char type = value instanceof Boolean ? 'b' : value instanceof Integer ? 'i'
                                : value instanceof Long ? 'l' : value instanceof Float ? 'f' : 's';
                        properties.setProperty(entry.getKey(), type + ":" + value);
                    }
                    file.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(file)) {
                        properties.store(out, null);
                    } catch (IOException e) {
                        return false;
                    }
                    values = next;
                    loaded = file.lastModified();
                }
                for (String key : changed) {
                    for (OnSharedPreferenceChangeListener listener : listeners) {
                        // Listeners run on the thread that committed, while Android's
                        // SharedPreferences calls them on the main thread.
                        listener.onSharedPreferenceChanged(RemotePreferences.this, key);
                    }
                }
                return true;
            }
        };
    }
}
