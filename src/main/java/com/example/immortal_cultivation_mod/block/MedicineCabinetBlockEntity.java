/*
 * Keeps a medicine cabinet's item storage and which single drawer is pulled out, and eases each
 * drawer's open amount on the client for rendering. On the server, pullDrawer makes a drawer the
 * active one, openDrawer opens a three-slot menu only for that active drawer, and closeDrawer
 * resets it to -1; each change is pushed to clients through an update tag that carries only
 * activeDrawer. clientTick reads the synced activeDrawer every tick to move drawerProgress, and
 * drawerProgress(int, float) interpolates between the last two ticks. DrawerInventory is a window
 * onto the shared items list, so menu edits land directly in the cabinet's storage, which is saved
 * and loaded with ContainerHelper.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.screen.MedicineDrawerMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class MedicineCabinetBlockEntity extends BlockEntity implements Container, GeoBlockEntity {
    public static final int SLOTS_PER_DRAWER = 3;
    public static final int MAX_DRAWERS = 27;
    /**
     * 3 × 27 = 81; the list is always this large, while the Container methods limit access to
     * variant().slotCount().
     */
    public static final int MAX_SLOTS = SLOTS_PER_DRAWER * MAX_DRAWERS;

    private static final String ACTIVE_DRAWER_TAG = "ActiveDrawer";

    /**
     * Drawer d owns slots d*3 to d*3+2 of this shared list; slots past the variant's count stay in
     * the list but the bounds checks below skip them.
     */
    private final NonNullList<ItemStack> items = NonNullList.m_122780_(MAX_SLOTS, ItemStack.f_41583_);
    /**
     * Current open amount per drawer, 0 closed to 1 fully open, written only by clientTick.
     */
    private final float[] drawerProgress = new float[MAX_DRAWERS];
    /**
     * Value from the tick before, kept so rendering can blend between ticks.
     */
    private final float[] previousDrawerProgress = new float[MAX_DRAWERS];
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * -1 means no drawer is pulled; at most one drawer is active, and only its menu can be opened
     * or stay valid.
     */
    private int activeDrawer = -1;

    public MedicineCabinetBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MEDICINE_CABINET.get(), pos, state);
    }

    public MedicineCabinetBlock.Variant variant() {
        // Falls back to SMALL when the block here is not a MedicineCabinetBlock.
        return m_58900_().m_60734_() instanceof MedicineCabinetBlock cabinet
                ? cabinet.variant()
                : MedicineCabinetBlock.Variant.SMALL;
    }

    public int activeDrawer() {
        return activeDrawer;
    }

    public void pullDrawer(int drawer) {
        // Server only; a drawer index outside this variant's drawer count is ignored.
        if (f_58857_ == null || f_58857_.f_46443_ || !validDrawer(drawer)) {
            return;
        }

        // Pulling another drawer simply replaces the previous one, which then eases shut on
        // clients.
        activeDrawer = drawer;
        syncDrawerState();
        f_58857_.m_5594_(null, f_58858_, SoundEvents.f_11725_, SoundSource.BLOCKS, 0.7f, 0.86f);
    }

    public void openDrawer(ServerPlayer player, int drawer) {
        // The drawer must already have been pulled with pullDrawer, and the player must pass the
        // m_6542_ range check.
        if (f_58857_ == null || f_58857_.f_46443_ || activeDrawer != drawer || !validDrawer(drawer) || !m_6542_(player)) {
            return;
        }

        Container drawerInventory = new DrawerInventory(drawer);
        // The title shows a 1-based number, so drawer 0 is labelled 1.
        Component title = Component.m_237110_("container.immortal_cultivation_mod.medicine_drawer", drawer + 1);
        player.m_5893_(new SimpleMenuProvider(
                (containerId, inventory, menuPlayer) -> new MedicineDrawerMenu(containerId, inventory, drawerInventory, this, drawer),
                title
        ));
        f_58857_.m_5594_(null, f_58858_, SoundEvents.f_11749_, SoundSource.BLOCKS, 0.55f, 1.12f);
    }

    public void closeDrawer(int drawer) {
        // A close for a drawer that is not the active one is ignored, so it cannot shut a
        // different drawer that was pulled since.
        if (f_58857_ == null || f_58857_.f_46443_ || activeDrawer != drawer) {
            return;
        }

        activeDrawer = -1;
        syncDrawerState();
        f_58857_.m_5594_(null, f_58858_, SoundEvents.f_11724_, SoundSource.BLOCKS, 0.65f, 0.92f);
    }

    private void syncDrawerState() {
        // Marks the entity changed before sending, with the same state passed as old and new
        // because only the entity's data changed.
        m_6596_();
        if (f_58857_ != null) {
            // Flag 2: send the change to clients
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        }
    }

    private boolean validDrawer(int drawer) {
        // Bounded by the variant's drawer count, not MAX_DRAWERS.
        return drawer >= 0 && drawer < variant().drawerCount();
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, MedicineCabinetBlockEntity cabinet) {
        // All 27 drawers are stepped whatever the variant; previous must be copied before current
        // changes.
        for (int drawer = 0; drawer < MAX_DRAWERS; drawer++) {
            cabinet.previousDrawerProgress[drawer] = cabinet.drawerProgress[drawer];
            // Ease each drawer towards open (active) or closed, snapping once close enough
            float target = drawer == cabinet.activeDrawer ? 1.0f : 0.0f;
            float current = cabinet.drawerProgress[drawer];
            // The remaining gap shrinks by 0.62 per tick: opening from 0 gives 0.38, then 0.6156,
            // and on the 11th tick the gap (about 0.0052) drops under 0.006 and snaps to 1.
            current += (target - current) * 0.38f;
            if (Math.abs(target - current) < 0.006f) {
                current = target;
            }
            cabinet.drawerProgress[drawer] = current;
        }
    }

    public float drawerProgress(int drawer, float partialTick) {
        // Out-of-range drawers render as closed.
        if (drawer < 0 || drawer >= MAX_DRAWERS) {
            return 0.0f;
        }

        return Mth.m_14179_(partialTick, previousDrawerProgress[drawer], drawerProgress[drawer]);
    }

    @Override
    public int m_6643_() {
        return variant().slotCount();
    }

    @Override
    public boolean m_7983_() {
        // Only slots within the variant's count are checked.
        for (int slot = 0; slot < m_6643_(); slot++) {
            if (!items.get(slot).m_41619_()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < m_6643_() ? items.get(slot) : ItemStack.f_41583_;
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        if (slot < 0 || slot >= m_6643_()) {
            return ItemStack.f_41583_;
        }

        ItemStack removed = ContainerHelper.m_18969_(items, slot, amount);
        // The entity is marked changed only when something was actually removed.
        if (!removed.m_41619_()) {
            m_6596_();
        }

        return removed;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        return slot >= 0 && slot < m_6643_() ? ContainerHelper.m_18966_(items, slot) : ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        if (slot < 0 || slot >= m_6643_()) {
            return;
        }

        // The stack is stored first and then trimmed in place to the lower of the container's and
        // the item's stack limit.
        items.set(slot, stack);
        if (stack.m_41613_() > Math.min(m_6893_(), stack.m_41741_())) {
            stack.m_41764_(Math.min(m_6893_(), stack.m_41741_()));
        }

        m_6596_();
    }

    @Override
    public boolean m_6542_(Player player) {
        // Valid only while this entity is still the one at its position and the player is within
        // 64 (squared distance) of the block's centre at half the cabinet's height.
        return f_58857_ != null
                && f_58857_.m_7702_(f_58858_) == this
                && player.m_20275_(
                f_58858_.m_123341_() + 0.5,
                f_58858_.m_123342_() + variant().blockHeight() * 0.5,
                f_58858_.m_123343_() + 0.5
        ) <= 64.0;
    }

    @Override
    public void m_6211_() {
        // Clears the whole list, including slots beyond the variant's count.
        for (int slot = 0; slot < items.size(); slot++) {
            items.set(slot, ItemStack.f_41583_);
        }

        m_6596_();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Only items are saved; activeDrawer is not, so a reloaded cabinet starts with no drawer
        // pulled.
        ContainerHelper.m_18973_(tag, items);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Emptying first means slots missing from the tag end up empty instead of keeping earlier
        // contents.
        for (int slot = 0; slot < items.size(); slot++) {
            items.set(slot, ItemStack.f_41583_);
        }
        ContainerHelper.m_18980_(tag, items);
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        // Clients receive only the drawer state here, not the items.
        tag.m_128405_(ACTIVE_DRAWER_TAG, activeDrawer);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        activeDrawer = tag.m_128451_(ACTIVE_DRAWER_TAG);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet) {
        // Block entity data packets go through the same handler as the update tag.
        handleUpdateTag(packet.m_131708_());
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The predicate always returns STOP, so this controller plays nothing.
        controllers.add(new AnimationController<>(this, "medicine_drawers", 0, state -> PlayState.STOP));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    /**
     * Three-slot view of one drawer whose local slots 0–2 map onto the cabinet's shared list.
     */
    private final class DrawerInventory implements Container {
        private final int drawer;
        private final int firstSlot;

        private DrawerInventory(int drawer) {
            this.drawer = drawer;
            // Drawer 2, for example, maps local slots 0–2 to cabinet slots 6–8.
            this.firstSlot = drawer * SLOTS_PER_DRAWER;
        }

        @Override
        public int m_6643_() {
            return SLOTS_PER_DRAWER;
        }

        @Override
        public boolean m_7983_() {
            for (int slot = 0; slot < SLOTS_PER_DRAWER; slot++) {
                if (!m_8020_(slot).m_41619_()) {
                    return false;
                }
            }

            return true;
        }

        @Override
        public ItemStack m_8020_(int slot) {
            // Local slots are not range-checked here; the combined index goes through the
            // cabinet's own bounds check.
            return MedicineCabinetBlockEntity.this.m_8020_(firstSlot + slot);
        }

        @Override
        public ItemStack m_7407_(int slot, int amount) {
            return MedicineCabinetBlockEntity.this.m_7407_(firstSlot + slot, amount);
        }

        @Override
        public ItemStack m_8016_(int slot) {
            return MedicineCabinetBlockEntity.this.m_8016_(firstSlot + slot);
        }

        @Override
        public void m_6836_(int slot, ItemStack stack) {
            MedicineCabinetBlockEntity.this.m_6836_(firstSlot + slot, stack);
        }

        @Override
        public void m_6596_() {
            MedicineCabinetBlockEntity.this.m_6596_();
        }

        @Override
        public boolean m_6542_(Player player) {
            // An open drawer menu becomes invalid once that drawer is closed or another one is
            // pulled.
            return activeDrawer == drawer && MedicineCabinetBlockEntity.this.m_6542_(player);
        }

        @Override
        public void m_6211_() {
            for (int slot = 0; slot < SLOTS_PER_DRAWER; slot++) {
                // Going through m_6836_ keeps the cabinet's bounds check and change marking for
                // each slot.
                m_6836_(slot, ItemStack.f_41583_);
            }
        }
    }

    @Override
    public AABB getRenderBoundingBox() {
        MedicineCabinetBlock.Variant variant = variant();
        BlockPos controller = m_58899_();
        Direction facing = m_58900_().m_61143_(MedicineCabinetBlock.FACING);
        // The far corner lies width − 1 blocks from the controller along facing.m_122428_() and
        // height − 1 blocks up.
        BlockPos farCorner = controller
                .m_5484_(facing.m_122428_(), variant.blockWidth() - 1)
                .m_6630_(variant.blockHeight() - 1);
        // Min and max order the corners whichever way the cabinet faces, +1 covers the far block,
        // and the box is grown by 0.75 on every side.
        return new AABB(
                Math.min(controller.m_123341_(), farCorner.m_123341_()),
                controller.m_123342_(),
                Math.min(controller.m_123343_(), farCorner.m_123343_()),
                Math.max(controller.m_123341_(), farCorner.m_123341_()) + 1.0,
                farCorner.m_123342_() + 1.0,
                Math.max(controller.m_123343_(), farCorner.m_123343_()) + 1.0
        ).m_82400_(0.75);
    }
}
