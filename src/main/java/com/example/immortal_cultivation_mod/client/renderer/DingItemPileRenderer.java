/*
 * Arranges the items shown in a ding block entity's display slots into a cached pile of pieces and
 * draws them. pile builds the layout: for each filled slot from 1 to 31 it makes a seeded number
 * of copies with a random spin, measures each copy's oriented bounds, asks the ding's layout where
 * to place it and marks it for clipping when needed. The cached pile is reused until the resource
 * generation, the block's scale property or any slot changes. render draws each piece at the block
 * centre, sending clipped ones through DingItemClippedBuffer, and bounds returns the layout's box
 * in world coordinates.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.block.DingBasinVolume;
import com.example.immortal_cultivation_mod.block.DingBlockEntity;
import com.example.immortal_cultivation_mod.block.DingPileLayout;
import com.example.immortal_cultivation_mod.block.GeoRockBlock;
import com.example.immortal_cultivation_mod.item.GeoRockBlockItem;
import com.example.immortal_cultivation_mod.item.GeoRockBlockItemModel;
import com.example.immortal_cultivation_mod.item.GeoRockBlockItemRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;

final class DingItemPileRenderer {
    private final ItemRenderer itemRenderer;
    private final GeoRockBlockItemModel rockModel = new GeoRockBlockItemModel();
    /**
     * Raw model bounds are cached by model identity, so each model's quads are scanned only once
     * per resource generation.
     */
    private final Map<BakedModel, AABB> vanillaBounds = new IdentityHashMap<>();
    private final Map<BakedGeoModel, AABB> rockBounds = new IdentityHashMap<>();
    /**
     * Weak keys let piles for block entities that are no longer referenced elsewhere be dropped
     * without explicit removal.
     */
    private final Map<DingBlockEntity, Pile> piles = new WeakHashMap<>();
    private Object resourceGeneration;

    DingItemPileRenderer(ItemRenderer itemRenderer) {
        this.itemRenderer = itemRenderer;
    }

    private record Piece(ItemStack stack, Vec3 offset, float yaw, float pitch, float roll,
                         int seed, boolean clipped) {
        /**
         * Rotations are applied as yaw, then pitch, then roll; the same order is used both to
         * measure a piece's bounds and to draw it, so the placement matches the drawn shape.
         */
        void orient(PoseStack pose) {
            pose.m_252781_(Axis.f_252436_.m_252977_(yaw));
            pose.m_252781_(Axis.f_252529_.m_252977_(pitch));
            pose.m_252781_(Axis.f_252403_.m_252977_(roll));
        }
    }

    private record Pile(List<ItemStack> contents, int scale, List<Piece> pieces,
                        AABB bounds, DingBasinVolume volume) {
    }

    void render(DingBlockEntity ding, PoseStack pose, MultiBufferSource buffer, int light, int overlay) {
        Pile pile = pile(ding);
        pose.m_85836_();
        // Moves to the horizontal centre of the block at floor height, the origin that piece
        // offsets and the layout bounds share.
        pose.m_85837_(0.5D, 0.0D, 0.5D);
        // The inverse of this pose maps vertex positions written under it back to coordinates
        // relative to the basin origin, which is what the clipped buffer tests against the volume.
        Matrix4f toBasin = new Matrix4f(pose.m_85850_().m_252922_()).invert();
        for (Piece piece : pile.pieces()) {
            pose.m_85836_();
            pose.m_85837_(piece.offset().f_82479_, piece.offset().f_82480_, piece.offset().f_82481_);
            piece.orient(pose);
            if (piece.clipped()) {
                // Try-with-resources closes the clipped buffer after each piece so its last
                // complete faces are written before the next piece is drawn.
                try (DingItemClippedBuffer cropped = new DingItemClippedBuffer(buffer, toBasin, pile.volume())) {
                    itemRenderer.m_269128_(piece.stack(), ItemDisplayContext.GROUND, light, overlay,
                            pose, cropped, ding.m_58904_(), piece.seed());
                }
            } else {
                itemRenderer.m_269128_(piece.stack(), ItemDisplayContext.GROUND, light, overlay,
                        pose, buffer, ding.m_58904_(), piece.seed());
            }
            pose.m_85849_();
        }
        pose.m_85849_();
    }

    AABB bounds(DingBlockEntity ding) {
        // Shifts the pile's local bounds by the block position plus half a block in x and z,
        // matching the translation render applies.
        return pile(ding).bounds().m_82386_(
                ding.m_58899_().m_123341_() + 0.5D,
                ding.m_58899_().m_123342_(),
                ding.m_58899_().m_123343_() + 0.5D);
    }

    private Pile pile(DingBlockEntity ding) {
        // Cached bounds and piles are dropped whenever the resource manager changes.
        Object generation = Minecraft.m_91087_().m_91304_().m_119409_();
        // The generation object is compared by identity, so a new resource manager instance
        // invalidates all three caches at once.
        if (generation != resourceGeneration) {
            piles.clear();
            vanillaBounds.clear();
            rockBounds.clear();
            resourceGeneration = generation;
        }
        int scale = (Integer) ding.m_58900_().m_61143_((Property) GeoRockBlock.SCALE);
        Pile cached = piles.get(ding);
        // A cached pile is reused only if the scale is the same and every slot matches the
        // snapshot taken when it was built.
        if (cached != null && cached.scale() == scale && unchanged(ding, cached.contents())) {
            return cached;
        }

        DingPileLayout layout = DingPileLayout.forModel(ding.modelName(), scale);
        List<ItemStack> contents = new ArrayList<>();
        List<Piece> pieces = new ArrayList<>();
        for (int slot = 0; slot < 32; slot++) {
            ItemStack stack = ding.getDisplayItem(slot);
            // Every slot, including slot 0 and empty ones, is recorded so that unchanged compares
            // all 32 positions in order.
            contents.add(stack.m_41777_());
            if (slot == 0 || stack.m_41619_()) {
                continue;
            }
            // The seed mixes the packed block position with the slot number, so each slot gives
            // the same arrangement on every rebuild; e.g. slot 2 XORs the position with 15838.
            int seed = (int) (ding.m_58899_().m_121878_() ^ ((long) slot * 7919L));
            BakedModel model = itemRenderer.m_174264_(stack, ding.m_58904_(), null, seed);
            // Pieces whose model reports false for both checks are tipped by -90 degrees of pitch
            // instead of standing upright.
            boolean flat = !model.m_7539_() && !model.m_7521_();
            AABB nativeBounds = nativeBounds(stack, model);
            for (int copy = 0; copy < DingPileLayout.visibleCopies(stack.m_41613_()); copy++) {
                // Each copy offsets the slot seed by a multiple of 104729, so copies of one stack
                // get different but repeatable spins and positions.
                RandomSource pieceRandom = RandomSource.m_216335_(seed + copy * 104729L);
                Piece shape = new Piece(stack.m_255036_(1), Vec3.f_82478_,
                        pieceRandom.m_188501_() * 360.0F, flat ? -90.0F : 0.0F,
                        (pieceRandom.m_188501_() - 0.5F) * 10.0F, seed, false);
                PoseStack orientation = new PoseStack();
                shape.orient(orientation);
                // Bounds are measured with orientation only, at offset zero, so the layout can
                // choose a position that fits the oriented shape.
                AABB worldShape = transformBounds(nativeBounds, orientation);
                Vec3 offset = layout.place(worldShape, seed + copy * 104729L);
                // A piece is clipped when its model reports true for m_7521_ and it is not a rock
                // item, or when its placed bounds do not fit inside the basin volume.
                pieces.add(new Piece(shape.stack(), offset, shape.yaw(), shape.pitch(), shape.roll(), seed,
                        (model.m_7521_() && !(stack.m_41720_() instanceof GeoRockBlockItem))
                                || !layout.volume().contains(worldShape.m_82383_(offset))));
            }
        }
        Pile generated = new Pile(contents, scale, pieces, layout.bounds(), layout.volume());
        piles.put(ding, generated);
        return generated;
    }

    private static boolean unchanged(DingBlockEntity ding, List<ItemStack> contents) {
        // Compares slot by slot with ItemStack.m_41728_ and stops at the first difference.
        for (int slot = 0; slot < contents.size(); slot++) {
            if (!ItemStack.m_41728_(contents.get(slot), ding.getDisplayItem(slot))) {
                return false;
            }
        }
        return true;
    }

    private AABB nativeBounds(ItemStack stack, BakedModel model) {
        PoseStack pose = new PoseStack();
        // Applies the model's ground display transform and then recentres by half a block, so raw
        // model-space bounds come out in the same frame the item renderer draws in.
        model.applyTransform(ItemDisplayContext.GROUND, pose, false);
        pose.m_85837_(-0.5D, -0.5D, -0.5D);
        AABB raw;
        if (stack.m_41720_() instanceof GeoRockBlockItem rock) {
            BakedGeoModel geo = rockModel.getBakedModel(rockModel.getModelResource(rock));
            // Rock items take their bounds from the geo model instead of quads and get an extra
            // translation before the transform.
            raw = rockBounds.computeIfAbsent(geo, GeoRockBlockItemRenderer::modelBounds);
            pose.m_85837_(0.5D, 0.51D, 0.5D);
        } else {
            raw = vanillaBounds.computeIfAbsent(model, DingItemPileRenderer::quadBounds);
        }
        return transformBounds(raw, pose);
    }

    private static AABB quadBounds(BakedModel model) {
        double[] values = {
                Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY
        };
        // Side -1 asks for the quads with no cull face, then sides 0 to 5 cover each direction;
        // the fixed seed 42 makes the quad selection the same on every scan.
        for (int side = -1; side < 6; side++) {
            for (BakedQuad quad : model.m_213637_(null,
                    side < 0 ? null : Direction.m_122376_(side), RandomSource.m_216335_(42L))) {
                int[] vertices = quad.m_111303_();
                // Each quad packs four vertices, so the stride is a quarter of the array and the
                // first three ints of each vertex hold its x, y and z as float bits.
                int stride = vertices.length / 4;
                for (int vertex = 0; vertex < 4; vertex++) {
                    for (int axis = 0; axis < 3; axis++) {
                        double value = Float.intBitsToFloat(vertices[vertex * stride + axis]);
                        values[axis] = Math.min(values[axis], value);
                        values[axis + 3] = Math.max(values[axis + 3], value);
                    }
                }
            }
        }
        // A model with no quads leaves the minimum at infinity, and the unit cube from 0 to 1 is
        // used instead.
        return Double.isFinite(values[0])
                ? new AABB(values[0], values[1], values[2], values[3], values[4], values[5])
                : new AABB(0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 1.0D);
    }

    private static AABB transformBounds(AABB source, PoseStack pose) {
        AABB result = null;
        // Each of the eight corners is transformed and merged, giving the axis-aligned box around
        // the rotated box; bits 1, 2 and 4 pick the maximum for x, y and z, so mask 5 is (maxX,
        // minY, maxZ).
        for (int mask = 0; mask < 8; mask++) {
            var point = pose.m_85850_().m_252922_().transform(new Vector4f(
                    (mask & 1) == 0 ? (float) source.f_82288_ : (float) source.f_82291_,
                    (mask & 2) == 0 ? (float) source.f_82289_ : (float) source.f_82292_,
                    (mask & 4) == 0 ? (float) source.f_82290_ : (float) source.f_82293_, 1.0F));
            AABB current = new AABB(point.x(), point.y(), point.z(), point.x(), point.y(), point.z());
            result = result == null ? current : result.m_82367_(current);
        }
        return result;
    }
}
