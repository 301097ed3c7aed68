// Stand-in for the host's net.minecraft.commands.arguments.selector.EntitySelector: holds only what this project calls.
package net.minecraft.commands.arguments.selector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** A parsed player target, resolved against the server's player list when the command runs. */
public class EntitySelector {
    /**
     * Only a selector letter or a name is kept; the game's selector stores full filters such as
     * limit and sort order.
     */
    private final char kind;
    private final String playerName;

    private EntitySelector(char kind, String playerName) {
        this.kind = kind;
        this.playerName = playerName;
    }

    public static EntitySelector ofKind(char kind) {
        return new EntitySelector(kind, null);
    }

    public static EntitySelector ofName(String playerName) {
        return new EntitySelector('n', playerName);
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> all = source.getServer().getPlayerList().getPlayers();
        switch (kind) {
            case 'n': {
                ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(playerName);
                return player == null ? List.of() : List.of(player);
            }
            case 's':
                return source.getPlayer() == null ? List.of() : List.of(source.getPlayer());
            case 'a':
                return new ArrayList<>(all);
            case 'r':
                if (all.isEmpty()) {
                    return List.of();
                }
                return List.of(all.get((int) (Math.random() * all.size())));
            default: {
                Vec3 at = source.getPosition();
                return all.stream()
                        .filter(p -> p.level() == source.getLevel())
                        .min(Comparator.comparingDouble(p -> p.distanceToSqr(at)))
                        .map(List::of).orElse(List.of());
            }
        }
    }
}
