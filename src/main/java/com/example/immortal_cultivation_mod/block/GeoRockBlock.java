/*
 * Defines a rock-like block whose integer SCALE property, 1 to 5, enlarges its shape and, for
 * eight listed ore blocks, multiplies the drops of the block's own item. Interacting, with or
 * without an item, cycles the scale, but only for a player passing the m_6144_ check and only for
 * a ServerPlayer with the debug eye enabled. The shape is taken from GeneratedGeoRockShapes and
 * stretched about the horizontal centre and upward from the base; at scales 1 and 2 it is also
 * reduced to at most twelve boxes. All five variants are built once per block and kept in a shared
 * concurrent map. Block events are passed on to the GeoRockBlockEntity created for each position.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.network.ModPayloads;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class GeoRockBlock extends Block implements EntityBlock {
   public static final int MIN_SCALE = 1;
   public static final int MAX_SCALE = 5;
   /**
    * Scales up to this value have their shape reduced to MODERATE_HITBOX_BOX_LIMIT boxes, while
    * larger scales keep every box.
    */
   protected static final int MAX_SIMPLIFIED_HITBOX_SCALE = 2;
   private static final int MODERATE_HITBOX_BOX_LIMIT = 12;
    /**
     * Values 1 to 5 match MIN_SCALE and MAX_SCALE, and scaledShapeFor uses the value minus one as
     * an array index.
     */
    public static final IntegerProperty SCALE = IntegerProperty.m_61631_("scale", 1, 5);
    /**
     * Holds five shape variants per block, indexed by scale minus one, keyed by Block rather than
     * by state, and filled lazily by whichever caller asks first.
     */
    private static final Map<Block, VoxelShape[]> SCALED_SHAPES = new ConcurrentHashMap<>();

    public GeoRockBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New blocks start at scale 1, so their shape and drops match the unscaled rock until the
        // scale is cycled.
        m_49959_(this.f_49792_.m_61090_().m_61124_(SCALE, Integer.valueOf(1)));
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(SCALE);
    }

    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new GeoRockBlockEntity(pos, state);
    }

    /**
     * Nothing is drawn through the block model path for any state.
     */
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    /**
     * Both shape methods return the same cached variant, so the two shapes agree at every scale.
     */
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return scaledShapeFor(state);
    }

    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return scaledShapeFor(state);
    }

    /**
     * Returns a result built from f_46443_ when tryCycleScale accepts the interaction, and PASS
     * otherwise so that other handling can run.
     */
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        return this.tryCycleScale(state, level, pos, player)
                ? InteractionResult.m_19078_(level.f_46443_)
                : InteractionResult.PASS;
    }

    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hitResult) {
        return this.tryCycleScale(state, level, pos, player)
                ? InteractionResult.m_19078_(level.f_46443_)
                : InteractionResult.PASS;
    }

    /**
     * On the f_46443_ side it returns true for any player passing m_6144_ without checking the
     * debug eye, and only the other side changes the state and reports it.
     */
    protected final boolean tryCycleScale(BlockState state, Level level, BlockPos pos, Player player) {
        if (!player.m_6144_()) {
            return false;
        }
        if (level.f_46443_) {
            return true;
        }
        if (player instanceof ServerPlayer serverPlayer && ModPayloads.isDebugEyeEnabled(serverPlayer)) {
            int currentScale = state.m_61143_(SCALE);
            // The scale wraps around, so 3 becomes 4 and 5 becomes 1.
            int nextScale = currentScale >= 5 ? 1 : currentScale + 1;
            level.m_7731_(pos, state.m_61124_(SCALE, nextScale), 3);
            // Sends the new scale to that player through the translated block_scale message.
            serverPlayer.m_5661_(Component.m_237110_("message.immortal_cultivation_mod.block_scale", nextScale), true);
            return true;
        }
        // Players that are not a ServerPlayer, or that lack the debug eye, end up here and leave
        // the scale unchanged.
        return false;
    }

    /**
     * For the listed ore blocks, multiplies the count of the block's own item drops by the scale.
     */
    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder params) {
        // The stacks returned by super are edited in place, and the same list is returned.
        List<ItemStack> drops = super.m_49635_(state, params);
        int scale = state.m_61143_(SCALE);
        // At scale 1, and for blocks outside the list, the drops are returned unchanged.
        if (scale <= 1 || !multipliesDropsWithScale(state)) {
            return drops;
        }

        for (ItemStack drop : drops) {
            // Only stacks of the block's own item are multiplied, so 1 item at scale 4 becomes 4,
            // and other drops keep their count.
            if (drop.m_150930_(state.m_60734_().m_5456_())) {
                drop.m_41764_(drop.m_41613_() * scale);
            }
        }
        return drops;
    }

    /**
     * True when the state belongs to any one of the eight listed ModBlocks entries.
     */
    private static boolean multipliesDropsWithScale(BlockState state) {
        return state.m_60713_(ModBlocks.QIANNIAN_LINGMU_HEART.get())
                || state.m_60713_(ModBlocks.YUNWEN_SILVER_CRYSTAL.get())
                || state.m_60713_(ModBlocks.JINGTIE_MOTHERSTONE.get())
                || state.m_60713_(ModBlocks.CHITONG_SUI.get())
                || state.m_60713_(ModBlocks.HANPO_JADE.get())
                || state.m_60713_(ModBlocks.BISUI_STONE.get())
                || state.m_60713_(ModBlocks.STAR_DUST_STONE.get())
                || state.m_60713_(ModBlocks.MOXUAN_IRON.get());
    }

    private static VoxelShape scaledShapeFor(BlockState state) {
        int scale = state.m_61143_(SCALE);
        // The base shape is looked up on every call, even when the cache already holds the
        // variants for this block.
        VoxelShape baseShape = GeneratedGeoRockShapes.shapeFor(state);
      // The key is the block, so the variants built from the first state seen serve every later
      // state of the same block.
      VoxelShape[] variants = SCALED_SHAPES.computeIfAbsent(state.m_60734_(), ignored -> createScaledVariants(baseShape));
        return variants[scale - 1];
    }

    /**
     * Scale 1 reuses the source and larger scales are stretched; scales up to 2 are then reduced
     * to at most twelve boxes, so their hitboxes are coarser than those of scales 3 to 5.
     */
    protected static VoxelShape[] createScaledVariants(VoxelShape source) {
        VoxelShape[] variants = new VoxelShape[MAX_SCALE];
        for (int scale = MIN_SCALE; scale <= MAX_SCALE; scale++) {
            VoxelShape detailedShape = scale == MIN_SCALE ? source : scaleShapeFromCenter(source, scale);
         variants[scale - 1] = scale <= MAX_SIMPLIFIED_HITBOX_SCALE ? simplifyToModerateDetail(detailedShape) : detailedShape;
        }
        return variants;
    }

   protected static VoxelShape simplifyToModerateDetail(VoxelShape source) {
      return simplifyCollisionShape(source, MODERATE_HITBOX_BOX_LIMIT);
   }

   /**
    * Greedily merges pairs of boxes until at most boxLimit remain, then combines the remaining
    * boxes into one shape.
    */
   protected static VoxelShape simplifyCollisionShape(VoxelShape source, int boxLimit) {
      if (source.m_83281_()) {
         return Shapes.m_83040_();
      }
      List<AABB> boxes = new ArrayList<>();
      source.m_83286_((minX, minY, minZ, maxX, maxY, maxZ) -> boxes.add(new AABB(minX, minY, minZ, maxX, maxY, maxZ)));
      // Each pass removes exactly one box after checking every pair, so the work grows with the
      // cube of the box count.
      while (boxes.size() > boxLimit) {
         int bestFirst = 0;
         int bestSecond = 1;
         double bestCost = Double.POSITIVE_INFINITY;
         AABB bestMerged = null;
         for (int first = 0; first < boxes.size() - 1; first++) {
            AABB a = boxes.get(first);
            for (int second = first + 1; second < boxes.size(); second++) {
               AABB b = boxes.get(second);
               AABB merged = enclosingBox(a, b);
               // The cost is the empty space a merge adds: the enclosing volume minus both
               // volumes, plus their overlap, which the subtraction would otherwise count twice.
               // For two unit cubes side by side this gives 2 - 1 - 1 + 0 = 0.
               double cost = volume(merged) - volume(a) - volume(b) + intersectionVolume(a, b);
               // Because the comparison is strict, the earliest pair wins a tie.
               if (cost < bestCost) {
                  bestCost = cost;
                  bestFirst = first;
                  bestSecond = second;
                  bestMerged = merged;
               }
            }
         }
         // bestSecond is always greater than bestFirst, so removing it after the set does not
         // shift the merged box.
         boxes.set(bestFirst, bestMerged);
         boxes.remove(bestSecond);
      }
      VoxelShape simplified = Shapes.m_83040_();
      for (AABB box : boxes) {
         simplified = Shapes.m_83110_(simplified, Shapes.m_83048_(box.f_82288_, box.f_82289_, box.f_82290_, box.f_82291_, box.f_82292_, box.f_82293_));
      }
      return simplified.m_83296_();
   }

   private static AABB enclosingBox(AABB a, AABB b) {
      return new AABB(
            Math.min(a.f_82288_, b.f_82288_),
            Math.min(a.f_82289_, b.f_82289_),
            Math.min(a.f_82290_, b.f_82290_),
            Math.max(a.f_82291_, b.f_82291_),
            Math.max(a.f_82292_, b.f_82292_),
            Math.max(a.f_82293_, b.f_82293_)
      );
   }

   private static double volume(AABB box) {
      return (box.f_82291_ - box.f_82288_) * (box.f_82292_ - box.f_82289_) * (box.f_82293_ - box.f_82290_);
   }

   private static double intersectionVolume(AABB a, AABB b) {
      // The overlap on each axis is clamped at zero, so boxes that do not touch give zero volume.
      double x = Math.max(0.0, Math.min(a.f_82291_, b.f_82291_) - Math.max(a.f_82288_, b.f_82288_));
      double y = Math.max(0.0, Math.min(a.f_82292_, b.f_82292_) - Math.max(a.f_82289_, b.f_82289_));
      double z = Math.max(0.0, Math.min(a.f_82293_, b.f_82293_) - Math.max(a.f_82290_, b.f_82290_));
      return x * y * z;
   }

    /**
     * X and Z are stretched about 0.5 while Y is multiplied from 0, so the shape grows outward and
     * upward from its base. At scale 3, an X span of 0.25..0.75 becomes -0.25..1.25 and a Y span
     * of 0..0.5 becomes 0..1.5.
     */
    protected static VoxelShape scaleShapeFromCenter(VoxelShape source, int scale) {
        // A one-element array lets the lambda replace the shape it is building up.
        VoxelShape[] scaled = new VoxelShape[] {Shapes.m_83040_()};
        source.m_83286_((minX, minY, minZ, maxX, maxY, maxZ) -> {
            double scaledMinX = 0.5D + (minX - 0.5D) * scale;
            double scaledMaxX = 0.5D + (maxX - 0.5D) * scale;
            double scaledMinZ = 0.5D + (minZ - 0.5D) * scale;
            double scaledMaxZ = 0.5D + (maxZ - 0.5D) * scale;
            scaled[0] = Shapes.m_83110_(scaled[0], Shapes.m_83048_(scaledMinX, minY * scale, scaledMinZ, scaledMaxX, maxY * scale, scaledMaxZ));
        });
        return scaled[0].m_83296_();
    }

    @Override
    public boolean m_8133_(BlockState state, Level level, BlockPos pos, int id, int param) {
        // The result of super is discarded, and the return depends only on the block entity at
        // pos, giving false when there is none.
        super.m_8133_(state, level, pos, id, param);
        BlockEntity blockEntity = level.m_7702_(pos);
        return blockEntity != null && blockEntity.m_7531_(id, param);
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType pathComputationType) {
        // Returns false for every path computation type.
        return false;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The held-item path is tried first, and because both paths run tryCycleScale, a PASS here
        // repeats the same check without the item.
        InteractionResult result = this.useItemOn(player.m_21120_(hand), state, level, pos, player, hand, hit);
        if (result != InteractionResult.PASS) {
            return result;
        }
        return this.useWithoutItem(state, level, pos, player, hit);
    }
}
