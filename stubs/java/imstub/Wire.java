// Stand-in IM server (stub): the text format of the client's protocol, read and written.
package imstub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One protocol message: a header "WV11" + two-letter type + transaction digits, then KEY=value
 * attributes separated by spaces. A value is plain text, "quoted" (a doubled quote stands for one)
 * or a (parenthesised,list) of values. Messages in one text are joined by '&'.
 */
final class Wire {
    static final int SMS_MAX = 128;

    final String type;
    final String tx;
    final Map<String, Object> attrs = new LinkedHashMap<String, Object>();

    private Wire(String type, String tx) {
        this.type = type;
        this.tx = tx;
    }

    /** The attribute as text, or null when absent or a list. */
    String str(String key) {
        return text(attrs.get(key));
    }

    /** The attribute as a list: a single value becomes a list of one, absent an empty list. */
    @SuppressWarnings("unchecked")
    List<Object> items(String key) {
        Object v = attrs.get(key);
        if (v == null) return new ArrayList<Object>();
        return v instanceof List ? (List<Object>) v : new ArrayList<Object>(Collections.singletonList(v));
    }

    static String text(Object v) {
        return v instanceof String ? (String) v : null;
    }

    static List<Object> list(Object... items) {
        return new ArrayList<Object>(Arrays.asList(items));
    }

    /** The first plain value inside v, descending into first list items: ((a,b)) gives a. */
    static String first(Object v) {
        while (v instanceof List && !((List<?>) v).isEmpty()) v = ((List<?>) v).get(0);
        return text(v);
    }

    /** Searches nested lists for a pair (key,value) and returns its value, or null. */
    static Object find(Object v, String key) {
        if (!(v instanceof List)) return null;
        List<?> l = (List<?>) v;
        if (l.size() >= 2 && key.equals(l.get(0))) return l.get(1);
        for (Object item : l) {
            Object found = find(item, key);
            if (found != null) return found;
        }
        return null;
    }

    // ---- reading

    /** Parses the '&'-joined messages of a text; parsing stops at the first malformed header. */
    static List<Wire> parseAll(String text) {
        List<Wire> all = new ArrayList<Wire>();
        Reader r = new Reader(text);
        Wire m;
        while ((m = r.message()) != null) all.add(m);
        return all;
    }

    private static final class Reader {
        final String s;
        int pos;

        Reader(String s) {
            this.s = s;
        }

        boolean more() {
            return pos < s.length();
        }

        char peek() {
            return s.charAt(pos);
        }

        Wire message() {
            while (more() && Character.isWhitespace(peek())) pos++;
            int start = pos;
            while (more() && peek() != ' ' && peek() != '&') pos++;
            String head = s.substring(start, pos);
            if (head.length() < 6 || !head.startsWith("WV")) return null;
            StringBuilder digits = new StringBuilder();
            for (char c : head.substring(6).toCharArray()) if (Character.isDigit(c)) digits.append(c);
            Wire m = new Wire(head.substring(4, 6), digits.toString());
            while (more()) {
                char c = peek();
                if (c == '&') {
                    pos++;
                    break;
                }
                if (c == ' ' || c == ',') {
                    pos++;
                    continue;
                }
                String key = key();
                if (key == null) break;
                Object value = value();
                if (!m.attrs.containsKey(key)) m.attrs.put(key, value); // the first one counts
            }
            return m;
        }

        /** Reads up to '='; spaces inside are skipped, '&' or the end give null. */
        String key() {
            StringBuilder k = new StringBuilder();
            while (more()) {
                char c = peek();
                if (c == '&') return null;
                pos++;
                if (c == '=') return k.toString();
                if (c != ' ') k.append(c);
            }
            return null;
        }

        Object value() {
            if (!more()) return "";
            if (peek() == '(') return list();
            if (peek() == '"') return quoted();
            int start = pos;
            while (more() && " ,)&".indexOf(peek()) < 0) pos++;
            return s.substring(start, pos);
        }

        List<Object> list() {
            List<Object> l = new ArrayList<Object>();
            pos++; // '('
            if (more() && peek() == ')') {
                pos++;
                return l;
            }
            while (more()) {
                l.add(value());
                if (!more()) break;
                if (s.charAt(pos++) == ')') break;
            }
            return l;
        }

        String quoted() {
            StringBuilder b = new StringBuilder();
            pos++; // '"'
            while (more()) {
                char c = s.charAt(pos++);
                if (c == '"') {
                    if (!more() || peek() != '"') break;
                    pos++;
                }
                b.append(c);
            }
            return b.toString();
        }
    }

    // ---- writing

    /** Quotes a value the way the client does: only when it holds a space , ( ) = & or ". */
    static String quote(String v) {
        boolean needed = false;
        StringBuilder b = new StringBuilder();
        for (char c : v.toCharArray()) {
            if (c == '"') b.append('"');
            if (" ,()=&\"".indexOf(c) >= 0) needed = true;
            b.append(c);
        }
        return needed ? "\"" + b + "\"" : b.toString();
    }

    static String value(Object v) {
        if (!(v instanceof List)) return quote(v == null ? "" : v.toString());
        StringBuilder b = new StringBuilder("(");
        for (Object item : (List<?>) v) {
            if (b.length() > 1) b.append(',');
            b.append(value(item));
        }
        return b.append(')').toString();
    }

    /** "WV11" + type + tx + " SI=" + sid, then the key/value pairs; pairs with a null value are left out. */
    static String format(String type, String tx, String sid, Object... pairs) {
        StringBuilder b = new StringBuilder("WV11").append(type).append(tx).append(" SI=").append(quote(sid));
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i + 1] != null) b.append(' ').append(pairs[i]).append('=').append(value(pairs[i + 1]));
        }
        return b.toString();
    }

    // ---- SMS

    /**
     * The SMS payloads for a message: itself when it fits in 128 UTF-8 bytes, otherwise parts
     * "header + part letter + last letter + ' ' + piece of the body", as the client splits and
     * joins them ("WV11PG1005ac ..." is part a of a..c). Pieces end on character boundaries.
     */
    static List<byte[]> smsParts(String message) {
        byte[] whole = message.getBytes(StandardCharsets.UTF_8);
        if (whole.length <= SMS_MAX) return Collections.singletonList(whole);
        int space = message.indexOf(' ');
        String head = message.substring(0, space);
        String body = message.substring(space + 1);
        int room = SMS_MAX - head.getBytes(StandardCharsets.UTF_8).length - 3;
        List<String> pieces = new ArrayList<String>();
        int i = 0;
        while (i < body.length()) {
            int j = i;
            int bytes = 0;
            while (j < body.length()) {
                int cp = body.codePointAt(j);
                int n = cp < 0x80 ? 1 : cp < 0x800 ? 2 : cp < 0x10000 ? 3 : 4;
                if (bytes + n > room) break;
                bytes += n;
                j += Character.charCount(cp);
            }
            pieces.add(body.substring(i, j));
            i = j;
        }
        if (pieces.size() > 26) throw new IllegalArgumentException("too long for 26 SMS parts: " + whole.length + " bytes");
        char last = (char) ('a' + pieces.size() - 1);
        List<byte[]> parts = new ArrayList<byte[]>();
        for (int k = 0; k < pieces.size(); k++) {
            parts.add((head + (char) ('a' + k) + last + " " + pieces.get(k)).getBytes(StandardCharsets.UTF_8));
        }
        return parts;
    }

    /**
     * Collects the lettered parts of a long request ("WV11SM12ab ..." is part a of a..b) in
     * partial, keyed by header; returns the joined request once all are in, null while parts are
     * missing, and any other text unchanged.
     */
    static String joinParts(Map<String, String[]> partial, String text) {
        int space = text.indexOf(' ');
        if (space < 6) return text;
        String head = text.substring(0, space);
        StringBuilder digits = new StringBuilder();
        StringBuilder letters = new StringBuilder();
        for (char c : head.substring(6).toCharArray()) (Character.isDigit(c) ? digits : letters).append(c);
        if (letters.length() != 2) return text;
        int index = Character.toLowerCase(letters.charAt(0)) - 'a';
        int count = Character.toLowerCase(letters.charAt(1)) - 'a' + 1;
        if (index < 0 || index >= count || count > 26) return text;
        String key = head.substring(0, 6) + digits;
        String[] parts = partial.get(key);
        if (parts == null || parts.length != count) partial.put(key, parts = new String[count]);
        parts[index] = text.substring(space + 1);
        StringBuilder joined = new StringBuilder(key).append(' ');
        for (String p : parts) {
            if (p == null) return null;
            joined.append(p);
        }
        partial.remove(key);
        return joined.toString();
    }
}
