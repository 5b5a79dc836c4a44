// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.DimensionSpecialEffects (not the real class).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;

public abstract class DimensionSpecialEffects {
    private static final Map<ResourceLocation, DimensionSpecialEffects> EFFECTS = new HashMap<>();
    private static final DimensionSpecialEffects OVERWORLD = new Simple(192.0F, true, SkyType.NORMAL, false, false);

    static {
        EFFECTS.put(new ResourceLocation("overworld"), OVERWORLD);
        EFFECTS.put(new ResourceLocation("the_nether"), new Simple(Float.NaN, true, SkyType.NONE, false, true));
        EFFECTS.put(new ResourceLocation("the_end"), new Simple(Float.NaN, false, SkyType.END, true, false));
    }
    private final float cloudLevel;
    private final boolean hasGround;
    private final SkyType skyType;
    private final boolean forceBrightLightmap;
    private final boolean constantAmbientLight;

    public DimensionSpecialEffects(float cloudLevel, boolean hasGround, SkyType skyType, boolean forceBrightLightmap,
            boolean constantAmbientLight) {
        this.cloudLevel = cloudLevel;
        this.hasGround = hasGround;
        this.skyType = skyType;
        this.forceBrightLightmap = forceBrightLightmap;
        this.constantAmbientLight = constantAmbientLight;
    }

    /** The effects registered for the location (vanilla ones built in, the mod's from Forge's event). */
    public static DimensionSpecialEffects m_108876_(ResourceLocation effectsLocation) {
        return EFFECTS.getOrDefault(effectsLocation, OVERWORLD);
    }

    public static void register(ResourceLocation effectsLocation, DimensionSpecialEffects effects) {
        EFFECTS.put(effectsLocation, effects);
    }

    public abstract Vec3 m_5927_(Vec3 fogColor, float brightness);

    public abstract boolean m_5781_(int x, int y);

    /** Forge's hook: returning true means the effects drew the sky themselves. */
    public boolean renderSky(ClientLevel level, int ticks, float partialTick, PoseStack poseStack, Camera camera,
            Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        return false;
    }

    public float m_108871_() {
        return cloudLevel;
    }

    public boolean m_108882_() {
        return hasGround;
    }

    public SkyType m_108883_() {
        return skyType;
    }

    public boolean m_108884_() {
        return forceBrightLightmap;
    }

    public boolean m_108885_() {
        return constantAmbientLight;
    }

    public enum SkyType {
        NONE,
        NORMAL,
        END
    }

    private static final class Simple extends DimensionSpecialEffects {
        Simple(float cloudLevel, boolean hasGround, SkyType skyType, boolean forceBrightLightmap,
                boolean constantAmbientLight) {
            super(cloudLevel, hasGround, skyType, forceBrightLightmap, constantAmbientLight);
        }

        @Override
        public Vec3 m_5927_(Vec3 fogColor, float brightness) {
            // Every dimension here shares the overworld's fog tint; the game's nether returns the
            // colour unchanged and its end scales it to 0.15.
            return fogColor.m_82542_(brightness * 0.94F + 0.06F, brightness * 0.94F + 0.06F,
                    brightness * 0.91F + 0.09F);
        }

        @Override
        public boolean m_5781_(int x, int y) {
            // False everywhere here; the game's nether effects report fog at every position.
            return false;
        }
    }
}
