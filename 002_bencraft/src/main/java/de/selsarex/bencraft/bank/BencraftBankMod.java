/*
 * Wires the server side of the bank and exchange features into Fabric. Initialisation loads the
 * config-backed services, registers network payloads at once and their handlers on server start,
 * and builds the /bank and /atm command trees. Interaction events treat a barrier or vault block
 * holding an entity tagged "bencraft_atm" (and the tagged ATM entities themselves) as an ATM that
 * opens the bank menu or is dismantled with permission. ATM placement is checked by PlayerBlocks
 * and rechecked later by enforceSingleAtm, which relies on the end-of-tick
 * PlayerBlocks.runDeferred call to run at all.
 */
package de.selsarex.bencraft.bank;

import com.mojang.brigadier.arguments.StringArgumentType;

import de.selsarex.bencraft.bank.gui.BankGui;
import de.selsarex.bencraft.bank.net.BankNet;
import de.selsarex.bencraft.bank.service.BankDataService;
import de.selsarex.bencraft.exchange.net.ExchangeNet;
import de.selsarex.bencraft.shared.PlayerBlocks;
import de.selsarex.bencraft.shared.UniversalTerminal;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

public class BencraftBankMod implements ModInitializer {

    public static final String MOD_ID = "bencraft_bank";

    @Override
    public void onInitialize() {
        System.out.println("[BencraftBank] Initialisiere serverseitiges Bank- & Marktplatz-GUI...");

        // The relative path resolves against the process working directory, and both services
        // share this same directory.
        java.io.File configDir = new java.io.File("config");
        BankDataService.getInstance().init(configDir);
        PlayerBlocks.init(configDir);

        // Marktplatz (Börse) – eigene Payloads, Server-Handler beim Serverstart.
        ExchangeNet.registerPayloads();
        // Payload types must be known at initialisation, while the server handlers are attached on
        // every SERVER_STARTING, so a restarted integrated server gets them again.
        ServerLifecycleEvents.SERVER_STARTING.register(s -> ExchangeNet.registerServerHandlers());

        // Beim Serverstart den Registry-Zugriff an den BankDataService übergeben
        ServerLifecycleEvents.SERVER_STARTING.register(s -> {
            // Registry access exists only on a running server instance; each start hands over its
            // own, replacing the value from any earlier start.
            BankDataService.setRegistryAccess(s.registryAccess());
        });

        // Bank-Netzwerk: Payload-Typen sofort registrieren, Server-Handler beim Serverstart.
        BankNet.registerPayloads();
        ServerLifecycleEvents.SERVER_STARTING.register(s -> BankNet.registerServerHandlers());

        // 1. Registriere die Befehle "/bank" und "/atm"
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // A bare /bank opens the menu; reload, configure and give are sub-literals that each
            // carry their own permission predicate.
            dispatcher.register(Commands.literal("bank")
                    // Konfiguration ohne Neustart neu laden
                    .then(Commands.literal("reload")
                            .requires(source -> source.getEntity() == null || (source.getPlayer() != null && source.getServer().getPlayerList().isOp(new NameAndId(source.getPlayer().getGameProfile()))))
                            .executes(context -> {
                                // The URL in the feedback is read after the reload, so it shows
                                // the freshly loaded value.
                                BankDataService.getInstance().reloadConfig();
                                context.getSource().sendSuccess(
                                        () -> Component.literal("§a[BencraftBank] Konfiguration wurde neu geladen! Backend-URL: §e" + BankDataService.getInstance().getBackendUrl()), true);
                                return 1;
                            })
                    )
                    // Backend-Konfiguration aktualisieren
                    .then(Commands.literal("configure")
                            .requires(source -> source.getEntity() == null || (source.getPlayer() != null && source.getServer().getPlayerList().isOp(new NameAndId(source.getPlayer().getGameProfile()))))
                            .then(Commands.argument("configParams", StringArgumentType.greedyString())
                                    .executes(context -> {
                                        // The greedy argument captures the rest of the line, which
                                        // is then split on runs of whitespace; for input "url" key
                                        // extra, parts[0] is "url", parts[1] is key and extra is
                                        // ignored.
                                        String input = StringArgumentType.getString(context, "configParams").trim();
                                        String[] parts = input.split("\\s+");

                                        if (parts.length >= 2) {
                                            // The regex strips at most one leading and one
                                            // trailing double quote; a quoted value still cannot
                                            // contain spaces, because splitting has already
                                            // happened.
                                            String newBackendUrl = parts[0].replaceAll("^\"|\"$", "");
                                            String newInternalSecret = parts[1].replaceAll("^\"|\"$", "");

                                            // Backend-URL und Secret im BankDataService aktualisieren
                                            BankDataService.getInstance().updateConfig(newBackendUrl, newInternalSecret);

                                            // Only the URL is echoed, and the true flag also
                                            // broadcasts this feedback to other operators.
                                            context.getSource().sendSuccess(() -> Component.literal("§a[BencraftBank] Backend-URL auf §e" + newBackendUrl + " §aaktualisiert und synchronisiert!"), true);
                                            return 1;
                                        } else {
                                            // Returning 0 reports the command as producing no
                                            // result to Brigadier.
                                            context.getSource().sendFailure(Component.literal("§cVerwendung: /bank configure <backendUrl> <internalSecret>"));
                                            return 0;
                                        }
                                    })
                            )
                    )
                    // Bank- bzw. Automaten-Block an ausgewählte Spieler herausgeben – nur für Operatoren
                    .then(Commands.literal("give")
                            .requires(source -> source.getEntity() == null || (source.getPlayer() != null
                                    && source.getServer().getPlayerList().isOp(new NameAndId(source.getPlayer().getGameProfile()))))
                            .then(Commands.argument("target", EntityArgument.players())
                                    .then(Commands.argument("sorte", StringArgumentType.word())
                                            .suggests((c, b) -> net.minecraft.commands.SharedSuggestionProvider.suggest(
                                                    java.util.List.of("atm", "bank"), b))
                                            .executes(c -> PlayerBlocks.commandGive(c, StringArgumentType.getString(c, "sorte"), false))
                                            .then(Commands.literal("force")
                                                    .executes(c -> PlayerBlocks.commandGive(c, StringArgumentType.getString(c, "sorte"), true)))))
                    )
                    // Standard: Bankmenü öffnen
                    .executes(context -> {
                        // Only a player entity can open the menu; other sources get a failure
                        // message, while the command still returns 1.
                        if (context.getSource().getEntity() instanceof ServerPlayer player) {
                            openBank(player);
                        } else {
                            context.getSource().sendFailure(Component.literal("Dieser Befehl kann nur als Spieler ausgeführt werden."));
                        }
                        return 1;
                    })
            );

            // ⚡ /atm-Befehl
            dispatcher.register(Commands.literal("atm")
                    .then(Commands.literal("block")
                            .executes(context -> {
                                if (context.getSource().getEntity() instanceof ServerPlayer player) {
                                    // This branch has no requires predicate, so any player may
                                    // call it and eligibility is left to
                                    // PlayerBlocks.giveIfEligible.
                                    PlayerBlocks.giveIfEligible(player, "atm");
                                } else {
                                    context.getSource().sendFailure(Component.literal("Dieser Befehl kann nur als Spieler ausgeführt werden."));
                                }
                                return 1;
                            })
                    )
                    // Bankautomat an ausgewählte Spieler herausgeben – nur für Operatoren
                    .then(Commands.literal("give")
                            .requires(source -> source.getEntity() == null || (source.getPlayer() != null
                                    && source.getServer().getPlayerList().isOp(new NameAndId(source.getPlayer().getGameProfile()))))
                            .then(Commands.argument("target", EntityArgument.players())
                                    .executes(c -> PlayerBlocks.commandGive(c, "atm", false))
                                    .then(Commands.literal("force")
                                            .executes(c -> PlayerBlocks.commandGive(c, "atm", true))))
                    )
                    .executes(context -> {
                        if (context.getSource().getEntity() instanceof ServerPlayer player) {
                            openBank(player);
                        } else {
                            context.getSource().sendFailure(Component.literal("Dieser Befehl kann nur als Spieler ausgeführt werden."));
                        }
                        return 1;
                    })
            );
        });

        // 2. Event-Callback: Rechtsklick auf eine Automaten-Entität öffnet das Bankmenü
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            // The callback runs on both logical sides and once per hand; limiting it to the server
            // and the main hand opens the menu once per click.
            if (!world.isClientSide() && hand == InteractionHand.MAIN_HAND) {
                // Any of the three tags opens the menu, so clicking the ATM entity, its
                // interaction entity or a decorative part behaves the same.
                if (entity.entityTags().contains("bencraft_atm") || entity.entityTags().contains("bencraft_atm_interaction") || entity.entityTags().contains("bencraft_atm_part")) {
                    if (player instanceof ServerPlayer serverPlayer && !world.isClientSide() && hand == InteractionHand.MAIN_HAND) {
                        openBank(serverPlayer);
                        return InteractionResult.SUCCESS;
                    }
                }
            }
            // PASS leaves non-ATM entities to vanilla and the remaining listeners.
            return InteractionResult.PASS;
        });

        // =================================================================
        // 🏦 Bankautomat-Block: Rechts-Klick öffnet das Bankmenü
        // =================================================================
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            if (!world.isClientSide() && hand == InteractionHand.MAIN_HAND) {
                BlockPos pos = hitResult.getBlockPos();
                net.minecraft.world.level.block.state.BlockState state = world.getBlockState(pos);
                // Only barrier and vault blocks can be ATM bodies; other block types skip the
                // entity lookup entirely.
                if ((state.is(Blocks.BARRIER) || state.is(Blocks.VAULT))) {
                    // Nur der physische Bankautomat öffnet das Menü – andere Schranken/Vaults bleiben nutzbar
                    boolean isAtm = !world.getEntities((Entity) null, new AABB(pos),
                            e -> e.entityTags().contains("bencraft_atm")).isEmpty();
                    if (isAtm) {
                        if (player instanceof ServerPlayer serverPlayer) {
                            openBank(serverPlayer);
                            // Fabric stops at the first non-PASS result, so opening the menu here
                            // also keeps the placement check registered below from running for
                            // this click.
                            return InteractionResult.SUCCESS;
                        }
                    }
                }
            }
            return InteractionResult.PASS;
        });

        // =================================================================
        // ⚙️ Platzierungs-Limit: Platzierung prüfen & Automat sofort wieder
        //    entfernen, falls das Spieler-Limit überschritten wird.
        // =================================================================
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            // The placement limit is checked once per click, on the server and for the main hand
            // only.
            if (world.isClientSide() || hand != InteractionHand.MAIN_HAND) {
                return InteractionResult.PASS;
            }
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return InteractionResult.PASS;
            }
            // Clicks holding anything other than the ATM item are ignored here.
            if (!PlayerBlocks.isAtmItem(serverPlayer.getItemInHand(hand))) {
                return InteractionResult.PASS;
            }
            net.minecraft.server.MinecraftServer server = world.getServer();
            if (server == null) {
                return InteractionResult.PASS;
            }
            // Returning SUCCESS consumes the click, so vanilla never places the held ATM item.
            if (!PlayerBlocks.mayPlaceNew(server, serverPlayer, "atm")) {
                return InteractionResult.SUCCESS; // Platzierung verhindern
            }
            // Kurz nach dem Setzen des Blocks prüft enforceSingleAtm das Limit.
            PlayerBlocks.later(3, () -> enforceSingleAtm(serverPlayer));
            return InteractionResult.PASS;
        });

        // =================================================================
        // ⚙️ Angriff auf Automaten-Entität oder -Block baut den Automaten ab, sofern erlaubt
        // =================================================================
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            // Left-clicks are handled on the server only; non-server players fall through to
            // vanilla.
            if (world.isClientSide() || !(player instanceof ServerPlayer serverPlayer)) {
                return InteractionResult.PASS;
            }
            if (!entity.entityTags().contains("bencraft_atm")
                    && !entity.entityTags().contains("bencraft_atm_interaction")
                    && !entity.entityTags().contains("bencraft_atm_part")) {
                return InteractionResult.PASS;
            }
            // Permission is checked against the ATM marker at the entity's block position; on
            // denial the player is told and SUCCESS cancels the vanilla attack.
            if (!PlayerBlocks.mayDismantle(serverPlayer, world, entity.blockPosition(), "bencraft_atm_marker")) {
                PlayerBlocks.denyDismantle(serverPlayer, world, entity.blockPosition(), "atm");
                return InteractionResult.SUCCESS;
            }
            // The entity's block position is taken as the ATM block, and dismantleAtm clears
            // tagged entities within 1.5 blocks of it, covering parts near that block.
            dismantleAtm(serverPlayer, entity.blockPosition(), world);
            return InteractionResult.SUCCESS;
        });
        AttackBlockCallback.EVENT.register((player, world, hand, pos, direction) -> {
            if (world.isClientSide() || !(player instanceof ServerPlayer serverPlayer)) {
                return InteractionResult.PASS;
            }
            // Uses the same detection as right-clicking: a barrier or vault block overlapped by an
            // entity tagged "bencraft_atm".
            if ((world.getBlockState(pos).is(Blocks.BARRIER) || world.getBlockState(pos).is(Blocks.VAULT))
                    && !world.getEntities((Entity) null, new AABB(pos),
                    e -> e.entityTags().contains("bencraft_atm")).isEmpty()) {
                if (!PlayerBlocks.mayDismantle(serverPlayer, world, pos, "bencraft_atm_marker")) {
                    PlayerBlocks.denyDismantle(serverPlayer, world, pos, "atm");
                    return InteractionResult.SUCCESS;
                }
                // A single permitted hit dismantles the ATM and hands the item back, with no
                // mining time.
                dismantleAtm(serverPlayer, pos, world);
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.PASS;
        });

        // =================================================================
        // ⚙️ Blockabbau von Bankautomat bzw. Börsen-Anker nur mit Berechtigung
        // =================================================================
        PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, blockEntity) -> {
            // Only server players are restricted; any other breaker passes.
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return true;
            }
            // Barrier and vault blocks are possible ATM bodies, and an emerald block is a possible
            // exchange anchor; every other block breaks without checks.
            boolean isAtmBlock = state.is(Blocks.BARRIER) || state.is(Blocks.VAULT);
            boolean isExchangeAnchor = state.is(Blocks.EMERALD_BLOCK);
            if (!isAtmBlock && !isExchangeAnchor) {
                return true;
            }
            // Breaking is refused only when a tagged ATM entity marks the block and permission is
            // missing; returning false cancels the break, so plain barrier or vault blocks stay
            // breakable.
            if (isAtmBlock && !world.getEntities((Entity) null, new AABB(pos),
                    e -> e.entityTags().contains("bencraft_atm")).isEmpty()
                    && !PlayerBlocks.mayDismantle(serverPlayer, world, pos, "bencraft_atm_marker")) {
                PlayerBlocks.denyDismantle(serverPlayer, world, pos, "atm");
                return false;
            }
            // The exchange anchor follows the same rule with its own entity tag, marker and denial
            // kind.
            if (isExchangeAnchor && !world.getEntities((Entity) null, new AABB(pos),
                    e -> e.entityTags().contains("bencraft_exchange")).isEmpty()
                    && !PlayerBlocks.mayDismantle(serverPlayer, world, pos, "bencraft_exchange_marker")) {
                PlayerBlocks.denyDismantle(serverPlayer, world, pos, "exchange");
                return false;
            }
            return true;
        });

        // 3. Optional: Einen Tick-Listener starten, um auf Scoreboard-Trigger für Terminals zu reagieren
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Runs deferred tasks such as the queued enforceSingleAtm checks, and the bank push,
            // on every tick, before the scoreboard lookup can return early.
            PlayerBlocks.runDeferred();
            BankNet.tickPush(server);
            net.minecraft.world.scores.Scoreboard scoreboard = server.getScoreboard();

            // Wir überprüfen, ob ein Scoreboard-Ziel namens "bencraft_bank" existiert.
            // Wenn nicht, muss es zuerst einmalig im Befehls-Block eingerichtet werden:
            // /scoreboard objectives add bencraft_bank dummy
            net.minecraft.world.scores.Objective objective = scoreboard.getObjective("bencraft_bank");
            // Without the objective the trigger is skipped, while the deferred tasks and the push
            // above have already run for this tick.
            if (objective == null) {
                return; // Scoreboard noch nicht verdrahtet
            }

            // A command block setting, say, a score of 1 on a player opens that player's menu on
            // the next tick end, once.
            server.getPlayerList().getPlayers().forEach(player -> {
                // Players with no score on the objective yield null and are skipped.
                net.minecraft.world.scores.ReadOnlyScoreInfo scoreInfo = scoreboard.getPlayerScoreInfo(player, objective);

                // Falls der Spieler einen Wert > 0 auf dem Scoreboard hat:
                if (scoreInfo != null && scoreInfo.value() > 0) {
                    // Scoreboard sofort zurücksetzen, um Endlosschleifen zu verhindern
                    scoreboard.resetSinglePlayerScore(player, objective);

                    // Bank-GUI bei diesem Spieler öffnen
                    BencraftBankMod.openBank(player);
                }
            });
        });

        System.out.println("[BencraftBank] Serverseitiges Bank-GUI erfolgreich bereitgestellt!");
    }

    public static void openBank(ServerPlayer player){
        // A null player is ignored, so callers need no check of their own.
        if(player == null)return;
        // The universal terminal is tried first on its vault tab; a true result means it handled
        // the opening.
        if (UniversalTerminal.open(player, UniversalTerminal.TAB_TRESOR)) {
            return;
        }

        // Reached only when the universal terminal declined, so the standalone bank GUI is the
        // fallback.
        BankGui.open(player);
    }

    /** Bankautomat abbauen: Schranke entfernen, Deko-Entitäten löschen, Block zurück ins Inventar. */
    public static void dismantleAtm(ServerPlayer player, BlockPos pos, net.minecraft.world.level.Level world) {
        // UPDATE_ALL updates neighbours and notifies clients, so the removed block disappears for
        // everyone at once.
        world.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        // Inflating by 1.5 yields a box from 1.5 blocks below to 2.5 above the block's origin on
        // each axis, catching decorative parts that reach beyond the block itself.
        AABB area = new AABB(pos).inflate(1.5);
        // Only entities tagged as the ATM or as its parts are discarded here.
        for (Entity e : world.getEntities((Entity) null, area,
                t -> t.entityTags().contains("bencraft_atm") || t.entityTags().contains("bencraft_atm_part"))) {
            e.discard();
        }
        // Creative players get no item back, so dismantling in creative does not add ATM items.
        if (!player.isCreative()) {
            player.getInventory().placeItemBackInInventory(PlayerBlocks.atmItem());
        }
        // The ownership record is cleared so the player may place a new ATM afterwards; only a
        // record of this ATM, so dismantling another player's ATM keeps the dismantler's own.
        PlayerBlocks.clearAt(player, "atm", world, pos);
        // A null player argument plays both sounds for everyone nearby, including the dismantler.
        world.playSound(null, pos, net.minecraft.sounds.SoundEvents.ANVIL_DESTROY,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.8F, 1.2F);
        world.playSound(null, pos, net.minecraft.sounds.SoundEvents.VAULT_BREAK,
                net.minecraft.sounds.SoundSource.BLOCKS, 1.0F, 1.0F);
        // Particles can only be sent from a server level; a client level skips them.
        if (world instanceof net.minecraft.server.level.ServerLevel sl) {
            // Fifteen poof particles appear at the block centre, spread 0.3 on each axis, with
            // speed 0.05.
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF, pos.getX() + 0.5, pos.getY() + 0.5,
                    pos.getZ() + 0.5, 15, 0.3, 0.3, 0.3, 0.05);
        }
        player.sendSystemMessage(Component.literal("§8[§6Bank§8] §aBankautomat abgebaut und zurück ins Inventar erhalten."));
        // Besides the chat message, a short action bar line confirms the dismantling.
        player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket(
                Component.literal("§e🏦 Bankautomat abgebaut!")));
    }

    /** Jeder Spieler darf nur EINEN Bankautomaten besitzen – ein weiterer wird direkt wieder abgebaut (Item zurück). */
    private static void enforceSingleAtm(ServerPlayer player) {
        // A level without a server gives nothing to check against.
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }
        // With fewer than two owned ATM positions the limit holds and nothing is dismantled.
        java.util.List<net.minecraft.core.BlockPos> positions = PlayerBlocks.ownedPositions(server, player, "atm");
        if (positions.size() < 2) {
            return;
        }
        // Der dem Spieler nächstgelegene Automat gilt als zuletzt aufgestellt und wird abgebaut
        net.minecraft.core.BlockPos newest = positions.get(0);
        double best = Double.MAX_VALUE;
        for (net.minecraft.core.BlockPos p : positions) {
            double d = p.distToCenterSqr(player.position());
            if (d < best) {
                best = d;
                newest = p;
            }
        }
        player.sendSystemMessage(Component.literal(
                "§8[§6Bank§8] §cJeder Spieler darf nur einen Bankautomaten besitzen – der zuletzt aufgestellte wird zurückgegeben."));
        // Dismantling returns the item, unless the player is in creative, and clears the ownership
        // record of that position only, so the earlier ATM stays registered.
        dismantleAtm(player, newest, player.level());
    }
}
