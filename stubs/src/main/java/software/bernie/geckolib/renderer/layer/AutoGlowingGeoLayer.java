// Stand-in for GeckoLib 4's software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer (not the real class).
package software.bernie.geckolib.renderer.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;

/** Re-renders the model full-bright with the texture's "_glowmask" companion. */
public class AutoGlowingGeoLayer<T extends GeoAnimatable> extends GeoRenderLayer<T> {
    public AutoGlowingGeoLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    protected ResourceLocation getGlowmaskTexture(T animatable) {
        ResourceLocation texture = getRenderer().getTextureLocation(animatable);
        String path = texture.m_135815_();
        int dot = path.lastIndexOf('.');
        String glow = dot < 0 ? path + "_glowmask" : path.substring(0, dot) + "_glowmask" + path.substring(dot);
        return new ResourceLocation(texture.m_135827_(), glow);
    }

    protected RenderType getRenderType(T animatable) {
        // The glow render type is the model's usual one for the _glowmask path, not GeckoLib's
        // emissive type built by AutoGlowingTexture.
        return getGeoModel().getRenderType(animatable, getGlowmaskTexture(animatable));
    }

    @Override
    public void render(PoseStack poseStack, T animatable, BakedGeoModel bakedModel, RenderType renderType,
                       MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight,
                       int packedOverlay) {
        RenderType glowType = getRenderType(animatable);
        VertexConsumer glowBuffer = bufferSource == null || glowType == null ? null : bufferSource.m_6299_(glowType);
        // GeckoLib passes OverlayTexture.NO_OVERLAY here, not the caller's overlay.
        getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glowType, glowBuffer, partialTick,
                0xF00000, packedOverlay, 1, 1, 1, 1);
    }
}
