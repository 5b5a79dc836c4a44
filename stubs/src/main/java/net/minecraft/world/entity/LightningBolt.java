// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.LightningBolt (not the real class).
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class LightningBolt extends Entity {
    private int life = 2;
    private boolean visualOnly;
    private ServerPlayer cause;
    private final Set<Entity> hitEntities = new HashSet<>();
    private float damage = 5.0F;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
        this.f_19811_ = true;
    }

    public void m_20874_(boolean visualOnly) {
        this.visualOnly = visualOnly;
    }

    public void m_20879_(ServerPlayer cause) {
        this.cause = cause;
    }

    public ServerPlayer m_20870_() {
        return cause;
    }

    public float getDamage() {
        return damage;
    }

    public void setDamage(float damage) {
        this.damage = damage;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        --life;
        // Discarded once life drops below zero, with no extra flashes or fire, unlike Minecraft.
        if (life < 0) {
            m_146870_();
            return;
        }
        if (!(m_9236_() instanceof ServerLevel server) || visualOnly) return;
        AABB box = new AABB(m_20185_() - 3.0D, m_20186_() - 3.0D, m_20189_() - 3.0D, m_20185_() + 3.0D, m_20186_() + 6.0D + 3.0D, m_20189_() + 3.0D);
        for (Entity entity : server.m_6249_(this, box, Entity::m_6084_)) {
            // Each entity is struck once here, while Minecraft strikes each one in the box on
            // every live tick.
            if (hitEntities.add(entity)) {
                if (!net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                        new net.minecraftforge.event.entity.EntityStruckByLightningEvent(entity, this))) {
                    entity.m_8038_(server, this);
                }
            }
        }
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
}
