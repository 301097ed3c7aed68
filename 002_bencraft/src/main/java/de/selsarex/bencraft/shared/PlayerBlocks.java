/*
 * Enforces the one-per-player rules for the two block kinds, "atm" and "exchange": handing out the
 * item, allowing a placement and allowing removal. Ownership is checked live by comparing a tagged
 * marker entity's bencraft_owner_id score with the player's bencraft_id score, while a JSON-backed
 * map keyed by player UUID string and kind caches the last known position. findOwned joins the
 * two: it trusts a cached position only after confirming an owned marker still stands there,
 * otherwise drops the entry, scans every level and records what it finds. Until init runs, changes
 * live only in memory. A small deferral queue runs postponed tasks whenever runDeferred is called.
 */
package de.selsarex.bencraft.shared;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mojang.brigadier.context.CommandContext;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ReadOnlyScoreInfo;
import net.minecraft.world.scores.Scoreboard;

/**
 * Gemeinsame Regeln für Bankautomat und Börsen-Terminal:
 *   1. GEBEN  – ein Spieler bekommt ein Exemplar nur, wenn er keins im
 *      Inventar hat und keins besitzt.
 *   2. PLATZIEREN – ein zweites Exemplar lässt sich nicht aufstellen.
 *   3. ABBAUEN – nur der Besitzer darf seinen Block wieder entfernen.
 *
 * Besitz ergibt sich aus dem Minecraft-Scoreboard:
 *   • jeder Spieler hat eine Spieler-ID (bencraft_id);
 *   • jeder platzierte Block trägt im Marker die bencraft_owner_id seines
 *     Besitzers.
 * Die zuletzt bekannten Positionen werden zusätzlich in bencraft_blocks.json
 * vermerkt und bei Bedarf gegen das Scoreboard geprüft.
 */
public final class PlayerBlocks {

    private PlayerBlocks() {}

    /**
     * Kind keys are used as inner-map keys in the store. markerTag, displayName,
     * hasItemInInventory and giveItem treat any value other than "atm", null included, as the
     * exchange kind.
     */
    public static final String KIND_ATM      = "atm";
    public static final String KIND_EXCHANGE = "exchange";

    /** Entity-Tags der Marker an den platzierten Blöcken. */
    public static final String ATM_MARKER_TAG      = "bencraft_atm_marker";
    public static final String EXCHANGE_MARKER_TAG = "bencraft_exchange_marker";

    /** Scoreboard-Ziele für ID und Besitz-ID. */
    public static final String ID_OBJECTIVE    = "bencraft_id";
    public static final String OWNER_OBJECTIVE = "bencraft_owner_id";

    /** Ein zum Besitzer gehörender Block: Welt + Position. */
    public static final class Placement {
        /**
         * dim holds the dimension identifier string, which stillOurs and clearAt compare by string
         * equality with level.dimension().identifier().
         */
        public String dim;
        public int x, y, z;

        /**
         * Gson uses this constructor when it reads entries back from the JSON file.
         */
        public Placement() {}
        public Placement(String dim, int x, int y, int z) {
            this.dim = dim; this.x = x; this.y = y; this.z = z;
        }

        public BlockPos pos() { return new BlockPos(x, y, z); }
    }

    // ---------------------------------------------------------------- Speicher ----

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The outer key is the player's UUID string and the inner key the kind, e.g. {"<uuid>":
     * {"atm": {dim, x, y, z}}}; each player has at most one position per kind.
     */
    private static final Map<String, Map<String, Placement>> STORE = new ConcurrentHashMap<>();
    /**
     * Null until init runs; save returns without writing while it is null.
     */
    private static File storeFile;

    /**
     * Creates the directory if needed and replaces the in-memory store with the file's contents.
     * The store stays empty when the file is absent, unreadable or holds JSON null. Read errors
     * are only printed, so a broken file leaves the server running with no records instead of
     * throwing.
     */
    public static synchronized void init(File configDir) {
        if (!configDir.exists()) configDir.mkdirs();
        storeFile = new File(configDir, "bencraft_blocks.json");
        // Emptied before loading so that a repeated init does not merge old entries with the
        // file's.
        STORE.clear();
        if (storeFile.isFile()) {
            try (FileReader r = new FileReader(storeFile)) {
                Map<String, Map<String, Placement>> m = GSON.fromJson(r,
                        new TypeToken<Map<String, Map<String, Placement>>>() {}.getType());
                if (m != null) STORE.putAll(m);
            } catch (Exception e) {
                System.out.println("[BencraftBlocks] Aufzeichnung konnte nicht gelesen werden: " + e.getMessage());
            }
        }
        System.out.println("[BencraftBlocks] Besitzaufzeichnung geladen – " + STORE.size() + " Spieler mit eigenem Block.");
    }

    /**
     * Rewrites the whole file from the current store on every call; being synchronized with init,
     * a write cannot interleave with a reload.
     */
    public static synchronized void save() {
        if (storeFile == null) return;
        try (FileWriter w = new FileWriter(storeFile)) {
            GSON.toJson(STORE, w);
        } catch (Exception e) {
            System.out.println("[BencraftBlocks] Aufzeichnung konnte nicht geschrieben werden: " + e.getMessage());
        }
    }

    /**
     * Overwrites any earlier position of this kind for the player and persists at once. The stored
     * dimension is that of the player's current level, not one derived from pos.
     */
    public static void record(ServerPlayer player, String kind, BlockPos pos) {
        String dim = player.level().dimension().identifier().toString();
        STORE.computeIfAbsent(player.getUUID().toString(), k -> new ConcurrentHashMap<>())
             .put(kind, new Placement(dim, pos.getX(), pos.getY(), pos.getZ()));
        save();
    }

    /**
     * Writes the file only if an entry was actually removed, so clearing a kind that was never
     * recorded costs no file write.
     */
    public static void clear(ServerPlayer player, String kind) {
        Map<String, Placement> pm = STORE.get(player.getUUID().toString());
        if (pm != null && pm.remove(kind) != null) save();
    }

    /** Löscht die Aufzeichnung nur, wenn sie diesen Block meint; baut ein Operator einen fremden ab, bleibt seine eigene. */
    public static void clearAt(ServerPlayer player, String kind, Level level, BlockPos pos) {
        Placement pl = recorded(player.getUUID(), kind);
        // A recorded position counts as this block when it is in the same dimension and less than
        // 2.5 blocks away; e.g. recorded (10,64,10) and broken (11,64,11) are about 1.41 apart and
        // match, while (12,64,12) at about 2.83 does not.
        if (pl != null && pl.pos().closerThan(pos, 2.5) && pl.dim.equals(level.dimension().identifier().toString())) {
            clear(player, kind);
        }
    }

    /* ------------------------------------------------------ Besitz-Gedächtnis */

    /** Die zuletzt vermerkte Position eines Spieler-Blocks. */
    public static Placement recorded(UUID playerId, String kind) {
        // Uses the UUID string to match the keys written by record and read from the file; returns
        // null when the player or the kind has no entry.
        Map<String, Placement> pm = STORE.get(playerId.toString());
        return pm == null ? null : pm.get(kind);
    }

    public static String markerTag(String kind) {
        // Any string other than "atm", null included, maps to the exchange marker tag.
        return KIND_ATM.equals(kind) ? ATM_MARKER_TAG : EXCHANGE_MARKER_TAG;
    }

    public static String displayName(String kind) {
        return KIND_ATM.equals(kind) ? "Bankautomaten" : "Börsen-Terminal";
    }

    /* ----------------------------------------------------- Server-Zugriff ----*/

    /** Eine Suchbox um eine Blockposition. */
    public static AABB area(BlockPos pos, double r) {
        // AABB(pos) is the block's unit cube and inflate adds r on every side, so r = 1.5 around x
        // = 10 spans 8.5 to 12.5, a box 4 blocks wide on each axis.
        return new AABB(pos).inflate(r);
    }

    /**
     * Linear scan over every entity the level returns from getAllEntities, keeping those that
     * carry the tag; a level that is not a ServerLevel yields an empty list.
     */
    private static List<Entity> markersIn(Level base, String tag) {
        List<Entity> out = new ArrayList<>();
        Iterable<Entity> all = base instanceof ServerLevel sl ? sl.getAllEntities() : List.of();
        for (Entity e : all) {
            if (e.entityTags().contains(tag)) out.add(e);
        }
        return out;
    }

    public static MinecraftServer serverOf(ServerPlayer player) {
        // Callers treat a null result as no server: ownedBy then returns false, findOwned null and
        // ownedPositions an empty list.
        return player.level().getServer();
    }

    /** Wert eines Scoreboard-Ziels für ein Entity (Marker, Spieler, …);
     *  {@code MIN_VALUE} = Ziel oder Eintrag fehlt. */
    private static int scoreOf(Scoreboard sb, String objective, Entity entity) {
        // Integer.MIN_VALUE marks both a missing objective and a missing entry, so callers need
        // only one comparison.
        Objective o = sb.getObjective(objective);
        if (o == null) return Integer.MIN_VALUE;
        ReadOnlyScoreInfo info = sb.getPlayerScoreInfo(entity, o);
        return info == null ? Integer.MIN_VALUE : info.value();
    }

    /** Das Entity gehört genau diesem Spieler: bencraft_id des Spielers ist
     *  die bencraft_owner_id des Blocks (beides nicht fehlend und gleich). */
    public static boolean ownedBy(Entity e, ServerPlayer player) {
        MinecraftServer server = serverOf(player);
        if (server == null) return false;
        Scoreboard sb = server.getScoreboard();
        int owner = scoreOf(sb, OWNER_OBJECTIVE, e);
        int id    = scoreOf(sb, ID_OBJECTIVE, player);
        // Both scores must be present; without these checks, two missing scores would compare
        // equal and grant ownership.
        return owner != Integer.MIN_VALUE && id != Integer.MIN_VALUE && owner == id;
    }

    /** Steht an der aufgezeichneten Position noch ein Block des Besitzers? */
    private static boolean stillOurs(MinecraftServer server, ServerPlayer player, String kind, Placement pl) {
        // Only levels whose dimension identifier equals the recorded one are scanned, and a single
        // owned marker within 2.5 blocks of the recorded position confirms the entry.
        for (ServerLevel level : server.getAllLevels()) {
            if (!level.dimension().identifier().toString().equals(pl.dim)) continue;
            for (Entity e : markersIn(level, markerTag(kind))) {
                if (e.blockPosition().closerThan(pl.pos(), 2.5) && ownedBy(e, player)) return true;
            }
        }
        return false;
    }

    /** Wo steht der eigene Bankautomat/Terminal? Null = nirgends. */
    public static BlockPos findOwned(MinecraftServer server, ServerPlayer player, String kind) {
        if (server == null) return null;
        // 1) Platzierung steht in der persistenten Aufzeichnung.
        Placement pl = recorded(player.getUUID(), kind);
        if (pl != null) {
            // A cache hit counts only when an owned marker is still near the recorded spot;
            // otherwise the entry is dropped, and the file rewritten, before the full scan.
            if (stillOurs(server, player, kind, pl)) return pl.pos();
            clear(player, kind); // veraltet
        }
        // 2) Fallback: alle Marker in allen Welten durchsuchen und den Fund
        // neu aufzeichnen.
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity e : markersIn(level, markerTag(kind))) {
                if (ownedBy(e, player)) {
                    // The first owned marker in level and entity iteration order wins; recording
                    // it lets the next lookup take the cached path.
                    record(player, kind, e.blockPosition());
                    return e.blockPosition();
                }
            }
        }
        return null;
    }

    /** Alle eigenen Standorte eines Blocks. */
    public static List<BlockPos> ownedPositions(MinecraftServer server, ServerPlayer player, String kind) {
        // Unlike findOwned, this ignores the store and returns every owned marker, so more than
        // one entry means the player owns several; empty when the server is null.
        List<BlockPos> out = new ArrayList<>();
        if (server == null) return out;
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity e : markersIn(level, markerTag(kind))) {
                if (ownedBy(e, player)) out.add(e.blockPosition());
            }
        }
        return out;
    }

    /* Darf der Spieler den Block abbauen? Kreativmodus und Operatoren immer;
     * sonst nur, wenn die bencraft_owner_id des Markers im Umkreis seiner
     * bencraft_id entspricht. Fehlen Daten, wird nicht blockiert. */
    public static boolean mayDismantle(ServerPlayer player, Level level, BlockPos pos, String markerTag) {
        // The checks run in this order and each missing piece of data allows the break: creative
        // mode, no server, operator, missing objectives, player without an id, no marker in the
        // box, marker without an owner score. Only when both scores exist is the answer their
        // equality.
        if (player.isCreative()) return true;
        MinecraftServer server = level.getServer();
        if (server == null) return true;
        if (server.getPlayerList().isOp(new NameAndId(player.getGameProfile()))) return true;
        Scoreboard sb = server.getScoreboard();
        Objective oMine = sb.getObjective(ID_OBJECTIVE);
        Objective oOwner = sb.getObjective(OWNER_OBJECTIVE);
        if (oMine == null || oOwner == null) return true; // kein Scoreboard → nicht blockieren
        ReadOnlyScoreInfo mine = sb.getPlayerScoreInfo(player, oMine);
        if (mine == null) return true; // Spieler ohne ID
        // The 4-block box from area(pos, 1.5) can also catch markers of neighbouring blocks, which
        // is why the list is sorted next.
        List<Entity> entities = level.getEntities((Entity) null, area(pos, 1.5),
                e -> e.entityTags().contains(markerTag));
        if (entities.isEmpty()) return true; // kein Marker da
        // Der Marker dieses Blocks ist der nächste zur Blockmitte, nicht der eines Nachbarblocks.
        entities.sort(Comparator.comparingDouble(e -> pos.distToCenterSqr(e.position())));
        // After the sort, index 0 is the marker nearest the centre of pos; for pos (0,64,0) a
        // marker at (0.5,64.5,0.5) has squared distance 0 and beats one at (1.5,64.5,0.5) with 1.
        ReadOnlyScoreInfo owner = sb.getPlayerScoreInfo(entities.get(0), oOwner);
        if (owner == null) return true;
        return mine.value() == owner.value();
    }

    /** Diebstahl/Zerstörung abblocken. */
    public static void denyDismantle(ServerPlayer player, Level level, BlockPos pos, String kind) {
        // Played with a null player, so every nearby player, including the one breaking, hears
        // both sounds.
        level.playSound(null, pos, SoundEvents.CHEST_LOCKED, SoundSource.BLOCKS, 1.0f, 0.7f);
        level.playSound(null, pos, SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 0.4f, 0.6f);
        player.sendSystemMessage(Component.literal(
            "§8[§6Bencraft§8] §cDieser " + displayName(kind) + " geh\u00f6rt einem anderen Spieler. Nur der Eigent\u00fcmer kann ihn abbauen."));
        // The chat line gives the full reason; the action-bar packet shows a short warning above
        // the hotbar.
        player.connection.send(new ClientboundSetActionBarTextPacket(Component.literal(
            "§c⛔ Geschützt! Du bist nicht der Eigentümer.")));
    }

    /* ----------------------------------------------- einfacher Tick-Scheduler */

    private record Deferred(long due, Runnable task) {}
    /**
     * A copy-on-write list, so later can add entries while runDeferred works through its own
     * snapshot.
     */
    private static final List<Deferred> DEFERRED = new CopyOnWriteArrayList<>();

    public static void later(int ticks, Runnable task) {
        // Ticks become wall-clock time at 50 ms per tick, the nominal 20 ticks per second;
        // later(40, task) is due two seconds after the call, whatever the real tick rate.
        DEFERRED.add(new Deferred(System.currentTimeMillis() + ticks * 50L, task));
    }

    /**
     * Tasks run only when something calls this method; each runs on the first call at or after its
     * due time. Working on a snapshot means tasks added during this pass wait for a later call.
     */
    public static void runDeferred() {
        if (DEFERRED.isEmpty()) return;
        long now = System.currentTimeMillis();
        for (Deferred d : new ArrayList<>(DEFERRED)) {
            if (d.due() <= now) {
                // Removed before running, so a task that throws is reported once and never
                // retried.
                DEFERRED.remove(d);
                try { d.task().run(); } catch (Exception e) {
                    System.out.println("[BencraftBlocks] Aufgeschobene Aufgabe fehlgeschlagen: " + e);
                }
            }
        }
    }

    /* ----------------------------------------------------- Erkennung & Items ---*/

    public static boolean isAtmItem(ItemStack stack) {
        // Other item types fail at once. A vault then counts if its custom name contains
        // "Bankautomat" or the text of its custom data contains "bencraft_atm", the flag written
        // by atmItem, so a renamed stack is still recognised.
        if (stack == null || stack.isEmpty() || stack.getItem() != Blocks.VAULT.asItem()) return false;
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        if (name != null && name.getString().contains("Bankautomat")) return true;
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        return cd != null && cd.copyTag().toString().contains("bencraft_atm");
    }

    public static boolean isExchangeItem(ItemStack stack) {
        // Same test as isAtmItem, applied to emerald blocks with the "Börsen-Terminal" name and
        // the "bencraft_exchange" flag written by exchangeItem.
        if (stack == null || stack.isEmpty() || stack.getItem() != Blocks.EMERALD_BLOCK.asItem()) return false;
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        if (name != null && name.getString().contains("Börsen-Terminal")) return true;
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        return cd != null && cd.copyTag().toString().contains("bencraft_exchange");
    }

    public static ItemStack atmItem() {
        ItemStack s = new ItemStack(Blocks.VAULT);
        s.set(DataComponents.CUSTOM_NAME, Component.literal("§6§l🏦 Bankautomat"));
        s.set(DataComponents.LORE, new ItemLore(List.of(
            Component.literal("§7Dein persönlicher Zugang zum Cloud-Tresor"),
            Component.literal("§eRechtsklick: öffnen §8· §eLinksklick: abbauen (nur du)")
        )));
        // This boolean key is what isAtmItem finds in the custom data text when the display name
        // has been changed.
        CompoundTag t = new CompoundTag(); t.putBoolean("bencraft_atm", true);
        s.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
        s.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        return s;
    }

    public static ItemStack exchangeItem() {
        ItemStack s = new ItemStack(Blocks.EMERALD_BLOCK);
        s.set(DataComponents.CUSTOM_NAME, Component.literal("§6§l🏛 Börsen-Terminal"));
        s.set(DataComponents.LORE, new ItemLore(List.of(
            Component.literal("§7Handelsplatz & Börse der Bencraft-Wirtschaft"),
            Component.literal("§eRechtsklick: öffnen §8· §eLinksklick: abbauen (nur du)")
        )));
        // The "bencraft_exchange" key lets isExchangeItem recognise the stack without relying on
        // its name.
        CompoundTag t = new CompoundTag(); t.putBoolean("bencraft_exchange", true);
        s.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
        s.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        return s;
    }

    /* ----------------------------------------------- Regel 1: nur einmal rausgeben */

    /** Steckt das Exemplar bereits im Inventar? */
    public static boolean hasItemInInventory(ServerPlayer player, String kind) {
        Inventory inv = player.getInventory();
        // Walks every slot index up to getContainerSize and returns on the first stack of the
        // requested kind.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            boolean match = KIND_ATM.equals(kind) ? isAtmItem(s) : isExchangeItem(s);
            if (match) return true;
        }
        return false;
    }

    /** Gibt dem Spieler das Exemplar ins Inventar. */
    public static void giveItem(ServerPlayer player, String kind) {
        boolean atm = KIND_ATM.equals(kind);
        player.getInventory().placeItemBackInInventory(atm ? atmItem() : exchangeItem());
        // The sound is played with a null player, so it is heard by everyone near the receiver.
        player.level().playSound(null, player.blockPosition(), SoundEvents.ANVIL_USE,
            SoundSource.PLAYERS, 0.8f, 1.2f);
    }

    /**
     * Regel 1: gibt dem Spieler GENAU EINEN Bankautomaten oder Terminal,
     * solange er keinen besitzt und keinen im Inventar mit sich führt.
     * Liegt seiner schon draußen, gibt es keins.
     *
     * @return true, wenn ein Exemplar gegeben wurde
     */
    public static boolean giveIfEligible(ServerPlayer player, String kind) {
        // The inventory is checked before placed blocks; findOwned may clear or re-record store
        // entries as a side effect even when nothing is given.
        MinecraftServer server = serverOf(player);
        String name = displayName(kind);
        if (hasItemInInventory(player, kind)) {
            player.sendSystemMessage(Component.literal(
                "§8[§6Bencraft§8] §eDu hast schon einen " + name + " im Inventar – stelle ihn auf oder baue ihn dort ab, wo er steht."));
            return false;
        }
        // With a null server findOwned returns null, so the item is given after the inventory
        // check alone.
        BlockPos at = findOwned(server, player, kind);
        if (at != null) {
            player.sendSystemMessage(Component.literal(
                "§8[§6Bencraft§8] §eDu besitzt bereits einen " + name
                + " bei §f" + at.getX() + " " + at.getY() + " " + at.getZ()
                + "§e. Jeder Spieler darf nur einen besitzen – baue ihn zuerst ab."));
            player.connection.send(new ClientboundSetActionBarTextPacket(
                Component.literal("§c✋ Du besitzt schon einen " + name + "!")));
            return false;
        }
        giveItem(player, kind);
        player.sendSystemMessage(Component.literal(
            "§8[§6Bencraft§8] §aDu hast einen §e" + name + "§a erhalten. Jeder Spieler darf genau einen aufstellen."));
        return true;
    }

    /**
     * Regel 2: darf der Spieler dieses NEUE Exemplar platzieren?
     * Nein, wenn er schon einen besitzt.
     */
    public static boolean mayPlaceNew(MinecraftServer server, ServerPlayer player, String kind) {
        // Returns true without a message when no owned block is found; otherwise tells the player
        // where the existing one stands, both in chat and on the action bar, and returns false.
        BlockPos at = findOwned(server, player, kind);
        if (at == null) return true;
        player.sendSystemMessage(Component.literal(
            "§8[§6Bencraft§8] §cDu besitzt bereits einen " + displayName(kind)
            + " bei §f" + at.getX() + " " + at.getY() + " " + at.getZ()
            + "§c. Baue ihn zuerst ab – jeder Spieler darf nur einen aufstellen."));
        player.connection.send(new ClientboundSetActionBarTextPacket(
            Component.literal("§c✋ Nur ein " + displayName(kind) + " pro Spieler!")));
        return false;
    }

    /* ------------------------------------------------------- Admin-Vergabe  */

    /** Admin-Vergabe: legt dem Spieler genau EINEN Bankautomaten oder Terminal
     *  ins Inventar. Mit force = true sind Duplikate erlaubt.
     *  @return die Resultatzeile für den Befehl */
    public static String adminGive(ServerPlayer player, String kind, boolean force) {
        String name = displayName(kind);
        String who = player.getScoreboardName();
        MinecraftServer server = serverOf(player);
        // With force both checks are skipped and the item is always given.
        if (!force) {
            if (hasItemInInventory(player, kind))
                return "Bencraft: " + who + " hat bereits einen " + name + " im Inventar – nichts gegeben.";
            BlockPos at = findOwned(server, player, kind);
            if (at != null)
                return "Bencraft: " + who + " besitzt bereits einen " + name
                    + " bei " + at.getX() + " " + at.getY() + " " + at.getZ()
                    + " – nichts gegeben (mit 'force' trotzdem möglich).";
        }
        giveItem(player, kind);
        player.sendSystemMessage(Component.literal(
            "§8[§6Bencraft§8] §aEin Admin hat dir einen §e" + name + "§a ins Inventar gelegt. Jeder Spieler darf genau einen aufstellen."));
        player.connection.send(new ClientboundSetActionBarTextPacket(
            Component.literal("§e🎁 " + name + " erhalten!")));
        System.out.println("[BencraftBlocks] Admin-Vergabe: " + name + " an " + who + (force ? " (force)" : ""));
        // Only the refusing returns contain "nichts gegeben"; commandGive counts gifts by looking
        // for that phrase, so rewording either message changes the count.
        return "Bencraft: " + name + " an " + who + " übergeben" + (force ? " (force)" : "") + ".";
    }

    /** Erkennt eine Warensorten-Vorgabe. Terminal-Wörter und „alle" ergeben
     *  ebenfalls einen Bankautomaten; unbekannte Wörter eine leere Liste. */
    public static List<String> kindsFor(String k) {
        // Null becomes "" and matching ignores case in the root locale: "Bank" gives [atm],
        // "Börse", "both" and "alle" also give [atm], "xyz" gives an empty list. The exchange kind
        // is never returned.
        String key = k == null ? "" : k.toLowerCase(Locale.ROOT);
        switch (key) {
            case "atm", "bank", "bankautomat" -> { return List.of(KIND_ATM); }
            default -> { return isTerminalKind(key) || key.equals("alle") ? List.of(KIND_ATM) : List.of(); }
        }
    }

    /** true = ein Sorten-Wort, das den ehemaligen Terminal bezeichnet. */
    public static boolean isTerminalKind(String k) {
        // "beide" and "both" count as terminal words here as well.
        switch (k == null ? "" : k.toLowerCase(Locale.ROOT)) {
            case "boerse", "börse", "exchange", "terminal", "beide", "both" -> { return true; }
            default -> { return false; }
        }
    }

    /** Befehlsausführung der Admin-Vergabe: vergibt die gefragte(n)
     *  Warensorte(n) an alle Zielspieler; unbekanntes wird mit einer Meldung
     *  abgewiesen. Zielspieler muss online sein.
     *  @return die Anzahl der tatsächlich vergebenen Exemplare */
    public static int commandGive(CommandContext<CommandSourceStack> ctx,
                                   String reqKind, boolean force) {
        // An empty list means an unknown word; the command fails before any target players are
        // resolved.
        List<String> kinds = kindsFor(reqKind);
        if (kinds.isEmpty()) {
            ctx.getSource().sendFailure(Component.literal("Unbekannte Sorte '" + reqKind + "' – erlaubt: atm, bank"));
            return 0;
        }
        // Börsen-Terminals werden nicht mehr ausgegeben; stattdessen gibt es
        // einen Bankautomaten.
        if (isTerminalKind(reqKind) || "alle".equalsIgnoreCase(reqKind == null ? "" : reqKind)) {
            ctx.getSource().sendSuccess(() -> Component.literal(
                "§e[Bencraft] §7Börsen-Terminals werden nicht mehr ausgegeben – Tresor, Börse "
                + "und Markt laufen über den §6Bankautomaten§7. Bereits platzierte Terminals "
                + "bleiben nutzbar und sind nur vom Besitzer abbaubar. Es wird ein "
                + "Bankautomat übergeben."), false);
        }
        Collection<ServerPlayer> targets;
        try {
            // Any exception while resolving the "target" argument is reported as player not found,
            // with result 0.
            targets = EntityArgument.getPlayers(ctx, "target");
        } catch (Exception e) {
            ctx.getSource().sendFailure(Component.literal("Spieler nicht gefunden – er muss online sein."));
            return 0;
        }
        if (targets.isEmpty()) {
            ctx.getSource().sendFailure(Component.literal("Kein Spieler getroffen – Ziel muss online sein."));
            return 0;
        }
        int given = 0;
        // One adminGive per target and kind; since kinds holds at most one entry, each player gets
        // one attempt. Two targets, one already holding the item, give two result lines and given
        // = 1.
        for (ServerPlayer p : targets) {
            for (String kind : kinds) {
                String result = adminGive(p, kind, force);
                ctx.getSource().sendSuccess(() -> Component.literal(result), false);
                if (!result.contains("nichts gegeben")) given++;
            }
        }
        return given;
    }

    /* ---------------------------------------------------------------- Diagnose  */

    /** Wo steht der eigene Bankautomat/Terminal? "-" = nirgends. */
    public static Map<String, Object> describe(ServerPlayer player) {
        // Each kind maps to "x y z" or "-". Calling this can change the store, because findOwned
        // clears outdated entries and records new finds.
        Map<String, Object> st = new HashMap<>();
        MinecraftServer server = serverOf(player);
        for (String kind : List.of(KIND_ATM, KIND_EXCHANGE)) {
            BlockPos at = findOwned(server, player, kind);
            st.put(kind, at == null ? "-" : at.getX() + " " + at.getY() + " " + at.getZ());
        }
        return st;
    }
}
