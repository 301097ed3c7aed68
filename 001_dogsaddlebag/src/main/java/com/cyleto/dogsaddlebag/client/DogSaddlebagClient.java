/*
 * Client startup. It attaches the wolf health HUD before the chat layer, then registers the screen
 * factory for the saddlebag menu type. If direct registration throws, it retries through
 * reflection with a dynamic proxy. Each stage catches and logs its own exceptions, so a failure in
 * one never stops the client from loading.
 */
package com.cyleto.dogsaddlebag.client;

import com.cyleto.dogsaddlebag.DogSaddlebagMod;
import com.cyleto.dogsaddlebag.client.hud.WolfHoverHeartsHud;
import com.cyleto.dogsaddlebag.client.screen.DogSaddlebagScreen;
import com.cyleto.dogsaddlebag.screen.DogSaddlebagScreenHandler;
import com.cyleto.dogsaddlebag.screen.DogSaddlebagScreenHandlers;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;

public final class DogSaddlebagClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		DogSaddlebagMod.LOGGER.info("DogSaddlebag client setup started");

		// Register health HUD
		try {
			// The HUD is layered just below chat, and its id matches the layer id used by
			// WolfHoverHeartsHud.
			HudElementRegistry.attachElementBefore(
					VanillaHudElements.CHAT,
					Identifier.fromNamespaceAndPath(DogSaddlebagMod.MOD_ID, "wolf_hover_hearts"),
					WolfHoverHeartsHud::render);
			DogSaddlebagMod.LOGGER.info("WolfHoverHeartsHud HUD element registered successfully.");
		} catch (Exception e) {
			DogSaddlebagMod.LOGGER.error("Failed to register WolfHoverHeartsHud!", e);
		}

		// Without a menu type no screen can be bound. The HUD attached above stays registered
		// anyway.
		if (DogSaddlebagScreenHandlers.DOG_SADDLEBAG == null) {
			DogSaddlebagMod.LOGGER.error("DOG_SADDLEBAG MenuType is null! Screen will not be registered.");
			return;
		}

		try {
			MenuScreens.register(DogSaddlebagScreenHandlers.DOG_SADDLEBAG, DogSaddlebagScreen::new);
			DogSaddlebagMod.LOGGER.info("DogSaddlebagScreen registered directly.");
		} catch (Exception e) {
			DogSaddlebagMod.LOGGER.warn("Direct register failed, trying reflection: {}", e.getMessage());
			
			try {
				// Find the nested interface
				Class<?> screenConstructorClass = null;
				// Takes the first nested interface that MenuScreens declares and treats it as the
				// screen constructor type.
				for (Class<?> inner : MenuScreens.class.getDeclaredClasses()) {
					if (inner.isInterface()) {
						screenConstructorClass = inner;
						break;
					}
				}
				
				if (screenConstructorClass != null) {
					// The proxy implements that interface, so the reflective register call accepts
					// it as a factory.
					Object proxy = Proxy.newProxyInstance(
							screenConstructorClass.getClassLoader(),
							new Class<?>[]{screenConstructorClass},
							(proxyObj, method, args) -> {
								// Calls named create, apply or get build the screen from the first
								// three arguments. Every other method returns null.
								String name = method.getName();
								if (name.equals("create") || name.equals("apply") || name.equals("get")) {
									return new DogSaddlebagScreen(
											(DogSaddlebagScreenHandler) args[0],
											(Inventory) args[1],
											(Component) args[2]);
								}
								return null;
							});
					
					Method registerMethod = null;
					// Matches a two-argument register method whose first parameter type is exactly
					// MenuType.
					for (Method m : MenuScreens.class.getDeclaredMethods()) {
						if (m.getName().equals("register") && m.getParameterCount() == 2 &&
							m.getParameterTypes()[0] == MenuType.class) {
							registerMethod = m;
							break;
						}
					}
					
					// If no method matches, registration ends here with no log line.
					if (registerMethod != null) {
						// setAccessible lets the call succeed even when the method is not public.
						registerMethod.setAccessible(true);
						registerMethod.invoke(null, DogSaddlebagScreenHandlers.DOG_SADDLEBAG, proxy);
						DogSaddlebagMod.LOGGER.info("DogSaddlebagScreen registered via reflection proxy.");
					}
				}
			} catch (Exception ex) {
				DogSaddlebagMod.LOGGER.error("Failed to register screen via reflection!", ex);
			}
		}
	}
}
