// Stand-in for the host's net.minecraft.server.level.ServerChunkCache: holds only what this project calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.world.level.ChunkPos;

/**
 * A level's chunk tickets, kept only as data (nothing is loaded). A chunk counts as present when it is forced,
 * lies within a ticket's radius, or within {@link #VIEW_DISTANCE} chunks of a player in the level.
 */
public class ServerChunkCache {
    /**
     * Fixed here; in the game the view distance is a server setting.
     */
    public static final int VIEW_DISTANCE = 10;

    private final ServerLevel level;
    private final List<Ticket> tickets = new ArrayList<>();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.add(new Ticket(type, pos, radius));
    }

    /** Removes one matching ticket, if there is one. */
    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.remove(new Ticket(type, pos, radius));
    }

    public List<Ticket> getTickets() {
        return Collections.unmodifiableList(tickets);
    }

    public boolean hasChunk(int x, int z) {
        if (level.getForcedChunks().contains(new ChunkPos(x, z))) {
            return true;
        }
        for (Ticket ticket : tickets) {
            if (Math.max(Math.abs(ticket.pos().x() - x), Math.abs(ticket.pos().z() - z)) <= ticket.radius()) {
                return true;
            }
        }
        for (ServerPlayer player : level.players()) {
            int px = (int) Math.floor(player.getX()) >> 4;
            int pz = (int) Math.floor(player.getZ()) >> 4;
            if (Math.max(Math.abs(px - x), Math.abs(pz - z)) <= VIEW_DISTANCE) {
                return true;
            }
        }
        return false;
    }

    public record Ticket(TicketType type, ChunkPos pos, int radius) {
    }
}
