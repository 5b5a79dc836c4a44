/*
 * Maps weapon specs to skill animation types and sends the chosen type's packet id to clients.
 * type picks a Type for a HigherWeaponSpec. play sends the player's m_20148_() value and that id
 * in a CombatPayloads.ClientboundSwordComboAnimationPayload to the player and every player
 * tracking them. fromPacket turns a received id back into a Type.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.item.HigherWeaponSpec;

import net.minecraft.server.level.ServerPlayer;

public final class WeaponUseAnimations {
    private WeaponUseAnimations() {
    }

    public enum Type {
        SWORD(-20, "weapon_skill_sword", false),
        SABER(-21, "weapon_skill_saber", false),
        GREATSWORD(-22, "weapon_skill_greatsword", true),
        SPEAR(-23, "weapon_skill_spear", true),
        HALBERD(-24, "weapon_skill_halberd", true),
        HAMMER(-25, "weapon_skill_hammer", true),
        FAN(-26, "weapon_skill_fan", false),
        WHIP(-27, "weapon_skill_whip", false),
        HOOK(-28, "weapon_skill_hook", false),
        BANNER(-29, "weapon_skill_banner", true),
        FUCHEN(-30, "weapon_skill_fuchen", true),
        KNIFE(-31, "weapon_skill_knife", false);

        /**
         * Negative ids from -20 down to -31, one per constant; they must stay distinct because
         * fromPacket returns the first match it finds.
         */
        public final int packetId;
        public final String clip;
        public final boolean bothArms;

        Type(int packetId, String clip, boolean bothArms) {
            this.packetId = packetId;
            this.clip = clip;
            this.bothArms = bothArms;
        }
    }

    public static Type type(final HigherWeaponSpec spec) {
        // The switch has no default, so it compiles only while every HigherWeaponSpec constant has
        // a case here; adding a spec means adding a line.
        return switch (spec) {
            case BLACK_IRON_JIAN, THUNDERWOOD_SWORD, SEVEN_STAR_SWORD -> Type.SWORD;
            case FLAME_PATTERN_DAO -> Type.SABER;
            case BLACK_IRON_GREATSWORD -> Type.GREATSWORD;
            case MOON_CRESCENT_HALBERD -> Type.HALBERD;
            case EARTHBREAKER_HAMMER -> Type.HAMMER;
            case WIND_FEATHER_FAN -> Type.FAN;
            case SPIRIT_SILK_WHIP -> Type.WHIP;
            case SOUL_HOOK -> Type.HOOK;
        };
    }

    /**
     * Scans all twelve constants in order: -25 yields HAMMER, while an id outside -20..-31, such
     * as -19, yields null, so callers must handle null.
     */
    public static Type fromPacket(final int id) {
        for (Type type : Type.values()) {
            if (type.packetId == id) return type;
        }
        return null;
    }

    public static void play(final ServerPlayer player, final Type type) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                player,
                new CombatPayloads.ClientboundSwordComboAnimationPayload(
                        player.m_20148_(),
                        type.packetId));
    }
}
