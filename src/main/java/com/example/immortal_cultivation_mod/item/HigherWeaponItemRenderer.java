/*
 * Renders the higher weapons through GeckoLib, adding a fitted inventory-icon pose and a simulated
 * rope for the whip and hook. renderByItem sends three weapons to a flat sprite in sprite
 * contexts, then sets per-call fields (icon, holder, motion) that preRender and renderRecursively
 * read, and clears them in a finally block. In the GUI every bone is drawn in a rest pose, scaled
 * and centred from bounds cached per model. When a whip or hook is held, renderRecursively hands
 * the first chain bone to renderFlexible, which steps a WhipRope against nearby block collisions
 * and lays each chain bone along it.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.client.WhipRenderContext;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.RenderColors;
import com.example.immortal_cultivation_mod.physics.WhipContacts;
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
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;
import software.bernie.geckolib.util.RenderUtils;

public final class HigherWeaponItemRenderer extends GeoItemRenderer<HigherWeaponGeoItem> {
    /**
     * Rope state for one holder and display context; the sentinel defaults (unknown item id,
     * never-queried collision tick, no slot) force a fresh rope and collision query on first use.
     */
    private static final class Motion {
        WhipRope rope;
        long itemId = Long.MAX_VALUE;
        long collisionTick = Long.MIN_VALUE;
        int slot = -1;
        /**
         * Animation time, in seconds, when this motion was last drawn.
         */
        double lastSeen;
        WhipRope.Contact contacts = WhipRope.AIR;
    }

    /**
     * Weak keys let entries go with their entity, and one Motion per display context keeps first-
     * and third-person ropes separate.
     */
    private final Map<LivingEntity, EnumMap<ItemDisplayContext, Motion>> motions = new WeakHashMap<>();
    private boolean icon;
    private Level world;
    private LivingEntity holder;
    private Motion motion;
    private double time;
    private BakedGeoModel iconModel;
    private Vector3f iconCenter;
    private float iconScale = 1;

    public HigherWeaponItemRenderer() {
        super(new GeoModel<>() {
            @Override public ResourceLocation getModelResource(HigherWeaponGeoItem item) { return HigherWeaponItem.id("geo/item/" + item.spec.id + ".geo.json"); }
            @Override public ResourceLocation getTextureResource(HigherWeaponGeoItem item) { return HigherWeaponItem.id("textures/item/" + item.spec.id + "_atlas.png"); }
            @Override public ResourceLocation getAnimationResource(HigherWeaponGeoItem item) { return HigherWeaponItem.id("animations/item/" + item.spec.id + ".animation.json"); }
        });
    }

    @Override public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        var itemSpec = ((HigherWeaponGeoItem) stack.m_41720_()).spec;
        // These three weapons use a flat sprite wherever WeaponInventorySprite asks for one,
        // skipping the model entirely.
        if (WeaponInventorySprite.usesSprite(context) && (itemSpec == HigherWeaponSpec.EARTHBREAKER_HAMMER
                || itemSpec == HigherWeaponSpec.SPIRIT_SILK_WHIP
                || itemSpec == HigherWeaponSpec.SOUL_HOOK)) {
            WeaponInventorySprite.render(itemSpec.id, pose, buffers, light, overlay);
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // A new client level clears all ropes, since their positions belong to the old world.
        if (world != minecraft.f_91073_) { motions.clear(); world = minecraft.f_91073_; }
        icon = context == ItemDisplayContext.GUI;
        holder = WhipRenderContext.holder();
        motion = null;
        HigherWeaponSpec spec = ((HigherWeaponGeoItem) stack.m_41720_()).spec;
        boolean held = context.m_269069_() || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        // Only a whip or hook held in a hand context by an entity in the current level gets rope
        // motion; anything else keeps motion null and renders the baked animation.
        if (held && holder != null && holder.m_9236_() == world && world != null
                && (spec == HigherWeaponSpec.SPIRIT_SILK_WHIP || spec == HigherWeaponSpec.SOUL_HOOK)) {
            // Game ticks plus the partial tick, times 0.05, gives seconds, e.g. tick 200 at
            // partial 0.5 is 10.025.
            time = (world.m_46467_() + minecraft.m_91296_()) * 0.05;
            motion = motions.computeIfAbsent(holder, ignored -> new EnumMap<>(ItemDisplayContext.class))
                    .computeIfAbsent(context, ignored -> new Motion());
            long id = GeoItem.getId(stack);
            int slot = holder instanceof Player player ? player.m_150109_().f_35977_ : -1;
            // The rope restarts when a different known item id appears, the selected hotbar slot
            // changes, or the motion went unseen for over 0.25 seconds (five ticks).
            if ((motion.itemId != Long.MAX_VALUE && id != Long.MAX_VALUE && motion.itemId != id || motion.slot != slot)
                    || time - motion.lastSeen > 0.25) { motion.rope = null; motion.collisionTick = Long.MIN_VALUE; }
            motion.itemId = id; motion.slot = slot; motion.lastSeen = time;
        }
        // The finally block clears the per-call fields even if rendering throws, so a later render
        // never sees a stale holder or motion.
        try { super.m_108829_(stack, context, pose, buffers, light, overlay); }
        finally { icon = false; motion = null; holder = null; }
    }

    @Override public void preRender(PoseStack pose, HigherWeaponGeoItem item, BakedGeoModel model, MultiBufferSource buffers,
            VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay,
            float red, float green, float blue, float alpha) {
        RenderColors.argb(red, green, blue, alpha);
        super.preRender(pose, item, model, buffers, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
        if (!icon) return;
        // Bounds are measured once per baked model, in the rotated icon view, and cached through
        // iconModel.
        if (iconModel != model) {
            Quaternionf view = iconRotation(item.spec);
            float[] bounds = { Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
                    Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY };
            PoseStack measure = new PoseStack();
            measure.m_252781_(view);
            for (GeoBone bone : model.topLevelBones()) measureIcon(measure, item.spec, bone, bounds);
            // The larger of width and height is fitted to 0.86 units, e.g. a model 2 units tall
            // gets a scale of 0.43.
            iconScale = 0.86f / Math.max(bounds[3] - bounds[0], bounds[4] - bounds[1]);
            iconCenter = new Vector3f((bounds[0] + bounds[3]) * 0.5f, (bounds[1] + bounds[4]) * 0.5f, (bounds[2] + bounds[5]) * 0.5f);
            // The centre was found in view space; the inverse rotation maps it back to model
            // coordinates, where the translation below moves it to the origin.
            new Quaternionf(view).conjugate().transform(iconCenter);
            iconModel = model;
        }
        pose.m_85841_(iconScale, iconScale, iconScale);
        pose.m_252880_(-iconCenter.x, -iconCenter.y, -iconCenter.z);
    }

    private static Quaternionf iconRotation(HigherWeaponSpec spec) {
        float y = spec == HigherWeaponSpec.SOUL_HOOK || spec == HigherWeaponSpec.EARTHBREAKER_HAMMER ? 145f : 180f;
        float z = spec == HigherWeaponSpec.SPIRIT_SILK_WHIP ? 20f : -25f;
        return new Quaternionf().rotationXYZ(0, (float) Math.toRadians(y), (float) Math.toRadians(z));
    }

    /**
     * Resets a bone to its initial snapshot rotation (zero when there is none) and a zero offset,
     * discarding animation; whip silk bones get a fixed curl, 85 degrees for the first and 48 with
     * a small Z offset for the rest.
     */
    private static void restPose(HigherWeaponSpec spec, GeoBone bone) {
        BoneSnapshot rest = bone.getInitialSnapshot();
        bone.setRotX(rest == null ? 0 : rest.getRotX());
        bone.setRotY(rest == null ? 0 : rest.getRotY());
        bone.setRotZ(rest == null ? 0 : rest.getRotZ());
        bone.setPosX(0); bone.setPosY(0); bone.setPosZ(0);
        if (spec == HigherWeaponSpec.SPIRIT_SILK_WHIP && bone.getName().startsWith("silk_")) {
            bone.setRotZ((float) Math.toRadians(bone.getName().equals("silk_00") ? 85 : 48));
            bone.setPosZ(bone.getName().equals("silk_00") ? 0 : 0.15f);
        }
    }

    /**
     * Captures a bone's six animated values so icon rendering and measuring can put them back
     * afterwards.
     */
    private record BonePose(float x, float y, float z, float px, float py, float pz) {
        BonePose(GeoBone b) { this(b.getRotX(), b.getRotY(), b.getRotZ(), b.getPosX(), b.getPosY(), b.getPosZ()); }
        void restore(GeoBone b) { b.setRotX(x); b.setRotY(y); b.setRotZ(z); b.setPosX(px); b.setPosY(py); b.setPosZ(pz); }
    }

    /**
     * Walks the bone tree with GeckoLib's own matrix steps and widens bounds (min x, y, z then max
     * x, y, z) with every vertex; each bone is restored to its saved pose before returning.
     */
    private static void measureIcon(PoseStack pose, HigherWeaponSpec spec, GeoBone bone, float[] bounds) {
        var saved = new BonePose(bone);
        restPose(spec, bone);
        pose.m_85836_();
        RenderUtils.prepMatrixForBone(pose, bone);
        for (GeoCube cube : bone.getCubes()) {
            pose.m_85836_();
            RenderUtils.translateToPivotPoint(pose, cube);
            RenderUtils.rotateMatrixAroundCube(pose, cube);
            RenderUtils.translateAwayFromPivotPoint(pose, cube);
            for (GeoQuad quad : cube.quads()) if (quad != null) for (GeoVertex vertex : quad.vertices()) {
                Vector3f p = pose.m_85850_().m_252922_().transformPosition(new Vector3f(vertex.position()));
                for (int i = 0; i < 3; i++) {
                    bounds[i] = Math.min(bounds[i], p.get(i));
                    bounds[i + 3] = Math.max(bounds[i + 3], p.get(i));
                }
            }
            pose.m_85849_();
        }
        // Children are measured inside this bone's matrix, before it is popped.
        for (GeoBone child : bone.getChildBones()) measureIcon(pose, spec, child, bounds);
        pose.m_85849_();
        saved.restore(bone);
    }

    @Override public void renderRecursively(PoseStack pose, HigherWeaponGeoItem item, GeoBone bone, RenderType type,
            MultiBufferSource buffers, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
            int packedOverlay, float red, float green, float blue, float alpha) {
        int color = RenderColors.argb(red, green, blue, alpha);
        // Icons draw every bone in its rest pose, then restore the animated values in finally so
        // the next in-world frame continues the animation.
        if (icon) {
            var saved = new BonePose(bone);
            restPose(item.spec, bone);
            try {
                super.renderRecursively(pose, item, bone, type, buffers, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
            } finally {
                saved.restore(bone);
            }
            return;
        }
        // Only the root chain bone starts the flexible path; when it declines, the bone falls
        // through to normal rendering.
        if (motion != null && (bone.getName().equals("silk_00") || bone.getName().equals("chain_0"))
                && renderFlexible(pose, item, bone, buffer, partialTick, packedLight, packedOverlay, color)) return;
        super.renderRecursively(pose, item, bone, type, buffers, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }

    private boolean renderFlexible(PoseStack pose, HigherWeaponGeoItem item, GeoBone first, VertexConsumer buffer, float partialTick, int light, int overlay, int color) {
        if (item.spec == HigherWeaponSpec.SPIRIT_SILK_WHIP) {
            CompoundTag binding = HigherWeaponItem.data(currentItemStack);
            // While a silk binding is active on a living target, the chain is not drawn here and
            // the rope is dropped so it restarts later.
            if (binding.m_128454_("SilkBindingUntil") > world.m_46467_()
                    && world.m_6815_(binding.m_128451_("SilkBindingTarget")) instanceof LivingEntity target && target.m_6084_()) {
                motion.rope = null; return true;
            }
        }
        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        // The render pose is camera-relative, so the bone pivot in blocks plus the camera position
        // gives the anchor in world space.
        Vector3f anchorVector = pose.m_85850_().m_252922_().transformPosition(new Vector3f(first.getPivotX() / 16f, first.getPivotY() / 16f, first.getPivotZ() / 16f));
        Vec3 anchor = new Vec3(anchorVector.x, anchorVector.y, anchorVector.z).m_82549_(camera);
        // A squared distance of 16 means 4 blocks or more from the holder's eyes; the baked model
        // is drawn instead.
        if (anchor.m_82557_(holder.m_20299_(partialTick)) >= 16) return false;
        // The pose's local up axis gives the hang direction, and its length the current pose
        // scale.
        Vector3f gravityVector = pose.m_85850_().m_252922_().transformDirection(new Vector3f(0, 1, 0));
        float scale = gravityVector.length();
        gravityVector.normalize();
        Vec3 direction = new Vec3(gravityVector.x, gravityVector.y, gravityVector.z);
        boolean silk = item.spec == HigherWeaponSpec.SPIRIT_SILK_WHIP;
        // Rest length is 44 pixels for silk and 11 for the chain, e.g. 2.75 blocks of silk at
        // scale 1; a difference over 0.05 blocks rebuilds the rope.
        double targetLength = (silk ? 44.0 : 11.0) / 16 * scale;
        if (motion.rope == null || Math.abs(motion.rope.length() - targetLength) > 0.05) {
            motion.rope = silk ? WhipRope.spiritSilk(scale)
                    : new WhipRope(targetLength, 0.045 * scale, 0.07 * scale, 1.7, 1.4, 0.12);
        }
        // Collision boxes are gathered once per game tick, in a box around the anchor widened by
        // the rope length plus 0.5 and grown to cover every current and predicted point.
        if (motion.collisionTick != world.m_46467_()) {
            AABB search = new AABB(anchor, anchor).m_82400_(targetLength + 0.5);
            if (motion.rope.initialized()) for (int i = 0; i <= 32; i++) {
                search = search.m_82367_(new AABB(motion.rope.point(i), motion.rope.predictedPoint(i)).m_82400_(0.1));
            }
            ArrayList<AABB> boxes = new ArrayList<>();
            for (VoxelShape shape : world.m_186434_(holder, search)) boxes.addAll(shape.m_83299_());
            motion.contacts = new WhipContacts(boxes);
            motion.collisionTick = world.m_46467_();
        }
        motion.rope.advance(time, anchor, direction, motion.contacts);

        Vec3[] points = new Vec3[33];
        // Each point is shifted by the gap between the anchor and point 0, weighted by e^(-0.7i):
        // point 0 lands on the anchor, point 1 moves about half, point 5 about 3 percent, so the
        // hand end sticks while the tail keeps its simulated shape.
        Vec3 local = anchor.m_82546_(motion.rope.point(0));
        for (int i = 0; i < points.length; i++) points[i] = motion.rope.point(i).m_82549_(local.m_82490_(Math.exp(-i * 0.7)));
        int segment = 0;
        // Bones follow the first-child chain; silk has 20 segments and the chain 7, each covering
        // an equal share of the rope.
        int segments = silk ? 20 : 7;
        GeoBone current = first;
        while (current != null) {
            boolean tip = current.getName().equals("hook");
            Vec3 start = sample(points, Math.min(segment, segments) / (double) segments);
            // The hook tip is a 0.3-block stub aimed along the last 6 percent of the rope rather
            // than a sampled span.
            Vec3 end = tip ? start.m_82549_(sample(points, 1).m_82546_(sample(points, 0.94)).m_82541_().m_82490_(0.3))
                    : sample(points, (segment + 1) / (double) segments);
            Vector3f desired = new Vector3f((float) (end.f_82479_ - start.f_82479_), (float) (end.f_82480_ - start.f_82480_), (float) (end.f_82481_ - start.f_82481_));
            // A zero-length span skips drawing this bone but still advances to the next one.
            if (desired.lengthSquared() < 1.0e-9) { current = current.getChildBones().isEmpty() ? null : GameApi.getFirst(current.getChildBones()); segment++; continue; }
            PoseStack custom = new PoseStack();
            Vec3 relative = start.m_82546_(camera);
            custom.m_85837_(relative.f_82479_, relative.f_82480_, relative.f_82481_);
            custom.m_252781_(new Quaternionf().rotationTo(new Vector3f(0, 1, 0), desired.normalize()));
            // The model length of one bone in blocks is 2.2 pixels for silk, 1.5 for chain links
            // and 2 for the seventh; the Y scale stretches it to the span, e.g. a 0.1 block span
            // on a chain link scales by about 1.07.
            double model = silk ? 0.1375 : (segment == 6 ? 2.0 : 1.5) / 16;
            custom.m_85841_(scale, tip ? scale : (float) (start.m_82554_(end) / model), scale);
            // Moving by minus the pivot puts the bone's pivot at the span start.
            custom.m_85837_(-current.getPivotX() / 16.0, -current.getPivotY() / 16.0, -current.getPivotZ() / 16.0);
            // The packed ARGB colour is split back into red, green, blue and alpha floats.
            renderCubesOfBone(custom, current, buffer, light, overlay,
                    (color >>> 16 & 255) / 255f, (color >>> 8 & 255) / 255f, (color & 255) / 255f, (color >>> 24 & 255) / 255f);
            current = current.getChildBones().isEmpty() ? null : GameApi.getFirst(current.getChildBones());
            segment++;
        }
        return true;
    }

    /**
     * Maps a ratio clamped to 0..1 onto the 33 points and blends the two neighbours, e.g. 0.15
     * gives index 4.8, 80 percent of the way to point 5; the upper neighbour is capped at 32 so
     * ratio 1 returns the last point.
     */
    private static Vec3 sample(Vec3[] points, double ratio) {
        double index = GameApi.clamp(ratio, 0, 1) * 32.0;
        int lower = (int) index;
        return points[lower].m_165921_(points[Math.min(lower + 1, 32)], index - lower);
    }
}
