import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Builds the string tables MainCanvas.loadBabble reads, one "language.CODE" per CODE.txt.
 * Usage: java Babble.java SOURCE_DIR OUTPUT_DIR. Exits non-zero (failing the build) on a bad
 * line or when the languages do not hold the same ids, so no language can miss a string.
 */
public class Babble {
    // Ids 0..2 are built into MainCanvas; the table starts at 3.
    private static final int FIRST_ID = 3;

    public static void main(String[] args) throws IOException {
        Path in = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        List<Path> sources = new ArrayList<>();
        try (var files = Files.list(in)) {
            // Sorted, so the first source by name is the reference that every other language is
            // checked against and named in the error.
            files.filter(p -> p.toString().endsWith(".txt")).sorted().forEach(sources::add);
        }
        if (sources.isEmpty()) {
            fail("no *.txt string sources in " + in);
        }
        Files.createDirectories(out);
        // The first table read; every later table must hold exactly its ids.
        TreeMap<Integer, String> first = null;
        for (Path source : sources) {
            TreeMap<Integer, String> table = read(source);
            if (first == null) {
                first = table;
            } else if (!first.keySet().equals(table.keySet())) {
                // The ids held by only one of the two files: the union less the intersection. With
                // {3, 4, 5} and {3, 5, 6}, odd is [4, 6].
                TreeSet<Integer> odd = new TreeSet<>(first.keySet());
                odd.addAll(table.keySet());
                TreeSet<Integer> both = new TreeSet<>(first.keySet());
                both.retainAll(table.keySet());
                odd.removeAll(both);
                fail(source + " and " + sources.get(0) + " do not hold the same ids: " + odd);
            }
            // The language code is the file name without ".txt": "de.txt" is written as
            // "language.de".
            String code = source.getFileName().toString().replaceFirst("\\.txt$", "");
            Files.write(out.resolve("language." + code), encode(table));
        }
    }

    private static TreeMap<Integer, String> read(Path source) throws IOException {
        TreeMap<Integer, String> table = new TreeMap<>();
        int lineNo = 0;
        for (String line : Files.readAllLines(source, StandardCharsets.UTF_8)) {
            lineNo++;
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int tab = line.indexOf('\t');
            // A line with no tab or a non-numeric id gets -1, so the check below rejects it.
            int id = tab < 0 ? -1 : parseId(line.substring(0, tab));
            // put returns the earlier text for a repeated id, so a duplicate fails too. A literal
            // backslash-n in the source becomes a line break.
            if (id < FIRST_ID || table.put(id, line.substring(tab + 1).replace("\\n", "\n")) != null) {
                fail(source + ":" + lineNo + ": expected a new id >= " + FIRST_ID + ", a tab, then the text");
            }
        }
        return table;
    }

    private static int parseId(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Length, then one offset per id (relative to the byte after it), then 2 bytes + UTF each. */
    private static byte[] encode(TreeMap<Integer, String> table) throws IOException {
        // Every id from FIRST_ID to the largest gets a slot, and gaps are written as empty
        // strings. Ids 3, 4 and 7 give count 5.
        int count = table.lastKey() - FIRST_ID + 1;
        ByteArrayOutputStream strings = new ByteArrayOutputStream();
        DataOutputStream stringsOut = new DataOutputStream(strings);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(data);
        for (int i = 0; i < count; i++) {
            // Offset entry i ends at byte 4 * (i + 1) of data, and string i starts at 4 * count
            // plus the strings written so far.
            int afterEntry = 4 * (i + 1);
            // With count 2, entry 0 holds 8 + 0 - 4 = 4. After a first string "ab" (2 id bytes, 2
            // length bytes, 2 text bytes), entry 1 holds 8 + 6 - 8 = 6.
            dataOut.writeInt(4 * count + strings.size() - afterEntry);
            // The two bytes the reader skips: the id, which makes a hex dump easy to follow.
            stringsOut.writeShort(FIRST_ID + i);
            stringsOut.writeUTF(table.getOrDefault(FIRST_ID + i, ""));
        }
        data.write(strings.toByteArray());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream fileOut = new DataOutputStream(file);
        // The file is the data length, then the data.
        fileOut.writeInt(data.size());
        data.writeTo(fileOut);
        return file.toByteArray();
    }

    /**
     * This ends the JVM, so callers rely on it not returning.
     */
    private static void fail(String message) {
        System.err.println("Babble: " + message);
        System.exit(1);
    }
}
