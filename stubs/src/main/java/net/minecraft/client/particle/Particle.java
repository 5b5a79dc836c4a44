// Stand-in for Minecraft 1.20.1's net.minecraft.client.particle.Particle (not the real class).
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.Optional;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleGroup;

import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A particle moves by its speed, slows by friction, falls by gravity and ages each tick until its lifetime. */
public abstract class Particle {
    private static final AABB INITIAL_AABB = new AABB(0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D);
    protected final ClientLevel f_107208_;
    protected double f_107209_;
    protected double f_107210_;
    protected double f_107211_;
    protected double f_107212_;
    protected double f_107213_;
    protected double f_107214_;
    protected double f_107215_;
    protected double f_107216_;
    protected double f_107217_;
    private AABB bb = INITIAL_AABB;
    protected boolean f_107218_;
    protected boolean f_107219_ = true;
    protected boolean f_107220_;
    protected float f_107221_ = 0.6F;
    protected float f_107222_ = 1.8F;
    protected final RandomSource f_107223_ = RandomSource.m_216327_();
    protected int f_107224_;
    protected int f_107225_;
    protected float f_107226_;
    protected float f_107227_ = 1.0F;
    protected float f_107228_ = 1.0F;
    protected float f_107229_ = 1.0F;
    protected float f_107230_ = 1.0F;
    protected float f_107231_;
    protected float f_107204_;
    protected float f_172258_ = 0.98F;
    protected boolean f_172259_;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.f_107208_ = level;
        m_107250_(0.2F, 0.2F);
        m_107264_(x, y, z);
        this.f_107209_ = x;
        this.f_107210_ = y;
        this.f_107211_ = z;
        this.f_107225_ = (int) (4.0F / (f_107223_.m_188501_() * 0.9F + 0.1F));
    }

    public Particle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
        this(level, x, y, z);
        this.f_107215_ = xSpeed + (Math.random() * 2.0D - 1.0D) * 0.4D;
        this.f_107216_ = ySpeed + (Math.random() * 2.0D - 1.0D) * 0.4D;
        this.f_107217_ = zSpeed + (Math.random() * 2.0D - 1.0D) * 0.4D;
        double speed = (Math.random() + Math.random() + 1.0D) * 0.15D;
        double length = Math.sqrt(f_107215_ * f_107215_ + f_107216_ * f_107216_ + f_107217_ * f_107217_);
        if (length > 0.0D) {
            this.f_107215_ = f_107215_ / length * speed * 0.4D;
            this.f_107216_ = f_107216_ / length * speed * 0.4D + 0.1D;
            this.f_107217_ = f_107217_ / length * speed * 0.4D;
        }
    }

    public Particle m_107268_(float multiplier) {
        this.f_107215_ *= multiplier;
        this.f_107216_ = (f_107216_ - 0.1D) * multiplier + 0.1D;
        this.f_107217_ *= multiplier;
        return this;
    }

    public void m_172260_(double xd, double yd, double zd) {
        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;
    }

    public Particle m_6569_(float scale) {
        m_107250_(0.2F * scale, 0.2F * scale);
        return this;
    }

    public void m_107253_(float red, float green, float blue) {
        this.f_107227_ = red;
        this.f_107228_ = green;
        this.f_107229_ = blue;
    }

    protected void m_107271_(float alpha) {
        this.f_107230_ = alpha;
    }

    public void m_107257_(int lifetime) {
        this.f_107225_ = lifetime;
    }

    public int m_107273_() {
        return f_107225_;
    }

    public void m_5989_() {
        this.f_107209_ = f_107212_;
        this.f_107210_ = f_107213_;
        this.f_107211_ = f_107214_;
        if (f_107224_++ >= f_107225_) {
            m_107274_();
            return;
        }
        this.f_107216_ -= 0.04D * f_107226_;
        m_6257_(f_107215_, f_107216_, f_107217_);
        if (f_172259_ && f_107213_ == f_107210_) {
            this.f_107215_ *= 1.1D;
            this.f_107217_ *= 1.1D;
        }
        this.f_107215_ *= f_172258_;
        this.f_107216_ *= f_172258_;
        this.f_107217_ *= f_172258_;
        if (f_107218_) {
            this.f_107215_ *= 0.7F;
            this.f_107217_ *= 0.7F;
        }
    }

    public abstract void m_5744_(VertexConsumer consumer, Camera camera, float partialTick);

    public abstract ParticleRenderType m_7556_();

    @Override
    public String toString() {
        return getClass().getSimpleName() + ", Pos (" + f_107212_ + "," + f_107213_ + "," + f_107214_ + "), RGBA ("
                + f_107227_ + "," + f_107228_ + "," + f_107229_ + "," + f_107230_ + "), Age " + f_107224_;
    }

    public void m_107274_() {
        this.f_107220_ = true;
    }

    protected void m_107250_(float width, float height) {
        if (width != f_107221_ || height != f_107222_) {
            this.f_107221_ = width;
            this.f_107222_ = height;
            AABB box = m_107277_();
            double minX = (box.f_82288_ + box.f_82291_ - width) / 2.0D;
            double minZ = (box.f_82290_ + box.f_82293_ - width) / 2.0D;
            m_107259_(new AABB(minX, box.f_82289_, minZ, minX + width, box.f_82289_ + height, minZ + width));
        }
    }

    public void m_107264_(double x, double y, double z) {
        this.f_107212_ = x;
        this.f_107213_ = y;
        this.f_107214_ = z;
        float halfWidth = f_107221_ / 2.0F;
        m_107259_(new AABB(x - halfWidth, y, z - halfWidth, x + halfWidth, y + f_107222_, z + halfWidth));
    }

    /**
     * Unlike Minecraft, this stub shifts the box with no collision against the level, whatever
     * f_107219_ holds, and always clears f_107218_ afterwards.
     */
    public void m_6257_(double dx, double dy, double dz) {
        if (dx != 0.0D || dy != 0.0D || dz != 0.0D) {
            m_107259_(m_107277_().m_82386_(dx, dy, dz));
            m_107275_();
        }
        this.f_107218_ = false;
    }

    protected void m_107275_() {
        AABB box = m_107277_();
        this.f_107212_ = (box.f_82288_ + box.f_82291_) / 2.0D;
        this.f_107213_ = box.f_82289_;
        this.f_107214_ = (box.f_82290_ + box.f_82293_) / 2.0D;
    }

    /**
     * A fixed value, unlike Minecraft, which reads the level's light at the particle's block.
     */
    protected int m_6355_(float partialTick) {
        return 15728880;
    }

    public boolean m_107276_() {
        return !f_107220_;
    }

    public AABB m_107277_() {
        return bb;
    }

    public void m_107259_(AABB box) {
        this.bb = box;
    }

    public Optional<ParticleGroup> m_142654_() {
        return Optional.empty();
    }

    public Vec3 getPos() {
        return new Vec3(f_107212_, f_107213_, f_107214_);
    }

    public boolean shouldCull() {
        return true;
    }
}
