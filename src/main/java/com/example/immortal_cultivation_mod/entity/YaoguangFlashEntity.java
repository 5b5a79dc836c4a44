/*
 * Holds one synced float radius that is never below 0.1, defaults to 6.0F and is saved and loaded
 * under the "Radius" tag key. On each m_8119_ call on a level whose f_46443_ is false, it calls
 * m_146870_ once f_19797_ reaches LIFETIME.
 */
package com.example.immortal_cultivation_mod.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class YaoguangFlashEntity extends Entity {
	/**
	 * The m_8119_ test uses >=, so removal fires on the first call where f_19797_ equals 10.
	 */
	public static final int LIFETIME = 10;
	/**
	 * Backs radius() and setRadius, and is registered with 6.0F in m_8097_.
	 */
	private static final EntityDataAccessor<Float> DATA_RADIUS = SynchedEntityData.m_135353_(YaoguangFlashEntity.class, EntityDataSerializers.f_135029_);

	public YaoguangFlashEntity(EntityType<? extends YaoguangFlashEntity> type, Level level) {
		super(type, level);
		this.m_20242_(true);
		this.f_19794_ = true;
		this.f_19811_ = true;
	}

	@Override
	public void m_8119_() {
		super.m_8119_();
		// These are reapplied after super.m_8119_() so that the constructor's settings hold on
		// every call.
		this.m_20242_(true);
		this.f_19794_ = true;
		if (!this.m_9236_().f_46443_ && this.f_19797_ >= LIFETIME) {
			this.m_146870_();
		}
	}

	@Override
	protected void m_8097_() {
		this.f_19804_.m_135372_(DATA_RADIUS, 6.0F);
	}

	public void setRadius(float radius) {
		// The value is clamped to at least 0.1, so setRadius(0) or a negative value stores 0.1.
		this.f_19804_.m_135381_(DATA_RADIUS, Math.max(0.1F, radius));
	}

	public float radius() {
		// The value is clamped again on read, so a slot value below 0.1 still reads as 0.1.
		return Math.max(0.1F, this.f_19804_.m_135370_(DATA_RADIUS));
	}

	@Override
	protected void m_7378_(CompoundTag tag) {
		// A tag without "Radius" falls back to 6.0F, the same default as m_8097_.
		this.setRadius(tag.m_128441_("Radius") ? tag.m_128457_("Radius") : 6.0F);
	}

	@Override
	protected void m_7380_(CompoundTag tag) {
		tag.m_128350_("Radius", this.radius());
	}

	@Override
	public boolean m_6087_() {
		return false;
	}

	@Override
	public boolean m_6097_() {
		return false;
	}
}
