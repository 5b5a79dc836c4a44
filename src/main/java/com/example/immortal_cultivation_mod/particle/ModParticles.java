/*
 * Declares the mod's particle types on a Forge DeferredRegister under the immortal_cultivation_mod
 * namespace. Each constant is a RegistryObject handle whose value exists only after register(bus)
 * has attached the register to the mod event bus and registration has run. Callers such as
 * MethodQiParticleEffects keep the handles and call get() only when they spawn or resolve
 * particles.
 */
package com.example.immortal_cultivation_mod.particle;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModParticles {
    /**
     * Must stay above every registerSimple call: static fields initialise in text order, so the
     * constants below would otherwise call register on a null register.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES = DeferredRegister.create(
            ForgeRegistries.PARTICLE_TYPES, "immortal_cultivation_mod");

    /**
     * Every type here is a plain SimpleParticleType with overrideLimiter false, so it obeys the
     * client's particle limit; the id becomes the registry path that particle definition files
     * must match.
     */
    private static RegistryObject<SimpleParticleType> registerSimple(String id) {
        return PARTICLE_TYPES.register(id, () -> new SimpleParticleType(false));
    }

    /**
     * The string ids, not the field names, are what gets registered; renaming a field leaves the
     * registry unchanged, but changing a string changes the registered name.
     */
    public static final RegistryObject<SimpleParticleType> VESSEL_FLAME_CRIMSON = registerSimple("vessel_flame_crimson");
    public static final RegistryObject<SimpleParticleType> VESSEL_FLAME_EARTH   = registerSimple("vessel_flame_earth");
    public static final RegistryObject<SimpleParticleType> VESSEL_FLAME_WOOD    = registerSimple("vessel_flame_wood");
    public static final RegistryObject<SimpleParticleType> VESSEL_FLAME_SOLAR   = registerSimple("vessel_flame_solar");
    public static final RegistryObject<SimpleParticleType> VESSEL_FLAME_NETHER  = registerSimple("vessel_flame_nether");
    public static final RegistryObject<SimpleParticleType> VESSEL_FLAME_THUNDER = registerSimple("vessel_flame_thunder");
    public static final RegistryObject<SimpleParticleType> VESSEL_FLAME_DRAGON  = registerSimple("vessel_flame_dragon");
    public static final RegistryObject<SimpleParticleType> VESSEL_FLAME_HEAVENLY = registerSimple("vessel_flame_heavenly");

    /**
     * The twelve method-Qi types that MethodQiParticleEffects chooses from: ten element particles,
     * blood for blood-demon methods and neutral as the fallback.
     */
    public static final RegistryObject<SimpleParticleType> METHOD_QI_METAL = registerSimple("method_qi_metal");
    public static final RegistryObject<SimpleParticleType> METHOD_QI_WOOD = registerSimple("method_qi_wood");
    public static final RegistryObject<SimpleParticleType> METHOD_QI_WATER = registerSimple("method_qi_water");
    public static final RegistryObject<SimpleParticleType> METHOD_QI_FIRE = registerSimple("method_qi_fire");
    public static final RegistryObject<SimpleParticleType> METHOD_QI_EARTH = registerSimple("method_qi_earth");
    public static final RegistryObject<SimpleParticleType> METHOD_QI_THUNDER = registerSimple("method_qi_thunder");
    public static final RegistryObject<SimpleParticleType> METHOD_QI_ICE = registerSimple("method_qi_ice");
    public static final RegistryObject<SimpleParticleType> METHOD_QI_WIND = registerSimple("method_qi_wind");
    /**
     * Field names and ids differ here: YANG registers as method_qi_light and YIN as
     * method_qi_dark.
     */
    public static final RegistryObject<SimpleParticleType> METHOD_QI_YANG = registerSimple("method_qi_light");
    public static final RegistryObject<SimpleParticleType> METHOD_QI_YIN = registerSimple("method_qi_dark");
    public static final RegistryObject<SimpleParticleType> METHOD_QI_BLOOD = registerSimple("method_qi_blood");
    public static final RegistryObject<SimpleParticleType> METHOD_QI_NEUTRAL = registerSimple("method_qi_neutral");

    public static final RegistryObject<SimpleParticleType> DRAGON_EMBER = registerSimple("dragon_ember");
    public static final RegistryObject<SimpleParticleType> DRAGON_SCALE_SPARK = registerSimple("dragon_scale_spark");
    public static final RegistryObject<SimpleParticleType> DRAGON_FIRE_SIGIL = registerSimple("dragon_fire_sigil");

    public static final RegistryObject<SimpleParticleType> SOLAR_EMBER = registerSimple("solar_ember");
    public static final RegistryObject<SimpleParticleType> SOLAR_CORE = registerSimple("solar_core");
    public static final RegistryObject<SimpleParticleType> SOLAR_SIGIL = registerSimple("solar_sigil");

    public static final RegistryObject<SimpleParticleType> BLACK_FLAME_CORE = registerSimple("black_flame_core");
    public static final RegistryObject<SimpleParticleType> BLACK_FLAME_EDGE = registerSimple("black_flame_edge");
    public static final RegistryObject<SimpleParticleType> BLACK_FLAME_ASH = registerSimple("black_flame_ash");
    public static final RegistryObject<SimpleParticleType> BLACK_FLAME_SPARK = registerSimple("black_flame_spark");

    public static final RegistryObject<SimpleParticleType> JINDAN_SONIC_RING = registerSimple("jindan_sonic_ring");
    public static final RegistryObject<SimpleParticleType> JINDAN_SMASH_RING = registerSimple("jindan_smash_ring");

    public static final RegistryObject<SimpleParticleType> AMBIENT_ASH = registerSimple("ambient_ash");
    public static final RegistryObject<SimpleParticleType> DING_GOLDEN_STEAM = registerSimple("ding_golden_steam");
    public static final RegistryObject<SimpleParticleType> AMBIENT_LEAF = registerSimple("ambient_leaf");
    public static final RegistryObject<SimpleParticleType> AMBIENT_FROST = registerSimple("ambient_frost");
    public static final RegistryObject<SimpleParticleType> AMBIENT_EMBER = registerSimple("ambient_ember");
    public static final RegistryObject<SimpleParticleType> AMBIENT_SPIRIT = registerSimple("ambient_spirit");
    /**
     * These two fields drop part of their id: they register as spell_library_spark and
     * spell_library_void.
     */
    public static final RegistryObject<SimpleParticleType> SPELL_SPARK = registerSimple("spell_library_spark");
    public static final RegistryObject<SimpleParticleType> SPELL_VOID = registerSimple("spell_library_void");

    /**
     * Call once with the mod event bus; until then nothing above is registered, and get() on any
     * handle fails.
     */
    public static void register(IEventBus bus) {
        PARTICLE_TYPES.register(bus);
    }
}

/*
Register simple particle types for cultivation effects.
*/
