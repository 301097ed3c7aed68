/*
 * Renders and drives a client-side trading terminal screen. Server snapshots arrive as JSON
 * strings through the static update methods and are stored as the exchange and bank objects, from
 * which the row lists, own-stock maps and paging state are rebuilt. Each frame recomputes the
 * layout from the screen size and then draws one of three views chosen by the tab: two bank
 * columns, the server-paged item list with filter bar, category lane, detail column and footer, or
 * the account view with limits, index chart and cards. Input handlers change the per-direction
 * filter state, then send list queries or trade and bank actions through BencraftExchangeClient;
 * the list only takes a server page whose key or echoed filter fields match the current query. A
 * static CURRENT reference lets later packets update the open screen instead of opening another
 * one, and onClose clears it.
 */
package de.selsarex.bencraft.exchange.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.selsarex.bencraft.bank.net.BankUiState;
import de.selsarex.bencraft.client.GuiArt;
import de.selsarex.bencraft.exchange.net.ListQuery;
import de.selsarex.bencraft.exchange.net.WalletView;
import de.selsarex.bencraft.shared.UniversalTerminal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Client UI of the Bencraft terminal: four tabs (vault, buy, sell, account).
 * Data comes from the server as JSON ({@link #applyExchangeState},
 * {@link #applyBankState}); clicks are reported back via
 * {@code BencraftExchangeClient.sendAction}.
 *
 * <p>The window adapts to the screen size: in {@link #layout()} the panel is
 * made as large as fits without ever falling below a minimum size, and the
 * shared offsets/rectangles are recomputed there. {@link #extractRenderState}
 * calls {@code layout()} on every frame so resizes apply immediately.</p>
 */
public class ExchangeScreen extends Screen {

    // ---- Layout (computed by layout() each frame from panelW/panelH) --------

    // Panel size -- recomputed from the screen size in layout(): the window
    // grows with the screen up to a maximum, but keeps a minimum size.
    private int panelW = GuiArt.PANEL_W;
    /**
     * Both panel dimensions start at the art's base size and are overwritten on every frame by
     * layout(), so their initial values only matter before the first frame is drawn.
     */
    private int panelH = GuiArt.PANEL_H;

    // Header row
    private static final int HEAD_Y = 7;

    // Tab bar: four tabs under the header
    private static final int TAB_X0 = 6, TAB_STEP = 65, TAB_W_VISIBLE = GuiArt.TAB_W,
            TAB_Y_ACTIVE = 20, TAB_Y_INACTIVE = 21;

    // Filter bar (list tabs): search field + two offer filter chips.
    private int FILTER_Y;
    /**
     * Filter bar height; the search field, both offer chips and their hit boxes all share it.
     */
    private static final int FILTER_H = 11;
    /**
     * Panel-relative search field x and width; the width is whatever remains left of the first
     * offer chip minus 4 px, but never less than 40 px.
     */
    private int SEARCH_X, SEARCH_W;

    // Category chip lane under the filter bar.
    private int LANE_Y;
    private static final int LANE_H = 12; // category chip lane (second line)
    private static final int CHIP_GAP = 3;
    private static final int SEP_W = 7; // hairline between Kat/Sub chips
    private int CHIP_F1_X, CHIP_F1_W, CHIP_F2_X, CHIP_F2_W; // offer filter chips
    private int LANE_X, LANE_W;                  // scrollable Kat/Sub region
    private int LANE_ARROW_X, LANE_ARROW_W;      // < > scroll buttons (right)
    /**
     * Clamped by laneWalk to 0..laneContentW-LANE_W on every walk, so a value that is too large
     * after a category change is corrected on the next draw or click.
     */
    private int chipScroll = 0;                  // horizontal scroll in px
    /**
     * Set by a main-category click when that category has subchips; the next laneWalk consumes it
     * and scrolls so the first subchip starts 2 px inside the lane's left edge.
     */
    private boolean laneToSubs = false;          // pending: bring subs into view
    /**
     * Sum of all chip widths plus gaps, written by laneWalk; the arrow and wheel handlers read it,
     * so it reflects the last walk, which is the one drawn in the previous frame.
     */
    private int laneContentW = 0;                // total content width of chips

    // List rows (computed in layout(); the list keeps ROW_PITCH spacing and
    // shrinks via LIST_ROWS instead of overflowing the panel)
    private int HEAD_Y0, ROWS_VISIBLE, LIST_ROWS, ROW_PITCH, ROW_HIT;
    private static final int HEAD_H = 11;
    private int COL_W_KURS, COL_W_CHG;           // width of the right columns
    /**
     * The price column's right edge is one change-column width left of the change column's right
     * edge, so the two value columns sit directly next to each other.
     */
    private int COL_R_KURS, COL_R_CHG;           // right edges of the KURS / 24 H columns

    private static final int RAIL_RESERVE = 11;  // room at the list's right edge for the scrollbar
    /**
     * Panel-relative list origin and width; every drawing and hit test adds x0/y0 to these values.
     */
    private int ROW_X, ROW_W, ROW_Y0;
    private int DETAIL_X, DETAIL_W; // right detail column
    // Top-right detail block: mode chips + chart, then the trade block.
    private int CHART_Y, CHART_H, TRADE_Y; // chart panel + KAUFPREIS block top
    private int MODE_M_X, MODE_G_X; // MARKT / GUT mode chips (data source)
    private static final int MODE_W = 34, MODE_H = 10;
    // Chart modes: MARKT = market index; GUT = selected item
    private static final int CHART_MARKT = 0, CHART_ITEM = 1;
    /**
     * Any list-row click switches this to CHART_ITEM, and so does the GUT chip; only the MARKT
     * chip switches it back. drawChartPanel still shows the index while nothing is selected.
     */
    private int chartMode = CHART_MARKT;
    // Height of the trade block between chart and action button.
    private static final int TRADE_H = 76;
    /**
     * Amount stepper geometry for the list tabs; the bank tab reuses FOOT_Y and FOOT_H but has its
     * own x, width and step.
     */
    private int FOOT_X, FOOT_STEP, FOOT_Y, FOOT_W, FOOT_H;
    // Page band above the footer: paging on the left, counter at the right edge
    private int PAGE_BTN_Y, PAGE_BTN_H;
    /**
     * Page band cells from left to right: previous arrow, page label, next arrow, with 2 px
     * between them. In clickFilterBar the arrows clamp at the ends while a click on the label
     * wraps from the last page to the first.
     */
    private int PB_PREV_X, PB_PREV_W, PB_LABEL_X, PB_LABEL_W, PB_NEXT_X, PB_NEXT_W;

    // Bank tab: two wide stock columns side by side (TRESOR / INVENTAR)
    private int COL_Y, COL_W, COL_H;
    private int COL1_X, COL2_X;                  // column x (vault left, inv right)
    /**
     * BANK_ROW_HIT is two pixels shorter than the pitch, so between two rows there is a strip that
     * neither highlights nor takes clicks.
     */
    private int BANK_HEAD_Y, BANK_ROW_Y0, BANK_ROW_PITCH, BANK_ROW_HIT, BANK_ROWS;
    /**
     * Left edges of the AUSZAHLEN and EINZAHLEN buttons; each is ACT_W wide and they are 6 px
     * apart.
     */
    private int WITHDRAW_X, DEPOSIT_X;
    /**
     * ACT_Y is the list tabs' action row at the very bottom of the panel, while BANK_ACT_Y sits
     * higher, above the bank stepper row.
     */
    private int BANK_FOOT_X, BANK_FOOT_STEP, BANK_FOOT_W, ACT_Y, BANK_ACT_Y;
    private static final int ACT_H = 15;
    /**
     * ACT_W starts at the art's button width, but layout() replaces it with half of the usable
     * panel width for the two bank buttons.
     */
    private int BUY_X, BUY_W, SELL_X, SELL_W, ACT_W = GuiArt.BUTTON_W;

    private static final int BUTTON_FACE_V = 2, FOOT_FACE_H = 13;
    /**
     * LIST_SIZE is the page size sent with each list query; the offline pager and the 'Güter
     * from–to' label compute with it too. SEARCH_MAX caps the draft length for both typing and
     * pasting.
     */
    private static final int LIST_SIZE = 40, SEARCH_MAX = 24;
    /**
     * Quiet time after the last keystroke before extractRenderState commits the draft as the
     * active search.
     */
    private static final long SEARCH_DEBOUNCE_MS = 350L;
    /** Failsafe for the server-authoritative list: a lost page frame may not leave the list waiting forever. */
    private static final long LIST_WAIT_MS = 4000L;
    // Exchange tabs (0-3)
    private static final String[] TABS = {"TRESOR", "KAUFEN", "VERKAUFEN", "KONTO"};
    /**
     * Tab indices equal the positions in TABS, so a click on tab i stores i directly.
     */
    private static final int TAB_TRESOR = 0, TAB_KAUFEN = 1, TAB_VERKAUFEN = 2, TAB_KONTO = 3;
    /**
     * TAB_MAX_VIEW bounds the tab argument that updateExchange accepts before it opens a new
     * screen.
     */
    private static final int TAB_TRADE = 1, TAB_MAX_VIEW = 3;
    private static final int DIR_BUY = 0, DIR_SELL = 1; // transaction direction (buy resp. sell)
    /**
     * Stepper amounts; the loops run to AMOUNTS.length inclusive because one more button after
     * these stands for ALLE.
     */
    private static final int[] AMOUNTS = {1, 8, 16, 64};
    /**
     * Labels for the non-list 'filter' index: 0 shows everything, 1 needs stock, 2 needs stock and
     * a price for the chosen amount that fits the balance (see passesFilter).
     */
    private static final String[] FILTERS = {"ALLE", "NUR VORHANDEN", "NUR BEZAHLBAR"};
    /**
     * Order of the tier rows in drawLimits; tiers missing from the server's limits block are
     * skipped.
     */
    private static final String[] LIMIT_TIERS = {"bulk", "common", "precious", "rare", "treasure"};
    private static final int FOCUS_VAULT = 0;
    private static final int FOCUS_INV = 1;
    /**
     * Only the first and third captions are used as written; the price caption comes from
     * priceLabel() for the active direction.
     */
    private static final String[] COLS = {"GUT", "KURS", "24 H"};

    /** Recompute layout from the current screen size and panel size. */
    private void layout() {
        // Adaptive panel size: the screen minus a 8px margin, capped at a maximum
        panelW = clampInt(width - 16, GuiArt.PANEL_W, 528);
        // Example: a 600x400 screen gives panelW = min(584, 528) = 528 and panelH = min(384, 336)
        // = 336; on a smaller screen the lower bound keeps the base art size.
        panelH = clampInt(height - 16, GuiArt.PANEL_H, 336);
        // Centring the panel; x0/y0 are the origin that every panel-relative coordinate below is
        // added to.
        x0 = (width - panelW) / 2;
        y0 = (height - panelH) / 2;

        // Detail column width grows with panel width; left area = rest minus gap
        DETAIL_W = clampInt(panelW / 3, 132, 176);
        // Example: panelW 528 gives 528/3 = 176, the cap, and DETAIL_X = 528-8-176 = 344; panelW
        // 400 gives 133. The list then ends 4 px left of the detail column.
        DETAIL_X = panelW - 8 - DETAIL_W;
        int leftX = 8;
        int leftR = DETAIL_X - 4;
        ROW_X = leftX;
        // ROW_W keeps at least 40 px even when the detail column leaves less room.
        ROW_W = Math.max(40, leftR - leftX);

        // Filter bar: search field + offer filter chips.
        FILTER_Y = 38;
        // Search field on the left; offer filter chips on the right of the bar
        CHIP_F2_W = 58; CHIP_F1_W = 66;
        // Offer chips are right-aligned to the list edge: NUR MEINE last, KAUFBAR/ANKAUFBAR left
        // of it with CHIP_GAP between, and the search field takes what is left.
        CHIP_F2_X = leftX + ROW_W - CHIP_F2_W;
        CHIP_F1_X = CHIP_F2_X - CHIP_GAP - CHIP_F1_W;
        SEARCH_X = leftX; SEARCH_W = Math.max(40, (CHIP_F1_X - 4) - SEARCH_X);
        // Category chip lane under the filter bar, < > arrows on its right
        LANE_Y = FILTER_Y + FILTER_H + 4;
        LANE_X = ROW_X;
        LANE_ARROW_W = 9;
        // Two 9 px arrow buttons with a 2 px gap sit at the right end of the list width, and the
        // lane stops 4 px before them. Example: ROW_X 8, ROW_W 300 gives LANE_ARROW_X 288 and
        // LANE_W 276.
        LANE_ARROW_X = ROW_X + ROW_W - 2 * LANE_ARROW_W - 2;
        LANE_W = Math.max(24, (LANE_ARROW_X - 4) - LANE_X);
        // Vertical stack from the top, panel-relative: filter bar at 38, lane at 38+11+4 = 53,
        // table head at 53+12+1 = 66, and the first row at 66+11+2 = 79.
        HEAD_Y0 = LANE_Y + LANE_H + 1;
        // The rows start 2px below the header.
        ROW_Y0 = HEAD_Y0 + HEAD_H + 2;

        // Amount stepper along the bottom of the panel
        FOOT_H = 13; FOOT_Y = panelH - FOOT_H - 4;
        // Footer sits 4 px above the panel bottom and the page band 3 px above that. With panelH
        // 336: FOOT_Y = 336-13-4 = 319 and PAGE_BTN_Y = 319-11-3 = 305.
        FOOT_X = leftX;
        // Five stepper buttons, four amounts and ALLE, share the list width minus the gaps, each
        // clamped to 30..64 px.
        FOOT_W = Math.max(30, Math.min(64, (ROW_W - 12) / 5));
        FOOT_STEP = FOOT_W + CHIP_GAP;
        // Page band directly above the footer; its right edge pins the counter
        PAGE_BTN_H = 11; PAGE_BTN_Y = FOOT_Y - PAGE_BTN_H - 3;
        PB_PREV_X = leftX; PB_PREV_W = 20;
        PB_LABEL_X = PB_PREV_X + PB_PREV_W + 2; PB_LABEL_W = 66;
        PB_NEXT_X = PB_LABEL_X + PB_LABEL_W + 2; PB_NEXT_W = 20;

        // List rows: as many 17px rows as fit between the header and the page band
        ROW_PITCH = 17; ROW_HIT = 16;
        // Example: PAGE_BTN_Y 305 and ROW_Y0 79 give (305-4-79)/17 = 13 rows; at least one row is
        // kept even when the panel is too short for any.
        ROWS_VISIBLE = Math.max(1, (PAGE_BTN_Y - 4 - ROW_Y0) / ROW_PITCH);
        // ROWS_VISIBLE and LIST_ROWS end up equal; the local row list clamps its scroll with the
        // first, the paged list and its scrollbar with the second. Both are zero until this first
        // runs.
        LIST_ROWS = ROWS_VISIBLE;

        // Right columns: the KURS/24-H column widths track the table width so
        // that at the minimum size neither name nor value overlaps
        int RAIL_RIGHT = ROW_X + ROW_W - RAIL_RESERVE;
        // Both right columns take a fifth of the table width clamped to 38..54 px. The change
        // column ends at the scrollbar reserve and the price column directly left of it.
        COL_W_CHG = clampInt(ROW_W / 5, 38, 54);
        COL_W_KURS = clampInt(ROW_W / 5, 38, 54);
        COL_R_CHG = RAIL_RIGHT;
        COL_R_KURS = COL_R_CHG - COL_W_CHG;

        // Reserved footer/action band on the right detail column
        ACT_Y = panelH - ACT_H - 4;
        // With panelH 336: ACT_Y = 336-15-4 = 317 for the list tabs, and BANK_ACT_Y = 319-15-4 =
        // 300, above the bank stepper row.
        BANK_ACT_Y = FOOT_Y - ACT_H - 4;

        // Chart from the filter bar down to the trade block above the action band
        CHART_Y = FILTER_Y;
        // TRADE_Y lies TRADE_H plus 5 px above the action button, and the chart fills from the
        // filter bar to 8 px above it, never under 50 px. With ACT_Y 317: TRADE_Y 236 and CHART_H
        // 190.
        TRADE_Y = ACT_Y - 5 - TRADE_H;
        CHART_H = Math.max(50, (TRADE_Y - 8) - CHART_Y);
        // Mode chips sit on the chart title line, above the dense price rows
        MODE_M_X = DETAIL_X + 3; MODE_G_X = MODE_M_X + MODE_W + 2;
        // One action button spans the detail column
        SELL_X = DETAIL_X; SELL_W = DETAIL_W;
        // BUY_W is zero: the one action button uses SELL_X with the full detail width, and BUY_X
        // only mirrors that position.
        BUY_X = SELL_X; BUY_W = 0;

        // Bank columns: two wide columns side by side + action buttons + stepper
        COL_Y = FILTER_Y - 2; COL_W = (panelW - 24) / 2; COL1_X = 8; COL2_X = COL1_X + COL_W + 8;
        // Two equal columns of (panelW-24)/2 with 8 px margins and an 8 px gap. Example panelW
        // 528: COL_W 252 and COL2_X 268; with BANK_ACT_Y 300, COL_H = 300-36-6 = 258.
        COL_H = (BANK_ACT_Y - COL_Y - 6);
        BANK_HEAD_Y = COL_Y + 6;
        BANK_ROW_Y0 = BANK_HEAD_Y + 13; BANK_ROW_PITCH = 18; BANK_ROW_HIT = BANK_ROW_PITCH - 2;
        // Rows that fit under the column head with 4 px to spare. Example: COL_Y 36 and
        // BANK_ROW_Y0 55 give (258-19-4)/18 = 13 rows, with at least one kept.
        BANK_ROWS = Math.max(1, (COL_H - (BANK_ROW_Y0 - COL_Y) - 4) / BANK_ROW_PITCH);
        // Two bank buttons of (panelW-32)/2 each, starting 8 px in with 6 px between; panelW 528
        // gives 248 px per button.
        ACT_W = (panelW - 32) / 2;
        WITHDRAW_X = 8; DEPOSIT_X = WITHDRAW_X + ACT_W + 6;
        // The bank stepper divides the whole panel width, not one column, among its five buttons,
        // each at least 40 px.
        BANK_FOOT_X = 8; BANK_FOOT_W = Math.max(40, (panelW - 16 - 12) / 5); BANK_FOOT_STEP = BANK_FOOT_W + CHIP_GAP;
    }

    /**
     * Applies the upper bound first and the lower bound last, so when the bounds cross the minimum
     * wins.
     */
    private static int clampInt(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }

    // Exchange snapshot from the server
    private JsonObject ex = new JsonObject();

    /**
     * Rows on screen: on list tabs one server page or the offline slice, on other tabs the
     * filtered and sorted local catalogue.
     */
    private final List<JsonObject> rows = new ArrayList<>();
    /**
     * 'scroll' is the row offset for non-list tabs only; list tabs keep theirs in
     * ListFilter.scroll. 'amount' is the chosen stepper value and gives way to fieldCount's
     * maximum while allAmount is set.
     */
    private int tab = TAB_KAUFEN, scroll = 0, amount = 1;
    private boolean allAmount = false;
    /**
     * 'pressed' holds the code of the control clicked since the last frame; drawing code compares
     * it with each control's code to show a pressed face, and extractRenderState clears it after
     * drawing.
     */
    private int filter = 0, pressed = -1;
    /**
     * Selected item id on the list tabs; an empty id makes the detail block show its prompt
     * instead of prices.
     */
    private String selectedId = "";
    /**
     * Last exchange message and its kind ('err', 'ok' or other) from the server or a local click;
     * shown for 15 s after exMsgAt in place of status lines.
     */
    private String exMsg = "", exMsgKind = "info";
    private long exMsgAt = 0L;

    // ---- Marktplatz list state + server caches ------------------------------

    /** Per-direction list view state; BUY and SELL remember their filters independently. */
    private static final class ListFilter {
        /**
         * 'search' is the committed query sent to the server; 'draft' is what the field shows
         * while typing and only becomes 'search' in commitSearch.
         */
        private String cat = "", search = "", draft = "";
        /**
         * onlyAnkauf maps to 'sellable' and onlyKauf to 'buyable' in the query; 'have' limits the
         * list to goods the player holds.
         */
        private boolean onlyAnkauf, onlyKauf, have;
        /**
         * Pages are 1-based; a received page number is clamped to 1..listPages.
         */
        private int page = 1;
        /** Active subcategory ("" = all). */
        private String sub = "";
        /** Sort key and direction sent with the list query */
        private String sort = "name", dir = "asc";
        /** Scroll position of the item list (per direction) */
        private int scroll;
        ListFilter(boolean onlyAnkauf, boolean onlyKauf, boolean have) {
            this.onlyAnkauf = onlyAnkauf; this.onlyKauf = onlyKauf; this.have = have;
        }
    }
    /**
     * Separate instances per direction let each side remember its own category, search, toggles,
     * page, sort and scroll. The sell side starts with sellable goods the player holds, the buy
     * side with goods the exchange offers.
     */
    private final ListFilter sellFilter = new ListFilter(true, false, true);
    private final ListFilter buyFilter = new ListFilter(false, true, false);
    private int dir =  DIR_BUY; // set by the KAUFEN / VERKAUFEN tabs
    /**
     * While true, keyPressed and charTyped send every key to the draft instead of the game.
     */
    private boolean searchFocused = false;
    /**
     * Time of the last draft edit; 0 means no debounce commit is pending.
     */
    private long searchTypedAt = 0L;
    /** Last catalog page request sent, and the key of the page actually received. */
    private String listSentKey = "", pageRecvKey = "";
    private long listSentAt = 0L;     // failsafe for a lost page frame (LIST_WAIT_MS)
    /**
     * Page count and match total from the last good server page; an error page leaves both
     * unchanged.
     */
    private int listPages = 1, listTotal = 0;
    private boolean listErr = false;
    private String listErrText = "";

    // ---- Bank tab state -----------------------------------------------------

    // Own stock per item key: inventory resp. vault.
    private final Map<String, Integer> ownInv = new LinkedHashMap<>();

    /**
     * Summed per normalised item key, including entries with components; ownVaultPlain holds only
     * the plain part.
     */
    private final Map<String, Integer> ownVault = new LinkedHashMap<>();

    /** One concrete item id per item key, sent with the own-stock list query. */
    private final Map<String, String> ownRaw = new LinkedHashMap<>();

    /** SELL-tab source: false = sell inventory stock, true = sell the vault's
     *  plain (component-free) stock. */
    private boolean sellSourceVault = false;

    /**
     * Vault stock per key counting only entries without a non-blank 'cmp' value; selling from the
     * vault and vaultIds both draw on this pool.
     */
    private final Map<String, Integer> ownVaultPlain = new LinkedHashMap<>();

    /**
     * Bank snapshot; the vault counters are read from its nested 'vault' object by bankInt.
     */
    private JsonObject bank = new JsonObject();
    /**
     * Vault rows from the snapshot's 'vitems' array and inventory rows from 'inv', in server
     * order.
     */
    private final List<JsonObject> vaultRows = new ArrayList<>();

    private final List<JsonObject> invRows = new ArrayList<>();

    /**
     * 'focus' decides which column the bank buttons, stepper readout and arrow keys act on; the
     * scroll values are row offsets.
     */
    private int focus = FOCUS_VAULT, vaultScroll = 0, invScroll = 0;

    // Scrollbar rail being dragged (-1 = none, else the rail index)
    private int dragging = -1;

    // List row under the mouse, for the hover tooltip
    private JsonObject hoverRow;

    /**
     * Bank stepper choice; while bankAll is set, payloadCount sends -1 instead.
     */
    private int bankAmount = 1;

    private boolean bankAll = false;

    /**
     * Selected id per bank column; rebuildBankRows falls back to the first row when the id
     * disappears.
     */
    private String selectedVaultId = "", selectedInvId = "";

    private String bankMsg = "", bankMsgKind = "info";

    private long bankMsgAt = 0L;

    // Panel origin, recomputed in layout()
    private int x0, y0;

    // Singleton so later updateExchange/updateBank packets update our open UI
    private static ExchangeScreen CURRENT;

    // Height of the sell source chips
    private static final int SRC_H = 12;
    // Scrollbar rails
    private static final int RAIL_LIST = 0;
    private static final int RAIL_VAULT = 1;
    private static final int RAIL_INV = 2;

    // Optional fixed player name for the wallet lookup; see selfName().
    private String selfNameOverride;

    /**
     * The tab is set first so the snapshot rebuilds below know whether the list view is active.
     * Layout fields are still zero here; layout() fills them on the first frame.
     */
    public ExchangeScreen(JsonObject ex, JsonObject bank, int tab) {
        super(Component.literal("Bencraft Terminal"));
        this.tab = normTab(tab);
        if (ex != null) applyExchangeState(ex);
        if (bank != null) applyBankState(bank);
    }

    /**
     * Maps terminal tab codes to this screen's tabs: the vault and account codes and the literal 3
     * select their tabs, and any other value opens KAUFEN.
     */
    private static int normTab(int t) {
        return switch (t) {
            case UniversalTerminal.TAB_TRESOR -> TAB_TRESOR;
            case UniversalTerminal.TAB_KONTO -> TAB_KONTO;
            case 3 -> TAB_KONTO;
            default -> TAB_KAUFEN;
        };
    }

    /** Static entry point: update the open UI or create a fresh one. */
    public static void updateExchange(String json, int tab) {
        // JSON that cannot be parsed is dropped silently. An open screen takes the snapshot
        // whatever tab is passed; a new screen only opens for a tab in 0..TAB_MAX_VIEW.
        JsonObject ex = parse(json);
        if (ex == null) return;
        Minecraft mc = Minecraft.getInstance();
        if (CURRENT != null) {
            CURRENT.applyExchangeState(ex);
        } else if (tab >= 0 && tab <= TAB_MAX_VIEW) {
            CURRENT = new ExchangeScreen(ex, null, tab);
            mc.setScreenAndShow(CURRENT);
        }
    }

    /** Static entry point: update the open UI or, if asked to, create a fresh one. */
    public static void updateBank(String json, boolean openIfClosed) {
        // A bank update never changes the tab of an open screen; without one, a screen opens only
        // when asked to, and then on the vault tab.
        JsonObject bank = parse(json);
        if (bank == null) return;
        Minecraft mc = Minecraft.getInstance();
        if (CURRENT != null) {
            CURRENT.applyBankState(bank);
        } else if (openIfClosed) {
            CURRENT = new ExchangeScreen(null, bank, TAB_TRESOR);
            mc.setScreenAndShow(CURRENT);
        }
    }

    /**
     * Returns null both for malformed JSON and for valid JSON that is not an object, because
     * getAsJsonObject throws for other element types.
     */
    private static JsonObject parse(String json) {
        try {
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Clears the singleton so the next update opens a fresh screen; onClose calls this.
     */
    public static void reset() {
        CURRENT = null;
    }

    /** Applies a new server exchange snapshot to the open UI. */
    public void applyExchangeState(JsonObject ex) {
        if (ex == null) return;
        this.ex = ex;

        // A message is only taken when present and non-null; otherwise the previous one keeps
        // running out its 15 s window.
        if (ex.has("msg") && !ex.get("msg").isJsonNull()) {
            exMsg = ex.get("msg").getAsString();
            exMsgKind = ex.has("msgKind") && !ex.get("msgKind").isJsonNull() ? ex.get("msgKind").getAsString() : "info";
            exMsgAt = System.currentTimeMillis();
        }
        // Rebuild before requesting: the rebuild records a received page's key in pageRecvKey, and
        // maybeRequestPage skips keys already received, so a page that just arrived triggers no
        // repeat request.
        rebuildRows();
        maybeRequestPage();
    }

    /** Applies a new server vault/inventory snapshot to the open UI. */
    public void applyBankState(JsonObject bank) {
        if (bank == null) return;
        this.bank = bank;
        if (bank.has("msg") && !bank.get("msg").isJsonNull()) {
            bankMsg = bank.get("msg").getAsString();
            bankMsgKind = bank.has("msgKind") && !bank.get("msgKind").isJsonNull() ? bank.get("msgKind").getAsString() : "info";
            bankMsgAt = System.currentTimeMillis();
        }
        // Holdings changed (sold/deposited): the own-ids part of the list
        // query changed too, so ask for a fresh page.
        String preIds = ownIds();
        rebuildBankRows();
        // Only a change in the id fingerprint sends a request; a pure count change leaves the list
        // as it is.
        if (!preIds.equals(ownIds())) maybeRequestPage();
    }

    /** Fingerprint of own-available holdings for the NUR-MEINE filter. */
    private String ownIds() { return String.join(",", ownRaw.values()); }

    // ===== data =====

    /** Own stock of an item: inventory plus vault. */
    private int ownCount(JsonObject item) {
        String key = itemKey(id(item));
        return ownInv.getOrDefault(key, 0) + ownVault.getOrDefault(key, 0);
    }

    /**
     * Takes the larger of the row's own 'h' field and the inventory map, so either source alone is
     * enough to show holdings.
     */
    private int invOwn(JsonObject item) {
        return Math.max(held(item), ownInv.getOrDefault(itemKey(id(item)), 0));
    }

    private int vaultOwn(JsonObject item) {
        return ownVault.getOrDefault(itemKey(id(item)), 0);
    }

    /** Normalised ownership key: vanilla items match with and without minecraft: namespace. */
    private static String itemKey(String id) {
        // Example: ' Minecraft:Stone ' becomes 'stone', while 'mod:ore' stays 'mod:ore'. Null maps
        // to the empty key, which the stock builders skip.
        if (id == null) return "";
        String lower = id.trim().toLowerCase(Locale.ROOT);
        return lower.startsWith("minecraft:") ? lower.substring("minecraft:".length()) : lower;
    }

    /**
     * An item without an 'sl' field counts as sellable and a null item too; only an explicit false
     * blocks selling. buyAllowed below treats 'by' the same way.
     */
    private static boolean sellAllowed(JsonObject item) { return item == null || !item.has("sl") || item.get("sl").getAsBoolean(); }

    private static boolean buyAllowed(JsonObject item) { return item == null || !item.has("by") || item.get("by").getAsBoolean(); }

    // ===== rows =====

    private void rebuildRows() {
        // The previous selection is kept so it survives the rebuild when the item is still there.
        String keepSelection = selectedId;

        // Non-list tabs use the local catalogue, filtered by the legacy filter and ordered by
        // descending stock value (buy price × stock), ties by name.
        if (!isListTab()) {
            rows.clear();
            for (JsonObject item : exchangeItems()) if (passesFilter(item)) rows.add(item);
            rows.sort(Comparator
                    .<JsonObject>comparingDouble(row -> -(buyPrice(row) * stock(row)))
                    .thenComparing(ExchangeScreen::name));
            int max = Math.max(0, rows.size() - ROWS_VISIBLE);
            scroll = Math.max(0, Math.min(scroll, max));
            // The selection falls back to the first row only when the old id is gone and rows
            // exist.
            if (findById(rows, keepSelection) == null && !rows.isEmpty()) selectedId = id(rows.get(0));
            return;
        }

        // API list view: rows come from the server's filtered+paged list; the
        // local mirror is used only when the server sends no list metadata.
        JsonObject page = pageBlock();
        // Only a page that matches the current filter is applied; if the page fails that check and
        // the list API is available, the rows stay as they were until a matching page arrives.
        if (page != null && pageMatchesFilter(page)) {
            String pageKey = page.has("k") ? page.get("k").getAsString() : "";
            // A key that differs from the last received one counts as fresh and resets the scroll;
            // the same page received again keeps it.
            boolean fresh = !pageKey.equals(pageRecvKey);
            pageRecvKey = pageKey;

            // An error page still replaces the rows with its items (none if the array is missing)
            // but leaves page count, total and current page as they were.
            listErr = page.has("err") && page.get("err").getAsBoolean();
            listErrText = page.has("errText") ? page.get("errText").getAsString() : "";
            if (!listErr) {
                listPages = Math.max(1, intField(page, "pages", 1));
                listTotal = Math.max(0, intField(page, "total", 0));
            }

            List<JsonObject> kept = new ArrayList<>();
            JsonArray items = page.has("items") && page.get("items").isJsonArray()
                    ? page.getAsJsonArray("items") : new JsonArray();
            // Array entries that are not objects are skipped.
            for (int i = 0; i < items.size(); i++) if (items.get(i).isJsonObject()) kept.add(items.get(i).getAsJsonObject());
            rows.clear();
            rows.addAll(kept);

            // The page number echoed by the server wins over the local one, clamped to
            // 1..listPages; without an echo the local page stays.
            if (!listErr) lf().page = Math.max(1, Math.min(listPages, intField(page, "page", lf().page)));
            if (fresh) lf().scroll = 0;
        } else if (!listApiAvailable()) {
            // Offline/test fallback only (no API metadata from the server):
            // filter+paginate the local exchange mirror purely display-side.
            List<JsonObject> filtered = localList();
            listErr = false; listErrText = "";
            listTotal = filtered.size();
            // Example: 95 matches with LIST_SIZE 40 give 3 pages, and page 3 shows indices 80..94.
            listPages = Math.max(1, (filtered.size() + LIST_SIZE - 1) / LIST_SIZE);
            if (lf().page > listPages) lf().page = listPages;
            int from = Math.min(filtered.size(), Math.max(0, (lf().page - 1) * LIST_SIZE));
            int to = Math.min(filtered.size(), from + LIST_SIZE);
            rows.clear();
            rows.addAll(filtered.subList(from, to));
            lf().scroll = 0;
        }

        // Clamps the per-direction scroll so the last window is still full. Example: 40 rows and
        // 13 visible rows allow offsets 0..27.
        int max = Math.max(0, rows.size() - LIST_ROWS);
        if (lf().scroll > max) lf().scroll = max;
        if (lf().scroll < 0) lf().scroll = 0;

        // With no rows, the selection survives only if the item still exists in the full
        // catalogue; otherwise it moves to the first row unless the old id is still among the
        // rows.
        if (rows.isEmpty()) {
            if (findById(exchangeItems(), keepSelection) == null) selectedId = "";
        } else if (findById(rows, keepSelection) == null) {
            selectedId = id(rows.get(0));
        } else {
            selectedId = keepSelection;
        }
    }

    /** Offline-only display filter over the local mirror (API fallback). */
    private List<JsonObject> localList() {
        ListFilter f = lf();
        int dir = this.dir == DIR_SELL ? DIR_SELL : DIR_BUY;
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject item : exchangeItems()) {
            // Each toggle removes items: 'have' needs owned source stock, onlyAnkauf a sellable
            // item, onlyKauf stock and a buyable item, and the search matches name or id.
            if (f.have && srcOwn(item) <= 0) continue;
            if (!matchesSearch(item)) continue;
            if (f.onlyAnkauf && !sellAllowed(item)) continue;
            if (f.onlyKauf && (stock(item) <= 0 || !buyAllowed(item))) continue;
            // The sell side also drops goods the player doesn't hold; the buy side applies the
            // legacy filter.
            if (dir == DIR_SELL) { if (srcOwn(item) > 0) out.add(item); }
            else if (passesFilter(item)) out.add(item);
        }
        // Sell lists start with the largest owned quantity, buy lists with the cheapest buy price;
        // both break ties by name.
        out.sort(dir == DIR_SELL
                ? Comparator.<JsonObject>comparingInt(row -> -srcOwn(row)).thenComparing(ExchangeScreen::name)
                : Comparator.<JsonObject>comparingDouble(ExchangeScreen::buyPrice).thenComparing(ExchangeScreen::name));
        return out;
    }

    /**
     * Case-insensitive substring match on the display name or the id; a blank search matches
     * everything.
     */
    private boolean matchesSearch(JsonObject item) {
        String q = lf().search;
        if (q.isBlank()) return true;
        String needle = q.toLowerCase(Locale.ROOT);
        return name(item).toLowerCase(Locale.ROOT).contains(needle) || id(item).toLowerCase(Locale.ROOT).contains(needle);
    }

    /** Filter bar state of the currently selected direction (BUY or SELL). */
    private ListFilter lf() {
        return dir == DIR_SELL ? sellFilter : buyFilter;
    }

    /**
     * A non-empty 'kats' array signals that the server serves paged lists; without it the list
     * tabs use the local mirror and no list queries are sent.
     */
    private boolean listApiAvailable() {
        return ex.has("kats") && ex.get("kats").isJsonArray() && !ex.getAsJsonArray("kats").isEmpty();
    }

    private JsonArray categories() {
        return ex.has("kats") && ex.get("kats").isJsonArray() ? ex.getAsJsonArray("kats") : new JsonArray();
    }

    /**
     * Null when the snapshot has no 'page' object; rebuildRows then only rebuilds through the
     * offline path if the API is unavailable.
     */
    private JsonObject pageBlock() {
        return ex.has("page") && ex.get("page").isJsonObject() ? ex.getAsJsonObject("page") : null;
    }

    /** Kategorie-Optionen: synthetisches ALLE-Chip + die Haupt-Kategorien. */
    private List<JsonObject> categoryOptions() {
        // Builds a synthetic first option with an empty slug, the label ALLE and the snapshot's
        // total, then appends the server categories in order, skipping entries that are not
        // objects.
        List<JsonObject> out = new ArrayList<>();
        JsonObject all = new JsonObject();
        all.addProperty("slug", "");
        all.addProperty("label", "ALLE");
        all.addProperty("count", intField(ex, "total", 0));
        out.add(all);
        for (JsonElement c : categories()) if (c.isJsonObject()) out.add(c.getAsJsonObject());
        return out;
    }

    /**
     * A blank slug reads as ALLE; an unknown slug, or a category without label, shows the slug
     * itself.
     */
    private String catLabel(String slug) {
        if (slug == null || slug.isBlank()) return "ALLE";
        for (JsonObject c : categoryOptions())
            if (str(c, "slug").equals(slug)) return c.has("label") ? c.get("label").getAsString() : slug;
        return slug;
    }

    /** Summed count for the active top-level category. */
    private int catCount(String slug) {
        // A blank slug returns the snapshot total and an unknown slug returns 0.
        if (slug == null || slug.isBlank()) return intField(ex, "total", 0);
        for (JsonObject c : categoryOptions())
            if (str(c, "slug").equals(slug)) return intField(c, "count", 0);
        return 0;
    }

    /** Neue Server-Query aus dem Filterzustand der Richtung. */
    private ListQuery currentQuery() {
        // The held ids come from the plain vault stock when selling from the vault and from every
        // held key otherwise; they are only filled in while the have toggle is on.
        ListFilter f = lf();
        String have = f.have ? (isSellVault() ? vaultIds() : ownIds()) : "";
        return new ListQuery(f.cat, f.sub, f.search, queryOnly(f), f.page, LIST_SIZE,
                f.sort, f.dir, queryBuyOnly(f), f.have, have);
    }

    private static String queryOnly(ListFilter f) {
        // onlyAnkauf is checked first, so a filter with both flags queries 'sellable'.
        if (f.onlyAnkauf) return "sellable";
        if (f.onlyKauf) return "buyable";
        return "all";
    }

    private static boolean queryBuyOnly(ListFilter f) { return f.onlyKauf; }

    /** Does the server-pushed page belong to the current filter? */
    private boolean pageMatchesFilter(JsonObject page) {
        // A page without a key, or with exactly the current query's key, matches at once.
        if (page == null) return false;
        String k = page.has("k") ? page.get("k").getAsString() : "";
        if (k.isBlank() || k.equals(currentQuery().key())) return true;
        // Key differs: accept the page when its echoed filter fields still match.
        ListFilter f = lf();
        // Otherwise every echoed field must agree: category, search, only-mode, buy flag, have
        // flag, and the ids print or '-' when have is off; a page for another page number or sort
        // order of the same filter still passes.
        return str(page, "cat").equals(f.cat == null ? "" : f.cat)
                && str(page, "q").equals(f.search == null ? "" : f.search)
                && str(page, "only").equals(queryOnly(f))
                && (page.has("buy") && page.get("buy").getAsBoolean()) == queryBuyOnly(f)
                && (page.has("have") && page.get("have").getAsBoolean()) == f.have
                && str(page, "ifp").equals(f.have ? currentQuery().idsPrint() : "-");
    }

    /**
     * Records key and time before sending, so listPending and maybeRequestPage see the request in
     * flight; does nothing while the server sends no categories.
     */
    private void sendListQuery() {
        if (!listApiAvailable()) return;
        ListQuery q = currentQuery();
        listSentKey = q.key();
        listSentAt = System.currentTimeMillis();
        BencraftExchangeClient.sendAction("list", q.wire(), 0);
    }

    /** Requests the current page unless it was already requested or received. */
    private void maybeRequestPage() {
        // Returns early when the same key was already sent or received, so repeated snapshots
        // don't repeat requests.
        if (!isListTab() || !listApiAvailable()) return;
        String key = currentQuery().key();
        if (key.equals(listSentKey) || key.equals(pageRecvKey)) return;
        sendListQuery();
    }

    /** Commit the search bar after the debounce (always back to page 1). */
    private void commitSearch() {
        // Trims the draft; an unchanged search does nothing, so Enter or the debounce without real
        // edits sends no request.
        ListFilter f = lf();
        String q = f.draft.trim();
        if (q.equals(f.search)) return;
        f.search = q;
        f.page = 1;
        applyFilterChange();
    }

    /** Filter changed: request the page from the server (if available) and rebuild the rows. */
    private void applyFilterChange() {
        // Online, the rebuild only replaces rows if the last received page still matches the new
        // filter; offline it refilters the local mirror at once.
        if (listApiAvailable()) sendListQuery();
        rebuildRows();
    }

    /** Is the point inside the search field? */
    private boolean searchFieldAt(double mx, double my) { return isListTab() && inRect(mx, my, x0 + SEARCH_X, y0 + FILTER_Y, SEARCH_W, FILTER_H); }

    /**
     * The draft belongs to the active direction, so switching tabs shows that side's own draft.
     */
    private String draftText() { return lf().draft; }

    private void setDraftText(String text) { lf().draft = text; }

    /** Server request in flight and not yet answered? */
    private boolean listPending() {
        // True for LIST_WAIT_MS after a send whose key has not come back; after that, the
        // empty-list text stops showing the loading message even without a reply.
        return !listSentKey.isBlank() && !listSentKey.equals(pageRecvKey)
                && (System.currentTimeMillis() - listSentAt) < LIST_WAIT_MS;
    }

    /** Steps the page by delta: clamped at the edges, or wrapping around. */
    private void stepPage(int delta, boolean wrap) {
        // Example with 5 pages: page 5, delta +1 and wrap gives page 1; without wrap it clamps to
        // 5, and since the page is unchanged nothing is sent.
        ListFilter f = lf();
        int maxPage = Math.max(1, listPages);
        int target = f.page + delta;
        if (wrap) {
            if (target > maxPage) target = 1;
            if (target < 1) target = maxPage;
        } else {
            target = Math.max(1, Math.min(maxPage, target));
        }
        if (target == f.page) return;
        f.page = target;
        sendListQuery();
        rebuildRows();
    }

    /** Expanded active-filter line. */
    private String filterSummary() {
        List<String> parts = new ArrayList<>();
        parts.add("KAT: " + catLabel(lf().cat));
        if (!lf().search.isBlank()) parts.add("SUCHE: \"" + lf().search + "\"");
        parts.add(dir == DIR_SELL ? "VERKAUFEN" : "KAUFEN");
        if (isSellVault()) parts.add("QUELLE: TRESOR");
        if (lf().onlyAnkauf) parts.add("NUR VERKAUFBARES");
        if (lf().onlyKauf) parts.add("NUR KAUFBARES");
        if (lf().have) parts.add(isSellVault() ? "NUR TRESOR-WARE" : "NUR EIGENE WARE (INVENTAR+TRESOR)");
        return String.join(" · ", parts);
    }

    /**
     * Scroll offsets are clamped again against the new row counts so a shrinking list doesn't
     * leave the view past its end.
     */
    private void rebuildBankRows() {
        int oldVaultScroll = vaultScroll;
        int oldInvScroll = invScroll;
        vaultRows.clear();
        invRows.clear();
        collect(bank, "vitems", vaultRows);
        collect(bank, "inv", invRows);
        // Own stock is rebuilt only after both row lists are filled, since it reads them.
        rebuildOwnStock();
        vaultScroll = clampScroll(oldVaultScroll, vaultRows.size(), BANK_ROWS);
        invScroll = clampScroll(oldInvScroll, invRows.size(), BANK_ROWS);
        if (findById(vaultRows, selectedVaultId) == null && !vaultRows.isEmpty()) {
            selectedVaultId = id(vaultRows.get(0));
        }
        if (findById(invRows, selectedInvId) == null && !invRows.isEmpty()) {
            selectedInvId = id(invRows.get(0));
        }
    }

    private List<JsonObject> exchangeItems() {
        List<JsonObject> out = new ArrayList<>();
        JsonArray items = ex.has("items") && ex.get("items").isJsonArray() ? ex.getAsJsonArray("items") : new JsonArray();
        for (int i = 0; i < items.size(); i++) if (items.get(i).isJsonObject()) out.add(items.get(i).getAsJsonObject());
        return out;
    }

    /**
     * Appends to 'out' without clearing it; a missing field or a non-array leaves 'out' unchanged.
     */
    private static void collect(JsonObject root, String field, List<JsonObject> out) {
        if (root == null || !root.has(field) || !root.get(field).isJsonArray()) return;
        JsonArray arr = root.getAsJsonArray(field);
        for (int i = 0; i < arr.size(); i++) if (arr.get(i).isJsonObject()) out.add(arr.get(i).getAsJsonObject());
    }

    /**
     * Blank ids never match; the comparison ignores case.
     */
    private static JsonObject findById(List<JsonObject> rows, String id) {
        if (id == null || id.isBlank()) return null;
        for (JsonObject row : rows) if (id.equalsIgnoreCase(id(row))) return row;
        return null;
    }

    /**
     * Looks in the shown rows first, then the whole catalogue, so a selection outside the current
     * page still drives the detail block. With no match it takes the first row, then the top-value
     * item, or null for an empty snapshot.
     */
    private JsonObject selected() {
        for (JsonObject item : rows) if (id(item).equals(selectedId)) return item;
        for (JsonObject item : exchangeItems()) if (id(item).equals(selectedId)) return item;
        if (!rows.isEmpty()) return rows.get(0);
        // Fallback: the item with the highest stock value in the snapshot.
        return topValueItem();
    }

    /**
     * Highest buy price × stock; on a tie the earlier item stays.
     */
    private JsonObject topValueItem() {
        JsonObject best = null;
        for (JsonObject item : exchangeItems()) if (best == null || buyPrice(item) * stock(item) > buyPrice(best) * stock(best)) best = item;
        return best;
    }

    /** Consolidates own inventory and vault stock per item key. */
    private void rebuildOwnStock() {
        // All four maps are cleared together so ownRaw only holds ids for keys held now.
        ownInv.clear();
        ownVault.clear();
        ownRaw.clear();
        ownVaultPlain.clear();
        // Inventory goes first, so ownRaw keeps an inventory id when a key is held in both places.
        addOwnStock(invRows, ownInv);
        addOwnStock(vaultRows, ownVault);
        // Vault plain stock (entries without components): the pool a vault sale draws from.
        for (JsonObject e : vaultRows) {
            String k = itemKey(id(e));
            if (k.isEmpty()) continue;
            // Entries whose 'cmp' is a non-blank primitive count as variants and are left out of
            // the plain pool.
            if (e.has("cmp") && e.get("cmp").isJsonPrimitive()
                    && !e.get("cmp").getAsString().isBlank()) continue;
            int n = Math.max(0, count(e));
            if (n <= 0) continue;
            ownVaultPlain.merge(k, n, Integer::sum);
        }
        // Fall back to the inventory source when the vault holds no plain stock.
        if (sellSourceVault && ownVaultPlain.isEmpty())
            sellSourceVault = false;
    }

    /** Owned quantity a trade draws from: inventory, or the vault's plain stock. */
    private int srcOwn(JsonObject item) {
        // The inventory source uses invOwn, which also honours the row's own 'h' field; the vault
        // source reads only the plain pool.
        if (item == null) return 0;
        if (!isSellVault()) return invOwn(item);
        return ownVaultPlain.getOrDefault(itemKey(id(item)), 0);
    }

    /** Selling from the vault? */
    private boolean isSellVault() {
        // The vault flag only takes effect while selling.
        return sellSourceVault && dir == DIR_SELL;
    }

    /** Plain vault stock as concrete ids for the server list query. */
    private String vaultIds() {
        // Uses the same plain-stock test as rebuildOwnStock and prefers the id recorded in ownRaw,
        // so these ids match those ownIds sends; the set drops duplicates.
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        for (JsonObject e : vaultRows) {
            String k = itemKey(id(e));
            if (k.isEmpty()) continue;
            if (e.has("cmp") && e.get("cmp").isJsonPrimitive()
                    && !e.get("cmp").getAsString().isBlank()) continue;
            if (Math.max(0, count(e)) <= 0) continue;
            ids.add(ownRaw.getOrDefault(k, id(e)));
        }
        return String.join(",", ids);
    }

    /** Adds positive counts per item key and remembers one concrete id per key. */
    private void addOwnStock(List<JsonObject> rows, Map<String, Integer> target) {
        // Zero and negative counts are skipped; putIfAbsent keeps the first id seen per key across
        // both calls.
        for (JsonObject item : rows) {
            String k = itemKey(id(item));
            int count = Math.max(0, count(item));
            if (k.isEmpty() || count <= 0) continue;
            target.merge(k, count, Integer::sum);
            ownRaw.putIfAbsent(k, id(item));
        }
    }

    /**
     * Falls back to the first vault row, or null when the vault is empty; selectedInv does the
     * same for the inventory.
     */
    private JsonObject selectedVault() {
        JsonObject item = findById(vaultRows, selectedVaultId);
        return item != null ? item : (vaultRows.isEmpty() ? null : vaultRows.get(0));
    }

    private JsonObject selectedInv() {
        JsonObject item = findById(invRows, selectedInvId);
        return item != null ? item : (invRows.isEmpty() ? null : invRows.get(0));
    }

    /**
     * Filter 2 keeps items whose price for the current amount fits the balance, and every stocked
     * item while the balance is unknown. Example: price 12.5, amount 8, balance 90 gives 100 > 90,
     * so the item is dropped.
     */
    private boolean passesFilter(JsonObject item) {
        if (filter == 0) return true;
        if (stock(item) <= 0) return false;
        if (filter == 2) return ownBalance() == null || buyPrice(item) * amount <= ownBalanceOrZero();
        return true;
    }

    private int itemCount() {
        // Server list view: the filtered match count, not the whole catalogue.
        if (isListTab() && listApiAvailable() && listTotal > 0) return listTotal;
        return exchangeItems().size();
    }

    // ===== render =====

    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Recompute the dynamic layout each frame (window resize -> redraw)
        layout();

        g.fill(0, 0, width, height, GuiArt.C_BACKDROP);
        GuiArt.panel(g, x0, y0, panelW, panelH);
        drawHeader(g);
        drawTabs(g, mouseX, mouseY);

        // View choice: the vault tab, the two list tabs, otherwise the account tab.
        if (tab == TAB_TRESOR) {
            drawBankColumn(g, mouseX, mouseY, COL1_X, GuiArt.FRAME_BOLD, true, vaultRows, vaultScroll, FOCUS_VAULT);
            drawBankColumn(g, mouseX, mouseY, COL2_X, GuiArt.FRAME_THIN, false, invRows, invScroll, FOCUS_INV);
            drawBankFooter(g, mouseX, mouseY);
            drawBankActions(g, mouseX, mouseY);
        } else if (isListTab()) {
            drawFilterBar(g, mouseX, mouseY);
            drawChipLane(g, mouseX, mouseY);
            drawTableHeads(g, mouseX, mouseY);
            drawList(g, mouseX, mouseY);
            drawDetail(g, mouseX, mouseY);
            drawPageBand(g, mouseX, mouseY);
            drawFooter(g, mouseX, mouseY);
            drawHoverInfo(g, mouseX, mouseY); // tooltip on top of footer AND action band
        } else {
            drawToolbarLegacy(g, mouseX, mouseY);
            drawLimits(g);
            drawChart(g);
            drawKonto(g);
        }

        // Debounced live catalog search: no server request per keystroke -- the pause commits.
        if (isListTab() && searchFocused && searchTypedAt > 0
                && System.currentTimeMillis() - searchTypedAt > SEARCH_DEBOUNCE_MS) {
            // Clearing the timestamp first makes the commit fire once per pause, and only while
            // the field still has focus.
            searchTypedAt = 0;
            commitSearch();
        }

        // A click's pressed code lasts only for the frame drawn after it; this reset ends the
        // pressed look.
        pressed = -1;
    }

    private void drawHeader(GuiGraphicsExtractor g) {
        // The bank view shows the account line and slot usage; the slot count turns red when used
        // slots exceed the total.
        if (tab == TAB_TRESOR) {
            GuiArt.text(g, font, "BENCRAFT BANK", x0 + 10, y0 + HEAD_Y + 1, GuiArt.C_GOLD_LIGHT);
            GuiArt.icon(g, GuiArt.ICON_COIN, x0 + 117, y0 + HEAD_Y - 4);
            GuiArt.text(g, font, GuiArt.trim(font, bankFieldLine(), 94), x0 + 136, y0 + HEAD_Y + 1, bankFieldColor());
            String vaultInfo = "Fächer " + bankInt("slots", 0) + " / " + bankInt("total", BankUiState.VAULT_SLOTS);
            GuiArt.textRight(g, font, vaultInfo, x0 + panelW - 8, y0 + HEAD_Y + 1, bankInt("slots", 0) > bankInt("total", BankUiState.VAULT_SLOTS) ? GuiArt.C_TREND_DOWN : GuiArt.C_GOLD_LIGHT);
            return;
        }
        GuiArt.text(g, font, "BENCRAFT BÖRSE", x0 + 10, y0 + HEAD_Y + 1, GuiArt.C_GOLD_LIGHT);
        GuiArt.icon(g, GuiArt.ICON_COIN, x0 + 117, y0 + HEAD_Y - 4);
        // Own balance, with a loading hint until the wallet has arrived.
        Double bal = ownBalance();
        GuiArt.text(g, font, ownMoneyText(bal), x0 + 136, y0 + HEAD_Y + 1, bal == null ? GuiArt.C_TEXT_DIM : GuiArt.C_TEXT);
        // The loading hint starts 4 px after the width of the placeholder text.
        if (bal == null) GuiArt.text(g, font, "(lädt)", x0 + 136 + font.width(ownMoneyText(null)) + 4, y0 + HEAD_Y + 1, GuiArt.C_TEXT_DIM);
        // With no index object the header shows 1000 and a change of 0.
        double index = num(ex, "index", "v", 1000.0);
        double indexChg = num(ex, "index", "chg", 0.0);
        // Market index with its 24 h change, right-aligned.
        String indexStr = String.format(Locale.GERMANY, "BCX %.0f %s", index, GuiArt.percent(indexChg));
        GuiArt.textRight(g, font, indexStr, x0 + panelW - 8, y0 + HEAD_Y + 1, indexChg >= 0 ? GuiArt.C_PROFIT_LIGHT : GuiArt.C_TREND_DOWN);
    }

    private void drawTabs(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        for (int i = 0; i < TABS.length; i++) {
            // Tabs sit TAB_STEP apart and the active one is drawn 1 px higher; the hover box uses
            // the active y for every tab, the same box mouseClicked tests.
            int tx = x0 + TAB_X0 + i * TAB_STEP;
            boolean active = i == tab;
            boolean hover = inRect(mouseX, mouseY, tx, y0 + TAB_Y_ACTIVE, TAB_W_VISIBLE, 17);

            int ty = y0 + (active ? TAB_Y_ACTIVE : TAB_Y_INACTIVE);
            GuiArt.tab(g, tx, ty, TAB_W_VISIBLE, active);
            int color = active ? GuiArt.C_GOLD_LIGHT : (hover ? GuiArt.C_GOLD : GuiArt.C_TEXT_TAB);
            GuiArt.textCenter(g, font, GuiArt.trim(font, TABS[i], TAB_W_VISIBLE - 6), tx + TAB_W_VISIBLE / 2, ty + 4, color);
        }
    }

    /** One bank column (vault or inventory): head line, item rows, scrollbar. */
    private void drawBankColumn(GuiGraphicsExtractor g, int mouseX, int mouseY, int columnX, Identifier frame, boolean vault,
                                List<JsonObject> list, int offset, int columnFocus) {
        // The bold frame has an 8 px inner margin and the thin one 1 px; mouseClicked passes the
        // same insets to clickBankColumn.
        int inset = frame.equals(GuiArt.FRAME_BOLD) ? 8 : 1;
        g.fill(x0 + columnX + inset, y0 + COL_Y + inset, x0 + columnX + COL_W - inset, y0 + COL_Y + COL_H - inset, GuiArt.C_SCREEN);
        GuiArt.frame(g, frame, x0 + columnX, y0 + COL_Y, COL_W, COL_H);
        int left = columnX + inset;
        int right = columnX + COL_W - inset;
        // When the column has more rows than fit, the text ends 10 px from the edge to leave room
        // for the rail.
        boolean railed = list.size() > BANK_ROWS;
        int textRight = x0 + right - (railed ? 10 : 2);
        GuiArt.icon(g, vault ? GuiArt.ICON_BAG : GuiArt.ICON_COIN, x0 + left + 1, y0 + BANK_HEAD_Y);
        String title = vault ? "TRESOR" : "INVENTAR";
        GuiArt.text(g, font, title, x0 + left + 20, y0 + BANK_HEAD_Y + 4, GuiArt.C_GOLD_LIGHT);
        // The vault total comes from the server's item counter, while the inventory total is
        // summed from its rows.
        String total = vault ? bankInt("items", 0) + " Stück" : inventoryTotal() + " Stück";
        int totalW = Math.max(20, textRight - (x0 + left + 20 + font.width(title) + 6));
        GuiArt.textRight(g, font, GuiArt.trim(font, total, totalW), textRight, y0 + BANK_HEAD_Y + 4, vault ? GuiArt.C_GOLD : GuiArt.C_PROFIT);
        boolean focused = focus == columnFocus;
        // Rows from the scroll offset up to BANK_ROWS; an offset past the end draws nothing.
        int visible = Math.min(BANK_ROWS, Math.max(0, list.size() - offset));
        int top = y0 + BANK_ROW_Y0;
        int bottom = top + BANK_ROWS * BANK_ROW_PITCH;
        for (int row = 0; row < visible; row++) {
            int ry = top + row * BANK_ROW_PITCH;
            JsonObject item = list.get(offset + row);
            // The highlight only shows in the focused column, so the other column's selection
            // stays hidden until it gets focus.
            boolean sel = focused && id(item).equalsIgnoreCase(vault ? selectedVaultId : selectedInvId);
            boolean hover = inRect(mouseX, mouseY, x0 + left, ry, right - left, BANK_ROW_HIT);
            if (sel) {
                g.fill(x0 + left + 1, ry + 1, x0 + right - 1, ry + BANK_ROW_HIT - 1, GuiArt.C_SELECT);
            } else if (hover) {
                g.fill(x0 + left + 1, ry + 1, x0 + right - 1, ry + BANK_ROW_HIT - 1, GuiArt.C_HOVER);
            }
            GuiArt.slot(g, x0 + left + 1, ry + 1);
            g.item(stackOf(id(item)), x0 + left + 2, ry + 2);
            String countText = "×" + count(item);
            int nameW = Math.max(24, textRight - font.width(countText) - 4 - (x0 + left + 20));
            GuiArt.text(g, font, GuiArt.trim(font, name(item), nameW), x0 + left + 20, ry + 6, GuiArt.C_TEXT);
            GuiArt.textRight(g, font, countText, textRight, ry + 6, vault ? GuiArt.C_GOLD : GuiArt.C_PROFIT);
        }
        if (list.isEmpty()) {
            GuiArt.text(g, font, vault ? "Tresor ist leer" : "Kein einlagerbares Material", x0 + left + 2, top + 6, GuiArt.C_TEXT_DIM);
        }
        if (list.size() > BANK_ROWS) {
            int railX = x0 + right - 8;
            int railH = Math.max(16, bottom - top);
            GuiArt.scrollRail(g, railX, top, railH);
            // The thumb moves over the rail in proportion to the offset. Example: 30 rows, 13
            // visible and offset 17 put it at the bottom of the rail.
            GuiArt.scrollThumb(g, railX, Math.max(top, top + (railH - GuiArt.SCROLL_THUMB_H) * offset / Math.max(1, list.size() - BANK_ROWS)));
        }
    }

    private void drawBankActions(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        JsonObject inv = selectedInv();
        JsonObject vault = selectedVault();
        // Withdraw needs vault focus and a positive count on the selected vault row, deposit the
        // same on the inventory side; mouseClicked repeats these checks, so a disabled button
        // never acts.
        boolean canWithdraw = focus == FOCUS_VAULT && vault != null && count(vault) > 0;
        boolean canDeposit = focus == FOCUS_INV && inv != null && count(inv) > 0;
        GuiArt.button(g, bankActionState(mouseX, mouseY, x0 + WITHDRAW_X, canWithdraw, 1), x0 + WITHDRAW_X, y0 + BANK_ACT_Y, ACT_W,
                BUTTON_FACE_V, FOOT_FACE_H);
        if (canWithdraw) {
            g.fill(x0 + WITHDRAW_X + 2, y0 + BANK_ACT_Y + 2, x0 + WITHDRAW_X + ACT_W - 2, y0 + BANK_ACT_Y + 12, GuiArt.C_SELL_VEIL);
        } else {
            GuiArt.disabled(g, x0 + WITHDRAW_X, y0 + BANK_ACT_Y, ACT_W, ACT_H);
        }
        GuiArt.textCenter(g, font, "AUSZAHLEN", x0 + WITHDRAW_X + ACT_W / 2, y0 + BANK_ACT_Y + 4, canWithdraw ? GuiArt.C_TEXT : GuiArt.C_TEXT_DIM);
        GuiArt.button(g, bankActionState(mouseX, mouseY, x0 + DEPOSIT_X, canDeposit, 2), x0 + DEPOSIT_X, y0 + BANK_ACT_Y, ACT_W,
                BUTTON_FACE_V, FOOT_FACE_H);
        if (canDeposit) {
            g.fill(x0 + DEPOSIT_X + 2, y0 + BANK_ACT_Y + 2, x0 + DEPOSIT_X + ACT_W - 2, y0 + BANK_ACT_Y + 12, GuiArt.C_BUY_VEIL);
        } else {
            GuiArt.disabled(g, x0 + DEPOSIT_X, y0 + BANK_ACT_Y, ACT_W, ACT_H);
        }
        GuiArt.textCenter(g, font, "EINZAHLEN", x0 + DEPOSIT_X + ACT_W / 2, y0 + BANK_ACT_Y + 4, canDeposit ? GuiArt.C_GOLD_LIGHT : GuiArt.C_TEXT_DIM);
    }

    /** Bank button state: 0 idle, 1 hovered, 2 pressed; bx is absolute. */
    private int bankActionState(int mouseX, int mouseY, int bx, boolean enabled, int pressedCode) {
        // Pressed wins over hover, and both only for enabled buttons; the y comes from BANK_ACT_Y.
        boolean hot = enabled && inRect(mouseX, mouseY, bx, y0 + BANK_ACT_Y, ACT_W, ACT_H);
        if (enabled && pressed == pressedCode) return GuiArt.STATE_PRESSED;
        if (hot) return GuiArt.STATE_HOVER;
        return GuiArt.STATE_NORMAL;
    }

    private void drawBankFooter(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // The readout on each button shows what that amount would move from the focused column's
        // selection: min(amount, count), or the full count for ALLE.
        JsonObject item = focus == FOCUS_VAULT ? selectedVault() : selectedInv();
        for (int i = 0; i <= AMOUNTS.length; i++) {
            int x = x0 + BANK_FOOT_X + i * BANK_FOOT_STEP;
            int y = y0 + FOOT_Y;
            boolean all = i == AMOUNTS.length;
            int value = all ? 0 : AMOUNTS[i];
            // ALLE and the amounts are exclusive: an amount button shows selected only while ALLE
            // is off.
            boolean selected = all ? bankAll : (!bankAll && value == bankAmount);
            boolean hover = inRect(mouseX, mouseY, x, y, BANK_FOOT_W, FOOT_H);
            GuiArt.button(g, pressed == 10 + i ? GuiArt.STATE_PRESSED : (selected ? GuiArt.STATE_PRESSED : (hover ? GuiArt.STATE_HOVER : GuiArt.STATE_NORMAL)), x, y, BANK_FOOT_W, BUTTON_FACE_V, FOOT_FACE_H);
            String label = all ? "ALLE" : value + "×";
            GuiArt.text(g, font, label, x + 8, y + 3, selected ? GuiArt.C_GOLD_LIGHT : GuiArt.C_TEXT);
            if (item != null && count(item) > 0) {
                String qty = String.valueOf(all ? count(item) : Math.min(value, count(item)));
                int room = x + BANK_FOOT_W - 6 - (x + 8 + font.width(label) + 4);
                // Amount readouts are always drawn, trimmed if needed; the ALLE readout is left
                // out when it doesn't fit.
                if (!all || font.width(qty) <= room) {
                    GuiArt.textRight(g, font, GuiArt.trim(font, qty, Math.max(10, room)), x + BANK_FOOT_W - 6, y + 3, GuiArt.C_GOLD);
                }
            }
        }
    }

    private String bankFieldLine() {
        // A bank message stays for 15 s, then gives way to the owner and position summary.
        if (!bankMsg.isBlank() && System.currentTimeMillis() - bankMsgAt < 15000L) return bankMsg;
        String line = "Konto: " + (bank.has("owner") ? bank.get("owner").getAsString() : "") + " · "
                + bankInt("kinds", 0) + " Positionen";
        // The server's 'truncated' flag appends a note that only the first entries are listed.
        if (vaultTruncated()) line = line + " · nur erste Einträge";
        return line;
    }

    private int bankFieldColor() {
        if (!bankMsg.isBlank() && System.currentTimeMillis() - bankMsgAt < 15000L) {
            if ("err".equals(bankMsgKind)) return GuiArt.C_TREND_DOWN;
            if ("ok".equals(bankMsgKind)) return GuiArt.C_PROFIT;
        }
        return GuiArt.C_TEXT_DIM;
    }

    private boolean vaultTruncated() {
        return bankInt("truncated", 0) != 0;
    }

    private void drawList(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Cleared each frame so the tooltip only shows for a row hovered in this frame.
        hoverRow = null;
        boolean sellSide = dir == DIR_SELL;
        int nameX = x0 + ROW_X + 20;
        // Names end 4 px left of the price column's left edge.
        int nameR = x0 + COL_R_KURS - COL_W_KURS - 4;
        int visible = Math.min(LIST_ROWS, Math.max(0, rows.size() - lf().scroll));
        for (int row = 0; row < visible; row++) {
            int ry = y0 + ROW_Y0 + row * ROW_PITCH;
            JsonObject item = rows.get(lf().scroll + row);
            boolean sel = id(item).equals(selectedId);
            boolean hover = inRect(mouseX, mouseY, x0 + ROW_X, ry, ROW_W, ROW_HIT);
            // Every second visible row gets a background stripe, counted from the top of the view
            // rather than the list start.
            if (row % 2 == 1) g.fill(x0 + ROW_X, ry, x0 + ROW_X + ROW_W, ry + ROW_HIT, 352321535);
            if (sel) {
                g.fill(x0 + ROW_X, ry, x0 + ROW_X + ROW_W, ry + ROW_HIT, GuiArt.C_SELECT);
            } else if (hover) {
                g.fill(x0 + ROW_X, ry, x0 + ROW_X + ROW_W, ry + ROW_HIT, GuiArt.C_HOVER);
            }
            g.item(stackOf(id(item)), x0 + ROW_X + 1, ry + 1);
            // Rows the active direction can't trade are dimmed; the reason shows in the tooltip
            // and the detail block.
            boolean blocked = !tradeBlockCode(item).isEmpty();
            GuiArt.text(g, font, GuiArt.trim(font, name(item), Math.max(20, nameR - nameX)), nameX, ry + 5,
                    blocked ? GuiArt.C_TEXT_DIM : GuiArt.C_TEXT);
            GuiArt.textRight(g, font, GuiArt.compact(priceOf(item)), x0 + COL_R_KURS, ry + 5,
                    blocked ? GuiArt.C_TEXT_DIM : (sellSide ? GuiArt.C_PROFIT : GuiArt.C_GOLD_LIGHT));
            Double chg = trendValue(item);
            GuiArt.textRight(g, font, chg == null ? "–" : GuiArt.percent(chg), x0 + COL_R_CHG, ry + 5,
                    chg == null ? GuiArt.C_TEXT_DIM : (chg >= 0.0 ? GuiArt.C_PROFIT : GuiArt.C_TREND_DOWN));
            if (hover) hoverRow = item;
        }
        // The empty-list text picks the first cause that applies: server error, pending request,
        // no hits for the filter online, then the offline search and sell cases.
        if (rows.isEmpty()) {
            int color = GuiArt.C_TEXT_DIM;
            String text;
            if (listErr) {
                text = listErrText.isBlank() ? "Liste nicht abrufbar." : "Liste nicht abrufbar: " + listErrText;
                color = GuiArt.C_TREND_DOWN;
            } else if (listPending()) {
                text = "Liste wird geladen …";
            } else if (listApiAvailable()) {
                text = "Keine Treffer" + (lf().search.isBlank() ? "" : " für \"" + lf().search + "\"")
                        + (lf().cat.isBlank() ? "." : " in " + catLabel(lf().cat) + ".");
            } else if (!lf().search.isBlank()) {
                text = "Keine Treffer für \"" + lf().search + "\".";
            } else if (dir == DIR_SELL) {
                text = lf().have ? "Keine Treffer – nichts Ankaufbares im Inventar oder Tresor." : "Keine Treffer.";
            } else {
                text = "Keine Treffer.";
            }
            GuiArt.text(g, font, GuiArt.trim(font, text, ROW_W - 6), x0 + ROW_X + 3, y0 + ROW_Y0 + 5, color);
        }
        // The rail only appears when the page holds more rows than fit, and the thumb scales like
        // the bank columns' thumbs.
        if (rows.size() > listRailRows()) {
            int railY = listRailY();
            int railH = listRailH();
            GuiArt.scrollRail(g, x0 + ROW_X + ROW_W - 9, railY, railH);
            int maxScroll = Math.max(1, rows.size() - listRailRows());
            int thumbY = railY + (railH - GuiArt.SCROLL_THUMB_H) * lf().scroll / maxScroll;
            GuiArt.scrollThumb(g, x0 + ROW_X + ROW_W - 9, thumbY);
        }
        drawHoverInfo(g, mouseX, mouseY);
    }

    /** Tooltip for the list row under the mouse: prices, stock, own holdings, block reason. */
    private void drawHoverInfo(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        JsonObject row = this.hoverRow;
        if (row == null) return;
        String reason = tradeBlockReason(row);
        String[] lines = {name(row),
                "KAUF " + GuiArt.compact(buyPrice(row)) + " · ANKAUF " + GuiArt.compact(sellPrice(row))
                        + " · MITTEL " + GuiArt.compact(midPrice(row)),
                "Börsen-Lager: " + stock(row) + " / "
                        + Math.max(stock(row), tierMaxStock(str(row, "t"))) + " · 24 h " + trendText(row),
                "INVENTAR " + invOwn(row) + "x · TRESOR " + vaultOwn(row) + "x"};
        int w = 0;
        for (String line : lines) w = Math.max(w, font.width(line));
        if (!reason.isBlank()) w = Math.max(w, font.width(reason) + 6);
        w += 10;
        // Height is 6 px padding plus 10 px per line, with one more line when there is a block
        // reason.
        int h = 6 + lines.length * 10 + (reason.isBlank() ? 0 : 10);
        // Placed 10 px right of and 8 px below the cursor, then pushed back inside the panel with
        // a 4 px margin.
        int bx = Math.max(x0 + 4, Math.min(mouseX + 10, x0 + panelW - w - 4));
        int by = Math.max(y0 + 4, Math.min(mouseY + 8, y0 + panelH - h - 4));
        g.fill(bx, by, bx + w, by + h, -267709424);
        g.fill(bx, by, bx + w, by + 1, GuiArt.C_GOLD_MID);
        g.fill(bx, by + h - 1, bx + w, by + h, GuiArt.C_GOLD_MID);
        g.fill(bx, by, bx + 1, by + h, GuiArt.C_GOLD_MID);
        g.fill(bx + w - 1, by, bx + w, by + h, GuiArt.C_GOLD_MID);
        for (int i = 0; i < lines.length; i++) {
            GuiArt.text(g, font, GuiArt.trim(font, lines[i], w - 10), bx + 5, by + 3 + i * 10, i == 0 ? GuiArt.C_GOLD_LIGHT : GuiArt.C_TEXT_TAB);
        }
        if (!reason.isBlank()) GuiArt.text(g, font, reason, bx + 5, by + 3 + lines.length * 10, GuiArt.C_RED_LIGHT);
    }

    private int listSize() {
        return rows.size();
    }

    /** Daily limits per tier plus the credit cap (KONTO tab). */
    private void drawLimits(GuiGraphicsExtractor g) {
        // On the account tab isListTab() is false, so the table ends left of the detail column
        // where drawChart draws.
        int top = y0 + FILTER_Y + FILTER_H + 6;
        int left = x0 + 12;
        int right = x0 + (isListTab() ? panelW - 8 : DETAIL_X - 4);
        int usedR = right - 92;
        int restR = right - 34;
        GuiArt.text(g, font, "TAGESLIMITS 24 H", left, top, GuiArt.C_GOLD_LIGHT);
        GuiArt.textRight(g, font, "VERBRAUCHT", usedR, top, GuiArt.C_TEXT_DIM);
        GuiArt.textRight(g, font, "REST", restR, top, GuiArt.C_TEXT_DIM);
        int line = 1;
        int pitch = 15;
        // Rows stop before limitY, 54 px above the panel bottom, leaving room for the account
        // cards.
        int limitY = y0 + panelH - 54;
        for (String tier : LIMIT_TIERS) {
            JsonObject lim = limits(tier);
            if (lim == null) continue;
            int ly = top + pitch * line;
            if (ly + 12 > limitY) break;
            int used = intField(lim, "u", 0);
            int cap = intField(lim, "l", 0);
            int rest = intField(lim, "r", 0);
            // A tier counts as known only with used, limit and rest all present; otherwise both
            // columns show a dash.
            boolean known = lim.has("l") && lim.has("u") && lim.has("r");
            GuiArt.text(g, font, tierLabel(tier), left, ly, GuiArt.C_TEXT);
            GuiArt.textRight(g, font, known ? used + " / " + cap : "–", usedR, ly, GuiArt.C_TEXT_DIM);
            GuiArt.textRight(g, font, known ? String.valueOf(rest) : "–", restR, ly,
                    !known ? GuiArt.C_TEXT_DIM : (rest > 0 ? GuiArt.C_PROFIT : GuiArt.C_TREND_DOWN));
            int barW = Math.max(40, left - x0 + 90 - left);
            // The fill is used/cap of the bar, capped at full width, and empty for a zero cap.
            // Example: 30 of 120 on an 80 px bar fills 20 px.
            int fillW = cap <= 0 ? 0 : Math.min(barW, barW * used / cap);
            g.fill(left, ly + 9, left + barW, ly + 11, GuiArt.C_SLOT);
            g.fill(left, ly + 9, left + fillW, ly + 11, GuiArt.C_GREEN_LIGHT);
            line++;
        }
        JsonObject credit = limits("credit");
        // The credit row follows the tiers if it still fits above limitY; its values are decimal,
        // unlike the integer tier counts.
        if (credit != null) {
            int ly = top + pitch * line;
            if (ly + 12 <= limitY) {
                GuiArt.text(g, font, "BC-GRENZE", left, ly, GuiArt.C_TEXT);
                GuiArt.textRight(g, font,
                        GuiArt.compact(dbl(credit, "u", 0.0)) + " / " + GuiArt.compact(dbl(credit, "l", 0.0)) + " BC",
                        usedR, ly, GuiArt.C_TEXT_DIM);
                GuiArt.textRight(g, font, GuiArt.compact(dbl(credit, "r", 0.0)), restR, ly, GuiArt.C_GOLD);
            }
        }
    }

    /** Market index chart (KONTO tab); a fresh message replaces the plot. */
    private void drawChart(GuiGraphicsExtractor g) {
        // Drawn in the detail column's x range on the account tab.
        int left = x0 + DETAIL_X;
        int right = x0 + panelW - 8;
        int top = y0 + FILTER_Y + FILTER_H + 6;
        GuiArt.icon(g, GuiArt.ICON_CHART, left, top - 2);
        GuiArt.text(g, font, "MARKT (BCX)", left + 20, top, GuiArt.C_TEXT_DIM);
        String status = exchangeStatusLine();
        if (!status.isBlank()) {
            GuiArt.textRight(g, font, GuiArt.trim(font, status, right - left - 70), right, top, exchangeStatusColor());
        }
        // A fresh message takes the plot's place for 15 s, wrapped to at most three lines.
        if (!exMsg.isBlank() && System.currentTimeMillis() - exMsgAt < 15000L) {
            List<String> lines = wrapText(exMsg, right - left - 4, 3);
            for (int i = 0; i < lines.size(); i++) {
                GuiArt.text(g, font, lines.get(i), left + 2, top + 12 + i * 10, exchangeStatusColor());
            }
            return;
        }
        int plotY = top + 14;
        // The plot runs down to 52 px above the panel bottom, at least 20 px tall.
        drawPlot(g, left, plotY, right - left, Math.max(20, y0 + panelH - 52 - plotY), indexSpark(),
                num(ex, "index", "chg", 0.0));
    }

    /** Four account cards: balance, earned, spent, free credit. */
    private void drawKonto(GuiGraphicsExtractor g) {
        int cards = 4;
        int gap = 4;
        // Four equal cards across the panel with 4 px gaps. Example panelW 528: (528-16-12)/4 =
        // 125 px each.
        int cardW = (panelW - 16 - (cards - 1) * gap) / cards;
        int cardY = panelH - 46;
        int cardH = 40;
        Double bal = ownBalance();
        Double earned = ownWalletValue("earned");
        Double spent = ownWalletValue("spent");
        JsonObject credit = limits("credit");
        String[] titles = {"GUTHABEN", "VERDIENT", "AUSGABEN", "BC-LIMIT FREI"};
        // The credit card shows the remaining credit headroom, or a dash without a credit block.
        String[] values = {ownMoneyText(bal), ownMoneyText(earned), ownMoneyText(spent),
                credit == null ? "–" : kontoValue(dbl(credit, "r", 0.0)) + " " + currency()};
        int[] colors = {GuiArt.C_GOLD_LIGHT, GuiArt.C_PROFIT, GuiArt.C_TEXT, GuiArt.C_GOLD};
        for (int i = 0; i < cards; i++) {
            int cx = x0 + 8 + i * (cardW + gap);
            GuiArt.section(g, cx, y0 + cardY, cardW, cardH, GuiArt.C_PANEL_DARK, GuiArt.C_GOLD_DARK);
            GuiArt.text(g, font, titles[i], cx + 4, y0 + cardY + 4, GuiArt.C_TEXT_DIM);
            String value = GuiArt.trim(font, values[i], cardW - 8);
            GuiArt.text(g, font, value, cx + 4, y0 + cardY + 16, colors[i]);
            if (i == 0 && bal == null) {
                GuiArt.text(g, font, "lädt …", cx + 4, y0 + cardY + 28, GuiArt.C_TEXT_DIM);
            } else if (i == 1 && earned == null) {
                GuiArt.text(g, font, "lädt …", cx + 4, y0 + cardY + 28, GuiArt.C_TEXT_DIM);
            }
        }
    }

    private String kontoValue(double value) {
        return GuiArt.compact(value);
    }

    /** The single KAUFEN / VERKAUFEN action button of the detail column. */
    private void drawActions(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        boolean sellSide = dir == DIR_SELL;
        // Uses the same gate as the click handler, so a disabled button never sends.
        boolean enabled = actionEnabled(selected());
        GuiArt.button(g, actionState(mouseX, mouseY, SELL_X, DETAIL_W, 2, enabled), x0 + SELL_X, y0 + ACT_Y,
                DETAIL_W, BUTTON_FACE_V, FOOT_FACE_H);
        if (enabled) {
            g.fill(x0 + SELL_X + 2, y0 + ACT_Y + 2, x0 + SELL_X + DETAIL_W - 2, y0 + ACT_Y + 12,
                    sellSide ? GuiArt.C_SELL_VEIL : GuiArt.C_BUY_VEIL);
        } else {
            GuiArt.disabled(g, x0 + SELL_X, y0 + ACT_Y, DETAIL_W, ACT_H);
        }
        // The label names the source when selling from the vault.
        String label = sellSide ? (isSellVault() ? "TRESOR-VERKAUFEN" : "VERKAUFEN") : "KAUFEN";
        GuiArt.textCenter(g, font, GuiArt.trim(font, label, DETAIL_W - 6), x0 + SELL_X + DETAIL_W / 2,
                y0 + ACT_Y + 4, enabled ? (sellSide ? GuiArt.C_TEXT : GuiArt.C_GOLD_LIGHT) : GuiArt.C_TEXT_DIM);
    }

    /** Panel-relative y of the sell source chips (below three detail rows). */
    private int srcRowY() {
        // Three 11 px detail rows start 10 px below TRADE_Y, so the chips sit at TRADE_Y + 43,
        // where drawDetail draws them.
        return TRADE_Y + 10 + 33;
    }

    private boolean srcRowShown(JsonObject item) {
        // Chips only appear for a sell-side selection without a block reason, the same case in
        // which drawDetail draws them.
        return item != null && dir == DIR_SELL && !selectedId.isBlank() && tradeBlockShort(item).isBlank();
    }

    /** Sell source chips INVENTAR / TRESOR; bx/by are panel-relative. */
    private void drawSourceRow(GuiGraphicsExtractor g, int mouseX, int mouseY, int bx, int bw, int by, JsonObject item) {
        // Two chips split the width with a 6 px gap. Variants are vault units with components:
        // total vault stock minus the plain pool.
        int chipW = Math.max(30, (bw - 6) / 2);
        int inv = invOwn(item);
        int plain = ownVaultPlain.getOrDefault(itemKey(id(item)), 0);
        int variants = Math.max(0, vaultOwn(item) - plain);
        sourceChip(g, mouseX, mouseY, bx, by, chipW, "INVENTAR " + inv, !sellSourceVault, inv > 0, 47);
        String vaultLabel = "TRESOR " + plain;
        if (variants > 0) {
            String extra = "+" + variants + " Var";
            // The variant count is only added when it fits the chip.
            if (font.width(vaultLabel + "  " + extra) <= chipW - 6) {
                vaultLabel = vaultLabel + "  " + extra;
            }
        }
        sourceChip(g, mouseX, mouseY, bx + chipW + 6, by, chipW, vaultLabel, sellSourceVault, plain > 0, 48);
    }

    private void sourceChip(GuiGraphicsExtractor g, int mouseX, int mouseY, int bx, int by, int bw, String label,
                            boolean active, boolean enabled, int pressedCode) {
        boolean hover = enabled && inRect(mouseX, mouseY, x0 + bx, y0 + by, bw, SRC_H);
        // Disabled chips draw in the normal state and are then greyed out; active and pressed
        // share the pressed face.
        GuiArt.chip(g, !enabled ? GuiArt.STATE_NORMAL : (pressed == pressedCode ? GuiArt.STATE_PRESSED : (active ? GuiArt.STATE_PRESSED : (hover ? GuiArt.STATE_HOVER : GuiArt.STATE_NORMAL))), x0 + bx, y0 + by, bw, SRC_H);
        if (!enabled) GuiArt.disabled(g, x0 + bx, y0 + by, bw, SRC_H);
        GuiArt.textCenter(g, font, GuiArt.trim(font, label, bw - 6), x0 + bx + bw / 2, y0 + by + 2,
                !enabled ? GuiArt.C_TEXT_DIM : (active ? GuiArt.C_GOLD_LIGHT : GuiArt.C_TEXT_TAB));
        if (active) g.fill(x0 + bx + 2, y0 + by + SRC_H - 2, x0 + bx + bw - 2, y0 + by + SRC_H - 1, GuiArt.C_GOLD);
    }

    private void drawToolbarLegacy(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        String total = catalogTotalLabel();
        // The status text gets the width left after the catalogue total, and never more than
        // panelW - 120.
        int statusW = Math.min(panelW - 120, panelW - font.width(total) - 22);
        GuiArt.text(g, font, GuiArt.trim(font, fieldLine(), Math.max(24, statusW)), x0 + 8, y0 + FILTER_Y, fieldColor());
        GuiArt.textRight(g, font, total, x0 + panelW - 8, y0 + FILTER_Y, GuiArt.C_GOLD_LIGHT);
    }

    private String kpiLine(JsonObject kpi) {
        if (kpi == null || kpi.size() == 0) return "";
        List<String> parts = new ArrayList<>();
        if (kpi.has("tr")) parts.add(kpi.get("tr").getAsInt() + " TRADES 24 H");
        if (kpi.has("vol")) parts.add(GuiArt.compact(kpi.get("vol").getAsDouble()) + " UMSATZ 24 H");
        if (kpi.has("circ")) parts.add(GuiArt.compact(kpi.get("circ").getAsDouble()) + " UMLAUF");
        if (kpi.has("wl")) parts.add(kpi.get("wl").getAsInt() + " KONTEN");
        if (kpi.has("earn") && kpi.has("spend")) parts.add("+" + GuiArt.compact(kpi.get("earn").getAsDouble()) + " / -" + GuiArt.compact(kpi.get("spend").getAsDouble()));
        return String.join(" · ", parts);
    }

    /**
     * Falls back to the local item count when the snapshot total is missing or zero.
     */
    private String catalogTotalLabel() {
        int total = intField(ex, "total", 0);
        if (total <= 0) total = exchangeItems().size();
        return total + " GÜTER";
    }

    private void drawFooter(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        for (int i = 0; i <= AMOUNTS.length; i++) {
            boolean auto = i == AMOUNTS.length;
            int value = auto ? 0 : AMOUNTS[i];
            boolean selected = auto ? allAmount : (!allAmount && amount == value);
            // ALLE needs a non-empty list; the number buttons are always available.
            boolean available = auto ? !rows.isEmpty() : true;
            int x = x0 + FOOT_X + i * FOOT_STEP;
            int y = y0 + FOOT_Y;
            boolean hover = available && inRect(mouseX, mouseY, x, y, FOOT_W, FOOT_H);
            GuiArt.button(g, pressed == 10 + i ? GuiArt.STATE_PRESSED : (selected ? GuiArt.STATE_PRESSED : (hover ? GuiArt.STATE_HOVER : GuiArt.STATE_NORMAL)), x, y, FOOT_W, BUTTON_FACE_V, FOOT_FACE_H);

            if (!available) GuiArt.disabled(g, x, y, FOOT_W, FOOT_H);
            String label = auto ? "ALLE" : value + "×";
            GuiArt.text(g, font, label, x + 6, y + 3, available ? (selected ? GuiArt.C_GOLD_LIGHT : GuiArt.C_TEXT) : GuiArt.C_TEXT_DIM);
            if (auto) {
                // The ALLE button shows the match total when known, else the page's row count, and
                // only if it fits.
                String right = String.valueOf(listTotal > 0 ? listTotal : rows.size());
                int lblEnd = x + 6 + font.width(label);
                int rightBudget = x + FOOT_W - 5 - (lblEnd + 4);
                if (available && font.width(right) <= rightBudget) {
                    GuiArt.textRight(g, font, right, x + FOOT_W - 5, y + 3, GuiArt.C_GOLD);
                }
            }
        }
    }

    /** Total for qty: the server's precomputed total ("s"/"q" + qty) if present, else price × qty. */
    private String exactTotal(JsonObject item, int qty) {
        // Key example: selling 16 looks up 's16', buying 8 looks up 'q8'; without that field the
        // total is price × qty. A zero or negative total returns null and the detail row shows a
        // dash.
        if (item == null) return null;
        boolean sellMode = dir == DIR_SELL;
        String key = (sellMode ? "s" : "q") + qty;
        double total = item.has(key) ? item.get(key).getAsDouble()
                : (sellMode ? sellPrice(item) * qty : buyPrice(item) * qty);
        if (total <= 0) return null;
        // The sign marks the direction of money: plus for proceeds, a minus sign for cost.
        return (sellMode ? "+" : "−") + GuiArt.compact(total);
    }

    private String exchangeStatusLine() {
        if (!exMsg.isBlank() && System.currentTimeMillis() - exMsgAt < 15000L) return exMsg;
        if (isListTab()) {
            if (listErr) return "Liste!";
            if (listPending()) return "lädt…";
            return lf().page + "/" + Math.max(1, listPages);
        }
        // Local paging is derived from the scroll offset. Example: 30 rows and 13 visible give 3
        // pages, and scroll 14 is page 2.
        int pages = Math.max(1, (rows.size() + ROWS_VISIBLE - 1) / ROWS_VISIBLE);
        if (pages <= 1) return "";
        int page = rows.isEmpty() ? 1 : scroll / ROWS_VISIBLE + 1;
        return page + "/" + pages;
    }

    private int exchangeStatusColor() {
        if (!exMsg.isBlank() && System.currentTimeMillis() - exMsgAt < 15000L) {
            if ("err".equals(exMsgKind)) return GuiArt.C_TREND_DOWN;
            if ("ok".equals(exMsgKind)) return GuiArt.C_PROFIT;
        }
        return GuiArt.C_TEXT_DIM;
    }

    private String fieldLine() {
        if (!exMsg.isBlank() && System.currentTimeMillis() - exMsgAt < 15000L) return exMsg;
        if (filter != 0) return "FILTER: " + FILTERS[filter];
        return dir == DIR_SELL ? "Rechtsklick = Verkauf" : "Rechtsklick = Kauf";
    }

    private int fieldColor() {
        if (!exMsg.isBlank() && System.currentTimeMillis() - exMsgAt < 15000L) {
            if ("err".equals(exMsgKind)) return GuiArt.C_TREND_DOWN;
            if ("ok".equals(exMsgKind)) return GuiArt.C_PROFIT;
        }
        return filter != 0 ? GuiArt.C_GOLD_LIGHT : GuiArt.C_TEXT_DIM;
    }

    // ===== interaction =====

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x();
        double my = event.y();
        int button = event.button();

        // Any click outside the search field drops its focus before routing, so typing stops as
        // soon as the user clicks elsewhere.
        if (searchFocused && !searchFieldAt(mx, my)) searchFocused = false;
        for (int i = 0; i < TABS.length; i++) {
            if (inRect(mx, my, x0 + TAB_X0 + i * TAB_STEP, y0 + TAB_Y_ACTIVE, TAB_W_VISIBLE, 17)) {
                pressed = -1;
                int previous = tab;
                tab = i;
                // Only the list tabs set the direction; the vault and account tabs keep the last
                // one.
                if (tab == TAB_KAUFEN) dir = DIR_BUY;
                else if (tab == TAB_VERKAUFEN) dir = DIR_SELL;
                // Leaving the sell side resets the source to the inventory.
                if (dir != DIR_SELL) sellSourceVault = false;
                if (!isListTab()) scroll = 0;
                rebuildRows();
                // Tab changed: ask the server for fresh state.
                if (tab != previous) {
                    BencraftExchangeClient.sendAction("refresh", "", 0);
                }
                // Even on the same tab a page is requested if the current query was never sent or
                // received.
                maybeRequestPage();
                return true;
            }
        }

        // Filter bar routing comes before rails and rows; it covers the search field, chips, chart
        // modes, lane, table heads and page band.
        if (isListTab() && clickFilterBar(mx, my, button)) return true;

        // Pressing on a rail starts a drag and moves the thumb to the pointer at once.
        int rail = railAt(mx, my);
        if (rail >= 0) {
            dragging = rail;
            dragRail(rail, my);
            return true;
        }
        if (tab == TAB_TRESOR) {
            // Klick auf einen Spaltenkopf fokussiert dessen Spalte.
            if (inRect(mx, my, x0 + COL1_X, y0 + BANK_HEAD_Y, COL_W, 17)) { focus = FOCUS_VAULT; return true; }
            if (inRect(mx, my, x0 + COL2_X, y0 + BANK_HEAD_Y, COL_W, 17)) { focus = FOCUS_INV; return true; }
            if (clickBankColumn(mx, my, button, doubleClick, COL1_X, 8, true)) return true;
            if (clickBankColumn(mx, my, button, doubleClick, COL2_X, 1, false)) return true;
            boolean canWithdraw = focus == FOCUS_VAULT && selectedVault() != null && count(selectedVault()) > 0;
            boolean canDeposit = focus == FOCUS_INV && selectedInv() != null && count(selectedInv()) > 0;
            if (canWithdraw && inRect(mx, my, x0 + WITHDRAW_X, y0 + BANK_ACT_Y, ACT_W, ACT_H)) {
                pressed = 1;
                withdraw();
                return true;
            }
            if (canDeposit && inRect(mx, my, x0 + DEPOSIT_X, y0 + BANK_ACT_Y, ACT_W, ACT_H)) {
                pressed = 2;
                deposit();
                return true;
            }
            for (int i = 0; i <= AMOUNTS.length; i++) {
                if (inRect(mx, my, x0 + BANK_FOOT_X + i * BANK_FOOT_STEP, y0 + FOOT_Y, BANK_FOOT_W, FOOT_H)) {
                    // Choosing an amount always turns ALLE off; the ALLE button itself toggles.
                    pressed = 10 + i;
                    if (i == AMOUNTS.length) bankAll = !bankAll;
                    else {
                        bankAmount = AMOUNTS[i];
                        bankAll = false;
                    }
                    return true;
                }
            }
            return super.mouseClicked(event, doubleClick);
        }

        if (isListTab()) {
            // Row hits cover LIST_ROWS slots; a click on an empty slot below the last row is taken
            // without selecting anything.
            for (int row = 0; row < LIST_ROWS; row++) {
                int ry = y0 + ROW_Y0 + row * ROW_PITCH;
                if (inRect(mx, my, x0 + ROW_X, ry, ROW_W, ROW_HIT)) {
                    int idx = lf().scroll + row;
                    if (idx >= 0 && idx < rows.size()) {
                        selectedId = id(rows.get(idx));
                        chartMode = CHART_ITEM; // show the selected good's chart
                        // A right click, or a double left click, trades the row right away with
                        // the current amount.
                        if (button == 1 || (button == 0 && doubleClick)) act();
                    }
                    return true;
                }
            }
        }

        for (int i = 0; i <= AMOUNTS.length; i++) {
            if (inRect(mx, my, x0 + FOOT_X + i * FOOT_STEP, y0 + FOOT_Y, FOOT_W, FOOT_H)) {
                pressed = 10 + i;
                if (i == AMOUNTS.length) {
                    allAmount = fieldCount(selected()) > 0 && !allAmount;
                } else if (amount != AMOUNTS[i] || allAmount) {
                    amount = AMOUNTS[i];
                    allAmount = false;
                    rebuildRows();
                }
                return true;
            }
        }

        // Sell source chips: INVENTAR / TRESOR.
        if (isListTab() && dir == DIR_SELL && srcRowShown(selected())) {
            JsonObject src = selected();
            int sw = Math.max(30, (DETAIL_W - 6) / 2);
            int srcRowY = y0 + srcRowY();
            // The chip hit boxes use the same split as drawSourceRow, at srcRowY where they are
            // drawn in the case checked above.
            if (inRect(mx, my, x0 + DETAIL_X, srcRowY, sw, SRC_H)) {
                pressed = 47;
                // A source switch changes the held ids in the query, so the list is requested
                // again.
                if (sellSourceVault) { sellSourceVault = false; applyFilterChange(); }
                return true;
            }
            if (inRect(mx, my, x0 + DETAIL_X + sw + 6, srcRowY, sw, SRC_H)) {
                pressed = 48;
                // The vault source needs plain vault stock of this item; otherwise a local error
                // message explains that variants must be withdrawn first.
                if (!sellSourceVault && ownVaultPlain.getOrDefault(itemKey(id(src)), 0) > 0) {
                    sellSourceVault = true;
                    applyFilterChange();
                } else if (!sellSourceVault) {
                    // No plain stock in the vault: only variants, which must be withdrawn first.
                    exMsg = "Im Tresor liegt keine reine Ware – Varianten (verzaubert/benannt) erst AUSZAHLEN.";
                    exMsgKind = "err"; exMsgAt = System.currentTimeMillis();
                }
                return true;
            }
        }

        // The button hit uses SELL_W, which layout() sets to the full detail width.
        if (isListTab() && actionEnabled(selected()) && inRect(mx, my, x0 + SELL_X, y0 + ACT_Y, SELL_W, ACT_H)) {
            pressed = 2;
            tradeAction(dir);
            return true;
        }

        return super.mouseClicked(event, doubleClick);
    }

    /** Switches to the given direction and trades the selection. */
    private void tradeAction(int hitDir) {
        // Sets the direction first so act() sends the matching action.
        setDirection(hitDir);
        act();
    }

    private boolean clickBankColumn(double mx, double my, int button, boolean doubleClick, int columnX, int frameInset, boolean vault) {
        // x and width shrink by the frame inset on both sides, matching the row area
        // drawBankColumn uses.
        int x = columnX + frameInset;
        int w = COL_W - frameInset * 2;
        for (int row = 0; row < BANK_ROWS; row++) {
            int ry = y0 + BANK_ROW_Y0 + row * BANK_ROW_PITCH;
            if (!inRect(mx, my, x0 + x, ry, w, BANK_ROW_HIT)) continue;
            List<JsonObject> source = vault ? vaultRows : invRows;
            int offset = vault ? vaultScroll : invScroll;
            // A row click focuses the column even on an empty slot, and the click counts as
            // handled.
            focus = vault ? FOCUS_VAULT : FOCUS_INV;
            int index = offset + row;
            if (index >= 0 && index < source.size()) {
                if (vault) selectedVaultId = id(source.get(index));
                else selectedInvId = id(source.get(index));
                // Doppelklick (oder Rechtsklick) führt die Aktion gleich aus.
                if (button == 1 || (button == 0 && doubleClick)) {
                    if (vault) withdraw(); else deposit();
                }
            }
            return true;
        }
        return false;
    }

    // ===== scrollbar (the single rail grammar of every list in the panel) =====

    private int listRailY() { return y0 + ROW_Y0; }

    private int listRailH() { return isListTab() ? LIST_ROWS * ROW_PITCH : GuiArt.SCROLL_RAIL_H; }

    private int listRailRows() { return LIST_ROWS; }

    /**
     * Rail x mirrors drawBankColumn: the inner right edge minus 8 px.
     */
    private int colRailX(boolean vault) { return x0 + (vault ? COL1_X : COL2_X) + COL_W - (vault ? 8 : 1) - 8; }

    private int colRailH() { int top = y0 + BANK_ROW_Y0, bottom = y0 + BANK_ROW_Y0 + BANK_ROWS * BANK_ROW_PITCH; return Math.max(16, bottom - top); }

    /** Hit test with a small slop so the rail is easy to grab. */
    private int railAt(double mx, double my) {
        final int slop = 3;
        if (isListTab()) {
            // Only drawn rails can be grabbed, that is, lists with more rows than fit.
            if (listSize() > listRailRows()
                    && inRect(mx, my, x0 + ROW_X + ROW_W - 9 - slop, listRailY() - slop, GuiArt.SCROLL_W + 2 * slop, listRailH() + 2 * slop)) {
                return RAIL_LIST;
            }
            return -1;
        }
        if (tab == TAB_TRESOR) {
            int top = y0 + BANK_ROW_Y0, h = colRailH();
            if (vaultRows.size() > BANK_ROWS && inRect(mx, my, colRailX(true) - slop, top - slop, GuiArt.SCROLL_W + 2 * slop, h + 2 * slop)) return RAIL_VAULT;
            if (invRows.size() > BANK_ROWS && inRect(mx, my, colRailX(false) - slop, top - slop, GuiArt.SCROLL_W + 2 * slop, h + 2 * slop)) return RAIL_INV;
        }
        return -1;
    }

    /** Maps a mouse y on the rail to a scroll offset (thumb follows the pointer). */
    private static int thumbToScroll(double my, int railY, int railH, int maxScroll) {
        // Subtracts a fixed 12 px from the pointer's offset on the rail, scales it over the rail's
        // free length and clamps to 0..maxScroll; a free length of zero divides by 1.
        return Math.max(0, Math.min(maxScroll, (int) Math.round((my - railY - 12.0) * maxScroll / Math.max(1, railH - GuiArt.SCROLL_THUMB_H))));
    }

    /**
     * Writes straight into the dragged list's offset; the list offset is the active direction's.
     */
    private void dragRail(int rail, double my) {
        if (rail == RAIL_LIST) {
            lf().scroll = thumbToScroll(my, listRailY(), listRailH(), Math.max(0, listSize() - listRailRows()));
        } else if (rail == RAIL_VAULT) {
            vaultScroll = thumbToScroll(my, y0 + BANK_ROW_Y0, colRailH(), Math.max(0, vaultRows.size() - BANK_ROWS));
        } else if (rail == RAIL_INV) {
            invScroll = thumbToScroll(my, y0 + BANK_ROW_Y0, colRailH(), Math.max(0, invRows.size() - BANK_ROWS));
        }
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        if (dragging >= 0) {
            dragRail(dragging, event.y());
            return true;
        }
        return super.mouseDragged(event, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Ends any drag and its pressed look; releases without a drag go to the base screen.
        if (dragging >= 0) {
            dragging = -1;
            pressed = -1;
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double deltaX, double deltaY) {
        // Two rows per wheel notch using only the sign, so large deltas still move two rows.
        int step = (int) Math.signum(deltaY) * 2;
        // On the vault tab the wheel always scrolls: the hovered column, which also takes focus,
        // else the focused one.
        if (tab == TAB_TRESOR) {
            if (inRect(mx, my, x0 + COL1_X, y0 + COL_Y, COL_W, COL_H)) {
                focus = FOCUS_VAULT;
                vaultScroll = clampScroll(vaultScroll - step, vaultRows.size(), BANK_ROWS);
                return true;
            }
            if (inRect(mx, my, x0 + COL2_X, y0 + COL_Y, COL_W, COL_H)) {
                focus = FOCUS_INV;
                invScroll = clampScroll(invScroll - step, invRows.size(), BANK_ROWS);
                return true;
            }
            if (focus == FOCUS_INV) invScroll = clampScroll(invScroll - step, invRows.size(), BANK_ROWS);
            else vaultScroll = clampScroll(vaultScroll - step, vaultRows.size(), BANK_ROWS);
            return true;
        }
        // On the account tab the wheel goes unhandled.
        if (!isListTab()) return false;
        if (inRect(mx, my, x0 + LANE_X, y0 + LANE_Y, LANE_W, LANE_H)) {
            // The lane scrolls 18 px per notch, clamped to the last walked content width.
            chipScroll = (int) Math.max(0, Math.min(Math.max(0, laneContentW - LANE_W), chipScroll - Math.signum(deltaY) * 18));
            return true;
        }
        // The page band scrolls PAGES (same grammar as < > with bounds).
        if (listPages > 1 && inRect(mx, my,
                x0 + PB_PREV_X, y0 + PAGE_BTN_Y - 2, (PB_NEXT_X + PB_NEXT_W - PB_PREV_X), PAGE_BTN_H + 4)) {
            // A positive wheel delta turns to the next page, the opposite sense from row
            // scrolling.
            stepPage(step > 0 ? 1 : -1, false);
            return true;
        }
        int max = Math.max(0, rows.size() - LIST_ROWS);
        lf().scroll = Math.max(0, Math.min(max, lf().scroll - step));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Search field focused: it takes all keys.
        if (isListTab() && searchFocused) {
            if (event.input() == 256) { // ESC
                searchFocused = false; return true;
            }
            if (event.input() == 259) { // BACKSPACE
                String d = draftText();
                // Removes one char and restarts the debounce; an empty draft stays empty.
                if (!d.isEmpty()) { setDraftText(d.substring(0, d.length() - 1)); searchTypedAt = System.currentTimeMillis(); }
                return true;
            }
            if (event.input() == 257 || event.input() == 335) { // ENTER
                searchTypedAt = 0;
                commitSearch(); return true;
            }
            if (event.input() == 86 && (event.modifiers() & 2) != 0) { // CTRL+V
                String clip = Minecraft.getInstance().keyboardHandler.getClipboard();
                if (clip != null) {
                    // Pasted text keeps letters, digits, space and _.:- and turns the rest into
                    // spaces, the same characters charTyped accepts; it is appended after a space
                    // and cut to SEARCH_MAX.
                    String clean = clip.replaceAll("[^\\p{L}\\p{N} _.:-]", " ").trim();
                    if (!clean.isEmpty()) {
                        String merged = draftText();
                        merged = merged.isEmpty() ? clean : (merged + " " + clean);
                        if (merged.length() > SEARCH_MAX) merged = merged.substring(0, SEARCH_MAX);
                        setDraftText(merged);
                        searchTypedAt = System.currentTimeMillis();
                    }
                }
                return true;
            }
            return true; // Tasten nie an die Spielwelt durchreichen
        }
        // Without search focus, left and right page through the server list.
        if (isListTab() && (event.input() == 263 || event.input() == 262)) { // LEFT / RIGHT: previous / next page
            stepPage(event.input() == 262 ? 1 : -1, false);
            return true;
        }
        if (event.input() == 264) { // DOWN: scroll by one row
            if (tab == TAB_TRESOR) {
                if (focus == FOCUS_INV) invScroll = clampScroll(invScroll + 1, invRows.size(), BANK_ROWS);
                else vaultScroll = clampScroll(vaultScroll + 1, vaultRows.size(), BANK_ROWS);
            } else {
                int max = Math.max(0, rows.size() - LIST_ROWS);
                lf().scroll = Math.min(max, lf().scroll + 1);
            }
            return true;
        }
        if (event.input() == 265) { // UP: scroll by one row
            if (tab == TAB_TRESOR) {
                if (focus == FOCUS_INV) invScroll = clampScroll(invScroll - 1, invRows.size(), BANK_ROWS);
                else vaultScroll = clampScroll(vaultScroll - 1, vaultRows.size(), BANK_ROWS);
            } else lf().scroll = Math.max(0, lf().scroll - 1);
            return true;
        }
        // Enter switches columns only on the vault tab; on list tabs without search focus it
        // reaches the base screen.
        if (tab == TAB_TRESOR && (event.input() == 258 || event.input() == 257)) { // TAB / ENTER: switch column
            focus = focus == FOCUS_VAULT ? FOCUS_INV : FOCUS_VAULT;
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (isListTab() && searchFocused) {
            // Characters the platform rejects for chat go on unhandled; allowed but unlisted ones
            // are swallowed.
            if (!event.isAllowedChatCharacter()) return false;
            int cp = event.codepoint();
            boolean ok = Character.isLetterOrDigit(cp) || cp == ' ' || cp == '-' || cp == '_' || cp == '.' || cp == ':';
            if (!ok) return true;
            String d = draftText();
            // At SEARCH_MAX the key is taken without changing the draft.
            if (d.length() >= SEARCH_MAX) return true;
            setDraftText(d + event.codepointAsString());
            searchTypedAt = System.currentTimeMillis();
            return true;
        }
        return super.charTyped(event);
    }

    @Override
    public void onClose() {
        // Tells both the exchange and the bank side that the terminal closed, then clears the
        // singleton so later packets no longer reach this screen.
        BencraftExchangeClient.sendAction("close", "", 0);
        BencraftExchangeClient.sendBankAction("close", "", 0);
        reset();
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the terminal is open.
        return false;
    }

    private void act() {
        JsonObject item = selected();
        if (item == null) return;
        String id = id(item);
        // fieldCount supplies either the fixed amount or the ALLE maximum.
        int count = fieldCount(item);

        if (dir ==  DIR_BUY) {
            if (count <= 0) return;
            BencraftExchangeClient.sendAction("buy", id, count);
        } else {
            int owned = srcOwn(item);
            if (owned <= 0) return;
            int request = Math.min(count, owned); // never ask for more than owned
            if (request <= 0) return;
            // The source picks the action: sell from the vault or from the inventory.
            if (isSellVault()) BencraftExchangeClient.sendAction("sellvault", id, request);
            else BencraftExchangeClient.sendAction("sell", id, request);
        }
    }

    /** Count the next trade would use; ALLE clamps to stock resp. own stock, the tier quota and the balance. */
    private int fieldCount(JsonObject item) {
        if (!allAmount) return amount;
        if (item == null) return 0;
        // Buy side: ALLE is the lowest of stock, remaining tier quota and what the balance buys.
        // Example: stock 50, quota 30, balance 100, price 7 gives min(50, 30, 14) = 14.
        if (dir == DIR_BUY) {
            int max = Math.max(0, stock(item));
            JsonObject lim = limits(str(item, "t"));
            if (lim != null && lim.has("r")) max = Math.min(max, lim.get("r").getAsInt());
            double price = buyPrice(item);
            // A zero price returns 0, so the balance is never divided by it.
            if (price <= 0) return 0;
            Double bal = ownBalance();
            // An unknown balance leaves the balance out of the limit.
            if (bal != null) max = Math.min(max, (int) Math.floor(bal / price));
            return Math.max(0, max);
        }
        // Sell side: owned source stock capped by the tier quota; credit headroom plays no part
        // here.
        int max = Math.max(0, srcOwn(item));
        JsonObject lim = limits(str(item, "t"));
        if (lim != null && lim.has("r")) max = Math.min(max, lim.get("r").getAsInt());
        return Math.max(0, max);
    }

    private void deposit() {
        JsonObject item = selectedInv();
        if (item == null) return;
        String id = id(item);
        if (id.isBlank()) return;
        BencraftExchangeClient.sendBankAction("deposit", id, payloadCount());
    }

    private void withdraw() {
        JsonObject item = selectedVault();
        if (item == null) return;
        String id = id(item);
        if (id.isBlank()) return;
        BencraftExchangeClient.sendBankAction("withdraw", id, payloadCount());
    }

    private int payloadCount() {
        // -1 asks the bank for everything; the bank stepper's ALLE sends it.
        return bankAll ? -1 : bankAmount;
    }

    /** Short chip label: cut before " &" on long labels, else trimmed to fit. */
    private String shortLabel(String label, String fallbackId) {
        // Example: 'Stone & Earth Blocks' (20 chars) becomes 'Stone'; labels up to 16 chars stay
        // as they are and longer ones are trimmed to 90 px.
        String source = label == null || label.isBlank() ? fallbackId : label;
        int marker = source.indexOf(" &");
        if (marker > 0 && source.length() > 14) return source.substring(0, marker).trim();
        if (source.length() <= 16) return source;
        return GuiArt.trim(font, source, 90);
    }

    private void drawTableHeads(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int headY = y0 + HEAD_Y0;
        GuiArt.section(g, x0 + ROW_X, headY, ROW_W, HEAD_H, GuiArt.C_PANEL_DARK, GuiArt.C_GOLD_DARK);
        boolean hovered = inRect(mouseX, mouseY, x0 + ROW_X, headY, ROW_W, HEAD_H);
        String sort = sortField();
        // Captions and sort keys line up by index; the active key gets ▲ or ▼.
        String[] captions = {COLS[0], priceLabel(), COLS[2]};
        String[] sortKeys = {"name", priceSortKey(), "chg"};
        for (int i = 0; i < captions.length; i++) {
            boolean active = sortKeys[i].equals(sort);
            int color = active ? GuiArt.C_GOLD_LIGHT : (hovered ? GuiArt.C_TEXT : GuiArt.C_TEXT_DIM);
            String caption = captions[i] + (active ? (sortDesc() ? " ▼" : " ▲") : "");
            if (i == 0) GuiArt.text(g, font, caption, x0 + ROW_X + 3, headY + 2, color);
            else GuiArt.textRight(g, font, caption, x0 + (i == 1 ? COL_R_KURS : COL_R_CHG), headY + 2, color);
        }
    }

    private void drawDetail(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // Chart panel at the top of the detail column
        drawChartPanel(g, mouseX, mouseY);

        // Preis-/Bestandsblock rechts
        int dx = x0 + DETAIL_X, dw = DETAIL_W;
        JsonObject item = selected();
        boolean sellSide = dir == DIR_SELL;
        int ty = y0 + TRADE_Y;
        GuiArt.hLine(g, dx, ty - 3, dw, GuiArt.C_GOLD_DARK);
        GuiArt.text(g, font, sellSide ? "BÖRSE KAUFT" : "BÖRSE VERKAUFT", dx + 2, ty - 1, GuiArt.C_GOLD_MID);
        int y = ty + 10;
        // Without a selection the block only prompts; selected() may still find a row, but a blank
        // selectedId hides it.
        if (item == null || selectedId.isBlank()) {
            GuiArt.text(g, font, "Zeile wählen", dx + 2, y, GuiArt.C_TEXT_DIM);
        } else {
            y = detailRow(g, dx, dw, y, "AUSWAHL", name(item), GuiArt.C_TEXT);
            y = detailRow(g, dx, dw, y, "MITTEL", kontoValue(midPrice(item)) + " " + currency(), trendColor(item));
            y = detailRow(g, dx, dw, y, sellSide ? "ANKAUF" : "KAUF",
                    kontoValue(priceOf(item)) + " " + currency(), sellSide ? GuiArt.C_PROFIT : GuiArt.C_GOLD_LIGHT);
            // The fourth line is one of three: a block reason, the sell source chips, or the buy
            // side's stock row.
            String block = tradeBlockShort(item);
            if (!block.isBlank()) {
                y = detailRow(g, dx, dw, y, "GRUND", block, GuiArt.C_TREND_DOWN);
            } else if (sellSide) {
                drawSourceRow(g, mouseX, mouseY, DETAIL_X, dw, y - y0, item);
                y += 13;
            } else {
                y = detailRow(g, dx, dw, y, "LAGER",
                        kontoValue(stock(item)), trendColor(item));
            }
            // The cost line uses the trade count capped at 64, or 1 when nothing would trade.
            // Example: an ALLE count of 200 shows as 64×.
            int count = fieldCount(item) <= 0 ? 1 : Math.min(fieldCount(item), 64);
            String total = exactTotal(item, count);
            detailRow(g, dx, dw, y, sellSide ? "ERLÖS" : "KOSTEN",
                    count + "× " + (total == null ? "–" : total) + " " + currency(), GuiArt.C_GOLD_LIGHT);
        }
        drawActions(g, mouseX, mouseY);
    }

    /** Einzeilige Detailzeile: gedimmtes Label links, Wert rechts. */
    private int detailRow(GuiGraphicsExtractor g, int dx, int dw, int y, String label, String value, int color) {
        GuiArt.text(g, font, label, dx + 2, y, GuiArt.C_TEXT_DIM);
        // The value width shrinks with the label and never goes below 16 px; each row advances 11
        // px.
        int valueMaxW = Math.max(16, dw - 8 - font.width(label) - 6);
        GuiArt.textRight(g, font, GuiArt.trim(font, value, valueMaxW), dx + dw - 4, y, color);
        return y + 11;
    }

    private void drawChartPanel(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        int cx = x0 + DETAIL_X, cw = DETAIL_W, cy = y0 + CHART_Y;
        GuiArt.section(g, cx, cy, cw, CHART_H, GuiArt.C_SCREEN, GuiArt.C_GOLD_DARK);

        JsonObject item = selected();
        // Item mode needs a selection; otherwise the index series and change are shown.
        boolean itemMode = chartMode == CHART_ITEM && item != null;
        JsonArray spark = itemMode ? sparkOf(item) : indexSpark();
        Double change = itemMode ? trendValue(item) : null;
        double chg = itemMode ? (change == null ? 0.0 : change) : num(ex, "index", "chg", 0.0);

        int lineY = cy + 2;
        modeChip(g, mouseX, mouseY, MODE_M_X, "MARKT", !itemMode, true, 45);
        modeChip(g, mouseX, mouseY, MODE_G_X, "GUT", itemMode, item != null, 46);
        GuiArt.textRight(g, font, GuiArt.percent(chg), cx + cw - 4, lineY + 1,
                chg >= 0 ? GuiArt.C_PROFIT : GuiArt.C_TREND_DOWN);

        // Plot area; range and last value are labelled on the right.
        drawPlot(g, cx + 3, lineY + MODE_H + 3, cw - 6, CHART_H - 13 - 15, spark, chg);
        // The plot leaves 13 px above for the chip line and 15 px below for this footer.
        int footY = cy + CHART_H - 10;
        GuiArt.text(g, font, "24 H", cx + 3, footY, GuiArt.C_TEXT_DIM);
        String foot = itemMode ? ("LAGER " + GuiArt.compact(stock(item))) : marketFootLine();
        GuiArt.textRight(g, font, GuiArt.trim(font, foot, cw - 42), cx + cw - 4, footY, GuiArt.C_TEXT_DIM);
    }

    private void modeChip(GuiGraphicsExtractor g, int mouseX, int mouseY, int chipX,
                          String label, boolean active, boolean available, int pressedCode) {
        int y = y0 + CHART_Y + 2;
        boolean hover = available && inRect(mouseX, mouseY, x0 + chipX, y, MODE_W, MODE_H);
        GuiArt.chip(g, !available ? GuiArt.STATE_NORMAL : (pressed == pressedCode || active ? GuiArt.STATE_PRESSED : (hover ? GuiArt.STATE_HOVER : GuiArt.STATE_NORMAL)),
                x0 + chipX, y, MODE_W, MODE_H);
        if (!available) GuiArt.disabled(g, x0 + chipX, y, MODE_W, MODE_H);
        GuiArt.textCenter(g, font, label, x0 + chipX + MODE_W / 2, y + 1,
                available ? (active ? GuiArt.C_GOLD_LIGHT : GuiArt.C_TEXT_TAB) : GuiArt.C_TEXT_DIM);
    }

    /** The market-index spark line from the server snapshot (null = no data). */
    private JsonArray indexSpark() {
        return ex.has("index") && ex.get("index").isJsonObject()
                && ex.getAsJsonObject("index").has("spark")
                ? ex.getAsJsonObject("index").getAsJsonArray("spark") : null;
    }

    /** Footer hint line from the server KPI block (or the catalog total). */
    private String marketFootLine() {
        JsonObject kpi = ex.has("kpi") && ex.get("kpi").isJsonObject()
                ? ex.getAsJsonObject("kpi") : null;
        // Shows trades and volume from the KPI block; with neither, the catalogue total.
        if (kpi == null || kpi.size() == 0) return catalogTotalLabel();
        StringBuilder out = new StringBuilder();
        if (kpi.has("tr")) out.append(kpi.get("tr").getAsInt()).append(" TRADES");
        if (kpi.has("vol")) {
            if (out.length() > 0) out.append(" · ");
            out.append(GuiArt.compact(kpi.get("vol").getAsDouble())).append(" ").append(currency());
        }
        return out.length() == 0 ? catalogTotalLabel() : out.toString();
    }

    /** Small sparkline plot filling (x,y,w,h): grid + step area + line + latest-value dot. */
    private void drawPlot(GuiGraphicsExtractor g, int x, int y, int w, int h, JsonArray spark, double trendPct) {
        // Areas that are too small draw nothing; fewer than two points draw a placeholder.
        if (w < 40 || h < 18) return;
        int plotR = x + w - 34;                       // y-range end labels on the right
        if (plotR - x < 24) return;
        if (spark == null || spark.size() < 2) {
            GuiArt.text(g, font, "keine Kurspunkte", x + 2, y + h / 2 - 4, GuiArt.C_TEXT_DIM);
            return;
        }
        int bot = y + h;
        int n = spark.size();
        double first = spark.get(0).getAsDouble();
        double last = spark.get(n - 1).getAsDouble();
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            double v = spark.get(i).getAsDouble();
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        // Pads the range by 12 % of the spread, or at least 0.5 % of the peak, so the line stays
        // off the frame. Example: values 90..110 give pad max(0.55, 2.4) = 2.4.
        double pad = Math.max(Math.abs(max) * 0.005, (max - min) * 0.12);
        // A flat series gets 1 % of its value, at least 0.01, so the division by max-min below
        // never sees zero.
        if (max - min < 1e-9) pad = Math.max(0.01, Math.abs(max) * 0.01);
        min -= pad;
        max += pad;

        // Horizontal grid (max / mid / min).
        for (int i = 0; i <= 2; i++) {
            int gy = y + (bot - 1 - y) * i / 2;
            for (int gx = x; gx < plotR; gx += 3) g.fill(gx, gy, gx + 1, gy + 1, 781099655);
        }

        int lineColor = trendPct < 0 ? GuiArt.C_TREND_DOWN : GuiArt.C_PROFIT;
        int areaColor = trendPct < 0 ? 871318596 : 860544640;
        // Each area bar is the point spacing plus one pixel wide, so neighbouring bars touch.
        int step = Math.max(1, (plotR - x) / Math.max(1, n - 1) + 1);
        int prevPx = -1;
        int prevPy = -1;
        for (int i = 0; i < n; i++) {
            double value = spark.get(i).getAsDouble();
            // Points spread evenly from x to plotR-1; values scale into 0..h-1 upward from the
            // bottom.
            int px = x + (plotR - 1 - x) * i / (n - 1);
            int py = bot - 1 - (int) ((value - min) / (max - min) * (h - 1));
            // Area bars fill between each point and the first value's level, so gains shade above
            // it and losses below.
            int axisY = bot - 1 - (int) ((first - min) / (max - min) * (h - 1));
            g.fill(px, Math.min(py, axisY), Math.min(plotR, px + step), Math.max(py, axisY) + 1, areaColor);
            if (prevPx >= 0) {
                // Draws one pixel per x step between points, interpolating y.
                int dist = Math.max(1, Math.abs(px - prevPx));
                for (int d = 0; d <= dist; d++) {
                    int ix = prevPx + (px - prevPx) * d / dist;
                    int iy = prevPy + (py - prevPy) * d / dist;
                    g.fill(ix, iy, ix + 1, iy + 1, lineColor);
                }
            }
            prevPx = px;
            prevPy = py;
        }
        // First-value reference line.
        int baseY = bot - 1 - (int) ((first - min) / (max - min) * (h - 1));
        for (int gx = x; gx < plotR; gx += 2) g.fill(gx, baseY, gx + 1, baseY + 1, 1438156299);
        // Marks the last point.
        g.fill(prevPx - 1, prevPy - 1, prevPx + 2, prevPy + 2, GuiArt.C_GOLD_LIGHT);

        // Range labels, nudged apart so they never draw on each other.
        int labelY = clampInt(prevPy - 4, y, Math.max(y, bot - 8));
        if (Math.abs(labelY - y) >= 9) GuiArt.text(g, font, GuiArt.compact(max), plotR + 3, y, GuiArt.C_TEXT_DIM);
        if (Math.abs(labelY - (bot - 8)) >= 9) GuiArt.text(g, font, GuiArt.compact(min), plotR + 3, bot - 8, GuiArt.C_TEXT_DIM);
        GuiArt.text(g, font, GuiArt.compact(last), plotR + 3, labelY, GuiArt.C_GOLD_LIGHT);
    }

    /** The selected item's snapshot sparkline, or null when no series exists. */
    private JsonArray sparkOf(JsonObject item) {
        return item != null && item.has("sk") && item.get("sk").isJsonArray()
                ? item.getAsJsonArray("sk") : null;
    }

    /** "Güter 1–6 von 46" style match-position label for the list footer. */
    private String hitsLabel() {
        // Example: page 2 with 40 rows and 95 matches gives 'Güter 41–80 von 95'.
        int shown = rows.size();
        int total = listTotal > 0 ? listTotal : (listApiAvailable() ? shown : listTotal);
        if (shown <= 0) return total > 0 ? (total + " Güter") : "";
        int from = (Math.max(1, lf().page) - 1) * LIST_SIZE + 1;
        int to = from + shown - 1;
        return "Güter " + from + "–" + to + " von " + Math.max(to, total);
    }

    private double ownBalanceOrZero() { Double b = ownBalance(); return b == null ? 0.0 : b; }

    private boolean cannotAfford(JsonObject item) {
        // An unknown balance never blocks buying; the check is against one unit's price.
        Double bal = ownBalance();
        return bal != null && buyPrice(item) > bal;
    }

    // ===== Eigene Wallet (wallet im Terminal-Snapshot) =====

    /** Own player name for the wallet lookup; empty when there is no player. */
    private String selfName() {
        // A missing player, or any exception, gives the empty name.
        if (selfNameOverride != null) return selfNameOverride;
        try {
            Minecraft m = Minecraft.getInstance();
            if (m == null || m.player == null) return "";
            return m.player.getScoreboardName();
        } catch (Exception ignored) {
            return "";
        }
    }

    /** Does the snapshot's wallet belong to this player? */
    private boolean walletIsMine() { return WalletView.isMine(wallet(), selfName()); }

    /** wallet-Objekt des aktuellen Snapshots, oder null. */
    private JsonObject wallet() {
        return ex.has("wallet") && ex.get("wallet").isJsonObject()
                ? ex.getAsJsonObject("wallet") : null;
    }

    /** Own balance from the wallet, or null. */
    private Double ownBalance() { return WalletView.value(wallet(), selfName(), "bal"); }

    /** Another own wallet value (e.g. earned, spent), or null. */
    private Double ownWalletValue(String key) {
        return WalletView.value(wallet(), selfName(), key);
    }

    /** Money display: credits plus currency; null shows a loading placeholder. */
    private String ownMoneyText(Double value) { return value == null ? "…" : (GuiArt.credits(value) + " " + currency()); }

    /** Action button state: 0 idle, 1 hovered, 2 pressed; bx is panel-relative. */
    private int actionState(int mouseX, int mouseY, int bx, int bw, int pressedCode, boolean enabled) {
        int hot = (enabled && inRect(mouseX, mouseY, x0 + bx, y0 + ACT_Y, bw, ACT_H)) ? 1 : 0;
        if (enabled && pressed == pressedCode) return GuiArt.STATE_PRESSED;
        if (hot != 0) return GuiArt.STATE_HOVER;
        return GuiArt.STATE_NORMAL;
    }

    // ===== value columns =====

    /** 24h trend; null when the snapshot carries no trend value. */
    private static Double trendValue(JsonObject item) {
        // Unlike trendChg, which reads 0, this returns null for a missing, JSON-null or
        // non-numeric 'chg', and the list then shows a dash.
        if (item == null || !item.has("chg") || item.get("chg").isJsonNull()) return null;
        try { return item.get("chg").getAsDouble(); } catch (Exception ignored) { return null; }
    }

    // ===== Standard exchange market (server-paginated catalog) =====

    /** Subcategories of the active category, led by an "Alle" entry; empty when there are none. */
    private List<JsonObject> subOptions() {
        List<JsonObject> out = new ArrayList<>();
        String cat = lf().cat;
        // Only the first category matching the active slug is used; the synthetic 'all' entry maps
        // back to an empty sub when clicked.
        if (cat.isBlank()) return out;
        JsonArray kats = ex.has("kats") && ex.get("kats").isJsonArray()
                ? ex.getAsJsonArray("kats") : null;
        if (kats == null) return out;
        for (JsonElement e : kats) {
            if (!e.isJsonObject()) continue;
            JsonObject kat = e.getAsJsonObject();
            if (!str(kat, "slug").equals(cat) || !kat.has("subs") || !kat.get("subs").isJsonArray()) continue;
            JsonObject allSub = new JsonObject();
            allSub.addProperty("slug", "all");
            allSub.addProperty("label", "Alle");
            out.add(allSub);
            for (JsonElement s : kat.getAsJsonArray("subs")) if (s.isJsonObject()) out.add(s.getAsJsonObject());
            break;
        }
        return out;
    }

    /** Active sort key from the server query. */
    private String sortField() {
        // Read back from the query built from the active filter, so the heads show that
        // direction's sort.
        return currentQuery().sort();
    }

    /** descending flag of the active sort. */
    private boolean sortDesc() {
        return "desc".equalsIgnoreCase(currentQuery().dir());
    }

    private boolean isListTab() { return tab == TAB_KAUFEN || tab == TAB_VERKAUFEN; }

    /** Price column header: KAUF for buy, ANKAUF for sell direction. */
    private String priceLabel() {
        return dir == DIR_SELL ? "ANKAUF" : "KAUF";
    }

    /** The active direction's price sort key. */
    private String priceSortKey() {
        return dir == DIR_SELL ? "sell" : "buy";
    }

    /** Price the active direction shows for one item (buy resp. sell side). */
    private double priceOf(JsonObject item) {
        return dir == DIR_SELL ? sellPrice(item) : buyPrice(item);
    }

    /** Aktionsbutton an: bei Kauf gibt es Bestand, bei Verkauf eigenen Bestand; kein Handelsblock. */
    private boolean actionEnabled(JsonObject item) {
        if (item == null) return false;
        // Needs owned source stock when selling and exchange stock when buying, plus the
        // direction's allow flag and no block code.
        return dir == DIR_SELL
                ? srcOwn(item) > 0 && sellAllowed(item) && tradeBlockCodeFor(item, DIR_SELL).isEmpty()
                : stock(item) > 0 && buyAllowed(item) && tradeBlockCodeFor(item, DIR_BUY).isEmpty();
    }

    // ===== filter bar: search + toggles + paging =====

    /** Filter-Leiste: Suchfeld und zwei Angebotsfilter. */
    private void drawFilterBar(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        ListFilter f = lf();
        boolean sellMode = dir == DIR_SELL;
        int fy = y0 + FILTER_Y;

        // Suchfeld (live), Fokusstrich wenn aktiv.
        GuiArt.chip(g, inRect(mouseX, mouseY, x0 + SEARCH_X, fy, SEARCH_W, FILTER_H) && !searchFocused ? GuiArt.STATE_HOVER : GuiArt.STATE_NORMAL,
                x0 + SEARCH_X, fy, SEARCH_W, FILTER_H);
        // Shows the draft, not the committed search, trimmed to the field width.
        String show = GuiArt.trim(font, f.draft, SEARCH_W - 12);
        GuiArt.text(g, font, show.isEmpty() ? "SUCHE…" : show, x0 + SEARCH_X + 5, fy + 1, f.draft.isEmpty() ? GuiArt.C_TEXT_DIM : GuiArt.C_TEXT);
        if (searchFocused) {
            g.fill(x0 + SEARCH_X + 2, fy + FILTER_H - 2, x0 + SEARCH_X + SEARCH_W - 2, fy + FILTER_H - 1, GuiArt.C_GOLD);
            // Blinkender Cursor am Zeilenende.
            if ((System.currentTimeMillis() / 500) % 2 == 0) {
                int cursorX = x0 + SEARCH_X + 6 + font.width(show);
                g.fill(cursorX, fy + 1, cursorX + 1, fy + FILTER_H - 1, GuiArt.C_GOLD_LIGHT);
            }
        }

        // Angebotsfilter.
        drawChip(g, mouseX, mouseY, CHIP_F1_X, FILTER_Y, CHIP_F1_W,
                sellMode ? "ANKAUFBAR" : "KAUFBAR",
                sellMode ? f.onlyAnkauf : f.onlyKauf, sellMode ? GuiArt.C_TREND_DOWN : GuiArt.C_GOLD);
        // The first chip shows the direction's own offer toggle; this one is 'have' for both
        // directions.
        drawChip(g, mouseX, mouseY, CHIP_F2_X, FILTER_Y, CHIP_F2_W, "NUR MEINE", f.have, GuiArt.C_GOLD);
    }

    private void drawToggle(GuiGraphicsExtractor g, int mouseX, int mouseY, int bx, int bw, String label, boolean on, int pressedCode) {
        drawToggle(g, mouseX, mouseY, bx, bw, FILTER_Y, label, on, GuiArt.C_GOLD, pressedCode);
    }

    private void drawToggle(GuiGraphicsExtractor g, int mouseX, int mouseY, int bx, int bw, int byRel,
                            String label, boolean on, int accent, int pressedCode) {
        boolean hover = inRect(mouseX, mouseY, x0 + bx, y0 + byRel, bw, FILTER_H);
        GuiArt.chip(g, pressed == pressedCode ? GuiArt.STATE_PRESSED : (on ? GuiArt.STATE_PRESSED : (hover ? GuiArt.STATE_HOVER : GuiArt.STATE_NORMAL)), x0 + bx, y0 + byRel, bw, FILTER_H);
        GuiArt.textCenter(g, font, GuiArt.trim(font, label, bw - 6), x0 + bx + bw / 2, y0 + byRel + 2, on ? GuiArt.C_GOLD_LIGHT : GuiArt.C_TEXT_DIM);
        if (on) g.fill(x0 + bx + 2, y0 + byRel + FILTER_H - 2, x0 + bx + bw - 2, y0 + byRel + FILTER_H - 1, accent);
    }

    private void drawChip(GuiGraphicsExtractor g, int mouseX, int mouseY, int bx, int byRel, int bw, String label, boolean active, int pressedCode) {
        boolean hover = inRect(mouseX, mouseY, x0 + bx, y0 + byRel, bw, FILTER_H);
        GuiArt.chip(g, pressed == pressedCode ? GuiArt.STATE_PRESSED : (active ? GuiArt.STATE_PRESSED : (hover ? GuiArt.STATE_HOVER : GuiArt.STATE_NORMAL)), x0 + bx, y0 + byRel, bw, FILTER_H);
        GuiArt.textCenter(g, font, GuiArt.trim(font, label, bw - 6), x0 + bx + bw / 2, y0 + byRel + 2, active ? GuiArt.C_GOLD_LIGHT : GuiArt.C_TEXT_TAB);
        if (active) g.fill(x0 + bx + 2, y0 + byRel + FILTER_H - 2, x0 + bx + bw - 2, y0 + byRel + FILTER_H - 1, GuiArt.C_GOLD);
    }

    /** Paging band above the step buttons: prev / page label / next.*/
    private void drawPageBand(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        if (!isListTab()) return;
        int maxPage = Math.max(1, listPages);
        int py = y0 + PAGE_BTN_Y;
        // Paging controls only appear with more than one page; the page label also works as a
        // wrap-around next button.
        if (maxPage > 1) {
            drawBandButton(g, mouseX, mouseY, PB_PREV_X, PB_PREV_W, "<", lf().page > 1, 40);
            drawBandButton(g, mouseX, mouseY, PB_LABEL_X, PB_LABEL_W, lf().page + " / " + maxPage, true, 41);
            drawBandButton(g, mouseX, mouseY, PB_NEXT_X, PB_NEXT_W, ">", lf().page < maxPage, 42);
        }
        // Right end: last message while it is fresh, otherwise the hit
        // position of the match ("Güter 1–6 von 46"); red on server errors.
        boolean fresh = !exMsg.isBlank() && System.currentTimeMillis() - exMsgAt < 15000L;
        String text = fresh ? exMsg : hitsLabel();
        int color = fresh ? exchangeStatusColor() : (listErr ? GuiArt.C_TREND_DOWN : GuiArt.C_TEXT_DIM);
        int leftEdge = maxPage > 1 ? (PB_NEXT_X + PB_NEXT_W + 8) : ROW_X;
        int room = COL_R_CHG - leftEdge;
        // The right text needs 60 px (message) or 90 px (hit label) of room left of the change
        // column's edge, else it is hidden.
        if (room >= (fresh ? 60 : 90)) {
            GuiArt.textRight(g, font, GuiArt.trim(font, text, room), x0 + COL_R_CHG, py + 1, color);
        }
    }

    private void drawBandButton(GuiGraphicsExtractor g, int mouseX, int mouseY, int bx, int bw, String label, boolean enabled, int pressedCode) {
        boolean hover = enabled && inRect(mouseX, mouseY, x0 + bx, y0 + PAGE_BTN_Y, bw, PAGE_BTN_H);
        GuiArt.chip(g, !enabled ? GuiArt.STATE_NORMAL : (pressed == pressedCode ? GuiArt.STATE_PRESSED : (hover ? GuiArt.STATE_HOVER : GuiArt.STATE_NORMAL)), x0 + bx, y0 + PAGE_BTN_Y, bw, PAGE_BTN_H);
        if (!enabled) GuiArt.disabled(g, x0 + bx, y0 + PAGE_BTN_Y, bw, PAGE_BTN_H);
        GuiArt.textCenter(g, font, GuiArt.trim(font, label, bw - 4), x0 + bx + bw / 2, y0 + PAGE_BTN_Y + 2, enabled ? GuiArt.C_TEXT : GuiArt.C_TEXT_DIM);
    }

    /** Filter-bar click routing: search field, offer filters, chart mode, lane, heads, paging.*/
    private boolean clickFilterBar(double mx, double my, int button) {
        ListFilter f = lf();
        int fy = y0 + FILTER_Y;
        if (inRect(mx, my, x0 + SEARCH_X, fy, SEARCH_W, FILTER_H)) {
            // Focusing copies the committed search into the draft, dropping any uncommitted edits
            // from an earlier focus.
            searchFocused = true; setDraftText(f.search); searchTypedAt = 0; return true;
        }
        if (inRect(mx, my, x0 + CHIP_F1_X, fy, CHIP_F1_W, FILTER_H)) {
            pressed = 35;
            if (dir == DIR_SELL) f.onlyAnkauf = !f.onlyAnkauf; else f.onlyKauf = !f.onlyKauf;
            applyFilterChange(); return true;
        }
        if (inRect(mx, my, x0 + CHIP_F2_X, fy, CHIP_F2_W, FILTER_H)) {
            pressed = 36; f.have = !f.have; applyFilterChange(); return true;
        }
        searchFocused = false; // any click elsewhere drops the search focus
        if (clickChartMode(mx, my)) return true;
        if (clickLaneChips(mx, my)) return true;
        if (clickTableHeads(mx, my, f)) return true;
        // Page band hits only count while paging is shown; otherwise the click falls through to
        // rows and footer.
        if (listPages <= 1) return false;
        int py = y0 + PAGE_BTN_Y;
        if (inRect(mx, my, x0 + PB_PREV_X, py, PB_PREV_W, PAGE_BTN_H)) {
            pressed = 40; stepPage(-1, false); return true; // clamped at page 1
        }
        if (inRect(mx, my, x0 + PB_LABEL_X, py, PB_LABEL_W, PAGE_BTN_H)) {
            pressed = 41; stepPage(1, true); return true; // wraps last -> first
        }
        if (inRect(mx, my, x0 + PB_NEXT_X, py, PB_NEXT_W, PAGE_BTN_H)) {
            pressed = 42; stepPage(1, false); return true;
        }
        return false;
    }

    /** Chart mode chips: clicking "GUT" without a selection does nothing.*/
    private boolean clickChartMode(double mx, double my) {
        int py = y0 + CHART_Y + 2;
        if (inRect(mx, my, x0 + MODE_M_X, py, MODE_W, MODE_H)) {
            pressed = 45; chartMode = CHART_MARKT; return true;
        }
        if (inRect(mx, my, x0 + MODE_G_X, py, MODE_W, MODE_H)) {
            if (selected() == null) return true;
            pressed = 46; chartMode = CHART_ITEM; return true;
        }
        return false;
    }

    /** Setzt die Geschäftsrichtung (BUY/SELL): ggf. frische Seite anfordern + Rebuild. */
    private void setDirection(int newDir) {
        // The same direction again changes nothing and sends no request.
        if (dir == newDir) return;
        dir = newDir;
        maybeRequestPage();
        rebuildRows();
    }

    private static double dbl(JsonObject root, String field, double def) {
        // Missing, JSON-null or non-numeric fields and a null root fall back to def; intField
        // below does the same.
        try { return root == null || !root.has(field) || root.get(field).isJsonNull() ? def : root.get(field).getAsDouble(); }
        catch (Exception ignored) { return def; }
    }

    private static int intField(JsonObject root, String field, int def) {
        try { return root == null || !root.has(field) || root.get(field).isJsonNull() ? def : root.get(field).getAsInt(); }
        catch (Exception ignored) { return def; }
    }

    /** The drawable Kat/Sub lane: flat chip list (ALLE + categories, then subs). */
    private static final class LaneChip {
        final JsonObject data;   // null = hairline separator
        /**
         * 'sub' marks subchips and the separator; 'first' marks the synthetic ALLE chip, which is
         * always labelled ALLE.
         */
        final boolean sub;
        final boolean first;
        final boolean sep;
        final String label;
        final String count;
        LaneChip(JsonObject data, boolean sub, boolean first, boolean sep, String label, String count) {
            this.data = data; this.sub = sub; this.first = first; this.sep = sep;
            this.label = label; this.count = count;
        }
        /**
         * Empty slug for the separator and chips without one; the ALLE chip's slug is empty too,
         * matching an empty category.
         */
        String slug() { return data != null && data.has("slug") ? data.get("slug").getAsString() : ""; }
    }

    /**
     * Returning false stops the walk early; clickLaneChips does so after its first hit.
     */
    private interface LaneVisitor { boolean visit(LaneChip chip, int x, int y, int w); }

    private List<LaneChip> laneChips() {
        // Categories come first; the separator and subchips follow only when the active category
        // has subcategories.
        List<LaneChip> out = new ArrayList<>();
        boolean first = true;
        for (JsonObject c : categoryOptions()) {
            out.add(new LaneChip(c, false, first, false, chipLabel(c, first), chipCount(c)));
            first = false;
        }
        boolean addedSep = false;
        for (JsonObject s : subOptions()) {
            if (!addedSep) { out.add(new LaneChip(null, true, false, true, "", "")); addedSep = true; }
            out.add(new LaneChip(s, true, false, false, chipLabel(s, false), chipCount(s)));
        }
        return out;
    }

    private int laneChipWidth(LaneChip c) {
        // Width is 10 px padding plus label, plus 6 px and the count when present, clamped to
        // 34..120 px.
        if (c.sep) return SEP_W;
        return Math.max(34, Math.min(120, 10 + font.width(c.label)
                + (c.count.isBlank() ? 0 : 6 + font.width(c.count))));
    }

    /** Lays out the chip lane (scroll/pending-sub jump) and visits every fully visible chip in paint order. */
    private void laneWalk(LaneVisitor v) {
        List<LaneChip> chips = laneChips();
        int w = 0;
        // The separator sits one pixel closer to its neighbour than chips do to each other.
        for (LaneChip c : chips) w += laneChipWidth(c) + (c.sep ? CHIP_GAP - 1 : CHIP_GAP);
        laneContentW = w;
        // Pending bring-into-view of the sub row after a main-category change.
        if (laneToSubs) {
            laneToSubs = false;
            int offset = 0;
            for (LaneChip c : chips) {
                // Scrolls so the first subchip starts 2 px inside the lane; the separator is not
                // the target.
                if (c.sub && !c.sep) { chipScroll = Math.max(0, offset - 2); break; }
                offset += laneChipWidth(c) + (c.sep ? CHIP_GAP - 1 : CHIP_GAP);
            }
        }
        chipScroll = Math.max(0, Math.min(chipScroll, Math.max(0, laneContentW - LANE_W)));
        int viewL = x0 + LANE_X, viewR = viewL + LANE_W;
        int cx = viewL - chipScroll, cy = y0 + LANE_Y;
        for (LaneChip c : chips) {
            int cw = laneChipWidth(c);
            // Chips clipped by either lane edge are neither drawn nor clickable.
            if (cx >= viewL && cx + cw <= viewR && !v.visit(c, cx, cy, cw)) return;
            cx += cw + (c.sep ? CHIP_GAP - 1 : CHIP_GAP);
        }
    }

    private String chipLabel(JsonObject opt, boolean first) { return first ? "ALLE" : shortLabel(str(opt, "label"), str(opt, "slug")); }

    private static String chipCount(JsonObject opt) {
        return opt != null && opt.has("count") && !opt.get("count").isJsonNull() ? String.valueOf(opt.get("count").getAsInt()) : "";
    }

    /** The KAT/SUB lane: the scrollable category chips.*/
    private void drawChipLane(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        ListFilter f = lf();
        // Scrollable Kat/Sub chips inside the lane bounds -- only fully
        // visible chips are drawn.
        laneWalk((c, cx, cy, cw) -> {
            if (c.sep) {
                g.fill(cx + cw / 2, cy + 2, cx + cw / 2 + 1, cy + LANE_H - 2, GuiArt.C_GOLD_DARK);
                return true;
            }
            // A chip is active when its slug equals the filter's sub (subchips) or cat (main
            // chips).
            boolean active = c.sub ? c.slug().equals(f.sub) : c.slug().equals(f.cat);
            boolean hover = inRect(mouseX, mouseY, cx, cy, cw, LANE_H);
            GuiArt.chip(g, active ? GuiArt.STATE_PRESSED : (hover ? GuiArt.STATE_HOVER : GuiArt.STATE_NORMAL), cx, cy, cw, LANE_H);
            GuiArt.text(g, font, c.label, cx + 4, cy + 2, active ? GuiArt.C_GOLD_LIGHT : GuiArt.C_TEXT_TAB);
            if (!c.count.isBlank()) GuiArt.textRight(g, font, c.count, cx + cw - 4, cy + 2, active ? GuiArt.C_GOLD : GuiArt.C_TEXT_DIM);
            return true;
        });

        // < > arrows (right side of LANE_Y); dimmed at the scroll ends.
        boolean overflow = laneContentW > LANE_W;
        laneArrow(g, mouseX, mouseY, LANE_ARROW_X, "<", overflow && chipScroll > 0, 36);
        // The right arrow stays enabled until the scroll reaches content width minus lane width.
        laneArrow(g, mouseX, mouseY, LANE_ARROW_X + LANE_ARROW_W + 2, ">", overflow && chipScroll < laneContentW - LANE_W, 37);
    }

    private void laneArrow(GuiGraphicsExtractor g, int mouseX, int mouseY, int bx, String label, boolean enabled, int pressedCode) {
        boolean hover = enabled && inRect(mouseX, mouseY, x0 + bx, y0 + LANE_Y, LANE_ARROW_W, LANE_H);
        GuiArt.chip(g, !enabled ? GuiArt.STATE_NORMAL : (pressed == pressedCode ? GuiArt.STATE_PRESSED : (hover ? GuiArt.STATE_HOVER : GuiArt.STATE_NORMAL)), x0 + bx, y0 + LANE_Y, LANE_ARROW_W, LANE_H);
        if (!enabled) GuiArt.disabled(g, x0 + bx, y0 + LANE_Y, LANE_ARROW_W, LANE_H);
        GuiArt.textCenter(g, font, label, x0 + bx + LANE_ARROW_W / 2, y0 + LANE_Y + 2, enabled ? GuiArt.C_TEXT : GuiArt.C_TEXT_DIM);
    }

    /** Lane click routing: arrows, then the visible category chips.*/
    private boolean clickLaneChips(double mx, double my) {
        ListFilter f = lf();
        int py = y0 + LANE_Y;
        // Arrows scroll the lane by 36 px.
        if (laneContentW > LANE_W) {
            // Arrows move 36 px, clamped to 0..content minus lane width.
            int maxScroll = laneContentW - LANE_W;
            if (inRect(mx, my, x0 + LANE_ARROW_X, py, LANE_ARROW_W, LANE_H)) {
                pressed = 36; searchFocused = false; chipScroll = Math.max(0, chipScroll - 36); return true;
            }
            if (inRect(mx, my, x0 + LANE_ARROW_X + LANE_ARROW_W + 2, py, LANE_ARROW_W, LANE_H)) {
                pressed = 37; searchFocused = false; chipScroll = Math.min(maxScroll, chipScroll + 36); return true;
            }
        }
        // A one-element array lets the lambda report the hit back out.
        boolean[] hit = { false };
        laneWalk((c, cx, cy, cw) -> {
            if (hit[0] || c.sep || !inRect(mx, my, cx, cy, cw, LANE_H)) return true;
            hit[0] = true;
            searchFocused = false;
            if (c.sub) {
                String slug = c.slug();
                // Choosing the 'all' subchip clears the subfilter.
                f.sub = "all".equals(slug) ? "" : slug;
            } else {
                f.cat = c.slug();
                f.sub = "";
                // A main category change resets the subcategory and queues a scroll to its
                // subchips if it has any beyond the 'Alle' entry.
                laneToSubs = subOptions().size() > 1;
            }
            // Every lane choice returns to page 1 and queries again.
            f.page = 1;
            applyFilterChange();
            return false;
        });
        return hit[0];
    }

    /** Spaltenkopf-Klicks sortieren die Liste (pro Richtung). */
    private boolean clickTableHeads(double mx, double my, ListFilter f) {
        int hy = y0 + HEAD_Y0;
        if (!inRect(mx, my, x0 + ROW_X, hy, ROW_W, HEAD_H)) return false;
        // Column split: left of the price column sorts by name, the price column by the
        // direction's price key, the rest by 24 h change.
        if (mx <= x0 + COL_R_KURS - COL_W_KURS) { pressed = 70; applySort("name"); }
        else if (mx <= x0 + COL_R_KURS) { pressed = 71; applySort(priceSortKey()); }
        else { pressed = 72; applySort("chg"); }
        return true;
    }

    /** Same column toggles the direction; a new column starts ascending for name, else descending.*/
    private void applySort(String key) {
        ListFilter f = lf();
        // Example: clicking KAUF starts descending and a second click flips it to ascending;
        // switching to GUT starts ascending.
        if (key.equals(f.sort)) f.dir = "desc".equalsIgnoreCase(f.dir) ? "asc" : "desc";
        else { f.sort = key; f.dir = "name".equals(key) ? "asc" : "desc"; }
        searchFocused = false;
        f.page = 1;
        applyFilterChange();
    }

    /** Direct page jump (clamped, same server query). */
    private void gotoPage(int page) {
        ListFilter f = lf();
        int target = Math.max(1, Math.min(Math.max(1, listPages), page));
        if (target == f.page) return;
        f.page = target;
        sendListQuery();
        rebuildRows();
    }

    private static boolean inRect(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Half-open box: the right and bottom edges are outside, so adjacent boxes never both hit.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private static int clampScroll(int value, int size, int visible) {
        // The largest offset is size minus visible, at least 0, with visible treated as at least
        // 1. Example: size 20 and visible 13 allow 0..7, size 5 only 0.
        return Math.max(0, Math.min(Math.max(0, size - Math.max(1, visible)), value));
    }

    private static String id(JsonObject item) { return item != null && item.has("id") ? item.get("id").getAsString() : ""; }

    /**
     * Falls back to the id when the item has no display name.
     */
    private static String name(JsonObject item) { return item != null && item.has("n") ? item.get("n").getAsString() : id(item); }

    private static String str(JsonObject item, String field) { return item != null && item.has(field) ? item.get(field).getAsString() : ""; }

    private static int count(JsonObject item) { return item != null && item.has("c") ? item.get("c").getAsInt() : 0; }

    private static double buyPrice(JsonObject item) { return item != null && item.has("bp") ? item.get("bp").getAsDouble() : 0.0; }

    private static double sellPrice(JsonObject item) { return item != null && item.has("sp") ? item.get("sp").getAsDouble() : 0.0; }

    private static int stock(JsonObject item) { return item != null && item.has("st") ? item.get("st").getAsInt() : 0; }

    private static int refStock(JsonObject item) { return item != null && item.has("rs") ? item.get("rs").getAsInt() : 0; }

    private static int held(JsonObject item) { return item != null && item.has("h") ? item.get("h").getAsInt() : 0; }

    private static double trendChg(JsonObject item) { return item != null && item.has("chg") ? item.get("chg").getAsDouble() : 0.0; }

    /**
     * Changes under 0.05 in absolute value count as flat and show as ±0 %.
     */
    private static boolean trendFlat(JsonObject item) { return Math.abs(trendChg(item)) < 0.05; }

    private static int trendColor(JsonObject item) { return trendFlat(item) ? GuiArt.C_TEXT_DIM : (trendChg(item) > 0 ? GuiArt.C_PROFIT_LIGHT : GuiArt.C_TREND_DOWN); }

    private static String trendText(JsonObject item) {
        double c = trendChg(item);
        if (trendFlat(item)) return "±0 %";
        // German number format with one decimal: 2.34 becomes '+2,3 %'.
        return String.format(Locale.GERMANY, c > 0 ? "+%.1f %%" : "%.1f %%", c);
    }

    /** Wraps text into at most maxLines lines that fit maxW px; the remainder is appended to the last line and trimmed. */
    private List<String> wrapText(String text, int maxW, int maxLines) {
        List<String> lines = new ArrayList<>();
        String rest = text == null ? "" : text.trim();
        // Each pass finds the longest prefix that fits, then backs up to the last space before it.
        while (!rest.isEmpty() && lines.size() < maxLines) {
            if (font.width(rest) <= maxW) { lines.add(rest); rest = ""; break; }
            int cut = rest.length();
            while (cut > 0 && font.width(rest.substring(0, cut)) > maxW) cut--;
            int space = rest.lastIndexOf(' ', Math.max(0, cut));
            if (space > 0) cut = space;
            // Stops when not even one char fits.
            if (cut <= 0) break;
            lines.add(rest.substring(0, cut).trim());
            rest = rest.substring(cut).trim();
        }
        if (!rest.isEmpty() && !lines.isEmpty()) {
            int last = lines.size() - 1;
            lines.set(last, GuiArt.trim(font, lines.get(last) + " " + rest, maxW));
        }
        return lines;
    }

    // ===== trade gates (client-side mirror) =====

    /** Why the ACTIVE direction can't trade the item right now; empty = allowed. */
    private String tradeBlockCode(JsonObject item) {
        return tradeBlockCodeFor(item, dir);
    }

    /** Direction-explicit trade gate code.*/
    private String tradeBlockCodeFor(JsonObject item, int d) {
        if (item == null) return "";
        // Checks run in a fixed order and the first failing one wins; tradeBlockReason and
        // tradeBlockShort repeat that order so code, tooltip and detail agree.
        String tier = str(item, "t");
        if (d == DIR_SELL) {
            if (!sellAllowed(item)) return "STOPP";        // Ankauf gesperrt
            int max = tierMaxStock(tier);
            // A cap of 0 means no data, so the full-stock check only applies with a known cap.
            if (max > 0 && stock(item) >= max) return "VOLL"; // Lageranschlag
            // The quota check needs the tier's limit block; a missing 'r' reads -1 and does not
            // block.
            if (limits(tier) != null && tierQuotaRemaining(tier) == 0) return "LIMIT"; // Tagesquote
            // Missing credit data reads as unlimited headroom.
            if (creditRemaining() <= 0) return "BC";       // Verdienstgrenze
            return "";
        }
        if (!buyAllowed(item)) return "STOPP";             // Börse verkauft dieses Gut nicht
        if (stock(item) <= 0) return "LEER";               // ausverkauft
        if (cannotAfford(item)) return "BC";               // zu teuer
        return "";
    }

    /** Long reason for the hover tooltip.*/
    private String tradeBlockReason(JsonObject item) {
        if (item == null) return "";
        String tier = str(item, "t");
        if (dir == DIR_SELL) {
            if (!sellAllowed(item))
                return "Wird nicht angekauft: dieses Gut kauft die Börse nicht an.";
            int max = tierMaxStock(tier);
            if (max > 0 && stock(item) >= max)
                return "Lager voll (" + stock(item) + "/" + max + ") – Ankauf erst nach dem Rücklauf.";
            if (limits(tier) != null && tierQuotaRemaining(tier) == 0)
                return "Tageslimit " + tierLabel(tier) + " erreicht (rollierend 24 h).";
            if (creditRemaining() <= 0)
                return "Verdienstgrenze erreicht – heute keine weiteren BC.";
            return "";
        }
        if (!buyAllowed(item))
            return "Nicht im Angebot: dieses Gut verkauft die Börse nicht.";
        if (stock(item) <= 0) return "Ausverkauft – Nachschub läuft.";
        if (cannotAfford(item)) return "Zu wenig BC auf dem Börsenkonto.";
        return "";
    }

    /** Compact reason for the detail block.*/
    private String tradeBlockShort(JsonObject item) {
        if (item == null) return "";
        String tier = str(item, "t");
        if (dir == DIR_SELL) {
            if (!sellAllowed(item)) return "wird nicht angekauft";
            int max = tierMaxStock(tier);
            if (max > 0 && stock(item) >= max) return "Lager voll " + stock(item) + "/" + max;
            if (limits(tier) != null && tierQuotaRemaining(tier) == 0) return "Tageslimit " + tierLabel(tier) + " aus";
            if (creditRemaining() <= 0) return "Verdienstgrenze erreicht";
            return "";
        }
        if (!buyAllowed(item)) return "nicht im Angebot";
        if (stock(item) <= 0) return "ausverkauft";
        if (cannotAfford(item)) return "zu wenig BC";
        return "";
    }

    /** Stocking cap of a tier from the server limit block (0 = no data).*/
    private int tierMaxStock(String tier) {
        JsonObject lim = limits(tier);
        return lim != null && lim.has("m") ? lim.get("m").getAsInt() : 0;
    }

    /** Remaining tier quota (-1 = no data).*/
    private int tierQuotaRemaining(String tier) {
        JsonObject lim = limits(tier);
        return lim != null && lim.has("r") ? lim.get("r").getAsInt() : -1;
    }

    /** Remaining credit earning headroom (MAX_VALUE = no data).*/
    private double creditRemaining() {
        JsonObject credit = limits("credit");
        return credit != null && credit.has("r") ? credit.get("r").getAsDouble() : Double.MAX_VALUE;
    }

    /** Mid price: mean of buy and sell when both exist, else whichever is set. */
    private static double midPrice(JsonObject item) {
        if (item == null) return 0.0;
        double b = buyPrice(item), s = sellPrice(item);
        // Example: buy 12 and sell 8 give 10; with only a buy price of 12, the mid is 12.
        return b > 0 && s > 0 ? (b + s) / 2.0 : (b > 0 ? b : s);
    }

    /** Active trading currency from the market snapshot (default "BC"). */
    private String currency() {
        return ex.has("cur") ? ex.get("cur").getAsString() : "BC";
    }

    /** One tier's limit block: {u,l,r,m} - used/limit/remaining/stocking cap; null if absent. */
    private JsonObject limits(String tier) {
        // Tier names and 'credit' are looked up in the same 'limits' object of the snapshot.
        if (!ex.has("limits") || !ex.get("limits").isJsonObject()) return null;
        JsonObject limits = ex.getAsJsonObject("limits");
        if (!limits.has(tier) || !limits.get(tier).isJsonObject()) return null;
        return limits.getAsJsonObject(tier);
    }

    // ===== data from the server =====

    private int bankInt(String field, int def) {
        try {
            // Reads from the nested 'vault' object; a value that is not an integer falls back to
            // def through the catch.
            if (!bank.has("vault") || !bank.get("vault").isJsonObject()) return def;
            JsonObject vault = bank.getAsJsonObject("vault");
            if (!vault.has(field)) return def;
            return vault.get(field).getAsInt();
        } catch (Exception ignored) {
            return def;
        }
    }

    private int inventoryTotal() {
        int total = 0;
        for (JsonObject item : invRows) total += Math.max(0, count(item));
        return total;
    }

    /** Numeric field of a nested object (e.g. index.v), or def. */
    private static double num(JsonObject root, String node, String field, double def) {
        try {
            // The root must not be null; a non-object node or a missing field gives def.
            if (!root.has(node) || !root.get(node).isJsonObject()) return def;
            JsonObject n = root.getAsJsonObject(node);
            if (!n.has(field)) return def;
            return n.get(field).getAsDouble();
        } catch (Exception ignored) {
            return def;
        }
    }

    // ===== item icons for the list rows =====

    private ItemStack stackOf(String itemId) {
        if (itemId == null || itemId.isBlank()) return ItemStack.EMPTY;
        // Bare ids get the minecraft namespace; an id that cannot be parsed shows an empty stack,
        // and so does a null registry result.
        Identifier rl = Identifier.tryParse(itemId.contains(":") ? itemId : "minecraft:" + itemId);
        Item item = rl == null ? null : BuiltInRegistries.ITEM.getValue(rl);
        return item == null ? ItemStack.EMPTY : new ItemStack(item);
    }

    private static String tierLabel(String tier) {
        // Unknown tiers show their raw name.
        return switch (tier == null ? "" : tier) {
            case "bulk" -> "Schüttgut";
            case "common" -> "Handelsware";
            case "precious" -> "Edelware";
            case "rare" -> "Selten";
            case "treasure" -> "Katalogware";
            default -> tier;
        };
    }
}
