/*
 * Runs a Fabric server mod that opens an exchange terminal for players and lets them build and
 * remove terminals made of an emerald block plus tagged entities. onInitialize prepares two
 * data-service singletons from the config directory. It then registers three command aliases, use
 * and attack callbacks for entities and blocks, a per-tick scoreboard trigger, and a server-start
 * hook that hands the running server to both services. Every opening path (command, right-click,
 * trigger score) ends in openTerminal. Placement is deferred to a queued server task so vanilla
 * has placed the block first, and removal checks scoreboard ownership IDs before dismantleExchange
 * clears the block and entities.
 */
package de.selsarex.bencraft.exchange;

import com.mojang.brigadier.CommandDispatcher;

import de.selsarex.bencraft.exchange.gui.ExchangeGui;
import de.selsarex.bencraft.exchange.service.ExchangeDataService;
import de.selsarex.bencraft.exchange.service.MarketDataService;
import de.selsarex.bencraft.shared.UniversalTerminal;

import java.io.File;
import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;

/**
 * Mod entry point; apart from onInitialize all members are static helpers, and the only shared
 * state lives in the two service singletons, the scoreboard and the player block records.
 */
public class ExchangeTerminalMod implements ModInitializer {

    public static final String MOD_ID = "bencraft_bank";
    /** Haupt-Tag der Terminal-Entities. */
    public static final String TAG = "bencraft_exchange";
    /** Trigger-Scoreboard: ein Wert > 0 öffnet dem Spieler das Terminal. */
    public static final String TRIGGER_OBJECTIVE = "bencraft_exchange";

    /**
     * Called once when the mod loads, before any server exists, so the services only get their
     * server reference later in SERVER_STARTED.
     */
    @Override
    public void onInitialize() {
        System.out.println("[BencraftBoerse] Initialisiere Börsen-Terminal (Handel & Meta-Währung)...");

        // Both services read from the relative directory "config", resolved against the process
        // working directory.
        ExchangeDataService.getInstance().init(new File("config"));
        MarketDataService.getInstance().init(new File("config"));

        // ── Commands: /boerse (/exchange /bourse) ──────────────────────
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // Each alias gets an identical command tree from registerTerminalCommand.
            registerTerminalCommand(dispatcher, "boerse");
            registerTerminalCommand(dispatcher, "exchange");
            registerTerminalCommand(dispatcher, "bourse");
        });

        // ── Rechtsklick auf den Terminal-ArmorStand ──
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            // Use callbacks fire once per hand, so restricting to MAIN_HAND keeps one click from
            // opening the terminal twice; the client side is skipped because the GUI is opened
            // server-side.
            if (world.isClientSide() || hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
            // Any of the four exchange tags counts, so clicking an interaction, part or marker
            // entity opens the terminal just like the main entity.
            if (!hasExchangeTag(entity)) return InteractionResult.PASS;
            if (player instanceof ServerPlayer serverPlayer) {
                openTerminal(serverPlayer);
                // A non-PASS result stops later callbacks and the vanilla interaction, so the
                // tagged entity itself is not manipulated.
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.PASS;
        });

        // ── Rechtsklick auf den Terminal-Block (Fallback, vanilla) ─────
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            if (world.isClientSide() || hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
            BlockPos pos = hitResult.getBlockPos();
            // Both checks are needed: the block must be emerald or barrier, and an entity tagged
            // TAG must sit in that same block cell, so an ordinary emerald block falls through to
            // PASS.
            if (!isTerminalBlock(world, pos)) return InteractionResult.PASS;
            if (!hasExchangeEntityNear(world, pos)) return InteractionResult.PASS;

            if (player instanceof ServerPlayer serverPlayer) {
                openTerminal(serverPlayer);
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.PASS;
        });

        // ── Aufbauen: Rechtsklick mit dem Terminal-Item ──
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            if (world.isClientSide() || hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
            if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
            ItemStack held = serverPlayer.getItemInHand(hand);
            if (!isTerminalItem(held)) return InteractionResult.PASS;
            // Darf der Spieler überhaupt ein neues Terminal aufstellen? Sonst Platzieren abfangen.
            net.minecraft.server.MinecraftServer mayServer = world.getServer();
            // Returning SUCCESS here without doing anything cancels the vanilla placement, so a
            // player who may not place another terminal gets no block.
            if (mayServer != null && !de.selsarex.bencraft.shared.PlayerBlocks.mayPlaceNew(mayServer, serverPlayer, "exchange")) {
                return InteractionResult.SUCCESS;
            }

            // The block normally lands on the cell adjacent to the clicked face, but vanilla may
            // put it elsewhere (for example replacing a replaceable block at the clicked
            // position), which is why buildTerminalIfPlaced also searches around this cell.
            net.minecraft.core.BlockPos placePos = hitResult.getBlockPos().relative(hitResult.getDirection());
            net.minecraft.server.MinecraftServer server = world.getServer();
            if (server != null) {
                // Smaragdblöcke, die schon vor dem Platzieren dastehen, werden kein Terminal.
                java.util.Set<BlockPos> before = new java.util.HashSet<>();
                for (BlockPos c : BlockPos.betweenClosed(placePos.offset(-1, -1, -1), placePos.offset(1, 1, 1))) {
                    if (world.getBlockState(c).is(Blocks.EMERALD_BLOCK)) before.add(c.immutable());
                }
                // Queued as a server task so it runs after this callback returns and vanilla has
                // placed the block; checking the world right now would still find the old state.
                server.execute(() -> buildTerminalIfPlaced(serverPlayer, placePos, before));
            }
            // PASS is required so vanilla actually places the block and consumes the item.
            return InteractionResult.PASS; 
        });

        // ── Abbauen: Angriff auf den Terminal-ArmorStand ───────────────
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            // Attack callbacks have no hand filter; every server-side attack on a tagged entity is
            // treated as a dismantle attempt.
            if (world.isClientSide()) return InteractionResult.PASS;
            if (player instanceof ServerPlayer serverPlayer) {
                if (hasExchangeTag(entity)) {
                    // On denial SUCCESS is still returned, which cancels the attack so the
                    // protected entity takes no vanilla damage.
                    if (!mayDismantle(serverPlayer, world, entity.blockPosition())) {
                        denyDismantle(serverPlayer, world, entity.blockPosition());
                        return InteractionResult.SUCCESS;
                    }
                    dismantleExchange(serverPlayer, entity.blockPosition(), world);
                    return InteractionResult.SUCCESS;
                }
            }
            return InteractionResult.PASS;
        });

        // ── Abbauen: Angriff auf den Terminal-Block (Fallback, vanilla) ─
        AttackBlockCallback.EVENT.register((player, world, hand, pos, direction) -> {
            if (world.isClientSide()) return InteractionResult.PASS;
            if (player instanceof ServerPlayer serverPlayer) {
                // Same recognition as the right-click fallback: an emerald or barrier block with a
                // TAG entity inside its cell.
                if (isTerminalBlock(world, pos) && hasExchangeEntityNear(world, pos)) {
                    if (!mayDismantle(serverPlayer, world, pos)) {
                        denyDismantle(serverPlayer, world, pos);
                        return InteractionResult.SUCCESS;
                    }
                    dismantleExchange(serverPlayer, pos, world);
                    return InteractionResult.SUCCESS;
                }
            }
            return InteractionResult.PASS;
        });

        // ── Trigger-Scoreboard → Terminal öffnen ───
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Runs at the end of every server tick; if the trigger objective does not exist the
            // whole pass is skipped.
            net.minecraft.world.scores.Scoreboard scoreboard = server.getScoreboard();
            net.minecraft.world.scores.Objective obj = scoreboard.getObjective(TRIGGER_OBJECTIVE);
            if (obj == null) return;

            List<ServerPlayer> players = server.getPlayerList().getPlayers();
            for (ServerPlayer player : players) {
                net.minecraft.world.scores.ReadOnlyScoreInfo info = scoreboard.getPlayerScoreInfo(player, obj);
                if (info != null && info.value() > 0) {
                    // The score is reset before opening so one positive value triggers exactly
                    // once; a player whose ExchangeGui is already open only gets the reset, not a
                    // second GUI.
                    scoreboard.resetSinglePlayerScore(player, obj);
                    if (!ExchangeGui.ACTIVE_GUIS.containsKey(player.getUUID())) {
                        openTerminal(player);
                    }
                }
            }
        });

        // ── Portal-Backend andocken ────────────────────────────────────
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // Both services are attached only here, once the server is fully started.
            ExchangeDataService.getInstance().attachServer(server);
            MarketDataService.getInstance().attachServer(server);
            System.out.println("[BencraftBoerse] Börse mit dem Portal-Backend verbunden – "
                + "offene Orders: " + ExchangeDataService.getInstance().getPendingCount()
                + " | Katalog-Audit nach Serverstart +5s");
        });

        System.out.println("[BencraftBoerse] Börsen-Terminal bereitgestellt (Block: emerald_block / Tag: bencraft_exchange).");
    }

    // ─────────────────────────── Terminal öffnen ───────────────────────

    private static void registerTerminalCommand(CommandDispatcher<CommandSourceStack> dispatcher,
                                                String name) {
        // Bare command opens the terminal; "block" and "give" only print the retirement notice;
        // "reload" and "pending" are restricted; "info" is open to every source.
        dispatcher.register(Commands.literal(name)
            .executes(ctx -> {
                ServerPlayer player = ctx.getSource().getPlayer();
                if (player == null) {
                    ctx.getSource().sendFailure(Component.literal("Dieser Befehl kann nur als Spieler ausgeführt werden."));
                    return 0;
                }
                openTerminal(player);
                return 1;
            })
            .then(Commands.literal("block")
                .executes(ctx -> {
                    // A player source is required even though the branch only sends the notice.
                    if (ctx.getSource().getPlayer() == null) {
                        ctx.getSource().sendFailure(
                            Component.literal("Dieser Befehl kann nur als Spieler ausgeführt werden."));
                        return 0;
                    }
                    sendTerminalRetired(ctx.getSource());
                    return 1;
                }))
            // Administration: die Ausgabe neuer Terminals ist eingestellt,
            // der Befehl verweist nur noch auf den Bankautomaten.
            .then(Commands.literal("give")
                .requires(s -> s.getEntity() == null || (s.getPlayer() != null
                    && s.getServer().getPlayerList().isOp(
                        new net.minecraft.server.players.NameAndId(s.getPlayer().getGameProfile()))))
                .then(Commands.argument("target", EntityArgument.players())
                    .executes(ctx -> {
                        sendTerminalRetired(ctx.getSource());
                        return 1;
                    })
                    .then(Commands.literal("force")
                        .executes(ctx -> {
                            // The "force" variant behaves the same as the plain target variant.
                            sendTerminalRetired(ctx.getSource());
                            return 1;
                        }))))
            .then(Commands.literal("reload")
                .requires(s -> s.getEntity() == null || (s.getPlayer() != null
                    && s.getServer().getPlayerList().isOp(
                        new net.minecraft.server.players.NameAndId(s.getPlayer().getGameProfile()))))
                .executes(ctx -> {
                    // The reload runs asynchronously, so the success message is sent immediately,
                    // not when loading finishes; true also broadcasts the feedback to operators.
                    ExchangeDataService.getInstance().refreshAsync();
                    ctx.getSource().sendSuccess(() -> Component.literal(
                        "§a[Börse] Kurse & Tageslimits werden neu geladen."), true);
                    return 1;
                }))
            .then(Commands.literal("pending")
                .requires(s -> s.getEntity() == null || (s.getPlayer() != null
                    && s.getServer().getPlayerList().isOp(
                        new net.minecraft.server.players.NameAndId(s.getPlayer().getGameProfile()))))
                .executes(ctx -> {
                    // The count is read before reconciliation starts, so the message reports the
                    // pending orders as they were at command time.
                    int before = ExchangeDataService.getInstance().getPendingCount();
                    ExchangeDataService.getInstance().reconcilePendingAsync();
                    ctx.getSource().sendSuccess(() -> Component.literal(
                        "§a[Börse] Offene Orders: §e" + before + "§a – Abgleich mit dem Backend läuft."), true);
                    return 1;
                }))
            .then(Commands.literal("info")
                .executes(ctx -> {
                    ExchangeDataService svc = ExchangeDataService.getInstance();
                    // Console sources have no player, so walletLine receives an empty name.
                    String playerName = ctx.getSource().getPlayer() == null
                        ? "" : ctx.getSource().getPlayer().getScoreboardName();
                    ctx.getSource().sendSuccess(() -> Component.literal(
                        "§6[Börse] §7Backend: §f" + svc.walletLine(playerName)
                        + " Guthaben §8| §7Status: " + (svc.isBackendOnline() ? "§aonline" : "§coffline")
                        + " §8| §7offene Orders: §f" + svc.getPendingCount()), false);
                    return 1;
                }))
        );
    }

    /**
     * Shared entry for every opening path; a null player is ignored.
     */
    public static void openTerminal(ServerPlayer player) {
        if (player == null) return;

        // The full catalog audit is requested on each open, before deciding which GUI to show.
        ExchangeDataService.getInstance().auditFullCatalog();
        // Universal-Terminal zuerst; nur wenn es nicht öffnet, die eigene Börsen-GUI.
        if (UniversalTerminal.open(player, UniversalTerminal.TAB_KAUFEN)) {
            return;
        } else {
            ExchangeGui.open(player);
        }
    }

    /** Bankautomaten-Umbau: neue Terminals werden nicht mehr ausgegeben. */
    private static void sendTerminalRetired(net.minecraft.commands.CommandSourceStack source) {
        // false keeps this notice from being broadcast to operators; only the caller sees it.
        source.sendSuccess(() -> Component.literal(
            "§e[Börse] §7Neue Börsen-Terminals werden nicht mehr ausgegeben "
            + "– §6Tresor, Börse und Markt laufen über den Bankautomaten§7 "
            + "(§f/bank give <Spieler> atm§7). Bereits platzierte Börsen-Terminals "
            + "bleiben nutzbar und sind nur vom Besitzer abbaubar."), false);
    }

    // ─────────────────────────── Erkennung ─────────────────────────────

    private static boolean hasExchangeTag(Entity entity) {
        // Null entities are never terminal parts.
        if (entity == null) return false;
        return entity.entityTags().contains(TAG)
            || entity.entityTags().contains("bencraft_exchange_interaction")
            || entity.entityTags().contains("bencraft_exchange_part")
            || entity.entityTags().contains("bencraft_exchange_marker");     // Besitz-Marker
    }

    private static boolean isTerminalBlock(Level world, BlockPos pos) {
        BlockState state = world.getBlockState(pos);
        // Either block state counts here; callers combine this with hasExchangeEntityNear, so
        // neither block alone marks a terminal.
        return state.is(Blocks.EMERALD_BLOCK) || state.is(Blocks.BARRIER);
    }

    private static boolean hasExchangeEntityNear(Level world, BlockPos pos) {
        // new AABB(pos) spans exactly the one block cell, so only entities whose bounding box
        // intersects that cell and which carry TAG are found.
        AABB box = new AABB(pos);
        return !world.getEntities((Entity) null, box, e -> e.entityTags().contains(TAG)).isEmpty();
    }

    private static boolean isTerminalItem(ItemStack stack) {
        // Empty or null stacks are rejected before the item type is inspected.
        if (stack == null || stack.isEmpty()) return false;
        // Only emerald block items qualify; then either the display name or the custom data marks
        // it as a terminal.
        if (stack.getItem() != Blocks.EMERALD_BLOCK.asItem()) return false;
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        if (name != null && name.getString().contains("Börsen-Terminal")) return true;
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        // The custom data is matched as text, so any tag string containing TAG as a substring
        // qualifies.
        return customData != null && customData.copyTag().toString().contains(TAG);
    }

    /**
     * Finds the freshly placed emerald block, enforces one terminal per player, then builds the
     * terminal via a datapack function and records its position.
     */
    private static void buildTerminalIfPlaced(ServerPlayer player, BlockPos pos, java.util.Set<BlockPos> before) {
        Level world = player.level();

        BlockPos terminalPos = null;
        // Fast path: the expected cell holds an emerald block that was not there before the click.
        if (world.getBlockState(pos).is(Blocks.EMERALD_BLOCK) && !before.contains(pos)) {
            terminalPos = pos;
        } else {
            // Fallback scan of the 3x3x3 cube; the first emerald block that is new and has no
            // terminal entity yet is taken, in BlockPos.betweenClosed iteration order.
            for (BlockPos candidate : BlockPos.betweenClosed(pos.offset(-1, -1, -1), pos.offset(1, 1, 1))) {
                if (world.getBlockState(candidate).is(Blocks.EMERALD_BLOCK)
                    && !before.contains(candidate)
                    && !hasExchangeEntityNear(world, candidate)) {
                    // betweenClosed reuses one mutable position, so immutable() is needed before
                    // keeping it past the loop.
                    terminalPos = candidate.immutable();
                    break;
                }
            }
        }
        // No new emerald block means the placement did not happen, so there is nothing to build.
        if (terminalPos == null) return;
        // Guards the fast path, which does not check for an existing terminal entity.
        if (hasExchangeEntityNear(world, terminalPos)) return;

        MinecraftServer server = world.getServer();
        if (server == null) return;

        // Pro Spieler nur EIN Terminal.
        if (de.selsarex.bencraft.shared.PlayerBlocks.findOwned(
                server, player, "exchange") != null) {
            // Flag 3 both notifies neighbours and sends the change to clients, so the removed
            // block vanishes visibly.
            world.setBlock(terminalPos, Blocks.AIR.defaultBlockState(), 3);
            // The player gets a fresh terminal item back in place of the one just consumed by
            // placement.
            player.getInventory().placeItemBackInInventory(de.selsarex.bencraft.shared.PlayerBlocks.exchangeItem());
            player.sendSystemMessage(Component.literal(
                "§8[§6Börse§8] §cDu besitzt bereits ein Börsen-Terminal – jeder Spieler darf nur "
                + "eines aufstellen. Das Item wurde dir zurückgegeben."));
            player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket(
                Component.literal("§c✋ Nur ein Börsen-Terminal pro Spieler!")));
            return;
        }

        // Als Spieler an der Position ausführen, damit in der
        // Setup-Funktion @s der platzierende Spieler ist.
        String cmd = "execute as " + player.getScoreboardName()
            + " positioned " + terminalPos.getX() + " " + terminalPos.getY() + " " + terminalPos.getZ()
            + " run function bencraft:setup_exchange_at_block";
        // Output is suppressed so the command's feedback does not reach the player's chat.
        server.getCommands().performPrefixedCommand(
            player.createCommandSourceStack().withSuppressedOutput(), cmd);
        // Blockposition des Terminals für den Spieler registrieren.
        de.selsarex.bencraft.shared.PlayerBlocks.record(player, "exchange", terminalPos);
        System.out.println("[BencraftBoerse] Börsen-Terminal aufgebaut bei "
            + terminalPos.toShortString() + " für " + player.getScoreboardName());
    }

    // ─────────────────────────── Abbau ─────────────────────────────────

    /** Darf dieser Spieler dieses (bestehende) Terminal abbauen? */
    private static boolean mayDismantle(ServerPlayer player, Level world, BlockPos pos) {
        // Creative players, a missing server and operators may always dismantle.
        if (player.isCreative()) return true;
        MinecraftServer server = world.getServer();
        if (server == null) return true;
        if (server.getPlayerList().isOp(new net.minecraft.server.players.NameAndId(player.getGameProfile()))) return true;

        Scoreboard scoreboard = server.getScoreboard();
        Objective playerIdObj = scoreboard.getObjective("bencraft_id");
        Objective ownerIdObj = scoreboard.getObjective("bencraft_owner_id");
        // Missing objectives mean ownership cannot be checked, so dismantling is allowed.
        if (playerIdObj == null || ownerIdObj == null) return true; // Scoreboard nicht bereit → alter Zustand

        // Inflating by 1.5 gives a 4x4x4 box centred on the block, reaching into neighbouring
        // cells.
        AABB box = new AABB(pos).inflate(1.5);
        List<Entity> markers = world.getEntities((Entity) null, box,
            e -> e.entityTags().contains("bencraft_exchange_marker"));
        if (markers.isEmpty()) return true; // kein Besitz-Marker → wie alt behandeln
        // Der Marker dieses Terminals ist der nächste zur Blockmitte, nicht der eines Nachbarterminals.
        markers.sort(java.util.Comparator.comparingDouble(e -> pos.distToCenterSqr(e.position())));

        var ownerScore = scoreboard.getPlayerScoreInfo(markers.get(0), ownerIdObj);
        // A marker without an owner score is treated as unowned and may be removed.
        if (ownerScore == null) return true;

        var playerScore = scoreboard.getPlayerScoreInfo(player, playerIdObj);
        // A player with no ID score can never match an owner ID, so removal is denied.
        if (playerScore == null) return false; // noch keine ID → kann dieses Terminal nicht besitzen
        // Ownership is simply equality of the player's ID score and the marker's owner score.
        return playerScore.value() == ownerScore.value();
    }

    private static void denyDismantle(ServerPlayer player, Level world, BlockPos pos) {
        // A null player argument lets every nearby player, including the attacker, hear the lock
        // and anvil sounds.
        world.playSound(null, pos, SoundEvents.CHEST_LOCKED, SoundSource.BLOCKS, 1.0f, 0.7f);
        world.playSound(null, pos, SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 0.4f, 0.6f);
        player.sendSystemMessage(Component.literal("§8[§6Börse§8] §cDieses Börsen-Terminal gehört einem anderen Spieler. Nur der Eigentümer kann es abbauen."));
        // The action bar repeats the denial as a short, visible notice.
        player.connection.send(new ClientboundSetActionBarTextPacket(
            Component.literal("§c⛔ Geschützt! Du bist nicht der Eigentümer.")));
    }

    public static void dismantleExchange(ServerPlayer player, BlockPos pos, Level world) {
        // The block is cleared first, with flag 3 so clients see it disappear.
        world.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);

        AABB box = new AABB(pos).inflate(1.5);
        // Within the same 4x4x4 box only entities tagged TAG or with the part tag are discarded.
        List<Entity> entitiesToRemove = world.getEntities((Entity) null, box, e ->
            e.entityTags().contains(TAG) || e.entityTags().contains("bencraft_exchange_part")
        );
        for (Entity e : entitiesToRemove) e.discard();

        // The terminal item goes to whoever dismantles, owner or operator;
        // placeItemBackInInventory drops it at the player if the inventory is full.
        player.getInventory().placeItemBackInInventory(de.selsarex.bencraft.shared.PlayerBlocks.exchangeItem());
        // Nur die Aufzeichnung dieses Terminals löschen: baut ein Operator ein fremdes ab, bleibt seine eigene.
        de.selsarex.bencraft.shared.PlayerBlocks.clearAt(player, "exchange", world, pos);

        // Two sounds play for everyone nearby to confirm the removal.
        world.playSound(null, pos, SoundEvents.ANVIL_DESTROY, SoundSource.BLOCKS, 0.8f, 1.2f);
        world.playSound(null, pos, SoundEvents.VAULT_BREAK, SoundSource.BLOCKS, 1.0f, 1.0f);
        player.sendSystemMessage(Component.literal("§8[§6Börse§8] §aBörsen-Terminal abgebaut und zurück ins Inventar erhalten."));
        // The action bar gives a short confirmation next to the chat message.
        player.connection.send(new ClientboundSetActionBarTextPacket(
            Component.literal("§e🏛 Börsen-Terminal abgebaut!")));
    }
}
