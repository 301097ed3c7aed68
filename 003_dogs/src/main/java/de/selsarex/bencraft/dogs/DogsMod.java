/*
 * Hooks the dog-guard mod into the Fabric lifecycle. At mod start it registers items, blocks and
 * the creative tab, loads the dog and bowl stores from the config directory, and registers network
 * payload types. Server start reloads both stores, registers the server-side network handlers and
 * checks the tab contents. Server stop saves both stores. Ticks, wolf deaths, damage, commands,
 * entity clicks and block clicks are routed into DogManager. The registry call runs first so that
 * its items and tab key are in the registries before the listeners built on them are attached.
 */
package de.selsarex.bencraft.dogs;

import de.selsarex.bencraft.dogs.command.DogsCommand;
import de.selsarex.bencraft.dogs.item.DogRegisterItem;
import de.selsarex.bencraft.dogs.item.DogWhistleItem;
import de.selsarex.bencraft.dogs.net.DogsNet;
import de.selsarex.bencraft.dogs.service.DogManager;
import de.selsarex.bencraft.dogs.service.DogStore;
import de.selsarex.bencraft.dogs.service.NapfStore;

import java.io.File;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Einstieg der Hundewache: meldet Gegenstände, Blöcke, Kreativkarte,
 * Ereignisse und Befehle an.
 */
public class DogsMod implements ModInitializer {

    /**
     * Namespace that DogsRegistry.id puts in front of every block, item and tab path, so changing
     * it renames everything this mod registers.
     */
    public static final String MOD_ID = "bencraft_dogs";
    public static final String VERSION = "1.12.0";
    public static final Logger LOG = LoggerFactory.getLogger("Hundewache");

    @Override
    public void onInitialize() {
        // Gegenstände, Blöcke und Kreativkarte anmelden.
        DogsRegistry.register();

        // Gespeicherte Daten aus config/ laden.
        DogStore.getInstance().init(new File("config"));
        // Both stores get the relative directory "config", which resolves against the process
        // working directory; the SERVER_STARTING handler initialises them again with the same
        // directory.
        NapfStore.getInstance().init(new File("config"));
        // Only the payload types are registered here; the server-side receivers are attached
        // later, when a server starts.
        DogsNet.registerPayloads();

        // Fills the mod's own tab each time its contents are built, in display order: five single
        // items, then the baskets in the order registryKoerbchen added them.
        CreativeModeTabEvents.modifyOutputEvent(DogsRegistry.TAB_KEY).register(output -> {
            output.accept(DogsRegistry.HUNDEPFEIFE);
            output.accept(DogsRegistry.HUNDEREGISTER);
            output.accept(DogsRegistry.HUNDEKUCHEN);
            output.accept(DogsRegistry.HUNDESTAND_ITEM);
            output.accept(DogsRegistry.HUNDENAPF_ITEM);
            // Die sechzehn Koerbchen.
            for (net.minecraft.world.item.Item korb : DogsRegistry.KOERBCHEN_ITEMS) output.accept(korb);
        });

        // Runs on every server start, so a server started a second time in the same process
        // reloads the stores and registers the handlers again.
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            // Beim Serverstart erneut laden, Netz-Handler und Server anmelden.
            DogStore.getInstance().init(new File("config"));
            NapfStore.getInstance().init(new File("config"));
            DogsNet.registerServerHandlers();
            DogManager.setServer(server);
            LOG.info("[Hundewache] Register bereit – {} Hunde, {} gefüllte Näpfe.",
                    DogStore.getInstance().count(), NapfStore.getInstance().anzahl());
            // The regex "§." removes each section sign together with the character after it, so a
            // formatted "§aText" is logged as "Text".
            LOG.info("[Hundewache] {}", DogManager.rezepte(server).replaceAll("§.", ""));
            // Diagnostic only: any Throwable is caught and logged as a warning, so a failure here
            // does not stop the server from starting.
            try {
                // Karteninhalt einmal vorab füllen und prüfen, wie viele der
                // eigenen Gegenstände darin stehen.
                net.minecraft.world.item.CreativeModeTab tab =
                        net.minecraft.core.registries.BuiltInRegistries.CREATIVE_MODE_TAB
                                .getValueOrThrow(DogsRegistry.TAB_KEY);
                // Builds the tab contents using the server's enabled feature flags and registry
                // access, with false for the operator-permission flag.
                tab.buildContents(new net.minecraft.world.item.CreativeModeTab.ItemDisplayParameters(
                        server.getWorldData().enabledFeatures(), false,
                        server.registryAccess()));
                // Collecting the items in a set means several stacks of the same item count as one
                // match.
                java.util.Set<Object> vorhanden = new java.util.HashSet<Object>();
                for (net.minecraft.world.item.ItemStack s : tab.getDisplayItems()) {
                    vorhanden.add(s.getItem());
                }
                // This list has to match the tab output listener; an item added there but not here
                // is never counted. With all baskets registered it holds 5 + 16 = 21 items.
                java.util.List<net.minecraft.world.item.Item> erwartet =
                        new java.util.ArrayList<net.minecraft.world.item.Item>();
                erwartet.add(DogsRegistry.HUNDEPFEIFE);
                erwartet.add(DogsRegistry.HUNDEREGISTER);
                erwartet.add(DogsRegistry.HUNDEKUCHEN);
                erwartet.add(DogsRegistry.HUNDESTAND_ITEM);
                erwartet.add(DogsRegistry.HUNDENAPF_ITEM);
                erwartet.addAll(DogsRegistry.KOERBCHEN_ITEMS);
                // Counts how many expected items actually appear in the built contents; the log
                // then shows a line such as "21 von 21".
                int eigeneGefunden = 0;
                for (net.minecraft.world.item.Item i : erwartet) {
                    if (vorhanden.contains(i)) eigeneGefunden++;
                }
                LOG.info("[Hundewache] Kreativkarte gepr\u00fcft: Reihe {}, Spalte {}, "
                        + "{} Gegenst\u00e4nde im Inhalt, davon {} von {} erwarteten eigenen.",
                        tab.row(), tab.column(),
                        tab.getDisplayItems().size(), eigeneGefunden, erwartet.size());
            } catch (Throwable t) {
                LOG.warn("[Hundewache] Kreativkarte lie\u00df sich nicht vorab f\u00fcllen: {}",
                        t.toString());
            }
        });

        // Vor dem Abschalten speichern.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Both stores are saved while the server is stopping, so the stored data is written
            // before shutdown.
            DogStore.getInstance().save();
            NapfStore.getInstance().save();
        });

        // DogManager.tick runs once at the end of every server tick.
        ServerTickEvents.END_SERVER_TICK.register(DogManager::tick);

        // Stirbt ein Wolf, erfährt es der DogManager.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            // Only wolf deaths are forwarded; other entities' deaths are ignored here.
            if (entity instanceof Wolf wolf) DogManager.wolfGestorben(wolf);
        });

        // Diensthunde nehmen keinen Fall- und keinen Erstickungsschaden.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
            // Returning true lets the damage go through and false cancels it. Entities that are
            // not wolves, and wolves that DogManager does not count as service dogs, take all
            // damage as usual.
            if (!(entity instanceof Wolf wolf) || !DogManager.istDiensthund(wolf)) return true;
            // For a service dog, fall damage is reported to DogManager together with its amount
            // and then cancelled.
            if (source.is(DamageTypes.FALL)) {
                DogManager.sturzAbgewehrt(wolf, amount);
                return false;
            }
            // Suffocation inside a block is cancelled in the same way. Every other damage type
            // still reaches the service dog.
            if (source.is(DamageTypes.IN_WALL)) {
                DogManager.erstickenAbgewehrt(wolf);
                return false;
            }
            return true;
        });

        CommandRegistrationCallback.EVENT.register(DogsCommand::register);

        // Interact-Entity auf einem Wolf: Register-Klick ODER Einpfeifen ODER
        // Füttern mit Hundekuchen.
        UseEntityCallback.EVENT.register((player, world, hand, target, hit) -> {
            // Acts only on the server and only for the main hand, so the off-hand pass of the same
            // click does nothing.
            if (world.isClientSide() || hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
            if (!(player instanceof ServerPlayer sPlayer) || !(target instanceof Wolf wolf)) return InteractionResult.PASS;
            ItemStack held = sPlayer.getItemInHand(hand);
            // Checks run in order (register item, whistle, dog biscuit) and the first match
            // consumes the click with SUCCESS. The whistle branch passes the held stack, not the
            // clicked wolf.
            if (held.getItem() instanceof DogRegisterItem) {
                DogManager.registerWolf(sPlayer, wolf);
                return InteractionResult.SUCCESS;
            }
            if (held.getItem() instanceof DogWhistleItem) {
                DogManager.whistle(sPlayer, held);
                return InteractionResult.SUCCESS;
            }
            if (held.is(DogsRegistry.HUNDEKUCHEN)) {
                DogManager.feed(sPlayer, wolf, held);
                return InteractionResult.SUCCESS;
            }
            // Any other held item is passed on, so ordinary wolf interactions keep working.
            return InteractionResult.PASS;
        });

        // Rechtsklick auf den Hundestand (Block) öffnet die Oberfläche.
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            if (world.isClientSide() || hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
            // Only a click on the HUNDESTAND block opens the interface; every other block is
            // passed on.
            if (!world.getBlockState(hit.getBlockPos()).is(DogsRegistry.HUNDESTAND)) return InteractionResult.PASS;
            // A player object that is not a ServerPlayer falls through to PASS.
            if (player instanceof ServerPlayer sPlayer) {
                DogManager.openUi(sPlayer);
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.PASS;
        });

        LOG.info("[Hundewache] Hundewache {} geladen (Hundepfeife, Hunderegister, Hundeständer, Hundenapf).", VERSION);
    }
}
