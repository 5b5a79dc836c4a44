/*
 * Captures, once per frame, the rotation of the model's f_102808_ part together with a box
 * collider around the chest. It then turns the rotation of moving hair parts toward a hanging pose
 * that stays clear of that box. Call of after the player model is posed. target only computes a
 * rotation, while apply also writes it into the part.
 */
package com.example.immortal_cultivation_mod.hair.client;

import com.example.immortal_cultivation_mod.hair.HairLookAdjustment;

import java.util.List;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.EquipmentSlot;

import org.joml.Matrix4f;
import org.joml.Vector3f;

record HairChestPose(float pitch, float yaw, float roll, HairLookAdjustment.Collider chest) {
    private static final float BODY_OUTSET = 0.4F;
    private static final float ARMOR_OUTSET = 0.9F;

    static HairChestPose of(AbstractClientPlayer player, PlayerModel<AbstractClientPlayer> model) {
        // An empty chest slot gives a margin of 0.4 and anything worn gives 0.9. With something
        // worn the box spans x -4.9..4.9, y -0.9..12.9 and z -2.9..2.9.
        float outset = player.m_6844_(EquipmentSlot.CHEST).m_41619_() ? BODY_OUTSET : ARMOR_OUTSET;
        Matrix4f inverseBody = matrix(model.f_102810_).invert();
        // The inverse of the f_102810_ matrix times the f_102808_ matrix gives f_102808_'s
        // transform relative to f_102810_, and this product goes to the collider with the box
        // bounds.
        Matrix4f headInBody = inverseBody.mul(matrix(model.f_102808_));
        return new HairChestPose(model.f_102808_.f_104203_, model.f_102808_.f_104204_, model.f_102808_.f_104205_,
                new HairLookAdjustment.Collider(headInBody,
                        new Vector3f(-4.0F - outset, -outset, -2.0F - outset),
                        new Vector3f(4.0F + outset, 12.0F + outset, 2.0F + outset)));
    }

    private static Matrix4f matrix(ModelPart part) {
        // Scale is applied after the position-and-rotation transform, so it acts along the part's
        // rotated local axes.
        return HairLookAdjustment.transform(part.f_104200_, part.f_104201_, part.f_104202_,
                part.f_104203_, part.f_104204_, part.f_104205_).scale(part.f_233553_, part.f_233554_, part.f_233555_);
    }

    Vector3f target(ModelPart part, List<Vector3f[]> boxes) {
        Vector3f rotation = HairLookAdjustment.hangingRotation(pitch, yaw, roll,
                new Vector3f(part.f_104203_, part.f_104204_, part.f_104205_));
        return HairLookAdjustment.attachedRotation(boxes,
                new Vector3f(part.f_104200_, part.f_104201_, part.f_104202_), rotation, chest);
    }

    /**
     * The part's current rotation feeds target before being overwritten, so the part should be at
     * rest first; HairGeometry.pose resets it just before calling.
     */
    void apply(ModelPart part, List<Vector3f[]> boxes) {
        Vector3f rotation = target(part, boxes);
        part.f_104203_ = rotation.x;
        part.f_104204_ = rotation.y;
        part.f_104205_ = rotation.z;
    }
}
