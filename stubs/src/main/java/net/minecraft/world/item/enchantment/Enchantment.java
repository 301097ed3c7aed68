// Stand-in for the host's net.minecraft.world.item.enchantment.Enchantment: holds only what this project calls.
package net.minecraft.world.item.enchantment;

/** An enchantment entry of the enchantment registry; carries no behaviour here. */
public class Enchantment {
    public Enchantment() {
    }
}
