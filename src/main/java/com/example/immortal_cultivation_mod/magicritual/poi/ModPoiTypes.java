/*
 * Registers, through a Forge deferred register, a point-of-interest type that matches every block
 * state of the spirit vein center block.
 */
package com.example.immortal_cultivation_mod.magicritual.poi;

import com.example.immortal_cultivation_mod.magicritual.block.ModBlocks;

import java.util.Set;

import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModPoiTypes {
    /**
     * The PoiType supplier runs during registration and reads the spirit vein center block, so
     * that block must already be registered by then.
     */
    public static final DeferredRegister<PoiType> POI_TYPES =
            DeferredRegister.create(ForgeRegistries.POI_TYPES, "immortal_cultivation_mod");

    /** Every state of the spirit vein center block; no tickets, found by searches only. */
    public static final RegistryObject<PoiType> SPIRIT_VEIN_CENTER_POI = POI_TYPES.register("spirit_vein_center_poi",
            () -> new PoiType(Set.copyOf(ModBlocks.SPIRIT_VEIN_CENTER.get().m_49965_().m_61056_()), 0, 1));

    private ModPoiTypes() {
    }
}
