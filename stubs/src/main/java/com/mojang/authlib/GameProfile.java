// Stand-in for the host's com.mojang.authlib.GameProfile: holds only what this project calls.
package com.mojang.authlib;

import java.util.UUID;

/** A player's account identity: id and name. */
public record GameProfile(UUID id, String name) {
    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
