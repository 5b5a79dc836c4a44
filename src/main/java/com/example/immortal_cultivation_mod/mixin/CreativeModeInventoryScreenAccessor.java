package com.example.immortal_cultivation_mod.mixin;

import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.world.item.CreativeModeTab;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CreativeModeInventoryScreen.class)
public interface CreativeModeInventoryScreenAccessor {
    /** The tab the creative screen shows, which the screen keeps in a static field. */
    @Accessor("selectedTab")
    static CreativeModeTab immortalCultivation$getSelectedTab() {
        // The mixin replaces this body when it is applied. The throw runs only if the accessor was
        // never applied.
        throw new AssertionError();
    }

    @Accessor("scrollOffs")
    void immortalCultivation$setScrollOffset(float offset);
}
