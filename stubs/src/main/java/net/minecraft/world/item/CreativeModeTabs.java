// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.CreativeModeTabs (not the real class).
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Only the spawn egg key exists here; Minecraft defines a key for every built-in tab.
 */
public class CreativeModeTabs {
    /** SPAWN_EGGS */
    public static final ResourceKey<CreativeModeTab> f_256797_ =
            ResourceKey.m_135785_(Registries.f_279569_, new ResourceLocation("spawn_eggs"));

    private CreativeModeTabs() {
    }
}
