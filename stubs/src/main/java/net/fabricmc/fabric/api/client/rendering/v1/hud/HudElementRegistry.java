// Stand-in for the host's net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry: holds only what this project calls.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** The HUD elements in drawing order; the vanilla elements are placeholders that draw nothing. */
public class HudElementRegistry {
    private record Entry(Identifier id, HudElement element) {
    }

    private static final List<Entry> ELEMENTS = new ArrayList<>();

    static {
        // Only chat exists here; Fabric lists every vanilla HUD layer.
        ELEMENTS.add(new Entry(VanillaHudElements.CHAT, (graphics, delta) -> { }));
    }

    private HudElementRegistry() {
    }

    public static void attachElementBefore(Identifier beforeThis, Identifier id, HudElement element) {
        int at = indexOf(beforeThis);
        if (at < 0) throw new IllegalArgumentException("No HUD element " + beforeThis);
        if (indexOf(id) >= 0) throw new IllegalArgumentException("Duplicate HUD element " + id);
        ELEMENTS.add(at, new Entry(id, element));
    }

    public static void addLast(Identifier id, HudElement element) {
        if (indexOf(id) >= 0) throw new IllegalArgumentException("Duplicate HUD element " + id);
        ELEMENTS.add(new Entry(id, element));
    }

    private static int indexOf(Identifier id) {
        for (int i = 0; i < ELEMENTS.size(); i++) {
            if (ELEMENTS.get(i).id().equals(id)) return i;
        }
        return -1;
    }

    /** The ids in drawing order. */
    public static List<Identifier> ids() {
        List<Identifier> ids = new ArrayList<>();
        for (Entry e : ELEMENTS) ids.add(e.id());
        return ids;
    }

    /** Called once per client frame: every element in order. */
    public static void renderAll(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        for (Entry e : new ArrayList<>(ELEMENTS)) e.element().render(graphics, deltaTracker);
    }
}
