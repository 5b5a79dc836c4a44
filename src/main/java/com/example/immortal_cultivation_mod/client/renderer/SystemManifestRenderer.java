/*
 * Draws the system manifest entity as a single textured panel, but only when the client-side
 * cultivation level maps to realm index 5 or higher. The render method raises the pose by 0.9 and
 * applies a rotation read from the Minecraft client, then a 180-degree turn. It scales the unit
 * square to 2.3 by 1.45 and emits four vertices cut from a sub-rectangle of the window atlas.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.entity.SystemManifestEntity;
import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

public class SystemManifestRenderer extends EntityRenderer<SystemManifestEntity> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("immortal_cultivation_mod", "textures/gui/system_windows.png");
    /**
     * Pixel coordinates are divided by the 1254-pixel atlas size, selecting the region x 14 to 368
     * and y 31 to 254, i.e. 354 by 223 pixels.
     */
    private static final float ATLAS = 1254.0f;
    private static final float U0=14/ATLAS, V0=31/ATLAS, U1=368/ATLAS, V1=254/ATLAS;

    public SystemManifestRenderer(EntityRendererProvider.Context context) { super(context); }

    @Override
    public void m_7392_(SystemManifestEntity entity, float yaw, float partial, PoseStack pose, MultiBufferSource buffer, int light) {
        // The super call also sits inside this check, so below realm index 5 nothing is drawn for
        // the entity.
        if (CultivationLevels.getRealmIndex(ClientData.cultivationData.cultivationLevel()) >= 5) {
        // The 2.3 : 1.45 scale (≈ 1.586) matches the 354 : 223 texture region (≈ 1.587), so the
        // image is not stretched.
        pose.m_85836_(); pose.m_85837_(0,0.9,0); pose.m_252781_(Minecraft.m_91087_().f_91063_.m_109153_().m_253121_()); pose.m_252781_(Axis.f_252436_.m_252977_(180)); pose.m_85841_(2.3f,1.45f,1f);
        Matrix4f m=pose.m_85850_().m_252922_(); VertexConsumer vc=buffer.m_6299_(RenderType.m_110473_(TEXTURE));
        // Local x -0.5 takes U1 and +0.5 takes U0, so the texture runs opposite to local x.
        vertex(vc,m,-.5f,-.5f,U1,V1); vertex(vc,m,.5f,-.5f,U0,V1); vertex(vc,m,.5f,.5f,U0,V0); vertex(vc,m,-.5f,.5f,U1,V0);
        pose.m_85849_(); super.m_7392_(entity,yaw,partial,pose,buffer,light); }
    }
    /**
     * Colour is white at alpha 232 of 255, so the panel is slightly translucent and keeps the
     * texture's own colours.
     */
    private static void vertex(VertexConsumer b, Matrix4f m, float x, float y, float u, float v) { VertexCompat.normal(VertexCompat.vertex(b,m,x,y,0).m_6122_(255,255,255,232).m_7421_(u,v).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880),0,1,0).m_5752_(); }
    @Override public ResourceLocation m_5478_(SystemManifestEntity entity) { return TEXTURE; }
}
