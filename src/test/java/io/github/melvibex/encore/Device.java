/*
 * Prepares the device state that the shell commands run by the tests see. reset wipes the
 * directory named by ENCORE_DEVICE and the one named by the encore.xposed.dir property, then turns
 * Bluetooth and dual mode on through the shell. After that, a test can install a Bluetooth dump
 * resource, edit it in place, or mark root as denied by creating a file. Call reset first, because
 * dump, dumpLine and deny all write into DIR.
 */
package io.github.melvibex.encore;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

/** Puts a device state in place for the root shell stand-ins of stubs/device. */
final class Device {
    /**
     * Read once when the class loads. If ENCORE_DEVICE is unset, getenv returns null, Paths.get
     * throws, and the class fails to initialise.
     */
    static final Path DIR = Paths.get(System.getenv("ENCORE_DEVICE"));

    private Device() {}

    /** Bluetooth on, dual mode on, root granted, no dump, and no module settings. */
    static void reset() throws IOException {
        for (Path dir : new Path[] {DIR, Paths.get(System.getProperty("encore.xposed.dir"))}) {
            if (Files.exists(dir)) {
                try (Stream<Path> files = Files.walk(dir)) {
                    // Reverse order visits each child before its parent, so a directory is already
                    // empty when it is deleted. The walk includes the root directory, so it is
                    // removed too. File.delete reports failure by returning false, so failures
                    // pass silently.
                    files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(java.io.File::delete);
                }
            }
        }
        run("settings put global bluetooth_on 1; setprop persist.sys.bt.leacoexist true");
    }

    static void dump(String resource) throws IOException {
        try (InputStream in = Device.class.getResourceAsStream("/device/" + resource)) {
            // Overwrites any dump left by an earlier call. The name is resolved under /device on
            // the test classpath.
            Files.copy(in, DIR.resolve("bluetooth_manager.txt"), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void dumpLine(String line, String replacement) throws IOException {
        Path dump = DIR.resolve("bluetooth_manager.txt");
        // Replaces every literal occurrence, not just the first. If the line is absent, the file
        // is written back unchanged.
        Files.writeString(dump, Files.readString(dump).replace(line, replacement));
    }

    static void deny() throws IOException {
        // createFile fails if the marker already exists, so deny can be called only once per
        // reset.
        Files.createFile(DIR.resolve("denied"));
    }

    /** Runs a command with the stand-ins on PATH and returns its trimmed output. */
    static String run(String command) throws IOException {
        Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
        try {
            // stderr is merged into this stream. The output is read to the end before waitFor so
            // the child never blocks on a full pipe.
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor();
            return output.trim();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }
}
