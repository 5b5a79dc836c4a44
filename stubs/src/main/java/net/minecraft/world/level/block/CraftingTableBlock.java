// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.CraftingTableBlock (not the real class).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class CraftingTableBlock extends Block {
    private static final Component CONTAINER_TITLE = Component.m_237115_("container.crafting");

    public CraftingTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** use: the server opens the 3x3 crafting menu at this table for the player. */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        // Unlike Minecraft, this stub awards no crafting-table interaction statistic before
        // opening the menu.
        player.m_5893_(new SimpleMenuProvider((containerId, inventory, opener) ->
                new CraftingMenu(containerId, inventory, ContainerLevelAccess.m_39289_(level, pos)), CONTAINER_TITLE));
        return InteractionResult.CONSUME;
    }
}
