/*
 * Thin subclass that fixes the spell id, Items.f_42616_ and the 6.0F value passed to
 * StraightSpellProjectileEntity; it overrides nothing, so all behaviour comes from that parent.
 */
package com.example.immortal_cultivation_mod.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/** One light ball of the light_beam_attack volley. */
public class LightBeamProjectileEntity extends StraightSpellProjectileEntity {
    /**
     * The registry factory constructor, the one LightBeamProjectileEntity::new in ModEntities
     * resolves to.
     */
    public LightBeamProjectileEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level, "light_beam_attack", Items.f_42616_, 6.0F);
    }

    public LightBeamProjectileEntity(Level level, LivingEntity owner) {
        super(ModEntities.LIGHT_BEAM_PROJECTILE.get(), level, owner, "light_beam_attack", Items.f_42616_, 6.0F);
    }
}
