// Stand-in for the host's net.minecraft.network.chat.Component: holds only what this project calls.
package net.minecraft.network.chat;

import java.util.List;

/** A chat text: its own contents (literal text or a translation key), a style and appended siblings. */
public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null);
    }

    /** The text of a translatable component is the key's entry in its namespace's en_us.json, else the key. */
    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key);
    }

    static MutableComponent empty() {
        return new MutableComponent("", null);
    }

    /** Plain text of this component followed by that of its siblings (formatting codes kept as they are). */
    String getString();

    Style getStyle();

    List<Component> getSiblings();

    MutableComponent copy();
}
