// Stand-in for the host's net.minecraft.nbt.TagParser: holds only what this project calls.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;

/** Reads back the text form the stand-in tags write (toString). */
public final class TagParser {
    private final String text;
    private int pos;

    private TagParser(String text) {
        this.text = text;
    }

    /**
     * Spaces between tokens are not skipped. "{a: 1}" fails here because " 1" is not a number,
     * though the game's parser accepts it.
     */
    public static CompoundTag parseCompoundFully(String text) throws CommandSyntaxException {
        TagParser p = new TagParser(text.trim());
        if (p.peek() != '{' || !(p.value() instanceof CompoundTag tag) || p.pos != p.text.length()) {
            throw new CommandSyntaxException("Expected one compound tag", text, p.pos);
        }
        return tag;
    }

    private char peek() {
        return pos < text.length() ? text.charAt(pos) : '\0';
    }

    private void expect(char c) throws CommandSyntaxException {
        if (peek() != c) throw new CommandSyntaxException("Expected '" + c + "'", text, pos);
        pos++;
    }

    private Tag value() throws CommandSyntaxException {
        char c = peek();
        if (c == '{') {
            CompoundTag tag = new CompoundTag();
            pos++;
            while (peek() != '}') {
                if (!tag.isEmpty()) expect(',');
                String key = peek() == '"' ? string() : word();
                expect(':');
                tag.put(key, value());
            }
            pos++;
            return tag;
        }
        if (c == '[') {
            pos++;
            boolean ints = text.startsWith("I;", pos);
            if (ints) pos += 2;
            List<Tag> items = new ArrayList<>();
            while (peek() != ']') {
                if (!items.isEmpty()) expect(',');
                items.add(value());
            }
            pos++;
            return ints ? new IntArrayTag(items.stream().mapToInt(t -> t.asInt().orElse(0)).toArray()) : new ListTag(items);
        }
        if (c == '"') return StringTag.valueOf(string());
        // An unquoted word must be a number with at most a b, L, f or d suffix. "abc", "true" and
        // "1.5" throw here, while the game reads them as a string, a byte and a double.
        String w = word();
        try {
            return switch (w.isEmpty() ? ' ' : w.charAt(w.length() - 1)) {
                case 'b' -> ByteTag.valueOf(Byte.parseByte(w.substring(0, w.length() - 1)));
                case 'L' -> LongTag.valueOf(Long.parseLong(w.substring(0, w.length() - 1)));
                case 'f' -> FloatTag.valueOf(Float.parseFloat(w));
                case 'd' -> DoubleTag.valueOf(Double.parseDouble(w));
                default -> IntTag.valueOf(Integer.parseInt(w));
            };
        } catch (NumberFormatException e) {
            throw new CommandSyntaxException("Not a number: " + w, text, pos);
        }
    }

    private String word() {
        int start = pos;
        while (pos < text.length() && "{}[],:\"".indexOf(text.charAt(pos)) < 0) pos++;
        return text.substring(start, pos);
    }

    private String string() throws CommandSyntaxException {
        expect('"');
        StringBuilder sb = new StringBuilder();
        while (peek() != '"') {
            if (pos >= text.length()) throw new CommandSyntaxException("Unclosed string", text, pos);
            if (peek() == '\\') pos++;
            sb.append(text.charAt(pos++));
        }
        pos++;
        return sb.toString();
    }
}
