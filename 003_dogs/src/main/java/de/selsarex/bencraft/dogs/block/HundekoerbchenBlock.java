package de.selsarex.bencraft.dogs.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Hundekörbchen – ein flacher Korb, in den sich ein Hund setzen kann.
 * Die Farbe steckt nur in der Kennung; der Block selbst kennt sie nicht.
 */
public class HundekoerbchenBlock extends Block {

	// Kissen als Boden, ringsum ein niedriger Rand.
	private static final VoxelShape UMRISS = Shapes.or(
			Block.box(0, 0, 0, 16, 2, 16),
			Block.box(0, 2, 0, 16, 6, 2),
			Block.box(0, 2, 14, 16, 6, 16),
			Block.box(0, 2, 2, 2, 6, 14),
			Block.box(14, 2, 2, 16, 6, 14));

	// Kollision nur mit dem Kissen: der Hund läuft bis zur Mitte und sitzt darin.
	private static final VoxelShape KOLLISION = Block.box(0, 0, 0, 16, 2, 16);

	public HundekoerbchenBlock(BlockBehaviour.Properties eigenschaften) {
		super(eigenschaften);
	}

	/**
	 * The full outline with its rim is what players aim at and see highlighted. Blocking movement
	 * is left to getCollisionShape.
	 */
	@Override
	protected VoxelShape getShape(BlockState zustand, BlockGetter welt,
			BlockPos pos, CollisionContext ctx) {
		return UMRISS;
	}

	/**
	 * Only the 2-pixel cushion blocks movement, so the rim up to 6 pixels never stops an entity
	 * walking in.
	 */
	@Override
	protected VoxelShape getCollisionShape(BlockState zustand, BlockGetter welt,
			BlockPos pos, CollisionContext ctx) {
		return KOLLISION;
	}
}
