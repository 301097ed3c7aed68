/*
 * Adds a mouth item, a saddlebag item and a fixed-size storage list to every wolf, and makes a
 * held light-emitting item light up the area around it. The two single items live in synced entity
 * data and are saved and loaded with the entity, as is the storage list. A main-hand shift-click
 * by the owner opens the wolf's menu, and a viewer counter keeps the wolf seated while it is open.
 * On each server tick the mouth item decides a light level, invisible light blocks are placed in
 * air near the wolf and tracked, and stale ones are removed. On death everything is dropped and
 * the lights are cleared.
 */
package com.cyleto.dogsaddlebag.mixin;

import com.cyleto.dogsaddlebag.DogSaddlebagConstants;
import com.cyleto.dogsaddlebag.DogSaddlebagItems;
import com.cyleto.dogsaddlebag.DogSaddlebagWolfAccess;
import com.cyleto.dogsaddlebag.screen.WolfMenuProvider;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Wolf.class)
public abstract class WolfEntityMixin implements DogSaddlebagWolfAccess {
	@Unique
	private static final String DOGSADDLEBAG$MOUTH_KEY = "DogSaddlebagMouth";
	@Unique
	private static final String DOGSADDLEBAG$BAG_KEY = "DogSaddlebagBag";
	@Unique
	private static final String DOGSADDLEBAG$STORAGE_KEY = "DogSaddlebagStorage";

	/**
	 * These accessors are registered against Wolf, so the defineSynchedData injection below must
	 * give them defaults before any get or set can run.
	 */
	@Unique
	private static final EntityDataAccessor<ItemStack> DOGSADDLEBAG$MOUTH_STACK = SynchedEntityData.defineId(Wolf.class, EntityDataSerializers.ITEM_STACK);
	@Unique
	private static final EntityDataAccessor<ItemStack> DOGSADDLEBAG$SADDLEBAG_STACK = SynchedEntityData.defineId(Wolf.class, EntityDataSerializers.ITEM_STACK);

	/**
	 * Empty slots hold ItemStack.EMPTY, never null. The list is saved with the entity but not
	 * synced to clients.
	 */
	@Unique
	private final NonNullList<ItemStack> dogsaddlebag$storage = NonNullList.withSize(DogSaddlebagConstants.STORAGE_SIZE, ItemStack.EMPTY);

	/**
	 * Any radius above this base adds a ring of extra lights. The torch radius of 20 gives a
	 * spread of 5 and a smoothing offset of 2.
	 */
	@Unique
	private static final int DOGSADDLEBAG$BASE_LIGHT_RADIUS = 15;
	@Unique
	private static final int DOGSADDLEBAG$TORCH_LIGHT_RADIUS = 20;
	/**
	 * The four cardinal and four diagonal horizontal directions, which are multiplied by the
	 * spread to place ring anchors.
	 */
	@Unique
	private static final int[][] DOGSADDLEBAG$RADIUS_DIRECTIONS = new int[][]{
		{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}
	};
	/**
	 * Holds the light blocks this wolf placed on the last tick, in insertion order. Each tick
	 * compares against it to decide what to re-place or remove.
	 */
	@Unique
	private final Set<BlockPos> dogsaddlebag$activeLightPositions = new LinkedHashSet<>();
	/**
	 * Holds the level those blocks were placed at. A change forces every position to be re-placed.
	 */
	@Unique
	private int dogsaddlebag$activeLightLevel;
	/**
	 * True when the last tick used a radius above the base. When that ends, the whole area around
	 * the wolf is swept for light blocks.
	 */
	@Unique
	private boolean dogsaddlebag$hadTorchRadiusLight;
	/**
	 * Counts the menus currently open on this wolf, so several viewers can open and close in any
	 * order.
	 */
	@Unique
	private int dogsaddlebag$inventoryViewers;
	/**
	 * Records the sit state taken when the first viewer opened, so the last close can restore it.
	 */
	@Unique
	private boolean dogsaddlebag$wasSittingBeforeInventory;

	@Inject(method = "defineSynchedData", at = @At("TAIL"))
	private void dogsaddlebag$defineSyncedData(SynchedEntityData.Builder builder, CallbackInfo ci) {
		builder.define(DOGSADDLEBAG$MOUTH_STACK, ItemStack.EMPTY);
		builder.define(DOGSADDLEBAG$SADDLEBAG_STACK, ItemStack.EMPTY);
	}

	@Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
	private void dogsaddlebag$writeCustomData(ValueOutput view, CallbackInfo ci) {
		ItemStack mouthStack = this.dogsaddlebag$getMouthStack();
		if (!mouthStack.isEmpty()) {
			// Empty stacks are not written, so a missing key means empty. The read side then
			// leaves the default empty value in place.
			view.store(DOGSADDLEBAG$MOUTH_KEY, ItemStack.OPTIONAL_CODEC, mouthStack);
		}

		ItemStack saddlebagStack = this.dogsaddlebag$getSaddlebagStack();
		if (!saddlebagStack.isEmpty()) {
			view.store(DOGSADDLEBAG$BAG_KEY, ItemStack.OPTIONAL_CODEC, saddlebagStack);
		}

		// The true argument writes the list even when every slot is empty.
		ContainerHelper.saveAllItems(view.child(DOGSADDLEBAG$STORAGE_KEY), this.dogsaddlebag$storage, true);
	}

	@Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
	private void dogsaddlebag$readCustomData(ValueInput view, CallbackInfo ci) {
		// Going through the setters applies the same normalisation as live changes: the mouth item
		// is cut to count 1, and a saved bag that is not a saddlebag is ignored.
		Optional<ItemStack> mouthStack = view.read(DOGSADDLEBAG$MOUTH_KEY, ItemStack.OPTIONAL_CODEC);
		if (mouthStack.isPresent()) {
			this.dogsaddlebag$setMouthStack(mouthStack.get());
		}

		Optional<ItemStack> saddlebagStack = view.read(DOGSADDLEBAG$BAG_KEY, ItemStack.OPTIONAL_CODEC);
		if (saddlebagStack.isPresent()) {
			this.dogsaddlebag$setSaddlebagStack(saddlebagStack.get());
		}

		// The slots are wiped before loading, since the loader only fills slots present in the
		// saved data. Any other slot would otherwise keep stale contents.
		for (int i = 0; i < this.dogsaddlebag$storage.size(); i++) {
			this.dogsaddlebag$storage.set(i, ItemStack.EMPTY);
		}

		Optional<ValueInput> storageView = view.child(DOGSADDLEBAG$STORAGE_KEY);
		if (storageView.isPresent()) {
			ContainerHelper.loadAllItems(storageView.get(), this.dogsaddlebag$storage);
		}
	}

	@Inject(method = "mobInteract", at = @At("HEAD"), cancellable = true)
	private void dogsaddlebag$interactMob(Player player, InteractionHand hand, CallbackInfoReturnable<InteractionResult> cir) {
		// The game calls mobInteract once per hand, so the off-hand call is ignored to avoid
		// handling one click twice.
		if (hand != InteractionHand.MAIN_HAND) {
			return;
		}

		Wolf wolf = (Wolf) (Object) this;
		// Untamed wolves, other players' wolves and clicks without shift fall through to the
		// normal wolf interaction.
		if (!wolf.isTame() || !wolf.isOwnedBy(player)) {
			return;
		}

		if (!player.isShiftKeyDown()) {
			return;
		}

		Level world = wolf.level();
		// Only the server opens the menu. The client side still reports success so the click is
		// consumed on both sides.
		if (!world.isClientSide() && player instanceof ServerPlayer serverPlayer) {
			serverPlayer.openMenu(new WolfMenuProvider(wolf));
		}

		// Setting a return value on this cancellable injection skips the rest of vanilla
		// mobInteract, so the shift-click does not also toggle sitting or feed the wolf.
		cir.setReturnValue(world.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER);
	}

	@Inject(method = "tick", at = @At("TAIL"))
	private void dogsaddlebag$tick(CallbackInfo ci) {
		Wolf wolf = (Wolf) (Object) this;
		// Client copies of the wolf do nothing here. Light blocks and the hold-still logic are
		// server-only.
		if (!(wolf.level() instanceof ServerLevel serverWorld)) {
			return;
		}

		if (this.dogsaddlebag$inventoryViewers > 0) {
			// Keep the wolf still while its inventory is open.
			wolf.getNavigation().stop();
			wolf.setTarget(null);
			wolf.setOrderedToSit(true);
			// A squared speed of 0.0001 is 0.01 blocks per tick. Anything faster is zeroed.
			if (wolf.getDeltaMovement().lengthSqr() > 0.0001D) {
				wolf.setDeltaMovement(0.0D, 0.0D, 0.0D);
			}
		}

		// Runs every tick whether or not a menu is open.
		this.dogsaddlebag$updateLight(serverWorld, wolf);
	}

	@Inject(method = "die", at = @At("HEAD"))
	private void dogsaddlebag$onDeath(DamageSource source, CallbackInfo ci) {
		Wolf wolf = (Wolf) (Object) this;
		if (wolf.level() instanceof ServerLevel serverWorld) {
			// Items are dropped before the lights are cleared. The sweep removes light blocks
			// around the spot where the wolf died.
			this.dogsaddlebag$dropInventory(serverWorld);
			this.dogsaddlebag$clearLight(serverWorld);
			if (this.dogsaddlebag$hadTorchRadiusLight) {
				this.dogsaddlebag$cleanupNearbyDynamicLight(serverWorld, wolf);
				this.dogsaddlebag$hadTorchRadiusLight = false;
			}
		}
		// The viewer state is reset on both sides, so a dead wolf never keeps a menu count or a
		// saved sit state.
		this.dogsaddlebag$inventoryViewers = 0;
		this.dogsaddlebag$wasSittingBeforeInventory = false;
	}

	@Override
	public ItemStack dogsaddlebag$getMouthStack() {
		Wolf wolf = (Wolf) (Object) this;
		ItemStack stack = wolf.getEntityData().get(DOGSADDLEBAG$MOUTH_STACK);
		// Returns a copy, so changing the result does not change the synced value. Callers must
		// pass changes back through the setter.
		return stack.isEmpty() ? ItemStack.EMPTY : stack.copy();
	}

	@Override
	public void dogsaddlebag$setMouthStack(ItemStack stack) {
		Wolf wolf = (Wolf) (Object) this;
		// The mouth holds one item at most. A stack of 5 is stored as a copy with count 1, and the
		// caller keeps the rest.
		ItemStack normalized = stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
		wolf.getEntityData().set(DOGSADDLEBAG$MOUTH_STACK, normalized);
	}

	@Override
	public ItemStack dogsaddlebag$getSaddlebagStack() {
		Wolf wolf = (Wolf) (Object) this;
		ItemStack stack = wolf.getEntityData().get(DOGSADDLEBAG$SADDLEBAG_STACK);
		return stack.isEmpty() ? ItemStack.EMPTY : stack.copy();
	}

	@Override
	public void dogsaddlebag$setSaddlebagStack(ItemStack stack) {
		Wolf wolf = (Wolf) (Object) this;
		if (stack.isEmpty()) {
			wolf.getEntityData().set(DOGSADDLEBAG$SADDLEBAG_STACK, ItemStack.EMPTY);
			return;
		}

		// A non-empty stack that is not a dog saddlebag is silently ignored, and the current bag
		// stays unchanged.
		if (!DogSaddlebagItems.isDogSaddlebag(stack)) {
			return;
		}

		wolf.getEntityData().set(DOGSADDLEBAG$SADDLEBAG_STACK, stack.copyWithCount(1));
	}

	@Override
	public NonNullList<ItemStack> dogsaddlebag$getStorage() {
		// Returns the live list, so edits made by a menu land directly in the saved storage.
		return this.dogsaddlebag$storage;
	}

	@Override
	public boolean dogsaddlebag$hasSaddlebag() {
		return !this.dogsaddlebag$getSaddlebagStack().isEmpty();
	}

	@Override
	public boolean dogsaddlebag$isStorageEmpty() {
		for (ItemStack stack : this.dogsaddlebag$storage) {
			if (!stack.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void dogsaddlebag$dropInventory(ServerLevel world) {
		Wolf wolf = (Wolf) (Object) this;
		// Each part is dropped as a copy and then cleared. Empty slots are skipped by dropStack.
		this.dogsaddlebag$dropStack(world, wolf, this.dogsaddlebag$getMouthStack());
		this.dogsaddlebag$setMouthStack(ItemStack.EMPTY);

		this.dogsaddlebag$dropStack(world, wolf, this.dogsaddlebag$getSaddlebagStack());
		this.dogsaddlebag$setSaddlebagStack(ItemStack.EMPTY);

		for (int i = 0; i < this.dogsaddlebag$storage.size(); i++) {
			ItemStack stack = this.dogsaddlebag$storage.get(i);
			this.dogsaddlebag$dropStack(world, wolf, stack);
			this.dogsaddlebag$storage.set(i, ItemStack.EMPTY);
		}
	}

	@Override
	public void dogsaddlebag$onInventoryOpened() {
		Wolf wolf = (Wolf) (Object) this;
		// Only the first viewer records the sit state. A second viewer would see the wolf already
		// forced to sit and record true by mistake.
		if (this.dogsaddlebag$inventoryViewers == 0) {
			this.dogsaddlebag$wasSittingBeforeInventory = wolf.isOrderedToSit();
		}

		this.dogsaddlebag$inventoryViewers++;
		wolf.getNavigation().stop();
		wolf.setTarget(null);
		wolf.setOrderedToSit(true);
	}

	@Override
	public void dogsaddlebag$onInventoryClosed() {
		Wolf wolf = (Wolf) (Object) this;
		// The guard stops an extra close call from driving the count below zero.
		if (this.dogsaddlebag$inventoryViewers > 0) {
			this.dogsaddlebag$inventoryViewers--;
		}

		// The wolf stands again only after the last viewer leaves, and only if it was not already
		// sitting before the menu opened.
		if (this.dogsaddlebag$inventoryViewers == 0 && !this.dogsaddlebag$wasSittingBeforeInventory) {
			wolf.setOrderedToSit(false);
		}
	}

	@Override
	public boolean dogsaddlebag$isInventoryOpen() {
		return this.dogsaddlebag$inventoryViewers > 0;
	}

	@Unique
	private void dogsaddlebag$updateLight(ServerLevel world, Wolf wolf) {
		ItemStack mouthStack = this.dogsaddlebag$getMouthStack();
		int lightLevel = this.dogsaddlebag$getMouthLightLevel(mouthStack);
		int lightRadius = this.dogsaddlebag$getMouthLightRadius(mouthStack);

		// A level of 0 means the mouth item gives no light. All tracked lights are removed, and a
		// torch-radius sweep runs if the previous tick used one.
		if (lightLevel <= 0) {
			this.dogsaddlebag$clearLight(world);
			if (this.dogsaddlebag$hadTorchRadiusLight) {
				this.dogsaddlebag$cleanupNearbyDynamicLight(world, wolf);
			}
			this.dogsaddlebag$hadTorchRadiusLight = false;
			return;
		}

		// When a torch is swapped for another light source, the area sweep removes every light
		// block around the wolf. This includes blocks not in the tracked set, before the smaller
		// layout is built.
		if (this.dogsaddlebag$hadTorchRadiusLight && lightRadius <= DOGSADDLEBAG$BASE_LIGHT_RADIUS) {
			this.dogsaddlebag$cleanupNearbyDynamicLight(world, wolf);
		}
		this.dogsaddlebag$hadTorchRadiusLight = lightRadius > DOGSADDLEBAG$BASE_LIGHT_RADIUS;

		Set<BlockPos> desiredPositions = this.dogsaddlebag$collectDesiredLightPositions(world, wolf, lightRadius);
		// No air or light spot was found near any anchor, for example when the wolf is buried. All
		// tracked lights are then removed.
		if (desiredPositions.isEmpty()) {
			this.dogsaddlebag$clearLight(world);
			return;
		}

		Set<BlockPos> placedPositions = new LinkedHashSet<>();
		for (BlockPos desiredPos : desiredPositions) {
			// A position is re-placed when its light block is gone, the level changed, or it was
			// not tracked before. A failed placement is left out of placedPositions, so it is
			// tried again next tick.
			boolean lightMissing = !world.getBlockState(desiredPos).is(Blocks.LIGHT);
			boolean levelChanged = lightLevel != this.dogsaddlebag$activeLightLevel;
			boolean newlyTracked = !this.dogsaddlebag$activeLightPositions.contains(desiredPos);

			if (lightMissing || levelChanged || newlyTracked) {
				if (this.dogsaddlebag$placeLight(world, desiredPos, lightLevel)) {
					placedPositions.add(desiredPos);
				}
				continue;
			}
			placedPositions.add(desiredPos);
		}

		// The loop iterates over a copy of the tracked set. Positions no longer desired are set
		// back to air.
		for (BlockPos previousPos : new LinkedHashSet<>(this.dogsaddlebag$activeLightPositions)) {
			if (!placedPositions.contains(previousPos)) {
				this.dogsaddlebag$removeLightBlock(world, previousPos);
			}
		}

		this.dogsaddlebag$activeLightPositions.clear();
		this.dogsaddlebag$activeLightPositions.addAll(placedPositions);
		this.dogsaddlebag$activeLightLevel = lightLevel;
	}

	@Unique
	@Nullable
	private BlockPos dogsaddlebag$findBestLightPos(ServerLevel world, BlockPos center) {
		BlockPos[] candidates = new BlockPos[]{
			center,
			center.above(),
			center.above(2),
			center.north(),
			center.south(),
			center.east(),
			center.west(),
			center.above().north(),
			center.above().south(),
			center.above().east(),
			center.above().west(),
			center.below()
		};

		for (BlockPos candidate : candidates) {
			if (this.dogsaddlebag$canHostLight(world, candidate)) {
				return candidate;
			}
		}

		for (int radius = 1; radius <= 2; radius++) {
			for (int dy = -1; dy <= 2; dy++) {
				for (int dx = -radius; dx <= radius; dx++) {
					for (int dz = -radius; dz <= radius; dz++) {
						// Only cells on the ring's border are kept. At radius 2, the point dx=1,
						// dz=0 is skipped because neither value equals 2.
						if (Math.abs(dx) != radius && Math.abs(dz) != radius) {
							continue;
						}
						BlockPos candidate = center.offset(dx, dy, dz);
						if (this.dogsaddlebag$canHostLight(world, candidate)) {
							return candidate;
						}
					}
				}
			}
		}
		return null;
	}

	@Unique
	private Set<BlockPos> dogsaddlebag$collectDesiredLightPositions(ServerLevel world, Wolf wolf, int lightRadius) {
		Set<BlockPos> desiredPositions = new LinkedHashSet<>();
		// The center sits 1.1 blocks above the wolf's feet. A wolf at y=64.0 gives block y=65.
		BlockPos center = BlockPos.containing(wolf.getX(), wolf.getY() + 1.1D, wolf.getZ());
		BlockPos centerLightPos = this.dogsaddlebag$findBestLightPos(world, center);
		if (centerLightPos != null) {
			desiredPositions.add(centerLightPos);
		}

		if (lightRadius <= DOGSADDLEBAG$BASE_LIGHT_RADIUS) {
			return desiredPositions;
		}

		// For a torch, the spread is 20-15=5 and the smoothing offset is 2. Each direction adds
		// anchors at, for example, (5,0,5) and (2,0,2). That gives up to 17 lights, and duplicate
		// positions collapse in the set.
		int spread = lightRadius - DOGSADDLEBAG$BASE_LIGHT_RADIUS;
		int smoothingOffset = Math.max(1, spread / 2);
		for (int[] direction : DOGSADDLEBAG$RADIUS_DIRECTIONS) {
			BlockPos anchor = center.offset(direction[0] * spread, 0, direction[1] * spread);
			BlockPos lightPos = this.dogsaddlebag$findBestLightPos(world, anchor);
			if (lightPos != null) {
				desiredPositions.add(lightPos);
			}

			BlockPos secondaryAnchor = center.offset(direction[0] * smoothingOffset, 0, direction[1] * smoothingOffset);
			BlockPos secondaryLightPos = this.dogsaddlebag$findBestLightPos(world, secondaryAnchor);
			if (secondaryLightPos != null) {
				desiredPositions.add(secondaryLightPos);
			}
		}
		return desiredPositions;
	}

	@Unique
	private void dogsaddlebag$cleanupNearbyDynamicLight(ServerLevel world, Wolf wolf) {
		BlockPos center = BlockPos.containing(wolf.getX(), wolf.getY() + 1.1D, wolf.getZ());
		Set<BlockPos> anchors = new LinkedHashSet<>();
		anchors.add(center);

		// The torch radius is always used here, whatever the current item is. Every light block in
		// a 5x5x5 cube around each of the 17 anchors is cleared, including blocks this wolf did
		// not place.
		int spread = Math.max(1, DOGSADDLEBAG$TORCH_LIGHT_RADIUS - DOGSADDLEBAG$BASE_LIGHT_RADIUS);
		int smoothingOffset = Math.max(1, spread / 2);
		for (int[] direction : DOGSADDLEBAG$RADIUS_DIRECTIONS) {
			anchors.add(center.offset(direction[0] * spread, 0, direction[1] * spread));
			anchors.add(center.offset(direction[0] * smoothingOffset, 0, direction[1] * smoothingOffset));
		}

		for (BlockPos anchor : anchors) {
			for (int dy = -2; dy <= 2; dy++) {
				for (int dx = -2; dx <= 2; dx++) {
					for (int dz = -2; dz <= 2; dz++) {
						BlockPos candidate = anchor.offset(dx, dy, dz);
						if (world.getBlockState(candidate).is(Blocks.LIGHT)) {
							world.setBlock(candidate, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
						}
					}
				}
			}
		}
	}

	@Unique
	private int dogsaddlebag$getMouthLightLevel(ItemStack stack) {
		if (stack.isEmpty()) {
			return 0;
		}

		int luminance = 0;
		// Block items use their default state's light emission. Other items count as 0 unless they
		// are one of the torch cases below.
		if (stack.getItem() instanceof BlockItem blockItem) {
			luminance = blockItem.getBlock().defaultBlockState().getLightEmission();
		}

		if (stack.is(Items.TORCH) || stack.is(Items.SOUL_TORCH)) {
			luminance = Math.max(luminance, 15);
		} else if (stack.is(Items.REDSTONE_TORCH)) {
			luminance = Math.max(luminance, 14);
		}

		// Any emitting item is raised to at least 12 and capped at 15. An item emitting 3 gives
		// 12, 0 stays 0, and 15 stays 15.
		if (luminance > 0) {
			// Any light-emitting item gives at least level 12.
			luminance = Math.max(luminance, 12);
		}

		return Math.min(15, luminance);
	}

	@Unique
	private int dogsaddlebag$getMouthLightRadius(ItemStack stack) {
		// Only torches and soul torches widen the radius. A redstone torch still uses the base
		// radius.
		if (stack.is(Items.TORCH) || stack.is(Items.SOUL_TORCH)) {
			return DOGSADDLEBAG$TORCH_LIGHT_RADIUS;
		}

		return DOGSADDLEBAG$BASE_LIGHT_RADIUS;
	}

	@Unique
	private boolean dogsaddlebag$placeLight(ServerLevel world, BlockPos pos, int level) {
		if (!this.dogsaddlebag$canHostLight(world, pos)) {
			return false;
		}

		// The level comes from getMouthLightLevel, so it is always between 1 and 15 here.
		BlockState state = Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, level);
		// The result of setBlock is returned, and updateLight tracks the position only when this
		// is true.
		return world.setBlock(pos, state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
	}

	@Unique
	private boolean dogsaddlebag$canHostLight(ServerLevel world, BlockPos pos) {
		BlockState current = world.getBlockState(pos);
		// Existing light blocks count as hosts so that a tracked light can be overwritten with a
		// new level in place. Other replaceable blocks such as water or grass do not, since removing
		// a light sets air.
		return current.isAir() || current.is(Blocks.LIGHT);
	}

	@Unique
	private void dogsaddlebag$removeLightBlock(ServerLevel world, @Nullable BlockPos pos) {
		if (pos == null) {
			return;
		}
		// A position is set to air only if it still holds a light block. If a player has since put
		// something else there, it is left untouched.
		if (world.getBlockState(pos).is(Blocks.LIGHT)) {
			world.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
		}
	}

	@Unique
	private void dogsaddlebag$clearLight(ServerLevel world) {
		if (this.dogsaddlebag$activeLightPositions.isEmpty()) {
			return;
		}

		// The loop iterates over a copy of the tracked set, then clears it.
		for (BlockPos lightPos : new LinkedHashSet<>(this.dogsaddlebag$activeLightPositions)) {
			this.dogsaddlebag$removeLightBlock(world, lightPos);
		}

		this.dogsaddlebag$activeLightPositions.clear();
		// Resetting the level to 0 makes the next placement see a level change and re-place every
		// position.
		this.dogsaddlebag$activeLightLevel = 0;
	}

	@Unique
	private void dogsaddlebag$dropStack(ServerLevel world, Wolf wolf, ItemStack stack) {
		if (!stack.isEmpty()) {
			// A copy of the stack is spawned at the wolf's position. The caller then clears the
			// source slot.
			wolf.spawnAtLocation(world, stack.copy());
		}
	}
}
