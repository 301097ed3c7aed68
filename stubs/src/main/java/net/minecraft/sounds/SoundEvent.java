// Stand-in for the host's net.minecraft.sounds.SoundEvent: holds only what this project calls.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/** A sound, known by its id; nothing is played. */
public record SoundEvent(Identifier location) {
    public Identifier getLocation() {
        return location;
    }
}
