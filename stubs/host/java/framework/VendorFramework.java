/*
 * Stand-in for the phone's vendor framework (stubs/host), which no registry serves: writes a copy
 * of Robolectric's android-all jar whose android.bluetooth.BluetoothDevice has the vendor member
 * findBrDevice(), handing on to lsposed.LsposedHost.findBrDevice. Robolectric loads android.*
 * only from that jar, so the build writes it before the tests and points Robolectric at it.
 * Arguments: the android-all jar, then the jar to write; an existing copy is kept.
 */
package framework;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

public final class VendorFramework {
    private static final String DEVICE = "android/bluetooth/BluetoothDevice";

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[1]);
        if (Files.exists(target)) return;
        Files.createDirectories(target.getParent());
        Path partial = target.resolveSibling(target.getFileName() + ".part");
        Files.copy(Paths.get(args[0]), partial, StandardCopyOption.REPLACE_EXISTING);
        try (FileSystem jar = FileSystems.newFileSystem(URI.create("jar:" + partial.toUri()), Map.of())) {
            Path entry = jar.getPath(DEVICE + ".class");
            ClassReader reader = new ClassReader(Files.readAllBytes(entry));
            ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
            reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                @Override public void visitEnd() {
                    MethodVisitor method = cv.visitMethod(Opcodes.ACC_PUBLIC, "findBrDevice",
                            "()L" + DEVICE + ";", null, null);
                    method.visitCode();
                    method.visitVarInsn(Opcodes.ALOAD, 0);
                    method.visitMethodInsn(Opcodes.INVOKESTATIC, "lsposed/LsposedHost", "findBrDevice",
                            "(L" + DEVICE + ";)L" + DEVICE + ";", false);
                    method.visitInsn(Opcodes.ARETURN);
                    method.visitMaxs(0, 0);
                    method.visitEnd();
                    super.visitEnd();
                }
            }, 0);
            Files.write(entry, writer.toByteArray());
        }
        Files.move(partial, target, StandardCopyOption.ATOMIC_MOVE);
    }
}
