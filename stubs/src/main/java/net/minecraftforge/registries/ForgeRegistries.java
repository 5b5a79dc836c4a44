// Stand-in for Forge 47's net.minecraftforge.registries.ForgeRegistries (not the real class).
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.loot.IGlobalLootModifier;

/** Every registry of the game, one shared ForgeRegistry per registry key, made on first use. */
public class ForgeRegistries {
    private static final Map<ResourceLocation, ForgeRegistry<?>> REGISTRIES = new LinkedHashMap<>();

    public static final IForgeRegistry<Item> ITEMS = registry(key("item"));
    public static final IForgeRegistry<Attribute> ATTRIBUTES = registry(key("attribute"));
    public static final IForgeRegistry<ParticleType<?>> PARTICLE_TYPES = registry(key("particle_type"));
    public static final IForgeRegistry<net.minecraft.sounds.SoundEvent> SOUND_EVENTS = registry(key("sound_event"));
    public static final IForgeRegistry<net.minecraft.world.level.block.Block> BLOCKS = registry(key("block"));
    public static final IForgeRegistry<net.minecraft.world.level.block.entity.BlockEntityType<?>> BLOCK_ENTITY_TYPES = registry(key("block_entity_type"));
    public static final IForgeRegistry<net.minecraft.world.inventory.MenuType<?>> MENU_TYPES = registry(key("menu"));
    public static final IForgeRegistry<net.minecraft.world.effect.MobEffect> MOB_EFFECTS = registry(key("mob_effect"));
    public static final IForgeRegistry<net.minecraft.world.entity.ai.village.poi.PoiType> POI_TYPES = registry(key("point_of_interest_type"));

    private ForgeRegistries() {
    }

    private static <T> ResourceKey<Registry<T>> key(String name) {
        return ResourceKey.m_135788_(new ResourceLocation("minecraft", name));
    }

    /** The shared registry for a key; Minecraft's BuiltInRegistries fields hand out the same objects. */
    @SuppressWarnings("unchecked")
    public static synchronized <T> ForgeRegistry<T> registry(ResourceKey<? extends Registry<T>> key) {
        return (ForgeRegistry<T>) REGISTRIES.computeIfAbsent(key.m_135782_(), k -> new ForgeRegistry<>(key));
    }

    /** All registries made so far, in the order they were first asked for. */
    public static synchronized List<ForgeRegistry<?>> all() {
        return new ArrayList<>(REGISTRIES.values());
    }

    public static final class Keys {
        public static final ResourceKey<Registry<Codec<? extends IGlobalLootModifier>>> GLOBAL_LOOT_MODIFIER_SERIALIZERS =
                ResourceKey.m_135788_(new ResourceLocation("forge", "global_loot_modifier_serializers"));
        /** The data-pack registry of biome modifiers (data/<namespace>/forge/biome_modifier). */
        public static final ResourceKey<Registry<net.minecraftforge.common.world.ForgeBiomeModifiers.BiomeModifier>> BIOME_MODIFIERS =
                ResourceKey.m_135788_(new ResourceLocation("forge", "biome_modifier"));

        private Keys() {
        }
    }
}
