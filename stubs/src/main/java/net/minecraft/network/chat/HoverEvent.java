// Stand-in for the host's net.minecraft.network.chat.HoverEvent: holds only what this project calls.
package net.minecraft.network.chat;

/** What hovering over a piece of chat text shows. */
public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {
    }
}
