/*
 * Draws a cultivation garment worn in a Curios slot as a GeckoLib armour model that tracks the
 * wearer's humanoid model. render prepares the shared geo model with the wearer and partial tick,
 * preps the armour renderer for the chest slot, then draws it. Inside the nested renderer,
 * renderRecursively marks whether the current bone is the cape or the veil. renderCube splits
 * those bones' faces into grids, pushes each grid point through the model's deform, and recomputes
 * normals; other cubes render normally. For the veiled_douli folder, the veil bone is routed
 * through SheerClothRenderPass's own render type and buffers.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.model.CultivationGarmentGeoModel;
import com.example.immortal_cultivation_mod.forgecompat.RenderColors;
import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.example.immortal_cultivation_mod.item.ClothingWear;
import com.example.immortal_cultivation_mod.item.CultivationGarmentItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.renderer.GeoArmorRenderer;
import software.bernie.geckolib.util.RenderUtils;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

public final class CultivationGarmentRenderer implements ICurioRenderer {
    /**
     * One armour renderer per garment renderer, built once for its model folder and reused for
     * every frame and wearer.
     */
    private final GarmentArmorRenderer renderer;

    public CultivationGarmentRenderer(String modelFolder) {
        this.renderer = new GarmentArmorRenderer(modelFolder);
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public <T extends LivingEntity, M extends EntityModel<T>> void render(
            ItemStack stack,
            SlotContext slotContext,
            PoseStack poseStack,
            RenderLayerParent<T, M> renderLayerParent,
            MultiBufferSource buffer,
            int light,
            float limbSwing,
            float limbSwingAmount,
            float partialTicks,
            float ageInTicks,
            float netHeadYaw,
            float headPitch
    ) {
        // Draws nothing when m_20145_ is true for the wearer or when the parent model is not a
        // HumanoidModel, because the prep steps below need a humanoid model to follow.
        if (slotContext.entity().m_20145_() || !(renderLayerParent.m_7200_() instanceof HumanoidModel<?> humanoidModel)) {
            return;
        }

        // Paired with the m_85849_ at the end, so no transform from the model draw remains on the
        // caller's stack.
        poseStack.m_85836_();

        ((CultivationGarmentGeoModel) this.renderer.getGeoModel()).prepare(
                slotContext.entity(),
                partialTicks,
                humanoidModel
        );
        // Always preps as the chest slot; applyBoneVisibilityBySlot below then shows every bone
        // regardless of slot.
        this.renderer.prepForRender(
                slotContext.entity(),
                stack,
                EquipmentSlot.CHEST,
                humanoidModel
        );

        // Draws with opaque white colour 0xFFFFFFFF and the default overlay.
        RenderColors.renderModel(
                this.renderer,
                poseStack,
                null,
                light,
                OverlayTexture.f_118083_,
                0xFFFFFFFF
        );

        poseStack.m_85849_();
    }

    /**
     * Armour renderer whose two flags carry per-bone state from renderRecursively into renderCube;
     * the flags are instance fields, so this renderer handles one bone tree at a time.
     */
    private static final class GarmentArmorRenderer extends GeoArmorRenderer<CultivationGarmentItem> {
        /**
         * True only for the veiled_douli folder; no other garment gets the translucent veil pass.
         */
        private final boolean translucentVeil;
        /**
         * One texture per wear stage, indexed by ClothingWear.stage of the stack being drawn.
         */
        private final ResourceLocation[] wearTextures;
        private boolean renderingVeil;
        private boolean renderingCape;

        GarmentArmorRenderer(final String modelFolder) {
            super(new CultivationGarmentGeoModel(modelFolder));
            this.translucentVeil = modelFolder.equals("veiled_douli");
            this.wearTextures = ClothingWear.textures(modelFolder);
        }

        @Override
        public ResourceLocation getTextureLocation(final CultivationGarmentItem animatable) {
            return this.wearTextures[ClothingWear.stage(getCurrentStack())];
        }

        @Override
        public void renderRecursively(
                final PoseStack poseStack,
                final CultivationGarmentItem animatable,
                final GeoBone bone,
                RenderType renderType,
                MultiBufferSource bufferSource,
                VertexConsumer buffer,
                final boolean isReRender,
                final float partialTicks,
                final int packedLight,
                final int packedOverlay,
                final float forgeRed,
                final float forgeGreen,
                final float forgeBlue,
                final float forgeAlpha
        ) {
            RenderColors.argb(forgeRed, forgeGreen, forgeBlue, forgeAlpha);
            final boolean wasRenderingVeil = this.renderingVeil;
            final boolean wasRenderingCape = this.renderingCape;
            // Recomputed for each bone, so only cubes owned directly by a bone named capeSheet,
            // not its children, get the cape grid.
            this.renderingCape = bone.getName().equals("capeSheet");
            this.renderingVeil = this.translucentVeil && bone.getName().equals("veilCloth");
            // The veil swaps both the render type and the buffer source, and takes a fresh buffer
            // from them, so its quads go to the sheer pass and not the caller's buffer.
            if (this.renderingVeil) {
                renderType = SheerClothRenderPass.type(getTextureLocation(animatable));
                bufferSource = SheerClothRenderPass.buffers();
                buffer = bufferSource.m_6299_(renderType);
            }

            try {
                super.renderRecursively(
                        poseStack,
                        animatable,
                        bone,
                        renderType,
                        bufferSource,
                        buffer,
                        isReRender,
                        partialTicks,
                        packedLight,
                        packedOverlay,
                        forgeRed,
                        forgeGreen,
                        forgeBlue,
                        forgeAlpha
                );
            } finally {
                // Restored in finally so that, once a child bone returns, the flags again describe
                // the enclosing bone even if rendering threw.
                this.renderingVeil = wasRenderingVeil;
                this.renderingCape = wasRenderingCape;
            }
        }

        @Override
        public void renderCube(
                final PoseStack poseStack,
                final GeoCube cube,
                final VertexConsumer buffer,
                final int packedLight,
                final int packedOverlay,
                final float forgeRed,
                final float forgeGreen,
                final float forgeBlue,
                final float forgeAlpha
        ) {
            // Packs the colour once per cube for every emitted vertex.
            final int colour = RenderColors.argb(forgeRed, forgeGreen, forgeBlue, forgeAlpha);
            final CultivationGarmentGeoModel cloth = (CultivationGarmentGeoModel) getGeoModel();
            if (!this.renderingCape && !this.renderingVeil) {
                super.renderCube(
                        poseStack,
                        cube,
                        buffer,
                        packedLight,
                        packedOverlay,
                        forgeRed,
                        forgeGreen,
                        forgeBlue,
                        forgeAlpha
                );
                return;
            }

            // A fresh stack holding only this cube's pivot rotation, so rest maps cube points into
            // bone space without the world pose; deform works on those points before world is
            // applied.
            final PoseStack corrected = new PoseStack();
            RenderUtils.translateToPivotPoint(corrected, cube);
            RenderUtils.rotateMatrixAroundCube(corrected, cube);
            RenderUtils.translateAwayFromPivotPoint(corrected, cube);
            final Matrix4f rest = corrected.m_85850_().m_252922_();
            final Matrix4f world = poseStack.m_85850_().m_252922_();
            for (final GeoQuad quad : cube.quads()) {
                if (quad == null) {
                    continue;
                }

                // Cape faces become 24 by 20 = 480 cells each, veil faces 6 by 2 = 12, so cape
                // deformation is sampled much more finely.
                final int rows = this.renderingCape ? 24 : 6;
                final int columns = this.renderingCape ? 20 : 2;
                for (int row = 0; row < rows; row++) {
                    for (int column = 0; column < columns; column++) {
                        // Cell fractions across the face; for example, cape column 5 of 20 spans
                        // u0 = 0.25 to u1 = 0.3.
                        final float u0 = column / (float) columns;
                        final float u1 = (column + 1) / (float) columns;
                        final float v0 = row / (float) rows;
                        final float v1 = (row + 1) / (float) rows;
                        // Corners go round the cell in order (u0,v0), (u1,v0), (u1,v1), (u0,v1),
                        // matching the order they are emitted below.
                        final Vector3f p0 = point(quad, u0, v0, rest, world, cloth);
                        final Vector3f p1 = point(quad, u1, v0, rest, world, cloth);
                        final Vector3f p2 = point(quad, u1, v1, rest, world, cloth);
                        final Vector3f p3 = point(quad, u0, v1, rest, world, cloth);
                        // Normal from two cell edges; cells that deformation squeezes to near zero
                        // area are skipped, since normalising them would divide by about zero.
                        final Vector3f normal = new Vector3f(p1).sub(p0).cross(new Vector3f(p3).sub(p0));
                        if (normal.lengthSquared() < 1.0E-12F) {
                            continue;
                        }

                        normal.normalize();
                        // The undeformed face normal, taken through the cube rotation and then the
                        // pose's m_252943_ matrix, gives the side the face should light from. The
                        // computed normal is flipped to agree when deformation or winding points
                        // it the other way.
                        final Vector3f expected = rest.transformDirection(new Vector3f(quad.normal()));
                        poseStack.m_85850_().m_252943_().transform(expected);
                        if (normal.dot(expected) < 0.0F) {
                            normal.negate();
                        }

                        emit(buffer, quad, p0, u0, v0, normal, packedLight, packedOverlay, colour);
                        emit(buffer, quad, p1, u1, v0, normal, packedLight, packedOverlay, colour);
                        emit(buffer, quad, p2, u1, v1, normal, packedLight, packedOverlay, colour);
                        emit(buffer, quad, p3, u0, v1, normal, packedLight, packedOverlay, colour);
                    }
                }
            }
        }

        /**
         * Bilinear point on the face: blends vertex 0 to 1 along the top and 3 to 2 along the
         * bottom by localU, then blends those by localV. The result goes through the cube
         * rotation, then cloth.deform, then the world pose. At localU 0.5 and localV 0, the point
         * is the midpoint of vertices 0 and 1 before the transforms.
         */
        private static Vector3f point(
                final GeoQuad quad,
                final float localU,
                final float localV,
                final Matrix4f rest,
                final Matrix4f world,
                final CultivationGarmentGeoModel cloth
        ) {
            final GeoVertex[] vertices = quad.vertices();
            final Vector3f topBlend = new Vector3f(vertices[0].position()).lerp(vertices[1].position(), localU);
            final Vector3f bottomBlend = new Vector3f(vertices[3].position()).lerp(vertices[2].position(), localU);
            final Vector3f modelPoint = rest.transformPosition(topBlend.lerp(bottomBlend, localV));
            return world.transformPosition(cloth.deform(modelPoint));
        }

        /**
         * Takes the point already in final space, so the position is written without a pose
         * matrix.
         */
        private static void emit(
                final VertexConsumer buffer,
                final GeoQuad quad,
                final Vector3f point,
                final float localU,
                final float localV,
                final Vector3f normal,
                final int packedLight,
                final int packedOverlay,
                final int colour) {
            final GeoVertex[] vertices = quad.vertices();
            // Texture coordinates use the same bilinear blend as point's positions, so the texture
            // stays attached to the subdivided cell; at localU 0.5 and localV 0, u is the mean of
            // vertex 0 and vertex 1 texU.
            final float u = (vertices[0].texU() * (1.0F - localU) + vertices[1].texU() * localU) * (1.0F - localV)
                    + (vertices[3].texU() * (1.0F - localU) + vertices[2].texU() * localU) * localV;
            final float v = (vertices[0].texV() * (1.0F - localU) + vertices[1].texV() * localU) * (1.0F - localV)
                    + (vertices[3].texV() * (1.0F - localU) + vertices[2].texV() * localU) * localV;
            VertexCompat.vertex(buffer, point.x, point.y, point.z, colour, u, v, packedOverlay, packedLight, normal.x, normal.y, normal.z).m_5752_();
        }

        @Override
        protected void applyBoneVisibilityBySlot(final EquipmentSlot currentSlot) {
            // After the base method applies per-slot visibility, every listed bone is forced
            // visible, so the single chest-slot prep still shows the whole garment.
            super.applyBoneVisibilityBySlot(currentSlot);
            setBoneVisible(this.head, true);
            setBoneVisible(this.body, true);
            setBoneVisible(this.rightArm, true);
            setBoneVisible(this.leftArm, true);
            setBoneVisible(this.rightLeg, true);
            setBoneVisible(this.leftLeg, true);
            setBoneVisible(this.rightBoot, true);
            setBoneVisible(this.leftBoot, true);
        }
    }
}
