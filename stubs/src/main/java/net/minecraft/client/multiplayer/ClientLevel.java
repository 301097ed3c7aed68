// Stand-in for the host's net.minecraft.client.multiplayer.ClientLevel: holds only what this project calls.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The client's view of the world. One JVM holds server and client, so blocks and entities are read straight from
 * the server's level: the client sees the same entity objects.
 */
public class ClientLevel extends Level {
    private final ServerLevel serverLevel;

    public ClientLevel(ServerLevel serverLevel) {
        super(serverLevel.dimension(), true);
        this.serverLevel = serverLevel;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return serverLevel.getBlockState(pos);
    }

    @Override
    public Iterable<Entity> getAllEntities() {
        return serverLevel.getAllEntities();
    }

    @Override
    public long getGameTime() {
        return serverLevel.getGameTime();
    }

    public Iterable<Entity> entitiesForRendering() {
        return getAllEntities();
    }
}
