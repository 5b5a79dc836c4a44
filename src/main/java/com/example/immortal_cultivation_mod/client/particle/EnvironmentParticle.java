/*
 * Client-side ambient particle whose behaviour depends on a Kind fixed at construction. register
 * binds seven ModParticles types to providers that build it with their sprite set and a Kind. The
 * constructor draws a random size and phase and takes the given velocity. m_5989_ then reshapes
 * f_107230_ and f_107663_ from f_107224_/f_107225_, adds a sine sway for LEAF, and adds a small
 * upward push for EMBER, SPIRIT and ASH.
 */
package com.example.immortal_cultivation_mod.client.particle;

import com.example.immortal_cultivation_mod.particle.ModParticles;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;

public final class EnvironmentParticle extends TextureSheetParticle {
    private final Kind kind;
    private final float size;
    private final float phase;

    private EnvironmentParticle(ClientLevel level, double x, double y, double z, double vx, double vy, double vz, SpriteSet sprites, Kind kind) {
        // Zero speeds go to the superclass; vx, vy and vz are written to f_107215_, f_107216_ and
        // f_107217_ below instead.
        super(level, x, y, z, 0, 0, 0);
        this.kind = kind;
        m_108335_(sprites);
        f_107225_ = 35 + f_107223_.m_188503_(30);
        // Base of 0.09 for LEAF, 0.30 for FROST and 0.22 otherwise, plus a random multiple of
        // 0.05, 0.20 or 0.12.
        size = switch(kind) {case LEAF->0.09f+f_107223_.m_188501_()*0.05f;case FROST->0.30f+f_107223_.m_188501_()*0.20f;default->0.22f+f_107223_.m_188501_()*0.12f;};
        // phase is a random angle up to 2π, read only by LEAF's sway; f_107226_ is nonzero only
        // for LEAF.
        f_107663_=size; f_107230_=0f; phase=f_107223_.m_188501_()*6.283185F; f_107215_=vx; f_107216_=vy; f_107217_=vz; f_107219_=true; f_172258_=.985f; f_107226_=kind==Kind.LEAF?.012f:0f; m_107250_(.03f,.03f);
    }
    /**
     * f_107230_ ramps over the first 7 values of f_107224_, then falls with 1-t and is scaled by
     * 0.32 for FROST or 0.7 otherwise: with f_107225_ 40 and f_107224_ 20, a non-FROST value is
     * 1×0.5×0.7 = 0.35. FROST's f_107663_ grows toward 1.6 times size.
     */
    @Override public void m_5989_(){super.m_5989_(); float t=(float)f_107224_/f_107225_; f_107230_=Math.min(1f,f_107224_/7f)*(1f-t)*(kind==Kind.FROST?.32f:.7f); f_107663_=size*(kind==Kind.FROST?1f+t*.6f:1f); if(kind==Kind.LEAF){f_107204_=f_107231_; f_107231_+=.025f; f_107215_+=Math.sin(f_107224_*.15+phase)*.0008;} if(kind==Kind.EMBER||kind==Kind.SPIRIT||kind==Kind.ASH){f_107216_+=.00025;}}
    /**
     * Only EMBER and SPIRIT use the fixed 0xF000F0.
     */
    @Override protected int m_6355_(float partialTicks){ return kind==Kind.EMBER||kind==Kind.SPIRIT?0xF000F0:super.m_6355_(partialTicks); }
    @Override public ParticleRenderType m_7556_(){return ParticleRenderType.f_107431_;}
    public enum Kind { ASH, LEAF, FROST, EMBER, SPIRIT }

    /**
     * SPELL_SPARK, SPELL_VOID and AMBIENT_SPIRIT all build SPIRIT, so they differ only by sprite
     * set.
     */
    public static void register(RegisterParticleProvidersEvent event){
        event.registerSpriteSet(ModParticles.SPELL_SPARK.get(), s -> (t,l,x,y,z,vx,vy,vz)->new EnvironmentParticle(l,x,y,z,vx,vy,vz,s,Kind.SPIRIT));
        event.registerSpriteSet(ModParticles.SPELL_VOID.get(), s -> (t,l,x,y,z,vx,vy,vz)->new EnvironmentParticle(l,x,y,z,vx,vy,vz,s,Kind.SPIRIT));
        event.registerSpriteSet(ModParticles.AMBIENT_ASH.get(), s -> (t,l,x,y,z,vx,vy,vz)->new EnvironmentParticle(l,x,y,z,vx,vy,vz,s,Kind.ASH));
        event.registerSpriteSet(ModParticles.AMBIENT_LEAF.get(), s -> (t,l,x,y,z,vx,vy,vz)->new EnvironmentParticle(l,x,y,z,vx,vy,vz,s,Kind.LEAF));
        event.registerSpriteSet(ModParticles.AMBIENT_FROST.get(), s -> (t,l,x,y,z,vx,vy,vz)->new EnvironmentParticle(l,x,y,z,vx,vy,vz,s,Kind.FROST));
        event.registerSpriteSet(ModParticles.AMBIENT_EMBER.get(), s -> (t,l,x,y,z,vx,vy,vz)->new EnvironmentParticle(l,x,y,z,vx,vy,vz,s,Kind.EMBER));
        event.registerSpriteSet(ModParticles.AMBIENT_SPIRIT.get(), s -> (t,l,x,y,z,vx,vy,vz)->new EnvironmentParticle(l,x,y,z,vx,vy,vz,s,Kind.SPIRIT));
    }
}
