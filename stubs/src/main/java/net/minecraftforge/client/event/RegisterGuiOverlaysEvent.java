// Stand-in for Forge 47's net.minecraftforge.client.event.RegisterGuiOverlaysEvent (not the real class).
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.event.IModBusEvent;

/**
 * Mod-bus event building the ordered HUD layer list (bottom first). Ids given as plain strings get
 * the registering mod's namespace. Anchors not in the list put the new layer at the top.
 */
public class RegisterGuiOverlaysEvent extends Event implements IModBusEvent {
    public record Entry(ResourceLocation id, IGuiOverlay overlay) {
    }

    private final List<Entry> overlays;
    private final String namespace;

    public RegisterGuiOverlaysEvent(List<Entry> overlays, String namespace) {
        this.overlays = overlays;
        this.namespace = namespace;
    }

    /**
     * Ids get the namespace that was active when the event was built, not, as in Forge, the one
     * active at each register call.
     */
    public RegisterGuiOverlaysEvent() {
        this(new ArrayList<>(), ModLoadingContext.get().getActiveNamespace());
    }

    private ResourceLocation key(String id) {
        ResourceLocation key = new ResourceLocation(namespace, id);
        for (Entry entry : overlays) {
            if (entry.id().equals(key)) {
                throw new IllegalStateException("Overlay already registered: " + key);
            }
        }
        return key;
    }

    private int indexOf(ResourceLocation id) {
        for (int i = 0; i < overlays.size(); i++) {
            if (overlays.get(i).id().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    public void registerBelowAll(String id, IGuiOverlay overlay) {
        overlays.add(0, new Entry(key(id), overlay));
    }

    public void registerBelow(ResourceLocation other, String id, IGuiOverlay overlay) {
        int index = indexOf(other);
        overlays.add(index < 0 ? 0 : index, new Entry(key(id), overlay));
    }

    public void registerAbove(ResourceLocation other, String id, IGuiOverlay overlay) {
        int index = indexOf(other);
        overlays.add(index < 0 ? overlays.size() : index + 1, new Entry(key(id), overlay));
    }

    public void registerAboveAll(String id, IGuiOverlay overlay) {
        overlays.add(new Entry(key(id), overlay));
    }

    public List<Entry> getOverlays() {
        return overlays;
    }
}
