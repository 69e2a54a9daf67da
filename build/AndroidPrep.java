import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * AndroidPrep: prepares an Android app's AARs and resources for a Maven + Robolectric build without the SDK.
 * Run as {@code java build/AndroidPrep.java key=value ...} (exec-maven-plugin, phase generate-sources).
 *
 * <ol>
 * <li>unzips each AAR of aarList/testAarList to workDir/aars/&lt;artifactId&gt;-&lt;version&gt;/ and extracts its
 *     classes.jar and libs/*.jar into classesDir (test-only AARs into testClassesDir); first jar wins;</li>
 * <li>copies the app's res dirs and each AAR's res/ to workDir/res/&lt;name&gt;/, rewriting the aapt2-only
 *     constructs that Debian's aapt (v1) rejects (fixes: id, macro, fraction, styleable, idref, fwext);</li>
 * <li>fwext: builds a tiny package "android" (workDir/android-ext.apk) declaring the framework resources newer
 *     than frameworkApk (API 29) that the res use, with their real ids read from androidAllJar's android.R$*;</li>
 * <li>if public.xml pins attrs at a type other than 0x01 (aapt v1 insists on attr = type 1), gives aapt a copy
 *     that pins them at type 1, then swaps types 1 and W in resources.ap_ and R.txt after linking;</li>
 * <li>links workDir/resources.ap_ with aapt, writes the app's R and each library's R into genDir from the
 *     merged R.txt, and writes Robolectric's test_config.properties (testConfig).</li>
 * </ol>
 * Options: aarList testAarList workDir classesDir testClassesDir genDir manifest resDirs assetsDir package
 * frameworkApk androidAllJar testConfig verbose, and aapt apk preIncludes aaptExtraArgs fixes.
 * Skips itself when its inputs did not change ("[android-prep] up to date").
 */
public class AndroidPrep {
    static final String TAG = "[android-prep] ";
    static final List<String> ALL_FIXES = List.of("id", "macro", "fraction", "styleable", "idref", "fwext");
    static final Map<String, String> ALIASES = Map.of("framework", "frameworkApk", "androidAll", "androidAllJar",
            "assetsDirs", "assetsDir", "pkg", "package");
    static final Set<String> KNOWN = Set.of("aarList", "testAarList", "workDir", "classesDir", "testClassesDir",
            "genDir", "manifest", "resDirs", "assetsDir", "package", "frameworkApk", "androidAllJar", "testConfig",
            "verbose", "aapt", "apk", "preIncludes", "aaptExtraArgs", "fixes");

    final Map<String, String> opt = new TreeMap<>();
    boolean verbose;
    Set<String> fixes;
    Path workDir;
    final long start = System.nanoTime();

    record Aar(String name, Path path, Path dir, boolean testOnly) {}

    public static void main(String[] args) throws Exception {
        try {
            new AndroidPrep().run(args);
        } catch (Failure f) {
            System.err.println(TAG + "ERROR: " + f.getMessage());
            System.exit(1);
        }
    }

    static class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        Failure(String msg) { super(msg); }
    }

    // ---------------------------------------------------------------------------------------------- options

    String get(String key) { return opt.get(key); }

    Path path(String key) {
        String v = opt.get(key);
        return v == null || v.isBlank() ? null : Paths.get(v.trim()).toAbsolutePath().normalize();
    }

    Path required(String key) {
        Path p = path(key);
        if (p == null) throw new Failure("missing option " + key + "=...");
        return p;
    }

    List<Path> paths(String key) {
        String v = opt.getOrDefault(key, "");
        return Arrays.stream(v.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .map(s -> Paths.get(s).toAbsolutePath().normalize()).collect(Collectors.toList());
    }

    void log(String msg) { if (verbose) System.out.println(TAG + String.format("%5.1fs ", (System.nanoTime() - start) / 1e9) + msg); }

    void parseArgs(String[] args) {
        for (String a : args) {
            int eq = a.indexOf('=');
            if (eq <= 0) throw new Failure("argument is not key=value: " + a);
            String k = ALIASES.getOrDefault(a.substring(0, eq), a.substring(0, eq));
            if (!KNOWN.contains(k)) throw new Failure("unknown option " + k + " (known: " + new TreeSet<>(KNOWN) + ")");
            opt.put(k, a.substring(eq + 1));
        }
        opt.putIfAbsent("package", "dorvaren.app");
        opt.putIfAbsent("frameworkApk", "/usr/share/android-framework-res/framework-res.apk");
        opt.putIfAbsent("aapt", "aapt");
        verbose = Boolean.parseBoolean(opt.getOrDefault("verbose", "false"));
        fixes = new LinkedHashSet<>(Arrays.asList(opt.getOrDefault("fixes", String.join(",", ALL_FIXES)).split(",")));
        fixes.removeIf(String::isBlank);
        for (String f : fixes) if (!ALL_FIXES.contains(f)) throw new Failure("unknown fix " + f + " (known: " + ALL_FIXES + ")");
        workDir = required("workDir");
    }

    // ---------------------------------------------------------------------------------------------- main flow

    void run(String[] args) throws Exception {
        parseArgs(args);
        String pkg = get("package");
        Path manifest = required("manifest"), genDir = required("genDir"), classesDir = required("classesDir");
        Path apk = path("apk") != null ? path("apk") : workDir.resolve("resources.ap_");
        Path testConfig = path("testConfig"), framework = required("frameworkApk");
        if (!Files.isRegularFile(manifest)) throw new Failure("manifest not found: " + manifest);
        if (!Files.isRegularFile(framework)) throw new Failure("framework apk not found: " + framework + " (apt-get install android-framework-res)");
        Files.createDirectories(workDir);

        List<Aar> aars = readAars();
        Path stampFile = workDir.resolve("android-prep.fingerprint");
        String fingerprint = fingerprint(aars, manifest, framework);
        Path appR = genDir.resolve(pkg.replace('.', '/')).resolve("R.java");
        boolean outputsExist = Files.exists(apk) && Files.exists(appR) && Files.isDirectory(classesDir)
                && (testConfig == null || Files.exists(testConfig));
        if (outputsExist && Files.exists(stampFile) && Files.readString(stampFile).equals(fingerprint)) {
            System.out.println(TAG + "up to date");
            return;
        }
        Files.deleteIfExists(stampFile);

        // 1. AARs: unzip, then classes
        aars.parallelStream().forEach(a -> unchecked(() -> unpack(a)));
        log("unpacked " + aars.size() + " AARs");
        String classStats = extractClasses(aars, classesDir, path("testClassesDir"));
        log("classes: " + classStats);

        // 2. resources: copy with fixes, framework extension, public.xml attr pinning
        List<Map.Entry<String, Path>> resSrc = new ArrayList<>();
        List<Path> appRes = paths("resDirs");
        for (int i = 0; i < appRes.size(); i++) if (Files.isDirectory(appRes.get(i))) resSrc.add(Map.entry("app" + i, appRes.get(i)));
        for (Aar a : aars) if (Files.isDirectory(a.dir.resolve("res"))) resSrc.add(Map.entry(a.name, a.dir.resolve("res")));
        Path resRoot = workDir.resolve("res");
        Map<String, Set<String>> fwRefs = copyResources(resSrc, resRoot);
        log("copied " + resSrc.size() + " res dirs, fixes " + fixes);
        Path extApk = fixes.contains("fwext") ? buildFrameworkExtension(fwRefs, framework) : null;
        int swapType = pinAttrsAtTypeOne(resSrc.stream().filter(e -> e.getKey().startsWith("app"))
                .map(e -> resRoot.resolve(e.getKey())).collect(Collectors.toList()));

        // 3. aapt
        Path aaptManifest = manifestWithPackage(manifest, pkg);
        Path symbols = workDir.resolve("symbols"), jDir = workDir.resolve("aapt-r");
        deleteTree(symbols);
        deleteTree(jDir);
        Files.createDirectories(symbols);
        Files.createDirectories(jDir);
        Files.createDirectories(apk.getParent());
        Files.deleteIfExists(apk);                            // never let aapt update an already swapped apk
        List<String> cmd = new ArrayList<>(List.of(get("aapt"), "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", aaptManifest.toString()));
        if (extApk != null) cmd.addAll(List.of("-I", extApk.toString()));
        for (Path p : paths("preIncludes")) cmd.addAll(List.of("-I", p.toString()));
        cmd.addAll(List.of("-I", framework.toString(), "-J", jDir.toString(), "-F", apk.toString(),
                "--output-text-symbols", symbols.toString()));
        for (Map.Entry<String, Path> e : resSrc) cmd.addAll(List.of("-S", resRoot.resolve(e.getKey()).toString()));
        List<Path> assets = new ArrayList<>(paths("assetsDir"));
        for (Aar a : aars) assets.add(a.dir.resolve("assets"));
        for (Path p : assets) if (Files.isDirectory(p)) cmd.addAll(List.of("-A", p.toString()));
        for (String x : opt.getOrDefault("aaptExtraArgs", "").trim().split("\\s+")) if (!x.isEmpty()) cmd.add(x);
        exec(cmd, "aapt package");
        Path rTxt = symbols.resolve("R.txt");
        if (!Files.exists(rTxt)) throw new Failure("aapt wrote no " + rTxt);
        if (swapType != 1) {
            swapTypesInApk(apk, swapType);
            Files.writeString(rTxt, swapIdsInText(Files.readString(rTxt), swapType));
            log("swapped types 0x01 and 0x" + Integer.toHexString(swapType) + " in " + apk.getFileName() + " and R.txt");
        }

        // 4. R classes, test config
        int rCount = writeRClasses(rTxt, genDir, pkg, aars);
        if (testConfig != null) {
            Files.createDirectories(testConfig.getParent());
            Files.writeString(testConfig, "android_merged_manifest=" + aaptManifest + "\nandroid_resource_apk=" + apk
                    + "\nandroid_custom_package=" + pkg + "\n");
        }
        Files.writeString(stampFile, fingerprint);
        System.out.printf("%s%d AARs (%s), %d res dirs%s, %d R classes, %s in %.1f s%n", TAG, aars.size(), classStats,
                resSrc.size(), extApk != null ? ", framework extension" : "", rCount, workDir.relativize(apk),
                (System.nanoTime() - start) / 1e9);
    }

    // ---------------------------------------------------------------------------------------------- AARs

    List<Aar> readAars() throws IOException {
        List<Path> main = readList(required("aarList"), true), test = readList(path("testAarList"), false);
        LinkedHashMap<Path, Boolean> all = new LinkedHashMap<>();
        for (Path p : main) all.put(p, false);
        for (Path p : test) all.putIfAbsent(p, true);
        List<Aar> out = new ArrayList<>();
        Set<String> names = new HashSet<>();
        for (Map.Entry<Path, Boolean> e : all.entrySet()) {
            Path p = e.getKey();
            String file = p.getFileName().toString().replaceFirst("\\.aar$", ""), name = file;
            if (p.getParent() != null && p.getParent().getParent() != null) {   // .../<artifactId>/<version>/<file>.aar
                String version = p.getParent().getFileName().toString(), artifact = p.getParent().getParent().getFileName().toString();
                if (file.startsWith(artifact + "-" + version)) name = artifact + "-" + version;
            }
            String unique = name;
            for (int i = 2; !names.add(unique); i++) unique = name + "~" + i;
            out.add(new Aar(unique, p, workDir.resolve("aars").resolve(unique), e.getValue()));
        }
        return out;
    }

    static List<Path> readList(Path file, boolean required) throws IOException {
        if (file == null || !Files.exists(file)) {
            if (required) throw new Failure("AAR list not found: " + file);
            return List.of();
        }
        return Arrays.stream(Files.readString(file).split(java.io.File.pathSeparator)).map(String::trim)
                .filter(s -> !s.isEmpty()).map(s -> Paths.get(s).toAbsolutePath().normalize()).collect(Collectors.toList());
    }

    static void unpack(Aar a) throws IOException {
        Path stamp = a.dir.resolve(".unpacked");
        String id = a.path + " " + Files.size(a.path) + " " + Files.getLastModifiedTime(a.path).toMillis();
        if (Files.exists(stamp) && Files.readString(stamp).equals(id)) return;
        deleteTree(a.dir);
        try (ZipFile z = new ZipFile(a.path.toFile())) {
            for (ZipEntry e : Collections.list(z.entries())) {
                if (e.isDirectory()) continue;
                Path out = a.dir.resolve(e.getName()).normalize();
                if (!out.startsWith(a.dir)) throw new Failure("bad entry " + e.getName() + " in " + a.path);
                Files.createDirectories(out.getParent());
                try (InputStream in = z.getInputStream(e)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
            }
        }
        Files.writeString(stamp, id);
    }

    static boolean keepClassEntry(String n) {
        if (n.endsWith("/")) return false;
        String base = n.substring(n.lastIndexOf('/') + 1);
        if (base.equals("module-info.class")) return false;
        if (!n.startsWith("META-INF/")) return true;
        if (n.equalsIgnoreCase("META-INF/MANIFEST.MF")) return false;
        boolean topLevel = n.indexOf('/', 9) < 0;
        return !(topLevel && base.matches("(?i).*\\.(SF|RSA|DSA|EC)|SIG-.*"));
    }

    /** Extracts classes.jar and libs/*.jar of every AAR; the first jar in list order wins on a duplicate name. */
    String extractClasses(List<Aar> aars, Path classesDir, Path testClassesDir) throws IOException {
        List<Path> jars = new ArrayList<>(), targets = new ArrayList<>();
        for (Aar a : aars) {
            Path target = a.testOnly ? testClassesDir : classesDir;
            if (target == null) throw new Failure("testClassesDir is needed for test-only AAR " + a.path);
            List<Path> js = new ArrayList<>();
            if (Files.exists(a.dir.resolve("classes.jar"))) js.add(a.dir.resolve("classes.jar"));
            if (Files.isDirectory(a.dir.resolve("libs")))
                try (Stream<Path> s = Files.list(a.dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(js::add); }
            for (Path j : js) { jars.add(j); targets.add(target); }
        }
        List<List<String>> names = jars.parallelStream().map(j -> call(() -> {
            try (ZipFile z = new ZipFile(j.toFile())) { return z.stream().map(ZipEntry::getName).collect(Collectors.toList()); }
        })).collect(Collectors.toList());
        Set<String> claimed = new HashSet<>(), written = new LinkedHashSet<>();
        List<List<String>> mine = new ArrayList<>();
        for (int i = 0; i < jars.size(); i++) {
            List<String> m = new ArrayList<>();
            for (String n : names.get(i)) if (keepClassEntry(n) && claimed.add(n)) { m.add(n); written.add(targets.get(i) + "\t" + n); }
            mine.add(m);
        }
        IntStream.range(0, jars.size()).parallel().forEach(i -> unchecked(() -> {
            Set<String> want = new HashSet<>(mine.get(i));
            try (ZipFile z = new ZipFile(jars.get(i).toFile())) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    if (!want.remove(e.getName())) continue;
                    Path out = targets.get(i).resolve(e.getName()).normalize();
                    if (!out.startsWith(targets.get(i))) throw new Failure("bad entry " + e.getName() + " in " + jars.get(i));
                    Files.createDirectories(out.getParent());
                    try (InputStream in = z.getInputStream(e)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
                }
            }
        }));
        // remove what an earlier run extracted from AARs no longer listed
        Path list = workDir.resolve("extracted-classes.txt");
        int removed = 0;
        if (Files.exists(list)) for (String old : Files.readAllLines(list)) {
            int tab = old.indexOf('\t');
            if (tab <= 0 || written.contains(old)) continue;
            Path root = Paths.get(old.substring(0, tab)), f = root.resolve(old.substring(tab + 1));
            if (!Files.deleteIfExists(f)) continue;
            removed++;
            for (Path d = f.getParent(); d.startsWith(root) && !d.equals(root) && isEmptyDir(d); d = d.getParent()) Files.delete(d);
        }
        Files.write(list, written);
        long testOnly = aars.stream().filter(Aar::testOnly).count();
        return jars.size() + " jars, " + written.size() + " files" + (testOnly > 0 ? ", " + testOnly + " test-only AARs" : "")
                + (removed > 0 ? ", " + removed + " stale removed" : "");
    }

    // ---------------------------------------------------------------------------------------------- resources

    static final Pattern ID_EMPTY = Pattern.compile("<id(\\s[^>]*?)/>");
    static final Pattern ID_PAIR = Pattern.compile("<id(\\s[^>]*)>(.*?)</id>", Pattern.DOTALL);
    static final Pattern MACRO_DEF = Pattern.compile("<macro\\s[^>]*?name=\"([^\"]+)\"[^>]*>(.*?)</macro>", Pattern.DOTALL);
    static final Pattern MACRO_LINE = Pattern.compile("[ \\t]*<macro\\s[^>]*>.*?</macro>[ \\t]*\\r?\\n?", Pattern.DOTALL);
    static final Pattern MACRO_REF = Pattern.compile("@macro/([\\w.]+)");
    static final Pattern FRACTION = Pattern.compile("<dimen(\\s[^>]*)>\\s*(-?[0-9]*\\.?[0-9]+%p?)\\s*</dimen>");
    static final Pattern STYLEABLE = Pattern.compile("(<declare-styleable\\b[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL);
    static final Pattern ATTR = Pattern.compile("<attr\\b([^>]*?)(?:/>|>(.*?)</attr>)", Pattern.DOTALL);
    static final Pattern NAME = Pattern.compile("\\bname\\s*=\\s*\"([^\"]+)\"");
    static final Pattern FW_REF = Pattern.compile("[@?]android:(?:(\\w+)/)?([\\w.]+)");
    static final Pattern FW_XML_ATTR = Pattern.compile("\\sandroid:(\\w+)\\s*=");
    static final Pattern FW_NAME_ATTR = Pattern.compile("name\\s*=\\s*\"android:(\\w+)\"");

    static boolean isValues(Path f) { return f.getParent().getFileName().toString().startsWith("values"); }

    /** Copies every res dir to resRoot/name with the fixes applied; returns the framework refs (type -> names) used. */
    Map<String, Set<String>> copyResources(List<Map.Entry<String, Path>> srcs, Path resRoot) throws IOException {
        deleteTree(resRoot);
        List<Path[]> files = new ArrayList<>();
        for (Map.Entry<String, Path> s : srcs)
            try (Stream<Path> w = Files.walk(s.getValue())) {
                w.filter(Files::isRegularFile).filter(p -> !p.getFileName().toString().startsWith(".")).sorted()
                        .forEach(p -> files.add(new Path[]{p, resRoot.resolve(s.getKey()).resolve(s.getValue().relativize(p).toString())}));
            }
        Map<String, String> macros = new HashMap<>();
        if (fixes.contains("macro"))
            for (Path[] f : files) if (f[0].toString().endsWith(".xml") && isValues(f[0])) {
                Matcher m = MACRO_DEF.matcher(Files.readString(f[0]));
                while (m.find()) macros.putIfAbsent(m.group(1), m.group(2).trim());
            }
        Map<String, String> resolved = new HashMap<>();
        for (String name : macros.keySet()) resolved.put(name, resolveMacro(name, macros, 0).replace("\"", "&quot;"));
        Map<String, Set<String>> refs = new ConcurrentHashMap<>();
        files.parallelStream().forEach(f -> unchecked(() -> {
            Files.createDirectories(f[1].getParent());
            if (!f[0].toString().endsWith(".xml")) { Files.copy(f[0], f[1]); return; }
            String text = fixXml(Files.readString(f[0]), isValues(f[0]), resolved);
            if (fixes.contains("fwext")) collectFrameworkRefs(text, isValues(f[0]), refs);
            Files.writeString(f[1], text);
        }));
        return refs;
    }

    static String resolveMacro(String name, Map<String, String> macros, int depth) {
        String v = macros.get(name);
        if (v == null || depth > 20) throw new Failure("undefined or recursive macro @macro/" + name);
        return MACRO_REF.matcher(v).replaceAll(m -> Matcher.quoteReplacement(resolveMacro(m.group(1), macros, depth + 1)));
    }

    String fixXml(String text, boolean values, Map<String, String> macros) {
        if (values) {
            if (fixes.contains("id") && text.contains("<id")) {
                text = ID_EMPTY.matcher(text).replaceAll(m -> Matcher.quoteReplacement("<item type=\"id\"" + m.group(1) + "/>"));
                text = ID_PAIR.matcher(text).replaceAll(m -> Matcher.quoteReplacement("<item type=\"id\"" + m.group(1) + ">" + m.group(2) + "</item>"));
            }
            if (fixes.contains("macro") && text.contains("<macro")) text = MACRO_LINE.matcher(text).replaceAll("");
            if (fixes.contains("fraction") && text.contains("%"))
                text = FRACTION.matcher(text).replaceAll(m -> Matcher.quoteReplacement(
                        "<item type=\"dimen\" format=\"fraction\"" + m.group(1) + ">" + m.group(2) + "</item>"));
            if (fixes.contains("styleable") && text.contains("<declare-styleable"))
                text = STYLEABLE.matcher(text).replaceAll(m -> Matcher.quoteReplacement(m.group(1) + fixStyleable(m.group(2)) + m.group(3)));
        } else if (fixes.contains("idref")) {
            text = text.replace("\"@id/", "\"@+id/").replace("'@id/", "'@+id/");
        }
        if (fixes.contains("macro") && text.contains("@macro/"))
            text = MACRO_REF.matcher(text).replaceAll(m -> Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
        return text;
    }

    /** In a declare-styleable: android:X attrs lose their format (aapt v1 would redefine them); duplicates dropped. */
    static String fixStyleable(String body) {
        Set<String> seen = new HashSet<>();
        return ATTR.matcher(body).replaceAll(m -> {
            Matcher n = NAME.matcher(m.group(1));
            if (!n.find()) return Matcher.quoteReplacement(m.group());
            String name = n.group(1);
            if (!seen.add(name)) return "";
            return Matcher.quoteReplacement(name.startsWith("android:") ? "<attr name=\"" + name + "\"/>" : m.group());
        });
    }

    static void collectFrameworkRefs(String text, boolean values, Map<String, Set<String>> refs) {
        text = text.replaceAll("(?s)<!--.*?-->", "");
        Matcher m = FW_REF.matcher(text);
        while (m.find()) refs.computeIfAbsent(m.group(1) == null ? "attr" : m.group(1), k -> ConcurrentHashMap.newKeySet()).add(m.group(2));
        m = (values ? FW_NAME_ATTR : FW_XML_ATTR).matcher(text);
        while (m.find()) refs.computeIfAbsent("attr", k -> ConcurrentHashMap.newKeySet()).add(m.group(1));
    }

    // ---------------------------------------------------------------------------------------------- fwext

    /** Formats of framework attrs newer than API 29 (anything else gets a permissive format). */
    static final Map<String, String> ATTR_FORMATS = Map.of("lStar", "float");
    static final String ANY_FORMAT = "reference|string|integer|boolean|color|float|dimension|fraction";
    static final Map<String, String> PLACEHOLDER = Map.of("color", "#ff000000", "dimen", "0dp", "string", "",
            "bool", "false", "integer", "0", "drawable", "#00000000", "fraction", "0%");

    /** Builds workDir/android-ext.apk, a package "android" with the framework resources frameworkApk lacks; null if none. */
    Path buildFrameworkExtension(Map<String, Set<String>> refs, Path framework) throws Exception {
        Set<String> known = new HashSet<>();
        Matcher m = Pattern.compile("spec resource 0x\\w+ android:(\\w+/[\\w.]+):").matcher(exec(List.of(get("aapt"), "dump", "resources", framework.toString()), null));
        while (m.find()) known.add(m.group(1));
        if (known.isEmpty()) throw new Failure("no resources found in " + framework);
        TreeMap<String, Integer> missing = new TreeMap<>();
        List<String> unknown = new ArrayList<>();
        URLClassLoader loader = null;
        for (String type : new TreeSet<>(refs.keySet()))
            for (String name : new TreeSet<>(refs.get(type))) {
                if (type.equals("id") && name.startsWith("+") || known.contains(type + "/" + name)) continue;
                if (loader == null) {
                    Path jar = path("androidAllJar");
                    if (jar == null || !Files.exists(jar)) throw new Failure("androidAllJar needed for framework resources newer than "
                            + framework.getFileName() + " (e.g. " + type + "/" + name + "), not found: " + jar);
                    loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, null);
                }
                try {
                    missing.put(type + "/" + name, Class.forName("android.R$" + type, true, loader).getField(name.replace('.', '_')).getInt(null));
                } catch (ReflectiveOperationException e) {
                    unknown.add(type + "/" + name);
                }
            }
        if (loader != null) loader.close();
        if (!unknown.isEmpty()) log("framework refs in neither " + framework.getFileName() + " nor android.R: " + unknown);
        Path ext = workDir.resolve("android-ext"), extApk = workDir.resolve("android-ext.apk");
        deleteTree(ext);
        Files.deleteIfExists(extApk);
        if (missing.isEmpty()) return null;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (Map.Entry<String, Integer> e : missing.entrySet()) {
            String type = e.getKey().substring(0, e.getKey().indexOf('/')), name = e.getKey().substring(type.length() + 1);
            if (type.equals("attr")) xml.append("  <attr name=\"").append(name).append("\" format=\"").append(ATTR_FORMATS.getOrDefault(name, ANY_FORMAT)).append("\"/>\n");
            else if (type.equals("style")) xml.append("  <style name=\"").append(name).append("\"/>\n");
            else if (type.equals("id")) xml.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n");
            else if (PLACEHOLDER.containsKey(type)) xml.append("  <item type=\"").append(type).append("\" name=\"").append(name)
                    .append(type.equals("fraction") ? "\" format=\"fraction\">" : "\">").append(PLACEHOLDER.get(type)).append("</item>\n");
            else { log("framework extension: cannot declare " + e.getKey()); continue; }
            xml.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, e.getValue()));
        }
        Files.createDirectories(ext.resolve("res/values"));
        Files.writeString(ext.resolve("res/values/public.xml"), xml.append("</resources>\n"));
        Files.writeString(ext.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        exec(List.of(get("aapt"), "package", "-f", "-x", "-M", ext.resolve("AndroidManifest.xml").toString(),
                "-S", ext.resolve("res").toString(), "-F", extApk.toString()), "aapt package (framework extension)");
        log("framework extension: " + missing.size() + " names " + (verbose ? missing.keySet() : ""));
        return extApk;
    }

    // ---------------------------------------------------------------------------------------------- public.xml

    static final Pattern PUBLIC = Pattern.compile("<public\\b[^>]*>");
    static final Pattern XML_ATTR = Pattern.compile("([\\w:-]+)\\s*=\\s*\"([^\"]*)\"");

    static Map<String, String> attrs(String tag) {
        Map<String, String> a = new HashMap<>();
        for (Matcher m = XML_ATTR.matcher(tag); m.find(); ) a.put(m.group(1), m.group(2));
        return a;
    }

    /**
     * aapt v1 requires attr to be type 0x01. If the app's public.xml pins attrs at type W != 1, rewrite the copies
     * so attrs are pinned at type 1 and whatever was pinned at type 1 is pinned at W; returns W (1: nothing to do).
     */
    int pinAttrsAtTypeOne(List<Path> appResCopies) throws IOException {
        List<Path> files = new ArrayList<>();
        for (Path dir : appResCopies)
            try (Stream<Path> w = Files.walk(dir)) {
                w.filter(p -> p.toString().endsWith(".xml") && isValues(p)).sorted().forEach(files::add);
            }
        Set<Integer> attrTypes = new TreeSet<>(), otherTypes = new TreeSet<>();
        Map<Path, String> texts = new LinkedHashMap<>();
        for (Path f : files) {
            String t = Files.readString(f);
            if (!t.contains("<public")) continue;
            texts.put(f, t);
            for (Matcher m = PUBLIC.matcher(t); m.find(); ) {
                Map<String, String> a = attrs(m.group());
                if (a.containsKey("id")) ("attr".equals(a.get("type")) ? attrTypes : otherTypes).add((Integer.decode(a.get("id")) >> 16) & 0xff);
            }
        }
        if (attrTypes.size() > 1) throw new Failure("public.xml pins attrs at several types: " + attrTypes);
        if (attrTypes.contains(1) || attrTypes.isEmpty() && !otherTypes.contains(1)) return 1;
        int w = attrTypes.isEmpty() ? IntStream.range(2, 256).filter(t -> !otherTypes.contains(t)).findFirst().getAsInt()
                : attrTypes.iterator().next();   // attrs not pinned but something else is at 0x01: attrs go to a free type
        for (Map.Entry<Path, String> e : texts.entrySet())
            Files.writeString(e.getKey(), PUBLIC.matcher(e.getValue()).replaceAll(m -> {
                Map<String, String> a = attrs(m.group());
                if (!a.containsKey("id")) return Matcher.quoteReplacement(m.group());
                int id = Integer.decode(a.get("id")), t = (id >> 16) & 0xff;
                int to = "attr".equals(a.get("type")) ? 1 : t == 1 ? w : t;
                String tag = m.group().replace(a.get("id"), String.format("0x%08x", (id & 0xff00ffff) | (to << 16)));
                return Matcher.quoteReplacement(tag);
            }));
        log("public.xml: attrs end up at type 0x" + Integer.toHexString(w) + " (aapt links them at 0x01, types are swapped afterwards)");
        return w;
    }

    // ---------------------------------------------------------------------------------------------- type swap

    /** Maps a resource id of package 0x7f with type 1 to type w and vice versa. */
    static int swapId(int v, int w) {
        if ((v >>> 24) != 0x7f) return v;
        int t = (v >> 16) & 0xff;
        return t == 1 ? (v & 0xff00ffff) | (w << 16) : t == w ? (v & 0xff00ffff) | 0x10000 : v;
    }

    static int u16(ByteBuffer b, int at) { return b.getShort(at) & 0xffff; }

    /** Res_value {size:2, res0:1, dataType:1, data:4}: references and attribute refs (also dynamic ones) are swapped. */
    static void swapValue(ByteBuffer b, int at, int w) {
        int type = b.get(at + 3) & 0xff;
        if (type == 0x01 || type == 0x02 || type == 0x07 || type == 0x08) b.putInt(at + 4, swapId(b.getInt(at + 4), w));
    }

    static void swapArsc(ByteBuffer b, int w) {
        for (int off = u16(b, 2); off < b.getInt(4); off += b.getInt(off + 4)) {
            if (u16(b, off) != 0x0200) continue;             // RES_TABLE_PACKAGE_TYPE
            int pkgEnd = off + b.getInt(off + 4);
            if (b.getInt(off + 8) != 0x7f) continue;
            int pool = off + b.getInt(off + 268);            // typeStrings: type names, index = type id - 1
            if (b.getInt(pool + 8) < w) throw new Failure("no resource type 0x" + Integer.toHexString(w) + " after linking");
            int index = pool + u16(b, pool + 2), first = b.getInt(index);
            b.putInt(index, b.getInt(index + 4 * (w - 1)));
            b.putInt(index + 4 * (w - 1), first);
            for (int c = off + u16(b, off + 2); c < pkgEnd; c += b.getInt(c + 4)) {
                int type = u16(b, c);
                if (type != 0x0201 && type != 0x0202) continue; // RES_TABLE_TYPE_TYPE, RES_TABLE_TYPE_SPEC_TYPE
                int id = b.get(c + 8) & 0xff;
                b.put(c + 8, (byte) (id == 1 ? w : id == w ? 1 : id));
                if (type == 0x0201) swapTypeEntries(b, c, w);
            }
        }
    }

    static void swapTypeEntries(ByteBuffer b, int c, int w) {
        if (b.get(c + 9) != 0) throw new Failure("sparse/offset16 resource types are not supported");
        int count = b.getInt(c + 12), entries = c + b.getInt(c + 16), offsets = c + u16(b, c + 2);
        Set<Integer> done = new HashSet<>();
        for (int i = 0; i < count; i++) {
            int o = b.getInt(offsets + 4 * i);
            if (o == -1 || !done.add(o)) continue;
            int e = entries + o, size = u16(b, e);
            if ((u16(b, e + 2) & 0x0001) == 0) { swapValue(b, e + size, w); continue; }
            b.putInt(e + 8, swapId(b.getInt(e + 8), w));    // ResTable_map_entry: parent
            for (int j = 0, n = b.getInt(e + 12); j < n; j++) {
                int map = e + size + 12 * j;                 // ResTable_map: name (key), value
                b.putInt(map, swapId(b.getInt(map), w));
                swapValue(b, map + 4, w);
            }
        }
    }

    static boolean isBinaryXml(byte[] d) { return d.length > 8 && d[0] == 3 && d[1] == 0 && d[2] == 8 && d[3] == 0; }

    static void swapXml(ByteBuffer b, int w) {
        for (int off = 8; off + 8 <= b.limit(); ) {
            int type = u16(b, off), hs = u16(b, off + 2), size = b.getInt(off + 4);
            if (size < 8) break;
            if (type == 0x0180) {                             // RES_XML_RESOURCE_MAP_TYPE
                for (int i = off + hs; i + 4 <= off + size; i += 4) b.putInt(i, swapId(b.getInt(i), w));
            } else if (type == 0x0102) {                      // RES_XML_START_ELEMENT_TYPE
                int ext = off + hs, attrStart = u16(b, ext + 8), attrSize = u16(b, ext + 10), n = u16(b, ext + 12);
                for (int i = 0; i < n; i++) swapValue(b, ext + attrStart + i * attrSize + 12, w);
            } else if (type == 0x0104) {                      // RES_XML_CDATA_TYPE
                swapValue(b, off + hs + 4, w);
            }
            off += size;
        }
    }

    static void swapTypesInApk(Path apk, int w) throws IOException {
        Path tmp = apk.resolveSibling(apk.getFileName() + ".tmp");
        try (ZipFile in = new ZipFile(apk.toFile()); ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(tmp))) {
            for (ZipEntry e : Collections.list(in.entries())) {
                byte[] data;
                try (InputStream is = in.getInputStream(e)) { data = is.readAllBytes(); }
                ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                if (e.getName().equals("resources.arsc")) swapArsc(b, w);
                else if (e.getName().endsWith(".xml") && isBinaryXml(data)) swapXml(b, w);
                ZipEntry n = new ZipEntry(e.getName());
                n.setTime(e.getTime());
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    n.setMethod(ZipEntry.STORED);
                    n.setSize(data.length);
                    n.setCompressedSize(data.length);
                    n.setCrc(crc.getValue());
                }
                out.putNextEntry(n);
                out.write(data);
                out.closeEntry();
            }
        }
        Files.move(tmp, apk, StandardCopyOption.REPLACE_EXISTING);
    }

    static String swapIdsInText(String text, int w) {
        return Pattern.compile("0x7f[0-9a-fA-F]{6}").matcher(text)
                .replaceAll(m -> String.format("0x%08x", swapId(Integer.parseUnsignedInt(m.group().substring(2), 16), w)));
    }

    // ---------------------------------------------------------------------------------------------- R classes

    /** R.txt lines: "int type name 0x7f010000", "int[] styleable Name { 0x..., ... }", "int styleable Name_attr 0". */
    static Map<String, Map<String, String>> readRTxt(Path rTxt) throws IOException {
        Map<String, Map<String, String>> r = new LinkedHashMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            String[] p = line.trim().split("\\s+", 4);
            if (p.length < 4) continue;
            r.computeIfAbsent(p[1], k -> new LinkedHashMap<>()).put(p[2], p[0].equals("int[]") ? "[]" + p[3] : p[3]);
        }
        return r;
    }

    int writeRClasses(Path rTxt, Path genDir, String pkg, List<Aar> aars) throws IOException {
        Map<String, Map<String, String>> merged = readRTxt(rTxt);
        deleteTree(genDir);
        writeR(genDir, pkg, merged);
        Map<String, Map<String, Map<String, String>>> libs = new TreeMap<>();
        int missing = 0;
        for (Aar a : aars) {
            Path libR = a.dir.resolve("R.txt"), man = a.dir.resolve("AndroidManifest.xml");
            if (!Files.exists(libR) || Files.size(libR) == 0 || !Files.exists(man)) continue;
            String libPkg = manifestPackage(Files.readString(man));
            if (libPkg == null || libPkg.equals(pkg)) continue;
            Map<String, Map<String, String>> r = libs.computeIfAbsent(libPkg, k -> new LinkedHashMap<>());
            for (Map.Entry<String, Map<String, String>> t : readRTxt(libR).entrySet())
                for (Map.Entry<String, String> e : t.getValue().entrySet()) {
                    String v = merged.getOrDefault(t.getKey(), Map.of()).get(e.getKey());
                    if (v == null) {
                        missing++;
                        log("not in merged R.txt: " + libPkg + ".R." + t.getKey() + "." + e.getKey());
                        v = e.getValue().startsWith("[]") ? "[]{ }" : "0";
                    }
                    r.computeIfAbsent(t.getKey(), k -> new LinkedHashMap<>()).put(e.getKey(), v);
                }
        }
        for (Map.Entry<String, Map<String, Map<String, String>>> l : libs.entrySet()) writeR(genDir, l.getKey(), l.getValue());
        if (missing > 0) System.out.println(TAG + "WARNING: " + missing + " library R entries are not in the merged resources (set to 0); verbose=true lists them");
        return libs.size() + 1;
    }

    static void writeR(Path genDir, String pkg, Map<String, Map<String, String>> r) throws IOException {
        StringBuilder s = new StringBuilder("/* Generated by AndroidPrep from aapt's R.txt. Do not edit. */\npackage ")
                .append(pkg).append(";\n\npublic final class R {\n    private R() {}\n");
        for (Map.Entry<String, Map<String, String>> t : r.entrySet()) {
            s.append("\n    public static final class ").append(t.getKey()).append(" {\n        private ").append(t.getKey()).append("() {}\n");
            for (Map.Entry<String, String> e : t.getValue().entrySet()) {
                boolean array = e.getValue().startsWith("[]");
                s.append("        public static final int").append(array ? "[] " : " ").append(e.getKey()).append(" = ")
                        .append(array ? e.getValue().substring(2) : e.getValue()).append(";\n");
            }
            s.append("    }\n");
        }
        Path out = genDir.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(out.getParent());
        Files.writeString(out, s.append("}\n"));
    }

    static String manifestPackage(String manifestXml) {
        Matcher m = Pattern.compile("<manifest\\b[^>]*?\\bpackage\\s*=\\s*\"([^\"]+)\"", Pattern.DOTALL)
                .matcher(manifestXml.replaceAll("(?s)<!--.*?-->", ""));
        return m.find() ? m.group(1) : null;
    }

    /** aapt v1 needs package= in the manifest; if it is missing (AGP 8 "namespace" style), link a copy that has it. */
    Path manifestWithPackage(Path manifest, String pkg) throws IOException {
        String text = Files.readString(manifest);
        if (manifestPackage(text) != null) return manifest;
        Path copy = workDir.resolve("AndroidManifest.xml");
        Files.writeString(copy, text.replaceFirst("<manifest\\b", "<manifest package=\"" + pkg + "\""));
        return copy;
    }

    // ---------------------------------------------------------------------------------------------- fingerprint

    String fingerprint(List<Aar> aars, Path manifest, Path framework) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        Map<String, String> o = new TreeMap<>(opt);
        o.remove("verbose");
        md.update(o.toString().getBytes(StandardCharsets.UTF_8));
        for (Aar a : aars) md.update((a.name + a.path + a.testOnly + Files.size(a.path) + Files.getLastModifiedTime(a.path)).getBytes(StandardCharsets.UTF_8));
        md.update(Files.readAllBytes(manifest));
        String self = System.getProperty("jdk.launcher.sourcefile");
        if (self != null && Files.exists(Paths.get(self))) md.update(Files.readAllBytes(Paths.get(self)));
        List<Path> stat = new ArrayList<>(List.of(framework));
        if (path("androidAllJar") != null) stat.add(path("androidAllJar"));
        for (Path dir : concat(paths("resDirs"), paths("assetsDir")))
            if (Files.isDirectory(dir)) try (Stream<Path> w = Files.walk(dir)) { w.filter(Files::isRegularFile).sorted().forEach(stat::add); }
        for (Path p : stat)
            if (Files.exists(p)) md.update((p + " " + Files.size(p) + " " + Files.getLastModifiedTime(p).toMillis() + "\n").getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().formatHex(md.digest());
    }

    // ---------------------------------------------------------------------------------------------- helpers

    /** Runs a command; on failure (or always with verbose) prints its output. Returns the output. */
    String exec(List<String> cmd, String what) throws Exception {
        log("$ " + String.join(" ", cmd));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        if (rc != 0 || (verbose && what != null)) System.out.print(out.isEmpty() || out.endsWith("\n") ? out : out + "\n");
        if (rc != 0) throw new Failure((what != null ? what : cmd.get(0)) + " failed with exit code " + rc + ": " + String.join(" ", cmd));
        return out;
    }

    static <T> List<T> concat(List<T> a, List<T> b) {
        List<T> r = new ArrayList<>(a);
        r.addAll(b);
        return r;
    }

    static boolean isEmptyDir(Path d) throws IOException {
        try (Stream<Path> s = Files.list(d)) { return s.findAny().isEmpty(); }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> w = Files.walk(p)) {
            for (Path x : w.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }

    interface IoRun { void run() throws Exception; }
    interface IoCall<T> { T call() throws Exception; }

    static void unchecked(IoRun r) { call(() -> { r.run(); return null; }); }

    static <T> T call(IoCall<T> c) {
        try {
            return c.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
