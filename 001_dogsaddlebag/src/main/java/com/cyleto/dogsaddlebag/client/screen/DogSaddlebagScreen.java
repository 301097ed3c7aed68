/*
 * Shows the wolf saddlebag menu using the vanilla horse container art: the horse background, the
 * chest-slot grid sprite and two single slot sprites. The storage grid is shaded while the menu
 * reports no saddlebag. The wolf is found in the client level by the entity id the menu carries
 * and is drawn following the cursor. The mouse position is stored in fields during
 * extractRenderState, before the superclass call, so the background draw can use it.
 */
package com.cyleto.dogsaddlebag.client.screen;

import com.cyleto.dogsaddlebag.screen.DogSaddlebagScreenHandler;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.Nullable;

public final class DogSaddlebagScreen extends AbstractContainerScreen<DogSaddlebagScreenHandler> {
    /**
     * The top-left 176×166 area of this 256×256 sheet is drawn as the background.
     */
    private static final Identifier TEXTURE =
        Identifier.withDefaultNamespace("textures/gui/container/horse.png");
    private static final Identifier SLOT_TEXTURE =
        Identifier.withDefaultNamespace("container/slot");
    private static final Identifier CHEST_SLOTS_TEXTURE =
        Identifier.withDefaultNamespace("container/horse/chest_slots");

    /**
     * These hold the latest cursor position, because extractBackground draws the wolf from these
     * fields.
     */
    private float mouseX;
    private float mouseY;

    public DogSaddlebagScreen(DogSaddlebagScreenHandler handler, Inventory inventory, Component title) {
        super(handler, inventory, title, 176, 166);
        // 166 - 94 = 72, which places the inventory label just above the player inventory rows.
        this.inventoryLabelY = this.imageHeight - 94;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        // The fields are set before the superclass call, so any draw later in the same frame reads
        // this frame's cursor.
        super.extractRenderState(context, mouseX, mouseY, delta);
    }

    public void extractBackground(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        int x = this.leftPos;
        int y = this.topPos;
        context.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, x, y, 0.0F, 0.0F, this.imageWidth, this.imageHeight, 256, 256);
        // A 72×54 region of the 90×54 sprite drawn at (70,17) gives 4 columns × 3 rows of 18-pixel
        // slots.
        context.blitSprite(RenderPipelines.GUI_TEXTURED, CHEST_SLOTS_TEXTURE, 90, 54, 0, 0, x + 70, y + 17, 72, 54);
        // Single slot frames at (7,17) and (147,35), both 18×18.
        context.blitSprite(RenderPipelines.GUI_TEXTURED, SLOT_TEXTURE, x + 7, y + 17, 18, 18);
        context.blitSprite(RenderPipelines.GUI_TEXTURED, SLOT_TEXTURE, x + 147, y + 35, 18, 18);
        // Draws a one-pixel-wide opaque grey line at x 143 from y 17 to 71, matching the grid's
        // height and separating it from the slot on the right.
        context.fill(x + 143, y + 17, x + 144, y + 71, 0xFF8A8A8A);
        // Dim the storage slots while no saddlebag is equipped.
        if (!this.menu.hasSaddlebag()) {
            // Alpha 0xAA (about 67%) darkens exactly the 72×54 grid area drawn above.
            context.fill(x + 70, y + 17, x + 70 + 72, y + 17 + 54, 0xAA222222);
        }

        Wolf wolf = getWolfEntity();
        if (wolf != null) {
            // The wolf is drawn inside the 60×60 box from (17,14) to (77,74) at scale 33, with a
            // 0.0625 vertical offset.
            InventoryScreen.extractEntityInInventoryFollowsMouse(
                context,
                x + 17,
                y + 14,
                x + 77,
                y + 74,
                33,
                0.0625F,
                this.mouseX,
                this.mouseY,
                wolf
            );
        }
    }

    protected void extractLabels(GuiGraphicsExtractor context, int mouseX, int mouseY) {
        // Coordinates are relative to the screen's origin; 0xFF404040 is opaque dark grey, drawn
        // without a shadow.
        context.text(this.font, Component.translatable("screen.dogsaddlebag.storage"), 84, 8, 0xFF404040, false);
        context.text(this.font, Component.translatable("screen.dogsaddlebag.saddlebag"), 140, 8, 0xFF404040, false);
    }

    @Nullable
    private Wolf getWolfEntity() {
        // Returns null when there is no client or level, when the id matches no entity, or when
        // the entity is not a Wolf, and the caller then skips the entity preview.
        if (this.minecraft == null || this.minecraft.level == null) {
            return null;
        }
        Entity entity = this.minecraft.level.getEntity(this.menu.getWolfEntityId());
        return entity instanceof Wolf wolf ? wolf : null;
    }
}
