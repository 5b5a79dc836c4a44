// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.GameRenderer (not the real class).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class GameRenderer {
    private static final Map<String, ShaderInstance> SHADERS = new HashMap<>();
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture(this, null);
    private PostChain postEffect;
    /**
     * Fixed here; the game sets it each tick from the render distance option, in chunks, times 16.
     */
    private float renderDistance = 192.0F;

    public GameRenderer(Minecraft minecraft, ItemInHandRenderer itemInHandRenderer, ResourceManager resourceManager,
            RenderBuffers renderBuffers) {
        this.minecraft = minecraft;
    }

    private static ShaderInstance shader(String name) {
        // Made here on first use, all with one vertex format; the game loads each shader from
        // resources with its own format.
        return SHADERS.computeIfAbsent(name, n -> new ShaderInstance(n, DefaultVertexFormat.f_85812_));
    }

    public static ShaderInstance m_172808_() {
        return shader("position");
    }

    public static ShaderInstance m_172811_() {
        return shader("position_color");
    }

    public static ShaderInstance m_172817_() {
        return shader("position_tex");
    }

    public static ShaderInstance m_172820_() {
        return shader("position_tex_color");
    }

    public static ShaderInstance m_172835_() {
        return shader("particle");
    }

    public static ShaderInstance m_234223_() {
        return shader("rendertype_entity_translucent_emissive");
    }

    public static ShaderInstance m_172829_() {
        return shader("rendertype_entity_translucent");
    }

    public static ShaderInstance m_172757_() {
        return shader("rendertype_lines");
    }

    public Camera m_109153_() {
        return mainCamera;
    }

    public LightTexture m_109154_() {
        return lightTexture;
    }

    public PostChain m_109149_() {
        return postEffect;
    }

    public void m_109086_() {
        if (postEffect != null) {
            postEffect.close();
        }
        postEffect = null;
    }

    public void m_109128_(ResourceLocation location) {
        m_109086_();
        postEffect = new PostChain(location);
    }

    public float m_109152_() {
        return renderDistance;
    }

    public Minecraft m_172797_() {
        return minecraft;
    }

    /**
     * pick: what the crosshair is on, seen from the camera entity: the block looked at within the player's
     * block reach, unless a pickable entity within the entity reach is nearer.
     */
    public void m_109087_(float partialTick) {
        net.minecraft.world.entity.Entity camera = minecraft.m_91288_();
        if (camera == null || minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }
        double blockReach = minecraft.f_91074_.getBlockReach();
        double entityReach = minecraft.f_91074_.getEntityReach();
        net.minecraft.world.phys.HitResult hit = camera.m_19907_(Math.max(blockReach, entityReach), partialTick, false);
        net.minecraft.world.phys.Vec3 eye = camera.m_20299_(partialTick);
        net.minecraft.world.phys.Vec3 view = camera.m_20252_(1.0F);
        double hitDistanceSqr = hit.m_82450_().m_82557_(eye);
        if (hit.m_6662_() != net.minecraft.world.phys.HitResult.Type.MISS && hitDistanceSqr > blockReach * blockReach) {
            hit = net.minecraft.world.phys.BlockHitResult.m_82426_(hit.m_82450_(),
                    net.minecraft.core.Direction.m_122366_(view.f_82479_, view.f_82480_, view.f_82481_),
                    net.minecraft.core.BlockPos.m_274446_(hit.m_82450_()));
        }
        net.minecraft.world.phys.Vec3 reach = view.m_82490_(entityReach);
        net.minecraft.world.phys.EntityHitResult entityHit = net.minecraft.world.entity.projectile.ProjectileUtil.m_37287_(camera, eye,
                eye.m_82549_(reach), camera.m_20191_().m_82369_(reach).m_82400_(1.0D),
                entity -> !entity.m_5833_() && entity.m_6087_(), entityReach * entityReach);
        if (entityHit != null && eye.m_82557_(entityHit.m_82450_()) < hitDistanceSqr) {
            hit = entityHit;
        }
        // Only the hit is stored here; the game also records a picked living entity or item frame
        // as the crosshair's entity.
        minecraft.f_91077_ = hit;
    }

    /** render: one frame, the level (when there is one to see) and then the HUD; drawing itself does nothing. */
    public void m_109093_(float partialTick, long nanoTime, boolean renderLevel) {
        // The game's render also draws screens, overlays and post effects; here only the level and
        // HUD are drawn.
        if (renderLevel && minecraft.f_91073_ != null && minecraft.m_91288_() != null) {
            m_109089_(partialTick, nanoTime, new com.mojang.blaze3d.vertex.PoseStack());
            if (minecraft.f_91074_ != null && !minecraft.f_91066_.f_92062_) {
                net.minecraft.client.gui.GuiGraphics graphics =
                        new net.minecraft.client.gui.GuiGraphics(minecraft, minecraft.m_91269_().m_110104_());
                minecraft.f_91065_.m_280421_(graphics, partialTick);
                graphics.m_280262_();
            }
        }
    }

    /** getFov: the options' field of view times the player's modifier, then Forge's ComputeFov. */
    private double m_109141_(Camera camera, float partialTick, boolean useFovSetting) {
        double fov = 70.0D;
        if (useFovSetting) {
            fov = minecraft.f_91066_.m_231837_().m_231551_().intValue();
            if (camera.m_90592_() instanceof net.minecraft.client.player.AbstractClientPlayer player) {
                // The game eases toward the player's modifier across ticks and also narrows the
                // view in water, lava and when dying; this stub applies the modifier at once.
                fov *= player.m_108565_();
            }
        }
        net.minecraftforge.client.event.ViewportEvent.ComputeFov event =
                new net.minecraftforge.client.event.ViewportEvent.ComputeFov(this, camera, partialTick, fov, useFovSetting);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event);
        return event.getFOV();
    }

    /**
     * renderLevel: the crosshair's pick, the camera and its angles (Forge's ComputeCameraAngles), the projection,
     * then the level's stages with Forge's RenderLevelStageEvent (entities between the block stages), then the hands.
     */
    public void m_109089_(float partialTick, long nanoTime, com.mojang.blaze3d.vertex.PoseStack poseStack) {
        m_109087_(partialTick);
        net.minecraft.world.entity.Entity cameraEntity = minecraft.m_91288_();
        boolean detached = !minecraft.f_91066_.m_92176_().m_90612_();
        mainCamera.m_90575_(cameraEntity, detached, partialTick);
        net.minecraftforge.client.event.ViewportEvent.ComputeCameraAngles angles =
                new net.minecraftforge.client.event.ViewportEvent.ComputeCameraAngles(this, mainCamera, partialTick,
                        mainCamera.m_90590_(), mainCamera.m_90589_(), 0.0F);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(angles);
        mainCamera.setAnglesInternal(angles.getYaw(), angles.getPitch());
        poseStack.m_252781_(new org.joml.Quaternionf().rotationZ(angles.getRoll() * ((float) Math.PI / 180F)));
        poseStack.m_252781_(new org.joml.Quaternionf().rotationX(mainCamera.m_90589_() * ((float) Math.PI / 180F)));
        poseStack.m_252781_(new org.joml.Quaternionf().rotationY((mainCamera.m_90590_() + 180.0F) * ((float) Math.PI / 180F)));

        double fov = m_109141_(mainCamera, partialTick, true);
        com.mojang.blaze3d.platform.Window window = minecraft.m_91268_();
        org.joml.Matrix4f projection = new org.joml.Matrix4f().setPerspective((float) Math.toRadians(fov),
                (float) window.m_85443_() / (float) Math.max(1, window.m_85444_()), 0.05F, renderDistance * 4.0F);
        net.minecraft.world.phys.Vec3 cam = mainCamera.m_90583_();
        net.minecraft.client.renderer.culling.Frustum frustum =
                new net.minecraft.client.renderer.culling.Frustum(poseStack.m_85850_().m_252922_(), projection);
        frustum.m_113002_(cam.f_82479_, cam.f_82480_, cam.f_82481_);

        LevelRenderer levelRenderer = minecraft.f_91060_;
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        // Only entities are drawn here, before the after-entities event; the game also draws sky,
        // terrain, particles and weather between stage events.
        for (net.minecraftforge.client.event.RenderLevelStageEvent.Stage stage
                : net.minecraftforge.client.event.RenderLevelStageEvent.Stage.values()) {
            if (stage == net.minecraftforge.client.event.RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                renderEntities(cameraEntity, detached, frustum, partialTick, poseStack, buffers);
            }
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.RenderLevelStageEvent(
                    stage, levelRenderer, poseStack, projection, levelRenderer.ticks(), partialTick, mainCamera, frustum));
        }
        buffers.m_109911_();

        if (!detached && minecraft.f_91074_ != null && cameraEntity == minecraft.f_91074_) {
            // The game also hides the hands while the GUI is hidden, while sleeping and in
            // spectator mode, and gives them their own projection.
            minecraft.m_91292_().m_109314_(partialTick, new com.mojang.blaze3d.vertex.PoseStack(), buffers,
                    minecraft.f_91074_, LightTexture.f_173040_);
            buffers.m_109911_();
        }
    }

    // The client level's entities in view, relative to the camera (the camera's own entity only when detached).
    private void renderEntities(net.minecraft.world.entity.Entity cameraEntity, boolean detached,
            net.minecraft.client.renderer.culling.Frustum frustum, float partialTick,
            com.mojang.blaze3d.vertex.PoseStack poseStack, MultiBufferSource buffers) {
        net.minecraft.client.renderer.entity.EntityRenderDispatcher dispatcher = minecraft.m_91290_();
        net.minecraft.world.phys.Vec3 cam = mainCamera.m_90583_();
        for (net.minecraft.world.entity.Entity entity : minecraft.f_91073_.m_104735_()) {
            if (entity == cameraEntity && !detached || entity.m_213877_()) {
                continue;
            }
            net.minecraft.client.renderer.entity.EntityRenderer<? super net.minecraft.world.entity.Entity> renderer =
                    dispatcher.m_114382_(entity);
            if (renderer == null || !renderer.m_5523_(entity, frustum, cam.f_82479_, cam.f_82480_, cam.f_82481_)) {
                continue;
            }
            net.minecraft.world.phys.Vec3 at = entity.m_20318_(partialTick);
            // One fixed packed light for every entity here; the game uses each entity's light at
            // its position.
            dispatcher.m_114384_(entity, at.f_82479_ - cam.f_82479_, at.f_82480_ - cam.f_82480_, at.f_82481_ - cam.f_82481_,
                    entity.m_5675_(partialTick), partialTick, poseStack, buffers, LightTexture.f_173040_);
        }
    }
}
