/*
 * Draws a small panel of heart sprites above a wolf's head. It shows only while Shift is held, the
 * crosshair is on a wolf within five blocks, and no screen is open. render projects the head point
 * to GUI coordinates, sizes the panel from max health, and clamps it inside the screen. It then
 * draws the panel, the hearts and the title in that order, so the hearts and text sit on top of
 * the fill.
 */
package com.cyleto.dogsaddlebag.client.hud;

import com.cyleto.dogsaddlebag.DogSaddlebagMod;

import java.lang.reflect.Field;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class WolfHoverHeartsHud {
	private static final Identifier HUD_LAYER_ID = Identifier.fromNamespaceAndPath(DogSaddlebagMod.MOD_ID, "wolf_hover_hearts");
	private static final Identifier HEART_CONTAINER_TEXTURE = Identifier.withDefaultNamespace("hud/heart/container");
	private static final Identifier HEART_FULL_TEXTURE = Identifier.withDefaultNamespace("hud/heart/full");
	private static final Identifier HEART_HALF_TEXTURE = Identifier.withDefaultNamespace("hud/heart/half");
	private static final int HEART_SIZE = 9;
	/**
	 * Spacing is one less than the sprite size, so neighbouring hearts overlap by one pixel.
	 */
	private static final int HEART_SPACING = 8;
	private static final int HEARTS_PER_ROW = 10;
	private static final int HEART_ROW_SPACING = 1;
	private static final int PANEL_PADDING_X = 2;
	private static final int TITLE_Y = 2;
	/**
	 * The heart rows start 12 px below the panel top, which is 10 px under the title.
	 */
	private static final int HEARTS_START_Y = TITLE_Y + 10;

	private WolfHoverHeartsHud() {
	}

	public static void initialize() {
	}

	private static boolean hasScreenOpen(Minecraft client) {
		// Checks every field on Minecraft whose type is a Screen, not only the current one. Any
		// non-null field counts as an open screen, and any reflection failure counts as none.
		try {
			for (Field field : Minecraft.class.getDeclaredFields()) {
				if (Screen.class.isAssignableFrom(field.getType())) {
					field.setAccessible(true);
					if (field.get(client) != null) return true;
				}
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The HUD callback attached in DogSaddlebagClient, run each frame. It returns early for each
	 * failed condition before doing any projection work.
	 */
	public static void render(GuiGraphicsExtractor context, DeltaTracker tickCounter) {
		Minecraft client = Minecraft.getInstance();

		if (client.player == null || client.level == null || hasScreenOpen(client)) {
			return;
		}

		// Require Shift to see the hearts
		if (!client.options.keyShift.isDown()) {
			return;
		}

		// Check if looking at a Wolf using vanilla HitResult
		if (!(client.hitResult instanceof EntityHitResult entityHitResult)) {
			return;
		}
		if (!(entityHitResult.getEntity() instanceof Wolf wolf)) {
			return;
		}

		// Range check (5 blocks)
		if (client.player.distanceToSqr(wolf) > 25.0) {
			return;
		}

		float tickProgress = tickCounter.getGameTimeDeltaPartialTick(false);
		Vec3 wolfPos = wolf.getPosition(tickProgress);
		// The anchor point sits 0.35 blocks above the top of the wolf's bounding box, using the
		// interpolated position.
		Vec3 headPos = wolfPos.add(0, wolf.getBbHeight() + 0.35, 0);

		int maxHearts = getMaxHearts(wolf.getMaxHealth());
		PanelSize panelSize = createPanelSize(maxHearts);
		int screenWidth = context.guiWidth();
		int screenHeight = context.guiHeight();

		// Project the head position to normalized screen coordinates
		Vec3 projected = client.gameRenderer.projectPointToScreen(headPos);
		boolean projectedValid = Double.isFinite(projected.x) && Double.isFinite(projected.y);

		// Maps normalized -1..1 coordinates to pixels, with y flipped because GUI y grows
		// downward. For example, x 0.5 on a 400-wide screen gives 300. A non-finite projection
		// falls back to screen centre and 20 px above the middle.
		int centerX = projectedValid ? (int) ((projected.x * 0.5 + 0.5) * screenWidth) : screenWidth / 2;
		int headY = projectedValid ? (int) ((-projected.y * 0.5 + 0.5) * screenHeight) : (screenHeight / 2 - 20);

		// Keeps a 2 px margin from each edge. Math.max stops the upper bound from dropping below
		// the lower one when the panel is wider than the screen, which pins the panel at 2.
		int panelX = Mth.clamp(centerX - (panelSize.width() / 2), PANEL_PADDING_X, Math.max(PANEL_PADDING_X, screenWidth - panelSize.width() - PANEL_PADDING_X));
		// The panel's bottom sits 8 px above the head point. The horizontal padding constant is
		// reused as the vertical margin.
		int panelY = Mth.clamp(headY - panelSize.height() - 8, PANEL_PADDING_X, Math.max(PANEL_PADDING_X, screenHeight - panelSize.height() - PANEL_PADDING_X));

		drawPanel(context, panelX, panelY, panelSize.width(), panelSize.height());
		drawWolfHearts(context, wolf.getHealth(), maxHearts, panelX, panelY);
		context.text(
			client.font,
			Component.literal("Wolf Health"),
			panelX + PANEL_PADDING_X,
			panelY + TITLE_Y,
			0xFFD7D7D7,
			false
		);
	}

	private static void drawPanel(GuiGraphicsExtractor context, int panelLeft, int panelTop, int panelWidth, int panelHeight) {
		int panelRight = panelLeft + panelWidth;
		int panelBottom = panelTop + panelHeight;
		int borderOuter = 0xFF8A8A8A;
		int borderInner = 0xFF5F5F5F;
		int fill = 0xB01A1A1A;

		// The fill goes first, then a 1 px outer border on all four sides, then a darker inner
		// border one pixel inside it.
		context.fill(panelLeft, panelTop, panelRight, panelBottom, fill);
		context.fill(panelLeft, panelTop, panelRight, panelTop + 1, borderOuter);
		context.fill(panelLeft, panelBottom - 1, panelRight, panelBottom, borderOuter);
		context.fill(panelLeft, panelTop, panelLeft + 1, panelBottom, borderOuter);
		context.fill(panelRight - 1, panelTop, panelRight, panelBottom, borderOuter);
		context.fill(panelLeft + 1, panelTop + 1, panelRight - 1, panelTop + 2, borderInner);
		context.fill(panelLeft + 1, panelBottom - 2, panelRight - 1, panelBottom - 1, borderInner);
		context.fill(panelLeft + 1, panelTop + 1, panelLeft + 2, panelBottom - 1, borderInner);
		context.fill(panelRight - 2, panelTop + 1, panelRight - 1, panelBottom - 1, borderInner);
	}

	private static void drawWolfHearts(GuiGraphicsExtractor context, float health, int maxHearts, int panelX, int panelY) {
		// Two health make one heart, and negative health counts as 0. With health 7 this gives
		// 3.5: hearts 1 to 3 are full, heart 4 is half (3.5 >= 3.5), and the rest are empty
		// containers.
		float currentHearts = Math.max(0.0F, health) / 2.0F;

		for (int i = 0; i < maxHearts; i++) {
			// Wraps after 10 hearts. Each new row moves down 10 px (9 + 1).
			int row = i / HEARTS_PER_ROW;
			int column = i % HEARTS_PER_ROW;
			int x = panelX + PANEL_PADDING_X + (column * HEART_SPACING);
			int y = panelY + HEARTS_START_Y + (row * (HEART_SIZE + HEART_ROW_SPACING));

			// Every slot gets a container first, so empty hearts still show an outline.
			context.blitSprite(RenderPipelines.GUI_TEXTURED, HEART_CONTAINER_TEXTURE, x, y, HEART_SIZE, HEART_SIZE);

			float heartNumber = i + 1.0F;
			if (currentHearts >= heartNumber) {
				context.blitSprite(RenderPipelines.GUI_TEXTURED, HEART_FULL_TEXTURE, x, y, HEART_SIZE, HEART_SIZE);
			} else if (currentHearts >= heartNumber - 0.5F) {
				context.blitSprite(RenderPipelines.GUI_TEXTURED, HEART_HALF_TEXTURE, x, y, HEART_SIZE, HEART_SIZE);
			}
		}
	}

	private static int getMaxHearts(float maxHealth) {
		// Max health below 1 is treated as 1. The ceiling gives odd values an extra heart: 20
		// gives 10, 7 gives 4.
		float maxHealthSafe = Math.max(1.0F, maxHealth);
		return Math.max(1, (int) Math.ceil(maxHealthSafe / 2.0F));
	}

	private static PanelSize createPanelSize(int maxHearts) {
		int heartsInRow = Math.min(HEARTS_PER_ROW, maxHearts);
		// For 14 hearts: 10 per row and 2 rows, so the hearts are 9*8+9 = 81 wide and 2*9+1 = 19
		// tall. The panel is max(54, 85) = 85 wide and 12+19+2 = 33 tall.
		int rows = Math.max(1, (int) Math.ceil(maxHearts / (float) HEARTS_PER_ROW));
		int heartsWidth = (heartsInRow - 1) * HEART_SPACING + HEART_SIZE;
		int heartsHeight = rows * HEART_SIZE + (rows - 1) * HEART_ROW_SPACING;
		// The panel is never narrower than 54 px, whatever the heart count.
		int width = Math.max(54, heartsWidth + PANEL_PADDING_X * 2);
		int height = HEARTS_START_Y + heartsHeight + PANEL_PADDING_X;
		return new PanelSize(width, height);
	}

	private record PanelSize(int width, int height) {
	}
}
