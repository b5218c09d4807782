import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build tool: Maven puts no AAR on a class path, so this copies the classes of each AAR
 * (its classes.jar and libs/*.jar) into a class folder.
 * Arguments: compile-list test-list classes-dir test-classes-dir; each list is the
 * path-separated output of dependency:build-classpath. AARs only in the test list go to the
 * test classes. The first copy of a class wins; manifests are skipped.
 */
public class AarClasses {
    public static void main(String[] args) throws IOException {
        Set<String> compile = read(Paths.get(args[0]));
        Set<String> test = read(Paths.get(args[1]));
        // An AAR on both lists goes only to the compile classes.
        test.removeAll(compile);
        copy(compile, Paths.get(args[2]));
        copy(test, Paths.get(args[3]));
    }

    private static Set<String> read(Path list) throws IOException {
        Set<String> paths = new HashSet<>();
        // Trimming drops the trailing newline; an empty list file yields one empty string, which
        // is skipped.
        for (String p : Files.readString(list).trim().split(java.io.File.pathSeparator)) {
            if (!p.isEmpty()) paths.add(p);
        }
        return paths;
    }

    private static void copy(Set<String> aars, Path out) throws IOException {
        for (String aar : aars) {
            try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(Paths.get(aar)))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        copyJar(zip, out);
                    }
                }
            }
        }
    }

    private static void copyJar(InputStream in, Path out) throws IOException {
        // Left unclosed on purpose, since closing it would also close the AAR stream it reads
        // from.
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
            Path target = out.resolve(e.getName());
            // The first copy of a class wins, and later duplicates are skipped.
            if (Files.exists(target)) continue;
            Files.createDirectories(target.getParent());
            // Reads to the end of the current jar entry only.
            Files.copy(jar, target);
        }
    }
}
