// Stand-in for Minecraft 1.20.1's net.minecraft.core.RegistryAccess (not the real class).
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraftforge.registries.ForgeRegistries;

/** Access to the registries by key. */
public interface RegistryAccess extends HolderLookup.Provider {
    /** registry(key) */
    <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key);

    /** registryOrThrow(key) */
    default <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>m_6632_(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    /** fromRegistryOfRegistries: looks registries up in the given root registry, then in the game's shared registries. */
    static RegistryAccess.Frozen m_206165_(Registry<? extends Registry<?>> root) {
        return new Frozen() {
            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public <E> Optional<Registry<E>> m_6632_(ResourceKey<? extends Registry<? extends E>> key) {
                Registry<E> found = (Registry<E>) root.m_7745_(key.m_135782_());
                if (found == null) {
                    found = (Registry<E>) ForgeRegistries.registry((ResourceKey) key);
                }
                // When both lookups give null this throws. Minecraft returns an empty Optional
                // instead.
                return Optional.of(found);
            }
        };
    }

    interface Frozen extends RegistryAccess {
    }
}
