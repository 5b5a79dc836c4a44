/*
 * Registers the mod's mob effects through one DeferredRegister under the immortal_cultivation_mod
 * namespace; that register has to be attached to the mod event bus before any RegistryObject below
 * can be read with get(). Most entries are PlainEffect markers with no behaviour of their own, or
 * slowing variants that only carry a movement-speed modifier, and the rest use their own effect
 * classes. FlightEffect holds the only logic here: it grants flight when applied and withdraws it
 * on removal, coordinating through a persistent-data flag and a check on both flight effects.
 */
package com.example.immortal_cultivation_mod.effect;

import com.example.immortal_cultivation_mod.flame.SpiritFlameBurnEffect;
import com.example.immortal_cultivation_mod.forgecompat.AttributeBridge;
import com.example.immortal_cultivation_mod.magicritual.effect.custom.BleedingEffect;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModEffects {
    /**
     * register, plain and slowing all go through this, so every effect field below lands in this
     * one registry.
     */
    public static final DeferredRegister<MobEffect> MOB_EFFECTS = DeferredRegister.create(
            ForgeRegistries.MOB_EFFECTS, "immortal_cultivation_mod");

    /**
     * The class is a static holder only.
     */
    private ModEffects() {
    }

    /** An effect whose whole work is done by the code that checks for it. */
    private static final class PlainEffect extends MobEffect {
        PlainEffect(MobEffectCategory category, int color) {
            super(category, color);
        }
    }

    /**
     * 御风诀's and 碎霜凌霄's flight: a player may fly while the effect lasts (JindanCreativeFlight leaves such
     * flight to its source) and comes down when the last flight effect ends, unless something else let them fly.
     */
    private static final class FlightEffect extends MobEffect {
        /**
         * This key in the player's persistent data records that a flight effect, not another
         * source, switched flight on.
         */
        private static final String GRANTED_TAG = "ImmortalCultivationEffectFlightGranted";

        FlightEffect(int color) {
            super(MobEffectCategory.BENEFICIAL, color);
        }

        /**
         * This runs as the effect is applied. A player who could already fly is left untouched and
         * gets no tag, so removal later will not take away flight they had from elsewhere.
         */
        @Override
        public void m_6386_(LivingEntity entity, AttributeMap map, int amplifier) {
            super.m_6386_(entity, map, amplifier);
            if (entity instanceof Player player && !player.m_150110_().f_35936_) {
                player.m_150110_().f_35936_ = true;
                player.getPersistentData().m_128379_(GRANTED_TAG, true);
                // m_6885_ follows each change to the abilities so the new state takes effect.
                player.m_6885_();
            }
        }

        /**
         * This runs as a flight effect is removed and undoes only what this class granted.
         */
        @Override
        public void m_6385_(LivingEntity entity, AttributeMap map, int amplifier) {
            super.m_6385_(entity, map, amplifier);
            // Flight is revoked only when the tag is set and neither YUFENG_JUE nor FROST_FLIGHT
            // is present. While either one remains, the player keeps flying.
            if (entity instanceof Player player && player.getPersistentData().m_128471_(GRANTED_TAG)
                    && !player.m_21023_(YUFENG_JUE.get()) && !player.m_21023_(FROST_FLIGHT.get())) {
                // Clearing the tag first makes any later removal call do nothing. Both ability
                // flags are then cleared so the player comes down.
                player.getPersistentData().m_128473_(GRANTED_TAG);
                player.m_150110_().f_35936_ = false;
                player.m_150110_().f_35935_ = false;
                player.m_6885_();
            }
        }
    }

    /**
     * Forge calls each supplier when the registry event fires, so the effect objects are built at
     * that point, not when this class loads.
     */
    private static RegistryObject<MobEffect> register(String id, Supplier<? extends MobEffect> effect) {
        return MOB_EFFECTS.register(id, effect);
    }

    private static RegistryObject<MobEffect> plain(String id, MobEffectCategory category, int color) {
        return register(id, () -> new PlainEffect(category, color));
    }

    /** Plain effect that scales movement speed; the modifier grows with the amplifier. */
    private static RegistryObject<MobEffect> slowing(String id, int color, double perLevel) {
        // m_19472_ attaches a MULTIPLY_TOTAL movement modifier whose id string comes from
        // AttributeBridge.id over "<id>_movement", giving each slowing effect its own modifier.
        // Vanilla scales the amount by amplifier + 1: TECHNIQUE_SLOW at amplifier 1 gives -0.20,
        // so speed is multiplied by 0.8.
        return register(id, () -> new PlainEffect(MobEffectCategory.HARMFUL, color).m_19472_(Attributes.f_22279_,
                AttributeBridge.id(new ResourceLocation("immortal_cultivation_mod", id + "_movement")).toString(),
                perLevel, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    public static final RegistryObject<MobEffect> QI_FIRE_BURN = register("qi_fire_burn", QiFireBurnEffect::new);
    public static final RegistryObject<MobEffect> SHIDU = register("shidu", ShiduEffect::new);
    public static final RegistryObject<MobEffect> DAMP = register("damp", DampEffect::new);
    public static final RegistryObject<MobEffect> XINLIAO = register("xinliao", XinliaoEffect::new);
    public static final RegistryObject<MobEffect> EMBER_BURN = register("ember_burn", EmberBurnEffect::new);
    public static final RegistryObject<MobEffect> SPIRIT_FLAME_BURN = register("spirit_flame_burn",
            SpiritFlameBurnEffect::new);
    public static final RegistryObject<MobEffect> XUYANG = register("xuyang", XuyangEffect::new);
    public static final RegistryObject<MobEffect> BLEEDING = register("bleeding",
            () -> new BleedingEffect(MobEffectCategory.HARMFUL, 0x8A0303));
    /**
     * CORPSE_FIRE and BA_FIRE share CorpseBurnEffect and differ only in colour and the float
     * argument.
     */
    public static final RegistryObject<MobEffect> CORPSE_FIRE = register("corpse_fire",
            () -> new CorpseBurnEffect(0x4FB04A, 40.0F));
    public static final RegistryObject<MobEffect> BA_FIRE = register("ba_fire",
            () -> new CorpseBurnEffect(0x7A1FA2, 150000.0F));
    public static final RegistryObject<MobEffect> MULING_SHENGXI = register("muling_shengxi",
            () -> new CultivationHealingEffect(CultivationHealingEffect.Kind.WOOD_BREATH, 0x5BC85B));
    public static final RegistryObject<MobEffect> XUE_GUIYUAN_RECOVERY = register("xue_guiyuan_recovery",
            () -> new CultivationHealingEffect(CultivationHealingEffect.Kind.BLOOD_RETURN, 0xB0202A));
    /**
     * These three CorpseStatusEffect entries each pass their own id and negative modifiers;
     * CORPSE_MIGHT is the one that passes two.
     */
    public static final RegistryObject<MobEffect> JINGSHI = register("jingshi",
            () -> new CorpseStatusEffect("jingshi", 0x6B6B5A, -0.20D));
    public static final RegistryObject<MobEffect> CORPSE_MIGHT = register("corpse_might",
            () -> new CorpseStatusEffect("corpse_might", 0x3E4A2E, -0.35D, -0.25D));
    public static final RegistryObject<MobEffect> MERIDIAN_CORPSE_STAGNATION = register("meridian_corpse_stagnation",
            () -> new CorpseStatusEffect("meridian_corpse_stagnation", 0x55624A, -0.15D));

    public static final RegistryObject<MobEffect> TECHNIQUE_SLOW = slowing("technique_slow", 0x5A6C8A, -0.10D);
    public static final RegistryObject<MobEffect> DAZE = plain("daze", MobEffectCategory.HARMFUL, 0xC8C8A0);
    public static final RegistryObject<MobEffect> DINGSHEN = plain("dingshen", MobEffectCategory.HARMFUL, 0xE0C060);
    public static final RegistryObject<MobEffect> FROZEN = plain("frozen", MobEffectCategory.HARMFUL, 0x9FDFFF);
    public static final RegistryObject<MobEffect> FROZEN_QI = plain("frozen_qi", MobEffectCategory.HARMFUL, 0x7FB8E8);
    public static final RegistryObject<MobEffect> LINGBENG = plain("lingbeng", MobEffectCategory.HARMFUL, 0x9A4FD0);
    /**
     * ZhenshiSealHelmetLayer draws the seal on any living entity with this effect, except
     * CultivatorCorpseEntity, which is judged by its own isSealed.
     */
    public static final RegistryObject<MobEffect> SPIRIT_SEAL = plain("spirit_seal", MobEffectCategory.HARMFUL, 0x6A5ACD);
    /**
     * WeiyaEffect fires whenever the remaining duration is a multiple of 20 and hands its
     * amplifier, the stage, to Weiya.applyPressureFrom.
     */
    public static final RegistryObject<MobEffect> WEIYA = register("weiya", WeiyaEffect::new);
    public static final RegistryObject<MobEffect> WEIYA_SUPPRESSED = plain("weiya_suppressed", MobEffectCategory.HARMFUL, 0x5C4F80);
    public static final RegistryObject<MobEffect> QI_GATHERING = plain("qi_gathering", MobEffectCategory.NEUTRAL, 0x7FE0D0);
    public static final RegistryObject<MobEffect> STABILIZED = plain("stabilized", MobEffectCategory.BENEFICIAL, 0xA0D8A0);
    public static final RegistryObject<MobEffect> SPELL_DAMAGE_BOOST = plain("spell_damage_boost", MobEffectCategory.BENEFICIAL, 0xFF7F50);
    public static final RegistryObject<MobEffect> SPIRIT_SIGHT = plain("spirit_sight", MobEffectCategory.BENEFICIAL, 0xB0E0FF);
    public static final RegistryObject<MobEffect> SOLAR_BODY = plain("solar_body", MobEffectCategory.BENEFICIAL, 0xFFD45A);
    /**
     * Both flight effects are FlightEffect instances, and each one's removal checks for both. A
     * third flight effect would have to be added to that check as well.
     */
    public static final RegistryObject<MobEffect> YUFENG_JUE = register("yufeng_jue", () -> new FlightEffect(0xC0F0E0));
    public static final RegistryObject<MobEffect> FROST_FLIGHT = register("frost_flight", () -> new FlightEffect(0xCFEFFF));
    public static final RegistryObject<MobEffect> WIND_STEP = plain("wind_step", MobEffectCategory.BENEFICIAL, 0xD8F8D8);
    public static final RegistryObject<MobEffect> NPC_WEAPON_GUARD = plain("npc_weapon_guard", MobEffectCategory.BENEFICIAL, 0xA8A8A8);
    public static final RegistryObject<MobEffect> SHIXU_CHILIU = plain("shixu_chiliu", MobEffectCategory.BENEFICIAL, 0x9080C0);
}
