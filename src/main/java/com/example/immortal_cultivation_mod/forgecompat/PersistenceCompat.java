/*
 * Supplies registry lookups and reads or writes item stacks as compound tags, falling back when no
 * level or no server is available.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Registry lookup and item stack persistence helpers. */
public final class PersistenceCompat {
    private PersistenceCompat() {}

    public static HolderLookup.Provider registries(BlockEntity blockEntity) {
        // Uses the block entity's m_58904_ when it is set; otherwise falls back to the no-argument
        // lookup below.
        return blockEntity.m_58904_() != null
                ? blockEntity.m_58904_().m_9598_()
                : registries();
    }

    public static HolderLookup.Provider registries() {
        var server = ServerLifecycleHooks.getCurrentServer();
        // ServerLifecycleHooks gives null when no server is running, and a lookup is then built
        // from BuiltInRegistries alone.
        return server != null
                ? server.m_206579_()
                : RegistryAccess.m_206165_(BuiltInRegistries.f_257047_);
    }

    public static CompoundTag saveOptional(ItemStack stack) {
        // A stack for which m_41619_ is true is written as a fresh empty compound instead of being
        // saved.
        return stack.m_41619_() ? new CompoundTag() : stack.m_41739_(new CompoundTag());
    }

    public static Optional<ItemStack> parse(Tag tag) {
        if (tag instanceof CompoundTag compound) {
            var stack = ItemStack.m_41712_(compound);
            // A tag that is not a compound, and a compound that parses to a stack for which
            // m_41619_ is true, both yield Optional.empty().
            return stack.m_41619_() ? Optional.empty() : Optional.of(stack);
        }
        return Optional.empty();
    }

    public static ItemStack parseOptional(CompoundTag tag) {
        // Unlike parse, this returns the parsed stack as it comes, with no emptiness check.
        return ItemStack.m_41712_(tag);
    }
}
