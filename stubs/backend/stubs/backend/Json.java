// Backend stand-in for the taxi passenger app: tiny JSON writer (output only).
package stubs.backend;

import java.util.Collection;
import java.util.Map;

/** Builds a JSON object in insertion order; values may be String, Number, Boolean, null, Json, Map or Collection. */
public final class Json {
    private final StringBuilder sb = new StringBuilder("{");

    public static Json obj() { return new Json(); }

    /** Wraps text that already is JSON so it is written verbatim. */
    public static Object raw(String json) { return new Raw(json); }

    private static final class Raw {
        final String text;
        Raw(String text) { this.text = text; }
    }

    public Json put(String key, Object value) {
        if (sb.length() > 1) sb.append(',');
        quote(sb, key);
        sb.append(':');
        write(sb, value);
        return this;
    }

    @Override public String toString() { return sb + "}"; }

    public static String write(Object value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString();
    }

    private static void write(StringBuilder out, Object v) {
        if (v == null) out.append("null");
        else if (v instanceof Json) out.append(v);
        else if (v instanceof Raw) out.append(((Raw) v).text);
        else if (v instanceof Number || v instanceof Boolean) out.append(v);
        else if (v instanceof Map) {
            Json j = new Json();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) j.put(String.valueOf(e.getKey()), e.getValue());
            out.append(j);
        } else if (v instanceof Collection) {
            out.append('[');
            boolean first = true;
            for (Object item : (Collection<?>) v) {
                if (!first) out.append(',');
                first = false;
                write(out, item);
            }
            out.append(']');
        } else quote(out, v.toString());
    }

    private static void quote(StringBuilder out, String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') out.append(String.format("\\u%04x", (int) c));
                    else out.append(c);
            }
        }
        out.append('"');
    }
}
