// Stand-in for the host's net.minecraft.sounds.SoundEvents: holds only what this project calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

/** The vanilla sounds the project plays; two of them are handed out as holders. */
public final class SoundEvents {
    public static final SoundEvent ANVIL_DESTROY = create("block.anvil.destroy");
    public static final SoundEvent ANVIL_LAND = create("block.anvil.land");
    public static final SoundEvent ANVIL_USE = create("block.anvil.use");
    public static final SoundEvent CHEST_LOCKED = create("block.chest.locked");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = create("entity.experience_orb.pickup");
    public static final SoundEvent GENERIC_EAT = create("entity.generic.eat");
    public static final SoundEvent ITEM_PICKUP = create("entity.item.pickup");
    public static final SoundEvent PLAYER_LEVELUP = create("entity.player.levelup");
    public static final SoundEvent VAULT_BREAK = create("block.vault.break");
    public static final SoundEvent VAULT_OPEN_SHUTTER = create("block.vault.open_shutter");
    public static final SoundEvent VILLAGER_NO = create("entity.villager.no");
    public static final SoundEvent VILLAGER_TRADE = create("entity.villager.trade");
    /**
     * A direct holder here, where vanilla hands out a registry reference holder.
     */
    public static final Holder<SoundEvent> NOTE_BLOCK_FLUTE = Holder.direct(create("block.note_block.flute"));
    public static final Holder<SoundEvent> UI_BUTTON_CLICK = Holder.direct(create("ui.button.click"));

    private SoundEvents() {
    }

    private static SoundEvent create(String path) {
        // Builds an unregistered sound event, unlike vanilla's SoundEvents, which registers each
        // one in the sound-event registry.
        return new SoundEvent(Identifier.withDefaultNamespace(path));
    }
}
