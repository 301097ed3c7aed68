// Stand-in for the host's net.minecraft.commands.CommandBuildContext: holds only what this project calls.
package net.minecraft.commands;

/** Handed to command registration callbacks; the project's commands never read it. */
public class CommandBuildContext {
    public CommandBuildContext() {
    }
}
