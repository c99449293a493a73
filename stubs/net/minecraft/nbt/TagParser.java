// Stand-in for the host class net.minecraft.nbt.TagParser: reads SNBT such as {Texture:"pale",PreviewScale:2.0f}.
package net.minecraft.nbt;

public class TagParser {
    private final String text;
    private int pos;

    private TagParser(String text) { this.text = text; }

    /** Parses one compound; throws IllegalArgumentException on malformed input. */
    public static CompoundTag parseTag(String text) {
        // Throws IllegalArgumentException, while the game's parseTag throws
        // CommandSyntaxException, so callers catch a different type.
        TagParser parser = new TagParser(text);
        CompoundTag tag = parser.readCompound();
        parser.skipSpace();
        if (parser.pos != text.length()) throw parser.error("Unexpected trailing data");
        return tag;
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException(message + " at position " + pos + ": " + text);
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private boolean next(char c) {
        skipSpace();
        if (pos < text.length() && text.charAt(pos) == c) { pos++; return true; }
        return false;
    }

    private void expect(char c) {
        if (!next(c)) throw error("Expected '" + c + "'");
    }

    private CompoundTag readCompound() {
        expect('{');
        CompoundTag tag = new CompoundTag();
        if (next('}')) return tag;
        do {
            skipSpace();
            String key = peekQuote() ? readQuoted() : readUnquoted();
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            tag.put(key, readValue());
        } while (next(','));
        expect('}');
        return tag;
    }

    private Tag readValue() {
        skipSpace();
        if (pos >= text.length()) throw error("Expected value");
        char c = text.charAt(pos);
        // Reads only compounds, quoted strings, numbers and booleans; the game also reads lists
        // and arrays in brackets, which fail here with "Expected value".
        if (c == '{') return readCompound();
        if (peekQuote()) return StringTag.valueOf(readQuoted());
        String word = readUnquoted();
        if (word.isEmpty()) throw error("Expected value");
        return typed(word);
    }

    private boolean peekQuote() {
        return pos < text.length() && (text.charAt(pos) == '"' || text.charAt(pos) == '\'');
    }

    private String readQuoted() {
        char quote = text.charAt(pos++);
        StringBuilder out = new StringBuilder();
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == '\\' && pos < text.length()) out.append(text.charAt(pos++));
            else if (c == quote) return out.toString();
            else out.append(c);
        }
        throw error("Unclosed quoted string");
    }

    private String readUnquoted() {
        int start = pos;
        while (pos < text.length() && isUnquoted(text.charAt(pos))) pos++;
        return text.substring(start, pos);
    }

    private static boolean isUnquoted(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+';
    }

    /** Numbers by suffix (b f d, none: int, or double with a point), true/false as bytes, else a string. */
    private static Tag typed(String word) {
        try {
            // Knows only the b, f and d suffixes; the game also reads s as short and L as long,
            // which this stub keeps as strings.
            if (word.matches("[-+]?\\d+[bB]")) return ByteTag.valueOf(Byte.parseByte(word.substring(0, word.length() - 1)));
            if (word.matches("[-+]?\\d+")) return IntTag.valueOf(Integer.parseInt(word));
            if (word.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?[fF]")) return FloatTag.valueOf(Float.parseFloat(word.substring(0, word.length() - 1)));
            if (word.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?[dD]?")) return DoubleTag.valueOf(Double.parseDouble(word.replaceAll("[dD]$", "")));
        } catch (NumberFormatException ignored) {
            // Out of range for the type: kept as a string, as the game does.
        }
        if (word.equalsIgnoreCase("true")) return ByteTag.valueOf((byte) 1);
        if (word.equalsIgnoreCase("false")) return ByteTag.valueOf((byte) 0);
        return StringTag.valueOf(word);
    }
}
