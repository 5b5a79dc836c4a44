// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.BlockEntity (not the real class).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public abstract class BlockEntity implements net.minecraftforge.common.capabilities.ICapabilityProvider {
    public static final AABB INFINITE_EXTENT_AABB = new AABB(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
            Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
    private final BlockEntityType<?> type;
    protected Level f_58857_;
    protected final BlockPos f_58858_;
    protected boolean f_58859_;
    private BlockState blockState;
    private CompoundTag persistentData;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.f_58858_ = pos.m_7949_();
        this.blockState = state;
    }

    public BlockEntityType<?> m_58903_() {
        return this.type;
    }

    public Level m_58904_() {
        return this.f_58857_;
    }

    public void m_142339_(Level level) {
        this.f_58857_ = level;
    }

    public boolean m_58898_() {
        return this.f_58857_ != null;
    }

    public BlockPos m_58899_() {
        return this.f_58858_;
    }

    public BlockState m_58900_() {
        return this.blockState;
    }

    public void m_155250_(BlockState state) {
        this.blockState = state;
    }

    public boolean m_58901_() {
        return this.f_58859_;
    }

    public void m_7651_() {
        this.f_58859_ = true;
        // Unlike Forge, which calls onChunkUnloaded only when the chunk unloads, this calls it on
        // every removal.
        this.onChunkUnloaded();
    }

    public void m_6339_() {
        this.f_58859_ = false;
    }

    public void m_6596_() {
        if (this.f_58857_ != null) {
            // Unlike the game, this re-reads the state from the level and sends no comparator
            // output update to neighbours.
            this.blockState = this.f_58857_.m_8055_(this.f_58858_);
            this.f_58857_.m_151543_(this.f_58858_);
        }
    }

    public void m_142466_(CompoundTag tag) {
        if (tag.m_128425_("ForgeData", 10)) {
            this.persistentData = tag.m_128469_("ForgeData");
        }
    }

    protected void m_183515_(CompoundTag tag) {
        if (this.persistentData != null) {
            tag.m_128365_("ForgeData", this.persistentData.m_6426_());
        }
    }

    public final CompoundTag m_187480_() {
        CompoundTag tag = new CompoundTag();
        this.m_183515_(tag);
        return tag;
    }

    public final CompoundTag m_187481_() {
        CompoundTag tag = this.m_187480_();
        this.saveMetadata(tag);
        return tag;
    }

    public final CompoundTag m_187482_() {
        CompoundTag tag = this.m_187480_();
        this.saveMetadata(tag);
        return tag;
    }

    private void saveMetadata(CompoundTag tag) {
        ResourceLocation id = BlockEntityType.m_58954_(this.type);
        if (id != null) {
            tag.m_128359_("id", id.toString());
        }
        tag.m_128405_("x", this.f_58858_.m_123341_());
        tag.m_128405_("y", this.f_58858_.m_123342_());
        tag.m_128405_("z", this.f_58858_.m_123343_());
    }

    /** Makes a block entity of the type named by the tag's "id" and loads the rest into it. */
    public static BlockEntity m_155241_(BlockPos pos, BlockState state, CompoundTag tag) {
        String id = tag.m_128461_("id");
        BlockEntityType<?> type = BlockEntityType.registry().m_7745_(new ResourceLocation(id));
        if (type == null) {
            return null;
        }
        BlockEntity blockEntity = type.m_155264_(pos, state);
        if (blockEntity != null) {
            blockEntity.m_142466_(tag);
        }
        return blockEntity;
    }

    public CompoundTag m_5995_() {
        return new CompoundTag();
    }

    public Packet<ClientGamePacketListener> m_58483_() {
        return null;
    }

    public boolean m_7531_(int id, int param) {
        return false;
    }

    /** Writes this block entity's data into the stack as its BlockEntityTag. */
    public void m_187476_(net.minecraft.world.item.ItemStack stack) {
        CompoundTag tag = this.m_187480_();
        ResourceLocation id = BlockEntityType.m_58954_(this.type);
        if (id != null) {
            tag.m_128359_("id", id.toString());
        }
        stack.m_41784_().m_128365_("BlockEntityTag", tag);
    }

    // Forge's additions.

    /** Containers offer their slots as an item handler on every side. */
    @Override
    public <T> net.minecraftforge.common.util.LazyOptional<T> getCapability(net.minecraftforge.common.capabilities.Capability<T> cap,
            net.minecraft.core.Direction side) {
        // Unlike Forge, attached capabilities are never consulted, and each call makes a new
        // LazyOptional around its own wrapper.
        if (cap == net.minecraftforge.common.capabilities.ForgeCapabilities.ITEM_HANDLER && this instanceof net.minecraft.world.Container container) {
            return net.minecraftforge.common.util.LazyOptional.of(() -> new net.minecraftforge.items.wrapper.InvWrapper(container)).cast();
        }
        return net.minecraftforge.common.util.LazyOptional.empty();
    }

    public CompoundTag getPersistentData() {
        if (this.persistentData == null) {
            this.persistentData = new CompoundTag();
        }
        return this.persistentData;
    }

    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket packet) {
        CompoundTag tag = packet.m_131708_();
        if (tag != null) {
            this.m_142466_(tag);
        }
    }

    public void handleUpdateTag(CompoundTag tag) {
        this.m_142466_(tag);
    }

    public AABB getRenderBoundingBox() {
        return new AABB(this.f_58858_.m_7918_(-1, 0, -1), this.f_58858_.m_7918_(1, 1, 1));
    }

    public void onLoad() {
    }

    public void onChunkUnloaded() {
    }
}
