package com.example.immortal_cultivation_mod.spell;

import java.util.List;
import java.util.UUID;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.item.CultivationAccessoryItem;
import com.example.immortal_cultivation_mod.item.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Living-corpse players and undead servants. An undead's rank follows its grudge: each rank needs
 * five times the grudge of the one below (白僵 100 … 旱魃 7,812,500). Undead mobs without grudge
 * take their rank from their level's realm. Servants carry their owner, level and grudge in
 * persistent data.
 */
public final class UndeadControl {
    public static final List<String> RANKS = List.of("白僵", "黑僵", "跳僵", "飞僵", "游尸", "伏尸", "不化骨", "旱魃");
    public static final String TAG_OWNER = "icmUndeadOwner";
    public static final String TAG_LEVEL = "icmUndeadLevel";
    public static final String TAG_GRUDGE = "icmUndeadGrudge";
    public static final String TAG_SEALED_UNTIL = "icmUndeadSealedUntil";
    public static final String TAG_DROUGHT_DISABLED = "icmUndeadDroughtDisabled";
    /**
     * 100 × 5^8. This is five times the 旱魃 threshold of 100 × 5^7 = 7,812,500, so grudge keeps
     * accumulating past the top rank.
     */
    public static final long MAX_GRUDGE = 39_062_500L;
    private static final long FIRST_RANK_GRUDGE = 100L;
    private static final long LOOSE_BLOOD_GRUDGE_CAP = 1000L;
    private static final double COMMAND_RADIUS = 48.0D;
    private static final double LOOK_RANGE = 32.0D;
    private static final int DROUGHT_SAMPLES = 96;

    private UndeadControl() {}

    // ---- who is undead ----

    public static boolean hasUndeadPowers(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        // A player has powers only through the living-corpse check. Undead tags alone give a
        // player nothing.
        if (entity instanceof Player) {
            return CultivationAccessoryItem.isLivingCorpse(entity);
        }
        // For mobs, the level tag alone marks them as undead.
        return entity.getPersistentData().m_128441_(TAG_LEVEL);
    }

    /** Corpse-like mobs a corpse-control art can bind: zombies and anything already made undead. */
    public static boolean isUndeadServantType(LivingEntity entity) {
        return entity != null && !(entity instanceof Player)
                && (entity instanceof Zombie || entity.getPersistentData().m_128441_(TAG_LEVEL));
    }

    public static boolean isOwnedByPlayer(LivingEntity entity, Player player) {
        if (entity == null || player == null) {
            return false;
        }
        CompoundTag tag = entity.getPersistentData();
        return tag.m_128403_(TAG_OWNER) && tag.m_128342_(TAG_OWNER).equals(player.m_20148_());
    }

    // ---- level, grudge, rank ----

    public static String levelFor(LivingEntity entity) {
        // For non-players, a stored level tag wins over an NPC's own realm. Anything without
        // either falls back to 练气前期.
        if (entity instanceof Player player) {
            return ModAttachments.getData(player).cultivationLevel();
        }
        if (entity != null && entity.getPersistentData().m_128441_(TAG_LEVEL)) {
            return entity.getPersistentData().m_128461_(TAG_LEVEL);
        }
        if (entity instanceof CultivationNpc npc) {
            return npc.npcRealm();
        }
        return "练气前期";
    }

    public static long grudge(LivingEntity entity) {
        if (entity == null) {
            return 0L;
        }
        CompoundTag tag = entity.getPersistentData();
        // Players always read the stored value, which is 0 when absent, so a corpse player's rank
        // comes only from grudge gained. A mob without a grudge tag gets the minimum grudge of the
        // rank its realm maps to.
        if (tag.m_128441_(TAG_GRUDGE) || entity instanceof Player) {
            return Math.max(0L, tag.m_128454_(TAG_GRUDGE));
        }
        int rank = rankForRealm(CultivationLevels.getRealmIndex(levelFor(entity)));
        return rank < 0 ? 0L : grudgeForRank(rank);
    }

    /** The grudge a rank needs: 100 for 白僵, five times more for each rank above. */
    public static long grudgeForRank(int rankIndex) {
        // Rank 2 (跳僵) needs 100 × 5 × 5 = 2,500. Indexes within RANKS cannot overflow a long.
        long value = FIRST_RANK_GRUDGE;
        for (int i = 0; i < rankIndex; i++) {
            value *= 5L;
        }
        return value;
    }

    /** The index in RANKS the grudge reaches, or -1 below 白僵. */
    public static int rankIndexForGrudge(long grudge) {
        int rank = -1;
        // Thresholds rise with the index, so the last one reached is the highest rank. 2,499 gives
        // 1 (黑僵) and 2,500 gives 2.
        for (int i = 0; i < RANKS.size(); i++) {
            if (grudge >= grudgeForRank(i)) {
                rank = i;
            }
        }
        return rank;
    }

    private static int rankForRealm(int realmIndex) {
        // Realm 0 gives no rank and realm 1 gives 白僵. Realms beyond 旱魃's index stay at 旱魃.
        return realmIndex <= 0 ? -1 : Math.min(RANKS.size() - 1, realmIndex - 1);
    }

    /** The undead's rank index, or -1 for anything without undead powers or below 白僵. */
    public static int rankIndex(LivingEntity entity) {
        if (!hasUndeadPowers(entity)) {
            return -1;
        }
        return rankIndexForGrudge(grudge(entity));
    }

    public static boolean isAtLeastRank(LivingEntity entity, String rank) {
        int wanted = RANKS.indexOf(rank);
        // An unknown rank name never matches.
        return wanted >= 0 && rankIndex(entity) >= wanted;
    }

    // ---- sealing and the drought domain ----

    /** Sealed undead use no abilities: under 灵封 (spirit seal) or a timed seal. */
    public static boolean isSealed(LivingEntity entity) {
        // The timed seal compares against the entity's current level time. A missing tag reads as
        // 0 and never seals.
        return entity != null && (entity.m_21023_(ModEffects.SPIRIT_SEAL.get())
                || entity.getPersistentData().m_128454_(TAG_SEALED_UNTIL) > entity.m_9236_().m_46467_());
    }

    public static void seal(LivingEntity entity, int ticks) {
        entity.getPersistentData().m_128356_(TAG_SEALED_UNTIL, entity.m_9236_().m_46467_() + Math.max(0, ticks));
    }

    /** Only a 旱魃 carries the drought domain, and it may be switched off per entity. */
    public static boolean isDroughtDomainEnabled(LivingEntity entity) {
        // The flag can only switch the domain off; when the flag is absent, a 旱魃's domain is on.
        return isAtLeastRank(entity, "旱魃") && !entity.getPersistentData().m_128471_(TAG_DROUGHT_DISABLED);
    }

    public static void setDroughtDomainEnabled(LivingEntity entity, boolean enabled) {
        if (enabled) {
            entity.getPersistentData().m_128473_(TAG_DROUGHT_DISABLED);
        } else {
            entity.getPersistentData().m_128379_(TAG_DROUGHT_DISABLED, true);
        }
    }

    /**
     * One pulse of the drought: random columns within the radius lose their water source, and
     * grass and farmland at the surface dry to dirt. Nothing changes when the caster's block
     * breaking for undead domains is off.
     */
    public static void dryDroughtDomainPulse(ServerLevel level, Vec3 center, int radius, long now, LivingEntity caster) {
        if (radius <= 0 || !BlockBreakingSettings.enabled(caster, BlockBreakingSettings.Category.UNDEAD_DOMAINS)) {
            return;
        }
        // The same game time and caster id always pick the same columns.
        RandomSource random = RandomSource.m_216335_(now * 31L + (caster == null ? 0L : caster.m_19879_()));
        int centerX = Mth.m_14107_(center.f_82479_);
        int centerY = Mth.m_14107_(center.f_82480_);
        int centerZ = Mth.m_14107_(center.f_82481_);
        for (int i = 0; i < DROUGHT_SAMPLES; i++) {
            // dx and dz each fall in [-radius, radius]. Corner picks outside the disc are skipped,
            // so fewer than 96 columns change per pulse.
            int dx = random.m_188503_(radius * 2 + 1) - radius;
            int dz = random.m_188503_(radius * 2 + 1) - radius;
            if (dx * dx + dz * dz > radius * radius) {
                continue;
            }
            // The scan runs from 4 above the centre down to 6 below it. Only the first non-air
            // block in the column can change; any other block ends the column unchanged.
            for (int dy = 4; dy >= -6; dy--) {
                BlockPos pos = new BlockPos(centerX + dx, centerY + dy, centerZ + dz);
                BlockState state = level.m_8055_(pos);
                if (state.m_60795_()) {
                    continue;
                }
                if (state.m_60713_(Blocks.f_49990_)) {
                    level.m_46597_(pos, Blocks.f_50016_.m_49966_());
                } else if (state.m_60713_(Blocks.f_50440_) || state.m_60713_(Blocks.f_50093_)) {
                    level.m_46597_(pos, Blocks.f_50493_.m_49966_());
                }
                break;
            }
        }
    }

    // ---- living-corpse players ----

    public static void initializeLivingCorpsePlayer(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        // Existing grudge is kept, so becoming a corpse again resumes the earlier total. The seal
        // and the drought switch always reset.
        if (!tag.m_128441_(TAG_GRUDGE)) {
            tag.m_128356_(TAG_GRUDGE, 0L);
        }
        tag.m_128473_(TAG_SEALED_UNTIL);
        tag.m_128473_(TAG_DROUGHT_DISABLED);
    }

    /** Drops everything the corpse state gave: grudge, seal and the drought switch. */
    public static void clearLivingCorpsePlayerAbilities(ServerPlayer player) {
        CompoundTag tag = player.getPersistentData();
        tag.m_128473_(TAG_GRUDGE);
        tag.m_128473_(TAG_SEALED_UNTIL);
        tag.m_128473_(TAG_DROUGHT_DISABLED);
        // Shields are dropped as well, and the emptied state is then synced.
        PlayerShieldManager.clearAll(player);
        ServerEvents.syncPlayerData(player);
    }

    /** Adds grudge to a living-corpse player, up to MAX_GRUDGE; false when nothing could be added. */
    public static boolean addLivingCorpseGrudge(ServerPlayer player, long amount) {
        if (amount <= 0L || !hasUndeadPowers(player)) {
            return false;
        }
        long before = grudge(player);
        // At the cap this returns false, so feeding consumes nothing.
        if (before >= MAX_GRUDGE) {
            return false;
        }
        // Capped at the maximum: 39,062,000 plus 1,000 stores 39,062,500.
        long after = Math.min(MAX_GRUDGE, before + amount);
        player.getPersistentData().m_128356_(TAG_GRUDGE, after);
        int oldRank = rankIndexForGrudge(before);
        int newRank = rankIndexForGrudge(after);
        // The message only fires when a new rank is reached. Gains that stay below 白僵 send
        // nothing.
        if (newRank > oldRank && newRank >= 0) {
            player.m_5661_(Component.m_237110_("message.immortal_cultivation_mod.undead_rank_up", RANKS.get(newRank)), true);
        }
        ServerEvents.syncPlayerData(player);
        return true;
    }

    /**
     * Eats blood items for grudge, one or the whole stack; loose blood only feeds a corpse up to
     * 1000 grudge. Creative players keep the items.
     */
    public static boolean feedLivingCorpsePlayer(ServerPlayer player, ItemStack stack, int grudgePerItem, boolean all) {
        if (stack.m_41619_() || grudgePerItem <= 0 || !hasUndeadPowers(player)) {
            return false;
        }
        long current = grudge(player);
        int count = all ? stack.m_41613_() : 1;
        if (stack.m_150930_(ModItems.BLOOD.get())) {
            // Rounding up lets the last item overshoot the loose-blood cap. At 950 grudge and 100
            // per item, room is 50, one item is eaten, and grudge reaches 1,050.
            long room = LOOSE_BLOOD_GRUDGE_CAP - current;
            if (room <= 0L) {
                return false;
            }
            count = (int) Math.min(count, (room + grudgePerItem - 1) / grudgePerItem);
        }
        // Grudge is capped again against MAX_GRUDGE, always allowing at least one item. At the
        // cap, addLivingCorpseGrudge refuses and nothing is consumed.
        count = (int) Math.min(count, Math.max(1L, (MAX_GRUDGE - current + grudgePerItem - 1) / grudgePerItem));
        if (count <= 0 || !addLivingCorpseGrudge(player, (long) count * grudgePerItem)) {
            return false;
        }
        if (!player.m_150110_().f_35937_) {
            stack.m_41774_(count);
        }
        return true;
    }

    // ---- servants ----

    /** Binds a servant-type mob to the player; it keeps its level and stops targeting its master. */
    public static boolean tame(ServerPlayer caster, LivingEntity target) {
        // Only ownership by this caster blocks taming. A servant owned by another player is
        // rebound to the caster, and its owner is overwritten.
        if (!isUndeadServantType(target) || isOwnedByPlayer(target, caster)) {
            return false;
        }
        CompoundTag tag = target.getPersistentData();
        // A level already stored is kept. Otherwise the current level is fixed now, and later rank
        // reads use it.
        if (!tag.m_128441_(TAG_LEVEL)) {
            tag.m_128359_(TAG_LEVEL, levelFor(target));
        }
        tag.m_128362_(TAG_OWNER, caster.m_20148_());
        if (target instanceof Mob mob) {
            mob.m_6710_(null);
            mob.m_21530_();
        }
        caster.m_5661_(Component.m_237110_("message.immortal_cultivation_mod.undead_tamed", target.m_5446_()), true);
        return true;
    }

    /** A summoned undead: owned by its caster, at the given level, sent at the target. */
    public static void initializeNpcSummon(Mob summon, LivingEntity caster, String level, LivingEntity target) {
        CompoundTag tag = summon.getPersistentData();
        // A null or blank level falls back to 练气前期, so a summon always carries the level tag and
        // counts as undead.
        tag.m_128359_(TAG_LEVEL, level == null || level.isBlank() ? "练气前期" : level);
        if (caster != null) {
            tag.m_128362_(TAG_OWNER, caster.m_20148_());
        }
        summon.m_21530_();
        // A summon is never aimed at its own caster or at a dead target.
        if (target != null && target.m_6084_() && target != caster) {
            summon.m_6710_(target);
        }
    }

    /** Sends the player's servants after the entity looked at, or to the block looked at. */
    public static void commandToLookTarget(ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        Vec3 end = eye.m_82549_(look.m_82490_(LOOK_RANGE));
        LivingEntity best = null;
        // All distances here are squared. Starting at range squared limits hits to within 32
        // blocks.
        double bestDistance = LOOK_RANGE * LOOK_RANGE;
        // The player's box is swept along the look vector and grown by one block, covering the
        // whole ray.
        AABB search = player.m_20191_().m_82369_(look.m_82490_(LOOK_RANGE)).m_82400_(1.0D);
        for (LivingEntity candidate : player.m_284548_().m_6443_(LivingEntity.class, search,
                entity -> entity != player && entity.m_6084_() && !isOwnedByPlayer(entity, player))) {
            // Each candidate's box is inflated by 0.3 for the ray test. The nearest hit along the
            // ray wins, and the player's own servants are never candidates.
            var hit = candidate.m_20191_().m_82400_(0.3D).m_82371_(eye, end);
            if (hit.isPresent() && eye.m_82557_(hit.get()) < bestDistance) {
                bestDistance = eye.m_82557_(hit.get());
                best = candidate;
            }
        }
        if (best != null) {
            for (Mob servant : servants(player)) {
                servant.m_6710_(best);
            }
            return;
        }
        // If no solid block lies within 32 one-block steps, the point at full range is used.
        BlockPos block = BlockPos.m_274446_(end);
        for (int step = 1; step <= (int) LOOK_RANGE; step++) {
            BlockPos pos = BlockPos.m_274446_(eye.m_82549_(look.m_82490_(step)));
            if (!player.m_284548_().m_8055_(pos).m_60795_()) {
                // The target is the block above the first non-air block, so servants stand on top
                // of it. Steps of one block can pass through thin corners.
                block = pos.m_7494_();
                break;
            }
        }
        gongCommandToBlock(player, block);
    }

    /** Sends the player's servants to stand at the block, dropping their targets. */
    public static void gongCommandToBlock(ServerPlayer player, BlockPos pos) {
        for (Mob servant : servants(player)) {
            servant.m_6710_(null);
            servant.m_21573_().m_26519_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, 1.1D);
        }
    }

    public static List<Mob> servants(ServerPlayer player) {
        UUID owner = player.m_20148_();
        // Only living mobs within 48 blocks of the player are found. Servants farther away ignore
        // commands.
        return player.m_284548_().m_6443_(Mob.class, player.m_20191_().m_82400_(COMMAND_RADIUS),
                mob -> mob.m_6084_() && mob.getPersistentData().m_128403_(TAG_OWNER)
                        && owner.equals(mob.getPersistentData().m_128342_(TAG_OWNER)));
    }
}
