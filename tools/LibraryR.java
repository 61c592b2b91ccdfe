/*
 * Reads the app's R.txt into a map from resource type and name to Java type and value, then for
 * each AAR folder finds its package in the manifest and copies the app's entry for each symbol
 * that AAR's R.txt lists. Symbols the app lacks are skipped, and a name already written for a type
 * is not written twice, so AARs sharing a package share one class. Each package but
 * org.zaldeno.evillage gets an R.java under the output folder, packages and types in sorted order.
 */
import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

/**
 * Writes one R.java per library package holding only the symbols of that AAR's R.txt, with the ids
 * aapt gave them in the app's R.txt. Arguments: app R.txt, output source folder, unpacked AAR folders.
 */
public class LibraryR {
    public static void main(String[] args) throws IOException {
        Map<String, String> ids = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(args[0]))) {
            String[] p = line.split(" ", 4);
            // A line splits into Java type, resource type, name and value, so "int string title
            // 0x7f0e0042" maps "string title" to "int 0x7f0e0042"; lines with fewer parts are
            // skipped.
            if (p.length == 4) ids.put(p[1] + " " + p[2], p[0] + " " + p[3]);
        }
        Pattern pkg = Pattern.compile("package=\"([^\"]+)\"");
        Map<String, Map<String, StringBuilder>> byPackage = new TreeMap<>();
        for (int i = 2; i < args.length; i++) {
            Path dir = Paths.get(args[i]);
            Matcher m = pkg.matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            if (!m.find()) continue;
            Map<String, StringBuilder> types = byPackage.computeIfAbsent(m.group(1), k -> new TreeMap<>());
            for (String line : Files.readAllLines(dir.resolve("R.txt"))) {
                String[] p = line.split(" ", 4);
                if (p.length < 4) continue;
                String have = ids.get(p[1] + " " + p[2]);
                if (have == null) continue;
                String[] tv = have.split(" ", 2);
                // An int[] value such as "{ 0x7f01, 0x7f02 }" loses its braces and outer spaces
                // and is rewrapped as "{0x7f01, 0x7f02}".
                String value = tv[0].equals("int[]") ? "{" + tv[1].replaceAll("[{}]", "").trim() + "}" : tv[1];
                StringBuilder sb = types.computeIfAbsent(p[1], k -> new StringBuilder());
                String decl = "    public static " + tv[0] + " " + p[2] + " = " + value + ";\n";
                if (sb.indexOf(" " + p[2] + " = ") < 0) sb.append("  ").append(decl);
            }
        }
        for (Map.Entry<String, Map<String, StringBuilder>> e : byPackage.entrySet()) {
            if (e.getKey().equals("org.zaldeno.evillage")) continue;
            StringBuilder src = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> t : e.getValue().entrySet())
                src.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
            Path out = Paths.get(args[1], e.getKey().replace('.', '/'), "R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, src.append("}\n"));
        }
    }
}
