/*
 * Throws a projectile that, when it hits something on the server, fills air positions around the
 * hit point with suokong barrier blocks and then discards itself. The owner's cultivation realm
 * sets how many blocks it places: 10, 50 or 100. activate grows a sphere around the hit point one
 * radius at a time, up to 8, until enough air positions are found. It sorts those positions
 * nearest-first so the same blocks are chosen every time. On each update the forcefield check runs
 * before the 600 lifetime check, and either one can end that update.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class SuokongProjectileEntity extends ThrowableItemProjectile {
    /**
     * Compared with the counter f_19797_: once the counter goes past 600, the projectile is
     * discarded without ever placing blocks.
     */
    private static final int MAX_LIFETIME_TICKS = 600;

    public SuokongProjectileEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
        this.m_20242_(true);
    }

    public SuokongProjectileEntity(Level level, ServerPlayer owner) {
        super(ModEntities.SUOKONG_PROJECTILE.get(), owner, level);
        this.m_20242_(true);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_41852_;
    }

    @Override
    public void m_8119_() {
        // Both constructors also pass true to m_20242_. The update sets it again before the
        // parent's logic on every update.
        this.m_20242_(true);
        super.m_8119_();

        // The parent's logic has already run at this point. Only the server, and only a projectile
        // that is not yet removed, goes on to the checks below.
        if (m_9236_().f_46443_ || this.m_213877_()) {
            return;
        }

        // If the forcefield intercepts the projectile, this update stops here, so the lifetime
        // check is skipped for it.
        if (ForcefieldCenterBehavior.interceptProjectileImpact(this, this.m_20182_())) {
            return;
        }

        if (this.f_19797_ > MAX_LIFETIME_TICKS) {
            this.m_146870_();
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        if (!m_9236_().f_46443_) {
            activate(result.m_82450_());
        }
    }

    private void activate(Vec3 impact) {
        // This check repeats the removed test from the update. A projectile that has already
        // activated and discarded itself places nothing a second time.
        if (!(m_9236_() instanceof ServerLevel serverLevel) || this.m_213877_()) {
            return;
        }

        int targetBlocks = blockCount();
        BlockPos center = BlockPos.m_274446_(impact);
        List<BlockPos> selected = new ArrayList<>();
        // Grow the sphere until it holds enough air blocks (up to radius 8).
        for (int radius = 1; radius <= 8 && selected.size() < targetBlocks; radius++) {
            // Each radius starts again from an empty list, so positions from smaller radii are
            // gathered again, not duplicated. For example, with a target of 10, radius 1 scans a
            // 3x3x3 cube of 27 positions. If too few of them are in range and air, the loop goes
            // on to radius 2.
            selected.clear();
            for (BlockPos pos : BlockPos.m_121940_(
                    center.m_7918_(-radius, -radius, -radius),
                    center.m_7918_(radius, radius, radius))) {
                if (pos.m_123331_(center) > radius * radius) {
                    continue;
                }
                if (!serverLevel.m_46739_(pos)) {
                    continue;
                }
                tryAdd(serverLevel, pos, selected);
            }
        }

        // Ties in distance are broken by y, then x, then z. The choice is therefore fixed: with
        // 100 candidates and a target of 10, the same 10 positions are always kept, lower layers
        // first at equal distance.
        selected.sort(Comparator
                .comparingDouble((BlockPos pos) -> pos.m_123331_(center))
                .thenComparingInt(Vec3i::m_123342_)
                .thenComparingInt(Vec3i::m_123341_)
                .thenComparingInt(Vec3i::m_123343_));

        BlockState suokongState = ModBlocks.SUOKONG_BARRIER.get().m_49966_();
        // Math.min covers the case where even radius 8 finds fewer air positions than the target;
        // then every position found is filled. If none are found, nothing is placed, but the
        // projectile is still discarded.
        for (int i = 0; i < Math.min(targetBlocks, selected.size()); i++) {
            serverLevel.m_7731_(selected.get(i), suokongState, 3);
        }

        this.m_146870_();
    }

    private void tryAdd(ServerLevel level, BlockPos pos, List<BlockPos> selected) {
        if (level.m_8055_(pos).m_60795_()) {
            selected.add(pos.m_7949_());
        }
    }

    /**
     * If the owner is not a ServerPlayer, or the realm matches none of the strings below, the
     * count is 10. The seven realms in the first test give 100, and the single realm in the second
     * test gives 50.
     */
    private int blockCount() {
        if (this.m_19749_() instanceof ServerPlayer player) {
            var data = ModAttachments.getData(player);
            String realm = CultivationLevels.getLevelDef(data.cultivationLevel()).realm();
            if ("金丹".equals(realm)
                    || "元婴".equals(realm)
                    || "化神".equals(realm)
                    || "炼虚".equals(realm)
                    || "合体".equals(realm)
                    || "大乘".equals(realm)
                    || "渡劫".equals(realm)) {
                return 100;
            }
            if ("筑基".equals(realm)) {
                return 50;
            }
        }
        return 10;
    }
}
