// Stand-in for the host's net.minecraft.world.scores.ScoreAccess: holds only what this project calls.
package net.minecraft.world.scores;

/** Write access to one holder's score in one objective (used to set a scene). */
public interface ScoreAccess {
    int get();

    void set(int value);

    default int add(int amount) {
        int value = get() + amount;
        set(value);
        return value;
    }
}
