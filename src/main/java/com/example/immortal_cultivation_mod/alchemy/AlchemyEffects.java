/*
 * Runs pill doses as timed entries kept in an entity's persistent data, and turns those entries
 * into gameplay effects. consume reads a pill's effects, applies the instant ones at once and
 * writes the timed ones into the list named by ACTIVE. tickLiving then advances each entry by one
 * tick, pays out recovery types in portions and drops expired or malformed entries. bonus and
 * hasActive read that same list, so the damage, knockback, effect-applicability and speed hooks
 * see a dose only while its Elapsed count is below its Ticks. The tooltip handler lists a plant's
 * alchemy values.
 */
package com.example.immortal_cultivation_mod.alchemy;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.forgecompat.AttributeBridge;
import com.example.immortal_cultivation_mod.forgecompat.LivingIncomingDamageEvent;
import com.example.immortal_cultivation_mod.forgecompat.RenderText;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceObservations;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The handlers below are static methods registered through this class-level subscriber annotation
 * for the named mod id, so none of them needs an instance.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class AlchemyEffects {
    /**
     * Key of the dose list. Each entry holds Effect (an enum name), Amount (a percent), Ticks (the
     * duration), Elapsed (ticks already run) and, for recovery types, RecoveryTotal (the absolute
     * amount to pay out).
     */
    public static final String ACTIVE = "CultivationPillDoses";
    /**
     * Flag set by an EMERGENCY_REGEN dose; while it is true, tickLiving watches for low health and
     * converts the stored dose into a HEALTH entry once.
     */
    private static final String REGEN_ARMED = "CultivationPillEmergencyRegen";
    /**
     * Holds the prepared RecoveryTotal and Ticks for the armed dose until the flag fires; it is
     * removed together with the flag.
     */
    private static final String REGEN_DOSE = "CultivationPillEmergencyDose";
    /**
     * Id of the pill speed modifier; syncSpeed removes by this id before adding, so at most one
     * such modifier sits on the attribute.
     */
    private static final ResourceLocation SPEED_ID = new ResourceLocation("immortal_cultivation_mod", "pill_speed");

    /**
     * Returns true only when a dose was processed. It rejects calls when the level's f_46443_ flag
     * is set, for non-pill items, for empty stacks, for entities failing the m_6084_ check, during
     * the cooldown and when the pill yields no effects.
     */
    public static boolean consume(LivingEntity player, ItemStack pill) {
        if (player.m_9236_().f_46443_ || !(pill.m_41720_() instanceof AlchemyPillItem) || pill.m_41619_() || !player.m_6084_()) {
            return false;
        }
        long now = player.m_9236_().m_46467_();
        // The stored value is the earliest tick at which a new pill is accepted; consume sets it
        // to now + 20, so a pill taken at time 1000 blocks further pills until 1020.
        if (player.getPersistentData().m_128454_("NextCultivationPill") > now) {
            return false;
        }
        var effects = PillData.effects(pill);
        if (effects.isEmpty()) {
            return false;
        }

        // The list is fetched once, edited inside the loop and written back afterwards, so each
        // effect of this pill sees edits already made by the same pill.
        ListTag list = player.getPersistentData().m_128437_(ACTIVE, 10);
        effects.forEach((type, dose) -> {
            // Activation effects only trigger with a chance equal to the dose amount in percent.
            if (AlchemyChemistry.activation(type) && player.m_217043_().m_188500_() * 100.0D >= Math.min(100.0D, dose.amount())) {
                return;
            }
            // The following branches apply instant status changes and return, so none of them
            // reaches the timed list.
            if (type == AlchemyChemistry.Effect.CLEAR_FIRE) {
                player.m_20095_();
                return;
            }
            if (type == AlchemyChemistry.Effect.DETOX) {
                player.m_21195_(MobEffects.f_19614_);
                player.m_21195_(MobEffects.f_19615_);
                return;
            }
            if (type == AlchemyChemistry.Effect.CLEAR_MIND) {
                player.m_21195_(MobEffects.f_19604_);
                return;
            }
            if (type == AlchemyChemistry.Effect.TOXICITY) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, Math.max(20, dose.ticks()), 0));
                return;
            }
            if (type == AlchemyChemistry.Effect.NIGHT_VISION) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, dose.ticks(), 0));
                return;
            }
            if (type == AlchemyChemistry.Effect.WATER_BREATHING) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19608_, dose.ticks(), 0));
                return;
            }
            // Applies two status effects for the dose duration at fixed amplifiers 2 and 1.
            if (type == AlchemyChemistry.Effect.IRON_BONES) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, dose.ticks(), 2));
                player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, dose.ticks(), 1));
                return;
            }
            // MIND_SHIELD and WITHER_SHIELD clear their effects now but do not return, so they
            // continue to the timed-entry code; effectApplicable then blocks the same effects
            // while that entry runs.
            if (type == AlchemyChemistry.Effect.MIND_SHIELD) {
                player.m_21195_(MobEffects.f_19597_);
                player.m_21195_(MobEffects.f_19613_);
            }
            if (type == AlchemyChemistry.Effect.WITHER_SHIELD) {
                player.m_21195_(MobEffects.f_19615_);
            }
            if (type == AlchemyChemistry.Effect.EMERGENCY_REGEN) {
                // Armed now, converted into a healing dose once health drops low.
                player.getPersistentData().m_128379_(REGEN_ARMED, true);
                // RecoveryTotal is computed as a HEALTH recovery from the dose amount: an amount
                // of 25 against a maximum of 40 gives 10. A duration of 0 falls back to 900 ticks.
                CompoundTag emergency = new CompoundTag();
                emergency.m_128347_("RecoveryTotal", recoveryAmount(player, AlchemyChemistry.Effect.HEALTH, dose.amount()));
                emergency.m_128405_("Ticks", dose.ticks() > 0 ? dose.ticks() : 900);
                player.getPersistentData().m_128365_(REGEN_DOSE, emergency);
                return;
            }
            // A zero duration pays the whole recovery at once and stores no entry.
            if (dose.ticks() == 0) {
                restore(player, type, recoveryAmount(player, type, dose.amount()));
                return;
            }
            // Older entries of the same effect are removed first, so a new pill replaces a running
            // dose instead of stacking on it. The loop walks backwards so that removals do not
            // shift indexes still to be visited.
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.m_128728_(i).m_128461_("Effect").equals(type.name())) {
                    list.remove(i);
                }
            }
            CompoundTag active = new CompoundTag();
            active.m_128359_("Effect", type.name());
            active.m_128347_("Amount", dose.amount());
            active.m_128405_("Ticks", dose.ticks());
            active.m_128405_("Elapsed", 0);
            list.add(active);
            // Only recovery types get RecoveryTotal, an absolute amount from recoveryAmount; other
            // types keep just Amount as a percent for bonus.
            if (AlchemyChemistry.recovery(type)) {
                active.m_128347_("RecoveryTotal", recoveryAmount(player, type, dose.amount()));
            }
        });
        // Writing back also stores the list when the key did not exist yet.
        player.getPersistentData().m_128365_(ACTIVE, list);
        if (player instanceof ServerPlayer sp) {
            DaoGuidanceObservations.record(sp, "pill_used");
        }
        player.getPersistentData().m_128356_("NextCultivationPill", now + 20L);
        // Runs right away so a SPEED dose changes the attribute before the next tick.
        syncSpeed(player);
        if (player instanceof ServerPlayer sp) ServerEvents.syncPlayerData(sp);
        return true;
    }

    /**
     * Takes the strongest running dose of the type, converting Amount from a percent to a
     * fraction, and caps it at 0.8 for DEFENSE, FIRE_RESIST and COLD_RESIST and at 3.0 for the
     * rest. Amount 120 of DEFENSE gives 1.2, capped to 0.8; Amount 50 of ATTACK gives 0.5. The
     * result is 0 when the m_6084_ check fails or no dose runs.
     */
    public static double bonus(LivingEntity player, AlchemyChemistry.Effect type) {
        if (!player.m_6084_()) return 0.0D;
        double best = 0.0D;
        ListTag list = player.getPersistentData().m_128437_(ACTIVE, 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag active = list.m_128728_(i);
            if (active.m_128461_("Effect").equals(type.name()) && active.m_128451_("Elapsed") < active.m_128451_("Ticks")) {
                best = Math.max(best, active.m_128459_("Amount") / 100.0D);
            }
        }
        // Math.max passes NaN through and an infinite Amount stays infinite, so both are reduced
        // to 0 here.
        if (!Double.isFinite(best)) return 0.0D;
        double cap = type == AlchemyChemistry.Effect.DEFENSE || type == AlchemyChemistry.Effect.FIRE_RESIST
                || type == AlchemyChemistry.Effect.COLD_RESIST ? 0.8D : 3.0D;
        return Math.max(0.0D, Math.min(cap, best));
    }

    /**
     * Scales a gain by one plus the CULTIVATION_GAIN bonus and rounds it: a base of 10 with a 0.5
     * bonus gives 15. The result is never below 0.
     */
    public static int cultivationGain(Player player, int base) {
        return Math.max(0, (int) Math.round(base * (1.0D + bonus(player, AlchemyChemistry.Effect.CULTIVATION_GAIN))));
    }

    /**
     * Runs only in the END phase and only for ServerPlayer instances.
     */
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (event.player instanceof ServerPlayer sp) tickPlayer(sp);
    }

    /**
     * Delegates to tickLiving, which treats players and other living entities alike.
     */
    public static void tickPlayer(ServerPlayer player) {
        tickLiving(player);
    }

    /**
     * Advances every stored dose by one tick. It must run once per game tick for the entity,
     * because durations, per-tick health shares and Elapsed counts are all measured in calls.
     */
    public static void tickLiving(LivingEntity player) {
        if (player.m_9236_().f_46443_) return;
        ListTag active = player.getPersistentData().m_128437_(ACTIVE, 10);
        // When the m_6084_ check fails, all dose state is dropped, including an armed emergency
        // dose. syncSpeed then removes the speed modifier, because bonus returns 0.
        if (!player.m_6084_()) {
            player.getPersistentData().m_128473_(ACTIVE);
            player.getPersistentData().m_128473_(REGEN_ARMED);
            player.getPersistentData().m_128473_(REGEN_DOSE);
            syncSpeed(player);
            return;
        }
        // The armed dose fires when the first value falls below one fifth of the maximum that
        // recoveryAmount uses for HEALTH; with a maximum of 20, it fires below 4. The flag is
        // cleared first, so it fires only once.
        if (player.getPersistentData().m_128471_(REGEN_ARMED) && player.m_21223_() < player.m_21233_() * 0.20F) {
            player.getPersistentData().m_128473_(REGEN_ARMED);
            CompoundTag emergency = player.getPersistentData().m_128469_(REGEN_DOSE);
            CompoundTag regen = new CompoundTag();
            regen.m_128359_("Effect", AlchemyChemistry.Effect.HEALTH.name());
            regen.m_128347_("Amount", 20.0D);
            // If REGEN_DOSE is missing, the fallbacks are 20% of the maximum over 900 ticks.
            // Amount 20 only serves bonus and hasActive readers; the payout comes from
            // RecoveryTotal.
            regen.m_128347_("RecoveryTotal", emergency.m_128441_("RecoveryTotal") ? emergency.m_128459_("RecoveryTotal") : player.m_21233_() * 0.20D);
            regen.m_128405_("Ticks", emergency.m_128441_("Ticks") ? emergency.m_128451_("Ticks") : 900);
            regen.m_128405_("Elapsed", 0);
            active.add(regen);
            player.getPersistentData().m_128473_(REGEN_DOSE);
        }
        boolean touched = false;
        // Walks backwards so that removing index i does not shift entries still to be visited.
        for (int i = active.size() - 1; i >= 0; i--) {
            CompoundTag item = active.m_128728_(i);
            int ticks = item.m_128451_("Ticks");
            int elapsed = item.m_128451_("Elapsed");
            double restoreTotal = item.m_128441_("RecoveryTotal")
                    ? item.m_128459_("RecoveryTotal")
                    : item.m_128459_("Amount");
            AlchemyChemistry.Effect type;
            try {
                // An Effect name that is not an enum constant removes the entry instead of
                // throwing out of the tick.
                type = AlchemyChemistry.Effect.valueOf(item.m_128461_("Effect"));
            } catch (IllegalArgumentException e) {
                active.remove(i);
                continue;
            }
            // Entries outside these ranges are dropped: durations from 1 to 72000 ticks, Elapsed
            // from 0 to below Ticks, and a finite RecoveryTotal (or Amount) from 0 to 1e22.
            if (ticks <= 0 || ticks > 72_000 || elapsed < 0 || elapsed >= ticks
                    || !Double.isFinite(restoreTotal) || restoreTotal < 0.0D || restoreTotal > 1.0e22D) {
                active.remove(i);
                continue;
            }
            int nextElapsed = elapsed + 1;
            // HEALTH pays a fractional share every tick: a RecoveryTotal of 40 over 900 ticks
            // restores about 0.044 per tick.
            if (type == AlchemyChemistry.Effect.HEALTH) {
                restore(player, type, restoreTotal / ticks);
                touched = true;
            } else if (type == AlchemyChemistry.Effect.QI || type == AlchemyChemistry.Effect.SENSE
                    || type == AlchemyChemistry.Effect.CULTIVATION) {
                // Spread whole units evenly over the dose duration.
                double delta = Math.floor(restoreTotal * nextElapsed / ticks)
                        - Math.floor(restoreTotal * elapsed / ticks);
                // Example: a total of 10 over 4 ticks gives floor steps of 2, 5, 7 and 10, so the
                // deltas are 2, 3, 2 and 3, which sum exactly to 10 with no fractional loss.
                if (delta > 0.0D) {
                    restore(player, type, delta);
                    touched = true;
                }
            }
            // Every running entry except the two one-shot types records an observation on each
            // tick; the one-shot types record only when spent, in spendSpellDiscount and
            // meleeDamage.
            if (player instanceof ServerPlayer sp && type != AlchemyChemistry.Effect.NEXT_QI_SPELL
                    && type != AlchemyChemistry.Effect.NEXT_MELEE) {
                DaoGuidanceObservations.record(sp, "pill_effect");
            }
            item.m_128405_("Elapsed", nextElapsed);
            // An entry is removed on the tick its Elapsed reaches Ticks, so a 900-tick dose runs
            // for exactly 900 calls.
            if (nextElapsed >= ticks) active.remove(i);
        }
        player.getPersistentData().m_128365_(ACTIVE, active);
        syncSpeed(player);
        // Player data sync happens only when a payout occurred and the entity's f_19797_ counter
        // is a multiple of 20.
        if (touched && player.f_19797_ % 20 == 0 && player instanceof ServerPlayer sp) {
            ServerEvents.syncPlayerData(sp);
        }
    }

    /**
     * Applies an absolute amount. HEALTH goes straight to the entity, while QI, SENSE and
     * CULTIVATION are clamped to the room left below the maximum. Entities that are both
     * PathfinderMob and CultivationNpc go through NpcProfile, ServerPlayers go through their
     * attachment data, and other entities get nothing for these three types.
     */
    private static void restore(LivingEntity player, AlchemyChemistry.Effect type, double amount) {
        if (type == AlchemyChemistry.Effect.HEALTH) {
            player.m_5634_((float) amount);
            return;
        }
        if (player instanceof PathfinderMob npc && player instanceof CultivationNpc cultivation) {
            String archetype = cultivation.npcArchetype();
            switch (type) {
                // Clamp example: with maxQi 100 and qi 90, an amount of 25 adds only 10; a current
                // value already above the maximum adds 0.
                case QI -> NpcProfile.restoreQi(npc, archetype,
                        (int) Math.min(amount, Math.max(0, NpcProfile.maxQi(npc, archetype) - NpcProfile.qi(npc, archetype))));
                case SENSE -> NpcProfile.adjustThoughts(npc, archetype,
                        (int) Math.min(amount, Math.max(0, NpcProfile.maxThoughts(npc, archetype) - NpcProfile.thoughts(npc, archetype))));
                case CULTIVATION -> NpcProfile.restoreCultivationProgress(npc, archetype,
                        (long) Math.min(amount, Math.max(0L,
                                CultivationLevels.getTotalQiNeeded(NpcProfile.realm(npc, archetype))
                                        - NpcProfile.cultivationProgress(npc, archetype))));
                default -> {
                }
            }
            return;
        }
        // A living entity that is neither such an NPC nor a ServerPlayer receives nothing here.
        if (!(player instanceof ServerPlayer sp)) return;
        ModAttachments.CultivationData data = ModAttachments.getData(sp);
        switch (type) {
            // The player qi maximum is the level's maxQi plus maxQiBonus, the same sum
            // recoveryAmount uses. The int and long casts truncate, so an amount of 2.9 adds 2.
            case QI -> ModAttachments.setData(sp, data.withQi(data.qi()
                    + (int) Math.min(amount, Math.max(0,
                    CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi() + data.maxQiBonus() - data.qi()))));
            case SENSE -> ModAttachments.setData(sp, data.withThoughts(data.thoughts()
                    + (int) Math.min(amount, Math.max(0, data.maxThoughts() - data.thoughts()))));
            case CULTIVATION -> ModAttachments.setData(sp, data.withCultivationProgress(
                    data.cultivationProgress() + (long) Math.min(amount, Math.max(0L,
                            CultivationLevels.getTotalQiNeeded(data.cultivationLevel()) - data.cultivationProgress()))));
            case HEALTH -> sp.m_5634_((float) amount);
            default -> {
            }
        }
    }

    /**
     * Turns a percent into an absolute amount of the matching maximum; for types that are not
     * recovery types, the percent passes through unchanged. With a qi maximum of 200, 15 percent
     * gives 30. Entities of no matched kind keep a maximum of 0 and so get 0.
     */
    public static double recoveryAmount(LivingEntity player, AlchemyChemistry.Effect type, double percent) {
        if (!AlchemyChemistry.recovery(type)) return percent;
        double maximum = 0.0D;
        if (type == AlchemyChemistry.Effect.HEALTH || type == AlchemyChemistry.Effect.EMERGENCY_REGEN) {
            maximum = player.m_21233_();
        } else if (player instanceof PathfinderMob npc && player instanceof CultivationNpc cultivation) {
            String archetype = cultivation.npcArchetype();
            maximum = switch (type) {
                case QI -> NpcProfile.maxQi(npc, archetype);
                case SENSE -> NpcProfile.maxThoughts(npc, archetype);
                case CULTIVATION -> CultivationLevels.getTotalQiNeeded(NpcProfile.realm(npc, archetype));
                default -> 0.0D;
            };
        } else if (player instanceof ServerPlayer sp) {
            ModAttachments.CultivationData data = ModAttachments.getData(sp);
            maximum = switch (type) {
                case QI -> CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi() + (double) data.maxQiBonus();
                case SENSE -> data.maxThoughts();
                case CULTIVATION -> CultivationLevels.getTotalQiNeeded(data.cultivationLevel());
                default -> 0.0D;
            };
        }
        // A negative maximum is clamped to 0, so a non-negative percent never yields a negative
        // amount.
        return Math.max(0.0D, maximum) * percent / 100.0D;
    }

    /**
     * Keeps one MULTIPLY_TOTAL modifier under SPEED_ID equal to the current SPEED bonus, so a 0.5
     * bonus scales final speed by 1.5. It returns early when the existing modifier's m_22218_
     * value already equals the bonus, which avoids a remove and re-add on every tick. A bonus of 0
     * removes the modifier and adds none.
     */
    private static void syncSpeed(LivingEntity player) {
        AttributeInstance speed = player.m_21051_(Attributes.f_22279_);
        if (speed == null) return;
        double value = bonus(player, AlchemyChemistry.Effect.SPEED);
        var old = AttributeBridge.getModifier(speed, SPEED_ID);
        if (old != null && old.m_22218_() == value) return;
        AttributeBridge.removeModifier(speed, SPEED_ID);
        if (value > 0.0D) speed.m_22118_(
                AttributeBridge.modifier(SPEED_ID, value, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    /**
     * Multiplies incoming damage. The attacker's ATTACK bonus, plus FIRE_DAMAGE for sources with
     * the tag also used for FIRE_RESIST, is added to 1; each target resistance then multiplies by
     * one minus its bonus. ATTACK 0.5 against DEFENSE 0.8 gives 1.5 × 0.2 = 0.3. Since resistances
     * cap at 0.8, these factors alone never bring damage to 0.
     */
    @SubscribeEvent
    public static void damage(LivingIncomingDamageEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        double scale = 1.0D;
        if (event.getSource().m_7639_() instanceof LivingEntity attacker) {
            scale += bonus(attacker, AlchemyChemistry.Effect.ATTACK);
            if (event.getSource().m_269533_(DamageTypeTags.f_268745_)) scale += bonus(attacker, AlchemyChemistry.Effect.FIRE_DAMAGE);
        }
        LivingEntity target = event.getEntity();
        scale *= 1.0D - bonus(target, AlchemyChemistry.Effect.DEFENSE);
        if (event.getSource().m_269533_(DamageTypeTags.f_268745_)) scale *= 1.0D - bonus(target, AlchemyChemistry.Effect.FIRE_RESIST);
        if (event.getSource().m_269533_(DamageTypeTags.f_268419_)) scale *= 1.0D - bonus(target, AlchemyChemistry.Effect.COLD_RESIST);
        event.setAmount((float) (event.getAmount() * scale));
    }

    /**
     * True when any entry of the type still has Elapsed below Ticks; unlike bonus, it skips the
     * alive check and ignores Amount.
     */
    public static boolean hasActive(LivingEntity player, AlchemyChemistry.Effect type) {
        ListTag list = player.getPersistentData().m_128437_(ACTIVE, 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag active = list.m_128728_(i);
            if (active.m_128461_("Effect").equals(type.name()) && active.m_128451_("Ticks") > active.m_128451_("Elapsed")) return true;
        }
        return false;
    }

    /**
     * Removes every entry of the type and writes the list back; it is used to spend the one-shot
     * doses.
     */
    private static void removeActive(Player player, AlchemyChemistry.Effect type) {
        ListTag list = player.getPersistentData().m_128437_(ACTIVE, 10);
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.m_128728_(i).m_128461_("Effect").equals(type.name())) list.remove(i);
        }
        player.getPersistentData().m_128365_(ACTIVE, list);
    }

    /**
     * Discount fraction for the next qi spell, capped at 0.95 on top of bonus's 3.0 cap; it is 0
     * when no such dose runs.
     */
    public static double spellDiscount(Player player) {
        return hasActive(player, AlchemyChemistry.Effect.NEXT_QI_SPELL)
                ? Math.min(0.95D, bonus(player, AlchemyChemistry.Effect.NEXT_QI_SPELL)) : 0.0D;
    }

    /**
     * The observation is recorded only if a dose was running, but the removal runs either way.
     */
    public static void spendSpellDiscount(Player player) {
        if (hasActive(player, AlchemyChemistry.Effect.NEXT_QI_SPELL) && player instanceof ServerPlayer sp) {
            DaoGuidanceObservations.record(sp, "pill_effect");
        }
        removeActive(player, AlchemyChemistry.Effect.NEXT_QI_SPELL);
    }

    /**
     * Boosts one hit: the source must match the damage type tested, the causing entity must be a
     * ServerPlayer, and a NEXT_MELEE dose must be running. A 0.5 bonus turns 6 damage into 9, and
     * the dose is removed after that first qualifying hit. Zero or negative amounts do not spend
     * it.
     */
    @SubscribeEvent
    public static void meleeDamage(LivingDamageEvent event) {
        if (event.getAmount() <= 0.0F || !event.getSource().m_276093_(DamageTypes.f_268464_)
                || !(event.getSource().m_7639_() instanceof ServerPlayer player)
                || !hasActive(player, AlchemyChemistry.Effect.NEXT_MELEE)) {
            return;
        }
        event.setAmount((float) (event.getAmount() * (1.0D + bonus(player, AlchemyChemistry.Effect.NEXT_MELEE))));
        DaoGuidanceObservations.record(player, "pill_effect");
        removeActive(player, AlchemyChemistry.Effect.NEXT_MELEE);
    }

    /**
     * Denies the effects that consume cleared for MIND_SHIELD and WITHER_SHIELD for as long as the
     * matching shield entry is running.
     */
    @SubscribeEvent
    public static void effectApplicable(MobEffectEvent.Applicable event) {
        LivingEntity target = event.getEntity();
        var effect = event.getEffectInstance().m_19544_();
        if ((hasActive(target, AlchemyChemistry.Effect.MIND_SHIELD)
                && (effect.equals(MobEffects.f_19597_) || effect.equals(MobEffects.f_19613_)))
                || (hasActive(target, AlchemyChemistry.Effect.WITHER_SHIELD) && effect.equals(MobEffects.f_19615_))) {
            event.setResult(Event.Result.DENY);
        }
    }

    /**
     * Scales knockback by one minus the KNOCKBACK_RESIST bonus. A bonus of 0.25 keeps 75%, and the
     * extra cap at 1 keeps strength from going negative, since bonus allows up to 3.0.
     */
    @SubscribeEvent
    public static void knockback(LivingKnockBackEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().f_46443_) return;
        event.setStrength((float) (event.getStrength()
                * (1.0D - Math.min(1.0D, bonus(target, AlchemyChemistry.Effect.KNOCKBACK_RESIST)))));
    }

    /**
     * Adds lines only for items in this mod's namespace whose path is a key in PLANTS; other items
     * return without changes.
     */
    @SubscribeEvent
    public static void plantTooltip(ItemTooltipEvent event) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(event.getItemStack().m_41720_());
        if (!id.m_135827_().equals("immortal_cultivation_mod")) return;
        AlchemyChemistry.Plant plant = AlchemyChemistry.PLANTS.get(id.m_135815_());
        if (plant == null) return;
        List<Component> tooltip = event.getToolTip();
        boolean tinted = true;
        // Elements and effects are listed in enum order, and only when their value is non-zero.
        for (AlchemyChemistry.Element element : AlchemyChemistry.Element.values()) {
            double value = plant.elements().getOrDefault(element, 0.0D);
            if (value != 0.0D) tooltip.add(plantLine(
                    Component.m_237115_("alchemy.element." + element.name()).m_130946_(": " + PillData.number(value)),
                    tinted,
                    switch (element) {
                        case FIRE -> 0xCC9C88;
                        case WATER, ICE -> 0x91BBC9;
                        case WOOD -> 0x9DBE93;
                        case EARTH, METAL -> 0xC3B58C;
                        case WIND -> 0xA3C6BC;
                        case THUNDER, YIN -> 0xB2A0C7;
                        case YANG -> 0xD0C69E;
                    }));
        }
        for (AlchemyChemistry.Effect effect : AlchemyChemistry.Effect.values()) {
            double value = plant.effects().getOrDefault(effect, 0.0D);
            // Effect values are shown after AlchemyChemistry.percentAmount converts them; TOXICITY
            // gets a color different from the other effects.
            if (value != 0.0D) tooltip.add(plantLine(
                    Component.m_237115_("alchemy.effect." + effect.name())
                            .m_130946_(": +" + PillData.number(AlchemyChemistry.percentAmount(effect, value)) + "%"),
                    tinted,
                    effect == AlchemyChemistry.Effect.TOXICITY ? 0xCC9C88 : 0xA7BFA0));
        }
        // Strength and stability are always shown, even when 0, and use the same color.
        tooltip.add(plantLine(
                Component.m_237115_("alchemy.strength").m_130946_(": " + PillData.number(plant.strength())),
                tinted,
                0xADB4BC));
        tooltip.add(plantLine(
                Component.m_237115_("alchemy.stability").m_130946_(": " + PillData.number(plant.stability())),
                tinted,
                0xADB4BC));
        // Traits are listed in enum order, so the line order does not depend on the set's
        // iteration order.
        for (AlchemyChemistry.Trait trait : AlchemyChemistry.Trait.values()) {
            if (plant.traits().contains(trait)) tooltip.add(plantLine(
                    Component.m_237115_("alchemy.trait." + trait.name()), tinted, 0xC9B78D));
        }
    }

    /**
     * Applies the color through RenderText when tinted is true; plantTooltip always passes true,
     * so every line is colored.
     */
    private static MutableComponent plantLine(MutableComponent line, boolean tinted, int color) {
        return tinted
                ? line.m_130938_(style -> RenderText.withColor(style, color))
                : line;
    }
}
