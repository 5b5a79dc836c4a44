// Stand-in for Minecraft 1.20.1's net.minecraft.stats.Stats (not the real class).
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * PLAY_TIME is only a location here; vanilla also registers it as a custom stat.
 */
public class Stats {
    /** ITEM_PICKED_UP */
    public static final StatType<Item> f_12984_ = new StatType<>("picked_up");
    /** CUSTOM */
    public static final StatType<ResourceLocation> f_12988_ = new StatType<>("custom");
    /** PLAY_TIME */
    public static final ResourceLocation f_144255_ = new ResourceLocation("play_time");

    private Stats() {
    }
}
