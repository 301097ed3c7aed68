// Stand-in for the loader's net.fabricmc.loader.api.FabricLoader: holds only what this project calls.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoader {
    private static FabricLoader instance;

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private FabricLoader() {
        try {
            Enumeration<URL> files = ClassLoader.getSystemResources("fabric.mod.json");
            while (files.hasMoreElements()) {
                ModContainer mod = read(files.nextElement());
                mods.putIfAbsent(mod.getMetadata().getId(), mod);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized FabricLoader getInstance() {
        if (instance == null) {
            instance = new FabricLoader();
        }
        return instance;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    /**
     * Only mods read from fabric.mod.json files on the system class path are listed here, while
     * the real loader also holds built-in mods such as minecraft and java.
     */
    public Collection<ModContainer> getAllMods() {
        return Collections.unmodifiableCollection(mods.values());
    }

    /** Makes one instance of every class listed under the key, in class path order. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (ModContainer mod : mods.values()) {
            for (String className : mod.getEntrypointClasses(key)) {
                try {
                    Class<?> c = Class.forName(className, true, ClassLoader.getSystemClassLoader());
                    // Only the no-argument constructor is used, while the real loader also accepts
                    // Class::member references and language adapters.
                    result.add(type.cast(c.getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create entrypoint " + className + " of mod "
                        + mod.getMetadata().getId(), e);
                }
            }
        }
        return result;
    }

    private static ModContainer read(URL url) throws IOException {
        JsonObject json;
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        String id = json.get("id").getAsString();
        String version = json.has("version") ? json.get("version").getAsString() : "0";
        String name = json.has("name") ? json.get("name").getAsString() : id;
        Map<String, List<String>> entrypoints = new LinkedHashMap<>();
        if (json.has("entrypoints")) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("entrypoints").entrySet()) {
                entrypoints.put(e.getKey(), names(e.getValue().getAsJsonArray(), "value"));
            }
        }
        // The environment key of an object entry is ignored, so client-only mixin configs load on
        // every side, unlike in the real loader.
        List<String> mixins = json.has("mixins") ? names(json.getAsJsonArray("mixins"), "config") : List.of();
        return new ModContainer(new ModMetadata(id, new Version(version), name), entrypoints, mixins);
    }

    // Entries are either plain strings or objects holding the name under the given key.
    private static List<String> names(JsonArray array, String objectKey) {
        List<String> result = new ArrayList<>();
        for (JsonElement element : array) {
            result.add(element.isJsonObject() ? element.getAsJsonObject().get(objectKey).getAsString()
                : element.getAsString());
        }
        return result;
    }
}
