/*
 * Registers the saddlebag item once at startup and adds it to the tools tab, right after the
 * vanilla saddle, and to the search tab. isDogSaddlebag then tests stacks against that registered
 * instance.
 */
package com.cyleto.dogsaddlebag;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class DogSaddlebagItems {
	/**
	 * Stays null until init runs, so isDogSaddlebag must not be called before that.
	 */
	public static Item DOG_SADDLEBAG;

	private DogSaddlebagItems() {
	}

	public static void init() {
		final ResourceKey<Item> saddlebagKey = ResourceKey.create(Registries.ITEM, DogSaddlebagMod.id("dog_saddlebag"));
		// The key is also passed to setId, so the item's properties carry the same registry key it
		// is registered under. stacksTo(1) keeps each bag in its own slot.
		DOG_SADDLEBAG = Registry.register(
				BuiltInRegistries.ITEM,
				saddlebagKey,
				new Item(new Item.Properties().stacksTo(1).setId(saddlebagKey))
		);
		CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.TOOLS_AND_UTILITIES)
				.register(output -> output.insertAfter(Items.SADDLE, DOG_SADDLEBAG));
		CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.SEARCH)
				.register(output -> output.accept(DOG_SADDLEBAG));
		DogSaddlebagMod.LOGGER.info("Registered dog_saddlebag item to creative tabs.");
	}

	public static boolean isDogSaddlebag(ItemStack stack) {
		// A null stack gives false instead of throwing.
		return stack != null && stack.is(DOG_SADDLEBAG);
	}
}
