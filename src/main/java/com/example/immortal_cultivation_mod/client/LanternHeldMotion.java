/*
 * Swings the XUANJIN_SEAL item like a hanging lantern when it is drawn held in first or third
 * person. One LanternSwing is kept per holder and display context, and the table is cleared
 * whenever the client level changes. Each call finds the item's world anchor from the pose matrix
 * plus the camera position. It then rotates the pose so the model's Y axis points along world up
 * and advances the swing with time, anchor and the pose's X and Z axes. Finally it applies the
 * swing's pitch and roll and shifts down by the pivot. The holder comes from WhipRenderContext,
 * which must be set before apply runs.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.physics.LanternSwing;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.EnumMap;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class LanternHeldMotion {
    /**
     * Weak keys let unloaded entities drop out, and each display context keeps its own swing
     * history.
     */
    private static final WeakHashMap<LivingEntity, EnumMap<ItemDisplayContext, LanternSwing>> MOTION =
            new WeakHashMap<>();
    private static Object world;

    public static void apply(ItemStack stack, ItemDisplayContext display, PoseStack poses) {
        Minecraft mc = Minecraft.m_91087_();
        LivingEntity holder = WhipRenderContext.holder();
        // Identity comparison with the last seen level. A new level discards every swing, since
        // its history would not match.
        if (world != mc.f_91073_) {
            MOTION.clear();
            world = mc.f_91073_;
        }
        if (!stack.m_150930_(ModItems.XUANJIN_SEAL.get()) || holder == null || mc.f_91073_ == null
                || holder.m_9236_() != mc.f_91073_) {
            return;
        }
        // 只处理第一人称与第三人称手持的显示。
        if (!display.m_269069_() && display != ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                && display != ItemDisplayContext.THIRD_PERSON_RIGHT_HAND) {
            return;
        }
        float partial = mc.m_91296_();
        float pivot = 3.7125F / 8;
        Matrix4f matrix = poses.m_85850_().m_252922_();
        Vector3f at = matrix.transformPosition(new Vector3f());
        // The matrix origin is relative to the camera, so adding the main camera position gives a
        // world-space anchor for the simulation.
        Vec3 anchor = new Vec3(at.x, at.y, at.z).m_82549_(mc.f_91063_.m_109153_().m_90583_());
        // 锚点离持有者眼睛超过 4 格时不做摆动模拟。
        if (anchor.m_82557_(holder.m_20299_(partial)) > 16.0D) {
            return;
        }
        // The inverse matrix maps world up into pose space. Rotating Y onto it keeps the swing
        // hanging downward whatever the hand pose.
        Vector3f localUp = new Matrix4f(matrix).invert().transformDirection(new Vector3f(0, 1, 0)).normalize();
        poses.m_252781_(new Quaternionf().rotationTo(new Vector3f(0, 1, 0), localUp));

        // The matrix is re-read after the rotation so the X and Z axes passed to the swing match
        // the corrected pose.
        matrix = poses.m_85850_().m_252922_();
        Vector3f x = matrix.transformDirection(new Vector3f(1, 0, 0)).normalize();
        Vector3f z = matrix.transformDirection(new Vector3f(0, 0, 1)).normalize();
        LanternSwing swing = MOTION.computeIfAbsent(holder, e -> new EnumMap<>(ItemDisplayContext.class))
                .computeIfAbsent(display, d -> new LanternSwing());
        // Game time plus the partial tick, times 0.05, gives time in seconds at 20 ticks per
        // second.
        swing.advance((mc.f_91073_.m_46467_() + partial) * 0.05D, anchor, new Vec3(x.x, x.y, x.z), new Vec3(z.x, z.y, z.z));
        poses.m_252781_(Axis.f_252529_.m_252977_((float) swing.pitch()));
        poses.m_252781_(Axis.f_252403_.m_252977_((float) swing.roll()));
        poses.m_252880_(0.0F, -pivot, 0.0F);
    }
}
