// Stand-in for the host's net.minecraft.sounds.SoundSource: holds only what this project calls.
package net.minecraft.sounds;

public enum SoundSource {
    NEUTRAL,
    PLAYERS,
    BLOCKS
}
