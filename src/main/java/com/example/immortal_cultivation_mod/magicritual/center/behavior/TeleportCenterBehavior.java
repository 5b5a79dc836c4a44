/*
 * Runs the server side of teleport formations: a manual centre moves the entities inside it once a
 * player-started channel finishes, and a temporary centre periodically sends entities that have
 * newly entered it. serverTick sends each tick to tickChannel or tickAutomaticTeleport. Both
 * gather teleport units with collectTeleportRoots and pass them to completeTeleport, which charges
 * qi and energy and then moves each unit through findSafeDestination and DimensionTransition.
 * Channel progress is stored on the MagicCenterBlockEntity: beginChannel sets it, and cancel or
 * completion clears it. Automatic centres keep their own memory per level and per centre in
 * AUTOMATIC_TELEPORT_STATES, so an entity is sent at most once per stay. Costs use saturating
 * arithmetic, so very large counts or distances clamp to Long.MAX_VALUE instead of wrapping.
 */
package com.example.immortal_cultivation_mod.magicritual.center.behavior;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.forgecompat.DimensionTransition;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlockEntity;
import com.example.immortal_cultivation_mod.magicritual.center.CenterContext;
import com.example.immortal_cultivation_mod.magicritual.center.CenterFuelController;
import com.example.immortal_cultivation_mod.magicritual.center.CenterTargetPolicy;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterBehavior;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterTypeRegistry;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

/**
 * 传送阵的服务端规则。
 *
 * <p>手动施法阵在玩家主动开始读条后，读条结束时传送阵内的实体。临时阵会定期尝试
 * 自动传送新进入阵内的实体。</p>
 */
public final class TeleportCenterBehavior implements MagicCenterBehavior {
    /** 基础读条时间。 */
    public static final int BASE_CHANNEL_TICKS = 100;
    /** 每个加速标记减少的读条时间。 */
    public static final int HASTE_REDUCTION_TICKS = 40;
    /** 最短读条时间。 */
    public static final int MIN_CHANNEL_TICKS = 10;
    /** 每个完整传送实体树的固定修为成本。 */
    public static final int QI_COST_PER_ENTITY = 100;
    /** 单个完整传送实体树每格距离的灵力成本。 */
    public static final long ENERGY_PER_BLOCK_PER_ENTITY = 10L;

    /**
     * Minimum gap, on the same clock as nextAttemptTime, between automatic attempts of one
     * temporary centre; an attempt happens only while new entrants exist.
     */
    private static final int AUTOMATIC_RETRY_TICKS = 20;
    /**
     * Vertical half-extent of the teleport area: an entity box must lie within 5 blocks below and
     * above the centre point, both in the query box and in isInsideTeleportArea.
     */
    private static final double TELEPORT_HEIGHT_LIMIT = 5.0D;

    /**
     * Automatic-mode memory keyed first by level and then by centre id; the weak outer keys let a
     * level's entries be collected once nothing else references that level, and
     * clearAutomaticState drops an inner map once it is empty.
     */
    private static final Map<ServerLevel, Map<UUID, AutomaticTeleportState>> AUTOMATIC_TELEPORT_STATES = new WeakHashMap<>();

    @Override
    public void serverTick(CenterContext context) {
        // beginChannel refuses temporary centres, so only manual centres ever hold a channel for
        // tickChannel to advance.
        if (context.center().isTemporary()) {
            tickAutomaticTeleport(context);
        } else {
            tickChannel(context);
        }
    }

    @Override
    public int getFuelCostPerMinute(CenterContext context) {
        // 传送在完成时按实际距离结算灵力，没有每分钟的固定消耗。
        return 0;
    }

    /**
     * 开始一张手动阵的一次性读条。
     *
     * <p>此入口只处理传送阵的启动反馈；读条过程由服务端阵法 tick 推进。</p>
     */
    public static boolean beginChannel(MagicCenterBlockEntity center, ServerPlayer player) {
        // Returns false silently for anything that is not a manual teleport centre in a
        // ServerLevel; each later refusal also tells the player why through a translated message.
        if (!(center.m_58904_() instanceof ServerLevel level)
                || !MagicCenterTypeRegistry.TELEPORT.equals(center.getCenterTypeId())
                || center.isTemporary()) {
            return false;
        }
        if (!CenterTargetPolicy.canEdit(center, player)) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.center.not_authorized"), true);
            return false;
        }
        if (!center.isEnabled()) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.teleport.disabled"), true);
            return false;
        }
        if (!isInsideTeleportArea(center, player)) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.teleport.outside_radius"), true);
            return false;
        }
        if (!center.canTeleportOut()) {
            player.m_5661_(Component.m_237115_(center.hasTeleportLink()
                    ? "message.immortal_cultivation_mod.teleport.one_way_blocked"
                    : "message.immortal_cultivation_mod.teleport.not_linked"), true);
            return false;
        }
        if (center.resolveTeleportTarget() == null) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.teleport.destination_missing"), true);
            return false;
        }
        if (center.hasTeleportChannel()) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.teleport.busy"), true);
            return false;
        }

        // Each haste flag shortens the channel by 40 ticks, down to a floor of 10: no flags gives
        // 100 ticks (shown as "5.0" after dividing by 20), one flag gives 60 ("3.0"), and three
        // flags would give -20, which clamps to 10 ("0.5").
        int duration = Math.max(MIN_CHANNEL_TICKS, BASE_CHANNEL_TICKS - center.countHasteFlags() * HASTE_REDUCTION_TICKS);
        // Stores the player, the start time, the duration and the player's current health and hurt
        // value as the baselines that tickChannel later compares against to detect damage.
        center.beginTeleportChannel(player.m_20148_(), level.m_46467_(), duration, player.m_21223_(), player.f_20916_);
        level.m_5594_(null, center.m_58899_(), SoundEvents.f_11736_, SoundSource.BLOCKS, 0.9F, 1.45F);
        player.m_5661_(Component.m_237110_(
                "message.immortal_cultivation_mod.teleport.channel_started",
                String.format(Locale.ROOT, "%.1f", duration / 20.0D)), true);
        return true;
    }

    private static void tickAutomaticTeleport(CenterContext context) {
        MagicCenterBlockEntity source = context.center();
        // A disabled or outbound-blocked centre forgets its memory, so entities already standing
        // inside count as new entrants once the centre works again.
        if (!source.isEnabled() || !source.canTeleportOut()) {
            clearAutomaticState(context.level(), source.getCenterId());
            return;
        }
        MagicCenterBlockEntity.ResolvedTeleportTarget resolved = source.resolveTeleportTarget();
        if (resolved == null) {
            clearAutomaticState(context.level(), source.getCenterId());
            return;
        }

        List<Entity> roots = collectTeleportRoots(context.level(), source);
        Set<UUID> currentRoots = new HashSet<>();
        for (Entity root : roots) {
            currentRoots.add(root.m_20148_());
        }
        AutomaticTeleportState state = automaticState(context.level(), source.getCenterId());
        // Dropping the ids that are no longer inside means an entity that leaves and walks back in
        // is treated as a new entrant.
        state.insideRoots.retainAll(currentRoots);

        List<Entity> entrants = roots.stream()
                .filter(root -> !state.insideRoots.contains(root.m_20148_()))
                .toList();
        // The retry clock is checked only after entrants are found, and nextAttemptTime moves
        // forward only when an attempt proceeds. So the first entrant after a quiet period goes at
        // once, while a failing attempt repeats every 20 ticks.
        if (entrants.isEmpty() || context.level().m_46467_() < state.nextAttemptTime) {
            return;
        }
        state.nextAttemptTime = context.level().m_46467_() + AUTOMATIC_RETRY_TICKS;

        // 自动模式由阵主支付成本；传送成功的实体同时记入目的阵，
        // 避免它们到达后立即被目的阵再次传送。
        UUID ownerId = source.getOwnerUuid();
        // The owner pays. With no owner, an owner not found on this server, or one failing
        // m_6084_, the attempt is skipped without a message, although the retry delay has already
        // been set.
        ServerPlayer payer = ownerId == null
                ? null
                : context.level().m_7654_().m_6846_().m_11259_(ownerId);
        if (payer == null || !payer.m_6084_()) {
            return;
        }
        // When completeTeleport returns true, every entrant is recorded as handled, however many
        // the transitions actually moved. When it returns false, nothing is recorded, so the same
        // entrants are tried again after the delay.
        if (completeTeleport(context, payer, entrants, true)) {
            Set<UUID> movedRoots = new HashSet<>();
            for (Entity entrant : entrants) {
                movedRoots.add(entrant.m_20148_());
            }
            state.insideRoots.addAll(movedRoots);
            // Marking the arrivals in the destination's memory as well stops a destination that is
            // itself an automatic centre from sending them straight back on its next tick.
            automaticState(resolved.level(), resolved.center().getCenterId()).insideRoots.addAll(movedRoots);
        }
    }

    private static void tickChannel(CenterContext context) {
        MagicCenterBlockEntity center = context.center();
        if (!center.hasTeleportChannel()) {
            return;
        }
        // The channel is dropped silently, with no cancel effects, when its player is not found,
        // is in another level or fails m_6084_; each later check goes through cancel, which also
        // plays effects and sends a message.
        ServerPlayer player = context.level().m_7654_().m_6846_().m_11259_(center.getTeleportChannelPlayer());
        if (player == null || player.m_284548_() != context.level() || !player.m_6084_()) {
            center.clearTeleportChannel();
            return;
        }
        if (!center.isEnabled()
                || !CenterTargetPolicy.canEdit(center, player)
                || !isInsideTeleportArea(center, player)) {
            // 读条期间操作者必须留在当前传送阵内，否则中断读条。
            cancel(center, player, "message.immortal_cultivation_mod.teleport.channel_moved");
            return;
        }
        // Damage is detected in two ways: health below the value stored at the start, or a hurt
        // value above the last observed one. The following step stores the current hurt value, so
        // only a fresh rise interrupts the channel.
        if (player.m_21223_() < center.getTeleportChannelStartHealth()
                || player.f_20916_ > center.getTeleportChannelObservedHurtTime()) {
            // 读条期间受伤即被打断。
            cancel(center, player, "message.immortal_cultivation_mod.teleport.channel_damaged");
            return;
        }
        center.observeTeleportHurtTime(player.f_20916_);
        if (!center.canTeleportOut() || center.resolveTeleportTarget() == null) {
            cancel(center, player, "message.immortal_cultivation_mod.teleport.destination_missing");
            return;
        }

        // elapsed is measured from the start time stored by beginChannel; for example, a 100-tick
        // channel keeps returning early here until 100 ticks have passed and then falls through to
        // completion.
        long elapsed = context.level().m_46467_() - center.getTeleportChannelStartTime();
        if (elapsed < center.getTeleportChannelDurationTicks()) {
            // Particles are sent on every fourth tick (time & 3 equals 0) and rise with progress:
            // at elapsed 50 of 100 they appear at half the player's height. The max with 1 guards
            // against a zero duration.
            if ((context.level().m_46467_() & 3L) == 0L) {
                double progress = Math.min(1.0D, elapsed / (double) Math.max(1, center.getTeleportChannelDurationTicks()));
                context.level().m_8767_(ParticleTypes.f_123789_,
                        player.m_20185_(),
                        player.m_20186_() + player.m_20206_() * progress,
                        player.m_20189_(),
                        5,
                        0.45D,
                        0.08D,
                        0.45D,
                        0.015D);
            }
            return;
        }

        // Roots are collected at completion rather than at the start, so whoever stands fully
        // inside at that moment is sent, whether or not they were there when the channel began.
        completeTeleport(context, player, collectTeleportRoots(context.level(), context.center()), false);
    }

    /**
     * Shared finish for both modes. It returns false after a rejection and true once charging
     * passed and the move loop ran. The activator pays and receives the summary; in automatic mode
     * a rejection only sends a message instead of cancelling a channel.
     */
    private static boolean completeTeleport(
            CenterContext context,
            ServerPlayer activator,
            List<Entity> roots,
            boolean automatic) {
        MagicCenterBlockEntity source = context.center();
        MagicCenterBlockEntity.ResolvedTeleportTarget resolved = source.resolveTeleportTarget();
        if (resolved == null) {
            reject(source, activator, "message.immortal_cultivation_mod.teleport.destination_missing", automatic);
            return false;
        }

        // Cost scales with every member of each tree, not with the number of roots: a rider on a
        // mount counts as 2, so it costs 2 × 100 = 200 qi plus twice the per-entity energy.
        int entityCount = roots.stream().mapToInt(TeleportCenterBehavior::entityTreeSize).sum();
        if (entityCount <= 0) {
            reject(source, activator, "message.immortal_cultivation_mod.teleport.no_entities", automatic);
            return false;
        }
        long qiCost = saturatingMultiply(QI_COST_PER_ENTITY, entityCount);
        long energyCost = saturatingMultiply(energyCostPerEntity(source, resolved.center().m_58899_()), entityCount);

        // Charging is skipped entirely when the activator's f_35937_ flag is set; the move still
        // happens and the summary still reports the computed costs.
        if (!activator.m_150110_().f_35937_) {
            int availableQi = Math.max(0, ModAttachments.getData(activator).qi());
            if (qiCost > availableQi) {
                reject(source, activator, "message.immortal_cultivation_mod.teleport.insufficient_qi", automatic);
                return false;
            }
            // Both resources are checked before either is taken, so a shortage found here leaves
            // the player untouched.
            if (!hasAvailableTeleportEnergy(source, activator, energyCost)) {
                reject(source, activator, "message.immortal_cultivation_mod.teleport.insufficient_energy", automatic);
                return false;
            }
            // qiCost has already passed the check against an int qi total, so the int cast cannot
            // wrap. data is read as the snapshot taken before deduction, and the refund below
            // writes it back.
            ModAttachments.CultivationData data = ModAttachments.getData(activator);
            ModAttachments.setData(activator, data.withQi(data.qi() - (int) qiCost));
            ServerEvents.syncPlayerData(activator);
            if (!consumeAvailableTeleportEnergy(source, activator, energyCost)) {
                // 灵力不足时退还已扣除的修为。
                ModAttachments.setData(activator, data);
                ServerEvents.syncPlayerData(activator);
                reject(source, activator, "message.immortal_cultivation_mod.teleport.insufficient_energy", automatic);
                return false;
            }
        }

        Vec3 sourcePoint = source.centerPoint();
        Vec3 destinationPoint = resolved.center().centerPoint();
        // Clearing the channel here ends a manual channel, so the next tickChannel returns early
        // instead of teleporting again.
        source.clearTeleportChannel();
        // The particle spread is 35% of the radius with a floor of 0.5; for example, radius 4
        // gives 1.4.
        context.level().m_8767_(ParticleTypes.f_123760_,
                sourcePoint.f_82479_, sourcePoint.f_82480_ + 0.8D, sourcePoint.f_82481_,
                70, Math.max(0.5D, source.getRadius() * 0.35D), 0.8D, Math.max(0.5D, source.getRadius() * 0.35D), 0.15D);
        context.level().m_5594_(null, source.m_58899_(), SoundEvents.f_11852_,
                SoundSource.BLOCKS, 1.2F, 0.75F);

        int movedCount = 0;
        for (int index = 0; index < roots.size(); index++) {
            Entity root = roots.get(index);
            if (root.m_213877_()) {
                continue;
            }
            // 保留参与者在阵内的相对位置；超出出口阵半径的水平偏移按比例压缩。
            Vec3 offset = root.m_20182_().m_82546_(sourcePoint);
            double horizontalOffset = Math.sqrt(offset.f_82479_ * offset.f_82479_ + offset.f_82481_ * offset.f_82481_);
            // Offsets are kept within the exit radius minus 0.75, never below 0.5. With exit
            // radius 3 the limit is 2.25, so an offset of (3, y, 4), length 5, scales by 0.45 to
            // (1.35, y, 1.8) and keeps its height.
            double maxTargetOffset = Math.max(0.5D, resolved.center().getRadius() - 0.75D);
            if (horizontalOffset > maxTargetOffset) {
                double scale = maxTargetOffset / horizontalOffset;
                offset = new Vec3(offset.f_82479_ * scale, offset.f_82480_, offset.f_82481_ * scale);
            }
            Vec3 preferred = destinationPoint.m_82549_(offset);
            // index is passed so that units starting from similar points search their rings at
            // different angles.
            Vec3 destination = findSafeDestination(resolved.level(), root, preferred, resolved.center().m_58899_(), index);
            // Carries the root's own m_146908_ and m_146909_ values over; the callback sets the
            // moved entity's m_20256_ to the zero vector and calls m_183634_ on it.
            DimensionTransition transition = new DimensionTransition(
                    resolved.level(),
                    destination,
                    Vec3.f_82478_,
                    root.m_146908_(),
                    root.m_146909_(),
                    moved -> {
                        moved.m_20256_(Vec3.f_82478_);
                        moved.m_183634_();
                    });
            // The tree is sized from the original root before it is handed to move, and a null
            // result adds nothing, so the reported count covers only trees that arrived.
            int treeSize = entityTreeSize(root);
            Entity moved = transition.move(root);
            if (moved != null) {
                movedCount += treeSize;
            }
        }

        resolved.level().m_8767_(ParticleTypes.f_123789_,
                destinationPoint.f_82479_, destinationPoint.f_82480_ + 0.8D, destinationPoint.f_82481_,
                70, Math.max(0.5D, resolved.center().getRadius() * 0.35D), 0.8D, Math.max(0.5D, resolved.center().getRadius() * 0.35D), 0.15D);
        resolved.level().m_5594_(null, resolved.center().m_58899_(), SoundEvents.f_11852_,
                SoundSource.BLOCKS, 1.2F, 1.25F);
        // The summary reports the members that moved, but the full qi and energy charged for every
        // counted member.
        activator.m_5661_(Component.m_237110_(
                "message.immortal_cultivation_mod.teleport.complete",
                movedCount, qiCost, energyCost), true);
        return true;
    }

    private static List<Entity> collectTeleportRoots(ServerLevel level, MagicCenterBlockEntity center) {
        double radius = center.getRadius();
        Vec3 centerPoint = center.centerPoint();
        // The query box is a square of side 2 × radius and height 10 around the centre point;
        // isInsideTeleportArea then narrows it to the circle.
        AABB bounds = new AABB(
                centerPoint.f_82479_ - radius,
                centerPoint.f_82480_ - TELEPORT_HEIGHT_LIMIT,
                centerPoint.f_82481_ - radius,
                centerPoint.f_82479_ + radius,
                centerPoint.f_82480_ + TELEPORT_HEIGHT_LIMIT,
                centerPoint.f_82481_ + radius);
        // An identity set removes duplicates when several members of one tree, or several parts of
        // one multipart entity, resolve to the same root.
        Set<Entity> roots = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Entity entity : level.m_6249_(null, bounds, candidate -> candidate.m_6084_()
                && isInsideTeleportArea(center, candidate)
                && !(candidate instanceof Player player && player.m_5833_()))) {
            // 多部件实体的部件归到其主实体，再取其载具链的根作为传送单位。
            Entity root = resolveMultipartParent(entity).m_20201_();
            // A tree is taken only if every member and part is inside, so a rider whose mount
            // stands past the edge stays behind with it instead of being split off.
            if (isTeleportTreeFullyInside(center, root)) {
                roots.add(root);
            }
        }
        return new ArrayList<>(roots);
    }

    private static Entity resolveMultipartParent(Entity entity) {
        Entity resolved = entity;
        // Loops because a part's parent could itself be a part, and stops at the first entity that
        // is not a part.
        while (resolved instanceof PartEntity<?> part) {
            resolved = part.getParent();
        }
        return resolved;
    }

    private static boolean isTeleportTreeFullyInside(MagicCenterBlockEntity center, Entity root) {
        // Each member must pass m_6084_, must not be a player reporting m_5833_, and must be
        // inside. A multipart member also needs every part to be non-null, to pass m_6084_ and to
        // be inside. A null root gives false.
        return root != null && root.m_20199_().allMatch(member -> {
            if (!member.m_6084_() || member instanceof Player player && player.m_5833_()
                    || !isInsideTeleportArea(center, member)) {
                return false;
            }
            if (!member.isMultipartEntity() || member.getParts() == null) {
                return true;
            }
            for (PartEntity<?> part : member.getParts()) {
                if (part == null || !part.m_6084_() || !isInsideTeleportArea(center, part)) {
                    return false;
                }
            }
            return true;
        });
    }

    /**
     * 统一执行水平半径和垂直范围检查，使手动阵、自动阵和多部件实体部件只存在一套语义。
     */
    private static boolean isInsideTeleportArea(MagicCenterBlockEntity center, Entity entity) {
        if (center == null || entity == null) {
            return false;
        }
        Vec3 centerPoint = center.centerPoint();
        AABB box = entity.m_20191_();
        // 取包围盒在 XZ 平面上离中心最远的角，整个包围盒都须落在水平圆内。
        double farthestX = Math.max(Math.abs(box.f_82288_ - centerPoint.f_82479_),
                Math.abs(box.f_82291_ - centerPoint.f_82479_));
        double farthestZ = Math.max(Math.abs(box.f_82290_ - centerPoint.f_82481_),
                Math.abs(box.f_82293_ - centerPoint.f_82481_));
        double radius = center.getRadius();
        return box.f_82289_ >= centerPoint.f_82480_ - TELEPORT_HEIGHT_LIMIT
                && box.f_82292_ <= centerPoint.f_82480_ + TELEPORT_HEIGHT_LIMIT
                && farthestX * farthestX + farthestZ * farthestZ <= radius * radius;
    }

    private static int entityTreeSize(Entity root) {
        // count() returns a long, and clamping it keeps the cast to int from wrapping.
        return (int) Math.min(Integer.MAX_VALUE, root.m_20199_().count());
    }

    /**
     * 按源阵中心到目的阵方块中心的三维距离，计算单个实体树每传送一次需要支付的灵力。
     */
    public static long energyCostPerEntity(MagicCenterBlockEntity center, BlockPos destinationPos) {
        // Distance rounds up to whole blocks: 12.3 becomes 13, which gives 130 before the flag
        // adjustments.
        long distanceBlocks = (long) Math.ceil(center.centerPoint().m_82554_(Vec3.m_82512_(destinationPos)));
        return adjustedEnergyCost(center, saturatingMultiply(ENERGY_PER_BLOCK_PER_ENTITY, distanceBlocks));
    }

    /**
     * Flags multiply the cost: each formation flag that is neither gathering nor haste applies
     * ×1.5, each gathering flag ×0.75 and each haste flag ×1.3. For example, 2 flags including 1
     * gathering turn 130 into 130 × 1.5 × 0.75 = 146.25, rounded up to 147. A negative base counts
     * as 0.
     */
    private static long adjustedEnergyCost(MagicCenterBlockEntity center, long baseCost) {
        double cost = Math.max(0L, baseCost);
        int gathering = center.countSpiritGatheringFlags();
        int haste = center.countHasteFlags();
        int ordinary = Math.max(0, center.countFormationFlags() - gathering - haste);

        for (int i = 0; i < ordinary; i++) {
            cost *= 1.5D;
        }
        for (int i = 0; i < gathering; i++) {
            cost *= 0.75D;
        }
        for (int i = 0; i < haste; i++) {
            cost *= 1.3D;
        }
        // A double at or beyond Long.MAX_VALUE is clamped explicitly before the ceiling cast.
        return cost >= Long.MAX_VALUE ? Long.MAX_VALUE : (long) Math.ceil(cost);
    }

    private static boolean hasAvailableTeleportEnergy(
            MagicCenterBlockEntity source,
            ServerPlayer activator,
            long requestedEnergy) {
        long cost = Math.max(0L, requestedEnergy);
        // The centre's own check comes first; only a temporary centre may then count the
        // activator's inventory.
        if (source.hasTeleportEnergy(cost)) {
            return true;
        }
        if (!source.isTemporary()) {
            return false;
        }

        // The total starts from the centre's energy plus its stored fuel stack. Any stack matching
        // INFINITE_SPIRIT_STONE ends the check as enough; other stacks add fuelValue × count until
        // the cost is met.
        long available = sourceAvailableEnergy(source);
        for (int slot = 0; slot < activator.m_150109_().m_6643_(); slot++) {
            ItemStack stack = activator.m_150109_().m_8020_(slot);
            if (stack.m_150930_(ModItems.INFINITE_SPIRIT_STONE.get())) {
                return true;
            }
            int value = CenterFuelController.fuelValue(stack);
            if (value > 0) {
                available = saturatingAdd(available, saturatingMultiply(value, stack.m_41613_()));
                if (available >= cost) {
                    return true;
                }
            }
        }
        return available >= cost;
    }

    private static boolean consumeAvailableTeleportEnergy(
            MagicCenterBlockEntity source,
            ServerPlayer activator,
            long requestedEnergy) {
        long cost = Math.max(0L, requestedEnergy);
        // Follows the same order as the check: the centre first, then the inventory for temporary
        // centres only. A matching INFINITE_SPIRIT_STONE returns true here without taking any
        // stone or centre energy.
        if (source.consumeTeleportEnergy(cost)) {
            return true;
        }
        if (!source.isTemporary() || !hasAvailableTeleportEnergy(source, activator, cost)) {
            return false;
        }

        for (int slot = 0; slot < activator.m_150109_().m_6643_(); slot++) {
            if (activator.m_150109_().m_8020_(slot).m_150930_(ModItems.INFINITE_SPIRIT_STONE.get())) {
                return true;
            }
        }

        // 让较小的燃料优先转换，避免一块高阶灵石因为余额只差几十灵力就被整块消耗。
        transferTemporaryFuelTier(source, activator, ModItems.SPIRIT_STONE.get(), 1, cost);
        transferTemporaryFuelTier(source, activator, ModItems.MEDIUM_SPIRIT_STONE.get(), 10, cost);
        transferTemporaryFuelTier(source, activator, ModItems.HIGH_SPIRIT_STONE.get(), 100, cost);
        // After the three tiers the inventory is marked through m_6596_, and the final consume
        // decides success; stones already moved stay in the centre's energy either way.
        activator.m_150109_().m_6596_();
        return source.consumeTeleportEnergy(cost);
    }

    private static void transferTemporaryFuelTier(
            MagicCenterBlockEntity source,
            ServerPlayer activator,
            Item stone,
            int value,
            long requestedEnergy) {
        for (int slot = 0; slot < activator.m_150109_().m_6643_(); slot++) {
            // The missing amount is recomputed for each slot from the centre's energy and stored
            // fuel, so the loop stops as soon as earlier slots or tiers have covered the cost.
            long missing = Math.max(0L, requestedEnergy - sourceAvailableEnergy(source));
            if (missing == 0L) {
                return;
            }
            ItemStack stack = activator.m_150109_().m_8020_(slot);
            if (!stack.m_150930_(stone)) {
                continue;
            }
            // Rounds up: missing 25 with value 10 gives 1 + 24 / 10 = 3 stones, adding 30 energy.
            // A smaller stack gives everything it holds, and the next matching slot supplies the
            // rest.
            long neededItems = 1L + (missing - 1L) / value;
            int consumed = (int) Math.min(stack.m_41613_(), neededItems);
            if (consumed > 0) {
                stack.m_41774_(consumed);
                source.addEnergy(saturatingMultiply(value, consumed));
            }
        }
    }

    private static long sourceAvailableEnergy(MagicCenterBlockEntity source) {
        // Counts the centre's first fuel slot at its full fuel value alongside its energy, without
        // consuming anything.
        ItemStack storedFuel = source.getFuelSlot().getStackInSlot(0);
        int storedValue = CenterFuelController.fuelValue(storedFuel);
        return saturatingAdd(source.getEnergy(), saturatingMultiply(storedValue, storedFuel.m_41613_()));
    }

    private static Vec3 findSafeDestination(
            ServerLevel level,
            Entity entity,
            Vec3 preferred,
            BlockPos centerPos,
            int index) {
        // Searches up to 6 heights (0 to 5 above the preferred point). Each height has rings of
        // radius 0 to 4 holding 1, 8, 16, 24 and 32 samples, so 81 points per height and 486 in
        // all, and the first point that passes is returned.
        for (int vertical = 0; vertical <= 5; vertical++) {
            for (int ring = 0; ring <= 4; ring++) {
                int samples = ring == 0 ? 1 : ring * 8;
                for (int sample = 0; sample < samples; sample++) {
                    // Adding index × 0.37 sample steps rotates each unit's ring; for example,
                    // index 1 on ring 1 starts 0.37 of a 45° step after index 0.
                    double angle = samples == 1 ? 0.0D : 2.0D * Math.PI * (sample + index * 0.37D) / samples;
                    Vec3 candidate = preferred.m_82520_(
                            Math.cos(angle) * ring,
                            vertical,
                            Math.sin(angle) * ring);
                    BlockPos candidatePos = BlockPos.m_274446_(candidate);
                    // Candidates rejected by the level's m_6857_ check are skipped before any
                    // block is read.
                    if (!level.m_6857_().m_61937_(candidatePos)) {
                        continue;
                    }
                    level.m_46745_(candidatePos);
                    // The entity's current box is shifted by the move vector and must pass
                    // m_45756_. The block below must also pass m_60783_ on its upper face, unless
                    // the entity reports m_20068_.
                    AABB movedBox = entity.m_20191_().m_82383_(candidate.m_82546_(entity.m_20182_()));
                    BlockState below = level.m_8055_(candidatePos.m_7495_());
                    if (level.m_45756_(entity, movedBox)
                            && (entity.m_20068_() || below.m_60783_(level, candidatePos.m_7495_(), Direction.UP))) {
                        return candidate;
                    }
                }
            }
        }
        // If no candidate passes, falls back to a point built from the centre block position
        // through m_7494_ and m_82539_.
        return Vec3.m_82539_(centerPos.m_7494_());
    }

    private static void cancel(MagicCenterBlockEntity center, ServerPlayer player, String translationKey) {
        // The channel is cleared before anything else, so it ends even when the centre is not in a
        // ServerLevel; only the effects depend on that, and the message is always sent.
        center.clearTeleportChannel();
        if (center.m_58904_() instanceof ServerLevel level) {
            level.m_5594_(null, center.m_58899_(), SoundEvents.f_11738_,
                    SoundSource.BLOCKS, 0.8F, 0.8F);
            level.m_8767_(ParticleTypes.f_123762_,
                    player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
                    12, 0.35D, 0.45D, 0.35D, 0.015D);
        }
        player.m_5661_(Component.m_237115_(translationKey), true);
    }

    private static void reject(MagicCenterBlockEntity center, ServerPlayer player, String translationKey, boolean automatic) {
        // Automatic attempts have no channel to end, so they only send the message to the paying
        // owner; manual attempts go through cancel.
        if (automatic) {
            player.m_5661_(Component.m_237115_(translationKey), true);
        } else {
            cancel(center, player, translationKey);
        }
    }

    private static AutomaticTeleportState automaticState(ServerLevel level, UUID centerId) {
        // Creates any missing map on demand, so every call returns a live state that later changes
        // update in place.
        return AUTOMATIC_TELEPORT_STATES
                .computeIfAbsent(level, ignored -> new HashMap<>())
                .computeIfAbsent(centerId, ignored -> new AutomaticTeleportState());
    }

    private static void clearAutomaticState(ServerLevel level, UUID centerId) {
        Map<UUID, AutomaticTeleportState> states = AUTOMATIC_TELEPORT_STATES.get(level);
        if (states != null) {
            states.remove(centerId);
            // Removing the last centre of a level also removes that level's map.
            if (states.isEmpty()) {
                AUTOMATIC_TELEPORT_STATES.remove(level);
            }
        }
    }

    /** 清理该阵法记录的自动传送状态。 */
    public static void forgetAutomaticCenter(MagicCenterBlockEntity center) {
        // Does nothing outside a ServerLevel; otherwise drops this centre's automatic memory.
        if (center.m_58904_() instanceof ServerLevel level) {
            clearAutomaticState(level, center.getCenterId());
        }
    }

    private static long saturatingMultiply(long left, long right) {
        // Non-positive operands give 0, so negative fuel values or counts never lower a total.
        // Dividing Long.MAX_VALUE by the right side detects overflow before the multiplication,
        // and overflow returns Long.MAX_VALUE.
        if (left <= 0L || right <= 0L) {
            return 0L;
        }
        return left > Long.MAX_VALUE / right ? Long.MAX_VALUE : left * right;
    }

    private static long saturatingAdd(long left, long right) {
        // Negative inputs count as zero, and a sum beyond Long.MAX_VALUE returns Long.MAX_VALUE.
        long safeLeft = Math.max(0L, left);
        long safeRight = Math.max(0L, right);
        return safeLeft > Long.MAX_VALUE - safeRight ? Long.MAX_VALUE : safeLeft + safeRight;
    }

    private static final class AutomaticTeleportState {
        /**
         * Ids of roots this centre has already sent or received that are still inside; entrants
         * are the roots not found here.
         */
        private final Set<UUID> insideRoots = new HashSet<>();
        /**
         * Earliest time for the next automatic attempt; it starts at 0, so a fresh state can fire
         * at once.
         */
        private long nextAttemptTime;
    }
}
