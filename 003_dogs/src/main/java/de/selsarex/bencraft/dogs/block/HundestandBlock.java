package de.selsarex.bencraft.dogs.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Hundestand – ein schlichter Block ohne eigenes Verhalten.
 */
public class HundestandBlock extends Block {

	/**
	 * No custom state or shapes; all behaviour comes from the passed properties.
	 */
	public HundestandBlock(BlockBehaviour.Properties eigenschaften) {
		super(eigenschaften);
	}
}
