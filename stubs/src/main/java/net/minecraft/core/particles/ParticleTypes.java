// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.ParticleTypes (not the real class).
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * The game's particle types the mod uses, registered in the particle type registry. The stand-in
 * names each one after its field.
 */
public class ParticleTypes {
    /** dust (coloured dust) */
    public static final ParticleType<DustParticleOptions> f_123811_ = register("dust", new ParticleType<>(false, DustParticleOptions.f_123856_));
    /** block (block-state particles) */
    public static final ParticleType<BlockParticleOption> f_123794_ = register("block", new ParticleType<>(false, BlockParticleOption.f_123624_));
    /** falling dust (block-state particles) */
    public static final ParticleType<BlockParticleOption> f_123814_ = register("falling_dust", new ParticleType<>(false, BlockParticleOption.f_123624_));
    /** item (item-stack particles) */
    public static final ParticleType<ItemParticleOption> f_123752_ = register("item", new ParticleType<>(false, ItemParticleOption.f_123700_));
    /**
     * The game registers these types under its own ids, so looking one up by a game id such as
     * minecraft:flame gets none of them in this stub.
     */
    public static final SimpleParticleType f_123744_ = register("f_123744", new SimpleParticleType(false));
    public static final SimpleParticleType f_123749_ = register("f_123749", new SimpleParticleType(false));
    public static final SimpleParticleType f_123745_ = register("f_123745", new SimpleParticleType(false));
    public static final SimpleParticleType f_123746_ = register("f_123746", new SimpleParticleType(false));
    public static final SimpleParticleType f_123747_ = register("f_123747", new SimpleParticleType(false));
    public static final SimpleParticleType f_123748_ = register("f_123748", new SimpleParticleType(false));
    public static final SimpleParticleType f_123754_ = register("f_123754", new SimpleParticleType(false));
    public static final SimpleParticleType f_123755_ = register("f_123755", new SimpleParticleType(false));
    public static final SimpleParticleType f_123756_ = register("f_123756", new SimpleParticleType(false));
    public static final SimpleParticleType f_123759_ = register("f_123759", new SimpleParticleType(false));
    public static final SimpleParticleType f_123760_ = register("f_123760", new SimpleParticleType(false));
    public static final SimpleParticleType f_123762_ = register("f_123762", new SimpleParticleType(false));
    public static final SimpleParticleType f_123766_ = register("f_123766", new SimpleParticleType(false));
    public static final SimpleParticleType f_123767_ = register("f_123767", new SimpleParticleType(false));
    public static final SimpleParticleType f_123769_ = register("f_123769", new SimpleParticleType(false));
    public static final SimpleParticleType f_123771_ = register("f_123771", new SimpleParticleType(false));
    public static final SimpleParticleType f_123777_ = register("f_123777", new SimpleParticleType(false));
    public static final SimpleParticleType f_123778_ = register("f_123778", new SimpleParticleType(false));
    public static final SimpleParticleType f_123783_ = register("f_123783", new SimpleParticleType(false));
    public static final SimpleParticleType f_123789_ = register("f_123789", new SimpleParticleType(false));
    public static final SimpleParticleType f_123790_ = register("f_123790", new SimpleParticleType(false));
    public static final SimpleParticleType f_123796_ = register("f_123796", new SimpleParticleType(false));
    public static final SimpleParticleType f_123797_ = register("f_123797", new SimpleParticleType(false));
    public static final SimpleParticleType f_123798_ = register("f_123798", new SimpleParticleType(false));
    public static final SimpleParticleType f_123804_ = register("f_123804", new SimpleParticleType(false));
    public static final SimpleParticleType f_123805_ = register("f_123805", new SimpleParticleType(false));
    public static final SimpleParticleType f_123808_ = register("f_123808", new SimpleParticleType(false));
    public static final SimpleParticleType f_123809_ = register("f_123809", new SimpleParticleType(false));
    public static final SimpleParticleType f_123810_ = register("f_123810", new SimpleParticleType(false));
    public static final SimpleParticleType f_123812_ = register("f_123812", new SimpleParticleType(false));
    public static final SimpleParticleType f_123813_ = register("f_123813", new SimpleParticleType(false));
    public static final SimpleParticleType f_123815_ = register("f_123815", new SimpleParticleType(false));
    public static final SimpleParticleType f_175821_ = register("f_175821", new SimpleParticleType(false));
    public static final SimpleParticleType f_175827_ = register("f_175827", new SimpleParticleType(false));
    public static final SimpleParticleType f_175829_ = register("f_175829", new SimpleParticleType(false));
    public static final SimpleParticleType f_175830_ = register("f_175830", new SimpleParticleType(false));
    public static final SimpleParticleType f_175834_ = register("f_175834", new SimpleParticleType(false));
    public static final SimpleParticleType f_235898_ = register("f_235898", new SimpleParticleType(false));

    private ParticleTypes() {
    }

    private static <T extends ParticleType<?>> T register(String name, T type) {
        Registry.m_122965_(BuiltInRegistries.f_257034_, new ResourceLocation("minecraft", name), type);
        return type;
    }
}
