/*
 * Loads hair and ornament models from one JSON resource into cached ModelPart trees, then poses
 * and draws them on the player's head each frame. load runs lazily from render and keeps its
 * result in the static models map until reload clears it. For each draw, pose first resets every
 * part to rest. It then bends moving back hair, either as one part through HairChestPose or as
 * chained height segments built by segment, and tilts moving parts by realm pressure. draw then
 * emits each box with its tint and shade. The ornament is posed and drawn after the hair, at an
 * anchor on a posed hair part.
 */
package com.example.immortal_cultivation_mod.hair.client;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.RenderColors;
import com.example.immortal_cultivation_mod.hair.HairContent;
import com.example.immortal_cultivation_mod.hair.HairLookAdjustment;
import com.example.immortal_cultivation_mod.hair.HairStyle;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class HairGeometry {
    public static final ResourceLocation TEXTURE = id("textures/hair/locks.png");
    private static final ResourceLocation ORNAMENT_TEXTURE = id("textures/hair/strands.png");
    // Player-head mesh with its outer hat layer.
    private static final ModelPart SKIN = skin();

    /**
     * Null until load succeeds, and null again after reload. The ModelParts inside are shared and
     * mutated by every pose call, which is why pose resets them each time.
     */
    private static Map<String, Model> models;

    private HairGeometry() {}

    public static ResourceLocation id(String path) {
        return new ResourceLocation("immortal_cultivation_mod", path);
    }

    /** Drops the cached models so they are loaded again on the next render. */
    public static void reload() {
        models = null;
    }

    private static ModelPart skin() {
        MeshDefinition mesh = new MeshDefinition();
        // The second box has the same 8x8x8 size but reads its texture from u 32 and is inflated
        // by 0.5 on each side, so it draws 9 units wide around the first.
        mesh.m_171576_().m_171599_("head", CubeListBuilder.m_171558_()
                .m_171514_(0, 0).m_171481_(-4, -8, -4, 8, 8, 8)
                .m_171514_(32, 0).m_171488_(-4, -8, -4, 8, 8, 8, new CubeDeformation(0.5F)),
                PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 64, 64).m_171564_();
    }

    /**
     * Reads entry i of the float array under key. A missing key or a short array throws, and load
     * wraps that in its IllegalStateException.
     */
    private static float n(JsonObject o, String key, int i) {
        return o.getAsJsonArray(key).get(i).getAsFloat();
    }

    // Box heights closer together than this count as one level.
    private static final float SEGMENT_APART = 0.05F;

    /**
     * A negative tint means the box takes the caller's hair color. shade multiplies each color
     * channel when the box is drawn.
     */
    private record Box(ModelPart part, int tint, float shade) {}

    // A group of boxes at neighbouring heights. `center` is where the
    // group's boxes rest before any bend, `bend` the share of the part's
    // rotation the group takes.
    private record MotionSegment(List<Box> boxes, Vector3f center, float bend) {}

    // `segments` is empty unless the part moves, is back hair and has
    // enough distinct height levels to be split.
    private record Part(ModelPart node, boolean motion, List<Box> boxes,
                        List<Vector3f[]> collisionBoxes, List<MotionSegment> segments) {}
    /**
     * Position of an ornament mount in the named part's space, in model units that render divides
     * by 16.
     */
    private record Anchor(String part, float x, float y, float z) {}
    private record Model(Map<String, Part> parts, Map<String, Anchor> anchors) {}

    // Range of segment counts a part is split into.
    private static final int MIN_SEGMENTS = 3;
    private static final int MAX_SEGMENTS = 5;
    // Share of the rotation taken by the first segment; later segments take
    // more, up to the full rotation for the last one.
    private static final float BEND_FAR = 0.35F;

    /**
     * Example: box heights 0, 0.02, 2, 4, 6, 8 give levels 0, 2, 4, 6, 8, because 0.02 merges into
     * 0. count is then 5, each level gets its own group, and the bends are 0.48, 0.61, 0.74, 0.87
     * and 1.0. With seven levels and count 5, level*5/7 maps levels 0..6 to groups 0, 0, 1, 2, 2,
     * 3, 4.
     */
    private static List<MotionSegment> segment(List<Box> boxes) {
        // Fewer than three boxes, or fewer than three distinct levels, means no segments, and pose
        // falls back to rotating the whole part.
        if (boxes.size() < MIN_SEGMENTS) return List.of();
        // Distinct box heights, in ascending order.
        List<Float> levels = new ArrayList<>();
        for (float y : boxes.stream().map(b -> b.part.f_104201_).sorted().toList()) {
            // Each height is compared with the last kept level, not the first of a run, so 0,
            // 0.04, 0.08 keeps 0 and 0.08.
            if (levels.isEmpty() || Math.abs(y - GameApi.getLast(levels)) > SEGMENT_APART) levels.add(y);
        }
        if (levels.size() < MIN_SEGMENTS) return List.of();
        int count = GameApi.clamp(levels.size(), MIN_SEGMENTS, MAX_SEGMENTS);
        var groups = new ArrayList<List<Box>>(count);
        for (int i = 0; i < count; i++) groups.add(new ArrayList<>());
        // Each box joins its nearest level; levels are spread evenly over
        // the groups.
        for (Box box : boxes) {
            int level = 0;
            float best = Float.POSITIVE_INFINITY;
            for (int i = 0; i < levels.size(); i++) {
                float distance = Math.abs(box.part.f_104201_ - levels.get(i));
                if (distance < best) { best = distance; level = i; }
            }
            groups.get(Math.min(count - 1, level * count / levels.size())).add(box);
        }
        var segments = new ArrayList<MotionSegment>(count);
        for (int i = 0; i < count; i++) {
            List<Box> group = groups.get(i);
            // An empty group adds no segment, so the result can hold fewer than count entries.
            if (group.isEmpty()) continue;
            var center = new Vector3f();
            // The center is the plain average of the box positions in the group and serves as the
            // segment's hinge point.
            for (Box b : group) center.add(b.part.f_104200_, b.part.f_104201_, b.part.f_104202_);
            center.div(group.size());
            float bend = BEND_FAR + 0.65F * (i + 1f) / count;
            segments.add(new MotionSegment(List.copyOf(group), center, bend));
        }
        return List.copyOf(segments);
    }

    private static void load() {
        // A cached result wins. models is assigned only after every entry parses, so a failed load
        // leaves it null and the next render tries, and fails, again.
        if (models != null) return;
        var loaded = new HashMap<String, Model>();
        // Each top-level key of hair/models.json names one model, looked up later by hair style id
        // or accessory id.
        try (var reader = Minecraft.m_91087_().m_91098_().m_215597_(id("hair/models.json"))) {
            var root = JsonParser.parseReader(reader).getAsJsonObject();
            for (var entry : root.entrySet()) {
                var source = entry.getValue().getAsJsonObject();
                MeshDefinition mesh = new MeshDefinition();
                for (JsonElement e : source.getAsJsonArray("parts")) {
                    var p = e.getAsJsonObject();
                    // JSON rotations are in degrees and are converted to radians. A part needs
                    // both pivot and rotation arrays.
                    var part = mesh.m_171576_().m_171599_(p.get("name").getAsString(), CubeListBuilder.m_171558_(), PartPose.m_171423_(
                            n(p, "pivot", 0), n(p, "pivot", 1), n(p, "pivot", 2),
                            (float) Math.toRadians(n(p, "rotation", 0)),
                            (float) Math.toRadians(n(p, "rotation", 1)),
                            (float) Math.toRadians(n(p, "rotation", 2))));
                    int i = 0;
                    for (JsonElement b : p.getAsJsonArray("boxes")) {
                        var box = b.getAsJsonObject();
                        // A box without a pivot sits at the zero pose; a box with a pivot must
                        // also have a rotation.
                        PartPose offset = box.has("pivot") ? PartPose.m_171423_(
                                n(box, "pivot", 0), n(box, "pivot", 1), n(box, "pivot", 2),
                                (float) Math.toRadians(n(box, "rotation", 0)),
                                (float) Math.toRadians(n(box, "rotation", 1)),
                                (float) Math.toRadians(n(box, "rotation", 2))) : PartPose.f_171404_;
                        // Boxes become children named box0, box1 and so on, in JSON order. The
                        // second pass finds them by the same names, so both loops must walk the
                        // boxes in the same order.
                        part.m_171599_("box" + i++, CubeListBuilder.m_171558_()
                                .m_171514_(box.has("uv") ? (int) n(box, "uv", 0) : 0, box.has("uv") ? (int) n(box, "uv", 1) : 0)
                                .m_171481_(n(box, "from", 0), n(box, "from", 1), n(box, "from", 2),
                                        n(box, "size", 0), n(box, "size", 1), n(box, "size", 2)), offset);
                    }
                }
                // Each model is baked once on a 64x64 texture. The Part and Box records hold the
                // baked children, not the definitions.
                ModelPart built = LayerDefinition.m_171565_(mesh, 64, 64).m_171564_();
                // Insertion order from the JSON is kept, which fixes the order in which parts are
                // posed and drawn.
                var parts = new LinkedHashMap<String, Part>();
                for (JsonElement e : source.getAsJsonArray("parts")) {
                    var p = e.getAsJsonObject();
                    String name = p.get("name").getAsString();
                    ModelPart owner = built.m_171324_(name);
                    var boxes = new ArrayList<Box>();
                    int i = 0;
                    for (JsonElement b : p.getAsJsonArray("boxes")) {
                        var box = b.getAsJsonObject();
                        // color is required for every box; shade defaults to 1, which leaves the
                        // color unchanged.
                        boxes.add(new Box(owner.m_171324_("box" + i++), box.get("color").getAsInt(),
                                box.has("shade") ? box.get("shade").getAsFloat() : 1));
                    }
                    boolean motion = p.get("motion").getAsBoolean();
                    parts.put(name, new Part(owner, motion, boxes, HairLookAdjustment.boxes(p),
                            motion && HairLookAdjustment.isBackHair(name) ? segment(boxes) : List.of()));
                }
                var anchors = new HashMap<String, Anchor>();
                for (var e : source.getAsJsonObject("anchors").entrySet()) {
                    var an = e.getValue().getAsJsonObject();
                    anchors.put(e.getKey(), new Anchor(an.get("part").getAsString(), n(an, "pos", 0), n(an, "pos", 1), n(an, "pos", 2)));
                }
                loaded.put(entry.getKey(), new Model(parts, anchors));
            }
        } catch (Exception exception) {
            throw new IllegalStateException("Unable to load hair geometry", exception);
        }
        models = loaded;
    }

    // Resets every part to its rest pose, then applies body motion and realm
    // pressure to the moving parts.
    private static void pose(Model m, float ageInTicks, float speed, float pitch, HairChestPose bodyMotion) {
        pose(m, ageInTicks, speed, pitch, bodyMotion, 0);
    }

    private static void pose(Model m, float ageInTicks, float speed, float pitch, HairChestPose bodyMotion, float pressure) {
        for (var entry : m.parts.entrySet()) {
            var part = entry.getValue();
            part.node.m_233569_();
            for (Box box : part.boxes) box.part.m_233569_();
            // bodyMotion is null for ornaments and under a squashing helmet, which skips all
            // bending.
            if (part.motion && bodyMotion != null && HairLookAdjustment.isBackHair(entry.getKey())) {
                // Segmenting needs at least three segments; with fewer, the whole node takes
                // bodyMotion's single rotation.
                if (part.segments.size() >= MIN_SEGMENTS) poseSegments(part, bodyMotion);
                else bodyMotion.apply(part.node, part.collisionBoxes);
            }
            if (part.motion && pressure > 0) {
                // With pressure 1 the pitch drops by 0.135 to 0.185 radians, swaying as the sine
                // of age cycles. Roll grows by 0.12 toward the side the part sits on, and a part
                // at x = 0 gets none because signum is zero.
                part.node.f_104203_ -= pressure * (0.16F + 0.025F * (float) Math.sin(ageInTicks * 0.12F));
                part.node.f_104205_ += Math.signum(part.node.f_104200_) * pressure * 0.12F;
            }
        }
    }

    // Bends back hair segment by segment: each segment takes its share of the
    // part's rotation, and later segments settle more and more toward the
    // rotated down direction.
    private static void poseSegments(Part part, HairChestPose bodyMotion) {
        ModelPart node = part.node;
        // The node itself keeps its rest rotation on this path and only its child boxes move. So
        // delta is the change from the rest rotation to the target, expressed in the node's own
        // frame.
        Vector3f leaning = bodyMotion.target(node, part.collisionBoxes);
        var bindQuaternion = new Quaternionf().rotationZYX(node.f_104205_, node.f_104204_, node.f_104203_);
        var delta = new Quaternionf(bindQuaternion).invert()
                .mul(new Quaternionf().rotationZYX(leaning.z, leaning.y, leaning.x)).normalize();
        // The node's local up axis turned by the full delta; later links are pulled toward it.
        var leadGravity = delta.transform(new Vector3f(0, 1, 0)).normalize();
        var bindPrevious = new Vector3f();
        var posedPrevious = new Vector3f();
        for (int s = 0; s < part.segments.size(); s++) {
            MotionSegment ring = part.segments.get(s);
            // Each segment turns by its bend share of delta, for example 0.48 of it for the first
            // of five.
            var bend = new Quaternionf().identity().slerp(delta, ring.bend);
            // The rest-pose link from the previous segment's center, or from the node origin for
            // the first, so the segments chain like joints.
            var hinge = new Vector3f(ring.center).sub(bindPrevious);
            var posedHinge = bend.transform(hinge, new Vector3f());
            // Blend the link toward the down direction at the same length,
            // more strongly for later segments.
            float t = (s + 1f) / part.segments.size();
            // With four segments, t is 0.25, 0.5, 0.75, 1 and gravity is about 0.016, 0.125, 0.42,
            // 1, so the last link points fully along leadGravity.
            float gravity = t * t * t;
            posedHinge.lerp(new Vector3f(leadGravity).mul(hinge.length()), gravity);
            // Posed centers accumulate from the previous posed center, so a bend in one segment
            // carries every later segment with it.
            var ringCenter = new Vector3f(posedPrevious).add(posedHinge);
            for (Box box : ring.boxes) {
                ModelPart owner = box.part;
                // The box's rest position and rotation are read before the assignments below
                // overwrite them. pose resets the boxes beforehand, so these are rest values.
                var offset = new Vector3f(owner.f_104200_, owner.f_104201_, owner.f_104202_).sub(ring.center);
                bend.transform(offset);
                offset.add(ringCenter);
                // Later boxes lose their pitch and roll, keeping only yaw.
                var bound = new Quaternionf().rotationZYX(owner.f_104205_, owner.f_104204_, owner.f_104203_);
                var calm = new Quaternionf().rotationY(owner.f_104204_);
                var blended = new Quaternionf(bound).slerp(calm, gravity);
                // The segment's bend is applied on top of the softened rest rotation and read back
                // as ZYX Euler angles, the same order used to build the quaternions.
                var euler = new Quaternionf(bend).mul(blended).getEulerAnglesZYX(new Vector3f());
                owner.f_104200_ = offset.x;
                owner.f_104201_ = offset.y;
                owner.f_104202_ = offset.z;
                owner.f_104203_ = euler.x;
                owner.f_104204_ = euler.y;
                owner.f_104205_ = euler.z;
            }
            // The next segment's link starts from this segment's rest and posed centers.
            bindPrevious.set(ring.center);
            posedPrevious.set(ringCenter);
        }
    }

    private static void draw(Model model, PoseStack poses, MultiBufferSource buffers, int light,
            int color, boolean helmet, ResourceLocation texture) {
        var vertices = buffers.m_6299_(RenderType.m_110458_(texture));
        for (var entry : model.parts.entrySet()) {
            Part part = entry.getValue();
            // Under a helmet, moving parts and parts whose names start with bun or loop are left
            // out.
            if (helmet && (part.motion || entry.getKey().startsWith("bun") || entry.getKey().startsWith("loop"))) continue;
            poses.m_85836_();
            // The part's own transform is pushed and popped around its boxes, so it applies only
            // to them and never stacks onto the next part.
            part.node.m_104299_(poses);
            for (Box box : part.boxes) {
                // Example: hair color 0x804020 with shade 1.5 gives 0xFFC06030. A shade that
                // pushes a channel past 255 is clamped, and alpha is always full.
                var source = box.tint < 0 ? color : box.tint;
                int shadedColor = 0xFF000000
                        | GameApi.clamp(Math.round(((source >> 16) & 0xFF) * box.shade), 0, 255) << 16
                        | GameApi.clamp(Math.round(((source >> 8) & 0xFF) * box.shade), 0, 255) << 8
                        | GameApi.clamp(Math.round((source & 0xFF) * box.shade), 0, 255);
                RenderColors.renderPart(box.part, poses, vertices, light, OverlayTexture.f_118083_, shadedColor);
            }
            poses.m_85849_();
        }
    }

    public static void render(PoseStack poses, MultiBufferSource buffers, int light, int style,
            int color, int accessory, int helmetStyle, boolean hasHelmet, float ageInTicks,
            float speed, float pitch) {
        // Public entry point with no chest collider and no pressure, so moving hair stays at its
        // rest pose.
        render(poses, buffers, light, style, color, accessory, helmetStyle, hasHelmet, ageInTicks, speed, pitch, null);
    }

    static void render(PoseStack poses, MultiBufferSource buffers, int light, int style,
            int color, int accessory, int helmetStyle, boolean hasHelmet, float ageInTicks,
            float speed, float pitch, HairChestPose bodyMotion) {
        render(poses, buffers, light, style, color, accessory, helmetStyle, hasHelmet, ageInTicks, speed, pitch, bodyMotion, 0);
    }

    static void render(PoseStack poses, MultiBufferSource buffers, int light, int style,
            int color, int accessory, int helmetStyle, boolean hasHelmet, float ageInTicks,
            float speed, float pitch, HairChestPose bodyMotion, float pressure) {
        load();
        // With a helmet on, helmetStyle 2 hides hair and ornament alike. helmetStyle 1 squashes
        // the hair inside the helmet and drops bending and pressure.
        if (hasHelmet && helmetStyle == 2) return;
        // A negative style means no hair; any other value must be a valid index into
        // HairStyle.values().
        var hair = style < 0 ? null : models.get(HairStyle.values()[style].id());
        boolean helmet = hasHelmet && helmetStyle == 1;
        poses.m_85836_();
        if (helmet) poses.m_85841_(0.88F, 0.96F, 0.88F);
        // The finally pops the outer push on every exit, including the early returns. Each inner
        // push is popped on its own path.
        try {
            if (hair != null) {
                pose(hair, ageInTicks, speed, pitch, helmet ? null : bodyMotion, helmet ? 0 : pressure);
                draw(hair, poses, buffers, light, color, helmet, TEXTURE);
            }
            if (accessory < 0) return;

            String preferredAnchor = switch (accessory) {
                case 0 -> "bun";
                case 1 -> "ponytail";
                case 2 -> "top";
                case 3 -> "left";
                default -> "braid";
            };
            var anchor = hair == null ? null : hair.anchors.get(preferredAnchor);
            // Fallback anchors when the preferred one is missing: ponytail for accessory 4, top
            // for 0, and back for the rest.
            if (anchor == null && hair != null) anchor = hair.anchors.get(accessory == 4 ? "ponytail" : accessory == 0 ? "top" : "back");
            poses.m_85836_();
            if (anchor != null) {
                Part parent = hair.parts.get(anchor.part);
                // A helmet hides ornaments mounted on moving or bun parts, matching what draw
                // leaves out. The inner push is popped before returning.
                if (helmet && (parent.motion || anchor.part.startsWith("bun"))) {
                    poses.m_85849_();
                    return;
                }
                // Follow the posed anchor part so the ornament moves with the hair.
                parent.node.m_104299_(poses);
                // Anchor coordinates are divided by 16 to go from model units to the pose stack's
                // block units.
                poses.m_252880_(anchor.x / 16F, anchor.y / 16F, anchor.z / 16F);
            } else {
                // Without an anchor, fixed offsets in block units are used. For example, accessory
                // 3 sits at (-0.29, -0.30, 0), accessory 2 at (0, -0.58, 0) and accessory 4 at (0,
                // -0.30, 0.29).
                double x = accessory == 3 ? -0.29D : 0D;
                double y = accessory == 2 || accessory == 0 ? -0.58D : -0.30D;
                double z = accessory == 1 || accessory == 4 ? 0.29D : 0D;
                poses.m_85837_(x, y, z);
            }
            var jewelry = models.get(HairContent.ACCESSORY_IDS.get(accessory));
            // Pressure and body motion are off, so this only resets the ornament to rest. The
            // white color leaves negative-tint boxes untinted.
            pose(jewelry, ageInTicks, speed, 0, null);
            draw(jewelry, poses, buffers, light, 0xFFFFFF, false, ORNAMENT_TEXTURE);
            poses.m_85849_();
        } finally {
            poses.m_85849_();
        }
    }

    /**
     * Draws the plain head mesh with the given texture in opaque white, so the texture shows
     * without tint.
     */
    public static void head(PoseStack pose, MultiBufferSource buffer, ResourceLocation texture, int light) {
        RenderColors.renderPart(SKIN, pose, buffer.m_6299_(RenderType.m_110458_(texture)), light, OverlayTexture.f_118083_, 0xFFFFFFFF);
    }
}
