// Stand-in for the host's net.minecraft.world.item.ItemStack: holds only what this project calls.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import com.mojang.serialization.Codec;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemEnchantments;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/** An item, a count and the components set on this stack over the item's defaults. */
public final class ItemStack {
    /** Marks a default component removed from this stack. */
    private static final Object REMOVED = new Object();

    public static final ItemStack EMPTY = new ItemStack((Item) null, 0, new LinkedHashMap<>());

    /**
     * Saves a non-empty stack as {id, count, components: {type id: value}}; components without a
     * codec are left out. Decoding an empty or unknown stack fails.
     */
    public static final Codec<ItemStack> CODEC = Codec.of(ItemStack::save, tag -> load(tag, false));
    /** Like CODEC, but the empty stack is saved as an empty compound and read back as EMPTY. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = Codec.of(ItemStack::save, tag -> load(tag, true));

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> patch;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item == null ? null : item.asItem(), count, new LinkedHashMap<>());
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> patch) {
        this.item = item;
        this.count = count;
        this.patch = patch;
    }

    public boolean isEmpty() {
        return this == EMPTY || this.item == null || this.item == Items.AIR || this.count <= 0;
    }

    public Item getItem() {
        return this.isEmpty() ? Items.AIR : this.item;
    }

    public boolean is(Item other) {
        return this.getItem() == other;
    }

    public int getCount() {
        return this.isEmpty() ? 0 : this.count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void grow(int amount) {
        this.setCount(this.getCount() + amount);
    }

    public void shrink(int amount) {
        this.grow(-amount);
    }

    public void limitSize(int max) {
        if (!this.isEmpty() && this.count > max) {
            this.setCount(max);
        }
    }

    public int getMaxStackSize() {
        return this.getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public boolean isStackable() {
        return this.getMaxStackSize() > 1;
    }

    public ItemStack copy() {
        if (this.isEmpty()) {
            return EMPTY;
        }
        return new ItemStack(this.item, this.count, new LinkedHashMap<>(this.patch));
    }

    public ItemStack copyWithCount(int count) {
        if (this.isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = this.copy();
        copy.setCount(count);
        return copy;
    }

    /** Takes up to {@code amount} off this stack and returns them as a new stack. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, this.getCount());
        ItemStack part = this.copyWithCount(taken);
        this.shrink(taken);
        return part;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (this.isEmpty()) {
            return Items.AIR.components().get(type);
        }
        if (this.patch.containsKey(type)) {
            Object value = this.patch.get(type);
            return value == REMOVED ? null : (T) value;
        }
        return this.item.components().get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = this.get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return this.get(type) != null;
    }

    /** Sets (or with null removes) a component; returns the previous value. */
    public <T> T set(DataComponentType<T> type, T value) {
        if (this == EMPTY) {
            return null;
        }
        T old = this.get(type);
        // A value equal to the item's default is still kept in the patch here, so save writes it;
        // the game drops such an entry from the patch.
        this.patch.put(type, value == null ? REMOVED : value);
        return old;
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        T old = this.get(type);
        if (this != EMPTY) {
            this.patch.put(type, REMOVED);
        }
        return old;
    }

    /** All components of the stack: the item's defaults with this stack's changes applied. */
    public DataComponentMap getComponents() {
        Map<DataComponentType<?>, Object> all = new LinkedHashMap<>();
        if (!this.isEmpty()) {
            for (DataComponentType<?> type : this.item.components().keySet()) {
                all.put(type, this.item.components().get(type));
            }
            for (Map.Entry<DataComponentType<?>, Object> e : this.patch.entrySet()) {
                if (e.getValue() == REMOVED) {
                    all.remove(e.getKey());
                } else {
                    all.put(e.getKey(), e.getValue());
                }
            }
        }
        return new DataComponentMap(all);
    }

    public Component getHoverName() {
        // The item_name component is ignored here; the game falls back to it before the item's
        // translation key.
        Component custom = this.get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : this.getItem().getName();
    }

    public void enchant(Holder<Enchantment> enchantment, int level) {
        ItemEnchantments current = this.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        // Always writes ENCHANTMENTS here; the game writes stored enchantments instead on an
        // enchanted book.
        this.set(DataComponents.ENCHANTMENTS, current.withLevel(enchantment, level));
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return this.getItem().use(level, player, hand);
    }

    public InteractionResult useOn(UseOnContext context) {
        // No adventure-mode placement check or use statistic here, unlike the game.
        return this.getItem().useOn(context);
    }

    public InteractionResult interactLivingEntity(Player player, LivingEntity target, InteractionHand hand) {
        return this.getItem().interactLivingEntity(this, player, target, hand);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() || b.isEmpty()) {
            return a.isEmpty() && b.isEmpty();
        }
        return a.getItem() == b.getItem() && Objects.equals(a.getComponents(), b.getComponents());
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || (a.getCount() == b.getCount() && isSameItemSameComponents(a, b));
    }

    private static Tag save(ItemStack stack) {
        CompoundTag tag = new CompoundTag();
        if (stack.isEmpty()) {
            return tag;
        }
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        tag.putString("id", id == null ? "minecraft:air" : id.toString());
        tag.putInt("count", stack.getCount());
        CompoundTag components = new CompoundTag();
        for (Map.Entry<DataComponentType<?>, Object> e : stack.patch.entrySet()) {
            Identifier typeId = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey());
            // Removed defaults are not written here, so they come back on load; the game saves
            // them as keys with a "!" prefix.
            if (e.getValue() != REMOVED && e.getKey().codec() != null && typeId != null) {
                components.put(typeId.toString(), saveValue(e.getKey(), e.getValue()));
            }
        }
        if (!components.isEmpty()) {
            tag.put("components", components);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T> Tag saveValue(DataComponentType<T> type, Object value) {
        return type.codec().encode((T) value);
    }

    private static ItemStack load(Tag tag, boolean optional) {
        CompoundTag compound = tag.asCompound().orElseThrow(() -> new IllegalArgumentException("Not an item stack: " + tag));
        Item item = compound.getString("id").map(Identifier::tryParse).map(BuiltInRegistries.ITEM::getValue).orElse(Items.AIR);
        int count = compound.getIntOr("count", 1);
        // With the optional codec an unknown id or a count of zero or less gives EMPTY here, where
        // the game reports an error; counts above 99 are also accepted here but not by the game.
        if (item == null || item == Items.AIR || count <= 0) {
            if (optional) {
                return EMPTY;
            }
            throw new IllegalArgumentException("Empty or unknown item stack: " + tag);
        }
        ItemStack stack = new ItemStack(item, count);
        CompoundTag components = compound.getCompoundOrEmpty("components");
        for (String key : components.keySet()) {
            Identifier typeId = Identifier.tryParse(key);
            DataComponentType<?> type = typeId == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(typeId);
            // Unknown or codec-less component keys are skipped silently here; the game's codec
            // fails on an unknown key.
            if (type != null && type.codec() != null) {
                stack.patch.put(type, type.codec().decode(components.get(key)));
            }
        }
        return stack;
    }

    @Override
    public String toString() {
        return this.getCount() + " " + this.getItem();
    }
}
