/*
 * Registers one block entity type for each ritual block that has an entity, tying each constructor
 * to the single block it may attach to. Each builder calls ModBlocks' get() inside its supplier,
 * which relies on blocks being registered before block entity types. The entity constructors read
 * their own type back from these fields.
 */
package com.example.immortal_cultivation_mod.magicritual.block.custom;

import com.example.immortal_cultivation_mod.magicritual.block.ModBlocks;

import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "immortal_cultivation_mod");

    /**
     * MagicCenterBlockEntity::new fits the builder because the constructor takes a position and a
     * state.
     */
    public static final RegistryObject<BlockEntityType<MagicCenterBlockEntity>> MAGIC_CENTER_BE = BLOCK_ENTITIES.register(
            "magic_center_be", () -> BlockEntityType.Builder.m_155273_(MagicCenterBlockEntity::new,
                    ModBlocks.MAGIC_CENTER_BLOCK.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<MagicCircleBlockEntity>> MAGIC_CIRCLE_BE = BLOCK_ENTITIES.register(
            "magic_circle_be", () -> BlockEntityType.Builder.m_155273_(MagicCircleBlockEntity::new,
                    ModBlocks.MAGIC_CIRCLE_BLOCK.get()).m_58966_(null));
    public static final RegistryObject<BlockEntityType<FogEscapeBlockEntity>> FOG_ESCAPE_BE = BLOCK_ENTITIES.register(
            "fog_escape_be", () -> BlockEntityType.Builder.m_155273_(FogEscapeBlockEntity::new,
                    ModBlocks.FOG_ESCAPE_BLOCK.get()).m_58966_(null));
    /**
     * ComboBlockEntity's constructor passes COMBO_BE, so this entry must exist for combo blocks to
     * load.
     */
    public static final RegistryObject<BlockEntityType<ComboBlockEntity>> COMBO_BE = BLOCK_ENTITIES.register(
            "combo_be", () -> BlockEntityType.Builder.m_155273_(ComboBlockEntity::new,
                    ModBlocks.COMBO_BLOCK.get()).m_58966_(null));
    /**
     * Gives vein centers a loaded entity that nearby scans can find.
     */
    public static final RegistryObject<BlockEntityType<SpiritVeinCenterBlockEntity>> SPIRIT_VEIN_CENTER_BE = BLOCK_ENTITIES.register(
            "spirit_vein_center_be", () -> BlockEntityType.Builder.m_155273_(SpiritVeinCenterBlockEntity::new,
                    ModBlocks.SPIRIT_VEIN_CENTER.get()).m_58966_(null));

    private ModBlockEntities() {
    }
}
