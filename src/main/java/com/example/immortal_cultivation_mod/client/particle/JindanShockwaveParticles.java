/*
 * Ring-shaped shockwave particles that stay in place and draw two opposite-facing quads per frame.
 * A shared base passes intensity through Mth.m_14036_ with MIN_INTENSITY and MAX_INTENSITY, and
 * turns a normal into an orientation. It also fixes f_107225_, zeroes all motion and re-picks the
 * sprite each step. The two subclasses differ only in how render derives f_107663_ and f_107230_
 * from an eased progress. The sonic provider reads the three speed arguments as a direction whose
 * length is the intensity; the smash provider reads xSpeed as intensity and always faces up.
 */
package com.example.immortal_cultivation_mod.client.particle;

import com.example.immortal_cultivation_mod.forgecompat.RenderTextureSheetParticle;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Sprite-textured, double-sided shockwave ring particles. */
public final class JindanShockwaveParticles {
    private static final float MIN_INTENSITY = 0.75f; private static final float MAX_INTENSITY = 2.25f;
    private JindanShockwaveParticles(){}
    /**
     * Near-zero input falls back to +Z, so a zero speed never reaches normalize() as a zero-length
     * vector.
     */
    private static Vector3f normal(double x,double y,double z){ Vector3f v=new Vector3f((float)x,(float)y,(float)z); if(v.lengthSquared()<1.0e-5f) v.set(0,0,1); return v; }
    /**
     * For example, (0, 3, 4) gives 5.
     */
    private static float magnitude(double x,double y,double z){ return (float)Math.sqrt(x*x+y*y+z*z); }

    private abstract static class ShockwaveParticle extends RenderTextureSheetParticle {
        protected final SpriteSet sprites; protected final Quaternionf orientation; protected final float intensity;
        /**
         * orientation turns +Z onto the normal; normalize() changes the passed vector in place,
         * which is fine because each caller passes a fresh vector.
         */
        protected ShockwaveParticle(ClientLevel level,double x,double y,double z,SpriteSet sprites,Vector3f normal,float intensity,int life){ super(level,x,y,z); this.sprites=sprites; this.intensity=Mth.m_14036_(intensity,MIN_INTENSITY,MAX_INTENSITY); orientation=new Quaternionf().rotationTo(new Vector3f(0,0,1),normal.normalize()); f_107225_=life; f_107219_=false; f_107226_=0; f_107215_=0; f_107216_=0; f_107217_=0; f_107227_=f_107228_=f_107229_=f_107230_=1; m_108339_(sprites); }
        /**
         * Copying the current position into the previous one without adding motion keeps the ring
         * fixed. The compare uses f_107224_ before its increment, then calls either m_107274_ or
         * the sprite refresh.
         */
        @Override public void m_5989_(){ f_107209_=f_107212_; f_107210_=f_107213_; f_107211_=f_107214_; if(f_107224_++>=f_107225_) m_107274_(); else m_108339_(sprites); }
        /**
         * partialTick lets progress move smoothly between steps.
         */
        protected float progress(float partialTick){ return Mth.m_14036_((f_107224_+partialTick)/(float)f_107225_,0,1); }
        /**
         * Front-loads growth: t of 0.5 gives 1 - 0.125 = 0.875.
         */
        protected static float easeOutCubic(float t){ float inv=1-t; return 1-inv*inv*inv; }
        /**
         * The second quad is the first turned half a turn about Y, so the ring is also visible
         * from behind.
         */
        protected void renderDoubleSided(VertexConsumer buffer,Camera camera,float partialTick){ renderRotatedQuad(buffer,camera,orientation,partialTick); renderRotatedQuad(buffer,camera,new Quaternionf(orientation).rotateY(3.1415927F),partialTick); }
        @Override protected int m_6355_(float partialTick){ return 0xF000F0; }
        @Override public ParticleRenderType m_7556_(){ return ParticleRenderType.f_107431_; }
    }

    private static final class SonicRingParticle extends ShockwaveParticle {
        private SonicRingParticle(ClientLevel level,double x,double y,double z,double nx,double ny,double nz,SpriteSet sprites){ super(level,x,y,z,sprites,normal(nx,ny,nz),magnitude(nx,ny,nz),14); f_107663_=0.42f+intensity*0.16f; }
        /**
         * At intensity 1 the f_107663_ bounds are 0.58 and 3.9. f_107230_ stays 0.92 until t
         * passes 0.42, then fades: at t 0.7 it is 0.92×0.3/0.58 ≈ 0.48.
         */
        @Override public void m_5744_(VertexConsumer buffer,Camera camera,float partialTick){ float t=progress(partialTick); f_107663_=Mth.m_14179_(easeOutCubic(t),0.42f+intensity*0.16f,2.75f+intensity*1.15f); f_107230_=0.92f*Mth.m_14036_((1-t)/0.58f,0,1); renderDoubleSided(buffer,camera,partialTick); }
    }

    private static final class SmashRingParticle extends ShockwaveParticle {
        /**
         * Normal is fixed at +Y, and Math.abs makes a negative intensity positive before the base
         * class handles it.
         */
        private SmashRingParticle(ClientLevel level,double x,double y,double z,double intensity,SpriteSet sprites){ super(level,x,y,z,sprites,new Vector3f(0,1,0),(float)Math.abs(intensity),22); f_107663_=0.65f; }
        /**
         * At intensity 1, max is 8.15. The 0.68 divisor starts the fade earlier than the sonic
         * ring: at t 0.5, f_107230_ ≈ 0.92×0.735 ≈ 0.68.
         */
        @Override public void m_5744_(VertexConsumer buffer,Camera camera,float partialTick){ float t=progress(partialTick), max=5.5f+intensity*2.65f; f_107663_=Mth.m_14179_(easeOutCubic(t),0.55f,max); f_107230_=0.92f*Mth.m_14036_((1-t)/0.68f,0,1); renderDoubleSided(buffer,camera,partialTick); }
    }

    /**
     * All three speeds become the normal, and their length becomes the intensity.
     */
    public static final class SonicRingProvider implements ParticleProvider<SimpleParticleType> { private final SpriteSet sprites; public SonicRingProvider(SpriteSet sprites){this.sprites=sprites;} @Override public Particle m_6966_(SimpleParticleType type,ClientLevel level,double x,double y,double z,double xSpeed,double ySpeed,double zSpeed){ return new SonicRingParticle(level,x,y,z,xSpeed,ySpeed,zSpeed,sprites);} }
    /**
     * ySpeed and zSpeed are ignored.
     */
    public static final class SmashRingProvider implements ParticleProvider<SimpleParticleType> { private final SpriteSet sprites; public SmashRingProvider(SpriteSet sprites){this.sprites=sprites;} @Override public Particle m_6966_(SimpleParticleType type,ClientLevel level,double x,double y,double z,double xSpeed,double ySpeed,double zSpeed){ return new SmashRingParticle(level,x,y,z,xSpeed,sprites);} }
}
