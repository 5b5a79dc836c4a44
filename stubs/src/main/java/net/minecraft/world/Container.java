// Stand-in for Minecraft 1.20.1's net.minecraft.world.Container (not the real class).
package net.minecraft.world;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface Container extends Clearable {
    int LARGE_MAX_STACK_SIZE = 64;

    /** getContainerSize */
    int m_6643_();

    /** isEmpty */
    boolean m_7983_();

    /** getItem */
    ItemStack m_8020_(int slot);

    /** removeItem */
    ItemStack m_7407_(int slot, int amount);

    /** removeItemNoUpdate */
    ItemStack m_8016_(int slot);

    /** setItem */
    void m_6836_(int slot, ItemStack stack);

    /** setChanged */
    void m_6596_();

    /** stillValid */
    boolean m_6542_(Player player);

    /** stillValidBlockEntity: the block entity is still in place and the player within 8 blocks. */
    static boolean m_272074_(BlockEntity blockEntity, Player player) {
        return m_271806_(blockEntity, player, 8);
    }

    /** stillValidBlockEntity(distance) */
    static boolean m_271806_(BlockEntity blockEntity, Player player, int distance) {
        Level level = blockEntity.m_58904_();
        BlockPos pos = blockEntity.m_58899_();
        if (level == null || level.m_7702_(pos) != blockEntity) {
            return false;
        }
        return player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D)
                <= (double) (distance * distance);
    }

    /** getMaxStackSize */
    default int m_6893_() {
        return LARGE_MAX_STACK_SIZE;
    }

    /** startOpen */
    default void m_5856_(Player player) {
    }

    /** stopOpen */
    default void m_5785_(Player player) {
    }

    /** canPlaceItem */
    default boolean m_7013_(int slot, ItemStack stack) {
        return true;
    }

    /** countItem */
    default int m_18947_(Item item) {
        int total = 0;
        for (int i = 0; i < m_6643_(); i++) {
            ItemStack stack = m_8020_(i);
            if (stack.m_41720_() == item) {
                total += stack.m_41613_();
            }
        }
        return total;
    }

    /** hasAnyOf */
    default boolean m_18949_(Set<Item> items) {
        return m_216874_(stack -> !stack.m_41619_() && items.contains(stack.m_41720_()));
    }

    /** hasAnyMatching */
    default boolean m_216874_(Predicate<ItemStack> predicate) {
        for (int i = 0; i < m_6643_(); i++) {
            if (predicate.test(m_8020_(i))) {
                return true;
            }
        }
        return false;
    }
}
