// Stand-in for the host's net.minecraft.commands.arguments.EntityArgument: holds only what this project calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

/** A player target: a selector {@code @a}, {@code @p}, {@code @r}, {@code @s} or a player name. */
public class EntityArgument implements ArgumentType<EntitySelector> {
    private EntityArgument() {
    }

    public static EntityArgument players() {
        return new EntityArgument();
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        List<ServerPlayer> players = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if (players.isEmpty()) {
            throw new CommandSyntaxException("No player was found");
        }
        return players;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) {
                reader.setCursor(start);
                throw reader.error("Missing selector type");
            }
            char kind = reader.read();
            if ("aprs".indexOf(kind) < 0) {
                reader.setCursor(start);
                throw reader.error(kind == 'e'
                        ? "Only players may be affected by this command, but the provided selector includes entities"
                        : "Unknown selector type '@" + kind + "'");
            }
            // Bracketed selector arguments are refused, though the game parses them.
            if (reader.canRead() && reader.peek() == '[') {
                throw reader.error("Selector arguments are not supported here");
            }
            return EntitySelector.ofKind(kind);
        }
        // Reads an unquoted name only; the game also accepts a UUID here.
        String name = reader.readUnquotedString();
        if (name.isEmpty()) {
            throw reader.error("Invalid name or UUID");
        }
        return EntitySelector.ofName(name);
    }
}
