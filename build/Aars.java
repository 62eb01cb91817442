/*
 * Builds the classes and R sources the tests compile against, from the AARs that Maven collected.
 * main unpacks every AAR in the main dir first: its jars go into the classes dir and its res files
 * into aar-res/<aar name>. Only after unpacking does it know which AARs have resources, and each
 * of those adds an -S overlay and its package to the aapt command. Test AARs that are not also
 * main AARs only add classes. aapt then runs once for the app's and the libraries' R classes and
 * the resources apk, and its exit status decides whether the step fails.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step: unpacks the classes of the AARs Maven collected (the test-only ones for the tests),
 * then runs aapt for the R classes of the app and of each library with resources, and for the
 * resources apk that Robolectric reads.
 * Arguments: aar dir, test aar dir, classes dir, test classes dir, R source dir, resources apk.
 */
public class Aars {

    /**
     * Takes the first package="..." attribute found anywhere in the manifest text.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path aars = Paths.get(args[0]);
        Path testAars = Paths.get(args[1]);
        // The resources are kept beside the aar dir; for example, x/aars puts them under
        // x/aar-res.
        Path resRoot = aars.resolveSibling("aar-res");
        // A TreeSet lists the names in sorted order, so the -S overlays come in the same order on
        // every run.
        Set<String> mainNames = names(aars);
        Set<String> packages = new TreeSet<>();
        // The -m flag puts R.java under the package path inside the -J dir, and --auto-add-overlay
        // lets the library -S dirs add resources that the app's own res does not have.
        List<String> aapt = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res", "-A", "src/main/assets",
                "-I", "/usr/share/android-framework-res/framework-res.apk"));

        for (String name : mainNames) {
            Path res = resRoot.resolve(name);
            // Resource entries keep their "res/" prefix, so they land in aar-res/<name>/res, which
            // is the dir tested next.
            String pkg = unpack(aars.resolve(name), Paths.get(args[2]), res);
            if (Files.isDirectory(res.resolve("res"))) {
                aapt.add("-S");
                aapt.add(res.resolve("res").toString());
                packages.add(pkg);
            }
        }
        for (String name : names(testAars)) {
            // An AAR that is in both sets already had its classes unpacked into the main classes
            // dir. A null res dir copies no resources, and the returned package is not used.
            if (!mainNames.contains(name)) {
                unpack(testAars.resolve(name), Paths.get(args[3]), null);
            }
        }

        Files.createDirectories(Paths.get(args[4]));
        // Library packages are joined with ':', for example "a.b:c.d", so that aapt also writes an
        // R class for each of them.
        aapt.addAll(Arrays.asList("-J", args[4], "-F", args[5], "--extra-packages", String.join(":", packages)));
        // inheritIO shows aapt's own messages in the build log, and any nonzero exit stops the
        // build.
        Process process = new ProcessBuilder(aapt).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
    }

    private static Set<String> names(Path dir) throws IOException {
        Set<String> names = new TreeSet<>();
        // A missing dir gives an empty set, so a build with no test AARs still works.
        if (Files.isDirectory(dir)) {
            try (java.util.stream.Stream<Path> files = Files.list(dir)) {
                files.forEach(f -> names.add(f.getFileName().toString()));
            }
        }
        return names;
    }

    /**
     * Extracts the AAR's jars into classes and, with a res dir given, its resources there.
     * Returns the package its manifest names.
     */
    private static String unpack(Path aar, Path classes, Path resDir) throws IOException {
        String pkg = null;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) {
                String name = entry.getName();
                if (entry.isDirectory()) {
                    continue;
                }
                try (InputStream in = zip.getInputStream(entry)) {
                    // classes.jar and every jar under libs/ go into the same classes dir. A later
                    // file with the same path replaces an earlier one, because newOutputStream
                    // truncates by default.
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        unjar(in, classes);
                    } else if (name.equals("AndroidManifest.xml")) {
                        Matcher m = PACKAGE.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        // pkg stays null when the manifest has no package attribute.
                        pkg = m.find() ? m.group(1) : null;
                    } else if (resDir != null && name.startsWith("res/")) {
                        copy(in, resDir.resolve(name));
                    }
                }
            }
        }
        return pkg;
    }

    private static void unjar(InputStream jar, Path classes) throws IOException {
        // Reads the nested jar straight from the AAR's stream, without writing the jar itself to
        // disk.
        ZipInputStream in = new ZipInputStream(jar);
        for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
            // META-INF entries are skipped, so the jars' manifests and signature files are not
            // copied into the classes dir.
            if (!entry.isDirectory() && !entry.getName().startsWith("META-INF/")) {
                copy(in, classes.resolve(entry.getName()));
            }
        }
    }

    private static void copy(InputStream in, Path target) throws IOException {
        // Creates the package dirs that class paths such as a/b/C.class need.
        Files.createDirectories(target.getParent());
        try (OutputStream out = Files.newOutputStream(target)) {
            // On a ZipInputStream, transferTo stops at the end of the current entry, so each call
            // copies exactly one file.
            in.transferTo(out);
        }
    }
}
