// Stand-in for the host's net.minecraft.server.commands.FunctionCommand: runs a datapack function by id.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.Identifier;

public final class FunctionCommand {
    private FunctionCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // A #tag name or trailing macro arguments fail to parse here, unlike the game, which
        // accepts both.
        dispatcher.register(Commands.literal("function").then(Commands.argument("name", StringArgumentType.greedyString())
                .executes(ctx -> ctx.getSource().getServer().getFunctions()
                        .execute(Identifier.parse(StringArgumentType.getString(ctx, "name")), ctx.getSource()))));
    }
}
