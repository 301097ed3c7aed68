// Stand-in for the host's net.minecraft.world.item.Item: holds only what this project calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    /** Filled by the BlockItem constructor; read by byBlock (and so by Block.asItem). */
    static final Map<Block, Item> BY_BLOCK = new HashMap<>();

    private final DataComponentMap components;
    private final ResourceKey<Item> id;

    public Item(Item.Properties properties) {
        // A null id is allowed here, falling back to the registry key or item.unregistered; the
        // game's constructor throws when no id is set.
        this.components = new DataComponentMap(properties.components);
        this.id = properties.id;
    }

    /** The item placed by the block, or AIR. */
    public static Item byBlock(Block block) {
        Item air = Items.AIR; // makes sure the vanilla block items exist
        Item item = BY_BLOCK.get(block);
        return item != null ? item : air;
    }

    @Override
    public Item asItem() {
        return this;
    }

    /** Default components of the item (max stack size, rarity, food ...). */
    public DataComponentMap components() {
        return this.components;
    }

    public String getDescriptionId() {
        Identifier key = this.id != null ? this.id.identifier() : BuiltInRegistries.ITEM.getKey(this);
        return key == null ? "item.unregistered" : "item." + key.getNamespace() + "." + key.getPath();
    }

    public Component getName() {
        return Component.translatable(this.getDescriptionId());
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Always PASS here, while the game's Item.use starts eating or equipping items with
        // consumable or equippable components.
        return InteractionResult.PASS;
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    @Override
    public String toString() {
        Identifier key = BuiltInRegistries.ITEM.getKey(this);
        return key != null ? key.toString() : this.getDescriptionId();
    }

    public static class Properties {
        private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        private ResourceKey<Item> id;

        public Properties() {
            // Only two defaults here; the game also starts items with empty enchantments, lore and
            // other common components.
            this.components.put(DataComponents.MAX_STACK_SIZE, 64);
            this.components.put(DataComponents.RARITY, Rarity.COMMON);
        }

        public Properties stacksTo(int maxStackSize) {
            this.components.put(DataComponents.MAX_STACK_SIZE, maxStackSize);
            return this;
        }

        public Properties rarity(Rarity rarity) {
            this.components.put(DataComponents.RARITY, rarity);
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            this.components.put(type, value);
            return this;
        }

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }
    }
}
