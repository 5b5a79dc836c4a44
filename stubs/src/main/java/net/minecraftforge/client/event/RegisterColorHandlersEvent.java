// Stand-in for Forge 47's net.minecraftforge.client.event.RegisterColorHandlersEvent (not the real class).
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

public class RegisterColorHandlersEvent extends Event implements IModBusEvent {
    /** Collects item tint functions, one per item; the client reads them back. */
    public static class Item extends RegisterColorHandlersEvent {
        private final Map<net.minecraft.world.item.Item, ItemColor> colors;

        public Item(Map<net.minecraft.world.item.Item, ItemColor> colors) {
            this.colors = colors;
        }

        public Item() {
            this(new LinkedHashMap<>());
        }

        /**
         * Forge passes the tint to the game's item colour table, while this stub only records it
         * in the map, one entry per item.
         */
        public void register(ItemColor itemColor, ItemLike... items) {
            for (ItemLike item : items) {
                colors.put(item.m_5456_(), itemColor);
            }
        }

        public Map<net.minecraft.world.item.Item, ItemColor> getColors() {
            return colors;
        }
    }
}
