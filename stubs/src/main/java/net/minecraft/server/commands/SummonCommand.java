// Stand-in for the host's net.minecraft.server.commands.SummonCommand: type, position and the Tags of the entity data.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.lang.reflect.Field;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.phys.Vec3;

public final class SummonCommand {
    private SummonCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("summon").then(Commands.argument("args", StringArgumentType.greedyString())
                .executes(ctx -> summon(ctx.getSource(), StringArgumentType.getString(ctx, "args")))));
    }

    private static int summon(CommandSourceStack source, String args) throws CommandSyntaxException {
        String[] words = args.split(" ", 5);
        Entity entity = typeOf(words[0]).create(source.getLevel(), EntitySpawnReason.COMMAND);
        Vec3 at = source.getPosition();
        // With only one or two coordinates given, they are dropped and the source position is
        // used, where the game rejects an incomplete position.
        if (words.length >= 4) {
            at = new Vec3(ExecuteCommand.coordinate(words[1], at.x), ExecuteCommand.coordinate(words[2], at.y),
                    ExecuteCommand.coordinate(words[3], at.z));
        }
        entity.setPos(at.x, at.y, at.z);
        if (words.length == 5) {
            // Only the Tags list is read from the entity data; other keys are ignored, unlike the
            // game, which loads the whole compound onto the new entity.
            ListTag tags = TagParser.parseCompoundFully(words[4]).getListOrEmpty("Tags");
            for (int i = 0; i < tags.size(); i++) {
                entity.addTag(tags.getStringOr(i, ""));
            }
        }
        source.getLevel().addFreshEntity(entity);
        source.sendSuccess(() -> net.minecraft.network.chat.Component.literal("Summoned new " + words[0]), true);
        return 1;
    }

    private static EntityType<?> typeOf(String id) throws CommandSyntaxException {
        String name = id.startsWith("minecraft:") ? id.substring("minecraft:".length()) : id;
        for (Field field : EntityTypes.class.getFields()) {
            try {
                if (field.get(null) instanceof EntityType<?> type && type.toShortString().equals(name)) {
                    return type;
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new CommandSyntaxException("Unknown entity type '" + id + "'");
    }
}
