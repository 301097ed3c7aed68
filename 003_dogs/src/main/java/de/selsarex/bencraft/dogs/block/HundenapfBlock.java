/*
 * Keeps up to four food portions in a bowl: the count lives in the block state property FUELLUNG,
 * and the food sort lives in NapfStore, keyed by dimension and block coordinates. useItemOn is
 * where players interact with it. On the client it only decides whether the bowl handles the
 * click. On the server it adds a portion, takes one out when the player sneaks with an empty hand,
 * or prints the bowl's status. Every change sets the block state first, then writes the same count
 * and sort with setze, then saves the store, so the two records match. Placing the bowl and
 * removing it both clear its store entry.
 */
package de.selsarex.bencraft.dogs.block;

import de.selsarex.bencraft.dogs.DogsRegistry;
import de.selsarex.bencraft.dogs.service.DogManager;
import de.selsarex.bencraft.dogs.service.NapfStore;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Hundenapf – ein flacher, achteckiger Napf.
 *
 * <p><b>Futter:</b> Rechtsklick mit etwas Essbarem legt eine Portion hinein
 * (bis zu vier), Schleichen + leere Hand holt eine heraus. Die Anzahl der
 * Portionen steht im Blockzustand, die Futtersorte im {@link NapfStore}.
 */
public class HundenapfBlock extends Block {

	/**
	 * Upper bound of the FUELLUNG range; useItemOn refuses to add once gefuellt reaches this
	 * value, so setValue never leaves the range.
	 */
	public static final int MAX_PORTIONEN = 4;

	// 0 = leer, 1–4 = Portionen. Was drin ist, steht im NapfStore.
	public static final IntegerProperty FUELLUNG =
			IntegerProperty.create("fuellung", 0, MAX_PORTIONEN);

	/** Achteckiger Umriss zwischen den Höhen {@code unten} und {@code oben}. */
	private static VoxelShape achteck(double unten, double oben) {
		// Seven boxes in sixteenths of a block, stacked along z, widest (0 to 16) in the middle
		// band z 6 to 10 and narrowing to 5 to 11 at both ends; their union approximates an
		// octagon.
		return Shapes.or(
				Block.box(5, unten, 0, 11, oben, 2),
				Block.box(3, unten, 2, 13, oben, 4),
				Block.box(1, unten, 4, 15, oben, 6),
				Block.box(0, unten, 6, 16, oben, 10),
				Block.box(1, unten, 10, 15, oben, 12),
				Block.box(3, unten, 12, 13, oben, 14),
				Block.box(5, unten, 14, 11, oben, 16));
	}

	// Der Topfkörper, dazu ein kleiner Aufsatz in der Mitte.
	private static final VoxelShape UMRISS =
			Shapes.or(achteck(0, 5), Block.box(6, 5, 6, 10, 6, 10));

	// Kollision nur mit dem flachen Boden des Napfs.
	private static final VoxelShape KOLLISION = achteck(0, 1);

	public HundenapfBlock(BlockBehaviour.Properties eigenschaften) {
		super(eigenschaften);
		// A bowl starts with zero portions; setPlacedBy enforces the same again on the server.
		registerDefaultState(stateDefinition.any().setValue(FUELLUNG, 0));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> bauplan) {
		bauplan.add(FUELLUNG);
	}

	@Override
	protected VoxelShape getShape(BlockState zustand, BlockGetter welt,
			BlockPos pos, CollisionContext ctx) {
		// The outline includes the rim up to 5 pixels and the centre knob up to 6 pixels, so
		// targeting covers the whole bowl.
		return UMRISS;
	}

	@Override
	protected VoxelShape getCollisionShape(BlockState zustand, BlockGetter welt,
			BlockPos pos, CollisionContext ctx) {
		// Only the bottom pixel collides, so Wegwaechter's ground search sees a bowl cell as solid
		// with a top at block y plus 1/16.
		return KOLLISION;
	}

	// ─── Futter ────────────────────────────────────────────────────────────

	/**
	 * Ist das da überhaupt essbar? (Nur Gegenstände mit Futter-Komponente
	 * kommen in den Napf.)
	 */
	public static boolean istEssbar(ItemStack stapel) {
		try {
			// Any failure while reading the item's components counts as not edible rather than
			// breaking the click.
			return stapel != null && !stapel.isEmpty()
					&& stapel.getItem().components().has(DataComponents.FOOD);
		} catch (Throwable demFutterVertrauenAusgeht) {
			return false;
		}
	}

	/** Die Registerkennung des Gegenstands – oder {@code null}. */
	public static String futterKennung(ItemStack stapel) {
		try {
			// The result has the form namespace:path, which is the form portionAus parses back.
			final Identifier name = BuiltInRegistries.ITEM
					.getKey(stapel.getItem());
			return name == null ? null : name.toString();
		} catch (Throwable demNamenVertrauenAusgeht) {
			return null;
		}
	}

	/** Baut aus einer gespeicherten Kennung den Gegenstand für eine Portion zurück. */
	public static ItemStack portionAus(String kennung) {
		// Ids without a colon are rejected up front. The split uses a limit of 2, so
		// "minecraft:bread" becomes "minecraft" and "bread", and any later colon stays in the
		// path.
		if (kennung == null || !kennung.contains(":")) return ItemStack.EMPTY;
		try {
			final String[] teile = kennung.split(":", 2);
			final Item sorte = BuiltInRegistries.ITEM
					.getValue(Identifier.fromNamespaceAndPath(teile[0], teile[1]));
			// An unknown id that resolves to null or air gives an empty stack, so callers must
			// check isEmpty.
			if (sorte == null || sorte == Items.AIR) return ItemStack.EMPTY;
			return new ItemStack(sorte);
		} catch (Throwable unvertraut) {
			return ItemStack.EMPTY;
		}
	}

	// ─── Rechtsklick ───────────────────────────────────────────────────────

	@Override
	protected InteractionResult useItemOn(ItemStack stapel, BlockState zustand, Level welt, BlockPos pos,
			Player wer, InteractionHand hand, BlockHitResult treffpunkt) {
		final int gefuellt = zustand.getValue(FUELLUNG);
		// The client changes nothing. It returns SUCCESS for food or an empty hand so the click is
		// treated as handled, and PASS lets other items act normally.
		if (welt.isClientSide()) {
			// Nur Essbares und die leere Hand werden vom Napf behandelt
			if (istEssbar(stapel) || stapel.isEmpty()) {
				return InteractionResult.SUCCESS;
			}
			return InteractionResult.PASS;
		}

		// Dimension key that, together with the coordinates, identifies this bowl in NapfStore.
		final String ort = DogManager.dimOf(welt);

		if (istEssbar(stapel)) {
			if (gefuellt >= MAX_PORTIONEN) {
				DogManager.msg(wer, "§eDer Napf ist schon voll (" + MAX_PORTIONEN + " Portionen).");
				return InteractionResult.SUCCESS;
			}
			final String kennung = futterKennung(stapel);
			// The bowl keeps one sort for all its portions, so another sort waits until it is empty.
			final NapfStore.Eintrag vorrat = NapfStore.getInstance().hole(ort, pos.getX(), pos.getY(), pos.getZ());
			// The sort check applies only while portions remain. Example: two portions of bread
			// plus an offered carrot is refused, but at zero portions any food is accepted and
			// replaces the stored sort.
			if (gefuellt > 0 && vorrat != null && vorrat.futter != null && !vorrat.futter.equals(kennung)) {
				DogManager.msg(wer, "§eIm Napf liegt schon anderes Futter (" + portionAus(vorrat.futter).getHoverName().getString() + ").");
				return InteractionResult.SUCCESS;
			}
			// At most MAX_PORTIONEN, because the full case returned above.
			final int neu = gefuellt + 1;
			welt.setBlock(pos, zustand.setValue(FUELLUNG, neu), Block.UPDATE_ALL);
			NapfStore.getInstance().setze(ort, pos.getX(), pos.getY(), pos.getZ(), neu, kennung);
			NapfStore.getInstance().save();
			// Creative players keep their item even though the bowl still gains a portion.
			if (!wer.isCreative()) {
				stapel.shrink(1);
			}
			welt.playSound(null, pos.getX() + 0.5, pos.getY() + 0.3, pos.getZ() + 0.5,
					SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.6F, 1.4F);
			if (welt instanceof ServerLevel srv) {
				srv.sendParticles(ParticleTypes.HAPPY_VILLAGER, pos.getX() + 0.5, pos.getY() + 0.6, pos.getZ() + 0.5,
						4, 0.25, 0.15, 0.25, 0);
			}
			DogManager.msg(wer, "§aEine Portion hineingelegt – der Napf ist bei §f" + neu
					+ "/" + MAX_PORTIONEN + "§a Portionen.");
			return InteractionResult.SUCCESS;
		}

		if (stapel.isEmpty() && wer.isShiftKeyDown()) {
			if (gefuellt <= 0) {
				DogManager.msg(wer, "§7Der Napf ist leer.");
				return InteractionResult.SUCCESS;
			}
			final NapfStore.Eintrag vorrat = NapfStore.getInstance().hole(ort, pos.getX(), pos.getY(), pos.getZ());
			// With no store entry the sort is null, so the count still drops but portionAus yields
			// an empty stack and the player receives nothing.
			final String kennung = vorrat == null ? null : vorrat.futter;
			final int neu = gefuellt - 1;
			welt.setBlock(pos, zustand.setValue(FUELLUNG, neu), Block.UPDATE_ALL);
			// The sort is kept even when the count reaches zero, and the fill branch ignores it at
			// zero.
			NapfStore.getInstance().setze(ort, pos.getX(), pos.getY(), pos.getZ(), neu, kennung);
			NapfStore.getInstance().save();
			final ItemStack inDieHand = portionAus(kennung);
			if (!inDieHand.isEmpty() && !wer.isCreative()) {
				// A copy is offered to the inventory; if add reports failure, the stack is dropped
				// at the player instead.
				if (!wer.getInventory().add(inDieHand.copy())) {
					wer.drop(inDieHand, false); // Inventar voll → fallen lassen
				}
			}
			DogManager.msg(wer, inDieHand.isEmpty()
					? "§7Portion entnommen – Napf jetzt " + neu + "/" + MAX_PORTIONEN + "."
					: "§aPortion entnommen (" + inDieHand.getHoverName().getString()
							+ ") – Napf jetzt " + neu + "/" + MAX_PORTIONEN + ".");
			return InteractionResult.SUCCESS;
		}

		// An empty hand without sneaking only reports the fill level and explains the controls.
		if (stapel.isEmpty()) {
			DogManager.msg(wer, "§7Hundenapf: " + (gefuellt <= 0 ? "§7leer" : "§e" + gefuellt + "/" + MAX_PORTIONEN + " Portionen")
					+ " §7– Rechtsklick mit einem essbaren Gegenstand legt eine Portion hinein,"
					+ " Schleichen + leere Hand nimmt eine heraus.");
			return InteractionResult.SUCCESS;
		}
		return InteractionResult.PASS;
	}

	@Override
	public void setPlacedBy(Level welt, BlockPos pos, BlockState zustand, LivingEntity erbauer, ItemStack stapel) {
		super.setPlacedBy(welt, pos, zustand, erbauer, stapel);
		// Store changes happen on the server only.
		if (welt.isClientSide()) return;
		// Ein frisch gesetzter Napf beginnt immer leer.
		if (zustand.getValue(FUELLUNG) != 0) {
			welt.setBlock(pos, zustand.setValue(FUELLUNG, 0), Block.UPDATE_ALL);
		}
		// Clears any leftover entry at this position so an earlier food sort does not carry over
		// to the new bowl.
		NapfStore.getInstance().entferne(DogManager.dimOf(welt), pos.getX(), pos.getY(), pos.getZ());
		NapfStore.getInstance().save();
	}

	/** Beim Abbau durch einen Spieler wird der Eintrag im Register gelöscht. */
	@Override
	public BlockState playerWillDestroy(Level welt, BlockPos pos, BlockState zustand, Player wer) {
		// The entry is removed before the block is broken, and only on the server.
		if (!welt.isClientSide()) {
			NapfStore.getInstance().entferne(DogManager.dimOf(welt), pos.getX(), pos.getY(), pos.getZ());
			NapfStore.getInstance().save();
		}
		return super.playerWillDestroy(welt, pos, zustand, wer);
	}

	/**
	 * Verschwindet der Napf auf anderem Weg, wird der Eintrag im Register
	 * ebenfalls gelöscht – außer an der Stelle steht wieder ein Napf.
	 */
	@Override
	protected void affectNeighborsAfterRemoval(BlockState zustand, ServerLevel welt,
			BlockPos pos, boolean bewegt) {
		super.affectNeighborsAfterRemoval(zustand, welt, pos, bewegt);
		if (welt != null && pos != null) {
			// If a bowl block stands here again, its store entry belongs to that bowl and is kept.
			if (DogsRegistry.istNapf(welt.getBlockState(pos))) {
				return;
			}
			NapfStore.getInstance().entferne(DogManager.dimOf(welt), pos.getX(), pos.getY(), pos.getZ());
			NapfStore.getInstance().save();
		}
	}
}
