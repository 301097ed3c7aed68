/*
 * Builds the mod's items and blocks as static constants and, through one guarded register call,
 * adds them, sixteen coloured baskets and a creative tab to the built-in registries. id and
 * itemProps give each object the same resource key in its properties and at registration. The
 * basket lists are filled only during registration, so before that they are empty and istKoerbchen
 * returns false. The tab goes in the top row, at the first column after the reserved vanilla slots
 * that no already registered tab uses.
 */
package de.selsarex.bencraft.dogs;

import de.selsarex.bencraft.dogs.block.HundekoerbchenBlock;
import de.selsarex.bencraft.dogs.block.HundenapfBlock;
import de.selsarex.bencraft.dogs.block.HundestandBlock;
import de.selsarex.bencraft.dogs.item.DogRegisterItem;
import de.selsarex.bencraft.dogs.item.DogWhistleItem;

import java.util.List;

/**
 * Registriert die Gegenstände, Blöcke und die Kreativmodus-Karte der
 * Hundewache.
 */
public final class DogsRegistry {

    /**
     * Only static members; no instances.
     */
    private DogsRegistry() {}

    /**
     * Each item's properties carry the same id that register uses later; the whistle and the
     * register book do not stack.
     */
    public static final net.minecraft.world.item.Item HUNDEPFEIFE =
            new DogWhistleItem(itemProps("hundepfeife").stacksTo(1).rarity(net.minecraft.world.item.Rarity.UNCOMMON));

    public static final net.minecraft.world.item.Item HUNDEREGISTER =
            new DogRegisterItem(itemProps("hunderegister").stacksTo(1));

    /**
     * Plain item with no class of its own; DogsMod recognises it by comparing the held stack with
     * this constant.
     */
    public static final net.minecraft.world.item.Item HUNDEKUCHEN =
            new net.minecraft.world.item.Item(itemProps("hundekuchen").stacksTo(16));

    /**
     * The block's properties hold the key "hundestand", the same path under which register adds
     * the block; strength 1.5 with wood sound.
     */
    public static final net.minecraft.world.level.block.Block HUNDESTAND =
            new HundestandBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                    .setId(net.minecraft.resources.ResourceKey.create(
                            net.minecraft.core.registries.Registries.BLOCK, id("hundestand")))
                    .strength(1.5f).sound(net.minecraft.world.level.block.SoundType.WOOD));
    /**
     * Block item under the same path "hundestand" in the item registry.
     */
    public static final net.minecraft.world.item.Item HUNDESTAND_ITEM =
            new net.minecraft.world.item.BlockItem(HUNDESTAND, itemProps("hundestand"));

    /**
     * noOcclusion stops the bowl from hiding neighbouring block faces.
     */
    public static final net.minecraft.world.level.block.Block HUNDENAPF =
            new HundenapfBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                    .setId(net.minecraft.resources.ResourceKey.create(
                            net.minecraft.core.registries.Registries.BLOCK, id("hundenapf")))
                    .strength(1.0f).sound(net.minecraft.world.level.block.SoundType.WOOD)
                    .noOcclusion());
    public static final net.minecraft.world.item.Item HUNDENAPF_ITEM =
            new net.minecraft.world.item.BlockItem(HUNDENAPF, itemProps("hundenapf").stacksTo(16));

    /** Die sechzehn Hundekoerbchen, eins je Farbe. */
    public static final String[] KOERBCHEN_FARBEN = {
            "weiss", "orange", "magenta", "hellblau", "gelb", "hellgruen", "rosa",
            "grau", "hellgrau", "tuerkis", "violett", "blau", "braun", "gruen",
            "rot", "schwarz"
    };
    /**
     * Public mutable lists filled by registryKoerbchen in KOERBCHEN_FARBEN order, so index i in
     * both lists refers to the same colour; both are empty until register has run.
     */
    public static final List<net.minecraft.world.level.block.Block> KOERBCHEN =
            new java.util.ArrayList<net.minecraft.world.level.block.Block>();
    public static final List<net.minecraft.world.item.Item> KOERBCHEN_ITEMS =
            new java.util.ArrayList<net.minecraft.world.item.Item>();

    /**
     * Key under which the tab is registered; DogsMod uses it both to add tab contents and to look
     * the tab up again.
     */
    public static final net.minecraft.resources.ResourceKey<net.minecraft.world.item.CreativeModeTab>
            TAB_KEY = net.minecraft.resources.ResourceKey.create(
            net.minecraft.core.registries.Registries.CREATIVE_MODE_TAB, id("hundewache"));

    /**
     * Set before anything is registered, so every later call returns at once, even if the first
     * attempt threw partway through.
     */
    private static boolean registered = false;

    // Die Spalten 0 bis hierhin bleiben in der oberen Reihe frei.
    private static final int VANILLA_OBEN_MAX = 6;

    /** Meldet alles genau einmal an. */
    public static synchronized void register() {
        if (registered) return;
        registered = true;
        // Any Throwable is logged as an error and not rethrown. Registration stops at the failing
        // step, so if the whistle throws, nothing after it is registered.
        try {
        net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.ITEM,
                id("hundepfeife"), HUNDEPFEIFE);
        net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.ITEM,
                id("hunderegister"), HUNDEREGISTER);
        net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.ITEM,
                id("hundekuchen"), HUNDEKUCHEN);
        net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.BLOCK,
                id("hundestand"), HUNDESTAND);
        net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.ITEM,
                id("hundestand"), HUNDESTAND_ITEM);
        net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.BLOCK,
                id("hundenapf"), HUNDENAPF);
        net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.ITEM,
                id("hundenapf"), HUNDENAPF_ITEM);
        // Baskets are registered before the tab is built.
        registryKoerbchen();
        registryKarte();
        DogsMod.LOG.info("[Hundewache] Hundepfeife, Hunderegister, Hundekuchen, Hundeständer und Hundenapf angemeldet.");
        } catch (Throwable t) {
            DogsMod.LOG.error("[Hundewache] Anmeldung der Gegenstände fehlgeschlagen: {} – die Mod muss "
                    + "über den preLaunch-Haken geladen werden.", t.toString());
        }
    }

    /**
     * Meldet ein Koerbchen je Farbe an, als Block und als Gegenstand, in der
     * Reihenfolge der Farbstoffe.
     */
    private static void registryKoerbchen() {
        // Clearing first means the lists hold only the entries from this run.
        KOERBCHEN.clear();
        KOERBCHEN_ITEMS.clear();
        for (final String farbe : KOERBCHEN_FARBEN) {
            // One basket per colour: strength 0.6, wool sound, no occlusion, id "hundekoerbchen_"
            // plus the colour, for example hundekoerbchen_rot.
            final net.minecraft.world.level.block.Block stein = new HundekoerbchenBlock(
                    net.minecraft.world.level.block.state.BlockBehaviour.Properties.of()
                            .setId(net.minecraft.resources.ResourceKey.create(
                                    net.minecraft.core.registries.Registries.BLOCK,
                                    id("hundekoerbchen_" + farbe)))
                            .strength(0.6f).sound(net.minecraft.world.level.block.SoundType.WOOL)
                            .noOcclusion());
            net.minecraft.core.Registry.register(
                    net.minecraft.core.registries.BuiltInRegistries.BLOCK,
                    id("hundekoerbchen_" + farbe), stein);
            KOERBCHEN.add(stein);
            final net.minecraft.world.item.Item gegenstand = new net.minecraft.world.item.BlockItem(
                    stein, itemProps("hundekoerbchen_" + farbe));
            net.minecraft.core.Registry.register(
                    net.minecraft.core.registries.BuiltInRegistries.ITEM,
                    id("hundekoerbchen_" + farbe), gegenstand);
            KOERBCHEN_ITEMS.add(gegenstand);
        }
        // Builds a space-separated list of the registered basket ids for the log.
        final StringBuilder namen = new StringBuilder();
        for (net.minecraft.world.level.block.Block b : KOERBCHEN) {
            namen.append(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(b)).append(' ');
        }
        DogsMod.LOG.info("[Hundewache] {} Koerbchen angemeldet: {}", KOERBCHEN.size(), namen);
        // Reads the red and white baskets back from the block registry by id and logs the results
        // as a spot check.
        DogsMod.LOG.info("[Hundewache] Probe rot={} weiss={}",
                net.minecraft.core.registries.BuiltInRegistries.BLOCK.getValue(id("hundekoerbchen_rot")),
                net.minecraft.core.registries.BuiltInRegistries.BLOCK.getValue(id("hundekoerbchen_weiss")));
    }

    /**
     * Scans every tab already in the registry, notes the columns used in the top row, then
     * registers this mod's tab at the first free column.
     */
    private static void registryKarte() {
        final java.util.TreeSet<Integer> oben = new java.util.TreeSet<Integer>();
        final StringBuilder belegung = new StringBuilder();
        int geprueft = 0;
        int unlesbar = 0;
        for (final net.minecraft.resources.ResourceKey<net.minecraft.world.item.CreativeModeTab> schluessel
                : net.minecraft.core.registries.BuiltInRegistries.CREATIVE_MODE_TAB.registryKeySet()) {
            // Counts every key, including keys whose tab throws when read; those are also counted
            // separately as unreadable.
            geprueft++;
            try {
                final net.minecraft.world.item.CreativeModeTab andere =
                        net.minecraft.core.registries.BuiltInRegistries.CREATIVE_MODE_TAB
                                .getValueOrThrow(schluessel);
                // Only top-row tabs affect the column choice; their column and id go into the log
                // text.
                if (andere.row() == net.minecraft.world.item.CreativeModeTab.Row.TOP) {
                    oben.add(andere.column());
                    if (belegung.length() > 0) belegung.append(", ");
                    belegung.append(andere.column()).append('=').append(schluessel.identifier());
                }
            } catch (final Throwable t) {
                // Unlesbare Karten werden nur gezaehlt.
                unlesbar++;
            }
        }
        // Example: vanilla tabs in columns 0 to 6 plus another mod's tab in 7 give column 8; with
        // no other mod tab the result is 7.
        final int spalte = ersteFreieSpalteOben(oben);
        // The icon is a supplier, so the whistle stack is created only when the tab icon is
        // needed; the title is a translation key.
        final net.minecraft.world.item.CreativeModeTab reiter = net.minecraft.world.item.CreativeModeTab
                .builder(net.minecraft.world.item.CreativeModeTab.Row.TOP, spalte)
                .title(net.minecraft.network.chat.Component.translatable("itemGroup.bencraft_dogs.hundewache"))
                .icon(() -> new net.minecraft.world.item.ItemStack(HUNDEPFEIFE))
                .build();
        net.minecraft.core.Registry.register(
                net.minecraft.core.registries.BuiltInRegistries.CREATIVE_MODE_TAB, TAB_KEY, reiter);
        DogsMod.LOG.info("[Hundewache] Kreativkarte angemeldet: Reihe TOP, Spalte {} "
                + "– Register hatte {} Karten ({} noch nicht lesbar), obere Reihe "
                + "belegt bei [{}]; Vanilla-Plätze 0–{} bleiben unberührt.",
                spalte, geprueft, unlesbar, belegung,
                VANILLA_OBEN_MAX);
    }

    /**
     * Die niedrigste Spalte der oberen Reihe hinter den Vanilla-Plaetzen, die
     * keine andere Karte belegt.
     */
    private static int ersteFreieSpalteOben(final java.util.TreeSet<Integer> belegt) {
        // Columns 0 to VANILLA_OBEN_MAX are always skipped, so the result is at least 7, then it
        // moves past each occupied column. Example: occupied {7, 9} gives 8.
        int spalte = 0;
        while (spalte <= VANILLA_OBEN_MAX
                || belegt.contains(spalte)) {
            spalte++;
        }
        return spalte;
    }

    /** Identifier im Namensraum der Mod. */
    static net.minecraft.resources.Identifier id(final String pfad) {
        // Prefixes the path with MOD_ID, for example "hundenapf" becomes bencraft_dogs:hundenapf.
        return net.minecraft.resources.Identifier.fromNamespaceAndPath(
                DogsMod.MOD_ID, pfad);
    }

    private static net.minecraft.world.item.Item.Properties itemProps(final String pfad) {
        // Item properties that already carry the item's registry key, so the object and its
        // registration share one id.
        return new net.minecraft.world.item.Item.Properties()
                .setId(net.minecraft.resources.ResourceKey.create(
                        net.minecraft.core.registries.Registries.ITEM, id(pfad)));
    }

    /** Ist dieser Zustand ein Hundekoerbchen? */
    public static boolean istKoerbchen(final net.minecraft.world.level.block.state.BlockState s) {
        // Linear scan over the registered baskets; it returns false before registration because
        // the list is still empty.
        for (net.minecraft.world.level.block.Block b : KOERBCHEN) {
            if (s.is(b)) return true;
        }
        return false;
    }

    /** Ist dieser Zustand ein Hundenapf? */
    public static boolean istNapf(final net.minecraft.world.level.block.state.BlockState s) {
        // A null state returns false instead of being dereferenced.
        return s != null && s.is(HUNDENAPF);
    }
}
