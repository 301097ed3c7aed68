// Stand-in for the host's net.minecraft.network.chat.MutableComponent: holds only what this project calls.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

/** The one Component implementation: literal text or a translation key, a style and siblings. */
public class MutableComponent implements Component {
    /** The lang files read so far, by namespace: assets/<namespace>/lang/en_us.json on the class path. */
    private static final Map<String, JsonObject> LANG = new HashMap<>();

    private final String text;
    private final String translationKey;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text, String translationKey) {
        this.text = text;
        this.translationKey = translationKey;
    }

    /** The literal text, or null for a translatable component. */
    public String getText() {
        return text;
    }

    /** The translation key, or null for a literal component. */
    public String getTranslationKey() {
        return translationKey;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent withStyle(Style style) {
        this.style = style.applyTo(this.style);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> operator) {
        this.style = operator.apply(this.style);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        this.style = this.style.applyFormats(formats);
        return this;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text != null ? text : translate(translationKey));
        for (Component sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    /** The key's text from the lang file of its namespace (the key's second part, as in item.ns.path), else the key. */
    private static String translate(String key) {
        // Keys with fewer than three dot parts come back unchanged, while the host looks them up
        // in its loaded language too.
        String[] parts = key.split("\\.");
        if (parts.length < 3) {
            return key;
        }
        JsonObject lang;
        synchronized (LANG) {
            lang = LANG.computeIfAbsent(parts[1], MutableComponent::readLang);
        }
        JsonElement value = lang.get(key);
        return value != null ? value.getAsString() : key;
    }

    private static JsonObject readLang(String namespace) {
        String path = "assets/" + namespace + "/lang/en_us.json";
        try (InputStream in = MutableComponent.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? new JsonObject()
                    : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            return new JsonObject();
        }
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, translationKey);
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && Objects.equals(text, c.text)
                && Objects.equals(translationKey, c.translationKey) && style.equals(c.style)
                && siblings.equals(c.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, translationKey, style, siblings);
    }

    /** The plain text, so a component printed or concatenated reads as its text. */
    @Override
    public String toString() {
        // The host's toString gives a debug form with contents, style and siblings, not the plain
        // text.
        return getString();
    }
}
