// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.StructureType (not the real class).
package net.minecraft.world.level.levelgen.structure;

import com.mojang.serialization.Codec;

public interface StructureType<S extends Structure> {
    Codec<S> m_226885_();
}
