/*
 * Renders an elemental technique area entity as animated glowing geometry, optionally followed by
 * an item model. m_7392_ opens a SpellGlowBuffers support scope, draws the geometry, then draws
 * the entity's model stack if it has one. renderTechniqueGeometry scales for fully charged casts
 * and picks one per-kind routine. Each routine builds its look from shared primitives: rings,
 * discs, radial spokes, cylinders and helices, and every primitive writes its quads through
 * glowVertex into the consumer returned by SpellGlowBuffers.get. Animation timing comes only from
 * the entity's tick count plus partialTick, so the geometry holds no state between frames.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.client.SpellGlowBuffers;
import com.example.immortal_cultivation_mod.client.SpellRibbonRenderer;
import com.example.immortal_cultivation_mod.entity.ElementalTechniqueAreaEntity;
import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

public final class ElementalTechniqueAreaRenderer extends EntityRenderer<ElementalTechniqueAreaEntity> {
    private static final ResourceLocation WHITE_TEXTURE = new ResourceLocation("minecraft", "textures/misc/white.png");
    /**
     * The field f_114477_ is set to zero once here and is not touched again by this renderer.
     */
    public ElementalTechniqueAreaRenderer(EntityRendererProvider.Context context) { super(context); this.f_114477_ = 0F; }
    @Override
    public void m_7392_(ElementalTechniqueAreaEntity entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // The support flag is true only when SpellRibbonRenderer finds a spell for this entity.
        // Both the geometry and the item model are drawn inside this scope, and try-with-resources
        // closes it on the early return as well.
        try (SpellGlowBuffers.SupportScope support = SpellGlowBuffers.support(SpellRibbonRenderer.spell(entity) != null)) {
            renderTechniqueGeometry(entity, partialTick, poseStack, buffer);
        ItemStack stack = entity.modelStack();
        // When m_41619_ reports the stack, only the base renderer runs and the method returns, so
        // the model transforms below are never pushed.
        if (stack.m_41619_()) { super.m_7392_(entity, yaw, partialTick, poseStack, buffer, packedLight); return; }
        // The model is lifted by modelYOffset and turned by the negated m_146908_ value. The
        // m_85836_/m_85849_ pair keeps these transforms from leaking into super.m_7392_.
        poseStack.m_85836_(); poseStack.m_85837_(0D, entity.modelYOffset(partialTick), 0D); poseStack.m_252781_(Axis.f_252436_.m_252977_(-entity.m_146908_()));
        // WANTENG_JIAOSHA also spins its model continuously by 1.2 degrees per tick on top of the
        // facing turn.
        if (entity.kind() == ElementalTechniqueAreaEntity.Kind.WANTENG_JIAOSHA) poseStack.m_252781_(Axis.f_252436_.m_252977_((entity.f_19797_ + partialTick) * 1.2F));
        // The model is drawn smaller when a spell ribbon exists for the entity (0.38) than when
        // none exists (0.72).
        float pictorialScale = SpellRibbonRenderer.spell(entity) != null ? 0.38F : 0.72F;
        // Only the horizontal axes get the 1.3 boost for a fully charged DIYAN_QIANG; the vertical
        // axis is not boosted. For example, with modelScale 1, growth 1 and no spell, a charged
        // DIYAN_QIANG scales x and z by 1.3 × 0.72 = 0.936 and y by 0.72.
        float scale = entity.modelScale() * entity.modelGrowth(partialTick) * (entity.fullyCharged() && entity.kind() == ElementalTechniqueAreaEntity.Kind.DIYAN_QIANG ? 1.3F : 1F) * pictorialScale;
        poseStack.m_85841_(scale, entity.modelScale() * entity.modelGrowth(partialTick) * pictorialScale, entity.modelScale() * entity.modelGrowth(partialTick) * (entity.fullyCharged() && entity.kind() == ElementalTechniqueAreaEntity.Kind.DIYAN_QIANG ? 1.3F : 1F) * pictorialScale);
        // The model uses the fixed packed light 15728880 rather than packedLight, so the world
        // lighting passed in does not dim it.
        Minecraft.m_91087_().m_91291_().m_269128_(stack, ItemDisplayContext.FIXED, 15728880, OverlayTexture.f_118083_, poseStack, buffer, entity.m_9236_(), entity.m_19879_());
        poseStack.m_85849_(); super.m_7392_(entity, yaw, partialTick, poseStack, buffer, packedLight);
        }
    }
    /**
     * All geometry is drawn in the entity's local space, and each per-kind routine is a pure
     * function of age.
     */
    private static void renderTechniqueGeometry(ElementalTechniqueAreaEntity entity, float partialTick, PoseStack poseStack, MultiBufferSource buffer) {
        float age = entity.f_19797_ + partialTick;
        // Fully charged casts widen the whole area uniformly on x and z. For example,
        // SHANBENG_YIN's outer ring of radius 6 becomes 6 × 1.3333334 = 8. Uncharged casts, and
        // kinds with no case here, stay at 1.
        float areaScale = entity.fullyCharged() ? switch (entity.kind()) {
            case JINGJI_TUSHENG, WANTENG_JIAOSHA -> 1.2F; case CHIYAN_LONGJUAN, BINGZHUI_YU -> 1.25F; case SHANBENG_YIN -> 1.3333334F;
            case CANGLANG_CHONG -> 1.2857143F; case WULEI_HONGDING, TIANGUANG_GUANSHA -> 1.5F; case HANYU_FENGDI -> 1.2857143F;
            case TIANFENG_ZHUI -> 1.4F; default -> 1F;
        } : 1F;
        // CHIYAN_LONGJUAN is the only kind that also grows in height when charged, so its tornado
        // gets 25% taller.
        float heightScale = entity.fullyCharged() && entity.kind() == ElementalTechniqueAreaEntity.Kind.CHIYAN_LONGJUAN ? 1.25F : 1F;
        poseStack.m_85836_(); poseStack.m_85841_(areaScale, heightScale, areaScale);
        // There is no default branch, so a kind with no case here draws no geometry but still
        // pushes and pops the scale.
        switch (entity.kind()) {
            case JINGJI_TUSHENG -> renderThornTelegraph(age, poseStack, buffer);
            case WANTENG_JIAOSHA -> renderVineDomain(age, poseStack, buffer);
            case CHIYAN_LONGJUAN -> renderFireTornado(age, poseStack, buffer);
            case BINGZHUI_YU -> renderIceRainCloud(age, poseStack, buffer);
            case SHANBENG_YIN -> renderMountainSeal(entity, age, poseStack, buffer);
            case CANGLANG_CHONG -> renderWavePressure(entity, age, poseStack, buffer);
            case WULEI_HONGDING -> renderLightningMark(age, poseStack, buffer);
            case TIANGUANG_GUANSHA -> renderHeavenlyBeam(entity, age, poseStack, buffer);
            case HANYU_FENGDI -> renderFrozenDomain(age, poseStack, buffer);
            case TIANFENG_ZHUI -> renderWindPressure(age, poseStack, buffer);
            case DIYAN_QIANG -> renderEarthSpearTelegraph(age, poseStack, buffer);
            case JIUXIAO_FENGLEI_YU -> renderFengleiStorm(entity, age, poseStack, buffer);
        }
        poseStack.m_85849_();
    }
    private static void renderThornTelegraph(float age, PoseStack poseStack, MultiBufferSource buffer) {
        // The warning fades linearly over the first 7 ticks; at age 3.5 the ring and spokes are at
        // half their alpha.
        float warning = 1F - Mth.m_14036_(age / 7F, 0F, 1F); if (warning > 0F) {
            renderRing(poseStack, buffer, 1.18F, 1.28F, 0.025F, 0.16F, 0.78F, 0.23F, 0.62F * warning, 40, age * 2F);
            renderRadials(poseStack, buffer, 0.18F, 1.18F, 0.026F, 0.035F, 10, age * -1.1F, 0.08F, 0.55F, 0.12F, 0.46F * warning);
        }
        // Between ticks 6 and 14 a burst ring expands outward and fades. At age 10, burst is 0.5,
        // so the ring spans 1.25 to 1.34 at alpha 0.2.
        if (age >= 6F && age < 14F) { float burst = Mth.m_14036_((age-6F)/8F,0F,1F); renderRing(poseStack, buffer, 0.35F + burst * 1.8F, 0.44F + burst * 1.8F, 0.045F, 0.42F, 1F, 0.38F, 0.4F * (1F-burst), 40, 0F); }
    }
    private static void renderVineDomain(float age, PoseStack poseStack, MultiBufferSource buffer) {
        // Every layer scales its alpha by grow, so the domain fades in over its first 10 ticks.
        float grow = Mth.m_14036_(age / 10F, 0F, 1F); renderDisc(poseStack, buffer, 4.95F, 0.016F, 0.04F, 0.20F, 0.035F, 0.10F * grow, 64);
        renderRing(poseStack, buffer, 4.78F, 5F, 0.022F, 0.18F, 0.86F, 0.20F, 0.62F * grow, 64, age * 0.7F);
        renderRing(poseStack, buffer, 2.35F, 2.46F, 0.024F, 0.08F, 0.62F, 0.12F, 0.38F * grow, 56, -age * 1.1F);
        renderRadials(poseStack, buffer, 0.35F, 4.7F, 0.025F, 0.045F, 14, age * 0.28F, 0.10F, 0.62F, 0.10F, 0.35F * grow);
        // From tick 9, six helices appear with radii from 0.95 to 3.2 in steps of 0.45. Their
        // heights cycle 2.2, 2.85 and 3.5, each is offset 60 degrees, and together they fade in
        // over 8 ticks.
        if (age >= 9F) { float strike = Mth.m_14036_((age-9F)/8F,0F,1F); for (int i=0;i<6;i++) renderHelix(poseStack, buffer, 0.95F + i*0.45F, 2.2F + (i % 3)*0.65F, 1.35F, age * (1.8F + i*0.08F)+i*60F, 0.045F, 16, 0.10F, 0.74F, 0.16F, 0.28F * strike); }
    }

    private static void renderFireTornado(float age, PoseStack poseStack, MultiBufferSource buffer) {
        // form scales every radius and height, so the tornado grows out of a point over 8 ticks.
        // flicker oscillates between 0.72 and 1.0 and modulates only some alphas.
        float form = Mth.m_14036_(age / 8F, 0F, 1F); float flicker = 0.86F + Mth.m_14031_(age * 0.45F) * 0.14F;
        renderDisc(poseStack, buffer, 5.9F * form, 0.012F, 0.42F, 0.025F, 0.008F, 0.055F * form, 56);
        renderRing(poseStack, buffer, 5.65F * form, 6F * form, 0.022F, 1F, 0.12F, 0.015F, 0.42F * form * flicker, 64, -age * 2.8F);
        renderRadials(poseStack, buffer, 1.55F * form, 5.7F * form, 0.026F, 0.075F, 18, age * 2.1F, 1F, 0.16F, 0.018F, 0.40F * form);
        renderRing(poseStack, buffer, 1.55F * form, 1.82F * form, 0.030F, 1F, 0.10F, 0.015F, 0.65F * form, 48, age * 4.8F);
        // The last argument here is a radian phase, so age × 0.02 turns far more slowly than the
        // degree rotations passed to the rings.
        renderCylinder(poseStack, buffer, 0.58F * form, 7.9F * form, 0.18F, 0F, 0F, 0.32F * form * flicker, 28, age * 0.02F);
        for (int strand = 0; strand < 6; strand++) {
            // Six tapered strands widen from 0.72 to 3.15 as they rise. Even and odd strands
            // alternate between two colours, and each strand has a slightly higher turn count and
            // speed.
            renderTaperedHelix(poseStack, buffer, 0.72F * form, 3.15F * form, 8.0F * form, 3.0F + strand * 0.35F, age * (5.1F + strand * 0.18F) + strand * 60.0F, 0.13F, 38, strand % 2 == 0 ? 1.0F : 0.94F, strand % 2 == 0 ? 0.20F : 0.06F, 0.012F, 0.48F * form);
        }
        for (int i = 0; i < 4; i++) {
            // Stacked rings climb and widen together. For example, ring i = 3 sits at y = 6.7 ×
            // form with a centre radius of 2.79 × form.
            float y = (1.15F + i * 1.85F) * form, radius = (1.05F + i * 0.58F) * form;
            renderRingAtHeight(poseStack, buffer, radius - 0.10F, radius + 0.12F, y, 1.0F, i % 2 == 0 ? 0.23F : 0.08F, 0.012F, 0.31F * form * flicker, 44, age * (4.0F + i * 0.55F) + i * 37.0F);
        }
        renderCylinder(poseStack, buffer, 3.0F * form, 7.8F * form, 1.0F, 0.14F, 0.015F, 0.045F * form, 32, -age * 0.015F);
    }
    private static void renderEarthSpearTelegraph(float age, PoseStack poseStack, MultiBufferSource buffer) {
        // For the first 7 ticks the ring alpha pulses between 0.15 and 0.75. From tick 7 to 14 a
        // single ring grows from 0.25 to 1.75 while fading out, and nothing is drawn after tick
        // 14.
        if (age < 7F) { float pulse = 0.45F + 0.30F * Mth.m_14031_(age * 1.8F); renderRing(poseStack, buffer, 1.05F, 1.16F, 0.024F, 0.76F, 0.43F, 0.08F, pulse, 38, -age * 2F); renderRadials(poseStack, buffer, 0.10F, 1.02F, 0.026F, 0.035F, 9, age * 0.8F, 0.52F, 0.25F, 0.035F, 0.55F); }
        else if (age < 14F) { float p = (age - 7F)/7F; renderRing(poseStack, buffer, 0.25F + p*1.5F, 0.34F + p*1.5F, 0.045F, 0.85F, 0.51F, 0.10F, 0.4F * (1F-p), 36, 0F); }
    }

    private static void renderMountainSeal(ElementalTechniqueAreaEntity entity, float age, PoseStack poseStack, MultiBufferSource buffer) {
        // Impact comes at tick 40 when charged and at tick 30 otherwise. prepare reaches 1 twelve
        // ticks earlier, at tick 28 or 18. Math.max keeps the divisor at least 1.
        float impact = entity.fullyCharged() ? 40F : 30F, prepare = Mth.m_14036_(age / Math.max(1F, impact - 12F), 0F, 1F);
        renderDisc(poseStack, buffer, 5.9F, 0.014F, 0.11F, 0.065F, 0.018F, 0.12F * prepare, 72);
        renderRing(poseStack, buffer, 5.72F, 6F, 0.022F, 0.82F, 0.48F, 0.08F, 0.72F * prepare, 72, age * 0.55F);
        renderRing(poseStack, buffer, 4.35F, 4.48F, 0.024F, 1F, 0.67F, 0.16F, 0.42F * prepare, 64, -age * 0.85F);
        renderRadials(poseStack, buffer, 2.5F, 5.55F, 0.025F, 0.065F, 12, age * 0.18F, 0.73F, 0.42F, 0.08F, 0.35F * prepare);
        // Before impact a ring hovers at height 9.6. After impact a 12-tick shockwave grows from
        // 0.9 to 7.7 and fades, and nothing extra is drawn once it ends.
        if (age < impact) renderRingAtHeight(poseStack, buffer, 2.7F, 2.9F, 9.6F, 0.9F, 0.55F, 0.12F, 0.42F, 52, -age * 1.3F);
        else if (age < impact + 12F) { float p=(age-impact)/12F; renderRing(poseStack, buffer,0.9F+p*6.8F,1.2F+p*6.8F,0.055F,0.78F,0.48F,0.12F,0.68F*(1F-p),72,0F); }
    }

    private static void renderWavePressure(ElementalTechniqueAreaEntity entity, float age, PoseStack poseStack, MultiBufferSource buffer) {
        float pulse = 0.55F + 0.10F * Mth.m_14031_(age * 0.9F); renderRing(poseStack, buffer, 2.6F, 3.35F, 0.04F, 0.10F, 0.65F, 1F, 0.12F*pulse, 48, age*1.5F);
        // This routine applies its own turn by the negated m_146908_ value, so the disc and ring
        // sit 1.25 and then a further 0.72 ahead along the entity's facing. The disc alpha stays a
        // constant 0.075 and does not pulse.
        poseStack.m_85836_(); poseStack.m_252781_(Axis.f_252436_.m_252977_(-entity.m_146908_())); poseStack.m_85837_(0D,0.15D,-1.25D); renderDisc(poseStack, buffer,3.2F,0F,0.08F,0.48F,0.92F,0.075F,48); poseStack.m_85837_(0D,.018D,-.72D); renderRing(poseStack, buffer,2.25F,3F,0F,0.62F,.9F,1F,.16F*pulse,48,-age*2F); poseStack.m_85849_();
    }

    private static void renderLightningMark(float age, PoseStack poseStack, MultiBufferSource buffer) {
        // strike counts how many of the strike ticks 16, 27, 38, 49 and 60 have passed. Charge
        // climbs from 0.45 toward 0.95 before the first strike, then is 0.70 + 0.06 per strike,
        // capped at 1.
        int strike = age>=60?5:age>=49?4:age>=38?3:age>=27?2:age>=16?1:0; float charge=age<16?.45F+age/32F:Math.min(1F,.70F+strike*.06F);
        renderRing(poseStack, buffer,1.72F,1.92F,.026F,.48F,.28F,1F,charge,52,age*2.2F); renderRing(poseStack, buffer,.92F,1.08F,.028F,.65F,.72F,1F,charge*.72F,40,-age*3F); renderRadials(poseStack, buffer,.18F,1.58F,.03F,.045F,6,age*1.4F,.55F,.38F,1F,.48F);
        // Each strike adds a pulse that decays linearly over 3.5 ticks, and the strongest current
        // pulse wins. For example, at age 28.75 the strike at 27 gives 1 − 1.75 / 3.5 = 0.5.
        float pulse=0F; int[] strikes={16,27,38,49,60}; for(int tick:strikes){ float d=age-tick; if(d>=0&&d<3.5F) pulse=Math.max(pulse,1F-d/3.5F); }
        // A thin guide column shows only before the first strike; the wide strike columns appear
        // only while a pulse is active.
        if(age<16F) renderCylinder(poseStack, buffer,.035F,11F,.60F,.78F,1F,.60F,10,0F); if(pulse>0F) { renderCylinder(poseStack, buffer,.26F,13F,.82F,.94F,1F,.92F*pulse,12,age*.1F); renderCylinder(poseStack, buffer,.58F,12.5F,.32F,.20F,1F,.28F*pulse,16,-age*.08F); }
    }

    private static void renderIceRainCloud(float age, PoseStack poseStack, MultiBufferSource buffer) {
        // The cloud ring and disc both sit about 6.1 above the ground ring and fade in over 6
        // ticks.
        float hover = Mth.m_14036_(age/6F,0F,1F); renderRingAtHeight(poseStack, buffer,3.55F,4.05F,6.1F,.58F,.90F,1F,.34F*hover,56,age*.7F); renderDiscAtHeight(poseStack, buffer,3.75F,6.08F,.45F,.78F,1F,.075F*hover,56); renderRing(poseStack, buffer,3.75F,4.05F,.025F,.52F,.88F,1F,.28F*hover,56,-age*.5F);
    }

    private static void renderFrozenDomain(float age, PoseStack poseStack, MultiBufferSource buffer) {
        // All four layers share grow, so the frozen domain fades in over 8 ticks.
        float grow=Mth.m_14036_(age/8F,0F,1F); renderDisc(poseStack, buffer,6.95F,.014F,.32F,.74F,1F,.105F*grow,72); renderRing(poseStack, buffer,6.78F,7F,.022F,.55F,.91F,1F,.62F*grow,72,-age*.45F); renderRing(poseStack, buffer,3.4F,3.54F,.024F,.70F,.96F,1F,.33F*grow,60,age*.7F); renderRadials(poseStack, buffer,.2F,6.55F,.025F,.035F,18,age*.09F,.48F,.82F,1F,.24F*grow);
    }

    private static void renderHeavenlyBeam(ElementalTechniqueAreaEntity entity, float age, PoseStack poseStack, MultiBufferSource buffer) {
        // The warning phase lasts 30 ticks when charged and 20 otherwise.
        float warning=entity.fullyCharged()?30F:20F;
        if(age<warning){
            float charge=Mth.m_14036_(age/warning,0F,1F); renderRing(poseStack, buffer,1.72F,1.92F,.026F,1F,.82F,.28F,.74F*charge,56,age*1.8F); renderRing(poseStack, buffer,.94F,1.08F,.028F,1F,.96F,.70F,.58F*charge,44,-age*2.6F); renderCylinder(poseStack, buffer,.032F,24F,1F,.96F,.72F,.68F*charge,10,0F); renderRingAtHeight(poseStack, buffer,3.7F,4.1F,17F,1F,.86F,.35F,.52F*charge,64,-age*1.1F); renderRingAtHeight(poseStack, buffer,2.4F,2.62F,17.05F,1F,.98F,.74F,.42F*charge,52,age*1.8F);
        } else {
            // After the warning the beam stays at full alpha for 4 ticks, then fades to zero over
            // the next 4. Once faded, the cylinders skip themselves through their alpha check.
            float fade=1F-Mth.m_14036_((age-warning-4F)/4F,0F,1F); renderCylinder(poseStack, buffer,1.42F,32F,1F,1F,.92F,.76F*fade,28,0F); renderCylinder(poseStack, buffer,1.92F,31.5F,1F,.74F,.16F,.24F*fade,32,-age*.02F); renderRing(poseStack, buffer,1.65F,2.05F,.04F,1F,.84F,.30F,.72F*fade,60,age*2F); renderRadials(poseStack, buffer,.25F,1.55F,.042F,.05F,12,-age*1.3F,1F,.93F,.58F,.48F*fade);
        }
    }

    private static void renderWindPressure(float age, PoseStack poseStack, MultiBufferSource buffer) {
        // Nothing is drawn from tick 44 on. The outer ring fades in over 18 ticks.
        if(age>=44F)return; float rise=Mth.m_14036_(age/18F,0F,1F); renderRing(poseStack, buffer,4.75F,5F,.022F,.56F,.94F,.72F,.5F*rise,64,age*.85F);
        // For the first 20 ticks, three rings at heights 6, 8 and 10 shrink inward and brighten.
        // Their spin direction alternates by index.
        if(age<20F){ for(int i=0;i<3;i++){ float p=age/20F,r=3.8F-i*.72F-p*.7F; renderRingAtHeight(poseStack, buffer,r-.1F,r+.1F,6F+i*2F,.72F,1F,.86F,.30F+p*.28F,56,age*(1.7F+i*.4F)*(i%2==0?1:-1)); } }
        else{ float slam=1F-Mth.m_14036_((age-20F)/16F,0F,1F); renderCylinder(poseStack, buffer,4.55F,11F,.72F,1F,.88F,.10F*slam,40,age*.02F); renderRing(poseStack, buffer,.7F+(age-20F)*.42F,1F+(age-20F)*.42F,.05F,.7F,1F,.84F,.62F*slam,64,0F); }
    }

    private static void renderFengleiStorm(ElementalTechniqueAreaEntity entity, float age, PoseStack poseStack, MultiBufferSource buffer) {
        // A momentum snapshot of 100 or more switches to the larger, busier resonance variant with
        // radius 12 instead of 10. The aura fades in over 9 ticks and out from tick 145 to 160.
        boolean resonance = entity.momentumSnapshot()>=100F; float radius = resonance?12F:10F; float grow=Mth.m_14036_(age/9F,0F,1F); float auraFade = age<145F?1F:1F-Mth.m_14036_((age-145F)/15F,0F,1F); float alpha = grow*auraFade;
        // The opening burst ring expands to the full radius over 12 ticks, and Math.max keeps its
        // inner edge from going negative at the start.
        renderDisc(poseStack, buffer,radius,.012F,.015F,.09F,.13F,.11F*alpha,96); if(age<12F){float burst=Mth.m_14036_(age/12F,0F,1F); renderRing(poseStack, buffer,Math.max(0F,radius*burst-.48F),radius*burst,.052F,.36F,.94F,1F,.86F*(1F-burst*.45F),96,age*2.6F);} renderRing(poseStack, buffer,radius*.91F,radius,.025F,.10F,.88F,1F,.58F*alpha,96,age*(resonance?1.8F:1.1F)); renderRing(poseStack, buffer,radius*.46F,radius*.50F,.028F,.18F,.66F,1F,.31F*alpha,72,-age*1.7F); renderRadials(poseStack, buffer,.85F,radius*.88F,.030F,.045F,resonance?24:18,-age*1.25F,.13F,.76F,1F,.32F*alpha);
        renderHelix(poseStack, buffer,radius*.78F,5F,1.4F,age*2.8F,.075F,84,.18F,.90F,1F,.34F*alpha); renderHelix(poseStack, buffer,radius*.60F,6.6F,-1.8F,-age*3.7F,.065F,92,.28F,.72F,1F,.28F*alpha); renderHelix(poseStack, buffer,radius*.38F,7.4F,2.2F,age*4.5F,.052F,92,resonance?.58F:.24F,.88F,1F,(resonance?.43F:.24F)*alpha);
        // From tick 145 the multiplier jumps to 4.5, so the cloud rings also jump in angle at that
        // moment rather than only speeding up.
        float rotStorm = age * (age>=145F?4.5F:.75F); renderRingAtHeight(poseStack, buffer,2.15F,radius*.88F,7.25F,.035F,.07F,.16F,.42F*alpha,96,rotStorm); renderRingAtHeight(poseStack, buffer,2.75F,radius,8F,.055F,.10F,.22F,.34F*alpha,96,-rotStorm*.72F); renderRingAtHeight(poseStack, buffer,1.65F,radius*.73F,8.55F,.14F,.28F,.42F,.22F*alpha,80,rotStorm*1.18F);
        // Strikes use the integer tick count, showing for phases 0 to 3 of every 10-tick
        // (resonance) or 20-tick interval. For example, without resonance at tick 41: phase 1, s =
        // 2, r = 10 × 0.56 = 5.6 and flash = 0.75. The strike index also sets the radians angle
        // and cycles the radius through 0.28 to 0.70 of the area.
        int strikeInterval = resonance?10:20; int strikePhase = entity.f_19797_ % strikeInterval; if(strikePhase<=3 && age<145F){ int s=entity.f_19797_/strikeInterval; float angle=s*2.39996F, r=radius*(.28F+(s%4)*.14F); poseStack.m_85836_(); poseStack.m_252880_(Mth.m_14089_(angle)*r,.04F,Mth.m_14031_(angle)*r); float flash=1F-strikePhase/4F; renderRing(poseStack, buffer,.35F,1.15F,.025F,.38F,.82F,1F,.56F*flash,42,age*5F); renderCylinder(poseStack, buffer,.16F+flash*.12F,8.1F,.72F,.92F,1F,.84F*flash,14,age*.3F); if(resonance) renderRing(poseStack, buffer,.4F+(3-strikePhase)*.55F,.65F+(3-strikePhase)*.70F,.035F,.18F,.88F,1F,.42F*flash,52,0F); poseStack.m_85849_(); }
        // From tick 149 a central column widens over 5 ticks while a ring sweeps outward; both
        // fade from tick 155 to 160.
        if(age>=149F){float tornado=Mth.m_14036_((age-149F)/5F,0F,1F), embers=1F-Mth.m_14036_((age-155F)/5F,0F,1F); renderCylinder(poseStack, buffer,.35F+tornado*.85F,9.2F,.72F,.94F,1F,.82F*embers,20,-age*.5F); renderRing(poseStack, buffer,.8F+tornado*radius*.82F,1.1F+tornado*radius,.055F,.22F,.92F,1F,.70F*embers,96,0F);}
    }

    /**
     * A disc is a ring with zero inner radius and no rotation.
     */
    private static void renderDisc(PoseStack p, MultiBufferSource b, float r, float y, float red, float g, float blue, float a, int seg) { renderRing(p,b,0F,r,y,red,g,blue,a,seg,0F); }
    private static void renderDiscAtHeight(PoseStack p, MultiBufferSource b, float r, float y, float red, float g, float blue, float a, int seg) { renderDisc(p,b,r,y,red,g,blue,a,seg); }
    /**
     * The AtHeight variants only forward their arguments; y is already the height in both forms.
     */
    private static void renderRingAtHeight(PoseStack p, MultiBufferSource b, float in, float out, float y, float red, float g, float blue, float a, int seg, float rot) { renderRing(p,b,in,out,y,red,g,blue,a,seg,rot); }
    private static void renderRing(PoseStack poseStack, MultiBufferSource buffer, float inner, float outer, float y, float red, float g, float blue, float alpha, int segments, float rot) {
        // A zero or negative outer radius, or a near-zero alpha, draws nothing. The rotation is
        // given in degrees and converted to radians here.
        if(outer<=0||alpha<=.001F)return; Matrix4f pose=poseStack.m_85850_().m_252922_(); VertexConsumer c=SpellGlowBuffers.get(buffer); float base=rot*0.017453292F;
        // Each segment emits one quad, with u = 0 on the inner edge and u = 1 on the outer edge.
        for(int i=0;i<segments;i++){float a0=base+6.2831855F*i/segments,a1=base+6.2831855F*(i+1)/segments;glowVertex(c,pose,Mth.m_14089_(a0)*inner,y,Mth.m_14031_(a0)*inner,0,0,red,g,blue,alpha);glowVertex(c,pose,Mth.m_14089_(a1)*inner,y,Mth.m_14031_(a1)*inner,0,1,red,g,blue,alpha);glowVertex(c,pose,Mth.m_14089_(a1)*outer,y,Mth.m_14031_(a1)*outer,1,1,red,g,blue,alpha);glowVertex(c,pose,Mth.m_14089_(a0)*outer,y,Mth.m_14031_(a0)*outer,1,0,red,g,blue,alpha);}
    }
    /**
     * There is no early exit here, so spokes are emitted even at zero alpha.
     */
    private static void renderRadials(PoseStack poseStack, MultiBufferSource buffer, float inner, float outer, float y, float half, int count, float rot, float red, float g, float blue, float alpha) {
        Matrix4f pose=poseStack.m_85850_().m_252922_(); VertexConsumer c=SpellGlowBuffers.get(buffer); float base=rot*0.017453292F;
        // Each spoke is a quad 2 × half wide, offset along the perpendicular (−dz, dx). Its outer
        // end is written with alpha 0, so spokes fade toward the rim.
        for(int i=0;i<count;i++){float a=base+6.2831855F*i/count,dx=Mth.m_14089_(a),dz=Mth.m_14031_(a),px=-dz*half,pz=dx*half;glowVertex(c,pose,dx*inner+px,y,dz*inner+pz,0,0,red,g,blue,alpha);glowVertex(c,pose,dx*inner-px,y,dz*inner-pz,1,0,red,g,blue,alpha);glowVertex(c,pose,dx*outer-px,y,dz*outer-pz,1,1,red,g,blue,0F);glowVertex(c,pose,dx*outer+px,y,dz*outer+pz,0,1,red,g,blue,0F);}
    }
    // phase is already in radians here
    private static void renderCylinder(PoseStack poseStack, MultiBufferSource buffer, float radius, float height, float red, float g, float blue, float alpha, int segments, float phase) {
        // A non-positive radius or height, or a near-zero alpha, draws nothing.
        if(radius<=0||height<=0||alpha<=.001F)return; Matrix4f p=poseStack.m_85850_().m_252922_(); VertexConsumer c=SpellGlowBuffers.get(buffer);
        // The base vertices use 15% of the alpha and the top vertices the full alpha, so each
        // column brightens toward its top.
        for(int i=0;i<segments;i++){float a0=phase+6.2831855F*i/segments,a1=phase+6.2831855F*(i+1)/segments,x0=Mth.m_14089_(a0)*radius,z0=Mth.m_14031_(a0)*radius,x1=Mth.m_14089_(a1)*radius,z1=Mth.m_14031_(a1)*radius;glowVertex(c,p,x0,0,z0,0,1,red,g,blue,alpha*.15F);glowVertex(c,p,x1,0,z1,1,1,red,g,blue,alpha*.15F);glowVertex(c,p,x1,height,z1,1,0,red,g,blue,alpha);glowVertex(c,p,x0,height,z0,0,0,red,g,blue,alpha);}
    }
    /**
     * A plain helix is a tapered helix with the same start and end radius.
     */
    private static void renderHelix(PoseStack poseStack, MultiBufferSource buffer, float radius, float height, float turns, float rot, float half, int segments, float red, float g, float blue, float alpha) { renderTaperedHelix(poseStack,buffer,radius,radius,height,turns,rot,half,segments,red,g,blue,alpha); }
    private static void renderTaperedHelix(PoseStack poseStack, MultiBufferSource buffer, float startRadius, float endRadius, float height, float turns, float rotationDegrees, float width, int segments, float red, float g, float blue, float alpha) {
        Matrix4f pose = poseStack.m_85850_().m_252922_(); VertexConsumer c = SpellGlowBuffers.get(buffer);
        float base = rotationDegrees * 0.017453292F;
        for (int i = 0; i < segments; i++) {
            // p0 and p1 are the fractions of the way up for the segment's two ends; they set the
            // height, the angle and the radius.
            float p0 = i / (float)segments, p1 = (i + 1) / (float)segments;
            float a0 = base + 6.2831855F * turns * p0, a1 = base + 6.2831855F * turns * p1;
            // The radius moves from startRadius toward endRadius as the progress rises.
            float r0 = Mth.m_14179_(p0, startRadius, endRadius), r1 = Mth.m_14179_(p1, startRadius, endRadius);
            float x0 = Mth.m_14089_(a0) * r0, z0 = Mth.m_14031_(a0) * r0;
            float x1 = Mth.m_14089_(a1) * r1, z1 = Mth.m_14031_(a1) * r1;
            // The width offsets follow the horizontal tangent of the circle at each end, so each
            // ribbon quad is 2 × width across.
            float nx0 = -Mth.m_14031_(a0) * width, nz0 = Mth.m_14089_(a0) * width;
            float nx1 = -Mth.m_14031_(a1) * width, nz1 = Mth.m_14089_(a1) * width;
            glowVertex(c, pose, x0 + nx0, p0 * height, z0 + nz0, 0, p0, red, g, blue, alpha);
            glowVertex(c, pose, x0 - nx0, p0 * height, z0 - nz0, 1, p0, red, g, blue, alpha);
            // The upper edge of every segment is written at 65% of the alpha.
            glowVertex(c, pose, x1 - nx1, p1 * height, z1 - nz1, 1, p1, red, g, blue, alpha * 0.65F);
            glowVertex(c, pose, x1 + nx1, p1 * height, z1 + nz1, 0, p1, red, g, blue, alpha * 0.65F);
        }
    }
    /**
     * Every vertex gets the fixed overlay, the packed light 15728880 and an upward (0, 1, 0)
     * normal, so all glow geometry ignores world light.
     */
    private static void glowVertex(VertexConsumer c,Matrix4f p,float x,float y,float z,float u,float v,float r,float g,float b,float a){VertexCompat.normal(VertexCompat.vertex(c,p,x,y,z).m_85950_(r,g,b,a).m_7421_(u,v).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880),0,1,0).m_5752_();}
    /**
     * This returns TextureAtlas.f_118259_ for every entity.
     */
    @Override public ResourceLocation m_5478_(ElementalTechniqueAreaEntity e){return TextureAtlas.f_118259_;}
}
