// Build step: Maven puts no AAR on a class path, so this works in two runs around aapt.
//   java UnpackAars.java unpack <aars.txt> <target/classes> <target/aar-res>
//     copies each AAR's classes.jar and libs/*.jar into the output folder, and gathers the AARs'
//     default strings into one values file that aapt packs into the app, where libraries read them.
//   java UnpackAars.java r <aars.txt> <target/classes> <R.txt written by aapt>
//     writes and compiles an R class per library package: ids that aapt gave (the strings) are
//     used as they are, the rest are numbered from type 0x40 up, clear of the app's 0x7f04..0x7f09.
// <aars.txt> is the list that dependency:build-classpath wrote with includeTypes=aar.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.tools.ToolProvider;

/**
 * Holds the id-numbering state for the r run in three static maps; writeRs fills ids from aapt's
 * symbols, and writeR adds to all three while it writes each library's R class.
 */
public class UnpackAars {
    /**
     * Resource id by "type/name". A name that is already here keeps its number, so the same
     * type/name gets one id across every generated R class.
     */
    static final Map<String, Integer> ids = new HashMap<>();
    /**
     * Type byte for each type that aapt did not number, given in first-seen order: the first new
     * type gets 0x40 because types.size() is 0 at that moment, and the next gets 0x41.
     */
    static final Map<String, Integer> types = new HashMap<>();
    /**
     * Last entry number used per type; merge starts at 1, so the first new entry of a type ends in
     * 0001.
     */
    static final Map<String, Integer> counts = new HashMap<>();

    /**
     * args[0] picks the run, args[1] is the AAR list file, args[2] the output folder and args[3]
     * the resource folder (unpack) or aapt's R.txt (r).
     */
    public static void main(String[] args) throws Exception {
        String list = Files.readString(Path.of(args[1])).trim();
        Path out = Path.of(args[2]);
        Path extra = Path.of(args[3]);
        boolean unpack = args[0].equals("unpack");
        // In the r run the R.txt text joins the key, because new ids from aapt change the
        // generated classes even when the AAR list stays the same.
        String key = list + (unpack ? "" : Files.readString(extra));
        Path stamp = out.resolve(unpack ? ".aars" : ".aars-r");
        // The stamp file holds the key of the last finished run; an equal key means nothing
        // changed, so the step does nothing.
        if (Files.exists(stamp) && Files.readString(stamp).equals(key)) return;
        Files.createDirectories(out);
        if (unpack) unpack(list, out, extra); else writeRs(list, out, extra);
        // Written last, so a run that throws leaves the old stamp behind and runs again next time.
        Files.writeString(stamp, key);
    }

    /**
     * Splits on the platform path separator and drops blank pieces, so an empty list gives no
     * AARs; on Unix "a.aar:b.aar" gives [a.aar, b.aar].
     */
    static List<String> aars(String list) {
        List<String> out = new ArrayList<>();
        for (String aar : list.split(File.pathSeparator)) if (!aar.isBlank()) out.add(aar);
        return out;
    }

    static void unpack(String list, Path out, Path res) throws IOException {
        // A TreeMap keeps the names sorted, so the written file stays the same from run to run;
        // with putIfAbsent the first AAR in the list wins when two AARs share a name.
        Map<String, String> strings = new TreeMap<>();
        // Group 1 is the name, group 2 the remaining attributes and group 3 the body. DOTALL lets
        // a body span several lines, and the lazy body stops at the first closing tag.
        Pattern string = Pattern.compile("<string name=\"([^\"]+)\"([^>]*)>(.*?)</string>", Pattern.DOTALL);
        for (String aar : aars(list)) {
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    // Every class jar is spread into the same output folder, so when two jars hold
                    // the same path, the later one overwrites the earlier.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) { unjar(in, out); }
                    } else if (n.equals("res/values/values.xml")) {
                        Matcher m = string.matcher(text(zip, e));
                        // Tool attributes (tools:ignore and the like) are left out; formatted="false" stays.
                        while (m.find()) strings.putIfAbsent(m.group(1), "<string name=\"" + m.group(1) + "\""
                            + (m.group(2).contains("formatted=\"false\"") ? " formatted=\"false\"" : "") + ">" + m.group(3) + "</string>");
                    }
                }
            }
        }
        // All gathered strings go into this one values file under the resource folder.
        Path values = res.resolve("values/strings.xml");
        Files.createDirectories(values.getParent());
        // The xliff namespace is declared under both the xliff and ns2 prefixes, so bodies copied
        // verbatim with either prefix still parse. With no strings at all, an empty resources
        // element is written.
        Files.writeString(values, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<resources xmlns:xliff=\"urn:oasis:names:tc:xliff:document:1.2\" xmlns:ns2=\"urn:oasis:names:tc:xliff:document:1.2\">\n    "
            + String.join("\n    ", strings.values()) + "\n</resources>\n");
    }

    /**
     * Keeps only four-field "int" lines of aapt's R.txt; Integer.decode reads the 0x prefix, so
     * "int string x 0x7f090000" stores string/x with that value.
     */
    static void writeRs(String list, Path out, Path symbols) throws IOException {
        for (String line : Files.readAllLines(symbols)) {
            String[] p = line.trim().split("\\s+", 4);
            if (p.length == 4 && p[0].equals("int")) ids.put(p[1] + "/" + p[2], Integer.decode(p[3]));
        }
        // Sources go to a sibling "aar-r" folder next to the output folder, and -d compiles them
        // into the output folder itself.
        Path gen = out.getParent().resolve("aar-r");
        List<String> javac = new ArrayList<>(List.of("-d", out.toString(), "-nowarn"));
        for (String aar : aars(list)) {
            String pkg = null, rtxt = null;
            try (ZipFile zip = new ZipFile(aar)) {
                ZipEntry manifest = zip.getEntry("AndroidManifest.xml"), r = zip.getEntry("R.txt");
                if (manifest != null) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(text(zip, manifest));
                    if (m.find()) pkg = m.group(1);
                }
                if (r != null) rtxt = text(zip, r);
            }
            // A library gets an R class only when its manifest has a package attribute and its
            // R.txt is non-blank.
            if (pkg != null && rtxt != null && !rtxt.isBlank()) javac.add(writeR(gen, pkg, rtxt).getPath());
        }
        // All R sources compile in one javac call; a nonzero exit throws before main writes the
        // stamp.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0)
            throw new IllegalStateException("R classes failed to compile");
    }

    /**
     * Decodes with the platform default charset.
     */
    static String text(ZipFile zip, ZipEntry e) throws IOException {
        try (InputStream in = zip.getInputStream(e)) { return new String(in.readAllBytes()); }
    }

    static void unjar(InputStream jar, Path out) throws IOException {
        ZipInputStream in = new ZipInputStream(jar);
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            // && binds before ||, so this skips directory entries and only META-INF files ending
            // in .SF.
            if (e.isDirectory() || e.getName().startsWith("META-INF/") && e.getName().endsWith(".SF")) continue;
            // An entry whose normalized path falls outside out, such as one with "../", is
            // skipped.
            Path p = out.resolve(e.getName()).normalize();
            if (!p.startsWith(out)) continue;
            Files.createDirectories(p.getParent());
            // Copies only the current entry, because the ZipInputStream reports end of data at the
            // entry's boundary.
            Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** One R class from R.txt lines such as "int id foo 0x0" or "int[] styleable Bar { 0x1, 0x2 }". */
    static File writeR(Path gen, String pkg, String rtxt) throws IOException {
        // Keyed by resource type, so the nested classes come out sorted.
        Map<String, StringBuilder> classes = new TreeMap<>();
        for (String line : rtxt.split("\n")) {
            // Fields are kind, type, name and the rest, which holds a single value or a braced
            // list.
            String[] p = line.trim().split("\\s+", 4);
            if (p.length < 4) continue;
            String type = p[1], name = p[2], decl, value;
            if (p[0].equals("int[]")) {
                // Counts the comma-separated items, and an empty brace pair counts as 0: "{ 0x1,
                // 0x2 }" gives new int[2]. The elements stay zero.
                int n = p[3].replaceAll("[{}\\s]", "").isEmpty() ? 0 : p[3].split(",").length;
                decl = "int[] ";
                value = "new int[" + n + "]";
            } else {
                decl = "int ";
                // Styleable ints (indices) are copied as written. Other ints take aapt's id when
                // the app's R.txt has the same type/name, and otherwise get a new one: the first
                // new type's first entry is 0x7f000000 | 0x40<<16 | 1 = 0x7f400001, then
                // 0x7f400002.
                value = type.equals("styleable") ? p[3] : String.format("0x%08x", ids.computeIfAbsent(type + "/" + name, k -> {
                    int t = types.computeIfAbsent(type, x -> 0x40 + types.size());
                    return 0x7f000000 | (t << 16) | counts.merge(type, 1, Integer::sum);
                }));
            }
            classes.computeIfAbsent(type, k -> new StringBuilder())
                .append("    public static ").append(decl).append(name).append(" = ").append(value).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\npublic final class R {\n");
        classes.forEach((type, body) -> src.append("  public static final class ").append(type).append(" {\n").append(body).append("  }\n"));
        src.append("}\n");
        // The file goes in package folders under gen, such as a/b/R.java for package a.b.
        Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(f.getParent());
        Files.writeString(f, src);
        return f.toFile();
    }
}
