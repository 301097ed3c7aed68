/*
 * Adds per-wolf item data to each wolf render state: a mouth stack and a saddlebag stack, each
 * paired with an ItemStackRenderState, read and written through DogSaddlebagWolfRenderStateAccess.
 * The renderer mixin fills these fields during state extraction, and the feature layers read them
 * when drawing.
 */
package com.cyleto.dogsaddlebag.mixin.client;

import com.cyleto.dogsaddlebag.client.DogSaddlebagWolfRenderStateAccess;

import net.minecraft.client.renderer.entity.state.WolfRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(WolfRenderState.class)
public class WolfEntityRenderStateMixin implements DogSaddlebagWolfRenderStateAccess {
    @Unique
    private final ItemStackRenderState dogsaddlebag$mouthItemState = new ItemStackRenderState();

    @Unique
    private ItemStack dogsaddlebag$mouthItemStack = ItemStack.EMPTY;

    @Unique
    private final ItemStackRenderState dogsaddlebag$saddlebagItemState = new ItemStackRenderState();

    @Unique
    private ItemStack dogsaddlebag$saddlebagItemStack = ItemStack.EMPTY;

    @Override
    public ItemStackRenderState dogsaddlebag$getMouthItemState() {
        return dogsaddlebag$mouthItemState;
    }

    @Override
    public ItemStack dogsaddlebag$getMouthItemStack() {
        return dogsaddlebag$mouthItemStack;
    }

    @Override
    public void dogsaddlebag$setMouthItemStack(ItemStack stack) {
        // Stores a copy, so later changes to the passed stack do not alter what is drawn.
        dogsaddlebag$mouthItemStack = stack.copy();
    }

    @Override
    public ItemStackRenderState dogsaddlebag$getSaddlebagItemState() {
        return dogsaddlebag$saddlebagItemState;
    }

    @Override
    public ItemStack dogsaddlebag$getSaddlebagItemStack() {
        return dogsaddlebag$saddlebagItemStack;
    }

    @Override
    public void dogsaddlebag$setSaddlebagItemStack(ItemStack stack) {
        dogsaddlebag$saddlebagItemStack = stack.copy();
    }
}
