/*
 * Turns the AAR files copied into target/aar into plain build inputs, then runs aapt once. main
 * lists the main and test AARs, and unpack streams each archive: jars go through extractJar into a
 * class folder, res files go into a folder per AAR, and the manifest package goes into a shared
 * set. main then builds one aapt command from the collected res folders and packages. Main AARs
 * are unpacked first, so a test AAR with the same file name is skipped.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step (run by exec-maven-plugin from the project root): Maven puts no AAR on a class path, so this
 * unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test}: their classes.jar and
 * libs/*.jar go to target/classes (test-only AARs to target/test-classes), their res folders to
 * target/aar-res. Then Debian's aapt makes R.java for the app and every AAR package, and the resources
 * APK that Robolectric loads. Argument: the framework-res.apk to link against.
 */
public class PrepareAars {
    /**
     * Finds the first package attribute in an AAR's text manifest; group 1 is the package name.
     */
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path target = Path.of("target");
        Path classes = target.resolve("classes");
        Path testClasses = target.resolve("test-classes");
        Path resRoot = target.resolve("aar-res");
        // Insertion-ordered and without duplicates, so two AARs naming the same package give one
        // entry in --extra-packages.
        Set<String> packages = new LinkedHashSet<>();
        List<String> resDirs = new ArrayList<>();

        File[] mainAars = aars(target.resolve("aar/main"));
        Set<String> mainNames = new LinkedHashSet<>();
        for (File aar : mainAars) {
            mainNames.add(aar.getName());
            // Each AAR gets its own res folder, such as target/aar-res/foo.aar, so same-named
            // resource files in two AARs never overwrite each other.
            unpack(aar, classes, resRoot.resolve(aar.getName()), packages, resDirs);
        }
        for (File aar : aars(target.resolve("aar/test"))) {
            if (!mainNames.contains(aar.getName())) {
                // With a null res folder, package set and res list, unpack copies only jars, so
                // test AARs add no resources or R classes.
                unpack(aar, testClasses, null, null, null);
            }
        }
        // The app's R class comes from the -M manifest, so its package is dropped from the extra
        // list.
        packages.remove("id.pribeza.android");

        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        // -m writes R.java under package folders below -J, -I links against args[0] (a missing
        // argument throws), and -F writes the resources APK. The app's res folder is the first -S.
        List<String> command = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", args[0], "-J", rDir.toString(),
                "-F", target.resolve("resources.ap_").toString(), "-S", "src/main/res"));
        for (String dir : resDirs) {
            command.add("-S");
            command.add(dir);
        }
        command.add("--extra-packages");
        command.add(String.join(":", packages));
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        // waitFor blocks until aapt ends; a non-zero exit throws, so the build step fails.
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }
    }

    private static File[] aars(Path dir) {
        // listFiles returns null when the folder is missing, for example when no test AARs were
        // copied; that case becomes an empty array.
        File[] files = dir.toFile().listFiles((d, name) -> name.endsWith(".aar"));
        if (files == null) {
            return new File[0];
        }
        // Sorting by path gives the same -S order and the same overwrite order on every run.
        Arrays.sort(files);
        return files;
    }

    private static void unpack(File aar, Path classesOut, Path resOut, Set<String> packages, List<String> resDirs)
            throws IOException {
        // Set only after a res entry is written, which needs a non-null resOut, so resDirs is
        // never touched for test AARs.
        boolean hasRes = false;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(aar.toPath()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String name = entry.getName();
                if (entry.isDirectory()) {
                    continue;
                }
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    // The outer stream is positioned at this entry's data, so the nested jar is
                    // read straight from it.
                    extractJar(zip, classesOut);
                } else if (resOut != null && name.startsWith("res/")) {
                    Path file = resOut.resolve(name);
                    Files.createDirectories(file.getParent());
                    Files.copy(zip, file, StandardCopyOption.REPLACE_EXISTING);
                    hasRes = true;
                } else if (packages != null && name.equals("AndroidManifest.xml")) {
                    // AAR manifests are plain XML text, so a regex over the bytes finds the
                    // package.
                    Matcher m = PACKAGE.matcher(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                    if (m.find()) {
                        packages.add(m.group(1));
                    }
                }
            }
        }
        if (hasRes) {
            // Entry names keep their res/ prefix, so the folder aapt needs is resOut/res.
            resDirs.add(resOut.resolve("res").toString());
        }
    }

    private static void extractJar(InputStream in, Path out) throws IOException {
        // Left open on purpose: closing it would close the AAR stream that unpack keeps reading.
        ZipInputStream jar = new ZipInputStream(in);
        for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
            String name = entry.getName();
            // Per-jar metadata rather than classes; each jar's copy would overwrite the previous
            // one in the merged folder.
            if (entry.isDirectory() || name.equals("META-INF/MANIFEST.MF") || name.endsWith(".kotlin_module")
                    || name.endsWith("module-info.class")) {
                continue;
            }
            Path file = out.resolve(name);
            Files.createDirectories(file.getParent());
            Files.copy(jar, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
