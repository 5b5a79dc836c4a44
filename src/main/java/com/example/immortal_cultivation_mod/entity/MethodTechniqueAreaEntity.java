/*
 * Runs a timed area effect whose behavior is chosen by Kind: damage bursts, slowing fields, a
 * moving flood, a freezing domain, a particle-only wall, and plant growth or vine fields. create
 * stores the owner, kind, a horizontal direction, charge and power in synced data. Then m_8119_,
 * only in a ServerLevel, resolves the owner and runs the matching per-kind method inside
 * BlockBreakingSettings.runWithSource, removing the entity once f_19797_ plus lifePenalty reaches
 * duration(). Blocks placed through TemporaryTerrainEntity are tracked by UUID in terrainAnchors
 * so collapseTerrain can remove them early, while hitEntities and insideTicks keep per-target
 * state between calls. Fire near a HANYUAN_DOMAIN raises lifePenalty and so shortens that domain's
 * life; m_7378_ and m_7380_ restore and write the same fields under string keys.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.magicritual.center.ForcefieldInterceptable;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.particle.ModParticles;
import com.example.immortal_cultivation_mod.spell.ChangqingJue;
import com.example.immortal_cultivation_mod.spell.HanlanNingyuanJing;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.SpellCharge;
import com.example.immortal_cultivation_mod.spell.SpellDamageHelper;
import com.example.immortal_cultivation_mod.spell.SpellDestruction;
import com.example.immortal_cultivation_mod.spell.TerrainTransforms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The ForcefieldInterceptable and DefensePiercingProjectile methods near the end of the class read
 * only kind(), direction(), chargeScale() and the resolved owner, so they reflect whatever create
 * or m_7378_ last stored.
 */
public final class MethodTechniqueAreaEntity extends Entity implements ForcefieldInterceptable, DefensePiercingProjectile {
    /**
     * Kinds are stored by ordinal in DATA_KIND and under the "Kind" tag, so reordering or
     * inserting constants changes which kind existing saved entities load as.
     */
    public enum Kind {
        JINYAN_SPIKES,
        SHANSUO_DOMAIN,
        WANFENG_BURIAL,
        CANGYUAN_FLOOD,
        HANYUAN_DOMAIN,
        XUANYUE_WALL,
        CHANGQING_GROWTH,
        CHANGQING_VINES;

        /**
         * floorMod wraps any integer into range, so bad data never throws: with eight kinds, id 9
         * gives SHANSUO_DOMAIN and id -1 gives CHANGQING_VINES.
         */
        private static Kind byId(int id) { Kind[] values=values(); return values[Math.floorMod(id, values.length)];}
    }
    /**
     * Each accessor is registered against this class and receives its default in m_8097_; the
     * direction is kept as two floats because y is always dropped.
     */
    private static final EntityDataAccessor<Integer> DATA_KIND=SynchedEntityData.m_135353_(MethodTechniqueAreaEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_DIRECTION_X=SynchedEntityData.m_135353_(MethodTechniqueAreaEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_DIRECTION_Z=SynchedEntityData.m_135353_(MethodTechniqueAreaEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_CHARGE=SynchedEntityData.m_135353_(MethodTechniqueAreaEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_POWER=SynchedEntityData.m_135353_(MethodTechniqueAreaEntity.class, EntityDataSerializers.f_135029_);
    /**
     * DATA_OWNER mirrors ownerId as synced data, but resolveOwner reads only the plain ownerId
     * field.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER=SynchedEntityData.m_135353_(MethodTechniqueAreaEntity.class, EntityDataSerializers.f_135041_);
    /**
     * hitEntities limits a target to one hit for JINYAN_SPIKES and to one damage call for
     * CANGYUAN_FLOOD. insideTicks counts calls a target spent inside HANYUAN_DOMAIN or
     * CHANGQING_VINES. terrainAnchors holds TemporaryTerrainEntity UUIDs, and lifePenalty is added
     * to f_19797_ when checking expiry.
     */
    private final Set<UUID> hitEntities=new HashSet<>(); private final Map<UUID,Integer> insideTicks=new HashMap<>(); private final List<UUID> terrainAnchors=new ArrayList<>(); private UUID ownerId; private int lifePenalty;
    /**
     * m_20242_(true) and f_19794_ are set again on every m_8119_ call, so they also hold for
     * entities loaded from a save.
     */
    public MethodTechniqueAreaEntity(EntityType<? extends MethodTechniqueAreaEntity> t, Level l){super(t,l); this.m_20242_(true); this.f_19794_=true; this.f_19811_=true;}
    /**
     * Returns null, with nothing stored, when the entity type yields no instance or owner is null.
     * The direction is normalized horizontally before the yaw is taken as degrees(atan2(-x, z)):
     * (0,0,1) gives 0 and (1,0,0) gives -90. Charge is clamped, but power is stored exactly as
     * given.
     */
    public static MethodTechniqueAreaEntity create(ServerLevel level, LivingEntity owner, Kind kind, Vec3 pos, Vec3 dir, float charge, float power){MethodTechniqueAreaEntity e=ModEntities.METHOD_TECHNIQUE_AREA.get().m_20615_(level); if(e==null||owner==null)return null; e.setKind(kind); e.ownerId=owner.m_20148_(); e.f_19804_.m_135381_(DATA_OWNER, Optional.of(owner.m_20148_())); e.setDirection(dir); e.f_19804_.m_135381_(DATA_CHARGE, SpellCharge.clamp(charge)); e.f_19804_.m_135381_(DATA_POWER, power); e.m_7678_(pos.f_82479_,pos.f_82480_,pos.f_82481_, (float)java.lang.Math.toDegrees(java.lang.Math.atan2(-e.direction().f_82479_,e.direction().f_82481_)),0); NpcProfile.markNpcOwnedEffect(e,owner); return e;}
    /**
     * Defaults are JINYAN_SPIKES, direction (0,0,1), full charge 1, power 0 and no owner; create
     * or m_7378_ overwrites them.
     */
    @Override protected void m_8097_(){f_19804_.m_135372_(DATA_KIND,Kind.JINYAN_SPIKES.ordinal()); f_19804_.m_135372_(DATA_DIRECTION_X,0F); f_19804_.m_135372_(DATA_DIRECTION_Z,1F); f_19804_.m_135372_(DATA_CHARGE,1F); f_19804_.m_135372_(DATA_POWER,0F); f_19804_.m_135372_(DATA_OWNER, Optional.empty());}
    /**
     * A null kind is stored as JINYAN_SPIKES, so DATA_KIND always holds a valid ordinal.
     */
    public Kind kind(){return Kind.byId(f_19804_.m_135370_(DATA_KIND)); } public void setKind(Kind k){f_19804_.m_135381_(DATA_KIND,(k==null?Kind.JINYAN_SPIKES:k).ordinal());}
    /**
     * direction() falls back to (0,0,1) when the stored vector's squared length is below 1.0E-6,
     * so callers always get a unit vector. setDirection drops y before normalizing: (3,5,4)
     * becomes (0.6,0,0.8), and null or vertical input becomes (0,0,1).
     */
    public float chargeScale(){return SpellCharge.clamp(f_19804_.m_135370_(DATA_CHARGE));} public float power(){return f_19804_.m_135370_(DATA_POWER);} public Vec3 direction(){Vec3 d=new Vec3(f_19804_.m_135370_(DATA_DIRECTION_X),0,f_19804_.m_135370_(DATA_DIRECTION_Z)); return d.m_82556_()<1.0E-6?new Vec3(0,0,1):d.m_82541_();} private void setDirection(Vec3 d){Vec3 h=d==null?Vec3.f_82478_:new Vec3(d.f_82479_,0,d.f_82481_); if(h.m_82556_()<1.0E-6)h=new Vec3(0,0,1); h=h.m_82541_(); f_19804_.m_135381_(DATA_DIRECTION_X,(float)h.f_82479_); f_19804_.m_135381_(DATA_DIRECTION_Z,(float)h.f_82481_);}
    /**
     * Clients return at once; a non-client level that is not a ServerLevel removes the entity.
     * XUANYUE_WALL runs without any owner. Every other kind is removed immediately when its owner
     * is missing, dead or an orphaned NPC effect; only the flood collapses its terrain on that
     * path, and none of these kinds plays endingVfx there. Expiry compares f_19797_ plus
     * lifePenalty with duration(): a HANYUAN_DOMAIN with penalty 14 ends at counter 146 instead of
     * 160.
     */
    @Override public void m_8119_(){super.m_8119_(); m_20242_(true); this.f_19794_=true; if(this.m_9236_().f_46443_||!(this.m_9236_() instanceof ServerLevel level)){if(!this.m_9236_().f_46443_)m_146870_(); return;} if(kind()==Kind.XUANYUE_WALL){tickWallRise(level);} else { LivingEntity owner=resolveOwner(); if(owner==null||!owner.m_6084_()||NpcProfile.isOrphanedNpcEffect(this,owner)){if(kind()==Kind.CANGYUAN_FLOOD)collapseTerrain(level); m_146870_(); return;} NpcProfile.markNpcOwnedEffect(this,owner); BlockBreakingSettings.runWithSource(BlockBreakingSettings.Category.TECHNIQUES,owner,()->{switch(kind()){case JINYAN_SPIKES->tickJinyan(level,owner); case SHANSUO_DOMAIN->tickShansuo(level,owner); case WANFENG_BURIAL->tickWanfeng(level,owner); case CANGYUAN_FLOOD->tickFlood(level,owner); case HANYUAN_DOMAIN->tickFrozenDomain(level,owner); case CHANGQING_GROWTH->tickChangqingGrowth(level,owner); case CHANGQING_VINES->tickChangqingVines(level,owner);}}); } if(this.f_19797_+lifePenalty>=duration()){if(kind()==Kind.WANFENG_BURIAL||kind()==Kind.HANYUAN_DOMAIN||kind()==Kind.CANGYUAN_FLOOD)collapseTerrain(level); endingVfx(level); m_146870_();}}
    /**
     * Ring and sound fire only at counter 1, and targets are scanned on every fifth count.
     * hitEntities.add runs before blocked and damage, so a target that is blocked or takes no
     * damage is never retried. Only a successful hit applies 12 of DAZE and an upward push of
     * 0.45.
     */
    private void tickJinyan(ServerLevel level, LivingEntity owner){if(f_19797_==1){ring(level,ModParticles.METHOD_QI_METAL.get(),4,38,0.16); level.m_5594_(null,m_20183_(),SoundEvents.f_11668_,SoundSource.PLAYERS,0.9F,1.55F);} if(f_19797_%5!=0)return; for(LivingEntity e:enemies(level,owner,4.5,3.5)) if(hitEntities.add(e.m_20148_()) && !blocked(owner,e,360)&&damage(owner,e,360,"jinyan_shengfeng")){e.m_147207_(new MobEffectInstance(ModEffects.DAZE.get(),12,0,false,true,true),owner); e.m_5997_(0,0.45,0); level.m_8767_(ParticleTypes.f_123797_,e.m_20185_(),e.m_20186_()+e.m_20206_()*0.5,e.m_20189_(),18,0.28,0.45,0.28,0.14);}}
    /**
     * Particles only, with no damage, blocks or owner. tier is the rounded power, floored at 0,
     * giving segments = 5 + 2*tier laid along right = (-z,0,x), centered on the entity. During
     * counts 2 to 24, each even count lights one segment: at tier 0, count 2 gives i=1 and offset
     * -1. From tier 1, two side arms extend backward to depth min(tier+2, 1 + count/6). Every
     * eighth count redraws alternate columns and the full arms.
     */
    private void tickWallRise(ServerLevel level){int tier=Math.max(0,Math.round(power())); int segments=5+tier*2; int side=tier+2; Vec3 right=new Vec3(-direction().f_82481_,0,direction().f_82479_); if(f_19797_<=24&&f_19797_%2==0){int i=java.lang.Math.floorMod(f_19797_/2,segments); double off=i-(segments-1)*0.5; Vec3 p=m_20182_().m_82549_(right.m_82490_(off)); level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,Blocks.f_152555_.m_49966_()),p.f_82479_,p.f_82480_+0.45+f_19797_*0.12,p.f_82481_,10,0.38,0.35,0.38,0.1); level.m_8767_(i%3==0?ModParticles.METHOD_QI_METAL.get():ModParticles.METHOD_QI_EARTH.get(),p.f_82479_,p.f_82480_+0.25+f_19797_*0.13,p.f_82481_,5,0.24,0.28,0.24,0.045); if(tier>=1){int d=java.lang.Math.min(side,1+f_19797_/6); for(int s:new int[]{-1,1}){Vec3 q=m_20182_().m_82549_(right.m_82490_(s*segments*.5)).m_82546_(direction().m_82490_(d)); level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,Blocks.f_152555_.m_49966_()),q.f_82479_,q.f_82480_+0.55+f_19797_*0.1,q.f_82481_,8,0.3,0.32,0.3,0.085); level.m_8767_(ModParticles.METHOD_QI_METAL.get(),q.f_82479_,q.f_82480_+0.35+f_19797_*0.11,q.f_82481_,4,0.18,0.25,0.18,0.035);}} if(f_19797_%6==0)ring(level,ModParticles.METHOD_QI_EARTH.get(),0.8+f_19797_*0.1,24,0.09);} if(f_19797_%8==0){for(int i=0;i<segments;i+=2){double off=i-(segments-1)*0.5; Vec3 p=m_20182_().m_82549_(right.m_82490_(off)); level.m_8767_((i+f_19797_/8)%3==0?ModParticles.METHOD_QI_METAL.get():ModParticles.METHOD_QI_EARTH.get(),p.f_82479_,p.f_82480_+1+i%3*0.72,p.f_82481_,2,0.1,0.42,0.1,0.018);} if(tier>=1) for(int s:new int[]{-1,1}) for(int d=1;d<=side;d++){Vec3 p=m_20182_().m_82549_(right.m_82490_(s*segments*.5)).m_82546_(direction().m_82490_(d)); level.m_8767_((d+f_19797_/8)%3==0?ModParticles.METHOD_QI_METAL.get():ModParticles.METHOD_QI_EARTH.get(),p.f_82479_,p.f_82480_+1+d%3*0.68,p.f_82481_,1,0.08,0.34,0.08,0.014);}}}
    /**
     * The radius grows with power above 1: power 3 gives 6 + 2*1.5 = 9. Each unblocked enemy gets
     * TECHNIQUE_SLOW at amplifier 39 on every call and has its horizontal velocity scaled by 0.78.
     * Vertical velocity is capped at 0 on the ground or -0.22 in the air, pressing targets
     * downward; f_19864_ is set after the change.
     */
    private void tickShansuo(ServerLevel level, LivingEntity owner){double r=6+java.lang.Math.max(0,power()-1)*1.5; if(f_19797_%4==0)ring(level,ModParticles.METHOD_QI_EARTH.get(),r,32,0.035); for(LivingEntity e:enemies(level,owner,r,8)) if(!blocked(owner,e,80)){e.m_147207_(new MobEffectInstance(ModEffects.TECHNIQUE_SLOW.get(),12,39,false,true,true),owner); Vec3 v=e.m_20184_(); e.m_20334_(v.f_82479_*0.78,java.lang.Math.min(v.f_82480_,e.m_20096_()?0:-0.22),v.f_82481_*0.78); e.f_19864_=true; if(f_19797_%8==0){level.m_8767_(ModParticles.METHOD_QI_EARTH.get(),e.m_20185_(),e.m_20186_()+e.m_20206_()*0.72,e.m_20189_(),5,e.m_20205_()*.25,e.m_20206_()*.34,e.m_20205_()*.25,0.045); level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_,Blocks.f_152551_.m_49966_()),e.m_20185_(),e.m_20186_()+0.04,e.m_20189_(),e.m_20096_()?6:2,e.m_20205_()*.28,0.04,e.m_20205_()*.28,0.045);}}}
    /**
     * Runs as fixed phases keyed on exact counts: opening ring at 1, pillars with 340 damage and
     * lift 0.42 at 14, blade particles with 520 damage and lift 0.25 at 42, and terrain collapse
     * with 820 damage and a downward push of -0.65 at 92. Between 14 and 91, enemies within 15 are
     * slowed and nudged 0.025 toward the center on each call.
     */
    private void tickWanfeng(ServerLevel level, LivingEntity owner){double r=15; if(f_19797_==1){ring(level,ModParticles.METHOD_QI_EARTH.get(),r-.5,108,0.035); level.m_5594_(null,m_20183_(),SoundEvents.f_12447_,SoundSource.PLAYERS,1.1F,0.52F);} else if(f_19797_==14){createBurialPillars(level); phaseDamage(level,owner,340,0.42); level.m_5594_(null,m_20183_(),GameApi.soundValue(SoundEvents.f_11913_),SoundSource.PLAYERS,1.1F,0.72F);} else if(f_19797_==42){createBurialBlades(level); phaseDamage(level,owner,520,0.25); ring(level,ModParticles.METHOD_QI_METAL.get(),r-.8,108,0.22); level.m_5594_(null,m_20183_(),SoundEvents.f_11668_,SoundSource.PLAYERS,1.15F,1.42F);} else if(f_19797_==92){collapseTerrain(level); phaseDamage(level,owner,820,-0.65); ring(level,ModParticles.METHOD_QI_EARTH.get(),r,132,0.30); ring(level,ModParticles.METHOD_QI_METAL.get(),r-1.2,108,0.26); level.m_5594_(null,m_20183_(),GameApi.soundValue(SoundEvents.f_11913_),SoundSource.PLAYERS,1.5F,0.58F);} if(f_19797_>=14&&f_19797_<92)for(LivingEntity e:enemies(level,owner,r,12))if(!blocked(owner,e,100)){e.m_147207_(new MobEffectInstance(ModEffects.TECHNIQUE_SLOW.get(),12,24,false,true,true),owner); Vec3 v=m_20182_().m_82546_(e.m_20182_()); if(v.m_82556_()>.01){v=v.m_82541_().m_82490_(.025);e.m_5997_(v.f_82479_,0,v.f_82481_);}} if(f_19797_%4==0)burialVfx(level);}
    /**
     * collapseTerrain runs first on every call, so any tracked terrain is cleared. The entity
     * moves 0.5 blocks per call along direction(), about 18 blocks over its 36-count life.
     * Half-width w is 4.5 plus power clamped to 0..1. The forward-shifted box is narrowed to a
     * slab: within w sideways and 1.7 forward or back. Targets inside are dampened and their
     * velocity is overwritten every call, but hitEntities lets damage land only once per target.
     */
    private void tickFlood(ServerLevel level, LivingEntity owner){collapseTerrain(level); double floodTier=Mth.m_14036_(power(),0,1); double speed=0.5; Vec3 step=direction().m_82490_(speed); m_6034_(m_20185_()+step.f_82479_,m_20186_(),m_20189_()+step.f_82481_); f_19812_=true; double w=4.5+floodTier; Vec3 right=new Vec3(-direction().f_82481_,0,direction().f_82479_); floodVfx(level,right,w); AABB box=m_20191_().m_82377_(w,3.5,w).m_82383_(direction().m_82490_(0.45)); for(LivingEntity e:level.m_6443_(LivingEntity.class,box,t->t!=owner&&NpcProfile.isCombatEnemy(owner,t))){Vec3 off=e.m_20182_().m_82546_(m_20182_()); if(java.lang.Math.abs(off.m_82526_(right))<=w&&java.lang.Math.abs(off.m_82526_(direction()))<=1.7&&!blocked(owner,e,420)){HanlanNingyuanJing.applyDamp(e,180,owner); if(hitEntities.add(e.m_20148_()))damage(owner,e,420,"cangyuan_hongliu"); e.m_20256_(direction().m_82490_(0.7+floodTier*0.12).m_82520_(0,0.16,0)); e.f_19864_=true; e.m_20095_();}} extinguishFire(level,w);}
    /**
     * r is 40. For counts 1 to 16 the freezing ring expands 2.6 per count; freezeExpandingRing
     * clips it at 40. A target's exposure freezes it each time the count hits a multiple of its
     * threshold: 20 in water, 40 when damp, otherwise 80, so a damp target is frozen at 40, 80 and
     * 120. insideTicks is not pruned here, so exposure carries over when a target leaves and
     * returns. Every tenth count, nearby fire adds 7 to lifePenalty.
     */
    private void tickFrozenDomain(ServerLevel level, LivingEntity owner){double r=40; if(f_19797_<=16)freezeExpandingRing(level,f_19797_*2.6,3.2); if(f_19797_==1)createIceBoundary(level,r); if(f_19797_%4==0){ring(level,ModParticles.METHOD_QI_ICE.get(),java.lang.Math.min(r,3+f_19797_*0.45),52,0.045); level.m_8767_(ParticleTypes.f_175821_,m_20185_(),m_20186_()+2,m_20189_(),30,r*.72,2,r*.72,0.025);} for(LivingEntity e:enemies(level,owner,r,12))if(!blocked(owner,e,75)){boolean water=HanlanNingyuanJing.isStandingInWater(e),damp=HanlanNingyuanJing.isDamp(e)||water; int exposure=insideTicks.merge(e.m_20148_(),1,Integer::sum); e.m_147207_(new MobEffectInstance(ModEffects.TECHNIQUE_SLOW.get(),12,damp?49:34,false,true,true),owner); e.m_146917_(Math.min(e.m_146891_()+20,e.m_146888_()+(water?8:damp?5:2))); int threshold=water?20:damp?40:80; if(exposure>=threshold&&exposure%threshold==0){e.m_147207_(new MobEffectInstance(ModEffects.FROZEN.get(),!water&&!damp?20:30,0,false,true,true),owner); level.m_8767_(ParticleTypes.f_175821_,e.m_20185_(),e.m_20186_()+e.m_20206_()*0.5,e.m_20189_(),32,0.35,0.65,0.35,0.07);} if(f_19797_%20==0)damage(owner,e,damp?90:60,"hanyuan_fengjie");} if(f_19797_%10==0&&nearbyFire(level,r))lifePenalty+=7;}
    /**
     * The push runs only after damage succeeds: 0.28 horizontally toward the center plus the given
     * vertical y. A target at the exact center is pushed along (0,0,1).
     */
    private void phaseDamage(ServerLevel level, LivingEntity owner,float dmg,double y){for(LivingEntity e:enemies(level,owner,15,12))if(!blocked(owner,e,dmg)&&damage(owner,e,dmg,"wanfeng_yuezang")){Vec3 off=m_20182_().m_82546_(e.m_20182_()); if(off.m_82556_()<.01)off=new Vec3(0,0,1);off=off.m_82541_(); e.m_5997_(off.f_82479_*.28,y,off.f_82481_*.28); e.f_19864_=true;}}
    /**
     * The base value is scaled by chargeScale through SpellCharge.damage, then adjusted by
     * SpellDamageHelper for the owner and the spell registered under id. Returns whether m_6469_
     * accepted the hit.
     */
    private boolean damage(LivingEntity owner,LivingEntity target,float base,String id){return target.m_6469_(m_269291_().m_269104_(this,owner),SpellDamageHelper.damage(owner,SpellCharge.damage(base,chargeScale()),ModSpells.get(id)));}
    /**
     * Tests the path from 0.6 above this entity to the target's box center against forcefields,
     * using the same charge-scaled damage that damage() would deal; true means the effect on that
     * target is skipped.
     */
    private boolean blocked(LivingEntity owner,LivingEntity target,float base){return ForcefieldCenterBehavior.interceptAttackPath(owner,m_20182_().m_82520_(0,0.6,0),target.m_20191_().m_82399_(),SpellCharge.damage(base,chargeScale()));}
    /**
     * The box query is narrowed to a vertical cylinder: with r=4.5, a target offset (4,_,3) is
     * inside the box but has horizontal distance squared 25 > 20.25 and is excluded. The owner and
     * anyone NpcProfile does not count as a combat enemy are excluded.
     */
    private List<LivingEntity> enemies(ServerLevel level,LivingEntity owner,double r,double y){AABB box=new AABB(m_20182_(),m_20182_()).m_82377_(r,y,r); double r2=r*r; return level.m_6443_(LivingEntity.class,box,t->t!=owner&&NpcProfile.isCombatEnemy(owner,t)&&horizontalDistanceSqr(t.m_20182_(),m_20182_())<=r2);}
    /**
     * count is 18 plus three per power tier (power 2 gives 24), spaced evenly around circles that
     * alternate between radius 11.8 and 13.5. Every third pillar fills the whole 3x3 footprint and
     * the rest form a plus shape. Height is 4 + i%3, lowered by one at corners and at
     * floorMod-picked columns, with a minimum of 2. The LinkedHashMap keeps placement order, and a
     * later write to the same position replaces the earlier one.
     */
    private void createBurialPillars(ServerLevel level){Map<BlockPos,BlockState>blocks=new LinkedHashMap<>(); int count=18+Math.max(0,Math.round(power()))*3; for(int i=0;i<count;i++){double a=Math.PI*2*i/count,r=11.8+(i&1)*1.7; BlockPos base=findSurface(level,BlockPos.m_274561_(m_20185_()+Math.cos(a)*r,m_20186_()+2,m_20189_()+Math.sin(a)*r),8); int h=4+i%3; for(int dx=-1;dx<=1;dx++)for(int dz=-1;dz<=1;dz++){int ring=Math.abs(dx)+Math.abs(dz); if(ring<=1||i%3==0){int top=Math.max(2,h-(ring>1?1:0)-(Math.floorMod(i+dx*3+dz*5,4)==0?1:0)); for(int y=1;y<=top;y++){BlockPos p=base.m_7918_(dx,y,dz); BlockState s=y==top||(i+y+ring)%5==0?Blocks.f_50706_.m_49966_():Blocks.f_152555_.m_49966_(); blocks.put(p,s);}}}} track(TemporaryTerrainEntity.place(level,blocks,120));}
    /**
     * Particles only, no blocks: 54 points on radii from 2.2 to 13.8 (i%9 runs 0 to 8), each
     * placed on the surface found by findSurface.
     */
    private void createBurialBlades(ServerLevel level){for(int i=0;i<54;i++){double a=Math.PI*2*i/54.0+i%3*.11,r=2.2+i%9*1.45; BlockPos p=findSurface(level,BlockPos.m_274561_(m_20185_()+Math.cos(a)*r,m_20186_()+3,m_20189_()+Math.sin(a)*r),10); level.m_8767_(i%3==0?ModParticles.METHOD_QI_EARTH.get():ModParticles.METHOD_QI_METAL.get(),p.m_123341_()+0.5,p.m_123342_()+1.1,p.m_123343_()+0.5,5,0.18,0.42,0.18,0.065);}}
    /**
     * Iterates a copy because terrainAnchors is cleared afterward. UUIDs that no longer resolve to
     * a TemporaryTerrainEntity are skipped but still dropped from the list.
     */
    private void collapseTerrain(ServerLevel level){for(UUID id:java.util.List.copyOf(terrainAnchors))if(level.m_8791_(id) instanceof TemporaryTerrainEntity terrain)terrain.cleanupNow(); terrainAnchors.clear();}
    /**
     * A null result from TemporaryTerrainEntity.place is ignored, so terrainAnchors holds only
     * real UUIDs.
     */
    private void track(TemporaryTerrainEntity terrain){if(terrain!=null)terrainAnchors.add(terrain.m_20148_());}
    /**
     * Places 24 columns evenly around radius r, each 1 to 4 blocks high (1 + i%4), with a
     * different block on top. The full duration() is passed as their lifetime argument.
     */
    private void createIceBoundary(ServerLevel level,double r){Map<BlockPos,BlockState>blocks=new LinkedHashMap<>(); for(int i=0;i<24;i++){double a=Math.PI*2*i/24.0; BlockPos base=findSurface(level,BlockPos.m_274561_(m_20185_()+Math.cos(a)*r,m_20186_()+3,m_20189_()+Math.sin(a)*r),10); int h=1+i%4; for(int y=1;y<=h;y++)blocks.put(base.m_6630_(y),y==h?Blocks.f_50568_.m_49966_():Blocks.f_50354_.m_49966_());} track(TemporaryTerrainEntity.place(level,blocks,duration()));}
    /**
     * Does nothing unless the owner resolves and block breaking is enabled for TECHNIQUES. The
     * angle count is at least 24 and grows with circumference: radius 26 gives ceil(163.4) = 164.
     * Radial steps of 1 cover radius-width up to min(40, radius), e.g. 22.8 to 25.8. Each column
     * is checked from -3 to +3, and only positions whose fluid carries the tag are replaced.
     */
    private void freezeExpandingRing(ServerLevel level,double radius,double width){LivingEntity owner=resolveOwner(); if(owner==null||!BlockBreakingSettings.enabled(owner,BlockBreakingSettings.Category.TECHNIQUES))return; int count=java.lang.Math.max(24,(int)java.lang.Math.ceil(Math.PI*2*radius)); for(int i=0;i<count;i++){double a=Math.PI*2*i/count; for(double r=java.lang.Math.max(0,radius-width);r<=java.lang.Math.min(40,radius);r++){BlockPos base=BlockPos.m_274561_(m_20185_()+Math.cos(a)*r,m_20186_(),m_20189_()+Math.sin(a)*r); for(int y=-3;y<=3;y++){BlockPos p=base.m_7918_(0,y,0); if(level.m_6425_(p).m_205070_(FluidTags.f_13131_))TerrainTransforms.replace(level,p,Blocks.f_50449_.m_49966_(),owner,BlockBreakingSettings.Category.TECHNIQUES);}}}}
    /**
     * Sweeps a line across the flood front at one-block steps from -w to w along right, each
     * column from y-1 to y+3. With w=5 that is 11 columns of 5 blocks; tagged blocks are broken
     * under the owner's TECHNIQUES permission.
     */
    private void extinguishFire(ServerLevel level,double w){LivingEntity owner=resolveOwner(); if(owner==null||!BlockBreakingSettings.enabled(owner,BlockBreakingSettings.Category.TECHNIQUES))return; Vec3 right=new Vec3(-direction().f_82481_,0,direction().f_82479_); for(double off=-w;off<=w;off+=1){BlockPos base=BlockPos.m_274446_(m_20182_().m_82549_(right.m_82490_(off))); for(int y=-1;y<=3;y++){BlockPos p=base.m_7918_(0,y,0); if(level.m_8055_(p).m_204336_(BlockTags.f_13076_))BlockBreakingSettings.runWithSource(BlockBreakingSettings.Category.TECHNIQUES,owner,()->SpellDestruction.breakBlock(level,p,false,owner));}}}
    /**
     * Returns early if any LivingEntity in the box matches m_6060_. Otherwise blocks are sampled
     * on a 4-block grid clipped to the disc: at r=40 that is a 21x21 grid reduced to the circle,
     * checking heights -1 to 3 at each point.
     */
    private boolean nearbyFire(ServerLevel level,double r){if(!level.m_6443_(LivingEntity.class,new AABB(m_20182_(),m_20182_()).m_82377_(r,6,r),Entity::m_6060_).isEmpty())return true; int c=(int)r; for(int dx=-c;dx<=c;dx+=4)for(int dz=-c;dz<=c;dz+=4){if(dx*dx+dz*dz>r*r)continue; for(int y=-1;y<=3;y++)if(level.m_8055_(m_20183_().m_7918_(dx,y,dz)).m_204336_(BlockTags.f_13076_))return true;} return false;}
    /**
     * Twelve particles per call at random angles, radii 2 to 15 and heights 0.4 to 5.9; about one
     * in three uses the metal particle.
     */
    private void burialVfx(ServerLevel level){ for(int i=0;i<12;i++){double a=level.f_46441_.m_188500_()*Math.PI*2,r=2+level.f_46441_.m_188500_()*13;var particle=i%3==0?ModParticles.METHOD_QI_METAL.get():new BlockParticleOption(ParticleTypes.f_123794_,Blocks.f_152555_.m_49966_()); level.m_8767_(particle,m_20185_()+Math.cos(a)*r,m_20186_()+0.4+level.f_46441_.m_188500_()*5.5,m_20189_()+Math.sin(a)*r,1,.08,.08,.08,.07);}}
    private void floodVfx(ServerLevel level,Vec3 right,double w){ for(int i=0;i<18;i++){double off=(level.f_46441_.m_188500_()*2-1)*w,y=0.25+level.f_46441_.m_188500_()*3.8;Vec3 p=m_20182_().m_82549_(right.m_82490_(off)).m_82549_(direction().m_82490_(.45)).m_82520_(0,y,0); level.m_8767_(i%4==0?ParticleTypes.f_123769_:ModParticles.METHOD_QI_WATER.get(),p.f_82479_,p.f_82480_,p.f_82481_,1,direction().f_82479_*.12,.06,direction().f_82481_*.12,.02);} level.m_8767_(ParticleTypes.f_123796_,m_20185_(),m_20186_()+3.8,m_20189_(),6,w*.55,.25,.5,.04); level.m_8767_(ModParticles.METHOD_QI_ICE.get(),m_20185_(),m_20186_()+1.9,m_20189_(),3,w*.55,1.4,.45,.025);}
    // Shortens the remaining life of nearby frozen domains when fire is used against them.
    public static void damageFireSensitiveAreas(ServerLevel level, Vec3 center, double radius, int amount){AABB box=new AABB(center,center).m_82400_(radius); for(MethodTechniqueAreaEntity area:level.m_6443_(MethodTechniqueAreaEntity.class,box,e->e.kind()==Kind.HANYUAN_DOMAIN)){area.lifePenalty+=Math.max(1,amount); level.m_8767_(ParticleTypes.f_123796_,center.f_82479_,center.f_82480_+0.35,center.f_82481_,30,Math.max(.55,radius*.35),.65,Math.max(.55,radius*.35),.12); level.m_8767_(ParticleTypes.f_123762_,center.f_82479_,center.f_82480_+0.45,center.f_82481_,18,Math.max(.45,radius*.25),.4,Math.max(.45,radius*.25),.07); level.m_8767_(ModParticles.METHOD_QI_ICE.get(),center.f_82479_,center.f_82480_+0.18,center.f_82481_,20,Math.max(.65,radius*.45),.18,Math.max(.65,radius*.45),.09);} }
    /**
     * Called only at normal expiry in m_8119_, never when the owner is lost, and once per kind
     * through the switch.
     */
    private void endingVfx(ServerLevel level){switch(kind()){case JINYAN_SPIKES->ring(level,ModParticles.METHOD_QI_METAL.get(),4,30,.12); case SHANSUO_DOMAIN->ring(level,ModParticles.METHOD_QI_EARTH.get(),7,42,.14); case WANFENG_BURIAL->ring(level,ModParticles.METHOD_QI_EARTH.get(),15,96,.14); case CANGYUAN_FLOOD->{level.m_8767_(ParticleTypes.f_123769_,m_20185_(),m_20186_()+0.8,m_20189_(),36,3,.7,3,.11);} case HANYUAN_DOMAIN->ring(level,ModParticles.METHOD_QI_ICE.get(),40,90,.18); case XUANYUE_WALL->ring(level,ModParticles.METHOD_QI_EARTH.get(),3,28,.10); case CHANGQING_GROWTH->ring(level,ModParticles.METHOD_QI_WOOD.get(),9,72,.12); case CHANGQING_VINES->ring(level,ModParticles.METHOD_QI_WOOD.get(),5,46,.10);} }
    /**
     * Growth blocks and both rings appear only at count 1. Every fifth count, the wood ring grows
     * as min(9, 1 + 0.15*count) and the roots rotate by 0.025 per count. Every twentieth count, an
     * owning ServerPlayer within 9 blocks is nourished by 1.8 and up to five nearby plants are
     * grown.
     */
    private void tickChangqingGrowth(ServerLevel level,LivingEntity owner){double r=9.0; if(f_19797_==1){createTemporaryGrowth(level,r); ring(level,ModParticles.METHOD_QI_WOOD.get(),r,72,.16); ring(level,ModParticles.METHOD_QI_YANG.get(),r*.72,48,.11);} if(f_19797_%5==0){ring(level,ModParticles.METHOD_QI_WOOD.get(),Math.min(r,1+f_19797_*.15),42,.035); branchingRootVfx(level,r,f_19797_*.025);} if(f_19797_%20==0&&owner instanceof ServerPlayer player&&player.m_20280_(this)<=r*r)ChangqingJue.nourishFromGrowthField(player,1.8F); if(f_19797_%20==0)nourishExistingPlants(level,r,owner);}
    /**
     * seen collects the targets present this call, and retainAll then drops every other target
     * from insideTicks, so leaving the radius resets the count. A target that stays continuously
     * from count 10 reaches 40 at count 49 and gets DINGSHEN from then on, together with the caged
     * wrap visual.
     */
    private void tickChangqingVines(ServerLevel level,LivingEntity owner){double r=5.0; if(f_19797_==1)ring(level,ModParticles.METHOD_QI_WOOD.get(),r,52,.14); if(f_19797_%4==0){ring(level,ModParticles.METHOD_QI_WOOD.get(),r*(0.78+0.08*Math.sin(f_19797_*.22)),34,.028); branchingRootVfx(level,r,-f_19797_*.018);} Set<UUID> seen=new HashSet<>(); for(LivingEntity entity:enemies(level,owner,r,4.0))if(!blocked(owner,entity,80)){seen.add(entity.m_20148_()); int inside=insideTicks.merge(entity.m_20148_(),1,Integer::sum); entity.m_147207_(new MobEffectInstance(ModEffects.TECHNIQUE_SLOW.get(),12,44,false,true,true),owner); if(inside>=40)entity.m_147207_(new MobEffectInstance(ModEffects.DINGSHEN.get(),10,0,false,true,true),owner); if(f_19797_%4==0)vineWrapVfx(level,entity,inside>=40);} insideTicks.keySet().retainAll(seen);}    
    // Samples the disc on a golden-angle spiral so the plants spread evenly.
    private void createTemporaryGrowth(ServerLevel level,double radius){Map<BlockPos,BlockState>changes=new LinkedHashMap<>(); int samples=96; for(int i=0;i<samples;i++){double angle=i*2.399963229728653,mapped=radius*Math.sqrt((i+.5)/samples); BlockPos base=findSurface(level,BlockPos.m_274561_(m_20185_()+Math.cos(angle)*mapped,m_20186_()+3,m_20189_()+Math.sin(angle)*mapped),7); BlockPos plant=base.m_7494_(); BlockState ground=level.m_8055_(base); if(!TemporaryTerrainEntity.canReplace(level,plant)||!(ground.m_60713_(Blocks.f_50440_)||ground.m_60713_(Blocks.f_50493_)||ground.m_60713_(Blocks.f_50546_)||ground.m_60713_(Blocks.f_152549_)||ground.m_60713_(Blocks.f_152544_)))continue; BlockState plantState=switch(i%11){case 0->ModBlocks.QINGLING_GRASS.get().m_49966_(); case 1->Blocks.f_50111_.m_49966_(); case 2->Blocks.f_50112_.m_49966_(); case 3->Blocks.f_50035_.m_49966_(); default->Blocks.f_50034_.m_49966_();}; if(plantState.m_60710_(level,plant))changes.put(plant,plantState);} track(TemporaryTerrainEntity.place(level,changes,duration()));}
    /**
     * Makes at most 20 random tries and stops after 5 successes. Offsets span ±(int)radius
     * horizontally (-9 to 9 for radius 9) and -2 to 2 vertically, then are filtered by a full 3D
     * squared distance. Growth runs only when the block is a BonemealableBlock and both its
     * m_7370_ and m_214167_ checks pass.
     */
    private void nourishExistingPlants(ServerLevel level,double radius,LivingEntity owner){int done=0; BlockPos center=m_20183_(); for(int i=0;i<20&&done<5;i++){BlockPos p=center.m_7918_(level.f_46441_.m_188503_((int)radius*2+1)-(int)radius,level.f_46441_.m_188503_(5)-2,level.f_46441_.m_188503_((int)radius*2+1)-(int)radius); if(p.m_123331_(center)>radius*radius)continue; BlockState state=level.m_8055_(p); if(state.m_60734_() instanceof BonemealableBlock growth&&growth.m_7370_(level,p,state,false)&&growth.m_214167_(level,level.f_46441_,p,state)){growth.m_214148_(level,level.f_46441_,p,state); level.m_8767_(ParticleTypes.f_123748_,p.m_123341_()+.5,p.m_123342_()+.7,p.m_123343_()+.5,6,.25,.25,.25,.02); done++;}}}
    /**
     * Nine branches of six points each make 54 particles; each branch bends by up to ±0.24 radians
     * along a sine, and every third point uses the yang particle.
     */
    private void branchingRootVfx(ServerLevel level,double radius,double phase){for(int branch=0;branch<9;branch++){double a=Math.PI*2*branch/9.0+phase; for(int point=1;point<=6;point++){double t=point/6.0,wave=Math.sin(t*Math.PI*2+branch*.73)*0.24,angle=a+wave; Vec3 p=m_20182_().m_82520_(Math.cos(angle)*radius*t,0.08+Math.sin(t*Math.PI)*0.07,Math.sin(angle)*radius*t); level.m_8767_(point%3==0?ModParticles.METHOD_QI_YANG.get():ModParticles.METHOD_QI_WOOD.get(),p.f_82479_,p.f_82480_,p.f_82481_,1,0,.008,0,0);}}}
    /**
     * Caged targets get 5 vines of 10 points instead of 3 of 7. Each vine spirals up to 0.78 of
     * the target's height, tightening from 0.48 to 0.36 of its width, and rotates with the
     * target's own f_19797_.
     */
    private static void vineWrapVfx(ServerLevel level,LivingEntity target,boolean caged){int vines=caged?5:3,points=caged?10:7; for(int vine=0;vine<vines;vine++){double angle=Math.PI*2*vine/vines+target.f_19797_*.07; for(int i=0;i<points;i++){double t=(double)i/Math.max(1,points-1),spiral=angle+t*Math.PI*(caged?2.8:1.8),radius=target.m_20205_()*(.48-t*.12); level.m_8767_(ModParticles.METHOD_QI_WOOD.get(),target.m_20185_()+Math.cos(spiral)*radius,target.m_20186_()+0.06+t*target.m_20206_()*.78,target.m_20189_()+Math.sin(spiral)*radius,1,0,0,0,0);}}}
    /**
     * Scans downward from start+span to start-span (17 heights for span 8). Returns the first
     * position that passes all three state checks and has a position above that
     * TemporaryTerrainEntity.canReplace accepts. If none qualifies it returns the block just below
     * start, so callers always get a position.
     */
    private static BlockPos findSurface(ServerLevel level,BlockPos start,int span){for(int y=span;y>=-span;y--){BlockPos p=start.m_7918_(0,y,0),above=p.m_7494_(); BlockState state=level.m_8055_(p); if(!state.m_60795_()&&state.m_60819_().m_76178_()&&state.m_60783_(level,p,Direction.UP)&&TemporaryTerrainEntity.canReplace(level,above))return p;} return start.m_7495_();}
    /**
     * Returns null on the client, when ownerId is unset, or when the UUID does not resolve to a
     * LivingEntity in this level.
     */
    private LivingEntity resolveOwner(){return ownerId==null||!(m_9236_() instanceof ServerLevel level)?null:level.m_8791_(ownerId) instanceof LivingEntity living?living:null;}
    /**
     * Counts are compared with f_19797_ plus lifePenalty in m_8119_. WANFENG_BURIAL's 130 leaves
     * room after its final phase at 92.
     */
    private int duration(){return switch(kind()){case JINYAN_SPIKES->60; case SHANSUO_DOMAIN->160; case WANFENG_BURIAL->130; case CANGYUAN_FLOOD->36; case HANYUAN_DOMAIN->160; case XUANYUE_WALL->300; case CHANGQING_GROWTH->200; case CHANGQING_VINES->100;};}
    /**
     * horizontalDistanceSqr ignores y, which is what makes enemies() a cylinder test.
     */
    public int visualDuration(){return duration();} private static double horizontalDistanceSqr(Vec3 a, Vec3 b) { double dx = a.f_82479_ - b.f_82479_; double dz = a.f_82481_ - b.f_82481_; return dx * dx + dz * dz; }
    /**
     * Only the flood reports movement, 0.56 along direction(). Barrier damage uses the same charge
     * scaling as damage(), with each damaging kind's largest base (820 for WANFENG_BURIAL); the
     * wall and both wood kinds report 0.
     */
    @Override public Entity forcefieldOwner(){return resolveOwner();} @Override public Vec3 forcefieldMovement(){return kind()==Kind.CANGYUAN_FLOOD?direction().m_82490_(0.56):Vec3.f_82478_;} @Override public float forcefieldBarrierDamage(){float base=switch(kind()){case JINYAN_SPIKES->360; case SHANSUO_DOMAIN->100; case WANFENG_BURIAL->820; case CANGYUAN_FLOOD->420; case HANYUAN_DOMAIN->180; case XUANYUE_WALL,CHANGQING_GROWTH,CHANGQING_VINES->0;}; return SpellCharge.damage(base,chargeScale());}
    /**
     * Only the two metal-aspected strike kinds bypass defense; every other kind returns 0.
     */
    @Override public float defenseBypass(){
        return switch(kind()){
            case JINYAN_SPIKES -> 0.35F;
            case WANFENG_BURIAL -> 0.25F;
            default -> 0F;
        };
    }
    /**
     * JINYAN_SPIKES and WANFENG_BURIAL hit shields harder; every other kind uses the neutral
     * multiplier 1.
     */
    @Override public float shieldDamageMultiplier(){
        return switch(kind()){
            case JINYAN_SPIKES -> 1.5F;
            case WANFENG_BURIAL -> 1.35F;
            default -> 1F;
        };
    }
    /**
     * A missing Charge tag loads as full charge 1, and a negative LifePenalty is raised to 0. The
     * direction passes through setDirection, so a zero or missing vector becomes (0,0,1). Anchors
     * are read by TerrainAnchorCount and indexed keys, skipping indices that lack a UUID.
     */
    @Override protected void m_7378_(CompoundTag tag){setKind(Kind.byId(tag.m_128451_("Kind"))); if(tag.m_128403_("Owner")){ownerId=tag.m_128342_("Owner"); f_19804_.m_135381_(DATA_OWNER, Optional.of(ownerId));} setDirection(new Vec3(tag.m_128459_("DirectionX"),0,tag.m_128459_("DirectionZ"))); f_19804_.m_135381_(DATA_CHARGE,SpellCharge.clamp(tag.m_128441_("Charge")?tag.m_128457_("Charge"):1)); f_19804_.m_135381_(DATA_POWER,tag.m_128457_("Power")); lifePenalty=Math.max(0,tag.m_128451_("LifePenalty")); terrainAnchors.clear(); for(int i=0;i<tag.m_128451_("TerrainAnchorCount");i++) if(tag.m_128403_("TerrainAnchor"+i))terrainAnchors.add(tag.m_128342_("TerrainAnchor"+i));} 
    /**
     * Writes the normalized direction and clamped charge, and the anchors under the same indexed
     * keys that m_7378_ reads. m_6087_ and m_6097_ both return false.
     */
    @Override protected void m_7380_(CompoundTag tag){tag.m_128405_("Kind",kind().ordinal()); if(ownerId!=null)tag.m_128362_("Owner",ownerId); Vec3 d=direction(); tag.m_128347_("DirectionX",d.f_82479_); tag.m_128347_("DirectionZ",d.f_82481_); tag.m_128350_("Charge",chargeScale()); tag.m_128350_("Power",power()); tag.m_128405_("LifePenalty",lifePenalty); tag.m_128405_("TerrainAnchorCount",terrainAnchors.size()); for(int i=0;i<terrainAnchors.size();i++)tag.m_128362_("TerrainAnchor"+i,terrainAnchors.get(i));}    @Override public boolean m_6087_(){return false;} @Override public boolean m_6097_(){return false;}
    /**
     * Spreads count particles evenly around radius at 0.12 above the entity, one per point with a
     * small jitter; speed sets their drift.
     */
    private void ring(ServerLevel level, ParticleOptions particle, double radius, int count, double speed) {
        for (int i = 0; i < count; i++) { double angle = Math.PI * 2.0D * i / count; level.m_8767_(particle, m_20185_() + Math.cos(angle) * radius, m_20186_() + 0.12D, m_20189_() + Math.sin(angle) * radius, 1, 0.02D, 0.03D, 0.02D, speed); }
    }
}
