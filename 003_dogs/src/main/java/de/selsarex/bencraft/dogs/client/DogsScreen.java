package de.selsarex.bencraft.dogs.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/**
 * Der Hundewache-Screen. Die Seite wird aus dem Zustand gezeichnet, den der Server schickt.
 *
 * <p>Die Seite misst {@link #W}×{@link #H}, schrumpft mit dem Fenster, aber nie unter 300×230.
 * Passen nicht alle Hunde auf die Liste, rollt sie mit dem Mausrad und dem Regler rechts.
 */
public class DogsScreen extends Screen {

    // ─── Farben ───────────────────────────────────────────────────────────────────────────────────
    private static final int TINTE        = 0xFF17110A;
    private static final int TINTE_WEICH  = 0xFF3B2C14;
    private static final int LEISE        = 0xFF6A5630;
    private static final int GRUEN        = 0xFF145E12;
    private static final int BLAU         = 0xFF12455C;
    private static final int VIOLETT      = 0xFF542A6B;
    private static final int WARN         = 0xFF7A4C05;
    private static final int ROT          = 0xFF8A1A10;
    private static final int GOLD         = 0xFF63440A;
    private static final int HELL         = 0xFFFDF7E6;
    private static final int GRUND        = 0xFFF6EFDC;
    private static final int GRUND_RAND   = 0xFF6B5127;
    private static final int BLOCK_GRUND  = 0xFFF1E7CE;
    private static final int BLOCK_KOPF   = 0xFFE0CDA2;
    private static final int BLOCK_KOPF_AKTIV = 0xFF7A5220;
    private static final int BLOCK_TRENNER = 0xFF9C7C4A;
    private static final int FUSS_GRUND   = 0xFFEFE3C4;
    private static final int REIHE_HOVER  = 0x33B8860B;
    private static final int REIHE_AKTIV  = 0x55C89A46;
    private static final int BALKEN_RAND  = 0xFF3B2A12;
    private static final int BALKEN_GRUEN = 0xFF2E6B24;
    private static final int BALKEN_GELB  = 0xFFA9761A;
    private static final int BALKEN_ROT   = 0xFF8E2A18;

    // ─── Geometrie ────────────────────────────────────────────────────────────────────────────────
    private static final int W = 380, H = 320;   // Wunschmaße der Seite
    private static final int KOPF_H = 28;        // Buchrücken
    private static final int FUSS_H = 40;        // Fußleiste mit Status
    private static final int MIN_W = 300, MIN_H = 230;
    private static final int B_H = 20;           // Normzeile für Knöpfe
    private static final int ZEILE_H = 13;       // Zeile im Block
    private static final int BLOCK_KOPF_H = 18;  // farbiger Blockkopf

    // ─── Bilder ───────────────────────────────────────────────────────────────────────────────────
    private static final Identifier TEX_BUCH        = tex("buch");
    private static final Identifier TEX_KNOPF       = tex("knopf_normal");
    private static final Identifier TEX_KNOPF_HOVER = tex("knopf_hover");
    private static final Identifier TEX_KNOPF_AKTIV = tex("knopf_aktiv");
    private static final Identifier TEX_X           = tex("x");
    private static final Identifier TEX_GESICHT     = tex("hundegesicht");
    private static final int GESICHT_B = 12;  // Breite des Hundegesichts
    private static final int GESICHT_H = 12;  // Höhe des Hundegesichts
    private static final int KRAGEN_H  =  4;  // Halsring, getönt in der Halsbandfarbe
    private static final int GESICHT_TEX_H = GESICHT_H + KRAGEN_H; // Textur: Sprite + Halsring
    private static final int OHNE_TON = 0xFFFFFFFF;  // ungetönt
    private static final int TON_TOT  = 0xFF8A8A8A;  // grau für verstorbene Hunde

    private static Identifier tex(String name) {
        return Identifier.fromNamespaceAndPath("bencraft_dogs", "textures/gui/" + name + ".png");
    }

    // ─── Zustand (vom Server) ─────────────────────────────────────────────────────────────────────
    private final List<JsonObject> dogs   = new ArrayList<>();
    private final List<JsonObject> wesenListe = new ArrayList<>();
    private final List<Elem>       elems  = new ArrayList<>();

    private String seite      = "liste";  // liste | hund | wesen
    private String selected   = "";
    private String msg        = "";
    private String kind       = "info";
    private long   msgAt      = 0;

    /** Wie weit die Liste nach oben gescrollt ist – in GANZEN Zeilen, damit nie eine halbe oben steht. */
    private int    scroll     = 0;
    /** Dicke des schmalen Bedienstreifens am Listenrand. */
    private static final int REGLER_B = 5;
    private boolean reglerZug  = false;

    private int    routeSel   = 0; // gewählter Routenpunkt (0-basiert)
    private boolean editing   = false;
    private String input      = "";
    /** Wie viele Stufen ein Wiederbeleben kostet – vom Server gemeldet, steht auf dem Knopf. */
    private int stufen = 0;

    // Geometrie für den aktuellen Frame (verkleinerbar)
    private int x0, y0, seiteW, seiteH;
    private int inhaltX, inhaltW, inhaltOben, inhaltUnten;
    private boolean kompakt;

    public DogsScreen() {
        super(Component.translatable("itemGroup.bencraft_dogs.hundewache"));
    }

    // ─── Zustand übernehmen ───────────────────────────────────────────────────────────────────────
    public static void update(String json, boolean open) {
        // Bad JSON or a non-object root is only logged. The screen keeps its previous state and is
        // not opened.
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            Minecraft mc = Minecraft.getInstance();
            // One instance is reused while it lives, so page, scroll and selection survive
            // updates. onClose and reset clear it, so the next open starts fresh.
            if (open) {
                if (CURRENT == null) CURRENT = new DogsScreen();
                CURRENT.apply(o);
                mc.setScreenAndShow(CURRENT);
            } else if (CURRENT != null) {
                CURRENT.apply(o);                       // neu zeichnen übernimmt Minecraft
            }
        } catch (Exception e) {
            System.err.println("[Hundewache] Fensterzustand konnte nicht gelesen werden: " + e.getMessage());
        }
    }

    private static DogsScreen CURRENT;

    /** Vergisst den gemerkten Schirm. */
    public static void reset() { CURRENT = null; }

    private void apply(JsonObject o) {
        dogs.clear();
        if (o.has("dogs") && o.get("dogs").isJsonArray()) {
            JsonArray a = o.getAsJsonArray("dogs");
            for (int i = 0; i < a.size(); i++) if (a.get(i).isJsonObject()) dogs.add(a.get(i).getAsJsonObject());
        }
        wesenListe.clear();
        if (o.has("wesen") && o.get("wesen").isJsonArray()) {
            JsonArray a = o.getAsJsonArray("wesen");
            for (int i = 0; i < a.size(); i++) if (a.get(i).isJsonObject()) wesenListe.add(a.get(i).getAsJsonObject());
        }
        // Ein erneuter Sprung auf den SELBEN Hund darf die Seite nicht zurücksetzen.
        String sel = str(o, "selected");
        stufen = (int) zahl(o, "wiederbelebungStufen");
        // Only a new id from the server switches pages. Resending the same id leaves the page as
        // it is, and on the glossary page a new selection changes the dog but keeps the glossary
        // open.
        if (!sel.isEmpty() && !sel.equals(selected)) {
            selected = sel;
            routeSel = 0;
            if (!"wesen".equals(seite)) seite = "hund";
        }
        // With nothing selected the first dog is taken. If the selected dog has vanished, the
        // first dog is taken (or "" on an empty list) and the view falls back to the list.
        if (selected.isEmpty() && !dogs.isEmpty()) selected = str(dogs.get(0), "id");
        else if (!selected.isEmpty() && !vorhanden(selected)) {
            selected = dogs.isEmpty() ? "" : str(dogs.get(0), "id");
            seite = "liste";
        }
        // The hund page cannot be shown without a matching dog, so it falls back to the list.
        if ("hund".equals(seite) && sel() == null) seite = "liste";
        // A chosen point beyond a shrunken route moves to the last point.
        JsonObject gewaehlt = sel();
        int punkte = gewaehlt != null && gewaehlt.has("route") && gewaehlt.get("route").isJsonArray() ? gewaehlt.getAsJsonArray("route").size() : 0;
        if (routeSel >= punkte) routeSel = Math.max(0, punkte - 1);

        String m = str(o, "msg");
        // A message counts as new only when its text changes. The same text sent again does not
        // restart the 20-second display time in fusszeile.
        if (!m.isEmpty() && !m.equals(msg)) {
            msg = m;
            kind = str(o, "kind");
            msgAt = System.currentTimeMillis();
        }
        // A first clamp to the whole list, since the visible row count needs the frame geometry;
        // listeSeite then clamps again against dogs.size() minus the visible rows.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, dogs.size() - 1)));
    }

    private boolean vorhanden(String id) {
        for (JsonObject d : dogs) if (str(d, "id").equals(id)) return true;
        return false;
    }

    /**
     * Aktionen, die der Bildschirm selbst erledigt.
     *
     * @return true, wenn die Aktion erledigt ist
     */
    private boolean klientAktion(Elem e) {
        switch (e.action == null ? "" : e.action) {

            case "back": case "zurueck": case "liste":
                seite = "liste"; editing = false; input = ""; return true;

            case "lexikon": case "wesen-liste":
                seite = "wesen"; editing = false; input = ""; return true;

            case "close": case "schliessen":
                onClose(); return true;

            case "umbenennen": {
                JsonObject d = sel();
                editing = true; input = d == null ? "" : str(d, "name");
                zeige("Neuen Namen tippen \u2013 ENTER speichert, ESC bricht ab.", "info");
                return true;
            }
            case "umbenennen-speichern": {
                String neu = input.trim();
                if (neu.isEmpty()) zeige("Bitte einen Namen angeben.", "warn");
                else DogsClient.send("rename", str(sel(), "id"), neu);
                editing = false; input = ""; return true;
            }
            case "umbenennen-abbruch":
                editing = false; input = ""; return true;

            default:
                return false;
        }
    }

    private void zeige(String text, String art) {
        msg = text == null ? "" : text;
        kind = art == null ? "info" : art;
        msgAt = System.currentTimeMillis();
    }

    private JsonObject sel() {
        for (JsonObject d : dogs) if (str(d, "id").equals(selected)) return d;
        return null;
    }

    // ─── Geometrie: wächst und schrumpft mit dem Fenster ──────────────────────────────────────────
    private void geometrie() {
        seiteW = Math.min(W, Math.max(MIN_W, width - 16));
        seiteH = Math.min(H, Math.max(MIN_H, height - 16));
        x0 = (width - seiteW) / 2;
        y0 = (height - seiteH) / 2;
        inhaltX = x0 + 10;
        inhaltW = seiteW - 20;
        inhaltOben = y0 + KOPF_H + 8;
        inhaltUnten = y0 + seiteH - FUSS_H - 4;
        // Unter 186 Px Arbeitshöhe → kompakte Kopfzeile.
        kompakt = (inhaltUnten - inhaltOben) < 186;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float pt) {
        geometrie();
        // The clickable areas are rebuilt every frame from what is drawn. A click always acts on
        // the layout of the last frame, and anything not drawn (a row scrolled away, a hidden
        // knob) cannot be clicked.
        elems.clear();

        // Abgedunkelter Welthintergrund …
        g.fill(0, 0, width, height, 0xB0140C06);

        // … und die Seite darauf: Rücken, Mitte, Fuß
        blitTeil(g, TEX_BUCH, x0, y0, 0, seiteW, KOPF_H, seiteW, H);
        int mitte = seiteH - KOPF_H - FUSS_H;
        // The middle of the book texture is stretched to the current height: the texture height
        // and the v offset given are scaled by mitte over the unscaled middle (320-28-40 = 252).
        // At seiteH 230, mitte is 162, so texH = 320*162/252 = 205 and v = 28*162/252 = 18.
        blitTeil(g, TEX_BUCH, x0, y0 + KOPF_H, KOPF_H * mitte / (H - KOPF_H - FUSS_H), seiteW, mitte, seiteW, H * mitte / (H - KOPF_H - FUSS_H));
        // The footer is taken from the last FUSS_H pixels of the full-height texture (v = 280), so
        // it stays unscaled whatever seiteH is.
        blitTeil(g, TEX_BUCH, x0, y0 + seiteH - FUSS_H, H - FUSS_H, seiteW, FUSS_H, seiteW, H);

        g.fill(inhaltX, inhaltOben, inhaltX + inhaltW, inhaltUnten, GRUND);
        rahmen(g, inhaltX, inhaltOben, inhaltW, inhaltUnten - inhaltOben);

        switch (seite) {
            case "liste"  -> listeSeite(g, mx, my);
            case "wesen"  -> glossarSeite(g, mx, my);
            default       -> hundeSeite(g, mx, my);
        }

        fusszeile(g, mx, my);
    }

    // ─── Die Liste aller Hunde ────────────────────────────────────────────────────────────────────
    private void listeSeite(GuiGraphicsExtractor g, int mx, int my) {
        kopf(g, mx, my);

        int y = inhaltOben + 2;
        g.text(font, kurz("MEINE HUNDE (" + dogs.size() + ")", inhaltW - 12), inhaltX + 6, y, TINTE, false);
        g.fill(inhaltX + 6, y + 11, inhaltX + inhaltW - 6, y + 12, BLOCK_TRENNER);

        int knopfY = inhaltUnten - B_H - 4;
        int listeY = y + 20;
        int zeile = listeZeilenHoehe();
        int sichtbar = listeSichtbar();
        // The list scrolls in whole rows. The highest scroll keeps the last page full: 10 dogs
        // with 4 visible rows gives scroll 0..6.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, dogs.size() - sichtbar)));
        // How many rows to draw: at most the visible count, fewer on the last page.
        int max = Math.min(sichtbar, Math.max(0, dogs.size() - scroll));

        if (dogs.isEmpty()) {
            umbruch(g, "Noch kein Hund im Register. Rechtsklick mit der Hundepfeife oder dem Hunderegister auf einen eigenen, gez\u00e4hmten Wolf \u2013 danach steht er hier.",
                inhaltX + 8, listeY + 4, inhaltW - 16, LEISE, 4);
        }

        for (int i = 0; i < max; i++) {
            JsonObject d = dogs.get(scroll + i);
            int ry = listeY + i * zeile;
            boolean aktiv = str(d, "id").equals(selected);
            boolean tot = bool(d, "tot");

            // The hover area is two pixels shorter than the row pitch, leaving a gap between
            // highlighted rows.
            if (aktiv || in(mx, my, inhaltX + 4, ry, inhaltW - 8, zeile - 2))
                g.fill(inhaltX + 4, ry, inhaltX + inhaltW - 4, ry + zeile - 2, aktiv ? REIHE_AKTIV : REIHE_HOVER);

            // Gesicht + Name + Wesen + Zustand, auf einen Blick
            gesicht(g, inhaltX + 8, ry + Math.max(2, (zeile - 2 - GESICHT_TEX_H) / 2), d);
            int tx = inhaltX + 8 + GESICHT_B + 6;
            int tw = inhaltW - 12 - (tx - inhaltX);
            // The row index is stored as an absolute list index (scroll + i), not the visible
            // index.
            elems.add(new Elem("oeffnen", inhaltX + 4, ry, inhaltW - 8, zeile - 2,
                bool(d, "buddy") ? "HUND ANZEIGEN (BUDDY)" : "HUND ANZEIGEN", "", "", str(d, "id"), scroll + i));

            String name = (bool(d, "buddy") ? "* " : "") + str(d, "name");
            g.text(font, kurz(name, tw - 40), tx, ry + 4, tot ? LEISE : TINTE,  false);
            String wesen = kurz(str(d, "wesen"), 96);
            g.text(font, wesen, inhaltX + inhaltW - 12 - font.width(wesen), ry + 4, wesenFarbe(str(d, "wesenId")), false);

            // Low rows (24 px) have no room for the second text line, so HP goes beside the mode
            // and the bar is dropped.
            int rechtsBreite = zeile < 30 ? 86 : 96;  // schmaler bei niedriger Zeile
            if (tot) {
                String was = str(d, "gestorbenText");
                String wasText = "verstorben" + (was.isEmpty() ? "" : " am " + was);
                g.text(font, kurz(wasText, tw - rechtsBreite - 6), tx, ry + 15, ROT, false);
            } else {
                String status = zeile < 30 ? str(d, "modeLabel") + "  " + hpText(d)
                                            : str(d, "modeLabel") + " \u00b7 " + str(d, "status");
                g.text(font, kurz(status, tw), tx, ry + 15, TINTE_WEICH, false);
                if (zeile >= 30) {
                    String hp = hpText(d);
                    g.text(font, hp, inhaltX + inhaltW - 12 - font.width(hp), ry + 15, TINTE_WEICH, false);
                    hpBalken(g, tx, ry + zeile - 5, tw - 4, 3, d);
                }
            }

            // Wiederbeleben rechts in der Zeile.
            if (tot) knopf(g, inhaltX + inhaltW - 8 - rechtsBreite, ry + (zeile - 2 - B_H) / 2, rechtsBreite, B_H,
                "WIEDERBELEBEN", "wiederbeleben", "", str(d, "id"), false, mx, my);
        }

        // Hat die Liste mehr Hunde, als sichtbar Platz ist, wird gescrollt: Mausrad ODER der
        // Bedienstreifen rechts am Rand – und hier, wo die Stelle steht.
        if (dogs.size() > sichtbar) {
            // The range is 1-based for display: scroll 6 of 10 with 4 visible shows "7–10 von 10".
            String stelle = (scroll + 1) + "\u2013" + Math.min(dogs.size(), scroll + sichtbar) + " von " + dogs.size();
            g.text(font, stelle, inhaltX + inhaltW - 12 - font.width(stelle), knopfY - 12, LEISE, false);
            regler(g, listeY, sichtbar * zeile - 2, sichtbar, dogs.size());
        }

        int schmal = Math.min(150, (inhaltW - 18) / 2);
        knopf(g, inhaltX + 6,              knopfY, schmal, B_H, "HUND AUFNEHMEN", "register-near", "", "", false, mx, my);
        knopf(g, inhaltX + 6 + schmal + 6, knopfY, schmal, B_H, "WESEN-LEXIKON",   "lexikon",       "", "", false, mx, my);
    }

    // ─── Der Bedienstreifen am Listenrand ─────────────────────────────────────────────────────────
    // Gezeichnet wird nur der schmale Streifen rechts (5 Px); Spur und Griff sind einfache Farbflächen.
    private int reglerX() { return inhaltX + inhaltW - 1 - REGLER_B; }

    /** Bereich des Streifens { x, y, breite, höhe } – oder null, wenn nichts zu rollen ist. */
    private int[] reglerBereich() {
        if (!"liste".equals(seite)) return null;
        if (dogs.size() <= listeSichtbar()) return null;
        // The top must match listeY in listeSeite (inhaltOben + 2 + 20) and the height must match
        // the regler call, or clicks and the drawn strip drift apart.
        return new int[]{ reglerX(), inhaltOben + 22, REGLER_B, listeSichtbar() * listeZeilenHoehe() - 2 };
    }

    /** Pixelhöhe, die der Liste bleibt. Eine Quelle für Zeichnen, Scrollen und Klicken. */
    private int listePlatz() {
        int knopfY = inhaltUnten - B_H - 4;
        // The same inhaltOben + 22 as listeY, and 6 px above the knob row. Pixels left for rows.
        return knopfY - 6 - (inhaltOben + 22);
    }
    /**
     * With at least 90 px three tall rows fit; below that the rows shrink to 24 px.
     */
    private int listeZeilenHoehe() { return listePlatz() >= 90 ? 30 : 24; }

    /**
     * At least one row is always counted visible, even when listePlatz is zero or negative, so the
     * scroll range stays sane.
     */
    private int listeSichtbar()    { return Math.max(1, listePlatz() / listeZeilenHoehe()); }

    private int listeMax()         { return Math.max(0, dogs.size() - listeSichtbar()); }

    /** Zeichnet den Streifen und den Griff darauf – so groß wie der sichtbare Anteil. */
    private void regler(GuiGraphicsExtractor g, int regTop, int regH, int sichtbar, int gesamt) {
        int rx = reglerX();
        g.fill(rx, regTop, rx + REGLER_B, regTop + regH, BLOCK_TRENNER);
        // The grip is proportional to the visible share, at least 12 px and never above the track.
        // Example: track 88, 3 of 10 visible gives 26 px. The long cast keeps the product from
        // overflowing.
        int griff = Math.min(regH, Math.max(12, (int) ((long) regH * sichtbar / Math.max(1, gesamt))));
        int frei = Math.max(0, regH - griff);
        // Math.max(1, …) avoids dividing by zero when everything fits.
        int seit = Math.max(1, gesamt - sichtbar);
        // The grip offset follows scroll over its range: scroll 3 of 7 with 62 px free gives 27
        // px.
        int dy = (int) Math.round((double) scroll / seit * frei);
        g.fill(rx, regTop + dy, rx + REGLER_B, regTop + dy + griff, BALKEN_RAND);
    }

    /** Zieht man den Griff, rollt die Liste genau so weit, wie er gezeigt wird. */
    private void reglerZiehen(double my) {
        int[] box = reglerBereich();
        if (box == null) return;
        int regH = box[3];
        int max = listeMax();
        // The pointer is mapped over the whole track height, not the free grip path, so the top
        // edge means scroll 0 and the bottom edge means the last page. Values outside are clamped
        // below.
        double anteil = (my - box[1]) / Math.max(1.0, regH);
        scroll = Math.max(0, Math.min(max, (int) Math.round(anteil * max)));
    }

    // ─── Hundeseite ───────────────────────────────────────────────────────────────────────────────
    private void hundeSeite(GuiGraphicsExtractor g, int mx, int my) {
        JsonObject d = sel();
        // Safety net when the selected dog disappears between apply and drawing; the page then
        // shows only the frame this frame.
        if (d == null) { seite = "liste"; return; }
        String mode = str(d, "mode");
        boolean tot = bool(d, "tot");
        boolean patrouille = "patrol".equals(mode), wache = "guard".equals(mode);

        knopf(g, x0 + 10, y0 + 4, 78, B_H, "ZUR\u00dcCK", "back", "", "", false, mx, my);
        g.text(font, kurz(str(d, "name"), kompakt ? 96 : 150), x0 + 98, y0 + 8, HELL, false);
        if (kompakt) {
            String we = kurz(str(d, "wesen") + " \u00b7 " + str(d, "status"), 150);
            g.text(font, we, x0 + 98 + 100, y0 + 8, HELL, false);
            // In compact mode the text in the header bar is itself the lexicon link. Its hit area
            // is fixed at x0+196, two pixels left of the text.
            elems.add(new Elem("knopf", x0 + 196, y0 + 4, font.width(we) + 8, 16, we, "lexikon", "", "", 0));
        }
        knopf(g, x0 + seiteW - 30, y0 + 6, 16, 16, "", "close", "", "", false, mx, my); // × rechts

        int y = inhaltOben + 2;
        // Kopf des Hundes – in engen Fenstern stehen Wesen und Status stattdessen in der Titelzeile.
        if (!kompakt) {
            g.text(font, "Wesen", inhaltX + 6, y, LEISE, false);
            String wesen = kurz(str(d, "wesen"), 150);
            g.text(font, wesen, inhaltX + 52, y, wesenFarbe(str(d, "wesenId")), false);
            // Klick aufs Wesen öffnet das Lexikon.
            int wx = inhaltX + 52, ww = Math.max(30, font.width(wesen));
            if (in(mx, my, wx - 2, y - 3, ww + 4, 13)) g.fill(wx - 2, y + 8, wx + ww + 2, y + 9, LEISE);
            elems.add(new Elem("knopf", wx - 2, y - 3, ww + 4, 13, wesen, "lexikon", "", "", 0));
            String hp = hpText(d);
            g.text(font, hp, inhaltX + inhaltW - 6 - font.width(hp), y, TINTE, false);
            g.text(font, "Status", inhaltX + 214, y, LEISE, false);
            // The status text gets the room between x 262 and the HP text, but never less than 40
            // px even if it then overlaps.
            g.text(font, kurz(str(d, "status"), Math.max(40, inhaltX + inhaltW - 6 - font.width(hp) - 12 - (inhaltX + 262))), inhaltX + 262, y, TINTE, false);
            hpBalken(g, inhaltX + 6, y + 12, inhaltW - 12, 4, d);
            String welt = "Ort " + str(d, "x") + " / " + str(d, "y") + " / " + str(d, "z")
                + "   \u00b7   Welt " + str(d, "dim") + "   \u00b7   Weg " + str(d, "dist");
            g.text(font, kurz(welt, inhaltW - 12), inhaltX + 6, y + 20, LEISE, false);
            y += 36;
        }

        // Beschäftigungszeile: neuer Name beim Umbenennen, sonst Tod oder Körbchen.
        g.text(font, "BESCH\u00c4FTIGUNG", inhaltX + 6, y, LEISE, false);
        String was = editing ? "Neuer Name: " + input + "_"
            : tot ? "verstorben" + (str(d, "gestorbenText").isEmpty() ? "" : " am " + str(d, "gestorbenText"))
                  : str(d, "bett").isEmpty() ? "K\u00f6rbchen: keins" : "K\u00f6rbchen: " + str(d, "bett");
        g.text(font, kurz(was, inhaltW / 2), inhaltX + 6 + font.width("BESCH\u00c4FTIGUNG") + 12, y, editing ? TINTE : LEISE, false);
        y += 12;

        // Knopfzeile: Folgen · Sitzen · Rufen · Umbenennen
        int bw = Math.max(64, (inhaltW - 24) / 4);
        if (tot) {
            String b = stufen > 0 ? "WIEDERBELEBEN (" + stufen + " STUFEN)" : "WIEDERBELEBEN";
            // The revive button spans the whole row: four widths plus the three gaps.
            knopf(g, inhaltX + 6, y, bw * 4 + 12, B_H, b, "wiederbeleben", "", str(d, "id"), false, mx, my);
        } else {
            knopf(g, inhaltX + 6,              y, bw, B_H, "FOLGEN",  "mode",  "follow", str(d, "id"), "follow".equals(mode), mx, my);
            knopf(g, inhaltX + 6 + (bw + 4),   y, bw, B_H, "SITZEN",  "mode",  "sit",    str(d, "id"), "sit".equals(mode),    mx, my);
            knopf(g, inhaltX + 6 + 2 * (bw + 4), y, bw, B_H, "RUFEN", "recall", "", "", false, mx, my);
            knopf(g, inhaltX + 6 + 3 * (bw + 4), y, bw, B_H, "NAME \u00c4NDERN", "umbenennen", "", str(d, "id"), editing, mx, my);
        }

        // Zweite Reihe: beim Umbenennen Speichern/Abbrechen, sonst Körbchen und Punkte.
        y += B_H + 4;
        int bw2 = Math.max(80, (inhaltW - 12) / 2);
        if (editing) {
            knopf(g, inhaltX + 6, y, bw2, B_H, "NAME SPEICHERN", "umbenennen-speichern", "", str(d, "id"), false, mx, my);
            knopf(g, inhaltX + 6 + bw2 + 4, y, bw2, B_H, "ABBRECHEN", "umbenennen-abbruch", "", str(d, "id"), false, mx, my);
        } else {
            int b3 = Math.max(64, (inhaltW - 16) / 3);
            knopf(g, inhaltX + 6,                y, b3, B_H, "K\u00d6RBCHEN HIER", "bett", "", str(d, "id"), false, mx, my);
            knopf(g, inhaltX + 6 + b3 + 4,       y, b3, B_H, "K\u00d6RBCHEN WEG",  "bett-weg", "", str(d, "id"), bool(d, "hatBett"), mx, my);
            knopf(g, inhaltX + 6 + 2 * (b3 + 4), y, b3, B_H, "PUNKTE ZEIGEN", "zeigen", "", str(d, "id"), false, mx, my);
        }

        // Patrouille und Wache in zwei gleich großen Blöcken.
        y += B_H + 8;
        // Both blocks reach down to the bottom of the content area; their height is whatever is
        // left.
        int by = y, bh = inhaltUnten - by, bbw = (inhaltW - 10) / 2;
        block(g, inhaltX + 4, by, bbw, bh, "PATROUILLE",   patrouille);
        block(g, inhaltX + 4 + bbw + 2, by, bbw, bh, "WACHE",   wache);

        // The inner content is inset 4 px from the block edge and 8 px narrower, and is clipped
        // against the block bottom (by + bh).
        patrouilleBlock(g, d, inhaltX + 8,          by, bbw - 8, by + bh, patrouille, mx, my);
        wacheBlock(g, d,      inhaltX + 8 + bbw + 2, by, bbw - 8, by + bh, wache,      mx, my);
    }

    private void block(GuiGraphicsExtractor g, int x, int y, int w, int h, String kopf, boolean aktiv) {
        g.fill(x, y, x + w, y + h, BLOCK_GRUND);
        rahmen(g, x, y, w, h);
        g.fill(x + 1, y + 1, x + w - 1, y + BLOCK_KOPF_H - 1, aktiv ? BLOCK_KOPF_AKTIV : BLOCK_KOPF);
        g.fill(x + 1, y + BLOCK_KOPF_H - 1, x + w - 1, y + BLOCK_KOPF_H, BLOCK_TRENNER);
        g.text(font, kurz(kopf, w - 70), x + 6, y + 5, aktiv ? HELL : TINTE, false);
    }

    private void patrouilleBlock(GuiGraphicsExtractor g, JsonObject d, int x, int y, int w, int unten, boolean aktiv, int mx, int my) {
        JsonArray route = d.has("route") && d.get("route").isJsonArray() ? d.getAsJsonArray("route") : new JsonArray();
        int ly = y + BLOCK_KOPF_H;
        // Punkteliste oben, Knopfreihen unten – so viele, wie Platz haben.
        Reihen r = reihenBasis(ly, unten);
        int zeilen = zeilenPlatz(ly, r), knopfH = r.knopfH;
        if (route.size() == 0) {
            umbruch(g, "Hinstellen, \u201e+ HIER\u201c dr\u00fccken \u2013 mindestens zwei Punkte.",
                x, ly + 2, w - 4, WARN, Math.max(1, zeilen));
        } else {
            // Only as many points as fit are listed; the rest is counted below as "weitere". The
            // points are not scrolled.
            for (int i = 0; i < Math.min(zeilen, route.size()); i++) {
                JsonObject p = route.get(i).getAsJsonObject();
                int py = ly + 2 + i * ZEILE_H;
                boolean start = bool(p, "next");
                // routeSel is 0-based; apply keeps it within the route of the selected dog.
                if (i == routeSel) g.fill(x - 2, py - 1, x + w + 2, py + 10, REIHE_AKTIV);
                g.text(font, (start ? "> " : "  ") + str(p, "nr") + ".", x, py, start ? GRUEN : LEISE, false);
                g.text(font, kurz(str(p, "pos"), w - 28), x + 24, py, TINTE, false);
                elems.add(new Elem("route", x - 2, py - 1, w + 4, 11, "", "", "", str(d, "id"), i));
            }
            if (route.size() > zeilen)
                g.text(font, "\u2026 " + (route.size() - zeilen) + " weitere", x, ly + 2 + zeilen * ZEILE_H, LEISE, false);
        }
        // Untere Knopfreihe
        if (r.untenY >= 0) {
            int hw = w / 2 - 1;
            // The server receives the point number 1-based.
            knopf(g, x,          r.untenY, hw, knopfH, "PUNKT WEG",  "route-remove", String.valueOf(routeSel + 1), str(d, "id"), false, mx, my);
            knopf(g, x + hw + 2, r.untenY, hw, knopfH, "ROUTE LEER", "route-clear",  "", str(d, "id"), false, mx, my);
        }
        // Obere Knopfreihe
        if (r.obenY >= 0) {
            int hw = w / 2 - 1;
            knopf(g, x,          r.obenY, hw, knopfH, "+ HIER",       "route-add", "", str(d, "id"), false, mx, my);
            knopf(g, x + hw + 2, r.obenY, hw, knopfH, "HIER SETZEN",  "point",     String.valueOf(routeSel + 1), str(d, "id"), false, mx, my);
        }
        // The same button starts and stops: while the mode is active it sends idle, otherwise
        // patrol.
        knopf(g, x + w - 56, y + 2, 52, 14, aktiv ? "STOPP" : "START", "mode", aktiv ? "idle" : "patrol", str(d, "id"), aktiv, mx, my);
    }

    private void wacheBlock(GuiGraphicsExtractor g, JsonObject d, int x, int y, int w, int unten, boolean aktiv, int mx, int my) {
        JsonArray corners = d.has("corners") && d.get("corners").isJsonArray() ? d.getAsJsonArray("corners") : new JsonArray();
        int ly = y + BLOCK_KOPF_H;
        // Ecken oben, darunter die Knopfreihe und der Bereichsstreifen.
        Reihen r = reihenBasis(ly, unten);
        int knopfH = r.knopfH;
        // If only one row fits, it holds the post/livestock/zone buttons and the zone strip is
        // dropped.
        int reiheOben = r.obenY >= 0 ? r.obenY : r.untenY;   // darüber haben die Ecken Platz
        int reiheUnten = r.obenY >= 0 ? r.untenY : -1;       // darunter der Bereichsstreifen
        int mgT = ly + 2, mgU = (reiheOben >= 0 ? reiheOben : unten) - 2;
        int mgH = mgU - mgT;
        int ew, eh, cols;
        // With 52 px or more the four corners sit one under another (4 × 13); otherwise they form
        // a 2×2 grid with rows 11–15 px high.
        boolean vier = mgH >= 52;        // vier Ecken untereinander
        if (vier) { ew = w; eh = 13; cols = 1; } else { eh = Math.max(11, Math.min(15, mgH / 2)); ew = w / 2 - 2; cols = 2; }
        int bBreite = 34;
        for (int i = 0; i < 4; i++) {
            int ex = x + (i % cols) * (ew + 4), ey = mgT + (i / cols) * eh;
            // Corners that would reach past the space reserved for them are left out entirely, so
            // their HIER buttons cannot be clicked either.
            if (ey + eh - 2 > mgU + 2) continue;
            // Missing corners show the dash. A server value that is itself the dash is also shown
            // as open = false.
            String wert = i < corners.size() ? corners.get(i).getAsString() : "\u2014";
            boolean offen = !"\u2014".equals(wert);
            g.text(font, (i + 1) + ".", ex, ey + 2, offen ? TINTE : LEISE, false);
            g.text(font, kurz(wert, ew - bBreite - 20), ex + 12, ey + 2, offen ? TINTE : LEISE, false);
            knopf(g, ex + ew - bBreite, ey, bBreite, eh - 2, "HIER", "corner", String.valueOf(i + 1), str(d, "id"), false, mx, my);
        }
        // Posten, Nutztiere, Bereich entfernen
        if (reiheOben >= 0) {
            int bw = (w - 4) / 3;
            knopf(g, x,           reiheOben, bw, knopfH, "POSTEN HIER", "post",    "", str(d, "id"), false, mx, my);
            knopf(g, x + bw + 2,  reiheOben, bw, knopfH, bool(d, "containAll") ? "NUTZTIERE: JA" : "NUTZTIERE: NEIN", "contain", "", str(d, "id"), bool(d, "containAll"), mx, my);
            knopf(g, x + 2 * (bw + 2), reiheOben, bw, knopfH, "BEREICH WEG", "bereich-weg", "", str(d, "id"), false, mx, my);
        }
        // Streifen mit der Bereichsgröße, grün mit Bereich, sonst Warnfarbe.
        if (reiheUnten >= 0) {
            // Translucent tints (alpha 0x1A / 0x22) so the block background shows through.
            g.fill(x, reiheUnten, x + w, reiheUnten + knopfH, bool(d, "hasZone") ? 0x1A2E6B24 : 0x22A9761A);
            String az = kurz("Bereich: " + str(d, "zoneSize"), w - 8);
            g.text(font, az, x + (w - font.width(az)) / 2, reiheUnten + (knopfH - 7) / 2, bool(d, "hasZone") ? GRUEN : WARN, false);
        }
        knopf(g, x + w - 56, y + 2, 52, 14, aktiv ? "STOPP" : "START", "mode", aktiv ? "idle" : "guard", str(d, "id"), aktiv, mx, my);
    }

    /** Lage der zwei Knopfreihen im Block; -1, wenn eine Reihe keinen Platz hat. */
    private static final class Reihen {
        private final int obenY, untenY, knopfH;
        Reihen(int obenY, int untenY, int knopfH) { this.obenY = obenY; this.untenY = untenY; this.knopfH = knopfH; }
    }

    /** Legt die Knopfreihen von unten her an, solange über ihnen noch eine Zeile Platz bleibt. */
    private Reihen reihenBasis(int ly, int unten) {
        int h = unten - ly;
        // 96 px or more of block body gives 21-px buttons, otherwise 18 px.
        int knopfH = h >= 96 ? 21 : 18;          // viel Platz → höhere Knöpfe, enges Fenster → schmale
        int ob = unten - knopfH - 2;
        // Each row is only placed if at least one text line (ZEILE_H) stays free above it.
        if (ob < ly + ZEILE_H) return new Reihen(-1, -1, knopfH);
        int un = ob - knopfH - 3;
        if (un < ly + ZEILE_H) return new Reihen(ob, -1, knopfH);
        return new Reihen(un, ob, knopfH);
    }

    /** Wie viele Zeilen die Punkteliste hat, bevor die Knopfreihen kommen. */
    private int zeilenPlatz(int ly, Reihen r) {
        // The list ends 2 px above the topmost row. With no rows it assumes one line, so it always
        // gets at least one row.
        int bis = (r.obenY >= 0 ? r.obenY : r.untenY >= 0 ? r.untenY : ly + ZEILE_H) - 2;
        return Math.max(1, (bis - (ly + 2)) / ZEILE_H);
    }

    // ─── Kopf mit Überschrift und × ───────────────────────────────────────────────────────────────
    private void kopf(GuiGraphicsExtractor g, int mx, int my) {
        String titel = Component.translatable("itemGroup.bencraft_dogs.hundewache").getString();
        int tx = x0 + 12;
        g.text(font, titel, tx, y0 + 10, HELL, false);

        int sx = x0 + seiteW - 30, sy = y0 + 6;
        blit(g, TEX_X, sx, sy, 16, 16);
        elems.add(new Elem("close", sx - 6, sy - 6, 28, 28, "SCHLIESSEN", "", "", "", 0));
    }

    // ─── Glossar: eine Kachel je Wesen, der ganze Text als Tooltip ────────────────────────────────
    private void glossarSeite(GuiGraphicsExtractor g, int mx, int my) {
        g.text(font, kurz("WESEN DER HUNDE \u2013 was sie tun", inhaltW - 12), inhaltX + 6, inhaltOben + 2, TINTE, false);
        g.fill(inhaltX + 6, inhaltOben + 13, inhaltX + inhaltW - 6, inhaltOben + 14, BLOCK_TRENNER);
        g.text(font, "Kachel mit der Maus zeigen \u2013 dann steht der ganze Text da.", inhaltX + 6, inhaltOben + 17, LEISE, false);

        // Raster der Kacheln: so breit wie das Fenster, so viele Reihen wie nötig.
        int oben = inhaltOben + 31, unten = inhaltUnten - B_H - 6;
        // About 104 px per tile, one to three columns to start with.
        int spalten = Math.max(1, Math.min(3, (inhaltW - 12) / 104));
        int rand = 6, kw = (inhaltW - 12 - (spalten - 1) * rand) / spalten;
        int zeilen = Math.max(1, (wesenListe.size() + spalten - 1) / spalten);
        // Würden die Kacheln niedriger als 30 Px, kommen Spalten hinzu (höchstens fünf).
        while (zeilen > 1 && (unten - oben - (zeilen - 1) * rand) / zeilen < 30 && spalten < 5) {
            spalten++;
            kw = (inhaltW - 12 - (spalten - 1) * rand) / spalten;
            zeilen = Math.max(1, (wesenListe.size() + spalten - 1) / spalten);
        }
        // The tile height is clamped to 28..56 px, so with many kinds the grid can run past unten;
        // the loop below then stops with a notice.
        int kh = Math.max(28, Math.min(56, (unten - oben - (zeilen - 1) * rand) / zeilen));

        int cx = inhaltX + 6, cy = oben, spalte = 0;
        for (JsonObject w : wesenListe) {
            if (cy + kh > unten) { g.text(font, "\u2026 mehr Platz im Fenster zeigt die letzten Kacheln", inhaltX + 8, cy, LEISE, false); break; }
            boolean hover = in(mx, my, cx, cy, kw, kh);
            g.fill(cx, cy, cx + kw, cy + kh, hover ? REIHE_AKTIV : BLOCK_GRUND);
            rahmen(g, cx, cy, kw, kh);
            g.text(font, kurz(str(w, "name"), kw - 10), cx + 5, cy + 5, wesenFarbe(str(w, "id")), false);
            g.text(font, kurz(str(w, "kurz"), kw - 10), cx + 5, cy + 18, TINTE_WEICH, false);
            if (hover) {
                List<FormattedCharSequence> tip = new ArrayList<>();
                tip.add(FormattedCharSequence.forward(str(w, "name"),
                    Style.EMPTY.withColor(wesenFarbe(str(w, "id")) & 0xFFFFFF)));
                tip.addAll(font.split(Component.literal(str(w, "info")), 220));
                g.setTooltipForNextFrame(font, tip, mx, my);
            }
            // Tiles fill row by row from left to right.
            if (++spalte >= spalten) { spalte = 0; cx = inhaltX + 6; cy += kh + rand; } else cx += kw + rand;
        }

        knopf(g, inhaltX + 4, inhaltUnten - B_H - 2, 110, B_H, "\u2039 ZUR\u00dcCK", "back", "", "", false, mx, my);
    }

    // ─── Fußleiste: Meldung/Hilfe links, Entfernen rechts ─────────────────────────────────────────
    private void fusszeile(GuiGraphicsExtractor g, int mx, int my) {
        int y = y0 + seiteH - FUSS_H + 6;
        boolean aufHund = "hund".equals(seite) && !editing;

        // Rechts „ALS BUDDY“ und „ENTFERNEN“; bei schmalem Schirm fällt der Buddy-Knopf weg.
        int bw = Math.min(100, seiteW / 3);
        int mitte = seiteW - 28 - (2 * bw + 8);          // Platz, der neben zwei Knöpfen bleibt
        // The buddy button only appears with a dog that is alive and when at least 90 px of text
        // room stays beside two buttons. The remove button is kept.
        boolean zeigeBuddy = aufHund && !bool(sel(), "tot") && mitte >= 90;
        // The message area shrinks by the buttons actually shown on the right.
        int textBreite = seiteW - 28 - (aufHund ? (zeigeBuddy ? 2 * bw + 8 : bw + 8) : 0);
        g.fill(x0 + 10, y - 4, x0 + seiteW - 10, y + FUSS_H - 12, FUSS_GRUND);

        if (editing) {
            g.fill(x0 + 12, y, x0 + seiteW - 12, y + 16, GRUND_RAND);
            g.fill(x0 + 13, y + 1, x0 + seiteW - 13, y + 15, HELL);
            // The cursor blinks on a 500-ms cycle from the wall clock.
            String zeile = input + (((System.currentTimeMillis() / 500L) % 2) == 0 ? "_" : "");
            g.text(font, kurz(zeile, seiteW - 36), x0 + 18, y + 4, TINTE, false);
            g.text(font, "ENTER speichert \u00b7 ESC bricht ab", x0 + 14, y + 19, LEISE, false);
            return;
        }

        long alt = System.currentTimeMillis() - msgAt;
        // Messages stay for 20 seconds after msgAt, then the help text comes back.
        if (!msg.isEmpty() && alt < 20_000) {
            // Any kind other than warn or error is drawn in the info green, including null and
            // unknown kinds.
            int farbe = switch (kind == null ? "" : kind) {
                case "warn"           -> WARN;
                case "error", "fehler" -> ROT;
                default               -> 0xFF0F5210;
            };
            umbruch(g, msg, x0 + 14, y, textBreite, farbe, 2);
        } else {
            umbruch(g, "liste".equals(seite)
                ? "Zeile anklicken \u00f6ffnet den Hund. Mausrad oder Regler rechts rollt die Liste."
                : "Patrouille und Wache schlie\u00dfen sich aus: eines endet, wenn das andere startet.",
                x0 + 14, y, textBreite, LEISE, 2);
        }

        if (aufHund) {
            if (zeigeBuddy) {
                boolean buddy = bool(sel(), "buddy");
                knopf(g, x0 + seiteW - 14 - 2 * bw - 4, y, bw, B_H, buddy ? "BUDDY AUS" : "ALS BUDDY", "buddy",
                    "", selected, buddy, mx, my);
            }
            knopf(g, x0 + seiteW - 14 - bw, y, bw, B_H, "ENTFERNEN", "unregister", "", selected, false, mx, my);
        }
    }

    // ─── Zeichenhelfer ────────────────────────────────────────────────────────────────────────────
    private void rahmen(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + 1, GRUND_RAND);
        g.fill(x, y + h - 1, x + w, y + h, GRUND_RAND);
        g.fill(x, y, x + 1, y + h, GRUND_RAND);
        g.fill(x + w - 1, y, x + w, y + h, GRUND_RAND);
    }

    private void hpBalken(GuiGraphicsExtractor g, int x, int y, int w, int h, JsonObject d) {
        g.fill(x, y, x + w, y + h, BALKEN_RAND);
        // maxHp is at least 1, which avoids dividing by zero, and the share is clamped to 0..1.
        // Example: 12/20 gives 0.6, which is still yellow, because green needs more than 0.6.
        double p = Math.max(0.0, Math.min(1.0, zahl(d, "hp") / Math.max(1.0, zahl(d, "maxHp"))));
        int farbe = p > 0.6 ? BALKEN_GRUEN : p > 0.3 ? BALKEN_GELB : BALKEN_ROT;
        // The fill stays inside the 1-px border, so it has w−2 px to work with.
        int breite = (int) Math.round((w - 2) * p);
        if (breite > 0) g.fill(x + 1, y + 1, x + 1 + breite, y + h - 1, farbe);
    }

    private String hpText(JsonObject d) {
        if (bool(d, "tot")) return "verstorben";
        // Rounded up, so a dog with 0.5 HP shows 1, not 0.
        return (int) Math.ceil(zahl(d, "hp")) + "/" + (int) Math.ceil(zahl(d, "maxHp"));
    }

    /** Knopf mit drei Bildern: normal, Hover, aktiv. */
    private void knopf(GuiGraphicsExtractor g, int x, int y, int w, int h, String label,
                       String action, String value, String id, boolean aktiv, int mx, int my) {
        boolean hover = in(mx, my, x, y, w, h);
        if ("close".equals(action)) {
            blit(g, TEX_X, x, y, w, h);
            // The close button's hit area is 6 px larger than the icon on every side.
            elems.add(new Elem("close", x - 6, y - 6, w + 12, h + 12, "SCHLIESSEN", action, "", id, 0));
            return;
        }
        Identifier tex = aktiv ? TEX_KNOPF_AKTIV : hover ? TEX_KNOPF_HOVER : TEX_KNOPF;
        blit(g, tex, x, y, w, h);
        String text = label == null ? "" : kurz(label, w - 6);
        if (!text.isEmpty())
            g.text(font, text, x + (w - font.width(text)) / 2, y + (h - 7) / 2, aktiv ? HELL : TINTE, false);
        // The stored label is the shortened text actually shown, not the full one.
        elems.add(new Elem("knopf", x, y, w, h, text, action, value, id, 0));
    }

    private void blit(GuiGraphicsExtractor g, Identifier tex, int x, int y, int w, int h) {
        g.blit(RenderPipelines.GUI_TEXTURED, tex, x, y, 0.0F, 0.0F, w, h, w, h);
    }

    private void blitTeil(GuiGraphicsExtractor g, Identifier tex, int x, int y, int v, int w, int h, int texW, int texH) {
        g.blit(RenderPipelines.GUI_TEXTURED, tex, x, y, 0.0F, v, w, h, texW, texH);
    }

    /** Wie {@link #blitTeil}, aber mit Tönung: die Farbe geht als ARGB-Vertexfarbe in den Renderer. */
    private void blitTon(GuiGraphicsExtractor g, Identifier tex, int x, int y, int u, int v, int regionW, int regionH, int texW, int texH, int tonARGB) {
        g.blit(RenderPipelines.GUI_TEXTURED, tex, x, y, (float) u, (float) v, regionW, regionH, texW, texH, tonARGB);
    }

    /** Felle mit eigenem Gesichtsbild; alle anderen nutzen das neutrale Gesicht. */
    private static final Set<String> FELLER = Set.of(
        "pale", "ashen", "black", "chestnut", "rusty", "snowy", "spotted", "striped", "woods");

    private static Identifier fellTex(String fell) {
        // null means there is no fur image of its own, and the caller falls back to the neutral
        // face.
        return FELLER.contains(fell) ? tex("gesicht_" + fell) : null;
    }

    /** Dämpft eine Farbe in Richtung ihres Grauwerts. */
    private static int gedaempft(int rgb) {
        int r = (rgb >> 16) & 0xFF, gr = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        // Weighted brightness from 30/59/11 percent of R, G and B. The result mixes two parts grey
        // with one part colour: R 255, G 0, B 0 gives a grey of 76, so red becomes (255+152)/3 =
        // 135.
        int hell = (r * 30 + gr * 59 + b * 11) / 100;
        int t = 2;                       // zwei Teile Grau auf einen Teil Farbe
        // Alpha is always set opaque here, no matter what the input had.
        return 0xFF000000 | ((r + hell * t) / (t + 1)) << 16 | ((gr + hell * t) / (t + 1)) << 8 | ((b + hell * t) / (t + 1));
    }

    /**
     * Das Hundegesicht: Fellbild oder neutrales Sprite aus {@code hundegesicht.png} (12×16: Fläche oben,
     * Halsring unten), darunter der Halsring in der Halsbandfarbe. Verstorbene Hunde werden grau getönt.
     */
    private void gesicht(GuiGraphicsExtractor g, int x, int y, JsonObject d) {
        boolean tot = bool(d, "tot");
        // A collar colour of 0 means no collar: the ring and the extra frame height are left out.
        int kragen  = (int) zahl(d, "kragenFarbe");
        Identifier fell = fellTex(str(d, "fell"));
        if (fell != null) blitTon(g, fell, x, y, 0, 0, GESICHT_B, GESICHT_H, GESICHT_B, GESICHT_H,
                                  tot ? TON_TOT : OHNE_TON);                      // Fellbild
        else              blitTon(g, TEX_GESICHT, x, y, 0, 0, GESICHT_B, GESICHT_H, GESICHT_B, GESICHT_TEX_H,
                                  tot ? TON_TOT : OHNE_TON);                      // neutrales Sprite
        // The ring comes from the lower 4 px (v = 12) of the same texture, tinted with the collar
        // colour.
        if (kragen != 0) blitTon(g, TEX_GESICHT, x, y + GESICHT_H, 0, GESICHT_H, GESICHT_B, KRAGEN_H,
                                 GESICHT_B, GESICHT_TEX_H, tot ? gedaempft(kragen) : kragen);  // Halsband-Ring
        rahmen(g, x, y, GESICHT_B, GESICHT_H + (kragen != 0 ? KRAGEN_H : 0));
    }

    /** Farbe je Wesen. */
    private int wesenFarbe(String wesenId) {
        return switch (wesenId == null ? "" : wesenId) {
            case "FLINK"     -> GRUEN;
            case "WACHSAM"   -> BLAU;
            case "GEMUETLICH"-> GOLD;
            case "VERSPIELT" -> VIOLETT;
            case "TREU"      -> 0xFF6E4408;
            case "FURCHTLOS" -> ROT;
            default          -> TINTE_WEICH;
        };
    }

    private String kurz(String s, int max) {
        if (s == null || s.isEmpty()) return "";
        if (font.width(s) <= max) return s;
        String a = s;
        while (a.length() > 1 && font.width(a + "\u2026") > max) a = a.substring(0, a.length() - 1);
        return a + "\u2026";
    }

    /** Bricht LANGE Texte zeilenweise um, statt sie abzusägen. Höchstens {@code maxZeilen} Zeilen. */
    private void umbruch(GuiGraphicsExtractor g, String text, int x, int y, int breite, int farbe, int maxZeilen) {
        // Splitting is on single spaces only; several spaces give empty words.
        if (text == null || text.isBlank() || maxZeilen < 1) return;
        List<String> zeilen = new ArrayList<>();
        StringBuilder zeile = new StringBuilder();
        for (String wort : text.split(" ")) {
            String probe = zeile.length() == 0 ? wort : zeile + " " + wort;
            if (font.width(probe) <= breite) { zeile = new StringBuilder(probe); continue; }
            if (zeile.length() > 0) { zeilen.add(zeile.toString()); zeile = new StringBuilder(); }
            // Ein Wort breiter als die Fläche kommt hin, so abgekürzt wie nötig; ein passendes
            // beginnt die nächste Zeile.
            if (font.width(wort) > breite) zeilen.add(kurz(wort, breite));
            else zeile.append(wort);
            // Stops once the line limit is reached; any remaining text is dropped without a
            // marker.
            if (zeilen.size() >= maxZeilen) break;
        }
        if (zeile.length() > 0 && zeilen.size() < maxZeilen) zeilen.add(zeile.toString());
        for (int i = 0; i < Math.min(zeilen.size(), maxZeilen); i++)
            g.text(font, kurz(zeilen.get(i), breite), x, y + i * 12, farbe, false);
    }

    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private static String str(JsonObject o, String k) {
        // Missing keys, JSON null and non-primitive values all come back as "", never null.
        try { return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; } catch (Exception e) { return ""; }
    }

    private static boolean bool(JsonObject o, String k) {
        try { return o != null && o.has(k) && o.get(k).getAsBoolean(); } catch (Exception e) { return false; }
    }

    private static double zahl(JsonObject o, String k) {
        // Missing keys and non-numeric values both count as 0.
        try { return o != null && o.has(k) ? o.get(k).getAsDouble() : 0; } catch (Exception e) { return 0; }
    }

    // ─── Eingaben ─────────────────────────────────────────────────────────────────────────────────
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the left button is handled here; other buttons go to the base class.
        if (event.button() != 0) return super.mouseClicked(event, doubleClick);
        double mx = event.x(), my = event.y();

        // Der Bedienstreifen greift VOR den Zeilen – er liegt ja mitten in der Liste.
        int[] box = reglerBereich();
        // The hit area reaches 2 px left and 1 px right of the 5-px strip, which makes it easier
        // to grab.
        if (box != null && in(mx, my, box[0] - 2, box[1], box[2] + 3, box[3])) {
            reglerZug = true;
            reglerZiehen(event.y());
            return true;
        }

        // Elements are stored in drawing order, so walking backwards hits what was drawn last,
        // which is what lies on top. The close button drawn by kopf therefore beats any list row
        // under it.
        for (int i = elems.size() - 1; i >= 0; i--) {         // oben Liegendes zuerst
            Elem e = elems.get(i);
            if (!e.inside(mx, my)) continue;

            switch (e.typ) {
                case "close" -> onClose();
                case "back"  -> { seite = "liste"; editing = false; input = ""; }
                case "oeffnen" -> {
                    selected = e.id;
                    seite = "hund";
                    routeSel = 0;
                    editing = false; input = "";
                    // The selection is changed locally at once, and also sent to the server.
                    DogsClient.send("select", e.id, "");
                }
                case "route" -> routeSel = e.index;
                default -> {
                    // Was der Bildschirm selbst erledigt, geht nicht als Aktion an den Server.
                    if (klientAktion(e)) return true;
                    // The label and type are not sent, only the action, dog id and value.
                    DogsClient.send(e.action, e.id, e.value);
                }
            }
            // Only the topmost element under the mouse is handled.
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (reglerZug) { reglerZug = false; return true; }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (reglerZug) { reglerZiehen(event.y()); return true; }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double ax, double ay) {
        if (!"liste".equals(seite)) return super.mouseScrolled(mx, my, ax, ay);
        int max = listeMax();
        if (max > 0 && in(mx, my, inhaltX, inhaltOben, inhaltW, inhaltUnten - inhaltOben)) {
            // One row per wheel notch, whatever the wheel strength; upward (ay > 0) rolls back.
            scroll = Math.max(0, Math.min(max, scroll + (ay > 0 ? -1 : 1)));
            return true;
        }
        return super.mouseScrolled(mx, my, ax, ay);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!editing) return super.charTyped(event);
        int cp = event.codepoint();
        // Control characters, DEL and the section sign (167), which starts formatting codes in
        // Minecraft text, are swallowed.
        if (cp < 32 || cp == 167 || cp == 127) return true;  // keine Steuerzeichen, keine Codes
        // At most 24 UTF-16 units. Characters outside the BMP count twice and can no longer be
        // added when only one unit is left.
        if (input.length() < 24) input += new String(Character.toChars(cp));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // GLFW key codes: 256 ESC, 257/335 Enter and numpad Enter, 259 Backspace, 261 Delete.
        int taste = event.input();
        if (editing) {
            if (taste == 256) { editing = false; input = ""; return true; }         // ESC: ohne Speichern
            if (taste == 257 || taste == 335) {                                     // ENTER
                String neu = input.trim();
                // An empty name after trim is dropped silently here, unlike the save button, which
                // warns.
                if (!neu.isEmpty()) DogsClient.send("rename", str(sel(), "id"), neu);
                editing = false; input = "";
                return true;
            }
            // Backspace and Delete both remove the last UTF-16 unit. That can split a surrogate
            // pair, and the cursor is always at the end.
            if (taste == 259 || taste == 261) { if (!input.isEmpty()) input = input.substring(0, input.length() - 1); return true; } // Rücktaste/ENTF
            // While editing, every other key is swallowed, including ones that would otherwise
            // close the screen.
            return true; // Tasten schreiben nirgendwohin anderes
        }
        if (taste == 256) {                                   // ESC springt eine Ebene zurück
            // ESC steps back from a dog to the list. On list and glossary the base class handles
            // ESC, which closes the screen.
            if ("hund".equals(seite)) { seite = "liste"; return true; }
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        // The server is told about the close before CURRENT is cleared, so a later update no
        // longer touches this instance.
        DogsClient.send("close", "", "");
        CURRENT = null;
        super.onClose();
    }

    /**
     * Without the override the Screen default applies; here the game is not paused.
     */
    public boolean isPauseScreen() { return false; } // Die Welt läuft weiter

    // ─── Klickbare Stelle in der Seite ────────────────────────────────────────────────────────────
    private static final class Elem {
        private final String typ; private final int x, y, w, h;
        private final String label, action, value, id; private final int index;
        Elem(String typ, int x, int y, int w, int h, String label, String action, String value, String id, int index) {
            this.typ = typ; this.x = x; this.y = y; this.w = w; this.h = h; this.label = label;
            this.action = action; this.value = value; this.id = id; this.index = index;
        }
        boolean inside(double mx, double my) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    }
}
