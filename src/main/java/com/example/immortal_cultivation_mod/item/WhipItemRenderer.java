/*
 * Draws the whip item with GeckoLib, but in held views replaces the authored lash with a simulated
 * rope and adds a procedural swing to the handle. m_108829_ looks up a Motion for the current
 * holder and view context, resets it when the item, slot or time gap changes, and stores motion,
 * holder and icon in fields. renderRecursively reads those fields during the super call, and they
 * are cleared afterwards. GUI renders show bones in their rest pose, and inventory-sprite contexts
 * bypass the model entirely.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.client.WhipMesh;
import com.example.immortal_cultivation_mod.client.WhipRenderContext;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.RenderColors;
import com.example.immortal_cultivation_mod.physics.WhipContacts;
import com.example.immortal_cultivation_mod.physics.WhipHeldPose;
import com.example.immortal_cultivation_mod.physics.WhipRope;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationProcessor;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.renderer.GeoItemRenderer;

public class WhipItemRenderer extends GeoItemRenderer<WhipItem> {
    /**
     * Weak keys let entries for entities that are no longer referenced be dropped. Keeping one
     * Motion per display context means first-person and third-person views of the same holder
     * simulate separately.
     */
    private final Map<LivingEntity, EnumMap<ItemDisplayContext, Motion>> motions = new WeakHashMap<>();
    private Level world;
    private Motion motion;
    private LivingEntity holder;
    private double time;
    private GeoBone coilBone;
    /**
     * Coil points in the model's local space, cached for coilBone so the bone chain is only walked
     * again when a different lash bone is seen.
     */
    private Vec3[] localCoil;
    private boolean icon;

    public WhipItemRenderer() {
        super(new WhipItemModel());
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource source, int light, int overlay) {
        if (WeaponInventorySprite.usesSprite(context)) {
            WeaponInventorySprite.render("whip", pose, source, light, overlay);
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // A new client level clears every Motion, so no rope state carries over between worlds.
        if (world != mc.f_91073_) {
            motions.clear();
            world = mc.f_91073_;
        }
        holder = WhipRenderContext.holder();
        motion = null;
        icon = context == ItemDisplayContext.GUI;
        boolean held = context.m_269069_() || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        if (held && holder != null && holder.m_9236_() == world && world != null) {
            // Converts game time to seconds at 0.05 per tick, with the partial tick added first.
            // For example, tick 400 plus 0.5 gives 20.025.
            time = (world.m_46467_() + mc.m_91296_()) * 0.05;
            EnumMap<ItemDisplayContext, Motion> perView = motions.computeIfAbsent(
                    holder, e -> new EnumMap<>(ItemDisplayContext.class));
            motion = perView.computeIfAbsent(context, c -> new Motion());
            long id = GeoItem.getId(stack);
            int slot = holder instanceof Player p ? p.m_150109_().f_35977_ : -1;
            // Long.MAX_VALUE is the "unknown" id, so a change of item counts only when both ids
            // are known.
            boolean differentItem = motion.itemId != Long.MAX_VALUE && id != Long.MAX_VALUE && motion.itemId != id;
            // A gap of more than 0.25 s (five ticks) since this Motion was last drawn also
            // restarts the rope, for example after the whip was out of view. Holders that are not
            // players always report slot -1.
            if (differentItem || motion.slot != slot || time - motion.lastSeen > 0.25) {
                motion.rope = new WhipRope();
                motion.collisionTick = Long.MIN_VALUE;
                motion.strike = -100;
                motion.deployment = 0;
                motion.releaseFrom = 0;
                motion.animation = null;
            }
            motion.itemId = id;
            motion.slot = slot;
            motion.lastSeen = time;
        }
        // The finally block clears the per-call fields even if rendering throws, so later items
        // drawn by this renderer never see a stale Motion.
        try {
            super.m_108829_(stack, context, pose, source, light, overlay);
        } finally {
            motion = null;
            holder = null;
            icon = false;
        }
    }

    @Override
    public void renderRecursively(PoseStack pose, WhipItem item, GeoBone bone,
            RenderType type, MultiBufferSource source, VertexConsumer buffer,
            boolean rerender, float partial, int light, int overlay,
            float forgeRed, float forgeGreen, float forgeBlue, float forgeAlpha) {
        int color = RenderColors.argb(forgeRed, forgeGreen, forgeBlue, forgeAlpha);
        // In the GUI every bone is drawn at its initial snapshot rotation, or zero if it has none,
        // so the icon never shows an animated pose. The live rotations are put back afterwards.
        if (icon) {
            float x = bone.getRotX();
            float y = bone.getRotY();
            float z = bone.getRotZ();
            BoneSnapshot rest = bone.getInitialSnapshot();
            bone.setRotX(rest == null ? 0 : rest.getRotX());
            bone.setRotY(rest == null ? 0 : rest.getRotY());
            bone.setRotZ(rest == null ? 0 : rest.getRotZ());
            try {
                super.renderRecursively(pose, item, bone, type, source, buffer, rerender,
                        partial, light, overlay, forgeRed, forgeGreen, forgeBlue, forgeAlpha);
            } finally {
                bone.setRotX(x);
                bone.setRotY(y);
                bone.setRotZ(z);
            }
            return;
        }
        if (motion != null && bone.getName().equals("handle")) {
            AnimationController<GeoAnimatable> controller = (AnimationController) item.getAnimatableInstanceCache()
                    .getManagerForId(getInstanceId(item)).getAnimationControllers().get("main");
            AnimationProcessor.QueuedAnimation animation = controller == null ? null : controller.getCurrentAnimation();
            // The check compares references, so a strike starts once, when the main controller
            // switches to a new attack animation. releaseFrom records how far the whip was
            // deployed at that moment.
            if (animation != motion.animation && animation != null
                    && animation.animation().name().equals("animation.whip.attack")) {
                motion.releaseFrom = motion.deployment;
                motion.strike = time;
            }
            motion.animation = animation;
            // The initial strike of -100 gives a large t, so the swing is 0 until the first
            // attack.
            double t = time - motion.strike;
            // Deployment is derived from the time since the strike and the deployment at release.
            // A value of 0 or less means the whip stays coiled.
            motion.deployment = WhipHeldPose.deployment(t, motion.releaseFrom);
            // Wind-up, crack, then a damped recoil of the handle
            float swing = t < 0 || t > 0.65 ? 0
                    : t < 0.12 ? (float) -Math.sin(t / 0.12 * Math.PI / 2)
                    : t < 0.25 ? (float) (-1 + 2.15 * smooth((t - 0.12) / 0.13))
                    : (float) (1.15 * Math.exp(-(t - 0.25) * 10) * Math.cos((t - 0.25) * 12));
            // The swing pieces meet at their boundaries: -1 at t=0.12 and -1+2.15 = 1.15 at
            // t=0.25, which equals the recoil's starting amplitude. By t=0.65 the recoil has
            // decayed to about 0.02 before it drops to 0.
            float x = bone.getRotX();
            float z = bone.getRotZ();
            // The X tilt is 0.35 of the Z swing. Both rotations are restored after drawing, so the
            // offset does not build up from frame to frame.
            bone.setRotZ(z + swing);
            bone.setRotX(x + swing * 0.35f);
            try {
                super.renderRecursively(pose, item, bone, type, source, buffer, rerender,
                        partial, light, overlay, forgeRed, forgeGreen, forgeBlue, forgeAlpha);
            } finally {
                bone.setRotX(x);
                bone.setRotZ(z);
            }
            return;
        }
        if (motion != null && bone.getName().equals("lash_00")) {
            // Pivots are in model pixels, so dividing by 16 gives blocks. The pose matrix yields a
            // camera-relative point, and adding the camera position makes it a world position.
            Vector3f local = new Vector3f(bone.getPivotX() / 16f,
                    bone.getPivotY() / 16f, bone.getPivotZ() / 16f);
            Vector3f end = pose.m_85850_().m_252922_().transformPosition(local);
            Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
            Vec3 anchor = new Vec3(end.x, end.y, end.z).m_82549_(camera);
            // The rope is simulated only when the anchor is within 4 blocks (squared distance 16)
            // of the point holder.m_20299_ returns. Otherwise the lash falls through to normal
            // bone rendering.
            if (anchor.m_82557_(holder.m_20299_(partial)) < 16) {
                if (coilBone != bone) {
                    ArrayList<Vec3> authored = new ArrayList<>();
                    // Collects pivots along the first-child chain starting at lash_00, giving the
                    // authored lash shape that WhipHeldPose.coil turns into the coiled pose.
                    for (GeoBone part = bone; part != null;
                            part = part.getChildBones().isEmpty() ? null : GameApi.getFirst(part.getChildBones())) {
                        authored.add(new Vec3(part.getPivotX() / 16.0, part.getPivotY() / 16.0, part.getPivotZ() / 16.0));
                    }
                    localCoil = WhipHeldPose.coil(authored);
                    coilBone = bone;
                }
                // There are 33 points, indexed 0..32, matching the rope point loops below, so
                // localCoil must hold at least 33 entries.
                Vec3[] coil = new Vec3[33];
                for (int i = 0; i < coil.length; i++) {
                    Vec3 p = localCoil[i];
                    Vector3f transformed = pose.m_85850_().m_252922_().transformPosition(
                            new Vector3f((float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_));
                    coil[i] = new Vec3(transformed.x, transformed.y, transformed.z).m_82549_(camera);
                }
                // The bone's local Y axis, in world orientation, is the direction passed to the
                // rope when it advances.
                Vector3f axis = pose.m_85850_().m_252922_().transformDirection(new Vector3f(0, 1, 0)).normalize();
                Vec3 direction = new Vec3(axis.x, axis.y, axis.z);
                boolean stored = motion.deployment <= 0;
                // A stored whip is pinned to the coil every frame. The coil also seeds a rope that
                // has never been initialized.
                if (stored || !motion.rope.initialized()) motion.rope.hold(time, coil);
                // Block collision boxes are gathered at most once per game tick. The search box
                // starts 0.6 around the anchor and grows to cover each rope point and its
                // predicted point, inflated by 0.6.
                if (!stored && motion.collisionTick != world.m_46467_()) {
                    var bounds = new net.minecraft.world.phys.AABB(anchor, anchor).m_82400_(0.6);
                    if (motion.rope.initialized()) {
                        for (int i = 0; i <= 32; i++) {
                            bounds = bounds.m_82367_(new net.minecraft.world.phys.AABB(
                                    motion.rope.point(i), motion.rope.predictedPoint(i)).m_82400_(0.6));
                        }
                    }
                    ArrayList<net.minecraft.world.phys.AABB> boxes = new ArrayList<>();
                    for (var shape : world.m_186434_(holder, bounds)) boxes.addAll(shape.m_83299_());
                    motion.contacts = new WhipContacts(boxes);
                    motion.collisionTick = world.m_46467_();
                }
                if (!stored) motion.rope.advance(time, anchor, direction, motion.contacts);
                // The gap between the hand anchor and rope point 0 is added to each point with
                // weight exp(-0.7 i). Point 0 gets all of it, point 1 about half, and point 5
                // about 3 percent, so the base sticks to the hand while the tip keeps its
                // simulated position.
                Vec3 shift = anchor.m_82546_(motion.rope.point(0));
                Vec3[] displayed = new Vec3[coil.length];
                for (int i = 0; i < displayed.length; i++) {
                    // Blends each coil point toward its rope point by deployment: 0 shows the
                    // coil, and 1 shows the rope.
                    displayed[i] = coil[i].m_165921_(
                            motion.rope.point(i).m_82549_(shift.m_82490_(Math.exp(-i * 0.7))), motion.deployment);
                }
                // The displayed points are already in world space, so an empty PoseStack is passed
                // instead of the bone's pose. Returning here means the authored lash bones are not
                // drawn.
                WhipMesh.render(motion.rope, displayed, camera, new PoseStack(),
                        buffer, light, overlay, color);
                return;
            }
        }
        super.renderRecursively(pose, item, bone, type, source, buffer, rerender,
                partial, light, overlay, forgeRed, forgeGreen, forgeBlue, forgeAlpha);
    }

    /**
     * Smoothstep easing: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends.
     */
    private static double smooth(double x) {
        return x * x * (3 - 2 * x);
    }

    /**
     * Rope state for one holder in one view. An itemId of Long.MAX_VALUE means unknown, a strike
     * of -100 means no recent attack, and a collisionTick of Long.MIN_VALUE forces the first
     * collision query.
     */
    private static final class Motion {
        WhipRope rope = new WhipRope();
        long itemId = Long.MAX_VALUE;
        int slot = -1;
        AnimationProcessor.QueuedAnimation animation;
        double strike = -100;
        double lastSeen;
        double deployment;
        double releaseFrom;
        long collisionTick = Long.MIN_VALUE;
        WhipRope.Contact contacts = WhipRope.AIR;
    }
}
