package com.example.immortal_cultivation_mod.hair;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Keeps moving hair hanging naturally: back hair swings against the head's tilt, then is turned
 * back just far enough that none of its boxes sink into the chest. Lengths are model pixels,
 * angles radians.
 */
public final class HairLookAdjustment {
    /**
     * Share of the head's pitch and roll the hair turns against. A pitch of 0.4 turns the hair
     * back by 0.34, so it still follows the head by 15%.
     */
    private static final float HANG = 0.85F;
    /**
     * With MAX_STEPS, each try tilts back 0.05. Thirty tries reach at most 1.5 radians past the
     * start.
     */
    private static final float STEP = 0.05F;
    private static final int MAX_STEPS = 30;

    private HairLookAdjustment() {
    }

    /** A box in body space, seen from head space through headInBody. */
    public record Collider(Matrix4f headInBody, Vector3f min, Vector3f max) {
        public boolean contains(Vector3f headPoint) {
            // transformPosition overwrites its argument, so the caller's point is copied first.
            Vector3f body = headInBody.transformPosition(new Vector3f(headPoint));
            // Strict comparisons: a corner exactly on the chest's surface does not count as
            // inside.
            return body.x > min.x && body.x < max.x && body.y > min.y && body.y < max.y
                    && body.z > min.z && body.z < max.z;
        }
    }

    /** Part names of hair that hangs down the back and follows the body. */
    public static boolean isBackHair(String name) {
        return name.startsWith("back") || name.startsWith("ponytail") || name.startsWith("tail")
                || name.startsWith("braid");
    }

    /** Each box of a hair part as {min, max} corners in the part's own space. */
    public static List<Vector3f[]> boxes(JsonObject part) {
        List<Vector3f[]> boxes = new ArrayList<>();
        for (JsonElement element : part.getAsJsonArray("boxes")) {
            JsonObject box = element.getAsJsonObject();
            Vector3f min = vector(box, "from");
            // max is built from the shifted min, so the pivot moves both corners.
            if (box.has("pivot")) {
                min.add(vector(box, "pivot"));
            }
            Vector3f max = new Vector3f(min).add(vector(box, "size"));
            boxes.add(new Vector3f[] {min, max});
        }
        return boxes;
    }

    private static Vector3f vector(JsonObject object, String key) {
        // Reads the first three numbers. A missing key or a shorter array throws.
        var array = object.getAsJsonArray(key);
        return new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
    }

    /** Translation to the pivot followed by the z, y, x rotations, as a model part applies them. */
    public static Matrix4f transform(float x, float y, float z, float xRot, float yRot, float zRot) {
        // Note the argument order: rotateZYX takes z, y, x.
        return new Matrix4f().translate(x, y, z).rotateZYX(zRot, yRot, xRot);
    }

    /** Turns the rest rotation against the head's pitch and roll so the hair keeps hanging. */
    public static Vector3f hangingRotation(float pitch, float yaw, float roll, Vector3f rest) {
        // Yaw is ignored, so turning the head sideways leaves the hair's y rotation at rest.
        return new Vector3f(rest.x - pitch * HANG, rest.y, rest.z - roll * HANG);
    }

    /**
     * Tilts the rotation backwards, a step at a time, until no corner of the part's boxes lies in
     * the chest; after the last step the furthest rotation tried is kept.
     */
    public static Vector3f attachedRotation(List<Vector3f[]> boxes, Vector3f pivot, Vector3f rotation,
            Collider chest) {
        Vector3f result = new Vector3f(rotation);
        // With no chest or no boxes, an unchanged copy of the rotation is returned.
        if (chest == null || boxes.isEmpty()) {
            return result;
        }
        // The test runs before each step, so a rotation that is already clear comes back as it
        // was. After 30 steps it stops even if the hair still collides.
        for (int step = 0; step < MAX_STEPS && collides(boxes, pivot, result, chest); step++) {
            result.x += STEP;
        }
        return result;
    }

    private static boolean collides(List<Vector3f[]> boxes, Vector3f pivot, Vector3f rotation, Collider chest) {
        Matrix4f part = transform(pivot.x, pivot.y, pivot.z, rotation.x, rotation.y, rotation.z);
        for (Vector3f[] box : boxes) {
            // The corner's three bits pick min or max per axis: corner 5, binary 101, is max x,
            // min y, max z.
            for (int corner = 0; corner < 8; corner++) {
                Vector3f point = new Vector3f(
                        (corner & 1) == 0 ? box[0].x : box[1].x,
                        (corner & 2) == 0 ? box[0].y : box[1].y,
                        (corner & 4) == 0 ? box[0].z : box[1].z);
                if (chest.contains(part.transformPosition(point))) {
                    return true;
                }
            }
        }
        return false;
    }
}
