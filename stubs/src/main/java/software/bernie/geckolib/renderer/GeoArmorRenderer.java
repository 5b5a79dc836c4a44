// Stand-in for GeckoLib 4's software.bernie.geckolib.renderer.GeoArmorRenderer (not the real class).
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Armor drawn from a GeckoLib model. Bones named armorHead, armorBody, armorRightArm, armorLeftArm,
 * armorRightLeg, armorLeftLeg, armorRightBoot and armorLeftBoot follow the matching humanoid parts and
 * are shown by the slot being rendered.
 */
@SuppressWarnings("rawtypes")
public class GeoArmorRenderer<T extends Item & GeoItem> extends HumanoidModel implements GeoRenderer<T> {
    protected final List<GeoRenderLayer<T>> renderLayers = new ArrayList<>();
    protected final GeoModel<T> model;
    protected T animatable;
    protected HumanoidModel<?> baseModel;
    protected float scaleWidth = 1;
    protected float scaleHeight = 1;
    protected BakedGeoModel lastModel;
    protected GeoBone head;
    protected GeoBone body;
    protected GeoBone rightArm;
    protected GeoBone leftArm;
    protected GeoBone rightLeg;
    protected GeoBone leftLeg;
    protected GeoBone rightBoot;
    protected GeoBone leftBoot;
    protected Entity currentEntity;
    protected ItemStack currentStack;
    protected EquipmentSlot currentSlot;

    public GeoArmorRenderer(GeoModel<T> model) {
        super(Minecraft.m_91087_().m_167973_().m_171103_(ModelLayers.f_171165_));
        this.model = model;
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return model;
    }

    @Override
    public T getAnimatable() {
        return animatable;
    }

    public Entity getCurrentEntity() {
        return currentEntity;
    }

    public ItemStack getCurrentStack() {
        return currentStack;
    }

    public EquipmentSlot getCurrentSlot() {
        return currentSlot;
    }

    @Override
    public long getInstanceId(T animatable) {
        return GeoItem.getId(currentStack);
    }

    public List<GeoRenderLayer<T>> getRenderLayers() {
        return renderLayers;
    }

    public GeoArmorRenderer<T> addRenderLayer(GeoRenderLayer<T> renderLayer) {
        renderLayers.add(renderLayer);
        return this;
    }

    public GeoArmorRenderer<T> withScale(float scale) {
        return withScale(scale, scale);
    }

    public GeoArmorRenderer<T> withScale(float scaleWidth, float scaleHeight) {
        this.scaleWidth = scaleWidth;
        this.scaleHeight = scaleHeight;
        return this;
    }

    public GeoBone getHeadBone() {
        return getGeoModel().getBone("armorHead").orElse(null);
    }

    public GeoBone getBodyBone() {
        return getGeoModel().getBone("armorBody").orElse(null);
    }

    public GeoBone getRightArmBone() {
        return getGeoModel().getBone("armorRightArm").orElse(null);
    }

    public GeoBone getLeftArmBone() {
        return getGeoModel().getBone("armorLeftArm").orElse(null);
    }

    public GeoBone getRightLegBone() {
        return getGeoModel().getBone("armorRightLeg").orElse(null);
    }

    public GeoBone getLeftLegBone() {
        return getGeoModel().getBone("armorLeftLeg").orElse(null);
    }

    public GeoBone getRightBootBone() {
        return getGeoModel().getBone("armorRightBoot").orElse(null);
    }

    public GeoBone getLeftBootBone() {
        return getGeoModel().getBone("armorLeftBoot").orElse(null);
    }

    /** Sets up the next render: who wears what in which slot, the model's armor bones and their visibility. */
    @SuppressWarnings("unchecked")
    public void prepForRender(Entity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> baseModel) {
        if (entity == null || slot == null || baseModel == null) {
            return;
        }
        this.baseModel = baseModel;
        this.currentEntity = entity;
        this.currentStack = stack;
        this.animatable = (T) stack.m_41720_();
        this.currentSlot = slot;
        grabRelevantBones(getGeoModel().getBakedModel(getGeoModel().getModelResource(animatable)));
        applyBoneVisibilityBySlot(slot);
    }

    protected void grabRelevantBones(BakedGeoModel bakedModel) {
        if (lastModel == bakedModel) {
            return;
        }
        lastModel = bakedModel;
        head = getHeadBone();
        body = getBodyBone();
        rightArm = getRightArmBone();
        leftArm = getLeftArmBone();
        rightLeg = getRightLegBone();
        leftLeg = getLeftLegBone();
        rightBoot = getRightBootBone();
        leftBoot = getLeftBootBone();
    }

    protected void applyBoneVisibilityBySlot(EquipmentSlot currentSlot) {
        setAllBonesVisible(false);
        switch (currentSlot) {
            case HEAD -> setBoneVisible(head, true);
            case CHEST -> {
                setBoneVisible(body, true);
                setBoneVisible(rightArm, true);
                setBoneVisible(leftArm, true);
            }
            case LEGS -> {
                setBoneVisible(rightLeg, true);
                setBoneVisible(leftLeg, true);
            }
            case FEET -> {
                setBoneVisible(rightBoot, true);
                setBoneVisible(leftBoot, true);
            }
            default -> {
            }
        }
    }

    public void setAllBonesVisible(boolean visible) {
        setBoneVisible(head, visible);
        setBoneVisible(body, visible);
        setBoneVisible(rightArm, visible);
        setBoneVisible(leftArm, visible);
        setBoneVisible(rightLeg, visible);
        setBoneVisible(leftLeg, visible);
        setBoneVisible(rightBoot, visible);
        setBoneVisible(leftBoot, visible);
    }

    protected void setBoneVisible(GeoBone bone, boolean visible) {
        if (bone != null) {
            bone.setHidden(!visible);
        }
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, float red,
                        float green, float blue, float alpha) {
        if (animatable == null) {
            return;
        }
        BakedGeoModel bakedModel = getGeoModel().getBakedModel(getGeoModel().getModelResource(animatable));
        RenderType renderType = getRenderType(animatable, getTextureLocation(animatable), null, 0);
        poseStack.m_85836_();
        // Render layers and the render calls get a null buffer source and a partial tick of 0 in
        // this stub, unlike GeckoLib, which uses the client's buffer source and frame time here.
        preRender(poseStack, animatable, bakedModel, null, buffer, false, 0, packedLight, packedOverlay, red, green, blue, alpha);
        actuallyRender(poseStack, animatable, bakedModel, renderType, null, buffer, false, 0, packedLight, packedOverlay,
                red, green, blue, alpha);
        postRender(poseStack, animatable, bakedModel, null, buffer, false, 0, packedLight, packedOverlay, red, green, blue, alpha);
        poseStack.m_85849_();
    }

    @Override
    public void preRender(PoseStack poseStack, T animatable, BakedGeoModel model, MultiBufferSource bufferSource,
                          VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay,
                          float red, float green, float blue, float alpha) {
        // This stub only scales here; GeckoLib's armor renderer also copies the worn humanoid
        // model's part rotations and positions onto the armor bones at this step, so here the
        // bones do not follow the wearer's limbs.
        poseStack.m_85841_(scaleWidth, scaleHeight, scaleWidth);
    }

    @Override
    public void postRender(PoseStack poseStack, T animatable, BakedGeoModel model, MultiBufferSource bufferSource,
                           VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
                           int packedOverlay, float red, float green, float blue, float alpha) {
        if (isReRender) {
            return;
        }
        RenderType renderType = getRenderType(animatable, getTextureLocation(animatable), bufferSource, partialTick);
        for (GeoRenderLayer<T> layer : renderLayers) {
            layer.render(poseStack, animatable, model, renderType, bufferSource, buffer, partialTick, packedLight,
                    packedOverlay);
        }
    }
}
