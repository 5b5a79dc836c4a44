/*
 * Draws flame vessel charge effects and charged flame shots with spiral trails, all on the client.
 * The client tick records recent centre points for up to 32 charged shots, keyed by UUID. It drops
 * a trail when its shot is no longer seen, when the level changes or when the player logs out.
 * renderCharge draws effects in front of up to eight nearby charging players. projectile and trail
 * share the rendered counter, reset at the sky stage, which caps shot drawing per frame.
 * screenLight tints the local player's screen while charging.
 */
package com.example.immortal_cultivation_mod.client.flame;

import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.client.ShaderPackCompatibility;
import com.example.immortal_cultivation_mod.flame.ChargedFlameShape;
import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.example.immortal_cultivation_mod.flame.FlameShotEntity;
import com.example.immortal_cultivation_mod.flame.FlameVesselItem;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid="immortal_cultivation_mod",value=Dist.CLIENT)
public final class ChargedFlameRenderer{
    private static final Map<UUID,ArrayDeque<Vec3>> TRAILS=new HashMap<>();
    private static ClientLevel world;
    /**
     * Shots drawn this frame; projectile increments it, and trail only reads it.
     */
    private static int rendered;
    private ChargedFlameRenderer(){}

    /**
     * Only the local player's qi is known, so remote players pass 0 and a true final flag. A local
     * player for whom m_7500_() holds also passes true.
     */
    public static boolean charging(LivingEntity entity){
        if(!entity.m_6084_()||entity.m_5833_()||!entity.m_6117_())return false;
        FlameKind kind=FlameVesselItem.flame(entity.m_21211_());
        LocalPlayer local=Minecraft.m_91087_().f_91074_;
        return FlameVesselItem.chargeEffectsReady(
                kind,entity.m_21252_(),entity==local?ClientData.cultivationData.qi():0,entity!=local||local.m_7500_());
    }

    /**
     * Returns 2 when particles are set to ALL, otherwise 1. It picks the strand count in trail and
     * is handed to ChargedFlameShape.emit.
     */
    private static int detail(){
        return Minecraft.m_91087_().f_91066_.m_231929_().m_231551_()==ParticleStatus.ALL?2:1;
    }

    /**
     * The 1e-5 threshold keeps a degenerate vector away from normalize(); in that case no rotation
     * is applied.
     */
    private static void orient(PoseStack poses,Vec3 forward){
        if(forward.m_82556_()>1e-5){
            poses.m_252781_(new Quaternionf().rotationTo(new Vector3f(0,0,1),
                    new Vector3f((float)forward.f_82479_,(float)forward.f_82480_,(float)forward.f_82481_).normalize()));
        }
    }

    private static Vec3 anchor(LivingEntity caster,float partial,float held){
        Vec3 point=FlameVesselItem.chargeOrigin(caster,held);
        Vec3 eye=caster.m_146892_();
        BlockHitResult hit=caster.m_9236_().m_45547_(
                new ClipContext(eye,point,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,caster));
        // If a block lies between the eye and the charge origin, the point moves to .1 back from
        // the hit along m_20154_(), so it does not sit inside the block.
        if(hit.m_6662_()!=HitResult.Type.MISS)point=hit.m_82450_().m_82546_(caster.m_20154_().m_82490_(.1));
        // Adds the gap between the position at partial and m_20182_(), so the anchor moves
        // smoothly between ticks.
        return point.m_82549_(caster.m_20318_(partial).m_82546_(caster.m_20182_()));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event){
        if(event.phase!=TickEvent.Phase.END)return;
        Minecraft client=Minecraft.m_91087_();
        // A changed level, including null, clears every stored UUID.
        if(world!=client.f_91073_){TRAILS.clear();world=client.f_91073_;}
        if(world==null||client.m_91104_())return;
        HashSet<UUID> alive=new HashSet<>();
        int seen=0;
        for(Entity entity:world.m_104735_()){
            // seen counts only charged shots. From the 33rd on, shots are skipped and left out of
            // alive, so retainAll drops their trails.
            if(!(entity instanceof FlameShotEntity shot)||shot.charge()<=0||++seen>32)continue;
            alive.add(shot.m_20148_());
            ArrayDeque<Vec3> trail=TRAILS.computeIfAbsent(shot.m_20148_(),ID->new ArrayDeque<>());
            GameApi.addFirst(trail,shot.m_20182_().m_82520_(0,shot.m_20206_()*.5,0));
            while(trail.size()>18)GameApi.removeLast(trail);
        }
        TRAILS.keySet().retainAll(alive);
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event){
        TRAILS.clear();
        world=null;
    }

    @SubscribeEvent
    public static void renderCharge(RenderLevelStageEvent event){
        // This stage zeroes the shot counter each frame before shots are drawn.
        if(event.getStage()==RenderLevelStageEvent.Stage.AFTER_SKY){
            rendered=0;
            return;
        }
        if(event.getStage()!=RenderLevelStageEvent.Stage.AFTER_PARTICLES||
                ShaderPackCompatibility.isRenderingShadowPass())return;
        Minecraft client=Minecraft.m_91087_();
        if(client.f_91073_==null)return;
        float partial=event.getPartialTick();
        MultiBufferSource.BufferSource buffers=client.m_91269_().m_110104_();
        Vec3 camera=event.getCamera().m_90583_();
        int seen=0;
        for(AbstractClientPlayer caster:client.f_91073_.m_6907_()){
            // The distance test is squared: 48*48=2304. seen only increments after the other
            // checks pass, so at most eight qualifying casters are drawn.
            if(!charging(caster)||caster.m_20145_()||caster.m_20238_(camera)>48*48||++seen>8)continue;
            // Capped at 90, so held/90 is a strength from 0 to 1; at 45 ticks it is 0.5.
            float held=Math.min(90.0F,caster.m_21252_()+partial);
            FlameKind kind=FlameVesselItem.flame(caster.m_21211_());
            Vec3 center=anchor(caster,partial,held);
            PoseStack poses=event.getPoseStack();
            poses.m_85836_();
            // The effect is translated relative to the camera, then turned to face the caster's
            // look vector.
            Vec3 relative=center.m_82546_(camera);
            poses.m_85837_(relative.f_82479_,relative.f_82480_,relative.f_82481_);
            orient(poses,caster.m_20154_());
            draw(kind,held,held/90.0F,false,poses,buffers);
            poses.m_85849_();
            FlameHeatHaze.observeCharge(kind,center,held/90.0F,
                    ChargedFlameShape.radius(held)*3);
        }
        // Flushes the energy buffer so the charge geometry queued above is drawn at this stage.
        buffers.m_109912_(FlameRenderTypes.energy());
    }

    public static void projectile(
            FlameShotEntity shot,float partial,PoseStack poses,MultiBufferSource buffers){
        // Past 24 shots in a frame, nothing more is drawn, and trail stops at the same limit.
        if(++rendered>24)return;
        poses.m_85836_();
        orient(poses,shot.m_20184_());
        draw(shot.kind(),shot.f_19797_+partial,shot.charge(),true,poses,buffers);
        poses.m_85849_();
        FlameHeatHaze.observeCharge(
                shot.kind(),shot.m_20318_(partial),shot.charge(),2.8F);
    }

    private static void draw(
            FlameKind kind,float age,float strength,boolean flying,PoseStack poses,MultiBufferSource buffers){
        // The consumer and matrix are captured once and reused by every Sink callback during emit.
        VertexConsumer out=buffers.m_6299_(FlameRenderTypes.energy());
        Matrix4f matrix=poses.m_85850_().m_252922_();
        ChargedFlameShape.emit(kind,age,strength,flying,detail(),new ChargedFlameShape.Sink(){
            public void line(Vec3 a,Vec3 b,float width,int color,float alpha){
                FlameVfxRenderer.beam(out,matrix,a,b,width,color,alpha);
            }
            public void core(Vec3 p,float radius,int color,float alpha){
                // Spheres larger than .2 get the 16 and 8 arguments, smaller ones 6 and 4.
                FlameVfxRenderer.sphere(out,matrix,p,radius,color,alpha,radius>.2?16:6,radius>.2?8:4);
            }
            public void leaf(Vec3 p,Vec3 direction,float size,int color,float alpha){
                // A near-zero direction falls back to straight up. If forward is vertical, its
                // cross product with up vanishes and the X axis is used instead.
                Vec3 forward=direction.m_82556_()<.001?new Vec3(0,1,0):direction.m_82541_();
                Vec3 side=forward.m_82537_(new Vec3(0,1,0));
                if(side.m_82556_()<.001)side=new Vec3(1,0,0);
                side=side.m_82541_().m_82490_(size*.38);
                // Builds a diamond: the tail behind p at 20% alpha, two full-alpha sides .38*size
                // out, and the tip ahead at 70%. A thin midrib beam follows, in the color blended
                // 40% toward white.
                FlameVfxRenderer.vertex(out,matrix,p.m_82546_(forward.m_82490_(size)),color,alpha*.2F);
                FlameVfxRenderer.vertex(out,matrix,p.m_82549_(side),color,alpha);
                FlameVfxRenderer.vertex(out,matrix,p.m_82549_(forward.m_82490_(size)),color,alpha*.7F);
                FlameVfxRenderer.vertex(out,matrix,p.m_82546_(side),color,alpha);
                FlameVfxRenderer.beam(
                        out,matrix,p.m_82546_(forward.m_82490_(size)),p.m_82549_(forward.m_82490_(size)),
                        size*.03F,ChargedFlameShape.mix(color,0xffffff,.4F),alpha);
            }
        });
    }

    public static void trail(
            FlameShotEntity shot,float partial,PoseStack poses,MultiBufferSource buffers){
        ArrayDeque<Vec3> points=TRAILS.get(shot.m_20148_());
        if(points==null||points.size()<2||rendered>24)return;
        VertexConsumer out=buffers.m_6299_(FlameRenderTypes.energy());
        Matrix4f matrix=poses.m_85850_().m_252922_();
        Vec3 origin=shot.m_20318_(partial);
        // Starts at the shot's mid-height in its own frame, which matches the half-height offset
        // tick adds to each point.
        Vec3 previous=new Vec3(0,shot.m_20206_()*.5,0);
        Vec3 forward=shot.m_20184_().m_82556_()>.001?shot.m_20184_().m_82541_():new Vec3(0,0,1);
        Vec3 side=forward.m_82537_(new Vec3(0,1,0));
        if(side.m_82556_()<.001)side=new Vec3(1,0,0);
        side=side.m_82541_();
        Vec3 up=side.m_82537_(forward).m_82541_();
        int index=0;
        for(Vec3 position:points){
            Vec3 point=position.m_82546_(origin);
            // Fades from 1 at the newest point; with 18 points, the oldest gets 1-17/18, about
            // .056.
            float remaining=1-(float)index/points.size();
            int strands=detail()==2?9:5;
            for(int strand=0;strand<strands;strand++){
                // Strands are spaced evenly around the flight axis. The ring turns .45 rad per
                // tick of age and twists .7 rad per step back along the trail.
                double angle=strand*Math.PI*2/strands+(shot.f_19797_+partial)*.45-index*.7;
                // Radius .42 is scaled by charge and remaining. The older end uses 80% of the
                // offset, so each strand narrows inward as it runs back.
                Vec3 offset=side.m_82490_(Math.cos(angle)*.42).m_82549_(up.m_82490_(Math.sin(angle)*.42))
                        .m_82490_(shot.charge()*remaining);
                FlameVfxRenderer.beam(out,matrix,previous.m_82549_(offset),point.m_82549_(offset.m_82490_(.8)),
                        (.055F+shot.charge()*.08F)*remaining,
                        strand%3==0?ChargedFlameShape.coreColor(shot.kind(),.4F):shot.kind().color(),
                        remaining*.55F);
            }
            previous=point;
            index++;
        }
    }

    @SubscribeEvent
    public static void screenLight(RenderGuiEvent.Pre event){
        Minecraft client=Minecraft.m_91087_();
        if(client.f_91074_==null||client.f_91066_.f_92062_||!charging(client.f_91074_))return;
        float held=client.f_91074_.m_21252_()+event.getPartialTick();
        FlameKind kind=FlameVesselItem.flame(client.f_91074_.m_21211_());
        // held is not capped here. Two flashes fade out: 18 to 0 over ticks 87-90, and 14 to 0
        // over 70-75. At held 88, the base 13*88/90 is 12.7 and the flash is 12, so alpha is 24,
        // halved to 12 for NETHER.
        float flash=held>=87&&held<90?18*(1-(held-87)/3):
                held>=70&&held<75?14*(1-(held-70)/5):0;
        int alpha=(int)(Math.min(held/90.0F,1)*13+flash);
        if(kind==FlameKind.NETHER)alpha/=2;
        GuiGraphics gui=event.getGuiGraphics();
        // A full-screen gradient in the flame color, running from alpha at one end to a third of
        // it at the other.
        gui.m_280024_(0,0,gui.m_280182_(),gui.m_280206_(),
                alpha<<24|kind.color(),(alpha/3)<<24|kind.color());
    }
}
