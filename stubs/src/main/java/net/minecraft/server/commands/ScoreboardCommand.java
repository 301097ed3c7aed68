// Stand-in for the host's net.minecraft.server.commands.ScoreboardCommand: only `scoreboard players operation <targets> <objective> = <source> <objective>`.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ReadOnlyScoreInfo;
import net.minecraft.world.scores.Scoreboard;

public final class ScoreboardCommand {
    private ScoreboardCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("scoreboard").then(Commands.literal("players").then(Commands.literal("operation")
                .then(Commands.argument("args", StringArgumentType.greedyString())
                        .executes(ctx -> operation(ctx.getSource(), StringArgumentType.getString(ctx, "args").split(" ")))))));
    }

    private static int operation(CommandSourceStack source, String[] words) throws CommandSyntaxException {
        // Only "=" is accepted, and the game's other operators such as += or >< are rejected here.
        if (words.length != 5 || !words[2].equals("=")) {
            throw new CommandSyntaxException("Expected <targets> <objective> = <source> <objective>");
        }
        Scoreboard scoreboard = source.getServer().getScoreboard();
        Objective target = scoreboard.getObjective(words[1]);
        Objective from = scoreboard.getObjective(words[4]);
        List<Entity> sources = ExecuteCommand.targets(source, words[3]);
        if (target == null || from == null) {
            throw new CommandSyntaxException("Unknown scoreboard objective");
        }
        // Only the first source entity's score is copied, whereas the game applies the operation
        // once for each source in turn.
        ReadOnlyScoreInfo value = sources.isEmpty() ? null : scoreboard.getPlayerScoreInfo(sources.get(0), from);
        if (value == null) {
            throw new CommandSyntaxException("No score to copy");
        }
        List<Entity> targets = ExecuteCommand.targets(source, words[0]);
        for (Entity e : targets) {
            scoreboard.getOrCreatePlayerScore(e, target).set(value.value());
        }
        return targets.size();
    }
}
