// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.ItemCombinerMenu (not the real class).
package net.minecraft.world.inventory;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ItemCombinerMenu extends AbstractContainerMenu {
    /** access */
    protected final ContainerLevelAccess f_39770_;
    /** player */
    protected final Player f_39771_;

    /**
     * Unlike the real class, which builds its input, result and player inventory slots here, this
     * stub's constructor adds no slots.
     */
    public ItemCombinerMenu(@Nullable MenuType<?> menuType, int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(menuType, containerId);
        this.f_39770_ = access;
        this.f_39771_ = inventory.f_35978_;
    }

    /** isValidBlock */
    protected abstract boolean m_8039_(BlockState state);

    @Override
    public boolean m_6875_(Player player) {
        return f_39770_.m_39299_((level, pos) -> m_8039_(level.m_8055_(pos))
                && player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= 64.0D, true);
    }
}
