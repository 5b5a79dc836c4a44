/*
 * Gives one model bone its own hitbox entity tied to a parent. The box size is a replaceable
 * dimensions value that resize swaps and every pose reads, moveCenterTo places the box around a
 * given point, and damage, identity and item checks are answered through the parent.
 */
package com.example.immortal_cultivation_mod.entity;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;

/** Hitbox part entity for one model bone. */
public final class ModelBonePartEntity<T extends Entity> extends PartEntity<T> {

    private final String boneName;
    /**
     * Replaced rather than mutated by resize; m_6972_ returns it for every pose.
     */
    private EntityDimensions dimensions;

    public ModelBonePartEntity(T parent, String boneName, float width, float height) {
        super(parent);
        this.boneName = boneName;
        this.dimensions = EntityDimensions.m_20395_(width, height);
        this.m_6210_();
    }

    public String boneName() {
        return boneName;
    }

    /** Retunes this existing Entity only when the transformed bone box changes. */
    public void resize(float width, float height) {
        // Sizes are clamped to at least 0.01, so resize(0, 2) gives a 0.01 by 2 box; when both
        // sides differ by less than 0.0001 it returns early and leaves the entity untouched.
        float safeWidth = Math.max(0.01F, width);
        float safeHeight = Math.max(0.01F, height);
        if (Math.abs(this.dimensions.f_20377_ - safeWidth) < 0.0001F
                && Math.abs(this.dimensions.f_20378_ - safeHeight) < 0.0001F) {
            return;
        }
        this.dimensions = EntityDimensions.m_20395_(safeWidth, safeHeight);
        this.m_6210_();
    }

    /** Follows nested part chains to the root entity. */
    public static Entity resolveParent(Entity entity) {
        Entity resolved = entity;
        // Stops at the first entity that is not a bone part, so a non-part comes back unchanged
        // and a null input comes back as null.
        while (resolved instanceof ModelBonePartEntity<?> part) {
            resolved = part.getParent();
        }
        return resolved;
    }

    /** Resolves a nested cultivator hitbox to its living combat entity. */
    @Nullable
    public static LivingEntity resolveLiving(Entity entity) {
        Entity resolved = resolveParent(entity);
        return resolved instanceof LivingEntity living ? living : null;
    }

    /** Keeps the centered AABB at the animated bone world-position. */
    public void moveCenterTo(Vec3 center) {
        // Subtracts half the stored height from the second coordinate, so with a height of 1.2 the
        // entity is placed 0.6 below the given point.
        this.m_6034_(center.f_82479_, center.f_82480_ - this.dimensions.f_20378_ * 0.5D,
                center.f_82481_);
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    public boolean m_6087_() {
        return this.getParent().m_6084_();
    }

    @Override
    @Nullable
    public ItemStack m_142340_() {
        return this.getParent().m_142340_();
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Returns false without consulting the parent when m_6673_ holds for this source;
        // otherwise the parent's result decides.
        return !this.m_6673_(source) && this.getParent().m_6469_(source, amount);
    }

    @Override
    public boolean m_7306_(Entity entity) {
        // Matches only this part or its direct parent, not a grandparent reached through a nested
        // chain.
        return this == entity || getParent() == entity;
    }

    /** Returns the current bone box size regardless of pose. */
    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return this.dimensions;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }
}
