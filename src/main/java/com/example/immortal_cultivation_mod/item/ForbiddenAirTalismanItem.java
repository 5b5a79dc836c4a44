/*
 * An ancient-tier talisman that works only when the player is looking at the top face of a block
 * within 32 blocks. On the server it spawns a forbidden-air ward just above that face, sets a
 * 20-tick cooldown and uses up one talisman unless the player is in creative mode.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.entity.TalismanWardEntity;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ForbiddenAirTalismanItem extends TalismanItem {
    private static final double TARGET_RANGE = 32.0D;

    public ForbiddenAirTalismanItem(Item.Properties properties) {
        super(properties, Tier.ANCIENT);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The ray pick does not stop at fluids, because the last argument is false.
        HitResult hit = player.m_19907_(TARGET_RANGE, 0.0F, false);
        // Misses, side faces and undersides all fail, so the ward can only be placed on top of a
        // block.
        if (!(hit instanceof BlockHitResult blockHit) || hit.m_6662_() != HitResult.Type.BLOCK
                || blockHit.m_82434_() != Direction.UP) {
            return InteractionResultHolder.m_19100_(stack);
        }

        if (level instanceof ServerLevel serverLevel) {
            // Lifts the hit point 0.035 along the face normal, which is up here, so the ward sits
            // just above the surface; for example, a hit at y = 64.0 gives y = 64.035.
            Vec3 target = blockHit.m_82450_().m_82549_(Vec3.m_82528_(blockHit.m_82434_().m_122436_()).m_82490_(0.035D));
            TalismanWardEntity.spawnForbiddenAir(serverLevel, player, target);
            player.m_36335_().m_41524_(this, 20);
            if (!player.m_150110_().f_35937_) {
                stack.m_41774_(1);
            }
        }
        // Reached on both sides once the top-face check passes, so the client also sees success
        // while only the server spawns the ward and spends the item.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }
}
