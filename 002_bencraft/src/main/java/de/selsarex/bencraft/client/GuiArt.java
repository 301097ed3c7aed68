package de.selsarex.bencraft.client;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * GUI art helpers for the bank screens: texture identifiers, atlas geometry, the colour palette,
 * drawing primitives (plain, nine-sliced and tiled textures) and German number formatting.
 */
public final class GuiArt {
  // ------------------------------------------------------------------
  // Texture identifiers
  // ------------------------------------------------------------------
  public static final String NAMESPACE = "bencraft_bank";

  public static Identifier tex(final String name) {
    return Identifier.fromNamespaceAndPath(NAMESPACE, "textures/gui/" + name + ".png");
  }

  public static final Identifier PANEL = tex("panel");
  /** 96x96 chrome panel: 8px corners and edges around a tileable fill. */
  public static final Identifier PANEL_CHROME = tex("panel2120");
  /** 96 = 80 fill + 8+8 corners. */
  public static final int CHROME_TEX = 96;
  public static final int CHROME_CORNER = 8;
  public static final int CHROME_MID = 80;
  public static final Identifier BUTTON_NORMAL = tex("button_normal");
  public static final Identifier BUTTON_HOVER = tex("button_hover");
  public static final Identifier BUTTON_PRESSED = tex("button_pressed");
  public static final Identifier TAB_ACTIVE = tex("tab_active");
  public static final Identifier TAB_INACTIVE = tex("tab_inactive");
  public static final Identifier SLOT = tex("slot");
  public static final Identifier SCROLLBAR = tex("scrollbar");
  public static final Identifier SCROLLBAR_THUMB = tex("scrollbar_thumb");
  public static final Identifier FRAME_THIN = tex("frame_thin");
  public static final Identifier FRAME_BOLD = tex("frame_bold");
  public static final Identifier ICON_COIN = tex("icon_coin");
  public static final Identifier ICON_UP = tex("icon_up");
  public static final Identifier ICON_DOWN = tex("icon_down");
  public static final Identifier ICON_FLAT = tex("icon_flat");
  public static final Identifier ICON_CHART = tex("icon_chart");
  public static final Identifier ICON_BAG = tex("icon_bag");
  public static final Identifier ICON_FILTER = tex("icon_filter");

  // ------------------------------------------------------------------
  // Atlas geometry (each source image is drawn at these sizes)
  // ------------------------------------------------------------------
  /** Panel art is 340x220. */
  public static final int PANEL_W = 340;
  public static final int PANEL_H = 220;
  public static final int ICON = 16;
  public static final int TREND_ICON = 10;
  public static final int SLOT_SIZE = 18;
  /** Bank buttons are 72x18. */
  public static final int BUTTON_W = 72;
  public static final int BUTTON_H = 18;
  /** Width of the left and right button caps. */
  private static final int BUTTON_CAP = 8;
  /** Texture x of the tileable button body. */
  private static final int BUTTON_MID_U = 20;
  /** Body tile width. */
  private static final int BUTTON_MID_W = 8;
  /** 65x16 tab: 8px caps on both sides around a tileable middle starting at x=9. */
  public static final int TAB_W = 65;
  public static final int TAB_H = 16;
  private static final int TAB_CAP = 8;
  private static final int TAB_MID_U = 9;
  private static final int TAB_MID_W = 54;
  /** 24x24 frame_* source with 8px corners and tiled 8px edges. */
  public static final int FRAME_TEX = 24;
  public static final int FRAME_CORNER = 8;
  /** Scrollbar track art is a strip 8x120. */
  public static final int SCROLL_W = 8;
  public static final int SCROLL_RAIL_H = 120;
  /** Height of the top and bottom caps of the scrollbar track. */
  public static final int SCROLL_RAIL_CAP = 8;
  public static final int SCROLL_THUMB_H = 24;

  // ------------------------------------------------------------------
  // Button / tab states
  // ------------------------------------------------------------------
  public static final int STATE_NORMAL = 0;
  public static final int STATE_HOVER = 1;
  public static final int STATE_PRESSED = 2;

  // ------------------------------------------------------------------
  // Palette (ARGB)
  // ------------------------------------------------------------------
  public static final int C_BACKDROP = 0x90000000;
  public static final int C_TEXT = 0xFFF1F6ED;
  public static final int C_TEXT_DIM = 0xFF8EA287;
  /** Inactive tab labels. */
  public static final int C_TEXT_TAB = 0xFFCBD5C4;
  public static final int C_GOLD = 0xFFFFD700;
  public static final int C_GOLD_MID = 0xFFB8860B;
  public static final int C_GOLD_LIGHT = 0xFFFFE9A8;
  public static final int C_GOLD_DARK = 0xFF5C4305;
  public static final int C_GREEN = 0xFF4F8B27;
  public static final int C_GREEN_LIGHT = 0xFF76C73B;
  public static final int C_GREEN_DARK = 0xFF294B13;
  public static final int C_PROFIT = 0xFF4ADE80;
  public static final int C_PROFIT_LIGHT = 0xFF86EFAC;
  public static final int C_TREND_UP = 0xFF8EF05F;
  public static final int C_RED = 0xFF9E2323;
  public static final int C_RED_LIGHT = 0xFFD84545;
  public static final int C_RED_DARK = 0xFF521010;
  public static final int C_TREND_DOWN = 0xFFEF4444;
  public static final int C_SCREEN = 0xFF0B1410;
  public static final int C_PANEL_DARK = 0xFF0E120D;
  public static final int C_SLOT = 0xFF090D08;
  public static final int C_SELECT = 0x8C16210F;
  public static final int C_HOVER = 0x26FFE9A8;
  /** 40% black wash over disabled controls. */
  public static final int C_DISABLED = 0x66000000;
  /** Buy mode overlay. */
  public static final int C_BUY_VEIL = 0x40FFD700;
  /** Sell mode overlay. */
  public static final int C_SELL_VEIL = 0x40D84545;
  // ------------------------------------------------------------------
  // Drawing primitives
  // ------------------------------------------------------------------

  /**
   * Draws the texel region starting at {@code (u, v)} with size {@code w x h} at {@code (x, y)}.
   * Always pass the real texture dimensions.
   */
  public static void blit(
      final GuiGraphicsExtractor gg,
      final Identifier id,
      final int x,
      final int y,
      final int u,
      final int v,
      final int w,
      final int h,
      final int texW,
      final int texH) {
    gg.blit(RenderPipelines.GUI_TEXTURED, id, x, y, u, v, w, h, texW, texH);
  }

  /** The full 340x220 panel art at (x, y). The caller owns centring. */
  public static void panel(final GuiGraphicsExtractor gg, final int x, final int y) {
    blit(gg, PANEL, x, y, 0, 0, PANEL_W, PANEL_H, PANEL_W, PANEL_H);
  }

  /** Tiled 96x96 chrome panel at any size (4 corners + tiled edges and fill). */
  public static void panel(final GuiGraphicsExtractor gg, final int x, final int y, final int w, final int h) {
    final int t = CHROME_CORNER;
    // Math.max(1, ...) below keeps the clipped blit at least 1px wide and high, so a zero or
    // negative size still draws one texel instead of a degenerate quad.
    if (w < 2 * t || h < 2 * t) {
      // Below two corner spans there is no mid band: clip the top-left corner instead of
      // tiling.
      blit(gg, PANEL_CHROME, x, y, 0, 0, Math.max(1, w), Math.max(1, h), CHROME_TEX, CHROME_TEX);
      return;
    }
    // Far corners start 8px before the texture edge (u = v = 88), so each corner keeps its own art
    // at any panel size.
    final int farU = CHROME_TEX - t;
    final int farV = CHROME_TEX - t;
    blit(gg, PANEL_CHROME, x, y, 0, 0, t, t, CHROME_TEX, CHROME_TEX);
    blit(gg, PANEL_CHROME, x + w - t, y, farU, 0, t, t, CHROME_TEX, CHROME_TEX);
    blit(gg, PANEL_CHROME, x, y + h - t, 0, farV, t, t, CHROME_TEX, CHROME_TEX);
    blit(gg, PANEL_CHROME, x + w - t, y + h - t, farU, farV, t, t, CHROME_TEX, CHROME_TEX);
    // Top and bottom edges are sampled from the 80px band between the corners and tiled in steps
    // of up to 80px. The last step clips instead of stretching: a 200px wide panel has a 184px
    // band, drawn as 80 + 80 + 24.
    for (int bx = 0; bx < w - 2 * t; bx += CHROME_MID) {
      final int bw = Math.min(CHROME_MID, w - 2 * t - bx);
      blit(gg, PANEL_CHROME, x + t + bx, y, t, 0, bw, t, CHROME_TEX, CHROME_TEX);
      blit(gg, PANEL_CHROME, x + t + bx, y + h - t, t, farV, bw, t, CHROME_TEX, CHROME_TEX);
    }
    for (int by = 0; by < h - 2 * t; by += CHROME_MID) {
      final int bh = Math.min(CHROME_MID, h - 2 * t - by);
      blit(gg, PANEL_CHROME, x, y + t + by, 0, t, t, bh, CHROME_TEX, CHROME_TEX);
      blit(gg, PANEL_CHROME, x + w - t, y + t + by, farU, t, t, bh, CHROME_TEX, CHROME_TEX);
    }
    // Fill: 80x80 tiles.
    for (int by = 0; by < h - 2 * t; by += CHROME_MID) {
      final int bh = Math.min(CHROME_MID, h - 2 * t - by);
      for (int bx = 0; bx < w - 2 * t; bx += CHROME_MID) {
        final int bw = Math.min(CHROME_MID, w - 2 * t - bx);
        blit(gg, PANEL_CHROME, x + t + bx, y + t + by, t, t, bw, bh, CHROME_TEX, CHROME_TEX);
      }
    }
  }

  /** Section backing: filled rect with a 1px edge drawn inside the rect. */
  public static void section(
      final GuiGraphicsExtractor gg,
      final int x,
      final int y,
      final int w,
      final int h,
      final int fill,
      final int edge) {
    // Zero or negative sizes draw nothing. Without this check, the 1px edge fills would be drawn
    // outside the rect.
    if (w <= 0 || h <= 0) {
      return;
    }
    // The fill is drawn first and the edges over it, all inside the rect. A 1px wide or high rect
    // comes out entirely edge colour.
    gg.fill(x, y, x + w, y + h, fill);
    gg.fill(x, y, x + w, y + 1, edge);
    gg.fill(x, y + h - 1, x + w, y + h, edge);
    gg.fill(x, y, x + 1, y + h, edge);
    gg.fill(x + w - 1, y, x + w, y + h, edge);
  }

  /** 1px horizontal rule. */
  public static void hLine(final GuiGraphicsExtractor gg, final int x, final int y, final int w, final int color) {
    gg.fill(x, y, x + w, y + 1, color);
  }

  /** Chip built from the button art, sampled from texture row 2 down, at any width and height. */
  public static void chip(
      final GuiGraphicsExtractor gg, final int state, final int x, final int y, final int w, final int h) {
    // Height is clamped to at least 1. Sampling starts at texture row 2, so a chip taller than
    // 16px reads past the bottom of the 18px button art.
    final int hh = Math.max(1, h);
    if (w < 2 * BUTTON_CAP) {
      blit(gg, buttonTexture(state), x, y, 0, 2, w, hh, BUTTON_W, BUTTON_H);
      return;
    }
    blit(gg, buttonTexture(state), x, y, 0, 2, BUTTON_CAP, hh, BUTTON_W, BUTTON_H);
    // Body cells are 8px wide and taken from u = 20; the right cap is taken from u = 64 (72 - 8).
    // For example, w = 30 gives caps of 8 + 8 and body cells of 8 + 6.
    for (int tx = 0; tx < w - 2 * BUTTON_CAP; tx += BUTTON_MID_W) {
      final int tw = Math.min(BUTTON_MID_W, w - 2 * BUTTON_CAP - tx);
      blit(gg, buttonTexture(state), x + BUTTON_CAP + tx, y, BUTTON_MID_U, 2, tw, hh, BUTTON_W, BUTTON_H);
    }
    blit(gg, buttonTexture(state), x + w - BUTTON_CAP, y, BUTTON_W - BUTTON_CAP, 2, BUTTON_CAP, hh, BUTTON_W, BUTTON_H);
  }

  /** 16x16 icon. */
  public static void icon(final GuiGraphicsExtractor gg, final Identifier id, final int x, final int y) {
    blit(gg, id, x, y, 0, 0, ICON, ICON, ICON, ICON);
  }

  /** 10x10 trend icon beside percent text. */
  public static void trend(final GuiGraphicsExtractor gg, final Identifier id, final int x, final int y) {
    blit(gg, id, x, y, 0, 0, TREND_ICON, TREND_ICON, TREND_ICON, TREND_ICON);
  }

  /** 18x18 slot plate. */
  public static void slot(final GuiGraphicsExtractor gg, final int x, final int y) {
    blit(gg, SLOT, x, y, 0, 0, SLOT_SIZE, SLOT_SIZE, SLOT_SIZE, SLOT_SIZE);
  }

  /**
   * 72x18 nine-slice button. Other widths keep the 8px caps and tile the body between them;
   * widths up to two caps are clipped.
   */
  public static void button(
      final GuiGraphicsExtractor gg, final int state, final int x, final int y, final int w, final int v, final int h) {
    final Identifier t = buttonTexture(state);
    // At exactly 72px the whole texture is drawn as-is, with no slicing.
    if (w == BUTTON_W) {
      blit(gg, t, x, y, 0, v, w, h, BUTTON_W, BUTTON_H);
    } else if (w <= BUTTON_CAP * 2) {
      blit(gg, t, x, y, 0, v, w, h, BUTTON_W, BUTTON_H);
    } else {
      blit(gg, t, x, y, 0, v, BUTTON_CAP, h, BUTTON_W, BUTTON_H);
      for (int tx = 0; tx < w - 2 * BUTTON_CAP; tx += BUTTON_MID_W) {
        final int tw = Math.min(BUTTON_MID_W, w - 2 * BUTTON_CAP - tx);
        blit(gg, t, x + BUTTON_CAP + tx, y, BUTTON_MID_U, v, tw, h, BUTTON_W, BUTTON_H);
      }
      blit(gg, t, x + w - BUTTON_CAP, y, BUTTON_W - BUTTON_CAP, v, BUTTON_CAP, h, BUTTON_W, BUTTON_H);
    }
  }

  public static void button(final GuiGraphicsExtractor gg, final int state, final int x, final int y, final int w) {
    // Full-height button sampled from texture row 0; compare chip, which starts at row 2.
    button(gg, state, x, y, w, 0, BUTTON_H);
  }

  /**
   * Any state other than hover or pressed, including values out of range, falls back to the normal
   * texture.
   */
  public static Identifier buttonTexture(final int state) {
    return switch (state) {
      case STATE_HOVER -> BUTTON_HOVER;
      case STATE_PRESSED -> BUTTON_PRESSED;
      default -> BUTTON_NORMAL;
    };
  }

  /** Disabled wash over a button/tab rect. */
  public static void disabled(final GuiGraphicsExtractor gg, final int x, final int y, final int w, final int h) {
    gg.fill(x, y, x + w, y + h, C_DISABLED);
  }

  /** 65x16 tab at (x, y). */
  public static void tab(final GuiGraphicsExtractor gg, final int x, final int y, final boolean active) {
    blit(gg, active ? TAB_ACTIVE : TAB_INACTIVE, x, y, 0, 0, TAB_W, TAB_H, TAB_W, TAB_H);
  }

  /** Tab at a width up to 65px: caps kept, middle tiled; very narrow widths are clipped. */
  public static void tab(
      final GuiGraphicsExtractor gg, final int x, final int y, final int w, final boolean active) {
    final Identifier t = active ? TAB_ACTIVE : TAB_INACTIVE;
    // Widths above 65 are clamped, so a tab never draws wider than its art.
    final int ww = Math.min(w, TAB_W);
    // At 65px the tab is drawn unsliced. At 16px or less there is no middle, so the left part is
    // clipped.
    if (ww >= TAB_W || ww <= TAB_CAP * 2) {
      blit(gg, t, x, y, 0, 0, ww, TAB_H, TAB_W, TAB_H);
      return;
    }
    blit(gg, t, x, y, 0, 0, TAB_CAP, TAB_H, TAB_W, TAB_H);
    // The middle band starts at u = 9, one texel past the 8px cap. With ww at most 64 and a 54px
    // cell, this loop runs only once.
    for (int tx = 0; tx < ww - 2 * TAB_CAP; tx += TAB_MID_W) {
      final int tw = Math.min(TAB_MID_W, ww - 2 * TAB_CAP - tx);
      blit(gg, t, x + TAB_CAP + tx, y, TAB_MID_U, 0, tw, TAB_H, TAB_W, TAB_H);
    }
    // The right cap is taken from u = 57 (65 - 8) and anchored to the clamped width.
    blit(gg, t, x + ww - TAB_CAP, y, TAB_W - TAB_CAP, 0, TAB_CAP, TAB_H, TAB_W, TAB_H);
  }

  /**
   * Frame nine-slice: corners anchored to both real edges, edges tiled in 8px cells. Frames
   * smaller than two corners are clipped.
   */
  public static void frame(
      final GuiGraphicsExtractor gg,
      final Identifier texture,
      final int x,
      final int y,
      final int frameW,
      final int frameH) {
    final int c = FRAME_CORNER;
    // Below 16px on either axis, the top-left of the 24px source is clipped. A zero or negative
    // size is passed straight through here, unlike panel.
    if (frameW < c * 2 || frameH < c * 2) {
      blit(gg, texture, x, y, 0, 0, frameW, frameH, FRAME_TEX, FRAME_TEX);
      return;
    }
    blit(gg, texture, x, y, 0, 0, c, c, FRAME_TEX, FRAME_TEX);
    blit(gg, texture, x + frameW - c, y, FRAME_TEX - c, 0, c, c, FRAME_TEX, FRAME_TEX);
    blit(gg, texture, x, y + frameH - c, 0, FRAME_TEX - c, c, c, FRAME_TEX, FRAME_TEX);
    blit(gg, texture, x + frameW - c, y + frameH - c, FRAME_TEX - c, FRAME_TEX - c, c, c, FRAME_TEX, FRAME_TEX);
    // The 8px edges come from the single middle cell at u or v = 8 and repeat every 8px; the last
    // cell clips.
    tileX(gg, texture, c, 0, x + c, y, frameW - 2 * c, c, FRAME_TEX);
    tileX(gg, texture, c, FRAME_TEX - c, x + c, y + frameH - c, frameW - 2 * c, c, FRAME_TEX);
    tileY(gg, texture, 0, c, x, y + c, c, frameH - 2 * c, FRAME_TEX);
    tileY(gg, texture, FRAME_TEX - c, c, x + frameW - c, y + c, c, frameH - 2 * c, FRAME_TEX);
  }

  /** Explicit horizontal cells; the final partial span clips instead of scaling the source cell. */
  private static void tileX(
      final GuiGraphicsExtractor gg,
      final Identifier texture,
      final int u,
      final int v,
      final int x,
      final int y,
      final int span,
      final int cell,
      final int texSize) {
    for (int dx = 0; dx < span; dx += cell) {
      final int tw = Math.min(cell, span - dx);
      blit(gg, texture, x + dx, y, u, v, tw, cell, texSize, texSize);
    }
  }

  /** Vertical counterpart. */
  private static void tileY(
      final GuiGraphicsExtractor gg,
      final Identifier texture,
      final int u,
      final int v,
      final int x,
      final int y,
      final int cell,
      final int span,
      final int texSize) {
    for (int dy = 0; dy < span; dy += cell) {
      final int th = Math.min(cell, span - dy);
      blit(gg, texture, x, y + dy, u, v, cell, th, texSize, texSize);
    }
  }

  /**
   * Vertical scrollbar track: 8px top and bottom caps with the middle of the strip tiled
   * between them.
   *
   * @param height total track height
   */
  public static void scrollRail(final GuiGraphicsExtractor gg, final int x, final int y, final int height) {
    final int cap = SCROLL_RAIL_CAP;
    // At or below 2 caps there is no middle: draw the top of the strip clipped.
    if (height <= 2 * cap) {
      blit(gg, SCROLLBAR, x, y, 0, 0, SCROLL_W, height, SCROLL_W, SCROLL_RAIL_H);
      return;
    }
    blit(gg, SCROLLBAR, x, y, 0, 0, SCROLL_W, cap, SCROLL_W, SCROLL_RAIL_H);
    final int middle = height - 2 * cap;
    // The middle tile is 104px (120 - 16), taken from v = 8. For example, a track 250px tall has a
    // 234px middle, drawn as 104 + 104 + 26.
    final int tile = SCROLL_RAIL_H - 2 * cap;
    for (int dy = 0; dy < middle; dy += tile) {
      final int ty = Math.min(tile, middle - dy);
      blit(gg, SCROLLBAR, x, y + cap + dy, 0, cap, SCROLL_W, ty, SCROLL_W, SCROLL_RAIL_H);
    }
    // The bottom cap is read from v = 112 and anchored to the real bottom edge.
    blit(gg, SCROLLBAR, x, y + height - cap, 0, SCROLL_RAIL_H - cap, SCROLL_W, cap, SCROLL_W, SCROLL_RAIL_H);
  }

  /** 8x24 scroll thumb, natural size. */
  public static void scrollThumb(final GuiGraphicsExtractor gg, final int x, final int y) {
    blit(gg, SCROLLBAR_THUMB, x, y, 0, 0, SCROLL_W, SCROLL_THUMB_H, SCROLL_W, SCROLL_THUMB_H);
  }

  /** Draws UI text; null draws as empty. */
  public static void text(
      final GuiGraphicsExtractor gg, final Font font, final String s, final int x, final int y, final int color) {
    gg.text(font, s == null ? "" : s, x, y, color);
  }

  /** Right-aligned text ending at {@code rightX}. */
  public static void textRight(
      final GuiGraphicsExtractor gg, final Font font, final String s, final int rightX, final int y, final int color) {
    final String v = s == null ? "" : s;
    // The width is measured on the same null-replaced string that gets drawn, so null lands at
    // rightX with no text.
    gg.text(font, v, rightX - font.width(v), y, color);
  }

  /** Horizontally centred text. */
  public static void textCenter(
      final GuiGraphicsExtractor gg, final Font font, final String s, final int centerX, final int y, final int color) {
    gg.centeredText(font, s == null ? "" : s, centerX, y, color);
  }

  /** Truncates text to {@code maxWidth} with an ellipsis, finding the longest prefix by binary search. */
  public static String trim(final Font font, final String s, final int maxWidth) {
    if (s == null) {
      return "";
    }
    // Text that already fits is returned unchanged without an ellipsis, so the search only runs on
    // text that overflows.
    if (font.width(s) <= maxWidth) {
      return s;
    }
    final String ellipsis = "\u2026";
    // Room left for the prefix once the ellipsis is reserved; at zero or less no character fits
    // beside it.
    final int budget = maxWidth - font.width(ellipsis);
    if (budget <= 0) {
      return ellipsis;
    }
    int lo = 0;
    int hi = s.length();
    while (lo < hi) {
      // Upper midpoint so that lo = mid always moves forward; with (lo + hi) / 2 a two-element
      // range where the check passes would loop forever. The loop keeps the invariant that the
      // prefix of length lo fits the budget.
      final int mid = (lo + hi + 1) / 2;
      if (font.width(s.substring(0, mid)) <= budget) {
        lo = mid;
      } else {
        // The prefix of length mid is too wide, so no longer prefix can fit either; this relies on
        // width never shrinking as characters are added.
        hi = mid - 1;
      }
    }
    // lo may be 0 when even the first character is wider than the budget; the result is then the
    // ellipsis alone.
    return s.substring(0, lo) + ellipsis;
  }

  // ------------------------------------------------------------------
  // Credits formatting (German: '.' thousands, ',' decimals)
  // ------------------------------------------------------------------

  /** "1.234,56" for balances; shorter forms for tight rows via {@link #compact(double)}. */
  public static String credits(final double amount) {
    // Locale.GERMANY puts '.' between thousands and ',' before the decimals, for example 1234.5 ->
    // "1.234,50". Rounding is done by the formatter, not by truncation.
    return String.format(Locale.GERMANY, "%,.2f", amount);
  }

  /** Compact credits: no decimals from an absolute value of 1000 on, two decimals below. */
  public static String compact(final double amount) {
    // The cutoff is on the absolute value, so -1500 also loses its decimals: "-1.500". 999.996
    // stays on the two-decimal branch but rounds to "1.000,00".
    return Math.abs(amount) >= 1000.0
        ? String.format(Locale.GERMANY, "%,.0f", amount)
        : String.format(Locale.GERMANY, "%,.2f", amount);
  }

  /** "+1,37 %" / "-0,42 %". */
  public static String percent(final double pct) {
    // Zero, and a negative zero, count as gains and show "+0,00 %". NaN fails the test and shows
    // "-NaN %"-style text from the formatter.
    final String sign = pct >= 0 ? "+" : "-";
    // The magnitude is formatted without grouping. "%%" is a literal percent sign, written after a
    // space as in "+1,37 %".
    return String.format(Locale.GERMANY, "%s%.2f %%", sign, Math.abs(pct));
  }

  private GuiArt() {}
}
