// Stand-in for the host's net.minecraft.world.item.crafting.RecipeManager: holds only what this project calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * The recipes of the datapacks on the class path: a recipe {@code ns:path} is the resource
 * {@code data/<ns>/recipe/<path>.json}. Looked up (and kept) on first request.
 */
public class RecipeManager {
    private final Map<ResourceKey<Recipe<?>>, Optional<RecipeHolder<?>>> loaded = new HashMap<>();

    public RecipeManager() {
    }

    public synchronized Optional<RecipeHolder<?>> byKey(ResourceKey<Recipe<?>> key) {
        // A miss is cached as empty like a hit, so a recipe file added to the class path later
        // stays unseen; Minecraft replaces its recipes on each datapack reload.
        return this.loaded.computeIfAbsent(key, RecipeManager::load);
    }

    private static Optional<RecipeHolder<?>> load(ResourceKey<Recipe<?>> key) {
        Identifier id = key.identifier();
        String path = "data/" + id.getNamespace() + "/recipe/" + id.getPath() + ".json";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = RecipeManager.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) {
                return Optional.empty();
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                JsonElement json = JsonParser.parseReader(reader);
                if (!json.isJsonObject()) {
                    return Optional.empty();
                }
                String text = json.toString();
                // Any JSON object counts as a recipe here, with no type or field checked, and the
                // recipe only gives back its JSON text; Minecraft decodes each recipe by its type
                // and leaves out one that fails.
                Recipe<?> recipe = new Recipe<Object>() {
                    @Override
                    public String toString() {
                        return text;
                    }
                };
                return Optional.of(new RecipeHolder<>(key, recipe));
            }
        } catch (IOException | RuntimeException e) {
            return Optional.empty();
        }
    }
}
