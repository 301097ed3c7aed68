package de.selsarex.bencraft.dogs.item;

import de.selsarex.bencraft.dogs.service.DogManager;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/**
 * Hunderegister-Buch – öffnet das Register; ein Klick auf den eigenen Wolf nimmt ihn auf.
 */
public class DogRegisterItem extends Item {

	public DogRegisterItem(Item.Properties eigenschaften) {
		super(eigenschaften);
	}

	@Override
	public InteractionResult use(Level welt, Player spieler, InteractionHand hand) {
		// Ein Klick auf einen Wolf nimmt ihn über den Wolf-Rückruf auf; dann öffnet hier nichts ein zweites Mal.
		if (!welt.isClientSide() && !DogWhistleItem.zieltAufWolf(spieler)) {
			DogManager.openUi(spieler);
		}
		// SUCCESS is returned on both sides, even when nothing opened, so the click is always
		// consumed.
		return InteractionResult.SUCCESS;
	}
}
