/*
 * Same shape as LightBeamProjectileEntity, but it passes liuguang_jianying, Items.f_42411_ and
 * 9.0F to StraightSpellProjectileEntity and inherits everything else.
 */
package com.example.immortal_cultivation_mod.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/** One flowing-light sword shadow of liuguang_jianying. */
public class LiuguangJianyingProjectileEntity extends StraightSpellProjectileEntity {
    /**
     * Registry factory constructor, reached through LiuguangJianyingProjectileEntity::new in
     * ModEntities.
     */
    public LiuguangJianyingProjectileEntity(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level, "liuguang_jianying", Items.f_42411_, 9.0F);
    }

    public LiuguangJianyingProjectileEntity(Level level, LivingEntity owner) {
        super(ModEntities.LIUGUANG_JIANYING_PROJECTILE.get(), level, owner, "liuguang_jianying", Items.f_42411_, 9.0F);
    }
}
