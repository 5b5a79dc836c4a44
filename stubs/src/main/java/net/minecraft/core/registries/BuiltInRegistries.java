// Stand-in for Minecraft 1.20.1's net.minecraft.core.registries.BuiltInRegistries (not the real class).
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The game's built-in registries. Each field is the same registry object that Forge's registries
 * hand out for that key, so what DeferredRegister fills is what these fields see.
 */
public class BuiltInRegistries {
    /** root: the registry of registries */
    public static final MappedRegistry<Registry<?>> f_257047_ =
            new MappedRegistry<>(ResourceKey.m_135788_(new ResourceLocation("minecraft", "root")));

    /** item */
    public static final Registry<Item> f_257033_ = shared(Registries.f_256913_);
    /** block */
    public static final Registry<Block> f_256975_ = shared(Registries.f_256747_);
    /** entity_type */
    public static final Registry<EntityType<?>> f_256780_ = shared(Registries.f_256939_);
    /** mob_effect */
    public static final Registry<MobEffect> f_256974_ = shared(Registries.f_256929_);
    /** attribute */
    public static final Registry<Attribute> f_256951_ = shared(ResourceKey.m_135788_(new ResourceLocation("minecraft", "attribute")));
    /** particle_type */
    public static final Registry<ParticleType<?>> f_257034_ = shared(ResourceKey.m_135788_(new ResourceLocation("minecraft", "particle_type")));
    /** creative_mode_tab */
    public static final Registry<CreativeModeTab> f_279662_ = shared(Registries.f_279569_);

    private BuiltInRegistries() {
    }

    /** The shared registry for a key, also listed in the root registry. */
    public static <T> Registry<T> shared(ResourceKey<? extends Registry<T>> key) {
        // The game's class has no shared(); code calling it compiles only against this stub.
        Registry<T> registry = ForgeRegistries.registry(key);
        synchronized (f_257047_) {
            if (!f_257047_.m_7804_(key.m_135782_())) {
                f_257047_.put(key.m_135782_(), registry);
            }
        }
        return registry;
    }
}
