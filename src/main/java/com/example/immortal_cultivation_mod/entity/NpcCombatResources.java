/*
 * Lets cultivation NPCs spend carried resources in combat: pills restore qi or health, utility
 * talismans give escape, a damage shield or cleansing, and two self-sacrificing moves burn
 * lifespan for qi or detonate a held qi weapon. available and usable decide whether any inventory
 * stack fits a Purpose; use, or the healingPill and finishHealingPill pair, then spends one item,
 * writes the inventory back into the cultivation profile and stores a cooldown tick under
 * "ResourceReady.<purpose>". Shield state lives in the profile as TalismanShield and ShieldUntil,
 * is read by shield and is drained by the absorb damage handler. tick is meant to run every NPC
 * tick to advance alchemy effects, scheduled pill qi and shield particles.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.alchemy.AlchemyChemistry;
import com.example.immortal_cultivation_mod.alchemy.AlchemyEffects;
import com.example.immortal_cultivation_mod.alchemy.PillData;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.forgecompat.LivingIncomingDamageEvent;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.example.immortal_cultivation_mod.item.UtilityTalismanItem;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the event bus so the static absorb handler receives damage events.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class NpcCombatResources {
    /**
     * QI and HEALTH are served only by pills; ESCAPE, SHIELD and CLEANSE are served only by
     * utility talismans.
     */
    public enum Purpose { ESCAPE, SHIELD, CLEANSE, QI, HEALTH }
    private NpcCombatResources() {}

    /**
     * Casts unchecked, so every NPC reaching this must be a CultivationNpc.
     */
    private static String archetype(PathfinderMob npc) { return ((CultivationNpc)npc).npcArchetype(); }
    /**
     * Any one of these five effects blocks item use, blinking, blood burning and detonation.
     */
    private static boolean sealed(PathfinderMob npc) {
        return npc.m_21023_(ModEffects.DINGSHEN.get()) || npc.m_21023_(ModEffects.SPIRIT_SEAL.get())
            || npc.m_21023_(ModEffects.FROZEN.get()) || npc.m_21023_(ModEffects.FROZEN_QI.get())
            || npc.m_21023_(ModEffects.DAZE.get());
    }
    /**
     * True as soon as one stack passes usable; escape is only consulted for a short travel
     * talisman.
     */
    public static boolean available(PathfinderMob npc, Purpose purpose, Vec3 escape) {
        if (sealed(npc)) return false;
        for (ItemStack stack : NpcProfile.inventory(npc)) {
            if (usable(npc, stack, purpose, escape)) return true;
        }
        return false;
    }
    private static boolean usable(PathfinderMob npc, ItemStack stack, Purpose purpose, Vec3 escape) {
        if (stack.m_41619_()) return false;
        CompoundTag profile = NpcProfile.cultivationProfile(npc);
        long now = npc.m_9236_().m_46467_();
        // Each purpose has its own cooldown tick, so a recent shield does not delay an escape.
        if (profile.m_128454_("ResourceReady." + purpose) > now) return false;
        if (purpose == Purpose.HEALTH) {
            AlchemyChemistry.Dose dose = PillData.effects(stack).get(AlchemyChemistry.Effect.HEALTH);
            // A health pill qualifies only with a positive HEALTH dose, health under 80% of max
            // (under 32 when max is 40), the shared pill cooldown passed and no health effect
            // already running.
            return dose != null && dose.amount() > 0.0
                && npc.m_21223_() < npc.m_21233_() * .8D
                && npc.getPersistentData().m_128454_("NextCultivationPill") <= now
                && !AlchemyEffects.hasActive(npc, AlchemyChemistry.Effect.HEALTH);
        }
        // Qi pills wait until qi falls below half of max, for example under 100 when max qi is
        // 200.
        if (purpose == Purpose.QI) return PillData.effects(stack).containsKey(AlchemyChemistry.Effect.QI)
            && npc.getPersistentData().m_128454_("NextCultivationPill") <= now
            && !AlchemyEffects.hasActive(npc, AlchemyChemistry.Effect.QI)
            && NpcProfile.qi(npc, archetype(npc)) < NpcProfile.maxQi(npc, archetype(npc)) * .5D;
        if (!(stack.m_41720_() instanceof UtilityTalismanItem utility)) return false;
        return switch (purpose) {
            // A void escape talisman counts only if the full destination search succeeds now; a
            // short travel talisman needs an escape point and the NPC must not already carry the
            // effect that talisman grants.
            case ESCAPE -> utility.kind() == UtilityTalismanItem.Kind.VOID_ESCAPE
                ? blinkDestination(npc) != null
                : utility.kind() == UtilityTalismanItem.Kind.SHORT_DIVINE_TRAVEL
                    && escape != null && !npc.m_21023_(MobEffects.f_19596_);
            // A new shield talisman is considered only once the current shield reads zero, either
            // drained or expired.
            case SHIELD -> shield(npc) <= 0
                && (utility.kind() == UtilityTalismanItem.Kind.THIN_GOLD_SHIELD
                    || utility.kind() == UtilityTalismanItem.Kind.GOLDEN_BODY_SHIELD);
            case CLEANSE -> (utility.kind() == UtilityTalismanItem.Kind.CLEAN_DUST
                    && (npc.m_6060_() || npc.m_21023_(MobEffects.f_19610_) || npc.m_21023_(MobEffects.f_216964_)))
                || (utility.kind() == UtilityTalismanItem.Kind.CALM_SOUL
                    && (npc.m_21023_(MobEffects.f_216964_) || npc.m_21023_(MobEffects.f_19604_)));
            // These two purposes return earlier, so this arm only keeps the switch exhaustive.
            case QI, HEALTH -> false;
        };
    }

    /**
     * First half of a two-step pill use: returns an item derived from the first usable stack as a
     * reservation without spending anything, or an empty stack when sealed or nothing fits.
     */
    static ItemStack healingPill(PathfinderMob npc) {
        if (sealed(npc)) return ItemStack.f_41583_;
        for (ItemStack stack : NpcProfile.inventory(npc))
            if (usable(npc, stack, Purpose.HEALTH, null))
                return stack.m_255036_(1);
        return ItemStack.f_41583_;
    }

    /**
     * Second half of the pill use: re-runs every usable check, since health, effects or cooldowns
     * may have changed since the reservation, and spends a stack that matches the reserved item.
     */
    static boolean finishHealingPill(PathfinderMob npc, ItemStack reserved) {
        if (!(npc.m_9236_() instanceof ServerLevel) || sealed(npc) || reserved.m_41619_()) return false;
        List<ItemStack> items = NpcProfile.inventory(npc);
        for (ItemStack stack : items) {
            if (!ItemStack.m_150942_(stack, reserved)
                || !usable(npc, stack, Purpose.HEALTH, null)) continue;
            // A failed consume returns before the stack shrinks, so nothing is lost.
            if (!AlchemyEffects.consume(npc, stack)) return false;
            stack.m_41774_(1);
            CompoundTag profile = NpcProfile.cultivationProfile(npc);
            NpcProfile.writeInventory(npc, profile, items);
            // Health pills get a 100-tick cooldown, longer than the 40 ticks that use sets for
            // other purposes.
            profile.m_128356_("ResourceReady.HEALTH", npc.m_9236_().m_46467_() + 100L);
            npc.m_5496_(SoundEvents.f_11912_, 1F, 1F);
            return true;
        }
        return false;
    }

    /**
     * Health is refused here because it goes through healingPill and finishHealingPill; other
     * purposes spend the first usable stack on the server only.
     */
    public static boolean use(PathfinderMob npc, Purpose purpose, Vec3 escape) {
        if (purpose == Purpose.HEALTH) return false;
        if (!(npc.m_9236_() instanceof ServerLevel level) || sealed(npc)) return false;
        List<ItemStack> items = NpcProfile.inventory(npc);
        CompoundTag profile = NpcProfile.cultivationProfile(npc);
        long now = level.m_46467_();
        for (ItemStack stack : items) {
            if (!usable(npc, stack, purpose, escape)) continue;
            if (purpose == Purpose.QI) {
                if (!AlchemyEffects.consume(npc, stack)) return false;
            } else {
                // The cast holds because usable passes non-QI purposes only for utility talismans.
                UtilityTalismanItem.Kind kind = ((UtilityTalismanItem)stack.m_41720_()).kind();
                switch (kind) {
                    case VOID_ESCAPE -> {
                        Vec3 dest = blinkDestination(npc);
                        // The destination is searched again; a null result ends the call before
                        // the stack is spent.
                        if (dest == null) return false;
                        npc.m_21573_().m_26573_();
                        npc.m_6021_(dest.f_82479_, dest.f_82480_, dest.f_82481_);
                        npc.m_20256_(Vec3.f_82478_);
                        npc.f_19789_ = 0F;
                    }
                    case SHORT_DIVINE_TRAVEL -> {
                        // Both effects last 600 ticks, with amplifiers 7 and 2, and the NPC is
                        // sent toward the escape point at speed 1.2; the first effect is the one
                        // usable checks to prevent reuse while it runs.
                        npc.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 600, 7));
                        npc.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 600, 2));
                        npc.m_21573_().m_26519_(escape.f_82479_, escape.f_82480_, escape.f_82481_, 1.2D);
                    }
                    case THIN_GOLD_SHIELD, GOLDEN_BODY_SHIELD -> {
                        // Shield size is 200 or 600 plus 1% of max health, so a golden body shield
                        // on a 500-health NPC holds 605; it lasts 300 or 500 ticks.
                        profile.m_128350_("TalismanShield", (kind == UtilityTalismanItem.Kind.THIN_GOLD_SHIELD ? 200 : 600)
                            + npc.m_21233_() * .01F);
                        profile.m_128356_("ShieldUntil", now + (kind == UtilityTalismanItem.Kind.THIN_GOLD_SHIELD ? 300 : 500));
                    }
                    case CLEAN_DUST -> { npc.m_20095_(); npc.m_21195_(MobEffects.f_19610_); npc.m_21195_(MobEffects.f_216964_); }
                    case CALM_SOUL -> { npc.m_21195_(MobEffects.f_216964_); npc.m_21195_(MobEffects.f_19604_); }
                    // Any other talisman kind returns without spending the stack or setting a
                    // cooldown.
                    default -> { return false; }
                }
            }
            stack.m_41774_(1);
            NpcProfile.writeInventory(npc, profile, items);
            profile.m_128356_("ResourceReady." + purpose, now + 40L);
            // Shield use shows a different particle from the other purposes.
            level.m_8767_(purpose == Purpose.SHIELD ? ParticleTypes.f_123808_
                : ParticleTypes.f_123796_, npc.m_20185_(), npc.m_20186_() + 1D, npc.m_20189_(),
                24, .7D, .8D, .7D, .03D);
            return true;
        }
        return false;
    }
    /**
     * Returns the first safe landing spot found, or null; the base direction points away from a
     * visible target, otherwise along the NPC's look direction, flattened to the horizontal plane.
     */
    static Vec3 blinkDestination(PathfinderMob npc) {
        if (sealed(npc)) return null;
        LivingEntity target = npc.m_5448_();
        Vec3 away = target == null || !npc.m_142582_(target)
            ? npc.m_20154_() : npc.m_20182_().m_82546_(target.m_20182_());
        away = new Vec3(away.f_82479_, 0, away.f_82481_).m_82541_();
        // A purely vertical base direction normalizes to zero length, so a fixed horizontal
        // direction replaces it.
        if (away.m_82556_() < .1D) away = new Vec3(1, 0, 0);
        // Fan out over nine headings around the escape direction, preferring the farthest safe spot.
        for (int angle = 0; angle < 9; angle++) {
            // Headings run from -80 to +80 degrees in 20-degree steps, starting at the leftmost,
            // so the first passing candidate wins rather than the one closest to straight away.
            double theta = (angle - 4) * Math.PI / 9D;
            Vec3 dir = new Vec3(away.f_82479_ * Math.cos(theta) - away.f_82481_ * Math.sin(theta), 0,
                away.f_82479_ * Math.sin(theta) + away.f_82481_ * Math.cos(theta));
            // Each heading tries distances 20, 16 and 12 with vertical offsets from +2 down to -3,
            // 18 candidates per heading and 162 in all.
            for (int dist = 20; dist >= 12; dist -= 4) for (int dy = 2; dy >= -3; dy--) {
                Vec3 target2 = npc.m_20182_().m_82549_(dir.m_82490_(dist)).m_82520_(0, dy, 0);
                BlockPos pos = BlockPos.m_274446_(target2);
                // A candidate must pass every check: world and floor tests on the spot and the
                // block beneath, a collision test for the NPC's box moved there, both
                // CenterEffectSupport danger checks, and an eye-level collider ray that hits
                // nothing.
                if (npc.m_9236_().m_46805_(pos) && npc.m_9236_().m_6857_().m_61937_(pos)
                    && npc.m_9236_().m_8055_(pos.m_7495_()).m_60783_(npc.m_9236_(), pos.m_7495_(), Direction.UP)
                    && npc.m_9236_().m_6425_(pos).m_76178_() && npc.m_9236_().m_6425_(pos.m_7495_()).m_76178_()
                    && !npc.m_9236_().m_8055_(pos.m_7495_()).m_60713_(Blocks.f_50450_)
                    && npc.m_9236_().m_45756_(npc, npc.m_20191_().m_82383_(target2.m_82546_(npc.m_20182_())))
                    && !CenterEffectSupport.isDangerousPosition(npc, target2)
                    && !CenterEffectSupport.isForcefieldRouteBlocked(npc, npc.m_20182_(), target2)
                    && npc.m_9236_().m_45547_(new ClipContext(npc.m_146892_(),
                        target2.m_82520_(0, npc.m_20192_(), 0), ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, npc)).m_6662_() == HitResult.Type.MISS)
                    return target2;
            }
        }
        return null;
    }

    /**
     * Reads zero for anything other than a cultivation NPC and after ShieldUntil passes; the
     * stored amount stays but no longer counts.
     */
    public static float shield(LivingEntity entity) {
        if (!(entity instanceof PathfinderMob npc) || !(entity instanceof CultivationNpc)) return 0F;
        CompoundTag profile = NpcProfile.cultivationProfile(npc);
        return profile.m_128454_("ShieldUntil") > entity.m_9236_().m_46467_()
            ? profile.m_128457_("TalismanShield") : 0F;
    }

    /**
     * Lowest priority lets other handlers adjust the amount first; a shield of 50 against 80
     * damage leaves 30 damage and no shield, while a shield of 205 leaves 125 and no damage.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void absorb(LivingIncomingDamageEvent event) {
        float shield = shield(event.getEntity());
        if (shield <= 0 || event.getAmount() <= 0) return;
        float used = Math.min(shield, event.getAmount());
        // The cast holds because shield is positive only for PathfinderMob entities.
        PathfinderMob npc = (PathfinderMob)event.getEntity();
        NpcProfile.cultivationProfile(npc).m_128350_("TalismanShield", shield - used);
        event.setAmount(event.getAmount() - used);
    }

    /**
     * Pill qi regenerates while PillUntil has not passed and a nonzero PillNext is due, restoring
     * PillRate qi and rescheduling 20 ticks later; shield particles appear every 10 ticks.
     */
    static void tick(PathfinderMob npc) {
        AlchemyEffects.tickLiving(npc);
        CompoundTag profile = NpcProfile.cultivationProfile(npc);
        long now = npc.m_9236_().m_46467_();
        if (profile.m_128454_("PillUntil") >= now && profile.m_128454_("PillNext") > 0L
                && profile.m_128454_("PillNext") <= now) {
            NpcProfile.restoreQi(npc, archetype(npc), profile.m_128451_("PillRate"));
            profile.m_128356_("PillNext", now + 20L);
        }
        if (shield(npc) > 0 && now % 10L == 0L && npc.m_9236_() instanceof ServerLevel level)
            level.m_8767_(ParticleTypes.f_123808_, npc.m_20185_(), npc.m_20186_() + 1D, npc.m_20189_(),
                6, .6D, .8D, .6D, .01D);
    }

    /**
     * Blood burning needs the xue_guiyuan_shu spell or the blood_demon_huashen method, its own
     * 200-tick cooldown, Age above 5, health above the cost and qi at or below 35% of max.
     */
    static boolean burnEssence(PathfinderMob npc) {
        if (NpcProfile.isSparring(npc) || sealed(npc)) return false;
        CompoundTag profile = NpcProfile.cultivationProfile(npc);
        long now = npc.m_9236_().m_46467_();
        boolean taught = NpcProfile.learnedSpellIds(npc, archetype(npc))
            .contains("xue_guiyuan_shu")
            || profile.m_128461_("Method").equals("blood_demon_huashen");
        int maxQi = NpcProfile.maxQi(npc, archetype(npc));
        // Cost is 4% of max health with a floor of 1; at 100 max health and 300 max qi the NPC
        // loses 4 health and 5 Age and regains 105 qi.
        float cost = Math.max(1F, npc.m_21233_() * .04F);
        if (!taught || profile.m_128454_("BloodBurnReady") > now
            || profile.m_128451_("Age") <= 5 || npc.m_21223_() <= cost
            || NpcProfile.qi(npc, archetype(npc)) > maxQi * .35D) return false;
        profile.m_128405_("Age", profile.m_128451_("Age") - 5);
        npc.m_21153_(npc.m_21223_() - cost);
        NpcProfile.restoreQi(npc, archetype(npc), Math.max(1, (int)(maxQi * .35D)));
        profile.m_128356_("BloodBurnReady", now + 200L);
        revealFrenzy(npc);
        return true;
    }

    /**
     * Sacrifices the held qi weapon when the target is visible and within the distance check and
     * no living ally stands in the box grown by 6 around the NPC.
     */
    static boolean detonateArtifact(PathfinderMob npc, LivingEntity target) {
        if (NpcProfile.isSparring(npc) || sealed(npc) || !npc.m_142582_(target)
            || npc.m_20280_(target) > 25D) return false;
        ItemStack artifact = npc.m_21205_();
        double qi = QiInfusedWeapon.getQi(artifact);
        if (artifact.m_41619_() || !QiInfusedWeapon.supportsOutwardQi(artifact)
            || qi <= 0) return false;
        if (!npc.m_9236_().m_6443_(LivingEntity.class, npc.m_20191_().m_82400_(6D),
                entity -> entity != npc && entity.m_6084_() && NpcProfile.areCombatAllies(npc, entity)).isEmpty())
            return false;
        // Damage is the lower of four times attack damage and 60% of stored qi, so attack 5 with
        // 100 qi gives 20.
        float damage = (float)Math.min(npc.m_21133_(Attributes.f_22281_) * 4D, qi * .6D);
        if (damage <= 0F || !NpcProfile.consumeEquippedArtifact(npc)) return false;
        revealFrenzy(npc);
        ((ServerLevel)npc.m_9236_()).m_8767_(ParticleTypes.f_123812_, npc.m_20185_(), npc.m_20186_() + 1D, npc.m_20189_(), 1, 0, 0, 0, 0);
        // Visible enemies in the box grown by 5 take damage scaled by distance with a floor of
        // 25%: about 10 at 3.5 blocks, and 5 at 5.25 blocks or more.
        for (LivingEntity entity : npc.m_9236_().m_6443_(LivingEntity.class,
                npc.m_20191_().m_82400_(5D), candidate -> NpcProfile.isCombatEnemy(npc, candidate)
                    && npc.m_142582_(candidate)))
            entity.m_6469_(npc.m_269291_().m_269333_(npc), damage * (float)Math.max(.25D,
                1F - npc.m_20270_(entity) / 7F));
        // The NPC itself takes a quarter of the base damage.
        npc.m_6469_(npc.m_269291_().m_269425_(), damage * .25F);
        return true;
    }

    /**
     * Marks the NPC for 80 ticks under NpcVisibleFrenzyUntil with a particle burst; the unchecked
     * ServerLevel cast means callers must run on the server.
     */
    private static void revealFrenzy(PathfinderMob npc) {
        npc.getPersistentData().m_128356_("NpcVisibleFrenzyUntil", npc.m_9236_().m_46467_() + 80L);
        ((ServerLevel)npc.m_9236_()).m_8767_(ParticleTypes.f_123798_,
            npc.m_20185_(), npc.m_20186_() + 1D, npc.m_20189_(), 24, .7D, .8D, .7D, .15D);
    }
}
