// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.EntityRenderDispatcher (not the real class).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import org.joml.Quaternionf;

/** Keeps the renderer per entity type (filled from Forge's renderer registration) and the camera. */
public class EntityRenderDispatcher {
    private Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private Map<String, EntityRenderer<? extends Player>> playerRenderers = new HashMap<>();
    public final TextureManager f_114355_;
    public Camera f_114358_;
    private Quaternionf cameraOrientation = new Quaternionf();
    public Entity f_114359_;
    public final Options f_114360_;
    private final Font font;
    private final EntityModelSet entityModels;
    private boolean shouldRenderShadow = true;

    public EntityRenderDispatcher(Minecraft minecraft, TextureManager textureManager, Font font, Options options,
            EntityModelSet entityModels) {
        this.f_114355_ = textureManager;
        this.font = font;
        this.f_114360_ = options;
        this.entityModels = entityModels;
    }

    public void setRenderers(Map<EntityType<?>, EntityRenderer<?>> renderers,
            Map<String, EntityRenderer<? extends Player>> playerRenderers) {
        this.renderers = renderers;
        this.playerRenderers = playerRenderers;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        if (entity instanceof net.minecraft.client.player.AbstractClientPlayer player) {
            EntityRenderer<? extends Player> renderer = playerRenderers.get(player.m_108564_());
            return (EntityRenderer<? super T>) (renderer != null ? renderer : playerRenderers.get("default"));
        }
        return (EntityRenderer<? super T>) renderers.get(entity.m_6095_());
    }

    public Map<String, EntityRenderer<? extends Player>> getSkinMap() {
        return playerRenderers;
    }

    /**
     * The level argument is ignored here, while the real dispatcher keeps it.
     */
    public void m_114408_(net.minecraft.world.level.Level level, Camera camera, Entity crosshairPick) {
        this.f_114358_ = camera;
        this.f_114359_ = crosshairPick;
        this.cameraOrientation = camera.m_253121_();
    }

    public Quaternionf m_253208_() {
        return cameraOrientation;
    }

    /**
     * Unlike the real dispatcher, this applies no render offset and draws no shadow or hitboxes,
     * and an entity with no renderer is simply skipped.
     */
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float rotationYaw,
            float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        if (renderer == null) {
            return;
        }
        poseStack.m_85836_();
        poseStack.m_85837_(x, y, z);
        renderer.m_7392_(entity, rotationYaw, partialTick, poseStack, buffers, packedLight);
        if (entity.m_6060_()) {
            m_114453_(poseStack, buffers, entity);
        }
        poseStack.m_85849_();
    }

    /**
     * Draws nothing, where the real dispatcher draws fire on a burning entity.
     */
    private void m_114453_(PoseStack poseStack, MultiBufferSource buffers, Entity entity) {
    }

    /**
     * Gives 0 while no camera is set, where the real dispatcher reads the camera position with no
     * such check.
     */
    public double m_114471_(double x, double y, double z) {
        return f_114358_ == null ? 0.0D : f_114358_.m_90583_().m_82531_(x, y, z);
    }

    public double m_114378_(Entity entity) {
        return f_114358_ == null ? 0.0D : f_114358_.m_90583_().m_82557_(entity.m_20182_());
    }

    /**
     * The flag is stored but nothing here reads it; the real dispatcher skips shadows while it is
     * false.
     */
    public void m_114468_(boolean shouldRender) {
        this.shouldRenderShadow = shouldRender;
    }

    public Font m_114486_() {
        return font;
    }
}
