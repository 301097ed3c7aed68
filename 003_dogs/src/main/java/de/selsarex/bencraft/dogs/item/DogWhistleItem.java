package de.selsarex.bencraft.dogs.item;

import de.selsarex.bencraft.dogs.service.DogManager;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Hundepfeife – ruft den Buddy von überall her.
 */
public class DogWhistleItem extends Item {

	/** Reichweite, in der ein Klick einen Wolf trifft. */
	private static final double REICHWEITE = 3.0;

	public DogWhistleItem(Item.Properties eigenschaften) {
		super(eigenschaften);
	}

	@Override
	public InteractionResult use(Level welt, Player spieler, InteractionHand hand) {
		// Ein Klick auf einen Wolf wird schon vom Wolf-Rückruf behandelt; so pfeift ein Klick nie zweimal.
		if (!welt.isClientSide() && !zieltAufWolf(spieler)) {
			DogManager.whistle(spieler, spieler.getItemInHand(hand));
		}
		return InteractionResult.SUCCESS;
	}

	/** Zeigt der Spieler in Reichweite auf einen Wolf? */
	static boolean zieltAufWolf(Player spieler) {
		Vec3 auge = spieler.getEyePosition();
		Vec3 ende = auge.add(spieler.getLookAngle().scale(REICHWEITE));
		// The box spans eye to the end of the 3-block look ray, grown by 1 so wolves beside the
		// ray are candidates. clip below keeps only those the ray crosses.
		AABB suche = new AABB(auge.x, auge.y, auge.z, ende.x, ende.y, ende.z).inflate(1.0);
		for (Wolf wolf : spieler.level().getEntitiesOfClass(Wolf.class, suche)) {
			// Clipping against the segment ignores a wolf behind the 3-block reach.
			if (wolf.getBoundingBox().clip(auge, ende).isPresent()) return true;
		}
		return false;
	}
}
