// Stand-in for the host's net.minecraft.nbt.StringTag: holds only what this project calls.
package net.minecraft.nbt;

import java.util.Objects;
import java.util.Optional;

public record StringTag(String value) implements Tag {
    public StringTag {
        Objects.requireNonNull(value);
    }

    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    @Override
    public StringTag copy() { return this; }

    @Override
    public Optional<String> asString() { return Optional.of(value); }

    /** Quotes text the way the saved-data text form does. */
    public static String quoteAndEscape(String s) {
        // This always uses double quotes, unlike the host, which may pick single quotes.
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '"') sb.append('\\');
            sb.append(c);
        }
        return sb.append('"').toString();
    }

    @Override
    public String toString() { return quoteAndEscape(value); }
}
