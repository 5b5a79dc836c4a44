// Stand-in for Curios' top.theillusivec4.curios.api.client.CuriosRendererRegistry (not the real class).
package top.theillusivec4.curios.api.client;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import net.minecraft.world.item.Item;

/** Curio renderers by item: suppliers are registered at client setup and each is made once, on first use. */
public final class CuriosRendererRegistry {
    private static final Map<Item, Supplier<ICurioRenderer>> SUPPLIERS = new LinkedHashMap<>();
    private static final Map<Item, ICurioRenderer> RENDERERS = new LinkedHashMap<>();

    private CuriosRendererRegistry() {
    }

    public static synchronized void register(Item item, Supplier<ICurioRenderer> renderer) {
        SUPPLIERS.put(item, renderer);
        RENDERERS.remove(item);
    }

    public static synchronized Optional<ICurioRenderer> getRenderer(Item item) {
        ICurioRenderer renderer = RENDERERS.get(item);
        if (renderer == null) {
            Supplier<ICurioRenderer> supplier = SUPPLIERS.get(item);
            if (supplier == null) {
                return Optional.empty();
            }
            renderer = supplier.get();
            RENDERERS.put(item, renderer);
        }
        return Optional.of(renderer);
    }

    /** Items with a registered renderer, in registration order. */
    public static synchronized Map<Item, Supplier<ICurioRenderer>> registered() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(SUPPLIERS));
    }
}
