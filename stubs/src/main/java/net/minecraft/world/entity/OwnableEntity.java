// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.OwnableEntity (not the real interface).
package net.minecraft.world.entity;

public interface OwnableEntity {
    java.util.UUID m_21805_();

    LivingEntity m_269323_();
}
