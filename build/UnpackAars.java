/*
 * Copies compiled classes out of Android library archives so that a plain class path can use them.
 * Arguments are read in pairs. For each pair, the .aar files in the first folder are opened. Every
 * inner jar that is either the top-level classes.jar or a .jar under libs/ is streamed into
 * unpack, which writes its .class entries below the second folder and keeps their package paths. A
 * class written later overwrites one of the same name written earlier.
 */
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step: Maven puts no AAR on a class path, so the classes of each AAR in a folder (its
 * classes.jar and libs/*.jar) are unpacked into a class folder. Arguments: pairs of AAR folder and
 * class folder.
 */
public class UnpackAars {
    public static void main(String[] args) throws Exception {
        // A trailing unpaired argument is ignored: with three arguments only i = 0 runs, since 2 +
        // 1 < 3 fails.
        for (int i = 0; i + 1 < args.length; i += 2) {
            File[] aars = new File(args[i]).listFiles((dir, name) -> name.endsWith(".aar"));
            // listFiles gives null when the folder is missing or is not a directory, and that pair
            // is then skipped.
            if (aars == null) continue;
            Path out = Path.of(args[i + 1]);
            for (File aar : aars) {
                try (ZipFile zip = new ZipFile(aar)) {
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry jar = entries.nextElement();
                        String name = jar.getName();
                        if (name.equals("classes.jar") || name.startsWith("libs/") && name.endsWith(".jar"))
                            unpack(zip.getInputStream(jar), out);
                    }
                }
            }
        }
    }

    static void unpack(InputStream jar, Path out) throws Exception {
        try (ZipInputStream in = new ZipInputStream(jar)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || !e.getName().endsWith(".class")) continue;
                Path target = out.resolve(e.getName()).normalize();
                // Package folders are created from each class path, so the output folder may start
                // empty or absent.
                Files.createDirectories(target.getParent());
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
