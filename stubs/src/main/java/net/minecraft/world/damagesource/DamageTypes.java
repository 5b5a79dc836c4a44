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
        // Every key gets exhaustion 0.1 and a message id made by camel-casing its name, so some
        // defaults differ from Minecraft's. For example, "mob_attack" becomes "mobAttack" here but
        // "mob" in the game, and fall, generic and magic have exhaustion 0.1 here but 0 in the
        // game.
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

        /** Every vanilla damage type of 1.20.1 (the built-in data pack's damage_type entries): name, message id, exhaustion. */
        public static Map<ResourceKey<DamageType>, DamageType> vanilla() {
            Map<ResourceKey<DamageType>, DamageType> out = new LinkedHashMap<>();
            String[][] entries = {
                    {"in_fire", "inFire", "0.1"}, {"lightning_bolt", "lightningBolt", "0.1"}, {"on_fire", "onFire", "0.0"},
                    {"lava", "lava", "0.1"}, {"hot_floor", "hotFloor", "0.1"}, {"in_wall", "inWall", "0.0"},
                    {"cramming", "cramming", "0.0"}, {"drown", "drown", "0.0"}, {"starve", "starve", "0.0"},
                    {"cactus", "cactus", "0.1"}, {"fall", "fall", "0.0"}, {"fly_into_wall", "flyIntoWall", "0.0"},
                    {"out_of_world", "outOfWorld", "0.0"}, {"generic", "generic", "0.0"}, {"magic", "magic", "0.0"},
                    {"wither", "wither", "0.0"}, {"dragon_breath", "dragonBreath", "0.0"}, {"dry_out", "dryout", "0.1"},
                    {"sweet_berry_bush", "sweetBerryBush", "0.1"}, {"freeze", "freeze", "0.0"}, {"stalagmite", "stalagmite", "0.0"},
                    {"falling_block", "fallingBlock", "0.1"}, {"falling_anvil", "anvil", "0.1"},
                    {"falling_stalactite", "fallingStalactite", "0.1"}, {"sting", "sting", "0.1"}, {"mob_attack", "mob", "0.1"},
                    {"mob_attack_no_aggro", "mob", "0.1"}, {"player_attack", "player", "0.1"}, {"arrow", "arrow", "0.1"},
                    {"trident", "trident", "0.1"}, {"mob_projectile", "mob", "0.1"}, {"fireworks", "fireworks", "0.1"},
                    {"unattributed_fireball", "onFire", "0.1"}, {"fireball", "fireball", "0.1"}, {"wither_skull", "witherSkull", "0.1"},
                    {"thrown", "thrown", "0.1"}, {"indirect_magic", "indirectMagic", "0.0"}, {"thorns", "thorns", "0.1"},
                    {"explosion", "explosion", "0.1"}, {"player_explosion", "explosion.player", "0.1"}, {"sonic_boom", "sonic_boom", "0.0"},
                    {"bad_respawn_point", "badRespawnPoint", "0.1"}, {"outside_border", "outsideBorder", "0.0"},
                    {"generic_kill", "genericKill", "0.0"}};
            for (String[] entry : entries) {
                out.put(ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation(entry[0])), new DamageType(entry[1], Float.parseFloat(entry[2])));
            }
            return out;
        }
    }
}
