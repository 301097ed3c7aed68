/*
 * Registers the /saddlebag and /SaddleBag commands, which print a formatted help block. The Fabric
 * command registration callback is looked up by name at runtime and implemented with a dynamic
 * proxy. That proxy is passed to the event's one-parameter register method. If the class, field or
 * method can't be found, or an invocation fails, a warning is logged and the game keeps running
 * without the commands. Both command roots come from createRoot, and the bare command and its help
 * child both run sendHelp.
 */
package com.cyleto.dogsaddlebag.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.cyleto.dogsaddlebag.DogSaddlebagMod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

public final class DogSaddlebagCommands {
    /**
     * A private constructor, since the class has only static members.
     */
    private DogSaddlebagCommands() {
    }

    public static void init() {
        try {
            // Throws ClassNotFoundException when the Fabric command API is absent; the catch below
            // turns this into a warning.
            Class<?> callbackClass = Class.forName(
                "net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback"
            );
            Field eventField = callbackClass.getField("EVENT");
            // EVENT is read as a static field, so the receiver passed to get is null.
            Object eventObj = eventField.get(null);
            
            // Every call on the proxy goes to this handler. Only a call named register whose first
            // argument is a CommandDispatcher adds commands, and every call gets null back.
            Object proxy = Proxy.newProxyInstance(
                callbackClass.getClassLoader(),
                new Class[] { callbackClass },
                (instance, method, args) -> {
                    if (method.getName().equals("register") && args != null && args.length > 0 && args[0] instanceof CommandDispatcher) {
                        @SuppressWarnings("unchecked")
                        CommandDispatcher<CommandSourceStack> dispatcher = (CommandDispatcher<CommandSourceStack>) args[0];
                        // Brigadier literals are case-sensitive, so each spelling needs its own
                        // root; both are built the same way.
                        dispatcher.register(createRoot("saddlebag"));
                        dispatcher.register(createRoot("SaddleBag"));
                    }
                    return null;
                }
            );

            // Register the proxy through the first one-parameter register method of the event
            for (Method m : eventObj.getClass().getMethods()) {
                if (m.getName().equals("register") && m.getParameterCount() == 1) {
                    m.invoke(eventObj, proxy);
                    DogSaddlebagMod.LOGGER.info("Registered /saddlebag command via Fabric v2 API.");
                    // Returning after the first successful invoke means the proxy is registered
                    // once and the success line is logged once.
                    return;
                }
            }
        } catch (Exception e) {
            // Catches reflection failures of every kind, including exceptions wrapped by invoke,
            // and logs only the message, which can be null.
            DogSaddlebagMod.LOGGER.warn("Could not register /saddlebag command: {}", e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private static void registerViaReflection(Class<?> callbackClass) throws Exception {
        Field eventField = callbackClass.getField("EVENT");
        Object eventObj = eventField.get(null);
        
        Object proxy = Proxy.newProxyInstance(
            callbackClass.getClassLoader(),
            new Class[] { callbackClass },
            (proxyInstance, method, args) -> {
                if (method.getName().equals("register") && args.length > 0 && args[0] instanceof CommandDispatcher) {
                    CommandDispatcher<CommandSourceStack> dispatcher = (CommandDispatcher<CommandSourceStack>) args[0];
                    dispatcher.register(createRoot("saddlebag"));
                    dispatcher.register(createRoot("SaddleBag"));
                }
                return null;
            }
        );

        Method registerMethod = null;
        for (Method m : eventObj.getClass().getMethods()) {
            if (m.getName().equals("register") && m.getParameterCount() == 1) {
                registerMethod = m;
                break;
            }
        }

        if (registerMethod != null) {
            registerMethod.invoke(eventObj, proxy);
        }
    }

    /**
     * Running the bare root and running "help" give the same output. No requires() check is
     * attached, so any command source can run either one.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> createRoot(String root) {
        return Commands.literal(root)
            .executes(context -> sendHelp(context.getSource()))
            .then(Commands.literal("help")
                .executes(context -> sendHelp(context.getSource())));
    }

    private static int sendHelp(CommandSourceStack source) {
        // Reads the friendly version string from this mod's Fabric metadata and falls back to
        // "unknown" when the container is not found.
        String version = FabricLoader.getInstance().getModContainer(DogSaddlebagMod.MOD_ID)
            .map(container -> container.getMetadata().getVersion().getFriendlyString())
            .orElse("unknown");
        String discordUrl = "https://discord.gg/exampleinvite";

        MutableComponent header = Component.literal("==== ")
            .withStyle(ChatFormatting.DARK_GRAY)
            .append(Component.literal("Wolf Saddle-Bag Help")
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD))
            .append(Component.literal(" ====")
                .withStyle(ChatFormatting.DARK_GRAY));

        MutableComponent creator = Component.literal("  Creator: ")
            .withStyle(ChatFormatting.GRAY)
            .append(Component.literal("ExampleCreator")
                .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD));

        MutableComponent versionText = Component.literal("  Version: ")
            .withStyle(ChatFormatting.GRAY)
            .append(Component.literal(version)
                .withStyle(ChatFormatting.GREEN));

        MutableComponent usage = Component.literal("  Usage: ")
            .withStyle(ChatFormatting.GRAY)
            .append(Component.literal("/saddlebag help")
                .withStyle(ChatFormatting.YELLOW));

        // The invite text is underlined, opens the URI when clicked and shows a tooltip on hover.
        // URI.create throws IllegalArgumentException if the string is malformed, which would abort
        // the command.
        MutableComponent support = Component.literal("  Support: ")
            .withStyle(ChatFormatting.GRAY)
            .append(Component.literal("discord.gg/exampleinvite")
                .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.UNDERLINE)
                .withStyle(style -> style
                    .withClickEvent(new ClickEvent.OpenUrl(URI.create(discordUrl)))
                    .withHoverEvent(new HoverEvent.ShowText(Component.literal("Open Discord Invite")))));

        MutableComponent footer = Component.literal("===============================")
            .withStyle(ChatFormatting.DARK_GRAY);

        // Each line is sent as a supplier; false keeps the message from being broadcast to other
        // operators.
        source.sendSuccess(() -> header, false);
        source.sendSuccess(() -> Component.literal(" "), false);
        source.sendSuccess(() -> creator, false);
        source.sendSuccess(() -> versionText, false);
        source.sendSuccess(() -> usage, false);
        source.sendSuccess(() -> Component.literal(" "), false);
        source.sendSuccess(() -> support, false);
        source.sendSuccess(() -> Component.literal(" "), false);
        source.sendSuccess(() -> footer, false);
        // Brigadier treats the returned 1 as the command's success result.
        return 1;
    }
}
