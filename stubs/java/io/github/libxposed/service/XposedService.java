/*
 * Stand-in for the LSPosed framework's libxposed service (not served by any registry): the
 * framework's side as the module's own app sees it. Remote preferences are files in the
 * framework directory, shared with the module's stand-in host; the scope is the module's static
 * META-INF/xposed/scope.list.
 */
package io.github.libxposed.service;

import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class XposedService {
    private final File dir;

    XposedService(File dir) {
        this.dir = dir;
    }

    public int getApiVersion() {
        return 100;
    }

    public List<String> getScope() {
        List<String> scope = new ArrayList<>();
        try (InputStream in = XposedService.class.getClassLoader()
                .getResourceAsStream("META-INF/xposed/scope.list")) {
            if (in != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                for (String line; (line = reader.readLine()) != null; ) {
                    if (!line.isBlank()) scope.add(line.trim());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return scope;
    }

    public SharedPreferences getRemotePreferences(String group) {
        return RemotePreferences.of(new File(dir, group + ".properties"));
    }
}
