// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.AnimationUtils (not the real class).
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

public class AnimationUtils {
    /** Both arms held forward, the attack swing lowering them and a slow bob over time. */
    public static void m_102102_(ModelPart leftArm, ModelPart rightArm, boolean aggressive, float attackTime,
            float ageInTicks) {
        float swing = Mth.m_14031_(attackTime * (float) Math.PI);
        float lift = Mth.m_14031_((1.0F - (1.0F - attackTime) * (1.0F - attackTime)) * (float) Math.PI);
        rightArm.f_104205_ = 0.0F;
        leftArm.f_104205_ = 0.0F;
        rightArm.f_104204_ = -(0.1F - swing * 0.6F);
        leftArm.f_104204_ = 0.1F - swing * 0.6F;
        float raised = -(float) Math.PI / (aggressive ? 1.5F : 2.25F);
        rightArm.f_104203_ = raised + swing * 1.2F - lift * 0.4F;
        leftArm.f_104203_ = raised + swing * 1.2F - lift * 0.4F;
        m_102082_(rightArm, leftArm, ageInTicks);
    }

    public static void m_102082_(ModelPart rightArm, ModelPart leftArm, float ageInTicks) {
        rightArm.f_104205_ += Mth.m_14089_(ageInTicks * 0.09F) * 0.05F + 0.05F;
        leftArm.f_104205_ -= Mth.m_14089_(ageInTicks * 0.09F) * 0.05F + 0.05F;
        rightArm.f_104203_ += Mth.m_14031_(ageInTicks * 0.067F) * 0.05F;
        leftArm.f_104203_ -= Mth.m_14031_(ageInTicks * 0.067F) * 0.05F;
    }
}
