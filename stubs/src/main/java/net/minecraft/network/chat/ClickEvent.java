// Stand-in for the host's net.minecraft.network.chat.ClickEvent: holds only what this project calls.
package net.minecraft.network.chat;

import java.net.URI;

/** What clicking a piece of chat text does. */
public interface ClickEvent {
    record OpenUrl(URI uri) implements ClickEvent {
    }
}
