// Stand-in for Minecraft 1.20.1's net.minecraft.client.Camera (not the real class).
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Entity entity;
    private Vec3 position = Vec3.f_82478_;
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private boolean detached;

    /** Places the camera at the entity's eyes, as the renderer does each frame. */
    public void m_90575_(Entity entity, boolean detached, float partialTick) {
        this.entity = entity;
        this.detached = detached;
        // Unlike Minecraft, which pulls a detached camera back up to four blocks behind the
        // entity, this stub keeps it at the eyes.
        if (entity != null) {
            m_90572_(entity.m_146908_(), entity.m_146909_());
            this.position = entity.m_20299_(partialTick);
        }
    }

    protected void m_90572_(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ(-yRot * ((float) Math.PI / 180F), xRot * ((float) Math.PI / 180F), 0.0F);
        forwards.set(0.0F, 0.0F, 1.0F).rotate(rotation);
    }

    /** Forge's addition: sets the angles that ViewportEvent.ComputeCameraAngles listeners chose. */
    public void setAnglesInternal(float yaw, float pitch) {
        m_90572_(yaw, pitch);
    }

    public Vec3 m_90583_() {
        return position;
    }

    public BlockPos m_90588_() {
        return BlockPos.m_274446_(position);
    }

    public float m_90589_() {
        return xRot;
    }

    public float m_90590_() {
        return yRot;
    }

    public Quaternionf m_253121_() {
        return rotation;
    }

    public Vector3f m_253058_() {
        return forwards;
    }

    /** The fluid the camera is in, as the camera's entity reports it. */
    public FogType m_167685_() {
        if (entity == null) {
            return FogType.NONE;
        }
        if (entity.m_20077_()) {
            return FogType.LAVA;
        }
        return entity.m_20069_() ? FogType.WATER : FogType.NONE;
    }

    public Entity m_90592_() {
        return entity;
    }

    public boolean m_90594_() {
        return detached;
    }
}
