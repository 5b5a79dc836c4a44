// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity (not the real class).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Unlike the game, making the menu does not first unpack the loot for the opening player, and
 * spectators are not kept from opening a container whose loot is still unrolled.
 */
public abstract class RandomizableContainerBlockEntity extends BaseContainerBlockEntity {
    protected ResourceLocation f_59605_;
    protected long f_59606_;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    protected abstract NonNullList<ItemStack> m_7086_();

    protected abstract void m_6520_(NonNullList<ItemStack> items);

    /** Fills the container from its loot table the first time it is looked into on the server. */
    public void m_59640_(net.minecraft.world.entity.player.Player player) {
        if (this.f_59605_ == null || !(this.f_58857_ instanceof net.minecraft.server.level.ServerLevel level)) {
            return;
        }
        net.minecraft.world.level.storage.loot.LootTable table = level.m_7654_().m_278653_().m_278676_(this.f_59605_);
        this.f_59605_ = null;
        net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.m_216335_(this.f_59606_ == 0L ? level.f_46441_.m_188505_() : this.f_59606_);
        net.minecraft.world.level.storage.loot.LootParams.Builder params = new net.minecraft.world.level.storage.loot.LootParams.Builder(level)
                .m_287286_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81460_, net.minecraft.world.phys.Vec3.m_82512_(this.f_58858_));
        if (player != null) {
            params.m_287286_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81455_, player);
        }
        java.util.List<ItemStack> loot = new java.util.ArrayList<>();
        // Unlike the game's fill, stacks are not split across spare slots, player luck is not
        // applied and no loot-generation advancement trigger fires.
        table.m_79131_(new net.minecraft.world.level.storage.loot.LootContext(params.build(), random), loot::add);
        java.util.List<Integer> empty = new java.util.ArrayList<>();
        for (int i = 0; i < this.m_6643_(); i++) {
            if (this.m_7086_().get(i).m_41619_()) {
                empty.add(i);
            }
        }
        java.util.Collections.shuffle(empty, new java.util.Random(random.m_188505_()));
        for (int i = 0; i < loot.size() && i < empty.size(); i++) {
            this.m_7086_().set(empty.get(i), loot.get(i));
        }
        this.m_6596_();
    }

    public void m_59626_(ResourceLocation lootTable, long seed) {
        this.f_59605_ = lootTable;
        this.f_59606_ = seed;
    }

    public ResourceLocation lootTable() {
        return this.f_59605_;
    }

    protected boolean m_59631_(CompoundTag tag) {
        if (tag.m_128425_("LootTable", 8)) {
            this.f_59605_ = new ResourceLocation(tag.m_128461_("LootTable"));
            this.f_59606_ = tag.m_128454_("LootTableSeed");
            return true;
        }
        return false;
    }

    protected boolean m_59634_(CompoundTag tag) {
        if (this.f_59605_ == null) {
            return false;
        }
        tag.m_128359_("LootTable", this.f_59605_.toString());
        if (this.f_59606_ != 0L) {
            tag.m_128356_("LootTableSeed", this.f_59606_);
        }
        return true;
    }

    @Override
    public boolean m_7983_() {
        this.m_59640_(null);
        for (ItemStack stack : this.m_7086_()) {
            if (!stack.m_41619_()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        this.m_59640_(null);
        return this.m_7086_().get(slot);
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        this.m_59640_(null);
        ItemStack stack = ContainerHelper.m_18969_(this.m_7086_(), slot, amount);
        if (!stack.m_41619_()) {
            this.m_6596_();
        }
        return stack;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        this.m_59640_(null);
        return ContainerHelper.m_18966_(this.m_7086_(), slot);
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        this.m_59640_(null);
        this.m_7086_().set(slot, stack);
        if (stack.m_41613_() > this.m_6893_()) {
            stack.m_41764_(this.m_6893_());
        }
        this.m_6596_();
    }

    @Override
    public void m_6211_() {
        this.m_7086_().clear();
    }
}
