import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The fields of one request: repeated names keep every value, get() answers the last. */
final class Req {
    final Map<String, List<String>> fields = new HashMap<>();
    final Map<String, FilePart> files = new HashMap<>();

    void add(String k, String v) {
        fields.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
    }

    boolean has(String k) {
        return fields.containsKey(k);
    }

    String get(String k) {
        List<String> l = fields.get(k);
        return l == null || l.isEmpty() ? "" : l.get(l.size() - 1);
    }

    /** The last non-empty value of the first of these names that has one, else "". */
    String any(String... ks) {
        for (String k : ks) {
            List<String> l = fields.getOrDefault(k, List.of());
            for (int i = l.size() - 1; i >= 0; i--) if (!l.get(i).trim().isEmpty()) return l.get(i).trim();
        }
        return "";
    }

    /** The (last) value of the first of these names that holds an integer, else 0. */
    int num(String... ks) {
        for (String k : ks) {
            try {
                return Integer.parseInt(get(k).trim());
            } catch (NumberFormatException e) {
                // try the next name
            }
        }
        return 0;
    }

    /** A file part of a multipart body. */
    static final class FilePart {
        final String filename;
        final byte[] data;

        FilePart(String filename, byte[] data) {
            this.filename = filename;
            this.data = data;
        }
    }
}
