// Stand-in for Minecraft 1.20.1's net.minecraft.tags.DamageTypeTags (not the real class).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class DamageTypeTags {
    /** bypasses_resistance */
    public static final TagKey<DamageType> f_268413_ = create("bypasses_resistance");
    /** is_explosion */
    public static final TagKey<DamageType> f_268415_ = create("is_explosion");
    /** is_drowning */
    public static final TagKey<DamageType> f_268419_ = create("is_drowning");
    /** bypasses_shield */
    public static final TagKey<DamageType> f_268437_ = create("bypasses_shield");
    /** is_fall */
    public static final TagKey<DamageType> f_268490_ = create("is_fall");
    /** is_projectile */
    public static final TagKey<DamageType> f_268524_ = create("is_projectile");
    /** is_freezing */
    public static final TagKey<DamageType> f_268549_ = create("is_freezing");
    /** bypasses_armor */
    public static final TagKey<DamageType> f_268630_ = create("bypasses_armor");
    /** is_lightning */
    public static final TagKey<DamageType> f_268725_ = create("is_lightning");
    /** witch_resistant_to */
    public static final TagKey<DamageType> f_268731_ = create("witch_resistant_to");
    /** bypasses_invulnerability */
    public static final TagKey<DamageType> f_268738_ = create("bypasses_invulnerability");
    /** is_fire */
    public static final TagKey<DamageType> f_268745_ = create("is_fire");
    /** no_impact */
    public static final TagKey<DamageType> f_276146_ = create("no_impact");

    static {
        // The stand-in's own vanilla entries for the damage type tags the mod tests.
        add("is_fire", "in_fire", "on_fire", "lava", "hot_floor", "unattributed_fireball", "fireball");
        // These tags are filled as soon as the class loads, while vanilla reads them from data
        // pack files when resources load; tag files on the class path can still add to them here.
        add("is_projectile", "arrow", "trident", "mob_projectile", "unattributed_fireball", "fireball", "wither_skull", "thrown");
        add("is_explosion", "fireworks", "explosion", "player_explosion", "bad_respawn_point");
        add("bypasses_armor", "on_fire", "in_wall", "cramming", "drown", "fly_into_wall", "generic", "wither",
                "dragon_breath", "starve", "fall", "freeze", "stalagmite", "magic", "indirect_magic", "out_of_world",
                "generic_kill", "sonic_boom", "outside_border");
        add("bypasses_shield", "#minecraft:bypasses_armor", "falling_anvil", "falling_stalactite");
        add("bypasses_invulnerability", "out_of_world", "generic_kill");
        add("bypasses_resistance", "out_of_world", "generic_kill");
        add("is_fall", "fall", "stalagmite");
        add("is_drowning", "drown");
        add("is_freezing", "freeze");
        add("is_lightning", "lightning_bolt");
        add("witch_resistant_to", "magic", "indirect_magic", "sonic_boom", "thorns");
        add("no_impact", "drown");
    }

    private static void add(String tag, String... members) {
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (String member : members) {
            ids.add(member.startsWith("#") ? member : "minecraft:" + member);
        }
        TagLoader.addEntries(Registries.f_268580_, new ResourceLocation(tag), ids);
    }

    private DamageTypeTags() {
    }

    private static TagKey<DamageType> create(String name) {
        return TagKey.m_203882_(Registries.f_268580_, new ResourceLocation(name));
    }
}
