// Build step run by Maven (exec-maven-plugin, Java's single-file launcher): unpacks the AAR
// dependencies, merges their resources and assets, and runs Debian's aapt to make R and the
// compiled resource package that Robolectric loads.
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AarTool {
    private static final Path FRAMEWORK_RES = Paths.get("/usr/share/android-framework-res/framework-res.apk");
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        Path target = base.resolve("target");
        if (!Files.exists(FRAMEWORK_RES)) {
            fail(FRAMEWORK_RES + " is missing: apt-get install android-framework-res");
        }
        Set<String> compileAars = readPaths(target.resolve("aar-compile.txt"));
        Set<String> testAars = readPaths(target.resolve("aar-test.txt"));
        testAars.removeAll(compileAars);

        Path assets = target.resolve("aar/assets");
        Files.createDirectories(assets);
        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        for (String aar : compileAars) {
            Path dir = unzip(Paths.get(aar), target.resolve("aar").resolve(Paths.get(aar).getFileName().toString()));
            extractJars(dir, target.resolve("classes"));
            Path res = dir.resolve("res");
            if (Files.isDirectory(res) && Files.list(res).findAny().isPresent()) {
                resDirs.add(res.toString());
            }
            if (Files.isDirectory(dir.resolve("assets"))) {
                copyTree(dir.resolve("assets"), assets);
            }
            Path rTxt = dir.resolve("R.txt");
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                Matcher m = PACKAGE.matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) {
                    packages.add(m.group(1));
                }
            }
        }
        for (String aar : testAars) {
            Path dir = unzip(Paths.get(aar), target.resolve("aar-test").resolve(Paths.get(aar).getFileName().toString()));
            extractJars(dir, target.resolve("test-classes"));
        }

        Path gen = target.resolve("generated-sources/aapt");
        Files.createDirectories(gen);
        Path apk = target.resolve("resources.ap_");
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (String res : resDirs) {
            cmd.add("-S");
            cmd.add(res);
        }
        cmd.addAll(List.of("-A", assets.toString(), "-I", FRAMEWORK_RES.toString(),
                "-J", gen.toString(), "-F", apk.toString(),
                "--extra-packages", String.join(":", packages)));
        int rc;
        try {
            rc = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        } catch (IOException e) {
            rc = -1;
            fail("aapt could not be run (" + e.getMessage() + "): apt-get install aapt");
        }
        if (rc != 0) {
            fail("aapt failed with exit code " + rc);
        }

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + apk + "\n"
                + "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n");
    }

    private static Set<String> readPaths(Path file) throws IOException {
        Set<String> paths = new LinkedHashSet<>();
        for (String p : Files.readString(file).trim().split(java.io.File.pathSeparator)) {
            if (p.endsWith(".aar")) {
                paths.add(p);
            }
        }
        return paths;
    }

    private static Path unzip(Path archive, Path dir) throws IOException {
        try (InputStream in = Files.newInputStream(archive)) {
            unzip(in, dir, false);
        }
        return dir;
    }

    private static void unzip(InputStream in, Path dir, boolean classesOnly) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            String name = e.getName();
            if (e.isDirectory() || (classesOnly && (name.startsWith("META-INF/") || name.equals("module-info.class")))) {
                continue;
            }
            Path out = dir.resolve(name).normalize();
            if (!out.startsWith(dir)) {
                continue;
            }
            Files.createDirectories(out.getParent());
            Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void extractJars(Path aarDir, Path classes) throws IOException {
        List<Path> jars = new ArrayList<>();
        jars.add(aarDir.resolve("classes.jar"));
        if (Files.isDirectory(aarDir.resolve("libs"))) {
            try (var libs = Files.list(aarDir.resolve("libs"))) {
                libs.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
            }
        }
        for (Path jar : jars) {
            if (Files.exists(jar)) {
                try (InputStream in = Files.newInputStream(jar)) {
                    unzip(in, classes, true);
                }
            }
        }
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (var files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(p)) {
                    Path out = to.resolve(from.relativize(p).toString());
                    Files.createDirectories(out.getParent());
                    Files.copy(p, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void fail(String message) {
        System.err.println("AarTool: " + message);
        System.exit(1);
    }
}
