// Stand-in for the host's net.minecraft.client.Minecraft: holds only what this project calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.WolfRenderer;
import net.minecraft.client.renderer.entity.state.WolfRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

/**
 * The one client of this JVM. Created by the start code after the server (create), joined to one server player
 * (connect); each tick() is one client tick plus one frame whose draw calls do nothing.
 */
public class Minecraft {
    /** The GUI-scaled window size every screen and frame uses. */
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;
    /**
     * Fixed at 1 here. Minecraft's partial tick varies from 0 to 1 with the time elapsed within a
     * tick.
     */
    public static final float PARTIAL_TICK = 1.0F;

    private static Minecraft instance;

    @Nullable public LocalPlayer player;
    @Nullable public ClientLevel level;
    @Nullable public HitResult hitResult;
    @Nullable public Screen screen;
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    /** What the layers submitted in the last frame. */
    public final SubmitNodeCollector submitNodeCollector = new SubmitNodeCollector();

    private final ServerLevel overworld;
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    @Nullable private ClientPacketListener connection;
    @Nullable private WolfRenderer wolfRenderer;

    private Minecraft(ServerLevel overworld) {
        this.overworld = overworld;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Makes the client (once per JVM); later calls return the existing one. */
    public static synchronized Minecraft create(ServerLevel overworld) {
        if (instance == null) instance = new Minecraft(overworld);
        return instance;
    }

    /** Joins the client to its server player: the client level and the LocalPlayer mirroring it. */
    public void connect(ServerPlayer twin) {
        if (connection != null) throw new IllegalStateException("Client already connected to " + connection.serverPlayer().getScoreboardName());
        twin.hasClient = true;
        connection = new ClientPacketListener(twin);
        level = new ClientLevel(twin.serverLevel() != null ? twin.serverLevel() : overworld);
        player = new LocalPlayer(level, connection);
        player.syncFrom(twin);
    }

    /** Leaves the server: closes the screen, fires DISCONNECT, drops player and level. */
    public void disconnect() {
        if (connection == null) return;
        setScreen(null);
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
        connection.serverPlayer().hasClient = false;
        connection = null;
        player = null;
        level = null;
        hitResult = null;
    }

    @Nullable
    public ClientPacketListener getConnection() {
        return connection;
    }

    public ItemModelResolver getItemModelResolver() {
        return itemModelResolver;
    }

    /** Queues a task for the start of the next client tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Closes the old screen (removed) and initialises the new one at the GUI size. */
    public void setScreen(@Nullable Screen newScreen) {
        Screen old = this.screen;
        this.screen = newScreen;
        if (old != null && old != newScreen) old.removed();
        if (newScreen != null) newScreen.init(this, GUI_WIDTH, GUI_HEIGHT);
    }

    public void setScreenAndShow(@Nullable Screen newScreen) {
        setScreen(newScreen);
    }

    /** One client tick: tasks, START, sync from the server player, screen tick, END, then one frame. */
    public void tick() {
        runQueuedTasks();
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        syncFromServer();
        if (screen != null) screen.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        frame();
    }

    private void runQueuedTasks() {
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            if (task == null) break;
            try {
                task.run();
            } catch (RuntimeException e) {
                System.err.println("[client] task failed: " + e);
                e.printStackTrace();
            }
        }
    }

    /** The shift key follows the server player's shift state; a menu the server closed closes here too. */
    private void syncFromServer() {
        if (connection == null || player == null) return;
        ServerPlayer twin = connection.serverPlayer();
        if (twin.containerMenu != twin.inventoryMenu) twin.containerMenu.broadcastChanges();
        player.syncFrom(twin);
        options.keyShift.setDown(twin.isShiftKeyDown());
        if (player.containerMenu != player.inventoryMenu
                && (twin.containerMenu == twin.inventoryMenu || twin.containerMenu.containerId != player.containerMenu.containerId)) {
            player.clientSideCloseContainer();
            if (screen instanceof AbstractContainerScreen<?>) setScreen(null);
        }
    }

    /** One frame: the wolves (renderer made once, so its mixins run), the HUD elements, then the screen. */
    private void frame() {
        submitNodeCollector.clear();
        if (level != null) {
            if (wolfRenderer == null) wolfRenderer = new WolfRenderer(new EntityRendererProvider.Context(itemModelResolver));
            List<Wolf> wolves = new ArrayList<>();
            // Only wolves go through a renderer here, while Minecraft renders every entity in
            // view.
            for (Entity entity : level.entitiesForRendering()) {
                if (entity instanceof Wolf wolf) wolves.add(wolf);
            }
            for (Wolf wolf : wolves) {
                WolfRenderState state = new WolfRenderState();
                wolfRenderer.extractRenderState(wolf, state, PARTIAL_TICK);
                PoseStack pose = new PoseStack();
                wolfRenderer.submit(state, pose, submitNodeCollector);
                if (!pose.isClear()) throw new IllegalStateException("A wolf render layer left the pose stack unbalanced");
            }
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(GUI_WIDTH, GUI_HEIGHT);
        HudElementRegistry.renderAll(graphics, new DeltaTracker(PARTIAL_TICK));
        if (screen != null) screen.extractRenderState(graphics, GUI_WIDTH / 2, GUI_HEIGHT / 2, PARTIAL_TICK);
    }
}
