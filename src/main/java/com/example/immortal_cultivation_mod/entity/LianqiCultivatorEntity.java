/*
 * A lower-tier cultivator NPC. It reuses ZhujiCultivatorEntity's behaviour but has its own
 * experience reward, attribute set, and archetype string, "lianqi".
 */
package com.example.immortal_cultivation_mod.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class LianqiCultivatorEntity extends ZhujiCultivatorEntity {
    public LianqiCultivatorEntity(EntityType<? extends LianqiCultivatorEntity> entityType, Level level) {
        super(entityType, level);
        // The experience reward is set after the parent constructor runs, so this value of 8
        // replaces whatever the parent assigned.
        this.f_21364_ = 8;
    }

    /**
     * Starts from the generic mob attribute builder rather than from a parent builder, so only the
     * five values set here differ from the mob defaults.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 80.0D)
                .m_22268_(Attributes.f_22279_, 0.26D)
                .m_22268_(Attributes.f_22281_, 4.0D)
                .m_22268_(Attributes.f_22277_, 28.0D)
                .m_22268_(Attributes.f_22284_, 1.5D);
    }

    public String npcArchetype() {
        return "lianqi";
    }
}
