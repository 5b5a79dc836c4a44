/*
 * A projectile that, on the server, moves up to DRAIN qi from a struck player or CultivationNpc
 * into its owner's pool. It then removes itself on any impact.
 */
package com.example.immortal_cultivation_mod.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;

/** A qi-draining shot: the qi it takes from an NPC or player target is given to the thrower. */
public class AbsorbCultivationProjectileEntity extends ThrowableItemProjectile {
    /**
     * This is the cap per hit; a target holding less gives up everything it has.
     */
    private static final int DRAIN = 20;

    public AbsorbCultivationProjectileEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42616_;
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        // Qi moves only on the server; the client copy does nothing on an entity hit.
        if (this.m_9236_().f_46443_) return;
        Entity target = ModelBonePartEntity.resolveParent(result.m_82443_());
        int taken = 0;
        if (target instanceof Player player) {
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            // A target with 7 qi loses 7, not 20, so this subtraction never drops below zero.
            taken = Math.min(DRAIN, data.qi());
            ModAttachments.setData(player, data.withQi(data.qi() - taken));
        } else if (target instanceof CultivationNpc npc) {
            taken = Math.min(DRAIN, npc.npcQi());
            NpcProfile.drainQi(npc.asNpcMob(), npc.npcArchetype(), taken);
        }
        // Hits on other entity types, or on targets with no qi, leave the owner unchanged.
        if (taken <= 0) return;
        if (this.m_19749_() instanceof Player player) {
            ModAttachments.CultivationData data = ModAttachments.getData(player);
            ModAttachments.setData(player, data.withQi(data.qi() + taken));
        } else if (this.m_19749_() instanceof CultivationNpc npc && this.m_19749_() instanceof LivingEntity) {
            NpcProfile.restoreQi(npc.asNpcMob(), npc.npcArchetype(), taken);
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        super.m_6532_(result);
        // After super handles the hit, the server removes the projectile whether it struck an
        // entity or a block.
        if (!this.m_9236_().f_46443_) this.m_146870_();
    }
}
