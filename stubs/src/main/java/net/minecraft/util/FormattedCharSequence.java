// Stand-in for the host's net.minecraft.util.FormattedCharSequence: holds only what this project calls.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/**
 * One string with one style, where vanilla's is an interface that feeds styled code points to a
 * sink.
 */
public final class FormattedCharSequence {
    public static final FormattedCharSequence EMPTY = new FormattedCharSequence("", Style.EMPTY);

    private final String text;
    private final Style style;

    private FormattedCharSequence(String text, Style style) {
        this.text = text;
        this.style = style;
    }

    public static FormattedCharSequence forward(String text, Style style) {
        return new FormattedCharSequence(text == null ? "" : text, style);
    }

    public String getString() {
        return text;
    }

    public Style getStyle() {
        return style;
    }

    @Override
    public String toString() {
        return text;
    }
}
