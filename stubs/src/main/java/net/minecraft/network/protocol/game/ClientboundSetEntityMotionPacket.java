// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket (not the real class).
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** An entity's motion sent to the client. */
public class ClientboundSetEntityMotionPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final double xa;
    private final double ya;
    private final double za;

    public ClientboundSetEntityMotionPacket(Entity entity) {
        this(entity.m_19879_(), entity.m_20184_());
    }

    public ClientboundSetEntityMotionPacket(int id, Vec3 motion) {
        this.id = id;
        // The motion is kept as unclamped doubles, unlike Minecraft, which clamps each part to
        // ±3.9 and sends it times 8000 as a short.
        this.xa = motion.f_82479_;
        this.ya = motion.f_82480_;
        this.za = motion.f_82481_;
    }

    /** getId */
    public int m_133192_() {
        return id;
    }

    /** getXa */
    public double m_133195_() {
        return xa;
    }

    /** getYa */
    public double m_133196_() {
        return ya;
    }

    /** getZa */
    public double m_133197_() {
        return za;
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130130_(id);
        buf.writeDouble(xa);
        buf.writeDouble(ya);
        buf.writeDouble(za);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
        listener.m_5587_(this);
    }
}
