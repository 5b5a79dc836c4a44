/*
 * Draws a stack of overlapping, tinted quads over a burning living entity with a custom render
 * type and shader. register loads the shader on the mod event bus, and TYPE reads it lazily
 * through shader() each time its shader state is applied, so the type can be built before loading
 * finishes. color picks the tint, and render sizes the stack from the entity's width and height.
 */
package com.example.immortal_cultivation_mod.client.flame;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.example.immortal_cultivation_mod.flame.SpiritFlameBurnEffect;
import com.example.immortal_cultivation_mod.forgecompat.RenderStates;
import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

@Mod.EventBusSubscriber(modid="immortal_cultivation_mod",value=Dist.CLIENT,bus=Mod.EventBusSubscriber.Bus.MOD)
public final class BurningFlameVisuals{
    private static ShaderInstance shader;
    /**
     * Quads in the same vertex format the shader is loaded with; the atlas is bound with blur and
     * mipmaps off, and culling is off so the flat layers still show from behind.
     */
    private static final RenderType TYPE=RenderType.m_173215_(
            "cultivation_burning_flame",
            DefaultVertexFormat.f_85819_,
            VertexFormat.Mode.QUADS,
            2048,
            false,
            true,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(new RenderStateShard.ShaderStateShard(BurningFlameVisuals::shader))
                    .m_173290_(new RenderStateShard.TextureStateShard(
                            TextureAtlas.f_118259_,
                            false,
                            false))
                    .m_110685_(RenderStates.TRANSLUCENT_TRANSPARENCY)
                    .m_110661_(RenderStates.NO_CULL)
                    .m_110687_(RenderStates.COLOR_DEPTH_WRITE)
                    .m_110691_(false));

    private BurningFlameVisuals(){}

    /**
     * Falls back to GameRenderer.m_172820_() until register has stored an instance, so the shader
     * state never gets null.
     */
    public static ShaderInstance shader(){
        return shader!=null?shader:GameRenderer.m_172820_();
    }

    @SubscribeEvent
    public static void register(RegisterShadersEvent event) throws IOException{
        // The callback replaces the static field once the shader is built; the format given here
        // must match the one TYPE declares.
        event.registerShader(
                new ShaderInstance(
                        event.getResourceProvider(),
                        new ResourceLocation("immortal_cultivation_mod","burning_flame"),
                        DefaultVertexFormat.f_85819_),
                instance->shader=instance);
    }

    /**
     * A spirit flame kind takes priority over the qi fire burn effect. With neither, the result is
     * -1, which render turns into opaque white. With the effect, an m_19564_() above zero gives
     * 0xff492a and zero gives 0x39bfcf.
     */
    public static int color(LivingEntity entity){
        FlameKind kind=SpiritFlameBurnEffect.kind(entity);
        if(kind!=null)return kind.color();
        MobEffectInstance qiFireBurn=entity.m_21124_(ModEffects.QI_FIRE_BURN.get());
        return qiFireBurn==null?-1:qiFireBurn.m_19564_()>0?0xff492a:0x39bfcf;
    }

    public static void render(
            PoseStack poses,
            MultiBufferSource buffers,
            LivingEntity entity,
            Quaternionf rotation){
        int tint=0xff000000|color(entity);
        TextureAtlasSprite first=ModelBakery.f_119219_.m_119204_();
        TextureAtlasSprite second=ModelBakery.f_119220_.m_119204_();
        poses.m_85836_();
        // Layers are measured in units of the scaled width. For width 0.6 and height 1.8, scale is
        // 0.84 and remaining is about 2.14, which the loop uses up in five steps of .45.
        float scale=entity.m_20205_()*1.4f;
        poses.m_85841_(scale,scale,scale);
        float remaining=entity.m_20206_()/scale;
        float halfWidth=.5f;
        float offset=0;
        float depth=0;
        poses.m_252781_(rotation);
        // Pulls the stack back .02 for each whole unit of remaining: with 2.14 the shift is
        // .3-.04=.26.
        poses.m_252880_(0,0,.3f-(int)remaining*.02f);
        VertexConsumer out=buffers.m_6299_(TYPE);
        // Each 1.4-tall quad starts .45 above the last, so neighbours overlap. It is also 10%
        // narrower (half-widths .5, .45, .405) and .03 further back.
        for(int layer=0;remaining>0;layer++){
            TextureAtlasSprite sprite=layer%2==0?first:second;
            float u0=sprite.m_118409_();
            float u1=sprite.m_118410_();
            // Layers 0-1, 4-5, and so on get mirrored texture coordinates; layers 2-3, 6-7 keep
            // the sprite's own orientation. The sprite itself alternates every layer.
            if(layer/2%2==0){
                float swap=u0;
                u0=u1;
                u1=swap;
            }
            Matrix4f pose=poses.m_85850_().m_252922_();
            VertexCompat.vertex(out,pose,-halfWidth,-offset,depth).m_7421_(u1,sprite.m_118412_()).m_193479_(tint).m_5752_();
            VertexCompat.vertex(out,pose,halfWidth,-offset,depth).m_7421_(u0,sprite.m_118412_()).m_193479_(tint).m_5752_();
            VertexCompat.vertex(out,pose,halfWidth,1.4f-offset,depth).m_7421_(u0,sprite.m_118411_()).m_193479_(tint).m_5752_();
            VertexCompat.vertex(out,pose,-halfWidth,1.4f-offset,depth).m_7421_(u1,sprite.m_118411_()).m_193479_(tint).m_5752_();
            remaining-=.45f;
            offset-=.45f;
            halfWidth*=.9f;
            depth-=.03f;
        }
        poses.m_85849_();
    }
}
