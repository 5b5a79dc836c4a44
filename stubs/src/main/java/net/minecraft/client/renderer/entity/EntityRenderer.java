// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.EntityRenderer (not the real class).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher f_114476_;
    private final Font font;
    protected float f_114477_;
    protected float f_114478_ = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_114476_ = context.m_174022_();
        this.font = context.m_174028_();
    }

    /**
     * Tests only the inflated bounding box, and a null frustum counts as visible; the real
     * renderer first applies the entity's own distance rule and its no-culling flag.
     */
    public boolean m_5523_(T entity, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
        AABB box = entity.m_20191_().m_82400_(0.5D);
        return frustum == null || frustum.m_113029_(box);
    }

    public Vec3 m_7860_(T entity, float partialTick) {
        return Vec3.f_82478_;
    }

    /**
     * No Forge name-tag event is posted here, unlike the Forge-patched renderer.
     */
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers,
            int packedLight) {
        if (m_6512_(entity)) {
            m_7649_(entity, entity.m_5446_(), poseStack, buffers, packedLight);
        }
    }

    protected boolean m_6512_(T entity) {
        return entity.m_8077_();
    }

    public abstract ResourceLocation m_5478_(T entity);

    public Font m_114481_() {
        return font;
    }

    /**
     * Draws nothing, where the real renderer draws the name above the entity.
     */
    protected void m_7649_(T entity, Component name, PoseStack poseStack, MultiBufferSource buffers,
            int packedLight) {
    }

    protected int m_6086_(T entity, net.minecraft.core.BlockPos pos) {
        return entity.m_6060_() ? 15 : entity.m_9236_().m_45517_(net.minecraft.world.level.LightLayer.BLOCK, pos);
    }
}
