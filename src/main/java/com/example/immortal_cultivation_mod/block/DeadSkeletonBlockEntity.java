/*
 * Stores a dead skeleton's five item slots and a cultivation realm name, saves both, and sends
 * only the realm to clients. Every 20 game ticks serverTick applies two pressure effects around
 * the block, one keyed by the realm's stage index and one by its name. cycleRealm steps the realm
 * through CultivationLevels.allLevels() and syncs it, while loading and client updates replace any
 * name that isn't a level past index 0 with DEFAULT_REALM. On the client, the animation controller
 * picks a looping animation from the block's POSE value.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.effect.NativeSpellEffects;
import com.example.immortal_cultivation_mod.spell.Weiya;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class DeadSkeletonBlockEntity extends RandomizableContainerBlockEntity implements GeoBlockEntity {
    public static final int SLOT_COUNT = 5;
    private static final String REALM_TAG = "CultivationRealm";
    /**
     * Fallback realm used whenever a saved or synced name fails isCultivatorLevel.
     */
    private static final String DEFAULT_REALM = "练气前期";
    /**
     * Pressure runs only when game time is a multiple of this: at time 40 it fires, at 41 through
     * 59 it doesn't.
     */
    private static final int PRESSURE_INTERVAL_TICKS = 20;

    private static final RawAnimation POSE_FLAT = RawAnimation.begin().thenLoop("animation.dead_skeleton.pose_0");
    private static final RawAnimation POSE_CURLED = RawAnimation.begin().thenLoop("animation.dead_skeleton.pose_1");
    private static final RawAnimation POSE_FALLEN = RawAnimation.begin().thenLoop("animation.dead_skeleton.pose_2");

    private String cultivationRealm = DEFAULT_REALM;
    /**
     * Always SLOT_COUNT stacks, all empty at first; loading rebuilds it at the same size.
     */
    private NonNullList<ItemStack> items = NonNullList.m_122780_(SLOT_COUNT, ItemStack.f_41583_);
    private final software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache animationCache =
            GeckoLibUtil.createInstanceCache(this);

    public DeadSkeletonBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DEAD_SKELETON.get(), pos, state);
    }

    public String cultivationRealm() {
        return cultivationRealm;
    }

    public String cycleRealm() {
        List<String> levels = CultivationLevels.allLevels();
        int current = levels.indexOf(cultivationRealm);
        // Index 0 is never chosen: an unknown realm (-1), index 0 or the last index wraps to 1,
        // anything else advances by one. With five levels, index 3 becomes 4 and index 4 becomes
        // 1.
        int next = current < 1 || current >= levels.size() - 1 ? 1 : current + 1;
        cultivationRealm = levels.get(next);
        // The new realm is marked for saving and pushed out at once so clients see it without
        // reloading.
        setChangedAndSync();
        return cultivationRealm;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, DeadSkeletonBlockEntity skeleton) {
        // Non-server levels and ticks between intervals return before any work is done.
        if (!(level instanceof ServerLevel serverLevel) || serverLevel.m_46467_() % PRESSURE_INTERVAL_TICKS != 0L) {
            return;
        }
        NativeSpellEffects.deadSkeletonPressure(
                serverLevel,
                pos,
                CultivationLevels.getStageIndex(skeleton.cultivationRealm)
        );
        Weiya.applyAmbientPressure(serverLevel, pos, skeleton.cultivationRealm);
    }

    @Override
    protected Component m_6820_() {
        return Component.m_237115_("container.immortal_cultivation_mod.dead_skeleton");
    }

    @Override
    protected AbstractContainerMenu m_6555_(int containerId, Inventory inventory) {
        return new HopperMenu(containerId, inventory, this);
    }

    @Override
    public int m_6643_() {
        return SLOT_COUNT;
    }

    @Override
    protected NonNullList<ItemStack> m_7086_() {
        return items;
    }

    @Override
    protected void m_6520_(NonNullList<ItemStack> items) {
        this.items = items;
    }

    private void setChangedAndSync() {
        m_6596_();
        if (f_58857_ != null) {
            // The current state is passed as both old and new with flag 2, so only the update is
            // sent and the block itself stays the same.
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128359_(REALM_TAG, cultivationRealm);
        // The realm is always written; items are written only when m_59634_ returns false for this
        // tag.
        if (!this.m_59634_(tag)) {
            ContainerHelper.m_18973_(tag, items);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Slots are reset to empty before reading, so any slot absent from the tag ends up empty
        // rather than keeping an old stack.
        items = NonNullList.m_122780_(SLOT_COUNT, ItemStack.f_41583_);
        if (!this.m_59631_(tag)) {
            ContainerHelper.m_18980_(tag, items);
        }
        String savedRealm = tag.m_128461_(REALM_TAG);
        // A missing or unknown name, or the level at index 0, loads as DEFAULT_REALM instead.
        cultivationRealm = isCultivatorLevel(savedRealm) ? savedRealm : DEFAULT_REALM;
    }

    private static boolean isCultivatorLevel(String realm) {
        int index = CultivationLevels.allLevels().indexOf(realm);
        // Index 0 is rejected just like a name that isn't found (-1).
        return index > 0;
    }

    @Override
    public CompoundTag m_5995_() {
        // The update tag holds only the realm; items never travel to clients through it.
        CompoundTag tag = new CompoundTag();
        tag.m_128359_(REALM_TAG, cultivationRealm);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        String syncedRealm = tag.m_128461_(REALM_TAG);
        // Unlike m_142466_, this leaves items alone and only replaces the realm, with the same
        // check against index 0.
        cultivationRealm = isCultivatorLevel(syncedRealm) ? syncedRealm : DEFAULT_REALM;
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet) {
        // The packet's tag goes through the same realm check as an update tag.
        handleUpdateTag(packet.m_131708_());
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "corpse_pose", 0, state -> {
            // The pose is read from the block state on every evaluation, so a changed POSE
            // switches animation without touching the entity.
            int pose = m_58900_().m_61143_(DeadSkeletonBlock.POSE);
            RawAnimation animation = switch (pose) {
                case 1 -> POSE_CURLED;
                case 2 -> POSE_FALLEN;
                default -> POSE_FLAT;
            };
            return state.setAndContinue(animation);
        }));
    }

    @Override
    public software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    @Override
    public AABB getRenderBoundingBox() {
        // The block's unit cell grown by 1.5 on each horizontal side and 0.75 vertically, a box 4
        // blocks wide and 2.5 tall centred on the block.
        return new AABB(m_58899_()).m_82377_(1.5D, 0.75D, 1.5D);
    }
}
