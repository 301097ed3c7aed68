/*
 * Checks the help command: with or without the help argument and in either casing, it must send
 * exactly nine lines to a freshly joined player. The header comes first and the version line
 * carries the version read from the mod's own fabric.mod.json, so a version change is caught
 * without editing the test.
 */
package com.cyleto.dogsaddlebag;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.google.gson.JsonParser;

import net.minecraft.network.chat.Component;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class CommandTest {

    @Test
    void helpShowsNineLinesWithTheVersionForAnyone() throws Exception {
        String version;
        try (InputStreamReader in = new InputStreamReader(
                CommandTest.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            version = JsonParser.parseReader(in).getAsJsonObject().get("version").getAsString();
        }
        ServerPlayer player = Main.join("CommandPlayer", false, false);
        for (String command : List.of("/saddlebag", "/saddlebag help", "/SaddleBag", "/SaddleBag help")) {
            // Messages are cleared before each command, so the count of nine covers only that
            // command's reply.
            player.receivedMessages.clear();
            Main.line(player, command);
            List<String> lines = player.receivedMessages.stream().map(Component::getString).toList();
            assertEquals(9, lines.size(), command + ": " + lines);
            assertEquals("==== Wolf Saddle-Bag Help ====", lines.get(0), command);
            // Index 3 must hold the version and index 4 the usage, so the line order is fixed, not
            // only the count.
            assertEquals("  Version: " + version, lines.get(3), command);
            assertEquals("  Usage: /saddlebag help", lines.get(4), command);
        }
    }
}
