// Stand-in for the host's net.minecraft.server.ServerFunctionManager: holds only what this project calls.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Datapack functions: {@code data/<ns>/function/<path>.mcfunction} read from the class path, run line by line. */
public class ServerFunctionManager {
    private final MinecraftServer server;

    public ServerFunctionManager(MinecraftServer server) {
        this.server = server;
    }

    /** The function's command lines (blank lines and # comments dropped), or empty when there is no such file. */
    public Optional<List<String>> get(Identifier id) {
        // The file is read from the class path on every call, not loaded from datapacks at reload
        // as in the host.
        String path = "data/" + id.getNamespace() + "/function/" + id.getPath() + ".mcfunction";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ServerFunctionManager.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) {
                return Optional.empty();
            }
            List<String> lines = new ArrayList<>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String trimmed = line.trim();
                if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                    lines.add(trimmed);
                }
            }
            return Optional.of(lines);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs each line of the function through the server's commands as {@code source}; returns the lines run. */
    public int execute(Identifier id, CommandSourceStack source) {
        Optional<List<String>> lines = get(id);
        if (lines.isEmpty()) {
            source.sendFailure(Component.literal("Unknown function '" + id + "'"));
            return 0;
        }
        for (String line : lines.get()) {
            server.getCommands().performPrefixedCommand(source, line);
        }
        return lines.get().size();
    }
}
