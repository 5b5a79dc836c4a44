// Stand-in for Minecraft 1.20.1's net.minecraft.tags.StructureTags (not the real class).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.Structure;

public final class StructureTags {
    /** on_woodland_explorer_maps */
    public static final TagKey<Structure> f_215884_ = create("on_woodland_explorer_maps");
    /** on_ocean_explorer_maps */
    public static final TagKey<Structure> f_215885_ = create("on_ocean_explorer_maps");
    /** village */
    public static final TagKey<Structure> f_215889_ = create("village");
    /** mineshaft */
    public static final TagKey<Structure> f_215890_ = create("mineshaft");
    /** ruined_portal */
    public static final TagKey<Structure> f_215892_ = create("ruined_portal");

    private StructureTags() {
    }

    /**
     * Nothing fills these tags here, so they stay empty unless a tag file on the class path adds
     * entries.
     */
    private static TagKey<Structure> create(String name) {
        return TagKey.m_203882_(Registries.f_256944_, new ResourceLocation(name));
    }
}
