/*
 * Bookkeeping for beast realms, where a realm is an index from 0 to 9. Each beast type has a base
 * realm looked up from its registry path, with variants one realm either side (the fox is fixed at
 * 2–4). Spawn code can pick a variant at random or deterministically from position, and saved data
 * is read back with clamping. applyAttributes uses powerScale, the ratio of cultivation max HP
 * between the actual and base realm, to scale stats while keeping the beast's health fraction.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.flame.FlameCraterShape;
import com.example.immortal_cultivation_mod.forgecompat.AttributeBridge;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ServerLevelAccessor;

public final class BeastRealms {
	/**
	 * Key for the realm integer, used both in entity tags and in item custom data.
	 */
	public static final String NBT_KEY = "BeastRealm";
	/**
	 * Modifier id; removing it before adding keeps repeated applyAttributes calls from stacking.
	 */
	private static final ResourceLocation SCALE =
			new ResourceLocation("immortal_cultivation_mod", "beast_realm_scale");
	/**
	 * Indexed by realm 0 to 9, and also passed to CultivationLevels lookups.
	 */
	private static final List<String> REALMS = List.of("凡人", "练气", "筑基",
		"金丹", "元婴", "化神", "炼虚", "合体", "大乘", "渡劫");

	private BeastRealms() {
	}

	/**
	 * Matches the registry path only, and returns -1 for types that are not realm beasts.
	 */
	public static int baseRealm(final EntityType<?> type) {
		final String id = BuiltInRegistries.f_256780_.m_7981_(type).m_135815_();
		return switch (id) {
			case "azure_spirit_silkworm", "green_patterned_spirit_devouring_rat",
				"red_backed_iron_scale_scorpion" -> 1;
			case "kongming_beetle", "thunderhorn_rock_badger",
				"frostspine_cave_bear", "wind_feather_cliff_deer",
				"ink_armored_stone_devouring_tortoise" -> 2;
			case "crimson_scale_flame_lizard", "ember_feather_fire_owl" -> 3;
			case "crimson_sky_flame_flood_dragon", "blood_ape_demon_general",
					"phantom_veil_fox" -> 4;
			default -> -1;
		};
	}

	/**
	 * Base 1 gives [0, 1, 2] and base 4 gives [3, 4, 5]; an unknown type gives an empty list.
	 */
	public static List<Integer> variants(final EntityType<?> type) {
		if (type == ModEntities.PHANTOM_VEIL_FOX.get()) {
			return List.of(2, 3, 4);
		}
		final int base = baseRealm(type);
		return base < 0 ? List.of() : List.of(base - 1, base, base + 1);
	}

	public static int clamp(final EntityType<?> type, final int realm) {
		final List<Integer> variants = variants(type);
		if (variants.isEmpty()) {
			throw new IllegalArgumentException(
				"Not a realm-variant beast: " + type);
		}
		// Clamps to the first and last variant, so a base-2 type asked for realm 7 gets 3.
		return GameApi.clamp((long) realm, GameApi.getFirst(variants), GameApi.getLast(variants));
	}

	public static int randomRealm(final EntityType<?> type, final RandomSource random) {
		final List<Integer> variants = variants(type);
		return variants.get(random.m_188503_(variants.size()));
	}

	public static int naturalRealm(final EntityType<?> type, final ServerLevelAccessor world,
		final BlockPos pos) {
		// Mixing the packed position, a level value and the type id's hash makes the same type at
		// the same spot always roll the same realm.
		final long seed = FlameCraterShape.mix(pos.m_121878_()
			^ world.m_6018_().m_7328_()
			^ BuiltInRegistries.f_256780_.m_7981_(type).hashCode());
		final List<Integer> variants = variants(type);
		// floorMod keeps the index non-negative when the mixed seed is negative.
		return variants.get(Math.floorMod(seed, variants.size()));
	}

	public static String level(final int realm) {
		final int index = GameApi.clamp((long) realm, 0, 9);
		// Realms outside 0..9 are clamped first, and every realm except 0 gets a suffix appended.
		return REALMS.get(index) + (index == 0 ? "" : "中期");
	}

	public static Component prefix(final int realm, final Component name) {
		// Builds "[" + realm display name + "] " + name, with the realm clamped the same way as in
		// level.
		final int index = GameApi.clamp((long) realm, 0, 9);
		return Component.m_237113_("[")
				.m_7220_(CultivationLevels.realmDisplayName(REALMS.get(index)))
				.m_130946_("] ")
				.m_7220_(name);
	}

	public static int savedRealm(final EntityType<?> type, final CompoundTag tag) {
		// A stored realm is clamped to the type's variants. Without one, two fox ids map to 2 and
		// 3, and anything else falls back to the base realm.
		if (tag.m_128441_(NBT_KEY)) {
			return clamp(type, tag.m_128451_(NBT_KEY));
		}
		return switch (tag.m_128461_("id")) {
			case "immortal_cultivation_mod:zhuji_phantom_veil_fox" -> 2;
			case "immortal_cultivation_mod:jindan_phantom_veil_fox" -> 3;
			default -> baseRealm(type);
		};
	}

	public static double powerScale(final Mob mob) {
		if (!(mob instanceof RealmBeast)) {
			return 1.0D;
		}
		// Ratio of the level definitions' max HP for the actual and base realms, so a beast at its
		// base realm scales by 1.0 and non-RealmBeasts always do.
		return (double) CultivationLevels.getLevelDef(level(((RealmBeast) mob)
				.beastRealm())).maxHp()
			/ CultivationLevels.getLevelDef(level(baseRealm(mob.m_6095_())))
				.maxHp();
	}

	public static void applyAttributes(final Mob mob) {
		// The health fraction is taken before any change and restored at the end, so a beast at
		// half health stays at half.
		final float ratio = mob.m_21233_() <= 0.0F ? 1.0F
				: mob.m_21223_() / mob.m_21233_();
		if (mob instanceof final PhantomVeilFoxEntity fox) {
			final PhantomVeilFoxTier tier = fox.realmTier();
			// The fox sets base values straight from its tier instead of using the scale modifier.
			mob.m_21051_(Attributes.f_22276_).m_22100_(tier.maxHealth());
			mob.m_21051_(Attributes.f_22281_)
				.m_22100_(tier.attackDamage());
			mob.m_21051_(Attributes.f_22284_).m_22100_(tier.armor());
			mob.m_21051_(Attributes.f_22285_)
				.m_22100_(tier.armorToughness());
			mob.m_21051_(Attributes.f_22279_)
				.m_22100_(tier.movementSpeed());
			mob.m_21051_(Attributes.f_22278_)
				.m_22100_(tier.knockbackResistance());
		} else {
			final double scale = powerScale(mob);
			for (final Attribute attribute : List.of(Attributes.f_22276_,
					Attributes.f_22284_, Attributes.f_22285_)) {
				final AttributeInstance instance = mob.m_21051_(attribute);
				if (instance != null) {
					AttributeBridge.removeModifier(instance, SCALE);
					// MULTIPLY_BASE adds base × amount, so max health ends up ×scale and armor and
					// toughness ×√scale. A scale of 4 gives 4× health and 2× armor.
					if (scale != 1.0D) {
						instance.m_22125_(AttributeBridge.modifier(SCALE,
							(attribute.equals(Attributes.f_22276_)
									? scale : Math.sqrt(scale)) - 1.0D,
								AttributeModifier.Operation
									.MULTIPLY_BASE));
					}
				}
			}
		}
		// Reapplies the saved fraction to the new maximum, floored at 0.
		mob.m_21153_(Math.max(0.0F, ratio * mob.m_21233_()));
	}
}
