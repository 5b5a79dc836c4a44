// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ItemCooldowns (not the real class).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, int[]> cooldowns = new HashMap<>();
    private int tickCount;

    /** isOnCooldown */
    public boolean m_41519_(Item item) {
        return m_41521_(item, 0.0F) > 0.0F;
    }

    /** getCooldownPercent: the part of the cooldown still to run, 0 when none. */
    public float m_41521_(Item item, float partialTick) {
        int[] span = cooldowns.get(item);
        if (span == null) {
            return 0.0F;
        }
        float total = span[1] - span[0];
        float left = span[1] - (tickCount + partialTick);
        return Math.max(0.0F, Math.min(1.0F, left / total));
    }

    /** tick: advances time and drops finished cooldowns. */
    public void m_41518_() {
        tickCount++;
        Iterator<Map.Entry<Item, int[]>> it = cooldowns.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Item, int[]> entry = it.next();
            if (entry.getValue()[1] <= tickCount) {
                it.remove();
                m_7432_(entry.getKey());
            }
        }
    }

    /** addCooldown */
    public void m_41524_(Item item, int ticks) {
        cooldowns.put(item, new int[] {tickCount, tickCount + ticks});
        m_6899_(item, ticks);
    }

    /** removeCooldown */
    public void m_41527_(Item item) {
        // In this stub the end hook runs only when a cooldown was present, unlike Minecraft, which
        // calls onCooldownEnded after every removal.
        if (cooldowns.remove(item) != null) {
            m_7432_(item);
        }
    }

    /** onCooldownStarted */
    protected void m_6899_(Item item, int ticks) {
    }

    /** onCooldownEnded */
    protected void m_7432_(Item item) {
    }
}
