// Build step run by Maven before compiling: unpacks the AARs' classes, compiles the resources with
// Debian's aapt into target/resources.ap_ (app ids pinned to R.java), writes the libraries' R classes
// and Robolectric's test_config.properties. Usage: java build/Res.java (from the project root).
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class Res {
    /**
     * T and X are absolute, so the paths handed to aapt and written into test_config.properties do
     * not depend on where a later reader runs; X holds one folder per unpacked AAR.
     */
    static final Path T = Path.of("target").toAbsolutePath(), X = T.resolve("aar/x");
    /**
     * Given to aapt with -I, so app and library resources can reference the platform's android:
     * resources without them being packaged.
     */
    static final String FW = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        // Only regular files are deleted and directories stay, so a resource or AAR removed since
        // the last run cannot linger in target/aar/x or target/res.
        for (Path d : List.of(X, T.resolve("res"))) if (Files.exists(d)) for (Path f : files(d)) Files.delete(f);
        // Every AAR in aar/all is unpacked. Only names also in aar/main send their classes to
        // target/classes and add res directories and R classes; the rest send their classes to
        // target/test-classes.
        Set<String> main = names(T.resolve("aar/main"));
        List<Path> resDirs = new ArrayList<>();
        // Keyed by manifest package and sorted, so writeLibR runs in a stable order; a second AAR
        // with the same package replaces the first one's R.txt.
        Map<String, Path> rtxt = new TreeMap<>();
        for (String aar : names(T.resolve("aar/all"))) {
            boolean isMain = main.contains(aar);
            // For example, aar/all/foo-1.0.aar unpacks into target/aar/x/foo-1.0.
            Path dir = X.resolve(aar.replace(".aar", ""));
            unpack(T.resolve("aar/all/" + aar), dir, T.resolve(isMain ? "classes" : "test-classes"));
            if (!isMain) continue;
            if (Files.isDirectory(dir.resolve("res"))) {
                fixLibRes(dir.resolve("res"));
                resDirs.add(dir.resolve("res"));
            }
            Path r = dir.resolve("R.txt");
            // An empty or absent R.txt gives no R class. Otherwise the manifest's package
            // attribute names the class, and a manifest without one skips the library.
            if (Files.exists(r) && Files.size(r) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) rtxt.put(m.group(1), r);
            }
        }
        // R.java is the reference for app ids: aapt is made to reproduce them, and the build stops
        // if it does not.
        Map<String, Map<String, Integer>> appR = parseAppR(Path.of("src/main/java/pro/zenrobex/connecttv/R.java"));
        Path app = T.resolve("res/app");
        copyTree(Path.of("src/main/res"), app);
        writePublic(app, appR);

        Path out = Files.createDirectories(T.resolve("aapt"));
        // The app's copy is the first -S directory, followed by each main library's res in AAR
        // name order.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--non-constant-id",
                "-M", "src/main/AndroidManifest.xml", "-I", FW, "-S", app.toString()));
        for (Path p : resDirs) { cmd.add("-S"); cmd.add(p.toString()); }
        cmd.addAll(List.of("-F", T.resolve("resources.ap_").toString(), "-J", out.toString(), "--output-text-symbols", out.toString()));
        // inheritIO puts aapt's own messages in the build output; a nonzero exit stops before any
        // R class is written.
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) fail("aapt failed");

        Map<String, String> fin = new HashMap<>();
        // Each line is field type, resource type, name and value, as in int string app_name
        // 0x7f0f001c, which is keyed as string app_name. The split limit of 4 keeps a styleable
        // array such as { 0x7f040001, 0x7f040002 } whole in f[3].
        for (String l : Files.readAllLines(out.resolve("R.txt"))) {
            String[] f = l.split(" ", 4);
            fin.put(f[1] + " " + f[2], f[3]);
        }
        List<String> bad = new ArrayList<>(), missing = new ArrayList<>();
        // Integer.decode reads aapt's hex, so R.java's 2131689500 matches 0x7f0f001c. A name aapt
        // never produced is only a warning; a different id fails the build.
        appR.forEach((type, fields) -> fields.forEach((name, id) -> {
            String v = fin.get(type + " " + name);
            if (v == null) missing.add(type + "/" + name);
            else if (Integer.decode(v).intValue() != id) bad.add(type + "/" + name + " " + v + " != R.java " + id);
        }));
        if (!missing.isEmpty()) System.out.println("[Res] WARNING: in R.java but not defined in src/main/res: " + missing);
        if (!bad.isEmpty()) fail("aapt gave app resources other ids than R.java: " + bad);

        // Runs after the check, so the library R classes carry the ids actually packed into
        // resources.ap_.
        writeLibR(rtxt, fin);
        // Kept under test-classes so the file is on the test classpath, with absolute paths to the
        // manifest and to resources.ap_.
        Path cfg = T.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + Path.of("src/main/AndroidManifest.xml").toAbsolutePath()
                + "\nandroid_resource_apk=" + T.resolve("resources.ap_") + "\nandroid_custom_package=pro.zenrobex.connecttv\n");
    }

    static void fail(String msg) {
        // Thrown out of main, this ends the java launcher with a nonzero status and so fails the
        // build step.
        throw new IllegalStateException("[Res] " + msg);
    }

    static Set<String> names(Path dir) throws IOException {
        // A missing directory gives an empty set, so with no aar/main no AAR counts as main. The
        // sorted names fix both the -S order and which AAR's class wins a clash.
        if (!Files.isDirectory(dir)) return new TreeSet<>();
        try (Stream<Path> s = Files.list(dir)) {
            return s.map(q -> q.getFileName().toString()).filter(n -> n.endsWith(".aar")).collect(Collectors.toCollection(TreeSet::new));
        }
    }

    // Extracts res/, R.txt and the manifest into dir, and classes.jar's classes (with the Kotlin module
    // files that extension functions need) into classes.
    static void unpack(Path aar, Path dir, Path classes) throws IOException {
        try (ZipInputStream z = new ZipInputStream(Files.newInputStream(aar))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar")) {
                    // Reads the nested classes.jar straight from the outer stream with no
                    // temporary file; j is not closed, because closing it would close z and end
                    // the outer loop.
                    ZipInputStream j = new ZipInputStream(z);
                    for (ZipEntry c; (c = j.getNextEntry()) != null; ) {
                        String cn = c.getName();
                        if (!c.isDirectory() && (cn.endsWith(".class") && !cn.startsWith("META-INF/") || cn.matches("META-INF/[^/]+\\.kotlin_module")))
                            save(j, classes.resolve(cn));
                    }
                } else if (n.startsWith("res/") || n.equals("R.txt") || n.equals("AndroidManifest.xml")) {
                    // Drops a res folder whose last qualifier is an API level above 29. For
                    // example, res/values-v31/ and res/drawable-night-v31/ are skipped and
                    // res/values-v21/ is kept; R.txt and the manifest never match.
                    Matcher m = Pattern.compile("^res/[^/]*-v(\\d+)/").matcher(n);
                    if (!(m.find() && Integer.parseInt(m.group(1)) > 29)) save(z, dir.resolve(n));
                }
            }
        }
    }

    static void save(InputStream in, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        // REPLACE_EXISTING lets reruns overwrite; when two AARs ship the same class, the one later
        // in name order stays.
        Files.copy(in, to, StandardCopyOption.REPLACE_EXISTING);
    }

    static List<Path> files(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    // The rewrites aapt v1 needs in the libraries' resources.
    static void fixLibRes(Path res) throws IOException {
        Set<String> refs = new TreeSet<>(), declared = new HashSet<>(), frac = new HashSet<>();
        // ref finds @id/ references in attribute values or element text, not @+id/ definitions. id
        // matches only when name comes before type, which is why the last rewrite below moves name
        // first. pct finds dimens such as <dimen name="w">50%</dimen>.
        Pattern ref = Pattern.compile("[\"'>]@id/([\\w.]+)"), id = Pattern.compile("<item [^>]*name=\"([\\w.]+)\"[^>]*type=\"id\""),
                pct = Pattern.compile("<dimen name=\"([\\w.]+)\">[-\\d.]+%</dimen>");
        Map<Path, String> xml = new LinkedHashMap<>();
        for (Path f : files(res)) if (f.toString().endsWith(".xml")) xml.put(f, Files.readString(f));
        // All percentage dimens are gathered before any rewrite, so a layout handled before the
        // values file declaring one still gets its references converted.
        xml.values().forEach(s -> pct.matcher(s).results().forEach(m -> frac.add(m.group(1))));
        for (Map.Entry<Path, String> e : xml.entrySet()) {
            String s = e.getValue();
            if (e.getKey().getParent().getFileName().toString().startsWith("values")) {
                // In order: <id name="a"/> becomes an id item, and percentage dimens become
                // fraction items (the example above turns into <item name="w"
                // type="fraction">50%</item>). format is dropped from android: attrs on either
                // side of name, and type="id" is moved after name.
                s = s.replaceAll("<id(\\s)", "<item type=\"id\"$1").replace("</id>", "</item>")
                        .replaceAll("<dimen name=\"([\\w.]+)\">([-\\d.]+%)</dimen>", "<item name=\"$1\" type=\"fraction\">$2</item>")
                        .replaceAll("(<attr name=\"android:\\w+\") format=\"[^\"]*\"", "$1").replaceAll("<attr format=\"[^\"]*\" (name=\"android:)", "<attr $1")
                        .replaceAll("(<item) (type=\"id\") (name=\"[^\"]+\")", "$1 $3 $2");
                id.matcher(s).results().forEach(m -> declared.add(m.group(1)));
            }
            // \b stops prefix matches: for w, @dimen/w becomes @fraction/w, but @dimen/width is
            // left alone.
            for (String n : frac) s = s.replaceAll("@dimen/" + n + "\\b", "@fraction/" + n);
            ref.matcher(s).results().forEach(m -> refs.add(m.group(1)));
            if (!s.equals(e.getValue())) Files.writeString(e.getKey(), s);
        }
        // The ids that remain are referenced with @id/ but declared by no values file here; each
        // gets an empty id item so aapt can resolve the reference.
        refs.removeAll(declared);
        if (!refs.isEmpty()) {
            Files.createDirectories(res.resolve("values"));
            Files.writeString(res.resolve("values/zz_forward_ids.xml"), "<resources>\n"
                    + refs.stream().map(n -> "<item type=\"id\" name=\"" + n + "\"/>\n").collect(Collectors.joining()) + "</resources>\n");
        }
    }

    /**
     * Works line by line: a static final class line opens a type, and each later field written
     * exactly as static int name = decimal; goes under it. int[] fields, static final int fields
     * and hex values are not read. For example, static int app_name = 2131689500; under class
     * string gives string -> app_name -> 2131689500.
     */
    static Map<String, Map<String, Integer>> parseAppR(Path r) throws IOException {
        Map<String, Map<String, Integer>> m = new LinkedHashMap<>();
        String type = null;
        Pattern cls = Pattern.compile("static final class (\\w+)"), fld = Pattern.compile("static int (\\w+) = (-?\\d+);");
        for (String l : Files.readAllLines(r)) {
            Matcher c = cls.matcher(l), f = fld.matcher(l);
            if (c.find()) m.put(type = c.group(1), new LinkedHashMap<>());
            else if (f.find()) m.get(type).put(f.group(1), Integer.parseInt(f.group(2)));
        }
        return m;
    }

    static void copyTree(Path from, Path to) throws IOException {
        // Keeps relative paths, so src/main/res/layout/a.xml lands at target/res/app/layout/a.xml.
        for (Path f : files(from)) save(Files.newInputStream(f), to.resolve(from.relativize(f).toString()));
    }

    // values/zz_public.xml in the copy of src/main/res: pins every resource the app defines to its
    // id in R.java, and declares R.java's ids that the values don't declare.
    static void writePublic(Path app, Map<String, Map<String, Integer>> appR) throws IOException {
        Map<String, String> defined = new TreeMap<>();
        Set<String> valueIds = new HashSet<>();
        // Only these tags are pinned; a style's inner <item name=...> has no type attribute and is
        // skipped below.
        Pattern tag = Pattern.compile("<(string|color|dimen|style|drawable|item)\\s([^>]*)>"), attr = Pattern.compile("(\\w+)=\"([^\"]*)\"");
        for (Path f : files(app)) {
            // The type is the folder name before its first dash: drawable-hdpi gives drawable, and
            // values-ru gives values.
            String dir = f.getParent().getFileName().toString(), type = dir.split("-")[0];
            if (type.equals("values")) {
                Matcher m = tag.matcher(Files.readString(f));
                while (m.find()) {
                    Map<String, String> a = new HashMap<>();
                    for (Matcher am = attr.matcher(m.group(2)); am.find(); ) a.put(am.group(1), am.group(2));
                    String t = m.group(1).equals("item") ? a.get("type") : m.group(1), n = a.get("name");
                    if (t == null || n == null) continue;
                    defined.put(t + "/" + n, t);
                    if (t.equals("id")) valueIds.add(n);
                }
            } else {
                String n = f.getFileName().toString();
                // File resources are named up to the first dot, so drawable/bg.9.png is
                // drawable/bg.
                defined.put(type + "/" + n.substring(0, n.indexOf('.')), type);
            }
        }
        StringBuilder sb = new StringBuilder("<resources>\n");
        // Every R.java id is declared unless a values file already does it, so ids that appear
        // only as @+id in layouts, or nowhere, still exist and get pinned.
        for (String id : appR.getOrDefault("id", Map.of()).keySet()) {
            if (!valueIds.contains(id)) sb.append("<item type=\"id\" name=\"").append(id).append("\"/>\n");
            defined.put("id/" + id, "id");
        }
        defined.forEach((k, t) -> {
            String n = k.substring(t.length() + 1);
            // R.java turns dots into underscores, so style Theme.App is looked up as Theme_App. A
            // resource with no R.java field gets no public entry and keeps the id aapt picks;
            // 2131689500 is written as 0x7f0f001c.
            Integer id = appR.getOrDefault(t, Map.of()).get(n.replace('.', '_'));
            if (id != null) sb.append("<public type=\"").append(t).append("\" name=\"").append(n)
                    .append("\" id=\"0x").append(Integer.toHexString(id)).append("\"/>\n");
        });
        Files.createDirectories(app.resolve("values"));
        Files.writeString(app.resolve("values/zz_public.xml"), sb.append("</resources>\n").toString());
    }

    // One R class per library package, with the ids aapt gave, compiled into target/classes.
    static void writeLibR(Map<String, Path> rtxt, Map<String, String> fin) throws IOException {
        Path src = T.resolve("generated-sources/r");
        List<String> paths = new ArrayList<>();
        for (Map.Entry<String, Path> e : rtxt.entrySet()) {
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String l : Files.readAllLines(e.getValue())) {
                String[] f = l.split(" ", 4);
                if (f.length < 4) continue;
                // A name missing from the app's R.txt becomes 0 for an int field and {} for an
                // int[] field.
                String v = fin.getOrDefault(f[1] + " " + f[2], f[0].equals("int") ? "0" : "{}");
                types.computeIfAbsent(f[1], k -> new StringBuilder()).append("public static final ").append(f[0])
                        .append(' ').append(f[2]).append('=').append(v).append(";\n");
            }
            StringBuilder sb = new StringBuilder("package " + e.getKey() + ";\npublic final class R {\n");
            types.forEach((t, b) -> sb.append("public static final class ").append(t).append(" {\n").append(b).append("}\n"));
            Path f = src.resolve(e.getKey().replace('.', '/') + "/R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, sb.append("}\n").toString());
            paths.add(f.toString());
        }
        // -d target/classes puts the R classes beside the unpacked library classes; options must
        // come before the file names.
        paths.addAll(0, List.of("-nowarn", "-d", T.resolve("classes").toString()));
        // Compiles in process with the JDK's javac, so this script needs a JDK rather than a bare
        // runtime.
        if (javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, paths.toArray(new String[0])) != 0)
            fail("compiling the library R classes failed");
    }
}
