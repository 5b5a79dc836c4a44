/*
 * Renders GeoRockBlockItem models. For the models named in usesSpecialIsometricView, it also
 * changes GUI lighting and fits the model into the GUI slot. The fit walks the baked bone tree
 * once per model name to get a model-space bounding box. It projects that box with fixed isometric
 * factors and scales it to match the projected size of a unit cube. The cached box lives in
 * guiBounds. preRender adjusts the pose from it before GeckoLib's own preRender runs. The public
 * modelBounds exposes the same box computation.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.forgecompat.RenderColors;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.AABB;

import org.joml.Vector4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.renderer.GeoItemRenderer;
import software.bernie.geckolib.util.RenderUtils;

public class GeoRockBlockItemRenderer extends GeoItemRenderer<GeoRockBlockItem> {
    /**
     * Factors for projecting a box onto the screen. The X and Z extents add together, so a unit
     * cube gives width 2 × 0.7071 = 1.414 and height 2 × 0.3536 + 0.8660 = 1.573. These two totals
     * are the targets that isometricFit scales toward.
     */
    private static final double ISOMETRIC_X_FACTOR = Math.sqrt(0.5);
    private static final double ISOMETRIC_Y_DEPTH_FACTOR = Math.sqrt(0.125);
    private static final double ISOMETRIC_Y_HEIGHT_FACTOR = Math.sqrt(0.75);
    private static final double VANILLA_BLOCK_PROJECTED_WIDTH = ISOMETRIC_X_FACTOR * 2.0;
    private static final double VANILLA_BLOCK_PROJECTED_HEIGHT = ISOMETRIC_Y_DEPTH_FACTOR * 2.0 + ISOMETRIC_Y_HEIGHT_FACTOR;
    /**
     * Keyed by model name and filled on the first GUI render of each special model. Later renders
     * reuse the stored box without walking the bones again.
     */
    private final Map<String, GuiBounds> guiBounds = new HashMap<>();

    public GeoRockBlockItemRenderer() {
        super(new GeoRockBlockItemModel());
    }

    @Override
    public void setupLightingForGuiRender() {
        // animatable can be null here, and only the special models get Lighting.m_166384_.
        // Everything else keeps the default Lighting.m_84930_ setup.
        if (this.animatable != null && usesSpecialIsometricView(this.animatable.modelName())) {
            Lighting.m_166384_();
            return;
        }

        Lighting.m_84930_();
    }

    @Override
    public void preRender(PoseStack poseStack, GeoRockBlockItem animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer,
                          boolean isReRender, float partialTick, int packedLight, int packedOverlay,
                          float red, float green, float blue, float alpha) {
        RenderColors.argb(red, green, blue, alpha);
        // The fit applies only on the first pass (not a re-render), only in the GUI perspective,
        // and only for special models. Without the re-render check, the transform would be applied
        // a second time.
        if (!isReRender && this.renderPerspective == ItemDisplayContext.GUI && usesSpecialIsometricView(animatable.modelName())) {
            GuiBounds bounds = this.guiBounds.computeIfAbsent(animatable.modelName(), ignored -> calculateBounds(model));
            // A model with no visible vertices has an invalid box. It is left at the default pose
            // rather than being given an infinite offset.
            if (bounds.valid()) {
                float scale = (float) bounds.isometricFit();
                // The pose is adjusted by the fit factor around the point (0.5, 0.5, 0.5). It is
                // then offset by the negated box centre, with an extra 0.01 on Y.
                poseStack.m_85837_(0.5, 0.5, 0.5);
                poseStack.m_85841_(scale, scale, scale);
                poseStack.m_85837_(-0.5, -0.5, -0.5);
                poseStack.m_85837_(-bounds.centerX(), -bounds.centerY() - 0.01, -bounds.centerZ());
            }
        }

        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay,
                red, green, blue, alpha);
    }

    private static boolean usesSpecialIsometricView(String modelName) {
        // Spell scroll blocks match by suffix; the other special models match by exact name.
        return modelName.endsWith("_spell_scroll_block") || switch (modelName) {
            case "qiannian_lingmu_heart", "yunwen_silver_crystal", "jingtie_motherstone", "chitong_sui", "hanpo_jade",
                    "bisui_stone", "star_dust_stone", "moxuan_iron", "cu_tie_xiaoding", "qingtong_yinhuo_ding",
                    "chi_jin_sanyang_ding",
                    "talisman_drawing_table", "restriction_table",
                    "dunwu_stele" -> true;
            default -> false;
        };
    }

    private static GuiBounds calculateBounds(BakedGeoModel model) {
        GuiBounds bounds = new GuiBounds();
        // A fresh PoseStack means the box is measured in model space, unaffected by whatever
        // transform the caller is currently rendering with.
        PoseStack modelPose = new PoseStack();
        for (GeoBone bone : model.topLevelBones()) {
            includeBone(bounds, modelPose, bone);
        }
        return bounds;
    }

    public static AABB modelBounds(BakedGeoModel model) {
        GuiBounds bounds = calculateBounds(model);
        // When no vertex was found, callers get a one-block box centred on X and Z with its base
        // at Y = 0.
        return bounds.valid() ? new AABB(bounds.minX, bounds.minY, bounds.minZ, bounds.maxX, bounds.maxY, bounds.maxZ)
                : new AABB(-0.5, 0.0, -0.5, 0.5, 1.0, 0.5);
    }

    private static void includeBone(GuiBounds bounds, PoseStack poseStack, GeoBone bone) {
        // Paired with the call at the end of the method. A bone's transform therefore reaches its
        // own cubes and children but not its siblings.
        poseStack.m_85836_();
        RenderUtils.prepMatrixForBone(poseStack, bone);

        // A hidden bone adds none of its own cubes. Its children are still measured unless
        // isHidingChildren is also set.
        if (!bone.isHidden()) {
            for (GeoCube cube : bone.getCubes()) {
                poseStack.m_85836_();
                RenderUtils.translateToPivotPoint(poseStack, cube);
                RenderUtils.rotateMatrixAroundCube(poseStack, cube);
                RenderUtils.translateAwayFromPivotPoint(poseStack, cube);

                for (GeoQuad quad : cube.quads()) {
                    // Null quads are skipped, so a cube with missing faces still contributes its
                    // other faces.
                    if (quad == null) {
                        continue;
                    }

                    for (GeoVertex vertex : quad.vertices()) {
                        // Each vertex is taken as a point (w = 1) and moved through the current
                        // bone and cube transform before it extends the box.
                        Vector4f position = poseStack.m_85850_().m_252922_().transform(new Vector4f(vertex.position(), 1.0f));
                        bounds.include(position.x, position.y, position.z);
                    }
                }

                poseStack.m_85849_();
            }
        }

        if (!bone.isHidingChildren()) {
            for (GeoBone childBone : bone.getChildBones()) {
                includeBone(bounds, poseStack, childBone);
            }
        }

        poseStack.m_85849_();
    }

    private static final class GuiBounds {
        /**
         * The min fields start at +infinity and the max fields at -infinity, so the first included
         * point sets both ends. valid() stays false until at least one point is included.
         */
        private double minX = Double.POSITIVE_INFINITY;
        private double minY = Double.POSITIVE_INFINITY;
        private double minZ = Double.POSITIVE_INFINITY;
        private double maxX = Double.NEGATIVE_INFINITY;
        private double maxY = Double.NEGATIVE_INFINITY;
        private double maxZ = Double.NEGATIVE_INFINITY;

        private void include(double x, double y, double z) {
            this.minX = Math.min(this.minX, x);
            this.minY = Math.min(this.minY, y);
            this.minZ = Math.min(this.minZ, z);
            this.maxX = Math.max(this.maxX, x);
            this.maxY = Math.max(this.maxY, y);
            this.maxZ = Math.max(this.maxZ, z);
        }

        private boolean valid() {
            return this.minX <= this.maxX && this.minY <= this.maxY && this.minZ <= this.maxZ;
        }

        private double centerX() {
            return (this.minX + this.maxX) * 0.5;
        }

        private double centerY() {
            return (this.minY + this.maxY) * 0.5;
        }

        private double centerZ() {
            return (this.minZ + this.maxZ) * 0.5;
        }

        /**
         * Example for a 2 × 1 × 2 model: depthWidth = 4, projected width = 2.828, and projected
         * height = 1.414 + 0.866 = 2.280. The width ratio is 1.414 / 2.828 = 0.5 and the height
         * ratio is 1.573 / 2.280 ≈ 0.69. The smaller ratio wins, giving a scale of 0.5.
         */
        private double isometricFit() {
            double height = this.maxY - this.minY;
            double depthWidth = this.maxX - this.minX + (this.maxZ - this.minZ);
            double projectedWidth = ISOMETRIC_X_FACTOR * depthWidth;
            double projectedHeight = ISOMETRIC_Y_DEPTH_FACTOR * depthWidth + ISOMETRIC_Y_HEIGHT_FACTOR * height;
            // A flat or empty projection would divide by zero, so the scale stays at 1.
            if (projectedWidth <= 0.0 || projectedHeight <= 0.0) {
                return 1.0;
            }

            // The fit is clamped between 0.05 and 2.0, so tiny models grow at most twofold and
            // huge ones shrink to at most a twentieth.
            return Math.max(0.05, Math.min(2.0, Math.min(VANILLA_BLOCK_PROJECTED_WIDTH / projectedWidth,
                    VANILLA_BLOCK_PROJECTED_HEIGHT / projectedHeight)));
        }
    }
}
