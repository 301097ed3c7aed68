/*
 * Common entry point. It registers the item, then the menu type, then the commands, and logs
 * whether Wolf carries the saddlebag accessor interface at runtime.
 */
package com.cyleto.dogsaddlebag;

import com.cyleto.dogsaddlebag.command.DogSaddlebagCommands;
import com.cyleto.dogsaddlebag.screen.DogSaddlebagScreenHandlers;

import net.fabricmc.api.ModInitializer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.wolf.Wolf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DogSaddlebagMod implements ModInitializer {
	public static final String MOD_ID = "dogsaddlebag";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {
		DogSaddlebagItems.init();
		DogSaddlebagScreenHandlers.init();
		DogSaddlebagCommands.init();
		LOGGER.info("Wolf Saddle-Bag loaded (Fabric)");
		// Prints true only when the Wolf class implements DogSaddlebagWolfAccess at runtime.
		LOGGER.info("Wolf mixin applied: {}", DogSaddlebagWolfAccess.class.isAssignableFrom(Wolf.class));
	}

	/**
	 * Builds identifiers in the mod namespace, e.g. id("dog_saddlebag") gives
	 * dogsaddlebag:dog_saddlebag.
	 */
	public static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath(MOD_ID, path);
	}
}
