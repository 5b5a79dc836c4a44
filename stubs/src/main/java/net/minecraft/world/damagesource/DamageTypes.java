// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageTypes (not the real interface).
package net.minecraft.world.damagesource;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface DamageTypes {
    ResourceKey<DamageType> f_268631_ = key("in_fire");
    ResourceKey<DamageType> f_268450_ = key("lightning_bolt");
    ResourceKey<DamageType> f_268468_ = key("on_fire");
    ResourceKey<DamageType> f_268546_ = key("lava");
    ResourceKey<DamageType> f_268612_ = key("starve");
    ResourceKey<DamageType> f_268671_ = key("fall");
    ResourceKey<DamageType> f_268724_ = key("out_of_world");
    ResourceKey<DamageType> f_286979_ = key("generic_kill");
    ResourceKey<DamageType> f_268722_ = key("outside_border");
    ResourceKey<DamageType> f_268515_ = key("magic");
    ResourceKey<DamageType> f_268530_ = key("indirect_magic");
    ResourceKey<DamageType> f_268444_ = key("freeze");
    ResourceKey<DamageType> f_268566_ = key("mob_attack");
    ResourceKey<DamageType> f_268464_ = key("player_attack");
    ResourceKey<DamageType> f_268511_ = key("arrow");
    ResourceKey<DamageType> f_268684_ = key("thrown");
    ResourceKey<DamageType> f_268565_ = key("explosion");
    ResourceKey<DamageType> f_268402_ = key("generic");
    ResourceKey<DamageType> f_268641_ = key("wither");

    private static ResourceKey<DamageType> key(String name) {
        ResourceKey<DamageType> key = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation(name));
        Defaults.VALUES.put(key, new DamageType(Defaults.msgId(name), 0.1F));
        return key;
    }

    /** The stand-in's built-in damage types, for whoever fills the damage type registry. */
    final class Defaults {
        static final Map<ResourceKey<DamageType>, DamageType> VALUES = new LinkedHashMap<>();

        private Defaults() {
        }

        static String msgId(String name) {
            StringBuilder sb = new StringBuilder();
            boolean upper = false;
            for (char c : name.toCharArray()) {
                if (c == '_') {
                    upper = true;
                } else {
                    sb.append(upper ? Character.toUpperCase(c) : c);
                    upper = false;
                }
            }
            return sb.toString();
        }

        public static Map<ResourceKey<DamageType>, DamageType> all() {
            ResourceKey<DamageType> touch = f_268402_;
            return java.util.Collections.unmodifiableMap(VALUES);
        }
    }
}
