/*
 * Forge event that hands subscribers a broken block's state, server level, position, breaking
 * entity and list of dropped item entities. The seven-argument constructor takes its arguments in
 * a different order and passes five of them to the five-argument constructor, so both paths fill
 * the same fields.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.eventbus.api.Event;

public final class BlockDropsEvent extends Event {
  private final BlockState state;
  private final ServerLevel level;
  private final BlockPos pos;
  private final Entity breaker;
  private final List<ItemEntity> drops;

  public BlockDropsEvent(BlockState state, ServerLevel level, BlockPos pos, Entity breaker, List<ItemEntity> drops) {
    this.state = state;
    this.level = level;
    this.pos = pos;
    this.breaker = breaker;
    this.drops = drops;
  }

  public BlockDropsEvent(ServerLevel level, BlockPos pos, BlockState state,
      BlockEntity blockEntity, List<ItemEntity> drops,
      Entity breaker, ItemStack tool) {
    this(state, level, pos, breaker, drops);
  }

  public BlockState getState() { return state; }
  public ServerLevel getLevel() { return level; }
  public BlockPos getPos() { return pos; }
  public Entity getBreaker() { return breaker; }
  /**
   * Returns the list reference the constructor received, so a subscriber that adds or removes
   * entries changes the list the poster passed in.
   */
  public List<ItemEntity> getDrops() { return drops; }
}
