// Stand-in for the host's net.minecraft.world.level.block.SoundType: holds only what this project calls.
package net.minecraft.world.level.block;

/** The sound set of a block (kept as a name only; no sounds are played). */
public class SoundType {
    public static final SoundType STONE = new SoundType("stone", 1.0F, 1.0F);
    public static final SoundType WOOD = new SoundType("wood", 1.0F, 1.0F);
    public static final SoundType WOOL = new SoundType("wool", 1.0F, 1.0F);
    public static final SoundType METAL = new SoundType("metal", 1.0F, 1.5F);
    public static final SoundType GRASS = new SoundType("grass", 1.0F, 1.0F);

    /**
     * Only a name in this stub; the game's sound type also carries the break, step, place, hit and
     * fall sounds.
     */
    private final String name;
    private final float volume;
    private final float pitch;

    public SoundType(String name, float volume, float pitch) {
        this.name = name;
        this.volume = volume;
        this.pitch = pitch;
    }

    public float getVolume() { return volume; }

    public float getPitch() { return pitch; }

    @Override
    public String toString() { return "SoundType{" + name + "}"; }
}
