// The build's Android step, run by exec-maven-plugin in generate-sources:
//   java build/Prep.java <basedir> <targetDir> <left-out sources, comma separated>
// 1. mirrors src/main/java (less the left-out files) and the Firebase stand-in into target/mirror,
//    the one source root both compilers read;
// 2. unpacks each AAR that Maven resolved (target/aars.txt): classes.jar and libs/*.jar into
//    target/classes (test-only AARs into target/test-classes), res/, R.txt and the package name;
// 3. runs Debian's aapt v1 over the app's and the libraries' resources: the app's R and
//    target/resources.ap_;
// 4. writes each library package's R from its R.txt with the app's ids;
// 5. writes Robolectric's test_config.properties.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class Prep {
    static final String APP_PACKAGE = "com.zenletor.hack";
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    /**
     * The later steps depend on the earlier ones: aapt reads the res directories that unpacking
     * fills, and the library R classes are built from the app R that aapt writes.
     */
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]), target = Paths.get(args[1]);
        // Left-out entries are paths relative to src/main/java with '/' separators, matched in
        // copyTree; blanks are dropped, so "a/B.kt, ,c/D.kt," yields two entries.
        Set<String> leftOut = Arrays.stream(args.length > 2 ? args[2].split(",") : new String[0])
                .map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toSet());

        Path mirror = target.resolve("mirror");
        // Cleared first so that a file left out on this run does not survive from an earlier one.
        delete(mirror);
        copyTree(base.resolve("src/main/java"), mirror, leftOut);
        // Copied second, so a file at the same relative path replaces the one from src/main/java.
        copyTree(base.resolve("stubs/firebase-messaging/src"), mirror, Set.of());

        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Path aarDir = target.resolve("aar");
        delete(aarDir);
        List<String> aars = readList(target.resolve("aars.txt"));
        List<String> testAars = new ArrayList<>(readList(target.resolve("aars-test.txt")));
        // An AAR on both lists is unpacked once, into classes with its resources; only the extras
        // remain test-only.
        testAars.removeAll(aars);
        Map<String, Path> libraries = new LinkedHashMap<>(); // AAR dir -> its package
        List<Path> resDirs = new ArrayList<>();
        for (String aar : aars) {
            // The directory is the AAR's file name without ".aar": /repo/lib.aar unpacks into
            // target/aar/lib.
            Path out = aarDir.resolve(Paths.get(aar).getFileName().toString().replace(".aar", ""));
            unpack(Paths.get(aar), classes, out);
            // resDirs keeps the order of aars.txt, which becomes the order of the -S arguments.
            if (Files.isDirectory(out.resolve("res"))) resDirs.add(out.resolve("res"));
            libraries.put(out.toString(), out);
        }
        // A null out makes unpack extract only the jars, so test-only AARs add no resources or R
        // classes.
        for (String aar : testAars) unpack(Paths.get(aar), testClasses, null);

        Path gen = target.resolve("generated-sources/r");
        // Cleared so that an R.java for a library no longer on the list does not linger.
        delete(gen);
        Files.createDirectories(gen);
        // -m puts R.java in package directories under -J, and --auto-add-overlay lets later -S
        // directories add resources the earlier ones lack.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-crunch", "-M", base.resolve("src/main/AndroidManifest.xml").toString()));
        // The app's res comes before every library's because aapt gives earlier -S directories
        // precedence.
        if (Files.isDirectory(base.resolve("src/main/res"))) {
            cmd.add("-S");
            cmd.add(base.resolve("src/main/res").toString());
        }
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        // -I supplies the framework resources that android: references resolve against, and -F
        // writes the package that the test config names.
        cmd.addAll(List.of("-I", FRAMEWORK, "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString()));
        Files.write(aarDir.resolve("order.txt"), resDirs.stream().map(Path::toString).collect(Collectors.toList()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A nonzero exit stops here, before any R class is derived from missing output.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // the app's table: type -> name -> definition line(s)
        Path appR = gen.resolve(APP_PACKAGE.replace('.', '/')).resolve("R.java");
        // One aapt run numbered the resources of the app and every library together, so the app's
        // R holds the ids that every library R must repeat.
        Map<String, Map<String, String>> table = readR(appR);
        Map<String, Map<String, Map<String, String>>> byPackage = new TreeMap<>();
        for (Path lib : libraries.values()) {
            Path rTxt = lib.resolve("R.txt"), manifest = lib.resolve("AndroidManifest.xml");
            if (!Files.exists(rTxt) || !Files.exists(manifest)) continue;
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
            // A library declaring the app's own package is skipped, since its R.java would
            // overwrite the app's at the same path.
            if (!m.find() || m.group(1).equals(APP_PACKAGE)) continue;
            // Libraries that share a package merge into one R, and the TreeMaps sort types and
            // names in the output.
            Map<String, Map<String, String>> fields = byPackage.computeIfAbsent(m.group(1), k -> new TreeMap<>());
            for (String line : Files.readAllLines(rTxt)) {
                // R.txt lines read as "int string title 0" or "int[] styleable Foo { ... }": t[1]
                // is the type, t[2] the name, and the value is ignored in favour of the app's.
                String[] t = line.trim().split("\\s+");
                if (t.length < 3) continue;
                // Names missing from the app's table, such as those in skipped layouts, are
                // dropped rather than given an id.
                String def = table.getOrDefault(t[1], Map.of()).get(t[2]);
                if (def != null) fields.computeIfAbsent(t[1], k -> new TreeMap<>()).put(t[2], def);
            }
        }
        for (Map.Entry<String, Map<String, Map<String, String>>> e : byPackage.entrySet()) {
            StringBuilder sb = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, Map<String, String>> type : e.getValue().entrySet()) {
                sb.append("    public static final class ").append(type.getKey()).append(" {\n");
                // Each definition is aapt's own line or lines, copied verbatim with their
                // indentation.
                for (String def : type.getValue().values()) sb.append(def).append('\n');
                sb.append("    }\n");
            }
            sb.append("}\n");
            Path out = gen.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, sb.toString());
        }

        // The file sits under test-classes so that it is on the test classpath at
        // com/android/tools.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // The assets directory is created so that the path named below exists even when nothing is
        // in it.
        Files.createDirectories(target.resolve("assets"));
        // The trailing empty element ends the file with a newline.
        Files.writeString(config, String.join("\n",
                "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml"),
                "android_merged_resources=" + base.resolve("src/main/res"),
                "android_merged_assets=" + target.resolve("assets"),
                "android_resource_apk=" + target.resolve("resources.ap_"),
                "android_custom_package=" + APP_PACKAGE, ""));
    }

    /** Reads aapt's R.java into type -> name -> the field's definition. */
    static Map<String, Map<String, String>> readR(Path r) throws IOException {
        Map<String, Map<String, String>> table = new HashMap<>();
        Pattern cls = Pattern.compile("public static final class (\\w+) \\{");
        // Group 1 is "[]" for styleable arrays, and group 2 is the field name.
        Pattern field = Pattern.compile("public static final int(\\[\\])? (\\w+)\\s*=");
        String type = null;
        StringBuilder pending = null;
        String pendingName = null;
        for (String line : Files.readAllLines(r)) {
            // An array definition spread over several lines is gathered until a line holding "};",
            // then stored whole under its name.
            if (pending != null) {
                pending.append('\n').append(line);
                if (line.contains("};")) {
                    table.get(type).put(pendingName, pending.toString());
                    pending = null;
                }
                continue;
            }
            Matcher m = cls.matcher(line);
            if (m.find()) {
                type = m.group(1);
                table.computeIfAbsent(type, k -> new HashMap<>());
                continue;
            }
            m = field.matcher(line);
            // Fields seen before any nested class are ignored, since there is no type to file them
            // under.
            if (m.find() && type != null) {
                // An array that ends on its own line is stored directly, like an int field.
                if (m.group(1) != null && !line.contains("};")) {
                    pending = new StringBuilder(line);
                    pendingName = m.group(2);
                } else {
                    table.get(type).put(m.group(2), line);
                }
            }
        }
        return table;
    }

    /** Unpacks an AAR's jars into classes and, when out is given, its resources into out. */
    static void unpack(Path aar, Path classes, Path out) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String name = e.getName();
                if (e.isDirectory()) continue;
                // Every jar is unpacked into the same classes directory, so a class file in a
                // later AAR replaces one with the same path.
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) {
                        unzip(in, classes);
                    }
                } else if (out != null && (name.startsWith("res/") || name.equals("R.txt")
                        || name.equals("AndroidManifest.xml"))) {
                    byte[] data = zip.getInputStream(e).readAllBytes();
                    // Any layout whose text contains "constraint" in any case is skipped, not only
                    // the toggle named here.
                    if (name.startsWith("res/layout") && (name.contains("material_clock_period_toggle")
                            || new String(data, StandardCharsets.UTF_8).toLowerCase().contains("constraint")))
                        continue; // material's time picker: aapt v1 can't take ConstraintLayout; the app has no time picker
                    // In values files, <id name="x"/> becomes <item type="id" name="x"/>.
                    if (name.startsWith("res/values"))
                        data = new String(data, StandardCharsets.UTF_8).replaceAll("<id name=", "<item type=\"id\" name=")
                                .getBytes(StandardCharsets.UTF_8);
                    // Entries keep their archive path under out, so res/ and R.txt land where the
                    // later steps look for them.
                    Path dest = out.resolve(name);
                    Files.createDirectories(dest.getParent());
                    Files.write(dest, data);
                }
            }
        }
    }

    static void unzip(InputStream jar, Path dir) throws IOException {
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            if (e.isDirectory()) continue;
            // Entries whose normalized path falls outside dir, such as "../x", are skipped.
            Path dest = dir.resolve(e.getName()).normalize();
            if (!dest.startsWith(dir)) continue;
            Files.createDirectories(dest.getParent());
            // Files.copy reads only the current entry from zin, because getNextEntry bounds the
            // stream.
            Files.copy(zin, dest, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void copyTree(Path from, Path to, Set<String> leftOut) throws IOException {
        // A missing source tree adds nothing rather than failing.
        if (!Files.isDirectory(from)) return;
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // The separator is turned into '/' so that left-out entries match on every
                // platform.
                String rel = from.relativize(f).toString().replace(File.separatorChar, '/');
                if (leftOut.contains(rel)) continue;
                Path dest = to.resolve(rel);
                Files.createDirectories(dest.getParent());
                Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static List<String> readList(Path file) throws IOException {
        if (!Files.exists(file)) return List.of();
        String s = Files.readString(file).trim();
        // The list is split on the platform's path separator: "a.aar:b.aar" on Unix yields two
        // entries, and a blank file yields none.
        return s.isEmpty() ? List.of() : Arrays.asList(s.split(File.pathSeparator));
    }

    static void delete(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each directory is empty when it
            // is deleted.
            for (Path f : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
