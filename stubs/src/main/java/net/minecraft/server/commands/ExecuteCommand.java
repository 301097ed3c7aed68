// Stand-in for the host's net.minecraft.server.commands.ExecuteCommand: only `as`, `positioned` and `run`, as the parts' function call uses them.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class ExecuteCommand {
    private static final Pattern SELECTOR = Pattern.compile("@([aeps])(?:\\[(.*)])?");

    private ExecuteCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("execute").then(Commands.argument("chain", StringArgumentType.greedyString())
                .executes(ctx -> run(ctx.getSource(), StringArgumentType.getString(ctx, "chain")))));
    }

    private static int run(CommandSourceStack source, String chain) throws CommandSyntaxException {
        String[] words = chain.split(" ");
        for (int i = 0; i < words.length; i++) {
            switch (words[i]) {
                case "as" -> {
                    List<Entity> found = targets(source, words[++i]);
                    if (found.isEmpty()) {
                        throw new CommandSyntaxException("No entity was found");
                    }
                    // Only the first entity found becomes the source, unlike the game, which runs
                    // the rest of the chain once for each entity.
                    source = source.withEntity(found.get(0));
                }
                case "positioned" -> {
                    Vec3 at = source.getPosition();
                    source = source.withPosition(new Vec3(coordinate(words[++i], at.x), coordinate(words[++i], at.y),
                            coordinate(words[++i], at.z)));
                }
                case "run" -> {
                    source.getServer().getCommands().performPrefixedCommand(source,
                            String.join(" ", List.of(words).subList(i + 1, words.length)));
                    return 1;
                }
                default -> throw new CommandSyntaxException("Unknown execute part '" + words[i] + "'");
            }
        }
        throw new CommandSyntaxException("Incomplete command");
    }

    /** A coordinate, absolute or relative to {@code base} with {@code ~}. */
    static double coordinate(String word, double base) {
        return word.startsWith("~") ? base + (word.length() > 1 ? Double.parseDouble(word.substring(1)) : 0.0)
                : Double.parseDouble(word);
    }

    /** The entities a selector ({@code @s}, {@code @p}, {@code @a}, {@code @e[tag=,type=,distance=..r,limit=,sort=nearest]}) or player name names. */
    static List<Entity> targets(CommandSourceStack source, String word) {
        Matcher m = SELECTOR.matcher(word);
        if (!m.matches()) {
            ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(word);
            return player == null ? List.of() : List.of(player);
        }
        if (m.group(1).equals("s")) {
            return source.getEntity() == null ? List.of() : List.of(source.getEntity());
        }
        Vec3 at = source.getPosition();
        List<Entity> found = new ArrayList<>();
        for (Entity e : m.group(1).equals("e") ? source.getLevel().getAllEntities() : new ArrayList<Entity>(source.getServer().getPlayerList().getPlayers())) {
            found.add(e);
        }
        int limit = m.group(1).equals("p") ? 1 : Integer.MAX_VALUE;
        found.sort(Comparator.comparingDouble(e -> e.distanceToSqr(at)));
        // Unknown keys, sort among them, are skipped without error, and results stay nearest
        // first, whereas the game rejects unknown options.
        for (String filter : m.group(2) == null ? new String[0] : m.group(2).split(",")) {
            String[] kv = filter.split("=", 2);
            switch (kv[0]) {
                case "tag" -> found.removeIf(e -> !e.entityTags().contains(kv[1]));
                // A type given without a namespace, such as type=zombie, never matches here,
                // though the game reads it as minecraft:zombie.
                case "type" -> found.removeIf(e -> !kv[1].equals("minecraft:" + e.getType().toShortString()));
                // Only the "..r" form is read, so "2..5" or "5" misparse where the game accepts
                // any range.
                case "distance" -> found.removeIf(e -> Math.sqrt(e.distanceToSqr(at)) > Double.parseDouble(kv[1].substring(2)));
                case "limit" -> limit = Integer.parseInt(kv[1]);
                default -> {
                }
            }
        }
        return found.subList(0, Math.min(limit, found.size()));
    }
}
