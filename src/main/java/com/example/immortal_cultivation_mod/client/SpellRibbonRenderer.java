/*
 * Draws client-side spell visuals as glowing ribbon strokes, translucent surfaces and billboard
 * motes, using shapes supplied by SpellRibbonShapes. Server payloads enter through accept and
 * become timed pulses; the client tick handler expires them, spawns particle accents and records
 * short position histories for spell projectiles. The render handler then draws entity-bound
 * spells, status auras, projectile wakes and live pulses into one batch. Surfaces are queued
 * during drawing and flushed last, sorted back to front. All of this state is static and is wiped
 * whenever the client level instance changes.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.effect.SpellRibbonShapes;
import com.example.immortal_cultivation_mod.entity.DingshenProjectileEntity;
import com.example.immortal_cultivation_mod.entity.DuanliuKongdunDomeEntity;
import com.example.immortal_cultivation_mod.entity.DuanliuKongdunProjectileEntity;
import com.example.immortal_cultivation_mod.entity.ElementalTechniqueAreaEntity;
import com.example.immortal_cultivation_mod.entity.ElementalTechniqueProjectileEntity;
import com.example.immortal_cultivation_mod.entity.IgniteFlareProjectileEntity;
import com.example.immortal_cultivation_mod.entity.JinmangChuanshaProjectileEntity;
import com.example.immortal_cultivation_mod.entity.LightBeamProjectileEntity;
import com.example.immortal_cultivation_mod.entity.LightningProjectileEntity;
import com.example.immortal_cultivation_mod.entity.LingzhiBulletProjectileEntity;
import com.example.immortal_cultivation_mod.entity.StarfallProjectileEntity;
import com.example.immortal_cultivation_mod.entity.SwordTechniqueProjectileEntity;
import com.example.immortal_cultivation_mod.entity.TianyunFenchengMeteorEntity;
import com.example.immortal_cultivation_mod.entity.WindBladeProjectileEntity;
import com.example.immortal_cultivation_mod.entity.XinliaoFireballEntity;
import com.example.immortal_cultivation_mod.entity.YaoguangFlashEntity;
import com.example.immortal_cultivation_mod.entity.YihenCiProjectileEntity;
import com.example.immortal_cultivation_mod.entity.ZhenshanPalmEntity;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.RenderStates;
import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.example.immortal_cultivation_mod.network.SpellRibbonPayload;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class SpellRibbonRenderer {
    /**
     * Level that TRAILS and PULSES belong to; use() compares against it to detect a level switch.
     */
    private static ClientLevel level;
    /**
     * Recent positions per projectile entity id, oldest first, rebuilt each tick and read by
     * wake().
     */
    private static final Map<Integer, ArrayDeque<Vec3>> TRAILS = new HashMap<>();
    /**
     * Insertion-ordered, so pulses are ticked and drawn in arrival order.
     */
    private static final Map<String, Pulse> PULSES = new LinkedHashMap<>();
    /**
     * Counter that gives every pulse without an entity anchor its own key, so such pulses never
     * replace one another.
     */
    private static long serial;
    /**
     * Quads emitted in the current frame; each draw path stops adding once it passes 42000, so a
     * frame can overshoot by the last batch it started.
     */
    private static int quads;
    /**
     * born is kept across refreshes so the animation age continues, and expires is the level time
     * at which tick() drops the pulse.
     */
    private record Pulse(SpellRibbonPayload data,long born,long expires){}
    private SpellRibbonRenderer() {}
    /**
     * Any change of level, including to null, clears both caches first, so stale entity ids and
     * pulses never carry over into another world.
     */
    private static boolean use(ClientLevel current) {
        if (current != level) { TRAILS.clear(); PULSES.clear(); level = current; }
        return current != null;
    }
    /**
     * Stores or refreshes a pulse. Payloads for another dimension, or for spells that are neither
     * in SPELLS nor "fire_burst", are ignored.
     */
    public static void accept(SpellRibbonPayload p) {
        if (!use(Minecraft.m_91087_().f_91073_) || !p.dimension().equals(level.m_46472_().m_135782_())
                || (!SpellRibbonShapes.SPELLS.contains(p.spell()) && !"fire_burst".equals(p.spell()))) return;
        // Anchored pulses key on spell and entity, so a repeat payload refreshes the existing
        // entry.
        String key = p.entityId()>=0 ? p.spell()+":"+p.entityId() : p.spell()+":"+(serial++);
        // A non-positive duration cancels a pulse instead of creating one.
        if (p.duration()<=0) { PULSES.remove(key); return; }
        // Caps the map at 128 entries; refreshes of existing keys are still accepted when full.
        if (PULSES.size()>=128 && !PULSES.containsKey(key)) return;
        Pulse old = PULSES.get(key); long now = level.m_46467_();
        // Lifetime is capped at 80 ticks: a duration of 200 received at time 1000 expires at 1080,
        // not 1200.
        PULSES.put(key,new Pulse(p,old==null?now:old.born,now+Math.min(80,p.duration())));
        // The particle burst fires only on first arrival, not on refreshes.
        if (old==null) SpellParticleAccents.burst(p.spell(),p.position(),p.direction(),p.radius());
    }
    /**
     * Maps registered visual entities to the shared spell geometry. Returns
     * null for entities without a known spell shape.
     */
    public static String spell(Entity e) {
        // Entities that match no branch leave id null; it is replaced by an empty string before
        // the SPELLS lookup, and any id not in SPELLS yields null.
        String id=null;
        if(e instanceof ElementalTechniqueAreaEntity a)id=a.kind().name().toLowerCase(Locale.ROOT);
        else if(e instanceof ElementalTechniqueProjectileEntity j)id=j.kind().name().toLowerCase(Locale.ROOT);
        else if(e instanceof SwordTechniqueProjectileEntity s)id=s.kind().name().toLowerCase(Locale.ROOT);
        else if(e instanceof JinmangChuanshaProjectileEntity)id="jinmang_chuansha";
        else if(e instanceof TianyunFenchengMeteorEntity)id="tianyun_fencheng";
        else if(e instanceof WindBladeProjectileEntity)id="wind_blade";
        else if(e instanceof LingzhiBulletProjectileEntity)id="lingzhi_bullet";
        else if(e instanceof LightBeamProjectileEntity)id="light_beam_attack";
        else if(e instanceof IgniteFlareProjectileEntity)id="ignite_flare";
        else if(e instanceof LightningProjectileEntity l)id=l.isGreater()?"wulei_zhengfa":"yinlei_jue";
        else if(e instanceof DingshenProjectileEntity)id="dingshen";
        else if(e instanceof YihenCiProjectileEntity)id="yihen_ci";
        else if(e instanceof XinliaoFireballEntity)id="jinhuo_xinliao";
        else if(e instanceof StarfallProjectileEntity)id="suigui_xingyun";
        else if(e instanceof DuanliuKongdunDomeEntity||e instanceof DuanliuKongdunProjectileEntity)id="duanliu_kongdun";
        else if(e instanceof YaoguangFlashEntity)id="yaoguang_shan";
        // Enum-derived ids pass only if their lowercased name is also a SPELLS entry.
        return SpellRibbonShapes.SPELLS.contains(id==null?"":id)?id:null;
    }
    /**
     * Runs once per client tick at the END phase and is skipped when there is no level, when
     * f_91074_ is null or when m_91104_() is true.
     */
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event){
        if(event.phase!=TickEvent.Phase.END)return; Minecraft mc=Minecraft.m_91087_();
        if(!use(mc.f_91073_)||mc.f_91074_==null||mc.m_91104_())return;
        // Expiry happens here, before the particle pass, so expired pulses spawn no more trail
        // particles.
        PULSES.values().removeIf(pulse->pulse.expires<=level.m_46467_());
        // Anchorless pulses emit at their payload position. Anchored ones emit at the anchor
        // raised by half of m_20206_, but only while the anchor resolves and passes m_6084_.
        for(Pulse pulse:PULSES.values()){SpellRibbonPayload p=pulse.data;Entity od=p.entityId()<0?null:level.m_6815_(p.entityId());if(p.entityId()<0||(od!=null&&od.m_6084_()))SpellParticleAccents.trail(p.spell(),od==null?p.position():od.m_20182_().m_82520_(0,od.m_20206_()*.5,0),Vec3.f_82478_,p.entityId(),p.radius());}
        // Collects ids of projectiles tracked this tick; at most 128, after which scanning stops.
        Set<Integer>active=new HashSet<>();
        for(Entity e:level.m_104735_()){
            if(active.size()>=128)break;
            // Particle trails use a 48-block radius (2304 squared). ZhenshanPalmEntity is forced
            // to its own id even though spell() gives it none.
            if(e.m_6084_()&&e.m_20280_(mc.f_91074_)<=2304){String spell=spell(e); if(e instanceof ZhenshanPalmEntity)spell="zhenshan_palm";
            if(spell!=null)SpellParticleAccents.trail(spell,e.m_20182_(),e.m_20184_(),e.m_19879_(),.5);}
            // Position history is kept only for live Projectile spells within 112 blocks, matching
            // the render cull distance.
            if(!(e instanceof Projectile)||!e.m_6084_()||e.m_20280_(mc.f_91074_)>112*112||spell(e)==null)continue;
            active.add(e.m_19879_()); ArrayDeque<Vec3>l=TRAILS.computeIfAbsent(e.m_19879_(), ignored->new ArrayDeque<>());
            // A jump of more than 24 blocks since the last sample restarts the history, so the
            // wake never stretches across a teleport.
            if(!l.isEmpty()&&GameApi.getLast(l).m_82557_(e.m_20182_())>24*24)l.clear();
            // History keeps the newest 18 samples.
            l.addLast(e.m_20182_()); while(l.size()>18)GameApi.removeFirst(l);
        } TRAILS.keySet().retainAll(active);
    }
    /**
     * Draws after particles and skips shadow passes. Entity spells, auras and pulses go into
     * FilamentVfx.TYPE, and queued surfaces are flushed at the end.
     */
    @SubscribeEvent public static void render(RenderLevelStageEvent event){
        if(event.getStage()!=RenderLevelStageEvent.Stage.AFTER_PARTICLES||ShaderPackCompatibility.isRenderingShadowPass())return; Minecraft mc=Minecraft.m_91087_();
        // The quad budget and the surface queue are reset once per frame.
        if(!use(mc.f_91073_)||mc.f_91074_==null)return; float partial=event.getPartialTick();MultiBufferSource.BufferSource src=mc.m_91269_().m_110104_();VertexConsumer out=src.m_6299_(FilamentVfx.TYPE);Matrix4f m=event.getPoseStack().m_85850_().m_252922_();Vec3 camera=event.getCamera().m_90583_();quads=0; SURFACES.clear();
        for(Entity e:level.m_104735_()) {
            if(quads>42000) break;
            // Positions are interpolated with the partial tick, and age is ticks lived plus the
            // partial tick, so animations run smoothly between ticks.
            if(!e.m_6084_()||e.m_20182_().m_82557_(camera)>112*112)continue; String id=spell(e); Vec3 p=e.m_20318_(partial); double age=e.f_19797_+partial;
            // Non-projectiles are drawn facing +Z; projectiles face along their motion.
            if(id!=null){boolean projectile=e instanceof Projectile; Vec3 dir=projectile?e.m_20184_():new Vec3(0,0,1);
            double s=1; if(e instanceof ElementalTechniqueAreaEntity area&&area.fullyCharged())s=1.3;
            // Small projectiles are shrunk to a fraction of the shape scale. The ignite flare is
            // overridden again below.
            if(e instanceof LightningProjectileEntity||e instanceof IgniteFlareProjectileEntity||e instanceof DingshenProjectileEntity)s=.16;
            // tianfeng_zhui stops drawing once its age reaches 44 ticks.
            if(e instanceof DuanliuKongdunProjectileEntity)s=.055; if(id.equals("tianfeng_zhui")&&age>=44)continue;
            // An impacted meteor switches to the fire_burst shape, aged from impact. A blastRadius
            // of 6 gives size 2, and anything under 3 stays at 1.
            if(e instanceof TianyunFenchengMeteorEntity meteor&&meteor.impacted()){id="fire_burst";age=meteor.impactAge()+partial;s=Math.max(1,meteor.blastRadius()/3f);}
            float opacity=1; if(e instanceof IgniteFlareProjectileEntity){s=.1;opacity=.45f;}
            // The shape timeline is squeezed so the warning always ends at age 20. With a 30-tick
            // warning, age 15 becomes 10 and age 34 becomes 24. Opacity then holds for 4 ticks and
            // fades over 4: age 26 with a 20-tick warning gives 0.5.
            if(e instanceof ElementalTechniqueAreaEntity area&&id.equals("tianguang_guansha")){double warning=area.fullyCharged()?30:20;if(age>=warning)opacity=(float)Mth.m_14008_(1-(age-warning-4)/4,0,1);age=age<warning?age*20/warning:20+age-warning;}
            // Shifts the fireball opposite to the same up vector draw() builds (axis cross right),
            // by 1.15 times the scale.
            Vec3 drawPos=p; if(e instanceof XinliaoFireballEntity){Vec3 axis=dir.m_82556_()<1.0e-5?new Vec3(0,0,1):dir.m_82541_();Vec3 right=(Math.abs(axis.f_82480_)>.95?new Vec3(1,0,0):new Vec3(0,1,0).m_82537_(axis)).m_82541_();drawPos=p.m_82546_(axis.m_82537_(right).m_82541_().m_82490_(1.15*s));}
            draw(out,m,camera,id,drawPos,dir,age,s,opacity);if(projectile)wake(out,m,camera,e,p,id,partial);}
            // Auras for the m_91288_ entity drop to 0.23 opacity when the m_92176_().m_90612_()
            // check passes. Each active effect adds its own aura shape.
            if(e instanceof LivingEntity le){float auraOpacity=e==mc.m_91288_()&&mc.f_91066_.m_92176_().m_90612_()?.23f:1f;if(NativeSpellVfx.isMeditating(le))draw(out,m,camera,"meditating",p,new Vec3(0,0,1),age,1,auraOpacity);if(le.m_21023_(ModEffects.DINGSHEN.get()))draw(out,m,camera,"dingshen",p,new Vec3(0,0,1),age,1,auraOpacity);if(le.m_21023_(ModEffects.MULING_SHENGXI.get()))draw(out,m,camera,"muling_shengxi",p,new Vec3(0,0,1),age,1,auraOpacity);if(le.m_21023_(ModEffects.XUE_GUIYUAN_RECOVERY.get()))draw(out,m,camera,"xue_guiyuan_shu",p,new Vec3(0,0,1),age,1,auraOpacity);if(le.m_21023_(ModEffects.SHIXU_CHILIU.get()))draw(out,m,camera,"shixu_chiliu",p,new Vec3(0,0,1),age,1,auraOpacity);}}
        // Pulses whose anchor has gone are skipped rather than drawn at a stale position. Opacity
        // fades over the final 5 ticks, so 2.5 ticks left gives 0.5. The payload radius is used as
        // the size.
        for(Pulse pulse:PULSES.values()){SpellRibbonPayload data=pulse.data;Entity od=data.entityId()<0?null:level.m_6815_(data.entityId());if(data.entityId()>=0&&(od==null||!od.m_6084_()))continue;Vec3 p=od==null?data.position():od.m_20318_(partial).m_82549_(data.spell().equals("yuangang_hujie")?new Vec3(0,od.m_20206_()*.5,0):Vec3.f_82478_);if(p.m_82557_(camera)>112*112)continue;double age=level.m_46467_()-pulse.born+partial;float opacity=Math.min(1,(pulse.expires-level.m_46467_()-partial)/5f);if(data.spell().equals("ignite_flare")&&data.radius()<=.55f)opacity*=.45f;draw(out,m,camera,data.spell(),p,data.direction(),age,data.radius(),opacity);}
        // Surfaces go through their own buffer after all strokes are queued.
        flushDetails(m,camera);
        src.m_109912_(FilamentVfx.TYPE);
    }
    /**
     * Builds an orthonormal frame from dir, with f forward, r right and u up. Shape-local x, y and
     * z map onto r, u and f scaled by size, and every shape primitive is converted to world
     * geometry.
     */
    public static void draw(VertexConsumer out,Matrix4f m,Vec3 camera,String id,Vec3 center,Vec3 dir,double age,double size,float opacity){
        if(quads>42000)return;
        // A zero direction falls back to +Z. A nearly vertical forward uses the X axis instead of
        // world up for the cross product, so the right vector never degenerates.
        int color=SpellRibbonShapes.color(id);float red=(color>>16&255)/255f,green=(color>>8&255)/255f,blue=(color&255)/255f;Vec3 f=dir.m_82556_()<1e-5?new Vec3(0,0,1):dir.m_82541_();Vec3 r=(Math.abs(f.f_82480_)>.95?new Vec3(1,0,0):new Vec3(0,1,0).m_82537_(f)).m_82541_();Vec3 u=f.m_82537_(r).m_82541_();
        // Curve resolution follows the particle setting: 12, 18 or 28 segments.
        ParticleStatus quality=Minecraft.m_91087_().f_91066_.m_231929_().m_231551_();int segments=quality==ParticleStatus.MINIMAL?12:quality==ParticleStatus.DECREASED?18:28;Function<Vec3,Vec3>world=v->center.m_82549_(r.m_82490_(v.f_82479_*size)).m_82549_(u.m_82490_(v.f_82480_*size)).m_82549_(f.m_82490_(v.f_82481_*size));
        // Camera right and up vectors let motes face the viewer.
        Vec3 cameraRight=new Vec3(Minecraft.m_91087_().f_91063_.m_109153_().m_253121_().transform(new Vector3f(1,0,0)));Vec3 cameraUp=new Vec3(Minecraft.m_91087_().f_91063_.m_109153_().m_253121_().transform(new Vector3f(0,1,0)));
        // Stroke widths scale with size but only up to 2.5, so large spells do not get fat lines.
        // Patches are queued up to 2048 per frame. Each mote is a faint halo four times wider at
        // 16% alpha plus a core blended 55% toward its tone over a 0.45 grey base.
        SpellRibbonShapes.emit(id,age,new SpellRibbonShapes.Sink(){public void segment(Vec3 a,Vec3 b,double w,float alpha){light(out,m,camera,world.apply(a),world.apply(b),w*Math.min(size,2.5),red,green,blue(color),alpha*opacity);}public void accent(Vec3 a,Vec3 b,double w,float alpha,int accent){light(out,m,camera,world.apply(a),world.apply(b),w*Math.min(size,2.5),(accent>>16&255)/255f,(accent>>8&255)/255f,blue(accent),alpha*opacity);}public void patch(Vec3 a,Vec3 b,Vec3 c,Vec3 d,int tone,float alpha){if(SURFACES.size()<2048)SURFACES.add(new Surface(world.apply(a),world.apply(b),world.apply(c),world.apply(d),tone,alpha*opacity));}public void mote(Vec3 position,double moteSize,int tone,float alpha){if(quads>42000)return;Vec3 p=world.apply(position);double s=moteSize*Math.min(size,2.5);float mr=(tone>>16&255)/255f,mg=(tone>>8&255)/255f,mb=blue(tone);quads+=FilamentVfx.halo(out,m,p,camera,cameraRight,cameraUp,s*4,mr,mg,mb,alpha*opacity*.16f);quads+=FilamentVfx.halo(out,m,p,camera,cameraRight,cameraUp,s,.45f+mr*.55f,.45f+mg*.55f,.45f+mb*.55f,alpha*opacity);}},segments);
    }
    /**
     * Extracts the low byte of a packed RGB color as a 0..1 channel.
     */
    private static float blue(int color){return(color&255)/255f;}
    /**
     * Surfaces use their own buffer and a translucent, unculled, LEQUAL-depth render type, so both
     * faces of a rift or shield show.
     */
    private record Surface(Vec3 a,Vec3 b,Vec3 c,Vec3 d,int tone,float alpha){}private static final List<Surface>SURFACES=new ArrayList<>();private static final MultiBufferSource.BufferSource SURFACE_BUFFER=MultiBufferSource.m_109898_(new BufferBuilder(65536));private static final RenderType SURFACE_TYPE=RenderType.m_173215_("spell_rift_and_shield_surfaces",DefaultVertexFormat.f_85815_,VertexFormat.Mode.QUADS,65536,false,true,RenderType.CompositeState.m_110628_().m_173292_(new RenderStateShard.ShaderStateShard(GameRenderer::m_172811_)).m_110685_(RenderStates.TRANSLUCENT_TRANSPARENCY).m_110663_(RenderStates.LEQUAL_DEPTH_TEST).m_110687_(RenderStates.COLOR_WRITE).m_110661_(RenderStates.NO_CULL).m_110675_(FilamentVfx.WORLD_TARGET).m_110691_(false));
    /**
     * Surfaces are sorted farthest first by their first corner so translucent blending composes
     * back to front. Vertices are written relative to the camera, alpha is clamped to 0..1, and
     * the queue is cleared after the batch is ended.
     */
    public static void flushDetails(Matrix4f m,Vec3 camera){if(SURFACES.isEmpty())return;SURFACES.sort(Comparator.comparingDouble((Surface s)->s.a.m_82557_(camera)).reversed());VertexConsumer out=SURFACE_BUFFER.m_6299_(SURFACE_TYPE);for(Surface s:SURFACES)for(Vec3 p:List.of(s.a,s.b,s.c,s.d)){Vec3 r=p.m_82546_(camera);VertexCompat.vertex(out,m,(float)r.f_82479_,(float)r.f_82480_,(float)r.f_82481_).m_85950_((s.tone>>16&255)/255f,(s.tone>>8&255)/255f,blue(s.tone),Mth.m_14036_(s.alpha,0,1)).m_5752_();}SURFACE_BUFFER.m_109912_(SURFACE_TYPE);SURFACES.clear();}
    /**
     * Needs at least two history samples, then appends the interpolated head. Light beams keep
     * only the last three points. Three strands offset in phase by 2.1 radians curl around the
     * path. Because f = i/size grows toward the head, the curl shrinks while width and alpha grow:
     * with 4 points, the last segment has f = 0.75.
     */
    private static void wake(VertexConsumer out,Matrix4f m,Vec3 camera,Entity e,Vec3 head,String id,float partial){ArrayDeque<Vec3>t=TRAILS.get(e.m_19879_());if(t==null||t.size()<2)return;ArrayList<Vec3>pts=new ArrayList<>(t);pts.add(head);int color=SpellRibbonShapes.color(id);if(id.equals("light_beam_attack") && pts.size() > 3)pts=new ArrayList<>(pts.subList(pts.size()-3,pts.size()));float r=(color>>16&255)/255f,g=(color>>8&255)/255f,b=(color&255)/255f;for(int s=0;s<3;s++)for(int i=1;i<pts.size();i++){double f=(double)i/pts.size();double phase=e.f_19797_*.17+s*2.1;Vec3 curl=new Vec3(Math.sin(phase+i*.4),Math.cos(phase+i*.3),0).m_82490_(.11*(1-f));double w=id.equals("light_beam_attack")?.018:id.equals("ignite_flare")?.028:.055;float opacity=id.equals("ignite_flare")?.3f:.7f;light(out,m,camera,pts.get(i-1).m_82549_(curl),pts.get(i).m_82549_(curl),w*f,r,g,b,(float)(f*opacity));}}
    /**
     * Each stroke is three ribbons: a 9x-wide glow at 11% alpha, a 3.3x-wide band at 36%, and a
     * core lightened 60% toward its color over a 0.4 base at full alpha.
     */
    private static void light(VertexConsumer out,Matrix4f m,Vec3 camera,Vec3 a,Vec3 b,double width,float r,float g,float bb,float alpha){if(quads>42000)return;quads+=FilamentVfx.ribbon(out,m,a,b,camera,width*9,r,g,bb,alpha*.11f,alpha*.11f);quads+=FilamentVfx.ribbon(out,m,a,b,camera,width*3.3,r,g,bb,alpha*.36f,alpha*.36f);quads+=FilamentVfx.ribbon(out,m,a,b,camera,width,.4f+r*.6f,.4f+g*.6f,.4f+bb*.6f,alpha,alpha);}
}
