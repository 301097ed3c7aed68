// Stand-in for the host's net.minecraft.world.item.component.ItemEnchantments: holds only what this project calls.
package net.minecraft.world.item.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.item.enchantment.Enchantment;

/** Enchantments on a stack with their levels (unmodifiable; withLevel returns a new one). */
public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    private final Map<Holder<Enchantment>, Integer> levels;

    private ItemEnchantments(Map<Holder<Enchantment>, Integer> levels) {
        this.levels = Collections.unmodifiableMap(new LinkedHashMap<>(levels));
    }

    public int getLevel(Holder<Enchantment> enchantment) {
        return this.levels.getOrDefault(enchantment, 0);
    }

    public ItemEnchantments withLevel(Holder<Enchantment> enchantment, int level) {
        Map<Holder<Enchantment>, Integer> copy = new LinkedHashMap<>(this.levels);
        if (level <= 0) {
            copy.remove(enchantment);
        } else {
            copy.put(enchantment, level);
        }
        return new ItemEnchantments(copy);
    }

    public int size() {
        return this.levels.size();
    }

    public boolean isEmpty() {
        return this.levels.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemEnchantments other && this.levels.equals(other.levels);
    }

    @Override
    public int hashCode() {
        return this.levels.hashCode();
    }

    @Override
    public String toString() {
        return this.levels.toString();
    }
}
