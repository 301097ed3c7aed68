/*
 * Registers the operator-only /hunde command tree with Brigadier and implements each subcommand as
 * a static handler. A handler reads or changes a registered dog's stored entry or its loaded wolf,
 * then reports back in chat lines coloured with § formatting codes. Each handler that takes a dog
 * name first calls find, which searches the store by plain name or in the Owner:Name form. When
 * several dogs match, find sets the shared flag mehrdeutigGemeldet, and fehlermeldung reads it, so
 * find must run before fehlermeldung within the same call. Handlers that change an entry field
 * directly follow it with markDirty and save. Handlers return 1 on success and 0 on refusal;
 * liste, naepfe and leeren return counts instead.
 */
package de.selsarex.bencraft.dogs.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.tree.LiteralCommandNode;

import de.selsarex.bencraft.dogs.DogsRegistry;
import de.selsarex.bencraft.dogs.model.DogEntry;
import de.selsarex.bencraft.dogs.net.DogsUiState;
import de.selsarex.bencraft.dogs.service.DogManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * /hunde – Register und Verwaltung der Hunde per Befehl.
 */
public final class DogsCommand {
    /**
     * Only static members are used; the private constructor keeps the class from being
     * instantiated.
     */
    private DogsCommand() {
    }

    /**
     * Called with the dispatcher when commands are registered; context and environment are not
     * read in this method. The whole tree hangs under the literal hunde, so the permission check
     * on that root applies to every subcommand, including the redirect.
     */
    public static void register(
            CommandDispatcher<CommandSourceStack> dispatcher,
            CommandBuildContext context,
            Commands.CommandSelection environment) {
        // The rename node is built on its own because it is used twice below: attached directly as
        // /hunde name, and as the redirect target of /hunde umbenennen. The dog argument uses
        // StringArgumentType.string(), which takes one word or a quoted string, so a dog name with
        // spaces must be quoted. The new name is greedy and takes the rest of the line, e.g.
        // /hunde name Rex Kleiner Rex renames Rex to "Kleiner Rex".
        LiteralCommandNode<CommandSourceStack> umbenennen = Commands.literal("name")
            .then(Commands.argument("hund", StringArgumentType.string())
                .then(Commands.argument("neu", StringArgumentType.greedyString())
                    .executes(ctx -> umbenennen(ctx.getSource(),
                        StringArgumentType.getString(ctx, "hund"),
                        StringArgumentType.getString(ctx, "neu")))))
            .build();

        // The root requires operator level LEVEL_GAMEMASTERS for every subcommand. Running /hunde
        // with no further words calls liste exactly like /hunde liste, without an owner filter.
        // Numeric arguments such as nummer, x, y, z, anzahl and radius are taken as plain words
        // and parsed by the handlers through parseDouble, so a bad number falls back to a default
        // instead of failing at parse time.
        dispatcher.register(Commands.literal("hunde")
            .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
            .executes(ctx -> liste(ctx.getSource(), null))
            .then(Commands.literal("liste")
                .executes(ctx -> liste(ctx.getSource(), null))
                .then(Commands.argument("spieler", StringArgumentType.word())
                    .executes(ctx -> liste(ctx.getSource(),
                        StringArgumentType.getString(ctx, "spieler")))))
            .then(Commands.literal("ruf")
                .executes(ctx -> {
                    // getPlayerOrException throws a CommandSyntaxException for sources that are
                    // not players, such as the console, and Brigadier reports that as a command
                    // error. For a player the whistle is sent and the command returns 1.
                    DogManager.whistle(ctx.getSource().getPlayerOrException(), null);
                    return 1;
                }))
            .then(Commands.literal("hol")
                .then(Commands.argument("hund", StringArgumentType.string())
                    .executes(ctx -> hol(ctx.getSource(),
                        StringArgumentType.getString(ctx, "hund")))))
            .then(Commands.literal("pfiffprobe")
                .executes(ctx -> pfiffprobe(ctx.getSource())))
            .then(Commands.literal("geben")
                .executes(ctx -> {
                    // Same player requirement as the whistle: a console call fails in
                    // getPlayerOrException before giveKit is reached.
                    DogManager.giveKit(ctx.getSource().getPlayerOrException());
                    return 1;
                }))
            .then(Commands.literal("buddy")
                .then(Commands.argument("hund", StringArgumentType.string())
                    .executes(ctx -> buddy(ctx.getSource(),
                        StringArgumentType.getString(ctx, "hund"), null))
                .then(Commands.argument("wert", StringArgumentType.word())
                    .executes(ctx -> buddy(ctx.getSource(),
                        StringArgumentType.getString(ctx, "hund"),
                        StringArgumentType.getString(ctx, "wert"))))))
            .then(Commands.literal("info")
                .then(Commands.argument("hund", StringArgumentType.string())
                    .executes(ctx -> info(ctx.getSource(),
                        StringArgumentType.getString(ctx, "hund")))))
            .then(Commands.literal("json")
                .executes(ctx -> {
                    // Builds the UI state text for the calling player, or with null when the
                    // source is not a player, and echoes the raw string into chat. The pattern
                    // variable p exists only inside the conditional expression.
                    String j = DogsUiState.build(ctx.getSource().getEntity()
                            instanceof ServerPlayer p ? p : null, "", "probe");
                    ctx.getSource().sendSuccess(() -> Component.literal(j), false);
                    return 1;
                }))
            .then(Commands.literal("leeren")
                .executes(ctx -> leeren(ctx.getSource(), null))
                .then(Commands.argument("spieler", StringArgumentType.word())
                    .executes(ctx -> leeren(ctx.getSource(),
                        StringArgumentType.getString(ctx, "spieler")))))
            .then(Commands.literal("diag")
                .executes(ctx -> {
                    // The diagnosis text is built inside the supplier handed to sendSuccess, not
                    // before the call.
                    ctx.getSource().sendSuccess(() -> Component.literal(
                        DogManager.diagnose(ctx.getSource().getServer())), false);
                    return 1;
                }))
            .then(Commands.literal("ziele")
                .then(Commands.argument("hund", StringArgumentType.string())
                    .executes(ctx -> ziele(ctx.getSource(),
                        StringArgumentType.getString(ctx, "hund")))))
            .then(Commands.literal("ids")
                .executes(ctx -> {
                    // Körbchen in Block- und Item-Register zählen und einige Item-IDs nennen.
                    var blocks = BuiltInRegistries.BLOCK;
                    var items = BuiltInRegistries.ITEM;
                    // Block registry scan: each block whose registry path contains koerbchen is
                    // appended with its full identifier and counted in n. The count closes the
                    // line, e.g. two matches give a line ending in "(2)".
                    StringBuilder blockIds = new StringBuilder("§7Körbchen in der Registry: §f");
                    int n = 0;
                    for (var e : blocks.entrySet()) {
                        if (e.getKey().identifier().getPath().contains("koerbchen")) {
                            blockIds.append(e.getKey().identifier()).append(' ');
                            n++;
                        }
                    }
                    blockIds.append("§7(").append(n).append(")");
                    ctx.getSource().sendSuccess(() -> Component.literal(blockIds.toString()), false);

                    // The item registry is scanned the same way but only counted. itemsFinal
                    // copies the counter because a lambda may only capture effectively final
                    // locals, and items_n changes in the loop.
                    int items_n = 0;
                    for (var e : items.entrySet()) {
                        if (e.getKey().identifier().getPath().contains("koerbchen")) {
                            items_n++;
                        }
                    }
                    int itemsFinal = items_n;
                    ctx.getSource().sendSuccess(() -> Component.literal(
                        "§7Körbchen als Gegenstand: §f" + itemsFinal), false);

                    // getId returns the numeric id the item registry assigned to each item, so
                    // this line shows where air and the four dog items sit in the item registry.
                    var itemReg = BuiltInRegistries.ITEM;
                    StringBuilder idsLine = new StringBuilder("§7Item-Register-IDs: §f")
                        .append("air=").append(itemReg.getId(net.minecraft.world.item.Items.AIR))
                        .append(" §fpfeife=").append(itemReg.getId(DogsRegistry.HUNDEPFEIFE))
                        .append(" §fregister=").append(itemReg.getId(DogsRegistry.HUNDEREGISTER))
                        .append(" §fkuchen=").append(itemReg.getId(DogsRegistry.HUNDEKUCHEN))
                        .append(" §fständer=").append(itemReg.getId(DogsRegistry.HUNDESTAND_ITEM));
                    ctx.getSource().sendSuccess(() -> Component.literal(idsLine.toString()), false);
                    return 1;
                }))
            .then(Commands.literal("zone")
                .then(Commands.argument("hund", StringArgumentType.string())
                    .executes(ctx -> zone(ctx.getSource(),
                        StringArgumentType.getString(ctx, "hund")))))
            // '/hunde bereich <Hund>' zeigt den Bereich, '/hunde bereich <Hund> weg' löscht ihn.
            .then(Commands.literal("bereich")
                .then(Commands.argument("hund", StringArgumentType.string())
                    .executes(ctx -> zone(ctx.getSource(),
                        StringArgumentType.getString(ctx, "hund")))
                    .then(Commands.literal("weg")
                        .executes(ctx -> bereichWeg(ctx.getSource(),
                            StringArgumentType.getString(ctx, "hund"))))))
            // '/hunde zeigen <Hund>' blendet alle Punkte (Ecken, Route, Posten, Körbchen)
            // 60 Sekunden lang ein.
            .then(Commands.literal("zeigen")
                .then(Commands.argument("hund", StringArgumentType.string())
                    .executes(ctx -> zeigen(ctx.getSource(),
                        StringArgumentType.getString(ctx, "hund")))))
            .then(Commands.literal("entfernen")
                .then(Commands.argument("hund", StringArgumentType.string())
                    .executes(ctx -> entfernen(ctx.getSource(),
                        StringArgumentType.getString(ctx, "hund")))))
            .then(Commands.literal("wiederbeleben")
                .then(Commands.argument("hund", StringArgumentType.string())
                    .executes(ctx -> wiederbeleben(ctx.getSource(),
                        StringArgumentType.getString(ctx, "hund")))))
            .then(Commands.literal("einsperren")
                .then(Commands.argument("hund", StringArgumentType.string())
                    .executes(ctx -> einsperren(ctx.getSource(),
                        StringArgumentType.getString(ctx, "hund")))))
            .then(Commands.literal("modus")
                .then(Commands.argument("hund", StringArgumentType.string())
                    .then(Commands.argument("modus", StringArgumentType.word())
                        .executes(ctx -> modus(ctx.getSource(),
                            StringArgumentType.getString(ctx, "hund"),
                            StringArgumentType.getString(ctx, "modus"))))))
            // '/hunde name <Hund> <neu>': der neue Name darf mehrere Wörter haben und reicht
            // bis zum Zeilenende. '/hunde umbenennen' leitet auf denselben Befehl um.
            .then(Commands.literal("umbenennen")
                .redirect(umbenennen))
            .then(umbenennen)
            // Einen Routenpunkt auf den eigenen Standort setzen; a/b stehen für Punkt 1/2.
            // Eine Nummer innerhalb der Route ersetzt den Punkt, eine größere hängt ihn an.
            .then(Commands.literal("punkt")
                .then(Commands.argument("hund", StringArgumentType.string())
                    .then(Commands.literal("a")
                        .executes(ctx -> punkt(ctx.getSource(),
                            StringArgumentType.getString(ctx, "hund"), true)))
                    .then(Commands.literal("b")
                        .executes(ctx -> punkt(ctx.getSource(),
                            StringArgumentType.getString(ctx, "hund"), false)))
                    .then(Commands.argument("nummer", StringArgumentType.word())
                        .executes(ctx -> punkt(ctx.getSource(),
                            StringArgumentType.getString(ctx, "hund"),
                            (int) parseDouble(
                                StringArgumentType.getString(ctx, "nummer"), 1)))))
            )
            // Die Route eines Hundes zeigen oder einen Punkt daraus entfernen.
            .then(Commands.literal("route")
                .then(Commands.argument("hund", StringArgumentType.string())
                    .executes(ctx -> route(ctx.getSource(),
                        StringArgumentType.getString(ctx, "hund")))
                    .then(Commands.literal("weg")
                        .then(Commands.argument("nummer", StringArgumentType.word())
                            .executes(ctx -> routeWeg(ctx.getSource(),
                                StringArgumentType.getString(ctx, "hund"),
                                StringArgumentType.getString(ctx, "nummer"))))))
            )
            // Das Wesen eines Hundes zeigen oder setzen.
            .then(Commands.literal("wesen")
                .then(Commands.argument("hund", StringArgumentType.string())
                    .executes(ctx -> wesen(ctx.getSource(),
                        StringArgumentType.getString(ctx, "hund"), null))
                    .then(Commands.argument("wert", StringArgumentType.string())
                        .executes(ctx -> wesen(ctx.getSource(),
                            StringArgumentType.getString(ctx, "hund"),
                            StringArgumentType.getString(ctx, "wert")))))
            )
            .then(Commands.literal("rezepte")
                .executes(ctx -> {
                    ctx.getSource().sendSuccess(() -> Component.literal(
                        DogManager.rezepte(ctx.getSource().getServer())), false);
                    return 1;
                }))
            // Eine Bereichsecke (1–4) auf den eigenen Standort legen.
            .then(Commands.literal("ecke")
                .then(Commands.argument("hund", StringArgumentType.string())
                    .then(Commands.argument("index", StringArgumentType.word())
                        .executes(ctx -> ecke(ctx.getSource(),
                            StringArgumentType.getString(ctx, "hund"),
                            StringArgumentType.getString(ctx, "index")))))
            )
            // Das Körbchen in der Nähe suchen oder auf eine Koordinate setzen.
            .then(Commands.literal("koerbchen")
                .then(Commands.argument("hund", StringArgumentType.string())
                    .executes(ctx -> koerbchen(ctx.getSource(),
                        StringArgumentType.getString(ctx, "hund"), false))
                    .then(Commands.literal("weg")
                        .executes(ctx -> koerbchen(ctx.getSource(),
                            StringArgumentType.getString(ctx, "hund"), true)))
                    .then(Commands.literal("jetzt")
                        .executes(ctx -> koerbchenJetzt(ctx.getSource(),
                            StringArgumentType.getString(ctx, "hund"))))
                    .then(Commands.argument("x", StringArgumentType.word())
                        .then(Commands.argument("y", StringArgumentType.word())
                            .then(Commands.argument("z", StringArgumentType.word())
                                .executes(ctx -> koerbchenPunkt(ctx.getSource(),
                                    StringArgumentType.getString(ctx, "hund"),
                                    (int) parseDouble(
                                        StringArgumentType.getString(ctx, "x"), 0),
                                    (int) parseDouble(
                                        StringArgumentType.getString(ctx, "y"), 0),
                                    (int) parseDouble(
                                        StringArgumentType.getString(ctx, "z"), 0)))))))
            )
            // Standplatz auf den eigenen Standort setzen.
            .then(Commands.literal("stand")
                .then(Commands.argument("hund", StringArgumentType.string())
                    .executes(ctx -> stand(ctx.getSource(),
                        StringArgumentType.getString(ctx, "hund"))))
            )
            // Einen Hundenapf füllen; ohne Anzahl werden 4 Portionen gesetzt.
            .then(Commands.literal("napf")
                .then(Commands.argument("x", StringArgumentType.word())
                    .then(Commands.argument("y", StringArgumentType.word())
                        .then(Commands.argument("z", StringArgumentType.word())
                            .executes(ctx -> napf(ctx.getSource(),
                                (int) parseDouble(
                                    StringArgumentType.getString(ctx, "x"), 0),
                                (int) parseDouble(
                                    StringArgumentType.getString(ctx, "y"), 0),
                                (int) parseDouble(
                                    StringArgumentType.getString(ctx, "z"), 0), -1))
                            .then(Commands.argument("anzahl", StringArgumentType.word())
                                .executes(ctx -> napf(ctx.getSource(),
                                    (int) parseDouble(
                                        StringArgumentType.getString(ctx, "x"), 0),
                                    (int) parseDouble(
                                        StringArgumentType.getString(ctx, "y"), 0),
                                    (int) parseDouble(
                                        StringArgumentType.getString(ctx, "z"), 0),
                                    (int) parseDouble(
                                        StringArgumentType.getString(ctx, "anzahl"), 4)))))))
            )
            .then(Commands.literal("naepfe")
                .executes(ctx -> naepfe(ctx.getSource())))
            // Den nächsten Wolf im Umkreis zähmen und ins Register aufnehmen.
            .then(Commands.literal("adopt")
                .then(Commands.argument("spieler", StringArgumentType.word())
                    .executes(ctx -> adopt(ctx.getSource(),
                        StringArgumentType.getString(ctx, "spieler"), 16))
                    .then(Commands.argument("radius", StringArgumentType.word())
                        .executes(ctx -> adopt(ctx.getSource(),
                            StringArgumentType.getString(ctx, "spieler"),
                            parseDouble(StringArgumentType.getString(ctx, "radius"), 16))))))
        );
    }

    /**
     * Sets the bowl at a block position to a number of portions. The world is the calling player's
     * level, or the overworld when the source is not a player, so console coordinates always refer
     * to the overworld. An anzahl below zero comes only from the short command form and becomes 4.
     * The long form parses its own value with a fallback of 4, so /hunde napf 10 64 -5 abc also
     * sets 4.
     */
    private static int napf(CommandSourceStack src, int x, int y, int z, int anzahl) {
        net.minecraft.server.MinecraftServer server = src.getServer();
        ServerLevel level = src.getEntity() instanceof ServerPlayer player
            && player.level() instanceof ServerLevel current ? current : server.overworld();
        net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(x, y, z);
        // The fourth argument to napfSetzen is null here. A false result is reported as no bowl at
        // that spot, naming the short dimension of the level that was searched.
        if (!DogManager.napfSetzen(level, pos, anzahl < 0 ? 4 : anzahl, null)) {
            src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "§cBei " + x + "/" + y + "/" + z + " steht kein Hundenapf (Welt "
                    + DogManager.shortDim(DogManager.dimOf(level)) + ")."), false);
            return 0;
        }
        // The fill level is read back from the block state rather than echoing anzahl, so the
        // message shows what the block holds after napfSetzen. This relies on the block at pos
        // carrying the FUELLUNG property once napfSetzen returned true, because getValue needs it.
        int eingetragen = level.getBlockState(pos).getValue(
            de.selsarex.bencraft.dogs.block.HundenapfBlock.FUELLUNG);
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
            "§aHundenapf " + x + "/" + y + "/" + z + " steht auf §f" + eingetragen
                + "/4§a Portionen."), false);
        return 1;
    }

    /**
     * Lists the remembered bowls one chat line each, under a heading with their count. Returns the
     * number of bowls, but 1 when the list is empty, so the empty case still counts as success.
     */
    private static int naepfe(CommandSourceStack src) {
        java.util.List<String> naepfe = DogManager.naepfeListe();
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
            "§6=== Hundenäpfe (" + naepfe.size() + ") ==="), false);
        if (naepfe.isEmpty()) {
            src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "§7Kein gefüllter Napf gemerkt – Futter per Rechtsklick einlegen."), false);
            return 1;
        }
        for (String zeile : naepfe) {
            src.sendSuccess(() -> net.minecraft.network.chat.Component.literal("§e" + zeile),
                false);
        }
        return naepfe.size();
    }

    /**
     * With an owner name, that owner's dogs are listed as name, mode label and health. The UUID
     * comes from uuidOf, so offline owners and stored owner names also work. Without a name, a
     * player for whom canAdmin is false sees a detailed view of their own dogs, while admins and
     * the console get describeAll. Returns the number of lines, so an empty result gives 0.
     */
    private static int liste(CommandSourceStack src, String besitzer) {
        net.minecraft.server.MinecraftServer server = src.getServer();
        java.util.List<String> zeilen;
        if (besitzer != null) {
            java.util.UUID uuid = uuidOf(server, besitzer);
            zeilen = DogManager.store().ofOwner(uuid).stream()
                .map(entry -> entry.displayName() + " – "
                    + DogManager.modeLabel(entry.mode)
                    + " – " + DogManager.hpText(entry))
                .collect(java.util.stream.Collectors.toList());
        } else {
            // Spieler ohne Adminrechte sehen nur ihre eigenen Hunde, sonst werden alle gelistet.
            boolean isPlayer = src.getEntity() instanceof ServerPlayer;
            if (isPlayer && !DogManager.canAdmin((ServerPlayer) src.getEntity())) {
                java.util.UUID uuid = ((ServerPlayer) src.getEntity()).getUUID();
                // Each own-dog line holds an optional [Buddy] tag, the name, a dead marker, the
                // short dimension with the coordinates cut to ints, the mode label and then health
                // and status. For a dead dog the revive cost text replaces health and status, and
                // a null status prints as ?.
                zeilen = DogManager.store().ofOwner(uuid).stream()
                    .map(entry -> (entry.buddy ? "[Buddy] " : "") + entry.displayName()
                        + (entry.tot ? " [verstorben]" : "")
                        + " [" + DogManager.shortDim(entry.dim) + " "
                        + (int) entry.x + "/" + (int) entry.y + "/" + (int) entry.z + "] "
                        + DogManager.modeLabel(entry.mode) + " · "
                        + (entry.tot
                            ? "WIEDERBELEBEN: 20 Stufen"
                            : DogManager.hpText(entry)
                                + " · " + (entry.status == null ? "?" : entry.status)))
                    .collect(java.util.stream.Collectors.toList());
            } else {
                zeilen = DogManager.describeAll(server);
            }
        }
        // The heading always shows the count. The empty hint is sent after it, and in that case
        // the loop below sends nothing.
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
            "§6=== Hunde (" + zeilen.size() + ") ==="), false);
        if (zeilen.isEmpty()) {
            src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "§7Keine Hunde im Register."), false);
        }
        for (String zeile : zeilen) {
            src.sendSuccess(() -> net.minecraft.network.chat.Component.literal("§e" + zeile),
                false);
        }
        return zeilen.size();
    }

    /**
     * Removes every register entry of one owner and saves the store at once. Without a name, the
     * caller's own UUID is used, and the console is told to name a player. With a name, a player
     * may only give their own name, compared case-insensitively, while the console may give any.
     * Returns the number of removed dogs.
     */
    private static int leeren(CommandSourceStack src, String besitzer) {
        java.util.UUID uuid;
        if (besitzer == null) {
            if (!(src.getEntity() instanceof ServerPlayer player)) {
                src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                    "§cBitte Spieler angeben: /hunde leeren <Spieler>"), false);
                return 0;
            }
            uuid = player.getUUID();
        } else {
            // Nur das eigene Register oder die Konsole – nie das Register eines anderen.
            boolean fremder = src.getEntity() instanceof ServerPlayer p
                && !p.getName().getString().equalsIgnoreCase(besitzer);
            if (fremder) {
                src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                    "§cNur das eigene Register oder die Serverkonsole darf das."), false);
                return 0;
            }
            // The owner UUID is taken from the online player of that name when there is one.
            // Otherwise it is the name-based UUID of "OfflinePlayer:" plus the name. When
            // DogManager.server() gives null, only the derived UUID is possible.
            net.minecraft.server.MinecraftServer server = DogManager.server();
            ServerPlayer online = server == null ? null
                : server.getPlayerList().getPlayerByName(besitzer);
            uuid = online != null ? online.getUUID()
                : java.util.UUID.nameUUIDFromBytes(
                    ("OfflinePlayer:" + besitzer).getBytes(
                        java.nio.charset.StandardCharsets.UTF_8));
        }
        // removeAllOf returns how many entries it dropped; save runs even when that number is 0.
        int geloescht = DogManager.store().removeAllOf(uuid);
        DogManager.store().save();
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
            "§a" + geloescht + " Hund(e) aus dem Register entfernt."), false);
        return geloescht;
    }

    /**
     * Diagnostic dump of a loaded dog's AI. It prints a state line, the target selector goals,
     * every goal-selector goal with its running flag, and a final duty-check line. The wolf must
     * be loaded; otherwise the handler refuses with 0.
     */
    private static int ziele(CommandSourceStack src, String name) {
        de.selsarex.bencraft.dogs.model.DogEntry entry = find(src, name);
        if (entry == null) {
            return fehlermeldung(src, name);
        }
        net.minecraft.world.entity.animal.wolf.Wolf wolf =
            DogManager.resolve(src.getServer(), entry);
        if (wolf == null) {
            src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "§cHund ist gerade nicht geladen."), false);
            return 0;
        }
        {
            // The braces around this part limit the StringBuilder s to this block, which lets the
            // duty check further down declare its own String s.
            StringBuilder s = new StringBuilder("§7Zustand: ");
            s.append("§fgezähmt=").append(wolf.isTame())
                .append(" §fsitzt=").append(wolf.isOrderedToSit())
                .append(" §fZiel=").append(wolf.getTarget() == null
                    ? "keins" : wolf.getTarget().getType().getDescription().getString())
                .append(" §fNavigation fertig=").append(wolf.getNavigation().isDone())
                .append(" §fModus=").append(entry.mode);
            src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(s.toString()),
                false);
            // Die Zielwahl des Hundes.
            var ziele = DogManager.zielSelector(wolf);
            // When zielSelector gives null, no target goals are listed. Each listed goal shows its
            // class name and whether it is running.
            if (ziele != null) {
                for (var wg : ziele.getAvailableGoals()) {
                    String line = "§7- §8(Target) §f" + wg.getGoal().getClass().getSimpleName()
                        + " §7läuft=§f" + wg.isRunning();
                    src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                        line), false);
                }
            }
        }
        for (var wg : wolf.getGoalSelector().getAvailableGoals()) {
            // For duty goals the line also shows the result of canUse(), which is called here for
            // the output. Patrol goals append their own info text in dark-grey brackets.
            boolean dutyGoal = wg.getGoal() instanceof de.selsarex.bencraft.dogs.ai.DogDutyGoal;
            String patrol = wg.getGoal() instanceof de.selsarex.bencraft.dogs.ai.DogPatrolGoal pg
                ? " §8[" + pg.info() + "§8]" : "";
            String line = "§7- §f" + wg.getGoal().getClass().getSimpleName()
                + " §7läuft=§f" + wg.isRunning()
                + (dutyGoal ? " §7möchte=§f" + wg.getGoal().canUse()
                    + " §7(Hundewache-Ziel)" : "")
                + patrol;
            src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(line), false);
        }
        // Wach-Prüfung: die Bedingungen für den Dienst des Hundes.
        boolean inWelt = entry.corners != null && !entry.corners.isEmpty()
            && entry.corners.get(0) != null
            && DogManager.dimensionOf(wolf).equals(entry.corners.get(0).dim);
        // inWelt above is true only when the first corner exists and lies in the wolf's current
        // dimension; an empty corner list or a null first corner gives false. hasZone and whether
        // a post exists are printed as separate flags, so each condition of the duty can be read
        // on its own.
        String s = "§7Wach-Prüfung: "
            + "§flebendig=" + wolf.isAlive()
            + " §fmitfahrer=" + wolf.isPassenger()
            + " §fmodus=" + entry.mode
            + " §fbereich=" + entry.hasZone()
            + " §fstandplatz=" + (entry.post != null)
            + " §fwelt=" + inWelt
            + " §fziel=" + (wolf.getTarget() == null ? "keins"
                : wolf.getTarget().getType().getDescription().getString());
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(s), false);
        return 1;
    }

    /** Holt den Hund an die Position der Befehlsquelle. */
    private static int hol(CommandSourceStack src, String name) {
        de.selsarex.bencraft.dogs.model.DogEntry entry = find(src, name);
        if (entry == null) {
            return fehlermeldung(src, name);
        }
        // The target is the source's own level and position. holeZu gets yaw 0 and the label
        // Konsole. The world name in the message is only the path of the dimension key.
        ServerLevel level = src.getLevel();
        net.minecraft.world.phys.Vec3 pos = src.getPosition();
        String welt = level.dimension().identifier().getPath();
        boolean geholt = DogManager.holeZu(src.getServer(), entry, level, pos, 0.0f, "Konsole");
        if (geholt) {
            src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "§a" + entry.displayName() + " geholt nach " + (int) pos.x + "/" + (int) pos.y
                    + "/" + (int) pos.z + " in " + welt + "."), false);
            return 1;
        }
        // A false result from holeZu is sent as failure text naming the two possible reasons, and
        // the command returns 0.
        src.sendFailure(net.minecraft.network.chat.Component.literal(
            "§c" + entry.displayName() + " konnte nicht geholt werden – hier ist kein "
                + "sicherer Platz oder das Tier ist nicht geladen."));
        return 0;
    }

    /** Zeigt die Pfiff-Entscheidung für alle Kombinationen – ohne Hund. */
    private static int pfiffprobe(CommandSourceStack src) {
        // Walks all eight combinations of buddy, same world and near: non-buddy before buddy, same
        // world before other world, near before far. The output is the heading plus eight rows.
        // Near is passed as a distance of 5 and far as 10000, each with the fixed last argument
        // 24, and every row shows the decision string DogManager returns.
        java.util.List<String> zeilen = new java.util.ArrayList<>();
        zeilen.add("§6Pfiff-Tabelle:");
        for (boolean buddy : new boolean[]{false, true}) {
            for (boolean gleicheWelt : new boolean[]{true, false}) {
                for (boolean nah : new boolean[]{true, false}) {
                    zeilen.add("§7" + (buddy ? "Buddy" : "Hund ") + " | "
                        + (gleicheWelt ? "gleiche Welt" : "andere Welt") + " | "
                        + (nah ? "nah" : "fern") + " -> §f"
                        + DogManager.pfiffEntscheidung(buddy, gleicheWelt, nah ? 5 : 10000, 24));
                }
            }
        }
        for (String zeile : zeilen) {
            src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(zeile), false);
        }
        return 1;
    }

    private static int info(CommandSourceStack src, String name) {
        de.selsarex.bencraft.dogs.model.DogEntry entry = find(src, name);
        if (entry == null) {
            return fehlermeldung(src, name);
        }
        net.minecraft.world.entity.animal.wolf.Wolf wolf =
            DogManager.resolve(src.getServer(), entry);
        // The wolf may be null when the dog is not loaded. beschreibung then shows it as not
        // loaded instead of the handler refusing.
        beschreibung(src, entry, wolf);
        return 1;
    }

    /** Löscht den Wachbereich (Ecken und Posten) eines Hundes. */
    private static int bereichWeg(CommandSourceStack src, String name) {
        de.selsarex.bencraft.dogs.model.DogEntry entry = find(src, name);
        if (entry == null) {
            return fehlermeldung(src, name);
        }
        // bereichLoeschen does the clearing; this handler itself calls neither markDirty nor save.
        DogManager.bereichLoeschen(entry);
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
            "§aWachbereich von " + entry.displayName() + " gelöscht (Ecken und Posten weg)."),
            false);
        return 1;
    }

    /** Blendet alle Punkte des Hundes 60 Sekunden lang ein – farbig nach Art. */
    private static int zeigen(CommandSourceStack src, String name) {
        de.selsarex.bencraft.dogs.model.DogEntry entry = find(src, name);
        if (entry == null) {
            return fehlermeldung(src, name);
        }
        // getPlayer returns null for non-player sources. The points are shown to one player, so
        // the console is refused with 0. 60_000L is the display time in milliseconds, matching the
        // 60 s in the message.
        net.minecraft.server.level.ServerPlayer spieler = src.getPlayer();
        if (spieler == null) {
            src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "§eNur ingame sichtbar."), false);
            return 0;
        }
        DogManager.zeigePunkte(spieler, entry, 60_000L);
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
            "§aPunkte von " + entry.displayName() + " 60 s lang: "
                + "§cEcken §aRoute §fPosten §7Koerbchen"), false);
        return 1;
    }

    private static int zone(CommandSourceStack src, String name) {
        de.selsarex.bencraft.dogs.model.DogEntry entry = find(src, name);
        if (entry == null) {
            return fehlermeldung(src, name);
        }
        // zoneAabb gives null when no zone can be built, and that case still returns 1 with a
        // hint. The box bounds are printed rounded to whole numbers, and the size is max minus min
        // on each axis, e.g. corners spanning x from 10 to 26 give a width of 16.
        net.minecraft.world.phys.AABB box = DogManager.zoneAabb(entry);
        if (box == null) {
            src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "§e" + entry.displayName() + ": kein Bereich gesetzt (Ecken 1–4 fehlen)."),
                false);
            return 1;
        }
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
            "§bBereich von " + String.format("%.0f/%.0f/%.0f", box.minX, box.minY, box.minZ)
                + " bis " + String.format("%.0f/%.0f/%.0f", box.maxX, box.maxY, box.maxZ)
                + " – Größe " + String.format("%.0f x %.0f x %.0f",
                    box.maxX - box.minX, box.maxY - box.minY, box.maxZ - box.minZ)),
            false);
        // The second line shows the mode label, the stored intruder count, the livestock flag
        // containAll as an or aus, and the status, with ? when status is null.
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
            "§7Modus: §f" + DogManager.modeLabel(entry.mode)
                + " §7· Feinde im Bereich: §f" + entry.intruders
                + " §7· Nutztiere schützen: §f" + (entry.containAll ? "an" : "aus")
                + " §7· Status: §f" + (entry.status == null ? "?" : entry.status)),
            false);
        return 1;
    }

    private static int entfernen(CommandSourceStack src, String name) {
        de.selsarex.bencraft.dogs.model.DogEntry entry = find(src, name);
        if (entry == null) {
            return fehlermeldung(src, name);
        }
        // Ein Spieler meldet den Hund ab; von der Konsole wird er nur abgelegt.
        if (src.getEntity() instanceof ServerPlayer player) {
            // For a player, unregister receives that player with the entry. The console branch
            // calls ablegen instead and writes its own message.
            DogManager.unregister(player, entry);
        } else {
            DogManager.ablegen(entry);
            src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "§e" + entry.displayName() + " entfernt. §7Wesen und Training bleiben gemerkt"
                    + " – beim nächsten Aufnehmen ist alles wieder da."), false);
        }
        return 1;
    }

    /** '/hunde wiederbeleben <Name>': belebt einen verstorbenen Hund wieder. */
    private static int wiederbeleben(CommandSourceStack src, String name) {
        de.selsarex.bencraft.dogs.model.DogEntry entry = find(src, name);
        if (entry == null) {
            return fehlermeldung(src, name);
        }
        // Only an entry marked tot can be revived; a living dog returns 0 and its current mode is
        // shown.
        if (!entry.tot) {
            src.sendSuccess(() -> net.minecraft.network.chat.Component.literal("§e"
                + entry.displayName() + " lebt (" + DogManager.modeLabel(entry.mode)
                + ") – nichts wiederzubeleben."), false);
            return 0;
        }

        // wiederbelebenChecked returns null on success and a reason text otherwise; the reason is
        // shown in red and the command returns 0.
        String fehlgrund = DogManager.wiederbelebenChecked(entry);
        if (fehlgrund != null) {
            src.sendSuccess(() -> net.minecraft.network.chat.Component.literal("§c" + fehlgrund),
                false);
            return 0;
        }
        // This success message is sent with the broadcast flag set to true, so unlike the other
        // feedback here it is also passed on to other operators.
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal("§a"
            + entry.displayName() + " ist wieder da – §f20"
            + " Erfahrungsstufen§a abgezogen."), true);
        return 1;
    }

    /** Sucht das nächste Körbchen um die Stelle und um den Hund. */
    private static int korbsuche(CommandSourceStack src, String name, int laenge) {
        de.selsarex.bencraft.dogs.model.DogEntry entry = find(src, name);
        if (entry == null) {
            return fehlermeldung(src, name);
        }
        // The bed search starts from the source's level and position with the given length. A null
        // point means nothing was found within laenge blocks of the spot or of the dog, as the
        // message states.
        de.selsarex.bencraft.dogs.model.DogEntry.Point bett =
            DogManager.naechstesKoerbchen(src.getLevel(), entry, src.getPosition(), laenge);
        if (bett == null) {
            src.sendSuccess(() -> net.minecraft.network.chat.Component.literal("§cKein Hundekörbchen"
                + " in der Nähe (" + laenge + " Blöcke um die Stelle und um "
                + entry.displayName() + ")."), false);
            return 0;
        }
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal("§aKörbchen gefunden für "
            + entry.displayName() + ": " + DogEntry.format(bett)), false);
        return 1;
    }

    /** Gibt die Punkte-Probe des Hundes für die aktuelle Stelle aus. */
    private static int punkteprobe(CommandSourceStack src, String name) {
        de.selsarex.bencraft.dogs.model.DogEntry entry = find(src, name);
        if (entry == null) {
            return fehlermeldung(src, name);
        }
        // The probe text is computed for the source's position and shown in gold after the dog's
        // name.
        String text = DogManager.punkteProbe(entry, src.getPosition());
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal("§6"
            + entry.displayName() + ": " + text), false);
        return 1;
    }

    /**
     * Wendet die Pfiff-Entscheidung auf den Hund und die aktuelle Stelle an; ein Buddy
     * wird dabei tatsächlich geholt.
     */
    private static int pfiffprobeAmOrt(CommandSourceStack src, String name) {
        de.selsarex.bencraft.dogs.model.DogEntry entry = find(src, name);
        if (entry == null) {
            return fehlermeldung(src, name);
        }
        net.minecraft.world.entity.animal.wolf.Wolf wolf =
            DogManager.resolve(src.getServer(), entry);
        if (wolf == null) {
            src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "§cHund ist gerade nicht geladen."), false);
            return 0;
        }
        ServerLevel level = src.getLevel();
        net.minecraft.world.phys.Vec3 ort = src.getPosition();
        // Worlds are compared by level identity. In another world the distance is
        // Double.MAX_VALUE, so it counts as farther than any real distance. In the same world it
        // is the straight-line distance, e.g. a squared distance of 900 gives 30 and the text "30
        // Blöcke entfernt".
        boolean gleicheWelt = wolf.level() == level;
        double abstand = gleicheWelt ? Math.sqrt(wolf.distanceToSqr(ort)) : Double.MAX_VALUE;
        String beschreibung = gleicheWelt ? Math.round(abstand) + " Blöcke entfernt"
            : "andere Welt";
        String entscheidung = DogManager.pfiffEntscheidung(entry.buddy, gleicheWelt, abstand, 24);
        // Only the decision string buddy triggers a real fetch through holeZu to the source's
        // position. Every other decision is reported as no reaction, with whether the dog is a
        // buddy.
        if ("buddy".equals(entscheidung)) {
            boolean geholt = DogManager.holeZu(src.getServer(), entry, level, ort, 0, "Pfiffprobe");
            src.sendSuccess(() -> net.minecraft.network.chat.Component.literal("§6"
                + entry.displayName() + " (Buddy, " + beschreibung + ") -> §f" + entscheidung
                + "§7, geholt: §f" + geholt), false);
        } else {
            src.sendSuccess(() -> net.minecraft.network.chat.Component.literal("§7"
                + entry.displayName() + " (" + (entry.buddy ? "Buddy" : "kein Buddy")
                + ", " + beschreibung + ") -> §f" + entscheidung + "§7 (keine Reaktion)"), false);
        }
        return 1;
    }

    /** Prüft, ob der Hund das Ziel erreichen kann. */
    private static int wegprobe(CommandSourceStack src, String name, double x, double y,
                                 double z) {
        de.selsarex.bencraft.dogs.model.DogEntry entry = find(src, name);
        if (entry == null) {
            return fehlermeldung(src, name);
        }
        net.minecraft.world.entity.animal.wolf.Wolf wolf =
            DogManager.resolve(src.getServer(), entry);
        if (wolf == null) {
            src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "§cHund ist gerade nicht geladen."), false);
            return 0;
        }
        // wegProbe gives null or a reason text, and null is shown as in Ordnung. The coordinates
        // are printed cut to ints.
        String grund = DogManager.wegProbe(wolf, x, y, z);
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
            "§7Wegprüfung nach " + (int) x + " / " + (int) y + " / " + (int) z + ": §f"
                + (grund == null ? "in Ordnung" : grund)), false);
        return 1;
    }

    /** Liest das Prüfkonto der Wiederbelebung aus oder setzt es (bei nicht negativem Wert). */
    private static int probestufen(CommandSourceStack src, int annahme) {
        // A negative argument leaves the account unchanged, so the same method both reads and
        // sets; zero is a valid value and gets stored. The value is read back from DogManager
        // afterwards, so the message shows what it now holds.
        if (annahme >= 0) {
            DogManager.pruefStufenSetzen(annahme);
        }
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal("§7Prüfkonto"
            + " Wiederbelebung: §f" + DogManager.pruefStufen() + " §7Stufen (Kosten je"
            + " Wiederbelebung: 20)"), false);
        return 1;
    }

    /** Schaltet den Schutz der Nutztiere für den Hund um. */
    private static int einsperren(CommandSourceStack src, String name) {
        de.selsarex.bencraft.dogs.model.DogEntry entry = find(src, name);
        if (entry == null) {
            return fehlermeldung(src, name);
        }
        // Each call flips containAll, so running it twice restores the old setting. The store is
        // marked dirty and saved right away.
        entry.containAll = !entry.containAll;
        DogManager.store().markDirty();
        DogManager.store().save();
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal("§a"
            + entry.displayName() + " – Nutztiere schützen: "
            + (entry.containAll ? "an" : "aus")
            + " §7(Monster, die Tieren zu Leibe rücken, werden angegriffen)"), false);
        return 1;
    }

    /**
     * /hunde modus <Hund> <modus>. Von der Konsole wird vorher geprüft, ob für die
     * Patrouille eine Route und für die Wache Bereichsecken vorhanden sind.
     */
    private static int modus(CommandSourceStack src, String name, String art) {
        de.selsarex.bencraft.dogs.model.DogEntry entry = find(src, name);
        if (entry == null) {
            return fehlermeldung(src, name);
        }
        String m;
        // Aliases are matched after lowercasing, so WACHE and Guard both give guard; bereit, idle,
        // aus, stop and beenden all map to idle. Any other word leaves m empty, which is the
        // marker for an unknown mode and returns 0.
        switch (art.toLowerCase()) {
            case "bereit", "idle", "aus", "stop", "beenden" -> m = "idle";
            case "sitzen", "sit" -> m = "sit";
            case "folgen", "follow" -> m = "follow";
            case "patrouille", "patrol" -> m = "patrol";
            case "wache", "guard" -> m = "guard";
            default -> {
                m = "";
            }
        }
        if (m.isEmpty()) {
            src.sendSuccess(() -> net.minecraft.network.chat.Component.literal("§cUnbekannter"
                + " Modus. Erlaubt: bereit (auch: aus/stop), sitzen,"
                + " folgen, patrouille, wache"), false);
            return 0;
        }
        // Spieler gehen über DogManager.setMode, die Konsole setzt den Modus direkt.
        if (src.getEntity() instanceof ServerPlayer spieler) {
            // For players the new mode goes to setMode together with the player. The route and
            // zone checks below run only for non-player sources such as the console.
            DogManager.setMode(spieler, entry, m);
            return 1;
        }
        // Console checks: patrol needs hasPatrol, which per the message means at least 2 route
        // points, and guard needs hasZone. A failing check returns 0 and leaves the mode
        // unchanged.
        if ("patrol".equals(m)
                && !entry.hasPatrol()) {
            src.sendSuccess(() -> net.minecraft.network.chat.Component.literal("§cFür die"
                + " Patrouille fehlen Punkte der Route (mindestens 2)."), false);
            return 0;
        }
        if ("guard".equals(m) && !entry.hasZone()) {
            src.sendSuccess(() -> net.minecraft.network.chat.Component.literal("§cFür die"
                + " Wache fehlen die Bereichsecken."), false);
            return 0;
        }
        // The previous mode is kept for the switch note below. The entry is saved before the wolf
        // is touched, so the new mode is stored even when the dog is not loaded.
        String vorher = entry.mode;
        entry.mode = m;
        DogManager.store().markDirty();
        DogManager.store().save();
        net.minecraft.world.entity.animal.wolf.Wolf wolf =
            DogManager.resolve(src.getServer(), entry);
        // A loaded wolf drops its current target and stops its path. Its sit order and sitting
        // pose both follow the new mode: true only for sit, false for every other mode.
        if (wolf != null) {
            wolf.setTarget(null);
            wolf.getNavigation().stop();
            boolean sitzt = "sit".equals(m);
            wolf.setOrderedToSit(sitzt);
            wolf.setInSittingPose(sitzt);
        }
        // The extra note appears only for a direct switch between guard and patrol, in either
        // direction. berichtFinal exists because the lambda needs an effectively final copy of
        // bericht.
        String bericht = "";
        if ("guard".equals(m)
                && "patrol".equals(vorher)) {
            bericht = " §7(Patrouille beendet – ein Hund macht immer nur eines davon.)";
        } else if ("patrol".equals(m)
            && "guard".equals(vorher)) {
            bericht = " §7(Wache beendet – ein Hund macht immer nur eines davon.)";
        }
        String berichtFinal = bericht;
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal("§a"
            + entry.displayName() + " – Modus: "
            + DogManager.modeLabel(m) + berichtFinal), false);
        return 1;
    }

    /** Benennt den Hund um; der neue Name darf Leerzeichen enthalten. */
    private static int umbenennen(CommandSourceStack src, String name,
                                  String neuName) {
        de.selsarex.bencraft.dogs.model.DogEntry entry = find(src, name);
        if (entry == null) {
            return fehlermeldung(src, name);
        }
        // renameChecked returns null when it accepted the new name, or a rejection text otherwise.
        // The success message reads displayName afterwards, so it shows the name as the entry now
        // holds it.
        String abweisung = DogManager.renameChecked(entry, neuName);
        if (abweisung != null) {
            src.sendFailure(net.minecraft.network.chat.Component.literal("§c" + abweisung));
            return 0;
        }
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal("§aDer Hund heißt jetzt "
            + entry.displayName() + "."), false);
        return 1;
    }

    /** a steht für Routenpunkt 1, b für Routenpunkt 2. */
    private static int punkt(CommandSourceStack src, String name, boolean anfang) {
        // Maps the literal a to point 1 and b to point 2, then delegates to the numbered form.
        return punkt(src, name, anfang ? 1 : 2);
    }

    private static int punkt(CommandSourceStack src, String name, int punkt) {
        de.selsarex.bencraft.dogs.model.DogEntry entry = find(src, name);
        if (entry == null) {
            return fehlermeldung(src, name);
        }
        net.minecraft.world.phys.Vec3 pos = src.getPosition();
        ServerLevel level = src.getLevel();

        // Coordinates are floored rather than cast, so a standing position of x = -3.2 becomes
        // block -4, where an int cast would give -3.
        de.selsarex.bencraft.dogs.model.DogEntry.Point p =
            new DogEntry.Point(DogManager.dimOf(level),
                (int) Math.floor(pos.x), (int) Math.floor(pos.y), (int) Math.floor(pos.z));
        var route = entry.route();
        // Numbers below 1 are rejected before the spot is checked. From the command, an
        // unparseable number arrives as 1 because of the fallback in parseDouble, and 2.9 arrives
        // as 2.
        if (punkt < 1) {
            src.sendFailure(net.minecraft.network.chat.Component.literal(
                "§cDie Punktnummer beginnt bei 1."));
            return 0;
        }
        // punktProblem returns null for a usable spot, or a reason why the block containing the
        // position is unsuitable.
        String ungeeignet = DogManager.punktProblem(
            level, net.minecraft.core.BlockPos.containing(pos));
        if (ungeeignet != null) {
            src.sendFailure(net.minecraft.network.chat.Component.literal("§c"
                + entry.displayName() + " – als Routenpunkt " + punkt + " ungeeignet: "
                + ungeeignet + "."));
            return 0;
        }
        // A number within the route replaces that point, but only in the route's dimension when
        // routeDim is not null. A larger number appends through addRoutePoint, which returns an
        // error text or null. E.g. with 2 points, number 2 replaces the second and number 7 adds a
        // third.
        if (punkt <= route.size()) {
            String dim = entry.routeDim();
            if (dim != null && !dim.equals(p.dim)) {
                src.sendFailure(net.minecraft.network.chat.Component.literal(
                    "§cDie Route liegt in " + DogManager.shortDim(dim) + "."));
                return 0;
            }
            route.set(punkt - 1, p);
        } else {
            String fehler = entry.addRoutePoint(p);
            if (fehler != null) {
                src.sendFailure(net.minecraft.network.chat.Component.literal("§c" + fehler + "."));
                return 0;
            }
        }
        DogManager.store().markDirty();
        DogManager.store().save();
        // The shown index is capped at the route size, so appending with number 7 to a 2-point
        // route reports 3/3.
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal("§a"
            + entry.displayName() + " – Routenpunkt " + Math.min(punkt, entry.route().size()) + "/" + entry.route().size()
            + ": " + DogEntry.format(p)), false);
        return 1;
    }

    private static int wesen(CommandSourceStack src, String name, String wert) {
        de.selsarex.bencraft.dogs.model.DogEntry entry = find(src, name);
        if (entry == null) {
            return fehlermeldung(src, name);
        }
        // A non-blank value sets the temperament. zufall, in any case and with surrounding spaces
        // ignored, picks a random one; other text goes to setWesenText, which returns false for an
        // unknown name. A null or blank value only shows the current temperament with its effect.
        if (wert != null && !wert.isBlank()) {
            if ("zufall".equalsIgnoreCase(wert.trim())) {
                entry.setWesen(de.selsarex.bencraft.dogs.model.DogTemperament.zufall());
            } else if (!entry.setWesenText(wert)) {
                src.sendFailure(net.minecraft.network.chat.Component.literal(
                    "§cUnbekanntes Wesen „" + wert + "“. Möglich: "
                        + de.selsarex.bencraft.dogs.model.DogTemperament.namenliste()));
                return 0;
            }
            DogManager.store().markDirty();
            DogManager.store().save();
            src.sendSuccess(() -> net.minecraft.network.chat.Component.literal("§a"
                + entry.displayName() + " – Wesen: §f" + entry.wesen().farbig()
                + " §7(" + entry.wesen().wirkung() + ")"), false);
            return 1;
        }
        String text = "§a" + entry.displayName() + " §7– Wesen: §f"
            + entry.wesen().farbig() + " §7(" + entry.wesen().wirkung() + ")";
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(text), false);
        return 1;
    }

    /** /hunde buddy <Name> [an|aus] – ohne Wert wird umgeschaltet. */
    private static int buddy(CommandSourceStack src, String name, String wert) {
        de.selsarex.bencraft.dogs.model.DogEntry entry = find(src, name);
        if (entry == null) {
            return fehlermeldung(src, name);
        }
        // With no value the flag is toggled. an/ja/true and aus/nein/false are accepted in any
        // case; anything else returns 0 without touching the entry.
        boolean neu;
        if (wert == null || wert.isBlank()) {
            neu = !entry.buddy;
        } else if (wert.equalsIgnoreCase("an") || wert.equalsIgnoreCase("ja")
                || wert.equalsIgnoreCase("true")) {
            neu = true;
        } else if (wert.equalsIgnoreCase("aus") || wert.equalsIgnoreCase("nein")
                || wert.equalsIgnoreCase("false")) {
            neu = false;
        } else {
            src.sendFailure(net.minecraft.network.chat.Component.literal(
                "§cUnbekannter Wert \"" + wert + "\". Möglich: an, aus."));
            return 0;
        }
        // buddyMarke applies the new flag, and a non-null result is named in the message as having
        // given up the marker. The HP figures are the dog's maximum health, times BUDDY_FAKTOR for
        // a buddy, each rounded to a whole number.
        String ergebnis = DogManager.buddyMarke(entry, neu);
        int buddyHp = (int) Math.round(DogManager.hundMaxLeben() * DogManager.BUDDY_FAKTOR);
        int normalHp = (int) Math.round(DogManager.hundMaxLeben());
        String text = "§a" + entry.displayName() + (neu
            ? " ist jetzt dein §6Buddy§a (" + buddyHp + " HP, Pfiff holt ihn von überall)."
            : " ist kein Buddy mehr (" + normalHp + " HP).")
            + (ergebnis == null ? "" : " §7" + ergebnis + " hat die Marke abgegeben.");
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(text), false);
        // Dem Spieler den neuen Stand schicken.
        if (src.getEntity() instanceof ServerPlayer spieler) {
            // Only player sources get the refreshed state pushed; a console call changes the entry
            // without a push.
            de.selsarex.bencraft.dogs.net.DogsNet.push(spieler);
        }
        return 1;
    }

    private static int route(CommandSourceStack src, String name) {
        de.selsarex.bencraft.dogs.model.DogEntry entry = find(src, name);
        if (entry == null) {
            return fehlermeldung(src, name);
        }
        // The header shows the point count and the short name of the route's dimension. Each point
        // then follows on its own line, numbered from 1.
        StringBuilder s = new StringBuilder("§6Route von " + entry.displayName()
            + " §7(" + entry.route().size() + " Punkte, "
            + DogManager.shortDim(entry.routeDim()) + ")");
        for (int i = 0; i < entry.route().size(); i++) {
            // Den nächsten Punkt kennzeichnen – so erkennt man, wohin der Hund gerade will.
            boolean naechster = i == entry.nextRouteIndex();
            s.append("\n").append(naechster ? "§a> " : "§7  ").append(i + 1)
                .append(". §f").append(DogEntry.format(entry.route().get(i)));
        }
        // An empty route gets a hint line in place of points and still returns 1.
        if (entry.route().isEmpty()) {
            s.append("\n§7  keine Punkte – /hunde punkt <Hund> <Nummer> setzt den ersten.");
        }
        String text = s.toString();
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(text), false);
        return 1;
    }

    private static int routeWeg(CommandSourceStack src, String name, String nummerText) {
        de.selsarex.bencraft.dogs.model.DogEntry entry = find(src, name);
        if (entry == null) {
            return fehlermeldung(src, name);
        }
        // The number is parsed with fallback 0, so text that is not a number fails the below-1
        // check, and removeRoutePoint is not called then. A 1-based number becomes a 0-based
        // index, e.g. 3 removes index 2. A false result from removeRoutePoint is reported as a
        // missing point.
        int nummer = (int) parseDouble(nummerText, 0);
        if (nummer < 1 || !entry.removeRoutePoint(nummer - 1)) {
            src.sendFailure(net.minecraft.network.chat.Component.literal(
                "§cPunkt " + nummerText + " gibt es nicht."));
            return 0;
        }
        DogManager.store().markDirty();
        DogManager.store().save();
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal("§ePunkt "
            + nummerText + " entfernt – die Route hat jetzt "
            + entry.route().size() + " Punkte."), false);
        return 1;
    }

    private static int ecke(CommandSourceStack src, String name, String indexText) {
        de.selsarex.bencraft.dogs.model.DogEntry entry = find(src, name);
        if (entry == null) {
            return fehlermeldung(src, name);
        }
        int index;
        try {
            // The index is parsed strictly with Integer.parseInt, so text such as 2.0 gets the
            // same message as an index outside 1 to 4.
            index = Integer.parseInt(indexText.trim());
        } catch (NumberFormatException e) {
            src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "§cEckennummer 1–4 angeben."), false);
            return 0;
        }
        if (index < 1 || index > 4) {
            src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "§cEckennummer 1–4 angeben."), false);
            return 0;
        }
        // The corner list is first padded with nulls up to the index and then cut back to it, so
        // it holds exactly index entries before the set. E.g. setting corner 3 on an empty list
        // gives [null, null, new], and setting corner 2 on four corners keeps corner 1 and drops 3
        // and 4.
        net.minecraft.world.phys.Vec3 pos = src.getPosition();
        while (entry.corners.size() < index) entry.corners.add(null);
        // Die Liste endet mit der gesetzten Ecke; spätere Ecken fallen weg.
        while (entry.corners.size() > index) entry.corners.remove(entry.corners.size() - 1);
        // The corner is stored as a floored block point in the source's dimension, the same way
        // route points are built.
        de.selsarex.bencraft.dogs.model.DogEntry.Point p =
            new DogEntry.Point(DogManager.dimOf(src.getLevel()),
                (int) Math.floor(pos.x), (int) Math.floor(pos.y), (int) Math.floor(pos.z));
        entry.corners.set(index - 1, p);
        DogManager.store().markDirty();
        DogManager.store().save();
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal("§a"
            + entry.displayName() + " – Ecke " + index + ": "
            + DogEntry.format(p)), false);
        // Liegt der Standplatz jetzt außerhalb des Bereichs, wird er in den Bereich verlegt.
        if (DogManager.postenAussen(entry)) {
            // The new post is the point zonenStand gives for the current zone box in the source's
            // level, floored to a block. It is saved separately after the corner save.
            net.minecraft.world.phys.AABB box = DogManager.zoneAabb(entry);
            net.minecraft.world.phys.Vec3 mitte = DogManager.zonenStand(src.getLevel(), box);
            entry.post = new DogEntry.Point(DogManager.dimOf(src.getLevel()),
                (int) Math.floor(mitte.x), (int) Math.floor(mitte.y), (int) Math.floor(mitte.z));
            DogManager.store().markDirty();
            DogManager.store().save();
            src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "§eAlter Standplatz lag außerhalb des Bereichs – auf die Bereichsmitte"
                    + " gesetzt: " + DogEntry.format(entry.post)), false);
        }
        return 1;
    }

    /** Setzt das nächstgelegene Körbchen als Bett des Hundes oder nimmt das Bett weg. */
    private static int koerbchen(CommandSourceStack src, String name, boolean abnehmen) {
        de.selsarex.bencraft.dogs.model.DogEntry entry = find(src, name);
        if (entry == null) {
            return fehlermeldung(src, name);
        }
        // The weg form clears the bed for any source, the console included, and saves at once.
        if (abnehmen) {
            entry.bett = null;
            DogManager.store().markDirty();
            DogManager.store().save();
            src.sendSuccess(() -> net.minecraft.network.chat.Component.literal("§a"
                + entry.displayName() + " hat kein Körbchen mehr."), false);
            return 1;
        }
        if (src.getEntity() instanceof ServerPlayer spieler) {
            // Das nächste Körbchen im Umkreis um den Spieler und um den Hund suchen.
            int laenge = 16;
            // Search length 16, which is also shown in the hint. A found bed is handed to setBett
            // with the player, and no message is sent from this handler on that path.
            de.selsarex.bencraft.dogs.model.DogEntry.Point gefunden =
                DogManager.naechstesKoerbchen(spieler, entry, laenge);
            if (gefunden == null) {
                src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                    "§cKein Hundekörbchen in der Nähe (" + laenge + " Blöcke um dich und um "
                        + entry.displayName() + ") – stell eines hin oder gib Koordinaten an"
                        + " (/hunde koerbchen " + entry.displayName() + " <x> <y> <z>)."), false);
                return 0;
            }
            DogManager.setBett(spieler, entry, gefunden);
            return 1;
        }
        // The search is done around a player, so any other source gets a refusal with 0.
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
            "§cDas Körbchen wird am Spieler gesetzt – dafür im Spiel ausführen."), false);
        return 0;
    }

    /** Körbchen per Koordinaten setzen – und melden, wenn es schon einem anderen Hund gehört. */
    private static int koerbchenPunkt(CommandSourceStack src, String name, int x, int y, int z) {
        de.selsarex.bencraft.dogs.model.DogEntry entry = find(src, name);
        if (entry == null) {
            return fehlermeldung(src, name);
        }
        // Coordinates arrive from parseDouble with fallback 0 and cast to int, so a non-numeric
        // value puts the bed at 0 on that axis. The point uses the source's dimension.
        de.selsarex.bencraft.dogs.model.DogEntry.Point p = new DogEntry.Point(
            DogManager.dimOf(src.getLevel()), x, y, z);
        String ungeeignet = DogManager.punktProblem(
            src.getLevel(), new net.minecraft.core.BlockPos(x, y, z));
        if (ungeeignet != null) {
            src.sendSuccess(() -> net.minecraft.network.chat.Component.literal("§c"
                + entry.displayName() + " – als Körbchen ungeeignet: " + ungeeignet + "."),
                false);
            return 0;
        }
        // A bed already held by another dog only produces a warning; the assignment still happens,
        // so two dogs can share one bed.
        de.selsarex.bencraft.dogs.model.DogEntry besitzer = DogManager.koerbchenBesitzer(entry, p);
        if (besitzer != null) {
            src.sendSuccess(() -> net.minecraft.network.chat.Component.literal("§e"
                + "Hinweis: Das Körbchen bei " + DogEntry.format(p) + " ist schon "
                + besitzer.displayName() + " zugewiesen – beide Hunde suchen denselben"
                + " Platz auf."), false);
        }
        entry.bett = p;
        DogManager.store().markDirty();
        DogManager.store().save();
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal("§a"
            + entry.displayName() + " – Körbchen: " + DogEntry.format(p)), false);
        return 1;
    }

    /** Schickt den Hund sofort zu seinem Körbchen. */
    private static int koerbchenJetzt(CommandSourceStack src, String name) {
        de.selsarex.bencraft.dogs.model.DogEntry entry = find(src, name);
        if (entry == null) {
            return fehlermeldung(src, name);
        }
        if (entry.bett == null) {
            src.sendSuccess(() -> net.minecraft.network.chat.Component.literal("§c"
                + entry.displayName() + " hat noch kein Körbchen – erst eines zuweisen."),
                false);
            return 0;
        }
        // A dog without a bed is refused before koerbchenJetzt is asked. A false result from it is
        // reported as the dog not being on duty.
        if (!DogManager.koerbchenJetzt(entry)) {
            src.sendSuccess(() -> net.minecraft.network.chat.Component.literal("§c"
                + entry.displayName() + " ist nicht im Dienst – ins Körbchen geht er als"
                + " Wach- oder Patrouillenhund."), false);
            return 0;
        }
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal("§a"
            + entry.displayName() + " läuft jetzt zu seinem Körbchen."), false);
        return 1;
    }

    private static int stand(CommandSourceStack src, String name) {
        de.selsarex.bencraft.dogs.model.DogEntry entry = find(src, name);
        if (entry == null) {
            return fehlermeldung(src, name);
        }
        net.minecraft.world.phys.Vec3 pos = src.getPosition();
        // The post is checked at the block containing the source position and stored with floored
        // coordinates in the source's dimension.
        String warum = DogManager.punktProblem(
            src.getLevel(), net.minecraft.core.BlockPos.containing(pos));
        if (warum != null) {
            src.sendFailure(net.minecraft.network.chat.Component.literal("§c"
                + entry.displayName() + " – als Standplatz ungeeignet: " + warum + "."));
            return 0;
        }
        entry.post = new DogEntry.Point(DogManager.dimOf(src.getLevel()),
            (int) Math.floor(pos.x), (int) Math.floor(pos.y), (int) Math.floor(pos.z));
        DogManager.store().markDirty();
        DogManager.store().save();
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal("§a"
            + entry.displayName() + " – Standplatz: "
            + DogEntry.format(entry.post)), false);
        return 1;
    }

    private static int adopt(CommandSourceStack src, String spielerName, double radius) {
        net.minecraft.server.MinecraftServer server = src.getServer();
        net.minecraft.world.phys.Vec3 pos = src.getPosition();
        net.minecraft.world.level.Level level = src.getLevel();

        // Nächsten lebenden Wolf im Radius suchen
        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
            pos.x - radius, pos.y - radius, pos.z - radius,
            pos.x + radius, pos.y + radius, pos.z + radius);
        // The box is a cube centred on the source with half-width radius, e.g. the default radius
        // 16 gives a 32-block cube. Only wolves that are alive and not removed are collected; the
        // filter does not look at tameness.
        java.util.List<net.minecraft.world.entity.animal.wolf.Wolf> wolves =
            level.getEntitiesOfClass(net.minecraft.world.entity.animal.wolf.Wolf.class,
                box, wolf -> wolf.isAlive() && !wolf.isRemoved());
        if (wolves.isEmpty()) {
            src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "§cKein Wolf im Umkreis von " + (int) radius + " Blöcken."), false);
            return 0;
        }
        // The nearest wolf is picked by squared distance, which orders the same way as real
        // distance. Because bestDist starts at Double.MAX_VALUE, the first candidate always
        // replaces the initial pick.
        net.minecraft.world.entity.animal.wolf.Wolf wolf = wolves.get(0);
        double bestDist = Double.MAX_VALUE;
        for (net.minecraft.world.entity.animal.wolf.Wolf candidate : wolves) {
            double distance = candidate.distanceToSqr(pos);
            if (distance < bestDist) {
                bestDist = distance;
                wolf = candidate;
            }
        }

        // uuidOf gives the online player's UUID, a stored owner's UUID, or a name-derived one, so
        // the new owner need not be online.
        java.util.UUID ownerUuid = uuidOf(server, spielerName);

        // aufnehmen is called with null as its first argument; a null result refuses the adopt
        // with 0 before the wolf is changed.
        DogManager.Aufnahme aufnahme = DogManager.aufnehmen(
            null, ownerUuid, spielerName, wolf);
        if (aufnahme == null) {
            src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
                "§cAufnahme nicht möglich."), false);
            return 0;
        }
        // The wolf is tamed, given the owner and made persistent only once aufnehmen took it, so
        // a refused adopt leaves it as it was.
        wolf.setTame(true, true);
        wolf.setOwnerReference(
            net.minecraft.world.entity.EntityReference.of(ownerUuid));
        wolf.setPersistenceRequired();
        de.selsarex.bencraft.dogs.model.DogEntry entry = aufnahme.entry;
        String name = entry.displayName();
        String wesen = entry.wesen().farbig() + " §7(" + entry.wesen().wirkung() + ")";
        // zurueck marks a wolf taken back into the register, and the message then adds that route
        // and zone were kept.
        boolean zurueck = aufnahme.zurueck;
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal("§a" + name
            + (zurueck
                ? " ist wieder im Register für " + spielerName
                : " aufgenommen für " + spielerName)
            + " §7– Wesen: " + wesen
            + (zurueck ? " §7(Route und Bereich mitgenommen)" : "")), false);
        return 1;
    }

    /** Gibt die Angaben zu einem Hund zeilenweise aus. */
    private static void beschreibung(CommandSourceStack src,
            de.selsarex.bencraft.dogs.model.DogEntry entry,
            net.minecraft.world.entity.animal.wolf.Wolf wolf) {
        // Header line in gold with the buddy tag, name, mode label and the coloured temperament.
        String kopf = "§6" + (entry.buddy ? "[Buddy] " : "") + entry.displayName() + " §7("
            + DogManager.modeLabel(entry.mode) + ") · Wesen: "
            + entry.wesen().farbig();
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(kopf), false);

        // Buddy-Bonus und Ruheanteil: Soll-Wert des Wesens gegen den gemessenen Wert
        // (negativ heißt: noch nicht gemessen).
        double wert = DogManager.ruheAnteilGemessen(entry);
        // The target rest share is printed as a whole percent, e.g. 0.25 gives 25 %, and a
        // measured value of 0 or more follows in the same form. The buddy HP on this line is
        // floored.
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
            "§7Buddy: §f" + (entry.buddy
                ? "ja (" + (int) Math.floor(DogManager.hundMaxLeben() * DogManager.BUDDY_FAKTOR) + " HP, Pfiff von überall)"
                : "nein")
            + " §7· Ruheanteil: §f" + Math.round(entry.wesen().ruheAnteil() * 100) + " %"
            + (wert < 0 ? " §7(nicht gemessen)"
                : " §7– gemessen: §f" + Math.round(wert * 100) + " %")),
            false);

        // Leben und Stand.
        String leben = DogManager.hpText(entry)
            + " §7· Status: §f" + (entry.status == null ? "?" : entry.status)
            + " §7· geladen: §f" + (wolf != null ? "ja" : "nein");
        // Health, status with ? for null, and whether the wolf is loaded; wolf is null when the
        // dog is not loaded.
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal("§7Leben: §f" + leben), false);

        // Zuletzt bekannte Position.
        String position = "§7Welt: §f" + DogManager.shortDim(entry.dim)
            + " §7Position: §f" + (int) entry.x + " " + (int) entry.y + " " + (int) entry.z;
        // The last known position stored in the entry, cut to ints; it is not read from the wolf
        // even when the wolf is loaded.
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(position), false);

        // Route: nur die Anzahl der Punkte und die Welt.
        int route = entry.route().size();
        // Singular Punkt only for exactly one point; the dimension is shown only when the route
        // has points.
        String routenZeile = "§7Route: §f" + route + (route == 1 ? " Punkt" : " Punkte")
            + (route == 0 ? " §7(keine gesetzt)"
                : " §7– " + DogManager.shortDim(entry.routeDim()));
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal(routenZeile), false);
        // Die vier Bereichsecken.
        StringBuilder ecken = new StringBuilder();
        // Always four rows. A list shorter than four is covered by the size check, and a missing
        // or null corner shows a dash.
        for (int i = 0; i < 4; i++) {
            de.selsarex.bencraft.dogs.model.DogEntry.Point pt =
                entry.corners != null && entry.corners.size() > i
                    ? entry.corners.get(i) : null;
            ecken.append("\n §7").append(i + 1).append(": §f")
                .append(pt == null ? "—" : DogEntry.format(pt));
        }
        src.sendSuccess(() -> net.minecraft.network.chat.Component.literal("§7Bereich:" + ecken),
            false);
    }

    /**
     * Parses the trimmed text and returns fallback on any exception, including a null string. E.g.
     * " 3.7 " gives 3.7, which callers cast to 3, and "x" gives the fallback. Double.parseDouble
     * also accepts NaN and Infinity, which an int cast turns into 0 and Integer.MAX_VALUE.
     */
    private static double parseDouble(String s, double fallback) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Shared by find, meldeMehrdeutig and fehlermeldung. find clears it at the start of every
     * lookup and meldeMehrdeutig sets it, so fehlermeldung stays silent only for the lookup that
     * has just reported ambiguity. Being static, it holds one value for all callers.
     */
    private static boolean mehrdeutigGemeldet = false;

    /**
     * Gibt es mehr als einen passenden Hund, listet diese Meldung sie auf und nennt
     * die Form "Besitzer:Hund"; {@link #fehlermeldung} schweigt dann.
     */
    private static void meldeMehrdeutig(CommandSourceStack source, String name,
                                        java.util.List<de.selsarex.bencraft.dogs.model.DogEntry> treffer) {
        mehrdeutigGemeldet = true;
        StringBuilder text = new StringBuilder();
        text.append("§e„").append(name)
            .append("“ passt auf mehrere Hunde – bitte genauer angeben");
        text.append(" (z. B. §fBesitzer:Hund§e):");
        // One line per match, with the mode label and the owner name passed through safeName. The
        // whole list goes out as a single failure message.
        for (de.selsarex.bencraft.dogs.model.DogEntry e : treffer) {
            text.append("\n§7  ").append(e.displayName())
                .append(" §8(").append(DogManager.modeLabel(e.mode))
                .append(", Besitzer ").append(DogManager.safeName(e.ownerName)).append(")");
        }
        source.sendFailure(net.minecraft.network.chat.Component.literal(text.toString()));
    }

    /**
     * Zwei Formen der Angabe: nur der Name (ein Spieler sucht im eigenen Bestand,
     * Admins bei leerem Ergebnis in allen, die Konsole gleich in allen) oder
     * "Besitzer:Name".
     */
    private static de.selsarex.bencraft.dogs.model.DogEntry find(CommandSourceStack src, String name) {
        mehrdeutigGemeldet = false;
        List<DogEntry> treffer = new ArrayList<>();
        // The Owner:Name form is used only when a colon appears after the first character, so
        // ":Rex" is searched as a plain name. Splitting with limit 2 keeps later colons in the
        // name, e.g. "anna:Rex:2" looks for Rex:2 owned by anna.
        if (name != null && name.indexOf(':') > 0) {
            String[] p = name.split(":", 2);
            List<java.util.UUID> kandidaten = new ArrayList<>();
            // uuidOf always returns a UUID: the online player's UUID, a stored owner's, or else one
            // derived from the name. The null check therefore only guards the list.
            java.util.UUID namensUuid = uuidOf(src.getServer(), p[0]);
            if (namensUuid != null) kandidaten.add(namensUuid);
            // Auch Besitzer, deren gespeicherter Name passt.
            for (de.selsarex.bencraft.dogs.model.DogEntry e : DogManager.store().all()) {
                // Matching is case-insensitive, and each UUID is added once. Owner strings that
                // are not valid UUIDs are skipped.
                if (e.ownerName != null && e.ownerName.equalsIgnoreCase(p[0])
                        && e.owner != null) {
                    try {
                        java.util.UUID uuid = java.util.UUID.fromString(e.owner);
                        if (!kandidaten.contains(uuid)) kandidaten.add(uuid);
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
            // Matches from all candidate owners are merged. Exactly one match is returned; several
            // trigger the ambiguity message, and none returns null for fehlermeldung to report.
            for (java.util.UUID owner : kandidaten) {
                treffer.addAll(DogManager.store().suche(owner, p[1]));
            }
            if (treffer.size() == 1) return treffer.get(0);
            if (treffer.size() > 1) meldeMehrdeutig(src, p[1], treffer);
            return null;
        }
        java.util.UUID eigen = null;
        if (src.getEntity() instanceof ServerPlayer p) eigen = p.getUUID();
        // treffer is replaced by this search result; the list created above serves only the
        // Owner:Name branch.
        treffer = eigen != null ? DogManager.store().suche(eigen, name)
            : DogManager.store().sucheAlle(name);
        // Admins suchen, wenn im eigenen Bestand nichts passt, in allen Hunden.
        if (treffer.isEmpty() && eigen != null
                && DogManager.canAdmin((net.minecraft.server.level.ServerPlayer) src.getEntity())) {
            // canAdmin is asked only when the own search found nothing, so an admin's own dog
            // always takes precedence over other owners' dogs with the same name.
            treffer = DogManager.store().sucheAlle(name);
        }
        if (treffer.size() == 1) return treffer.get(0);
        if (treffer.size() > 1) meldeMehrdeutig(src, name, treffer);
        return null;
    }

    private static int fehlermeldung(CommandSourceStack source, String name) {
        // Nach der Mehrdeutigkeitsmeldung keine zweite Meldung.
        if (mehrdeutigGemeldet) return 0;
        // The not-found text is sent as normal feedback in red; 0 is returned in both cases, so
        // the command counts as failed.
        source.sendSuccess(() -> net.minecraft.network.chat.Component.literal(
            "§cKein Hund namens \"" + name + "\" im Register."), false);
        return 0;
    }

    private static java.util.UUID uuidOf(net.minecraft.server.MinecraftServer server, String name) {
        // For a player who is not online, the UUID of an owner in the register with that stored
        // name is taken. Otherwise it is derived from "OfflinePlayer:" plus the name using the
        // name-based UUID of java.util.UUID. The name is case-sensitive there, so "anna" and
        // "Anna" give different UUIDs.
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        // Stored entries are checked in the store's order, and the first with a matching name and
        // a parsable owner UUID wins. Entries whose owner string fails to parse are passed over.
        if (player == null) {
            for (DogEntry e : DogManager.store().all()) {
                if (e.ownerName != null && e.ownerName.equalsIgnoreCase(name) && e.owner != null) {
                    try {
                        return java.util.UUID.fromString(e.owner);
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        }
        return player != null ? player.getUUID()
            : java.util.UUID.nameUUIDFromBytes(
                ("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * True for any Wolf instance, tamed or not and registered or not; null gives false because
     * instanceof is false for null.
     */
    public static boolean isDogEntity(Entity entity) {
        return entity instanceof net.minecraft.world.entity.animal.wolf.Wolf;
    }
}
