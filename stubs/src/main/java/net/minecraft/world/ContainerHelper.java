// Stand-in for the host's net.minecraft.world.ContainerHelper: holds only what this project calls.
package net.minecraft.world;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class ContainerHelper {
    private ContainerHelper() {
    }

    /** Splits up to {@code amount} off the stack in the slot. */
    public static ItemStack removeItem(List<ItemStack> items, int slot, int amount) {
        return slot >= 0 && slot < items.size() && !items.get(slot).isEmpty() && amount > 0
                ? items.get(slot).split(amount)
                : ItemStack.EMPTY;
    }

    /** Empties the slot and returns what was in it. */
    public static ItemStack takeItem(List<ItemStack> items, int slot) {
        return slot >= 0 && slot < items.size() ? items.set(slot, ItemStack.EMPTY) : ItemStack.EMPTY;
    }

    /** Writes a list "Items" of {Slot: byte, item: stack} for each non-empty slot (nothing if all empty and not alwaysPutTag). */
    public static void saveAllItems(ValueOutput output, NonNullList<ItemStack> items, boolean alwaysPutTag) {
        ValueOutput.ValueOutputList list = output.childrenList("Items");
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (!stack.isEmpty()) {
                ValueOutput entry = list.addChild();
                entry.putByte("Slot", (byte) i);
                entry.store("item", ItemStack.CODEC, stack);
            }
        }
        if (list.isEmpty() && !alwaysPutTag) {
            output.discard("Items");
        }
    }

    /** Reads what saveAllItems wrote back into the slots. */
    public static void loadAllItems(ValueInput input, NonNullList<ItemStack> items) {
        for (ValueInput entry : input.childrenListOrEmpty("Items")) {
            int slot = entry.getByteOr("Slot", (byte) 0) & 255;
            if (slot < items.size()) {
                items.set(slot, entry.read("item", ItemStack.CODEC).orElse(ItemStack.EMPTY));
            }
        }
    }
}
