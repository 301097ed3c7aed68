// Stand-in for the host's net.minecraft.server.MinecraftServer: holds only what this project calls.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;

/**
 * The integrated server: levels by dimension (an overworld from the start), players, commands, scoreboard and a
 * task queue that {@link #tickServer()} drains at the start of each tick.
 */
public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final Scoreboard scoreboard = new Scoreboard();
    private final ServerFunctionManager functions = new ServerFunctionManager(this);
    private final RegistryAccess.Frozen registryAccess = RegistryAccess.fromBuiltIns();
    private final RecipeManager recipeManager = new RecipeManager();
    private final WorldData worldData = new WorldData();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int tickCount;

    public MinecraftServer() {
        new ServerLevel(this, Level.OVERWORLD);
    }

    /** Called by the ServerLevel constructor: the level becomes this server's level for its dimension. */
    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public ServerFunctionManager getFunctions() {
        return functions;
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public int getTickCount() {
        return tickCount;
    }

    /** The console: no entity, permission level 4, output printed as "[console] text". */
    public CommandSourceStack createCommandSourceStack() {
        // The console sits at the origin here; the host places it at the overworld's spawn.
        return new CommandSourceStack(this, overworld(), new Vec3(0.0, 0.0, 0.0), null, 4, "Server");
    }

    /** Queues a task for the start of the next tick (safe from any thread). */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One tick: count, queued tasks, START_SERVER_TICK, every level's tick, END_SERVER_TICK. */
    public void tickServer() {
        tickCount++;
        runQueuedTasks();
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        for (ServerLevel level : new ArrayList<>(levels.values())) {
            level.tick();
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** Runs the tasks queued before this call; tasks they queue wait for the next tick. */
    private void runQueuedTasks() {
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            if (task == null) {
                break;
            }
            try {
                task.run();
            } catch (RuntimeException e) {
                System.err.println("[server] task failed: " + e);
                e.printStackTrace();
            }
        }
    }
}
