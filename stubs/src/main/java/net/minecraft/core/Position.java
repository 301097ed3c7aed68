// Stand-in for the host's net.minecraft.core.Position: holds only what this project calls.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
