/*
 * Extends the block collision iterator so that scaled block collisions missed by the normal cell
 * scan are still returned. Just before the iterator would signal its end, the injected handler
 * asks ScaledBlockCollisionSupport for those extra collisions. It then yields one per computeNext
 * call, reusing the iterator's mutable position and result function, and lets the normal end
 * happen once they run out.
 */
package com.example.immortal_cultivation_mod.mixin;

import com.example.immortal_cultivation_mod.block.ScaledBlockCollisionSupport;

import java.util.Iterator;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockCollisions;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockCollisions.class)
public abstract class BlockCollisionsMixin<T> {

    @Shadow @Final private AABB f_186392_;
    @Shadow @Final private CollisionContext f_186393_;
    @Shadow @Final private BlockPos.MutableBlockPos f_186395_;
    @Shadow @Final private CollisionGetter f_186397_;
    @Shadow @Final private boolean f_186398_;
    @Shadow @Final private BiFunction<BlockPos.MutableBlockPos, VoxelShape, T> f_285595_;

    /**
     * This is a per-iterator cursor over the extra collisions. It stays null until the vanilla
     * scan first reaches its end, so the lookup runs at most once per query.
     */
    @Unique
    private Iterator<ScaledBlockCollisionSupport.Collision> immortalCultivation$scaledCollisions;

    @Inject(
            method = "computeNext",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/level/BlockCollisions;endOfData()Ljava/lang/Object;"
            ),
            cancellable = true
    )
    private void immortalCultivation$includeDistantScaledBlockParts(CallbackInfoReturnable<T> cir) {
        // Once the vanilla cells are exhausted, hand out the scaled block collisions that the
        // normal iteration missed, one per call, before letting the query end.
        if (this.immortalCultivation$scaledCollisions == null) {
            // The lookup gets the same getter, box, context and flag the iterator was built with,
            // so the extra results answer the same query.
            this.immortalCultivation$scaledCollisions = ScaledBlockCollisionSupport.findMissingCollisions(
                    this.f_186397_,
                    this.f_186392_,
                    this.f_186393_,
                    this.f_186398_
            ).iterator();
        }

        if (!this.immortalCultivation$scaledCollisions.hasNext()) {
            return;
        }

        ScaledBlockCollisionSupport.Collision collision = this.immortalCultivation$scaledCollisions.next();
        // The shared mutable position is moved to the collision's anchor before the result
        // function runs, so the returned value is built the same way as for a normal cell.
        this.f_186395_.m_122190_(collision.anchor());
        cir.setReturnValue(this.f_285595_.apply(this.f_186395_, collision.shape()));
    }
}
