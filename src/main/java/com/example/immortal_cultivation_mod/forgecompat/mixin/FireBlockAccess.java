/*
 * Invoker interface for FireBlock's setFlammable. Casting a FireBlock to it lets other code
 * register a block's encouragement and flammability values.
 */
package com.example.immortal_cultivation_mod.forgecompat.mixin;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FireBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(FireBlock.class)
public interface FireBlockAccess {
    @Invoker("setFlammable")
    void cultivation$setFlammable(Block block, int encouragement, int flammability);
}
