// Build step: Maven puts no AAR on a class path, so this copies each AAR's classes.jar and
// libs/*.jar into the output folder and writes and compiles an R class per library package.
// Library ids are numbered from 0x7f40, clear of the app's own 0x7f04..0x7f09 types, except
// strings: they take 0x7f090100 on, and their default values go to target/aar-res (pinned there
// by public ids) so that aapt adds them to the app's resources and a library getString works.
// Usage: java UnpackAars.java <aars.txt from dependency:build-classpath> <target/classes>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.tools.ToolProvider;

public class UnpackAars {
    static final Map<String, Integer> ids = new HashMap<>();
    static final Map<String, Integer> types = new HashMap<>();
    static final Map<String, Integer> counts = new HashMap<>();
    static final Map<String, String> strings = new TreeMap<>();

    public static void main(String[] args) throws Exception {
        String list = Files.readString(Path.of(args[0])).trim();
        Path out = Path.of(args[1]);
        Path stamp = out.resolve(".aars");
        Path res = out.getParent().resolve("aar-res/values/values.xml");
        if (Files.exists(stamp) && Files.readString(stamp).equals(list) && Files.exists(res)) return;
        Path gen = out.getParent().resolve("aar-r");
        Files.createDirectories(out);
        List<File> sources = new ArrayList<>();
        for (String aar : list.split(File.pathSeparator)) {
            if (aar.isBlank()) continue;
            String pkg = null, rtxt = null;
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) { unjar(in, out); }
                    } else if (n.equals("AndroidManifest.xml")) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(text(zip, e));
                        if (m.find()) pkg = m.group(1);
                    } else if (n.equals("R.txt")) {
                        rtxt = text(zip, e);
                    } else if (n.equals("res/values/values.xml")) {
                        Matcher m = Pattern.compile("<string name=\"([^\"]+)\"[^>]*?(/>|>.*?</string>)", Pattern.DOTALL).matcher(text(zip, e));
                        while (m.find()) strings.putIfAbsent(m.group(1), m.group().replaceAll("</?ns\\d+:[^>]*>|\\sns\\d+:\\w+=\"[^\"]*\"", ""));
                    }
                }
            }
            if (pkg != null && rtxt != null && !rtxt.isBlank()) sources.add(writeR(gen, pkg, rtxt));
        }
        if (!sources.isEmpty()) {
            List<String> javac = new ArrayList<>(List.of("-d", out.toString(), "-nowarn"));
            for (File f : sources) javac.add(f.getPath());
            if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0)
                throw new IllegalStateException("R classes failed to compile");
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        strings.forEach((name, el) -> {
            Integer id = ids.get("string/" + name);
            if (id != null) xml.append(el).append(String.format("\n<public type=\"string\" name=\"%s\" id=\"0x%08x\"/>\n", name, id));
        });
        Files.createDirectories(res.getParent());
        Files.writeString(res, xml.append("</resources>\n"));
        Files.writeString(stamp, list);
    }

    static String text(ZipFile zip, ZipEntry e) throws IOException {
        try (InputStream in = zip.getInputStream(e)) { return new String(in.readAllBytes()); }
    }

    static void unjar(InputStream jar, Path out) throws IOException {
        ZipInputStream in = new ZipInputStream(jar);
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().startsWith("META-INF/") && e.getName().endsWith(".SF")) continue;
            Path p = out.resolve(e.getName()).normalize();
            if (!p.startsWith(out)) continue;
            Files.createDirectories(p.getParent());
            Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** One R class from R.txt lines such as "int id foo 0x0" or "int[] styleable Bar { 0x1, 0x2 }". */
    static File writeR(Path gen, String pkg, String rtxt) throws IOException {
        Map<String, StringBuilder> classes = new TreeMap<>();
        for (String line : rtxt.split("\n")) {
            String[] p = line.trim().split("\\s+", 4);
            if (p.length < 4) continue;
            String type = p[1], name = p[2], value;
            if (p[0].equals("int[]")) {
                int n = p[3].replaceAll("[{}\\s]", "").isEmpty() ? 0 : p[3].split(",").length;
                value = "new int[" + n + "]";
                classes.computeIfAbsent(type, k -> new StringBuilder())
                    .append("    public static int[] ").append(name).append(" = ").append(value).append(";\n");
                continue;
            }
            if (type.equals("styleable")) value = p[3];
            else value = String.format("0x%08x", ids.computeIfAbsent(type + "/" + name, k -> {
                int t = types.computeIfAbsent(type, x -> x.equals("string") ? 0x09 : 0x40 + types.size());
                return 0x7f000000 | (t << 16) | (t == 0x09 ? 0xff : 0) + counts.merge(type, 1, Integer::sum);
            }));
            classes.computeIfAbsent(type, k -> new StringBuilder())
                .append("    public static int ").append(name).append(" = ").append(value).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\npublic final class R {\n");
        classes.forEach((type, body) -> src.append("  public static final class ").append(type).append(" {\n").append(body).append("  }\n"));
        src.append("}\n");
        Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(f.getParent());
        Files.writeString(f, src);
        return f.toFile();
    }
}
