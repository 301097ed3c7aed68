// Stand-in for the host's net.minecraft.server.players.NameAndId: holds only what this project calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.UUID;

/** A player's id and name, as kept in the operator list. */
public record NameAndId(UUID id, String name) {
    public NameAndId(GameProfile profile) {
        this(profile.id(), profile.name());
    }
}
