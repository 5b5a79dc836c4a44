/*
 * Assigns a realm tier to each kind of target this mod knows, so the damage handler can compare it
 * with an attack's estimated power tier. Checks run in order and the first matching type decides,
 * so an entity implementing RealmBeast always reports its own beast realm before any later rule is
 * tried. Players and several beasts read a stored realm through CultivationLevels, some entity
 * types have a fixed tier, and anything unmatched yields -1, which turns adjustment off.
 */
package com.example.immortal_cultivation_mod.externalpower;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.companion.XuanjinRules;
import com.example.immortal_cultivation_mod.entity.AzureSpiritSilkwormEntity;
import com.example.immortal_cultivation_mod.entity.BloodApeDemonGeneralEntity;
import com.example.immortal_cultivation_mod.entity.CrimsonScaleFlameLizardEntity;
import com.example.immortal_cultivation_mod.entity.CrimsonSkyFlameFloodDragonEntity;
import com.example.immortal_cultivation_mod.entity.CultivationBestiaryBeastEntity;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.FrostspineCaveBearEntity;
import com.example.immortal_cultivation_mod.entity.KongmingBeetleEntity;
import com.example.immortal_cultivation_mod.entity.PhantomVeilFoxEntity;
import com.example.immortal_cultivation_mod.entity.RealmBeast;
import com.example.immortal_cultivation_mod.entity.ThunderhornRockBadgerEntity;
import com.example.immortal_cultivation_mod.entity.VaultGuardianEntity;
import com.example.immortal_cultivation_mod.entity.XuanjinZhengEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Maps this mod's players, NPCs and beasts to their realm tier. */
public final class ExternalPowerTargets {
	private ExternalPowerTargets() {
	}

	/** @return the target's realm tier, or -1 for targets whose damage is not adjusted. */
	public static int realm(LivingEntity entity) {
		if (entity instanceof RealmBeast beast) return beast.beastRealm();
		if (entity instanceof Player player) {
			return CultivationLevels.getRealmIndex(ModAttachments.getData(player).cultivationLevel());
		}
		if (entity instanceof CultivationNpc npc) return CultivationLevels.getRealmIndex(npc.npcRealm());
		if (entity instanceof PhantomVeilFoxEntity fox) return CultivationLevels.getRealmIndex(fox.cultivationRealm());
		if (entity instanceof FrostspineCaveBearEntity bear) return CultivationLevels.getRealmIndex(bear.cultivationRealm());
		if (entity instanceof ThunderhornRockBadgerEntity badger) return CultivationLevels.getRealmIndex(badger.cultivationRealm());
		if (entity instanceof VaultGuardianEntity guardian) return CultivationLevels.getRealmIndex(guardian.cultivationRealm());
		// These entity types carry no stored realm and get fixed tiers from 4 down to 1.
		if (entity instanceof CrimsonSkyFlameFloodDragonEntity || entity instanceof BloodApeDemonGeneralEntity) return 4;
		if (entity instanceof CrimsonScaleFlameLizardEntity) return 3;
		if (entity instanceof KongmingBeetleEntity) return 2;
		if (entity instanceof AzureSpiritSilkwormEntity) return 1;
		// Integer division groups stages in threes: stages 1-3 give 1, 4-6 give 2 (stage 4: 6/3 =
		// 2), and stage 0 gives 0.
		if (entity instanceof XuanjinZhengEntity zheng) return (XuanjinRules.stage(zheng.seal()).realmStage() + 2) / 3;
		// The switch lists every kind handled here; each maps to tier 1, 2 or 3.
		if (entity instanceof CultivationBestiaryBeastEntity beast) return switch (beast.kind()) {
			case SPIRIT_DEVOURING_RAT, IRON_SCALE_SCORPION -> 1;
			case WIND_FEATHER_CLIFF_DEER, STONE_DEVOURING_TORTOISE -> 2;
			case EMBER_FEATHER_FIRE_OWL -> 3;
		};
		return -1;
	}

	/**
	 * Labels tiers 0 to 9 for the debug log; any other value, including -1 or tiers above 9,
	 * prints "Extreme / special".
	 */
	public static String name(int realm) {
		return switch (realm) {
			case 0 -> "Mortal";
			case 1 -> "练气";
			case 2 -> "筑基";
			case 3 -> "金丹";
			case 4 -> "元婴";
			case 5 -> "化神";
			case 6 -> "炼虚";
			case 7 -> "合体";
			case 8 -> "大乘";
			case 9 -> "渡劫";
			default -> "Extreme / special";
		};
	}
}
