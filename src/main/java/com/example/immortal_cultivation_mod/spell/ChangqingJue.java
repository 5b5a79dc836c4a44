/*
 * Keeps a life-force reserve (0 to 100) for players whose active cultivation method is Changqing
 * Jue, and spends it on healing, damage absorption, a revival with a cooldown, qi and healing
 * bonuses, and plant growth. tick drives the per-player cycle: players without the method slowly
 * lose their reserve, and players with it periodically gain reserve from nearby blocks, living
 * entities and ambient qi, then spend it on heals chosen by health thresholds and on growing
 * plants. The public hooks for damage, qi regen, wood qi cost, healing and growth fields all read
 * or write that same reserve in the player's attachment data, while the revival cooldown lives in
 * the player's persistent data.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class ChangqingJue {
    public static final float MAX_LIFE_FORCE = 100f;
    /**
     * Reserve tiers: from 60 the reserve unlocks idle healing, vegetation spread and the smaller
     * bonuses; from 80 it unlocks the larger bonuses and the extra heal every 60 ticks.
     */
    public static final float FLOURISHING_THRESHOLD = 60f;
    public static final float EVERGREEN_BREATH_THRESHOLD = 80f;

    private static final int ENVIRONMENT_SCAN_INTERVAL = 40;
    /**
     * Key in the player's persistent data that holds the game time before which revival cannot
     * fire again.
     */
    private static final String REVIVAL_COOLDOWN_UNTIL = "ChangqingRevivalCooldownUntil";
    private static final int REVIVAL_COOLDOWN_TICKS = 3600;
    private static final float REVIVAL_LIFE_COST = 35f;

    private ChangqingJue() {}

    /**
     * Players are judged by their attachment's active method, and pathfinding mobs by the method
     * their profile assigns, with mobs that are not CultivationNpc treated as archetype fanren;
     * any other entity is never counted as having it.
     */
    public static boolean hasMethod(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            return CultivationMethods.isChangqingJue(ModAttachments.getData(player).activeCultivationMethod());
        }
        if (entity instanceof PathfinderMob mob) {
            String archetype = mob instanceof CultivationNpc npc ? npc.npcArchetype() : "fanren";
            return CultivationMethods.isChangqingJue(NpcProfile.methodId(mob, archetype));
        }
        return false;
    }

    public static float lifeForce(ServerPlayer player) {
        return CultivationMethods.changqingLifeForce(ModAttachments.getData(player));
    }

    /**
     * Non-positive amounts and entities without the method are ignored, and the sum is kept within
     * 0 to MAX_LIFE_FORCE. It is written only if it changes by at least 0.005, so a gain at the
     * cap skips the data write.
     */
    public static void addLifeForce(ServerPlayer player, float amount) {
        if (amount <= 0f || !hasMethod(player)) {
            return;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        float current = CultivationMethods.changqingLifeForce(data);
        float next = Mth.m_14036_(current + amount, 0f, MAX_LIFE_FORCE);
        if (Math.abs(next - current) >= 0.005f) {
            ModAttachments.setData(player, CultivationMethods.withChangqingLifeForce(data, next));
        }
    }

    /**
     * The method is not checked here. Returns what was actually taken, which falls short when the
     * reserve is low: with 10 held, a request of 12 spends 10 and leaves 0.
     */
    public static float consumeLifeForce(ServerPlayer player, float requested) {
        if (requested <= 0f) {
            return 0f;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        float current = CultivationMethods.changqingLifeForce(data);
        float spent = Math.min(current, requested);
        if (spent > 0f) {
            ModAttachments.setData(player, CultivationMethods.withChangqingLifeForce(data, current - spent));
        }
        return spent;
    }

    public static void tick(ServerPlayer player) {
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        // Without the method, the leftover reserve fades by 0.25 every scan interval instead of
        // being cleared at once; a full 100 takes 400 scans, which is 16000 ticks.
        if (!CultivationMethods.isChangqingJue(data.activeCultivationMethod())) {
            if (player.f_19797_ % ENVIRONMENT_SCAN_INTERVAL == 0 && CultivationMethods.changqingLifeForce(data) > 0f) {
                ModAttachments.setData(player, CultivationMethods.withChangqingLifeForce(data, CultivationMethods.changqingLifeForce(data) - 0.25f));
            }
            return;
        }
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        if (player.f_19797_ % ENVIRONMENT_SCAN_INTERVAL == 0) {
            addLifeForce(player, environmentalGain(player, level));
        }

        float reserve = lifeForce(player);
        // Max(1, ...) keeps the division away from a zero maximum.
        float healthRatio = player.m_21223_() / Math.max(1f, player.m_21233_());
        // Emergency healing below 40% health runs every 20 ticks and asks for more life the lower
        // health falls: 2.5 under 20%, 1.5 under 30%, otherwise 0.75. Because of the else, the
        // slower heal at 60 or more runs only on ticks when the emergency heal did not.
        if (player.f_19797_ % 20 == 0 && healthRatio < 0.4f && reserve > 0f) {
            float spend = healthRatio < 0.2f ? 2.5f : healthRatio < 0.3f ? 1.5f : 0.75f;
            healFromReserve(player, spend, 0.0045f);
        } else if (player.f_19797_ % 40 == 0 && reserve >= FLOURISHING_THRESHOLD && player.m_21223_() < player.m_21233_()) {
            healFromReserve(player, 0.45f, 0.0035f);
        }

        // The reserve is read again because the heals above may have spent it; this heal can stack
        // on the same tick.
        if (player.f_19797_ % 60 == 0 && lifeForce(player) >= EVERGREEN_BREATH_THRESHOLD && player.m_21223_() < player.m_21233_()) {
            healFromReserve(player, 1.25f, 0.005f);
        }

        if (player.f_19797_ % 200 == 0 && lifeForce(player) >= FLOURISHING_THRESHOLD) {
            spreadVegetation(level, player);
        }
    }

    /**
     * Steps in only when the hit would drop health below 35% of max. Each life point absorbs
     * hpPerLife health (0.5% of max, at least 1), up to 12 points per hit. Example: max 20, health
     * 10 and damage 8 give threshold 7, projected 2 and pressure 5; with hpPerLife 1 it spends 5
     * life and 3 damage remains.
     */
    public static float absorbWithLifeForce(ServerPlayer player, float incomingDamage) {
        if (incomingDamage <= 0f || !hasMethod(player) || lifeForce(player) <= 0f) {
            return incomingDamage;
        }
        float thresholdHealth = player.m_21233_() * 0.35f;
        float projectedHealth = player.m_21223_() - incomingDamage;
        if (projectedHealth >= thresholdHealth) {
            return incomingDamage;
        }

        float hpPerLife = Math.max(1f, player.m_21233_() * 0.005f);
        float pressure = thresholdHealth - projectedHealth;
        float requestedLife = Math.min(12f, pressure / hpPerLife);
        float spent = consumeLifeForce(player, requestedLife);
        float remaining = Math.max(0f, incomingDamage - spent * hpPerLife);

        // Revival fires only when the remaining damage is at least current health, 35 or more life
        // is still held after absorbing, and the game time has reached the stored cooldown;
        // otherwise the reduced damage goes through.
        if (remaining < player.m_21223_() || lifeForce(player) < REVIVAL_LIFE_COST
                || player.m_9236_().m_46467_() < player.getPersistentData().m_128454_(REVIVAL_COOLDOWN_UNTIL)) {
            return remaining;
        }

        // Revival costs 35 life, sets the cooldown 3600 ticks ahead, heals 12% of max (at least 1)
        // and cancels the whole hit.
        consumeLifeForce(player, REVIVAL_LIFE_COST);
        player.getPersistentData().m_128356_(REVIVAL_COOLDOWN_UNTIL, player.m_9236_().m_46467_() + REVIVAL_COOLDOWN_TICKS);
        float recovery = Math.max(1f, player.m_21233_() * 0.12f);
        player.m_5634_(recovery);
        player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.kumu_fengchun"), true);
        return 0f;
    }

    /**
     * Positive regen is scaled by 1.25 at 80 or more and by 1.12 at 60 or more, then rounded and
     * floored at 1; for example 3 at the lower tier gives round(3.36) = 3, so small amounts may
     * gain nothing.
     */
    public static int adjustQiRegen(ServerPlayer player, int amount) {
        if (amount <= 0 || !hasMethod(player)) {
            return amount;
        }
        float reserve = lifeForce(player);
        if (reserve >= EVERGREEN_BREATH_THRESHOLD) {
            return Math.max(1, Math.round(amount * 1.25f));
        }
        if (reserve >= FLOURISHING_THRESHOLD) {
            return Math.max(1, Math.round(amount * 1.12f));
        }
        return amount;
    }

    /**
     * Cost multiplier falls to 0.85 at 80 or more and 0.90 at 60 or more.
     */
    public static float woodQiCostMultiplier(ServerPlayer player) {
        if (!hasMethod(player)) {
            return 1f;
        }
        float reserve = lifeForce(player);
        return reserve >= EVERGREEN_BREATH_THRESHOLD ? 0.85f : reserve >= FLOURISHING_THRESHOLD ? 0.90f : 1f;
    }

    /**
     * Only players with the method get a bonus; mob casters always get 1.
     */
    public static float healingMultiplier(LivingEntity caster) {
        if (caster instanceof ServerPlayer player && hasMethod(player)) {
            float reserve = lifeForce(player);
            return reserve >= EVERGREEN_BREATH_THRESHOLD ? 1.30f : reserve >= FLOURISHING_THRESHOLD ? 1.15f : 1f;
        }
        return 1f;
    }

    /**
     * Healing someone other than oneself feeds restoredHealth/35 life, kept within 0.25 to 4;
     * restoring 70 health gives 2, and restoring 5 still gives 0.25.
     */
    public static void onHealingOther(LivingEntity caster, LivingEntity target, float restoredHealth) {
        if (!(caster instanceof ServerPlayer player) || target == caster || restoredHealth <= 0f || !hasMethod(player)) {
            return;
        }
        addLifeForce(player, Mth.m_14036_(restoredHealth / 35f, 0.25f, 4f));
    }

    public static void nourishFromGrowthField(ServerPlayer player, float amount) {
        if (hasMethod(player)) {
            addLifeForce(player, amount);
        }
    }

    /**
     * Scans a 15x6x15 box around the player, keeping blocks within 8 blocks (distance squared 64)
     * and summing lifeValue; the terrain total is capped at 65.
     */
    private static float environmentalGain(ServerPlayer player, ServerLevel level) {
        BlockPos center = player.m_20183_();
        float terrain = 0f;
        // Starts at 4 when m_6060_ holds, so one counted block from the list below pushes the gain
        // into the 25% band.
        int fireSources = player.m_6060_() ? 4 : 0;

        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-7, -2, -7), center.m_7918_(7, 3, 7))) {
            if (pos.m_123331_(center) > 64.0d) {
                continue;
            }
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_()) {
                continue;
            }
            if (state.m_60713_(Blocks.f_50083_) || state.m_60713_(Blocks.f_50084_)
                    || state.m_60713_(Blocks.f_49991_) || state.m_60713_(Blocks.f_50450_)) {
                fireSources++;
            }
            terrain += lifeValue(state);
        }

        terrain = Math.min(65f, terrain);
        AABB livingBounds = player.m_20191_().m_82377_(8d, 4d, 8d);
        // Counts living entities in the expanded box, leaving out the player, entities that are
        // not alive, and entities whose type is in GameApi.UNDEAD; 10 or more reach the 1.2 cap.
        int living = level.m_6443_(LivingEntity.class, livingBounds,
                entity -> entity != player && entity.m_6084_() && !entity.m_6095_().m_204039_(GameApi.UNDEAD)).size();
        float livingGain = Math.min(1.2f, living * 0.12f);
        float ambientGain = Math.min(2f, Math.max(0, ServerEvents.ambientQiValue(player)) / 35f);

        // Example: terrain 40, 5 living entities and ambient qi 70 give 0.08 + 1.0 + 0.6 + 2.0 =
        // 3.68. One to four fire sources cut that to 55%, and five or more cut it to 25%.
        float gain = 0.08f + terrain * 0.025f + livingGain + ambientGain;
        if (fireSources > 0) {
            gain *= fireSources >= 5 ? 0.25f : 0.55f;
        }
        return gain;
    }

    /**
     * Per-block weights are checked in order and the first match wins; blocks not listed add 0.
     */
    private static float lifeValue(BlockState state) {
        if (state.m_60713_(ModBlocks.LINGMU.get())) return 2.0f;
        if (state.m_60713_(ModBlocks.LINGMU_LEAVES.get())) return 0.65f;
        if (state.m_60713_(ModBlocks.LINGMU_LOG.get())) return 0.40f;
        if (state.m_60713_(ModBlocks.QINGLING_GRASS.get()) || state.m_60713_(ModBlocks.CHIYAN_FLOWER.get())
                || state.m_60713_(ModBlocks.NINGLU_ZHI.get()) || state.m_60713_(ModBlocks.XUANBING_LOTUS.get())
                || state.m_60713_(ModBlocks.ZIYUN_VINE.get()) || state.m_60713_(ModBlocks.SHIHUN_GRASS.get())
                || state.m_60713_(ModBlocks.JIUYE_XIANLAN.get())) return 1.25f;
        if (state.m_204336_(BlockTags.f_13041_)) return 0.55f;
        if (state.m_204336_(BlockTags.f_13104_)) return 0.50f;
        if (state.m_204336_(BlockTags.f_13035_)) return 0.16f;
        if (state.m_204336_(BlockTags.f_13106_)) return 0.10f;
        if (state.m_204336_(BlockTags.f_13073_) || state.m_60734_() instanceof CropBlock) return 0.28f;
        if (state.m_60713_(Blocks.f_50034_) || state.m_60713_(Blocks.f_50359_)
                || state.m_60713_(Blocks.f_50035_) || state.m_60713_(Blocks.f_50360_)) return 0.22f;
        if (state.m_60713_(Blocks.f_50440_) || state.m_60713_(Blocks.f_152544_)) return 0.035f;
        return 0f;
    }

    /**
     * Converts life to health at maxHealthPerLife of max health per point (at least 0.5), asking
     * only for the life that covers missing health. Example: max 20 at 0.0045 gives 0.09, floored
     * to 0.5, so 1.5 life heals 0.75.
     */
    private static void healFromReserve(ServerPlayer player, float requestedLife, float maxHealthPerLife) {
        float missing = player.m_21233_() - player.m_21223_();
        if (missing <= 0f) {
            return;
        }
        float hpPerLife = Math.max(0.5f, player.m_21233_() * maxHealthPerLife);
        float needed = Math.min(requestedLife, missing / hpPerLife);
        float spent = consumeLifeForce(player, needed);
        if (spent <= 0f) {
            return;
        }
        player.m_5634_(Math.min(missing, spent * hpPerLife));
    }

    /**
     * Makes up to 18 random picks in a 13x5x13 box around the player and stops after 3 successful
     * bonemeal growths, showing particles at each one.
     */
    private static void spreadVegetation(ServerLevel level, ServerPlayer player) {
        BlockPos center = player.m_20183_();
        int grown = 0;
        for (int attempt = 0; attempt < 18 && grown < 3; attempt++) {
            BlockPos pos = center.m_7918_(level.f_46441_.m_188503_(13) - 6,
                    level.f_46441_.m_188503_(5) - 2, level.f_46441_.m_188503_(13) - 6);
            BlockState state = level.m_8055_(pos);
            if (state.m_60734_() instanceof BonemealableBlock growable
                    && growable.m_7370_(level, pos, state, false)
                    && growable.m_214167_(level, level.f_46441_, pos, state)) {
                growable.m_214148_(level, level.f_46441_, pos, state);
                level.m_8767_(ParticleTypes.f_123748_, pos.m_123341_() + 0.5d, pos.m_123342_() + 0.7d,
                        pos.m_123343_() + 0.5d, 6, 0.25d, 0.25d, 0.25d, 0.02d);
                grown++;
            }
        }
    }
}
