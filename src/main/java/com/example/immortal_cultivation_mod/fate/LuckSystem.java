/*
 * Keeps a luck score for players and mobs, moves it over time, lets observers read it, and turns
 * some lethal hits into a rescue. Players store luck in their cultivation attachment. Mob luck and
 * the other fate bookkeeping (trend, karma, scar, drift timers, resolved rewards) live in a
 * sub-compound of persistent data reached through data. Every luck write goes through change,
 * which clamps via LuckRules, syncs players and records a one-day trend that inspect can show.
 * Tick handlers poll drift, and the death handler spends luck to heal, move and save the victim
 * when LuckRules allows it.
 */
package com.example.immortal_cultivation_mod.fate;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.forgecompat.EntityTickEvent;
import com.example.immortal_cultivation_mod.item.FateAlchemyFormulaItem;
import com.example.immortal_cultivation_mod.item.FuchenItem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.UtilityTalismanItem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Luck drift, rescue, scars, and mundane/mob luck integration. */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class LuckSystem {
    public static final String DATA = "icmFate";
    /**
     * DAY and SCAR_DURATION are in the same units as the level time used below; SCAR_DURATION
     * equals seven DAY (7 × 24000 = 168000).
     */
    public static final long DAY = 24000L, SCAR_DURATION = 168000L;

    private LuckSystem() {}

    /**
     * Creates the fate compound on first access, so callers can write straight into the returned
     * tag and have it kept under DATA.
     */
    public static CompoundTag data(LivingEntity entity) {
        CompoundTag persistent = entity.getPersistentData();
        if (!persistent.m_128441_(DATA)) persistent.m_128365_(DATA, new CompoundTag());
        return persistent.m_128469_(DATA);
    }

    /**
     * Only players and Mob subclasses carry luck; any other living entity is skipped by drift,
     * join and the rescue.
     */
    public static boolean hasLuck(LivingEntity entity) {
        return entity instanceof Player || entity instanceof Mob;
    }

    /**
     * Players read the attachment value; other entities roll a base value once, store it under
     * "Luck" and return it clamped on later calls. The first matching tag wins, so an entity
     * tagged both icm_destiny_child and icm_prodigy gets the destiny-child roll. A CultivationNpc
     * whose archetype is not "fanren" reaches its branch only when none of the three tags is
     * present.
     */
    public static int luck(LivingEntity entity) {
        if (entity instanceof Player player) {
            return LuckRules.clamp(ModAttachments.getData(player).luck());
        }
        CompoundTag tag = data(entity);
        if (!tag.m_128441_("Luck")) {
            int value = 45 + entity.m_217043_().m_188503_(11);
            if (entity.m_19880_().contains("icm_destiny_child")) {
                value = 95 + entity.m_217043_().m_188503_(6);
            } else if (entity.m_19880_().contains("icm_prodigy")) {
                value = 75 + entity.m_217043_().m_188503_(16);
            } else if (entity.m_19880_().contains("icm_story_character")) {
                value = 75 + entity.m_217043_().m_188503_(11);
            } else if (entity instanceof CultivationNpc npc && !npc.npcArchetype().equals("fanren")) {
                value = 40 + entity.m_217043_().m_188503_(21);
            }
            tag.m_128405_("Luck", value);
        }
        return LuckRules.clamp(tag.m_128451_("Luck"));
    }

    /**
     * Returns the applied difference after clamping, so it can be smaller than delta and is 0 when
     * the clamp leaves luck unchanged. Only a real change updates Trend and TrendUntil, which
     * inspect shows as an arrow for one DAY.
     */
    public static int change(LivingEntity entity, int delta) {
        int before = luck(entity), after = LuckRules.clamp(before + delta);
        if (entity instanceof Player player) {
            ModAttachments.CultivationData attached = ModAttachments.getData(player);
            ModAttachments.setData(player, attached.withLuck(after));
            // Server players are synced right after the attachment write so the client sees the
            // new value.
            if (player instanceof ServerPlayer serverPlayer) ServerEvents.syncPlayerData(serverPlayer);
        } else data(entity).m_128405_("Luck", after);
        if (after != before) {
            DebugEyeDiagnostics.note(entity, "luck_change", before, after, after - before);
            data(entity).m_128405_("Trend", Integer.signum(after - before));
            data(entity).m_128356_("TrendUntil", entity.m_9236_().m_46467_() + DAY);
        }
        return after - before;
    }

    /**
     * A negative stored value reads as 0.
     */
    public static int karma(LivingEntity entity) { return Math.max(0, data(entity).m_128451_("Karma")); }

    public static void addKarma(LivingEntity entity, int amount) {
        // The sum is taken as a long so it cannot wrap: with karma at Integer.MAX_VALUE and amount
        // 1 the result stays Integer.MAX_VALUE, and a large negative amount floors at 0.
        data(entity).m_128405_("Karma", (int) Math.max(0, Math.min(Integer.MAX_VALUE, (long) karma(entity) + amount)));
    }

    public static boolean scarred(LivingEntity entity) { return data(entity).m_128454_("ScarUntil") > entity.m_9236_().m_46467_(); }

    /**
     * An entity counts as a boss through the tag, through being a Wither or Ender Dragon, or when
     * its registry path contains "general", "flood_dragon" or "guardian" anywhere, so any type
     * whose path merely includes one of those words qualifies.
     */
    public static boolean boss(LivingEntity entity) {
        String id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).m_135815_();
        return entity.m_19880_().contains("icm_fate_boss")
                || entity instanceof WitherBoss || entity instanceof EnderDragon || id.contains("general")
                || id.contains("flood_dragon") || id.contains("guardian");
    }

    public static net.minecraft.network.chat.Component state(int value) {
        return net.minecraft.network.chat.Component.m_237115_("luck.immortal_cultivation_mod.state." + LuckRules.state(value));
    }

    /**
     * A null player gets only the state text. Otherwise the exact number is prefixed when the
     * inventory check for PRECISE_FORTUNE_MIRROR passes or the player knows "guanyun_shu".
     */
    public static net.minecraft.network.chat.Component ownDisplay(Player player, int value) {
        boolean precise = player != null && (player.m_150109_().m_36063_(new ItemStack(ModItems.PRECISE_FORTUNE_MIRROR.get()))
                || ModAttachments.getData(player).knownSpells().contains("guanyun_shu"));
        return precise ? net.minecraft.network.chat.Component.m_237113_(value + " · ").m_7220_(state(value)) : state(value);
    }

    public static void inspect(ServerPlayer observer, LivingEntity target, boolean precise) {
        int value = luck(target);
        // Without precision the reading is a 15-wide band: luck 37 gives 37 / 15 * 15 = 30, shown
        // as "30–44"; luck 100 gives 90 and min(100, 104), shown as "90–100".
        net.minecraft.network.chat.Component reading = precise ? net.minecraft.network.chat.Component.m_237113_(Integer.toString(value))
                : net.minecraft.network.chat.Component.m_237113_(Math.max(0, value / 15 * 15) + "–" + Math.min(100, value / 15 * 15 + 14));
        observer.m_213846_(net.minecraft.network.chat.Component.m_237110_("luck.immortal_cultivation_mod.reading", target.m_5446_(), state(value), reading));
        if (precise) {
            // The trend arrow is reported only while TrendUntil is still ahead; otherwise a dash
            // is shown.
            int trend = data(target).m_128454_("TrendUntil") > target.m_9236_().m_46467_() ? data(target).m_128451_("Trend") : 0;
            observer.m_213846_(net.minecraft.network.chat.Component.m_237110_("luck.immortal_cultivation_mod.detail", trend > 0 ? "↑" : trend < 0 ? "↓" : "—", karma(target)));
        }
        if (scarred(target)) observer.m_213846_(net.minecraft.network.chat.Component.m_237115_("luck.immortal_cultivation_mod.scar"));
    }

    /**
     * Grants amount only the first time a key is seen for this player. The Resolved compound is
     * written back before change runs, so the key stays marked even when clamping makes the change
     * zero.
     */
    public static void rewardOnce(ServerPlayer player, String key, int amount) {
        CompoundTag resolved = data(player).m_128469_("Resolved");
        if (resolved.m_128471_(key)) return;
        resolved.m_128379_(key, true);
        data(player).m_128365_("Resolved", resolved);
        change(player, amount);
    }

    /**
     * The first call only schedules NextDrift one DAY ahead; later calls act once that time is
     * reached and then reschedule. Players are judged on luck minus their active talisman bonus.
     * Natural luck moves one step toward 50, but values from 50 to 65 hold while LampAnchorUntil
     * lies ahead. Below 50, a scar doubles the wait to two DAY.
     */
    public static void drift(LivingEntity entity) {
        if (!hasLuck(entity) || entity.m_19880_().contains("icm_fate_anchored")) return;
        long now = entity.m_9236_().m_46467_();
        CompoundTag tag = data(entity);
        if (!tag.m_128441_("NextDrift")) { tag.m_128356_("NextDrift", now + DAY); return; }
        if (now < tag.m_128454_("NextDrift")) return;
        int natural = luck(entity) - (entity instanceof Player player ? UtilityTalismanItem.activeLuckBonus(player) : 0);
        boolean lampAnchored = natural >= 50 && natural <= 65 && tag.m_128454_("LampAnchorUntil") > now;
        if (natural != 50 && !lampAnchored) change(entity, natural < 50 ? 1 : -1);
        tag.m_128356_("NextDrift", now + (natural < 50 && scarred(entity) ? DAY * 2 : DAY));
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent event) {
        // Client-side levels and non-living entities are ignored.
        if (event.getLevel().f_46443_ || !(event.getEntity() instanceof LivingEntity living)) return;
        if (living instanceof ServerPlayer player) {
            CompoundTag tag = data(player);
            // Runs once per player. When the stat read below is zero and luck still sits at 50,
            // luck shifts by the m_188503_(11) roll minus 5. Initialized is set either way.
            if (!tag.m_128471_("Initialized")) {
                if (player.m_8951_().m_13015_(Stats.f_12988_.m_12902_(Stats.f_144255_)) == 0
                        && ModAttachments.getData(player).luck() == 50) {
                    change(player, player.m_217043_().m_188503_(11) - 5);
                }
                tag.m_128379_("Initialized", true);
            }
        } else if (hasLuck(living)) {
            // Calling luck here rolls and stores a mob's starting value as soon as it joins.
            luck(living);
        }
    }

    @SubscribeEvent
    public static void playerTick(net.minecraftforge.event.TickEvent.PlayerTickEvent event) {
        // Only the END phase is handled, so the work runs once per tick.
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
        if (event.player instanceof ServerPlayer player) {
            // drift is polled every 20 ticks, and its own NextDrift gate decides when luck
            // actually moves; the technique, alchemy and encounter ticks run every tick.
            if (player.f_19797_ % 20 == 0) {
                drift(player);
            }
            FateTechniques.tick(player);
            FateAlchemyFormulaItem.tick(player);
            FateEncounters.tick(player);
        }
    }

    @SubscribeEvent
    public static void mobTick(EntityTickEvent.Post event) {
        // Mobs poll drift every 200 ticks, on the server only.
        if (event.getEntity() instanceof Mob mob && !mob.m_9236_().f_46443_ && mob.f_19797_ % 200 == 0) {
            drift(mob);
        }
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        CompoundTag old = event.getOriginal().getPersistentData();
        if (old.m_128441_(DATA)) event.getEntity().getPersistentData().m_128365_(DATA, old.m_128469_(DATA).m_6426_());
        CompoundTag fate = data(event.getEntity());
        if (fate.m_128441_("Channel")) {
            String id = fate.m_128469_("Channel").m_128461_("Id");
            fate.m_128356_("Cooldown_" + id, event.getEntity().m_9236_().m_46467_() + ("jietian_duoyun_shu".equals(id) ? 1200 : 4800));
            fate.m_128473_("Channel");
        }
        fate.m_128473_("Alchemy");
        UtilityTalismanItem.copyLuckWard(event.getOriginal(), event.getEntity());
    }

    /**
     * LOW priority lets earlier handlers cancel the death first, and a canceled event is left
     * alone.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void miracle(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (event.isCanceled() || !(entity.m_9236_() instanceof ServerLevel level) || !hasLuck(entity)
                || !(event.getSource().m_7639_() instanceof LivingEntity attacker) || !hasLuck(attacker) || attacker == entity) return;
        int protectedLuck = luck(entity), attackerLuck = luck(attacker);
        // When LuckRules refuses the rescue, the attempt is only noted and the death goes ahead.
        if (!LuckRules.rescueEligible(protectedLuck, attackerLuck)) {
            DebugEyeDiagnostics.note(entity, "rescue_blocked", protectedLuck, attackerLuck);
            return;
        }

        Vec3 original = entity.m_20182_();
        Vec3 safe = safeEscape(entity, attacker.m_20182_());
        // If no safe spot is found, the entity is saved where it stands.
        if (safe == null) {
            safe = original;
            DebugEyeDiagnostics.note(entity, "no_escape");
        }
        // The cost is 10 plus a roll bounded by 6, never more than the luck the entity has.
        int spend = Math.min(protectedLuck, 10 + entity.m_217043_().m_188503_(6));
        // Health is set to an eighth of the m_21233_ value, but at least 0.1. The three listed
        // effects are removed and any fuchen binding is released before the move.
        entity.m_21153_(Math.max(0.1F, entity.m_21233_() * 0.125F));
        entity.m_8127_();
        entity.m_21195_(ModEffects.DINGSHEN.get());
        entity.m_21195_(ModEffects.DAZE.get());
        entity.m_21195_(ModEffects.FROZEN.get());
        FuchenItem.releaseBoundTarget(entity);
        entity.m_6021_(safe.f_82479_, safe.f_82480_, safe.f_82481_);
        // After the teleport, motion is zeroed and the listed entity fields are reset. RescueUntil
        // is cleared before luck is spent.
        entity.m_20256_(Vec3.f_82478_);
        entity.f_19864_ = true;
        entity.f_19789_ = 0.0F;
        entity.f_19802_ = 40;
        entity.m_20095_();
        data(entity).m_128473_("RescueUntil");
        change(entity, -spend);

        // visual picks one of three particle types and also the matching miracle message key for
        // players.
        int visual = entity.m_217043_().m_188503_(3);
        level.m_8767_(visual == 0 ? net.minecraft.core.particles.ParticleTypes.f_123796_
                : visual == 1 ? net.minecraft.core.particles.ParticleTypes.f_123809_ : net.minecraft.core.particles.ParticleTypes.f_123810_,
                original.f_82479_, original.f_82480_ + 1, original.f_82481_, 65, 0.6, 1.0, 0.6, 0.12);
        net.minecraft.core.particles.DustParticleOptions gold = new net.minecraft.core.particles.DustParticleOptions(
                new org.joml.Vector3f(1.0F, 0.72F, 0.22F), 1.15F);
        // 40 dust points climb a spiral: the angle advances by π/10, so 40 steps make two full
        // turns. Height rises 0.045 per point from 0.15 above the safe spot, and the radius
        // wobbles between 0.45 and 0.85.
        for (int i = 0; i < 40; i++) {
            double angle = Math.PI * i / 10.0;
            double ring = 0.65 + 0.20 * Math.sin(i * 0.6);
            level.m_8767_(gold, safe.f_82479_ + Math.cos(angle) * ring, safe.f_82480_ + 0.15 + i * 0.045,
                    safe.f_82481_ + Math.sin(angle) * ring, 1, 0, 0, 0, 0);
        }
        // Players also have their combat state cleared and get the message that matches the
        // visual.
        if (entity instanceof ServerPlayer player) {
            CombatStateManager.clear(player);
            player.m_213846_(Component.m_237115_("luck.immortal_cultivation_mod.miracle." + visual));
        }
        // Canceling the event is what stops the death; the steps above only prepare the survivor.
        event.setCanceled(true);
        DebugEyeDiagnostics.note(entity, "rescued", spend, safe.toString());
    }

    /**
     * Tries up to 48 angles × 5 heights = 240 candidates and returns the first that passes every
     * check, or null if none does.
     */
    public static Vec3 safeEscape(LivingEntity entity, Vec3 threat) {
        ServerLevel level = (ServerLevel) entity.m_9236_();
        Vec3 away = entity.m_20182_().m_82546_(threat).m_82542_(1, 0, 1).m_82541_();
        // The starting angle points horizontally away from the threat.
        double start = Math.atan2(away.f_82481_, away.f_82479_);
        // Spiral outward from the side facing away from the threat, widening every 12 steps.
        for (int angleStep = 0; angleStep < 48; angleStep++) {
            double angle = start + angleStep * Math.PI / 12.0;
            // Integer division steps the radius. Steps 0–11 sweep the half turn that starts at the
            // away direction at radius 4, and steps 12–23 sweep the opposite half at radius 5.
            // Radii 6 and 7 repeat that pattern.
            double ring = 4 + angleStep / 12;
            // The same height is tried first, then one block up and down, then two.
            for (int deltaY : new int[]{0, 1, -1, 2, -2}) {
                Vec3 candidate = entity.m_20182_().m_82520_(Math.cos(angle) * ring, deltaY, Math.sin(angle) * ring);
                // Y is floored so the feet sit on a block boundary.
                candidate = new Vec3(candidate.f_82479_, Math.floor(candidate.f_82480_), candidate.f_82481_);
                BlockPos feet = BlockPos.m_274446_(candidate);
                AABB box = entity.m_20191_().m_82383_(candidate.m_82546_(entity.m_20182_()));
                // Each level check in turn covers the feet position, the block beneath it and the
                // entity's box moved to the candidate. Any failure moves on to the next height or
                // angle.
                if (!level.m_46805_(feet)
                        || !level.m_6857_().m_61935_(box)
                        || !level.m_8055_(feet.m_7495_()).m_60783_(level, feet.m_7495_(), Direction.UP)
                        || !level.m_45756_(entity, box)
                        || level.m_46855_(box)
                        || isHazardous(level, box)) continue;
                return candidate;
            }
        }
        return null;
    }

    private static boolean isHazardous(ServerLevel level, AABB box) {
        // The box is grown by 0.1 so blocks just touching it count, and any one of the six listed
        // blocks marks the spot as hazardous.
        return BlockPos.m_121921_(box.m_82400_(0.1)).anyMatch(p -> {
            Block block = level.m_8055_(p).m_60734_();
            return block == Blocks.f_50083_ || block == Blocks.f_50084_ || block == Blocks.f_50450_
                    || block == Blocks.f_50128_ || block == Blocks.f_50683_ || block == Blocks.f_152499_;
        });
    }
}
