/*
 * Item that plants a SpiritFlameEntity of its FlameKind. Using it on a block targets the block
 * next to the clicked face. After checks on the player and that position, the server refuses if a
 * spirit flame is already there; otherwise it spawns one, takes an item when required and plays a
 * sound. On the client it supplies a lazily built FlameSeedItemRenderer and adds a gold tooltip
 * naming the kind.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.client.flame.FlameSeedItemRenderer;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class FlameSeedItem extends Item {
    /**
     * Fixed per item instance; it selects both the spawned flame kind and the tooltip name.
     */
    private final FlameKind kind;

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            // The renderer is built on the first request and then reused by this extensions
            // object.
            private BlockEntityWithoutLevelRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    renderer = new FlameSeedItemRenderer();
                }
                return renderer;
            }
        });
    }

    public FlameSeedItem(Item.Properties properties, FlameKind kind) {
        super(properties);
        this.kind = kind;
    }

    public FlameKind kind() {
        return kind;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        Player player = context.m_43723_();
        // The target is the block adjacent to the clicked one, on the clicked face.
        BlockPos position = context.m_8083_().m_121945_(context.m_43719_());
        // If any check fails, FAIL is returned before anything changes on either side.
        if (player == null || player.m_5833_() || !player.m_150110_().f_35938_
                || !level.m_46739_(position)
                || !level.m_6857_().m_61937_(position)
                || !level.m_7966_(player, position)
                || !player.m_36204_(position, context.m_43719_(), context.m_43722_())
                || !level.m_8055_(position).m_60812_(level, position).m_83281_()) {
            return InteractionResult.FAIL;
        }
        // Spawning, item use and the sound happen only on the server; the client falls through to
        // SUCCESS.
        if (level instanceof ServerLevel serverLevel) {
            // The search box is the target block grown by 0.4 on each side; any spirit flame
            // inside it prevents a second one.
            if (!serverLevel.m_45976_(SpiritFlameEntity.class, new AABB(position).m_82400_(0.4)).isEmpty()) {
                return InteractionResult.FAIL;
            }
            // The spawn point is raised 0.15 above the vector built from the target position.
            SpiritFlameEntity flame = SpiritFlameEntity.spawn(serverLevel, Vec3.m_82539_(position).m_82520_(0, 0.15, 0), kind);
            // A null spawn result fails without taking an item.
            if (flame == null) return InteractionResult.FAIL;
            // The item is taken only after a successful spawn, and not at all when
            // player.m_7500_() is true.
            if (!player.m_7500_()) context.m_43722_().m_41774_(1);
            // The sound plays at the target position with volume 0.7 and pitch 0.8.
            serverLevel.m_5594_(null, position, SoundEvents.f_11874_, SoundSource.PLAYERS, 0.7F, 0.8F);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        // The tooltip line comes from a translation key, with the kind's display name as its
        // argument.
        tooltip.add(Component.m_237110_("tooltip.immortal_cultivation_mod.flame_seed", kind.displayName()).m_130940_(ChatFormatting.GOLD));
    }
}
