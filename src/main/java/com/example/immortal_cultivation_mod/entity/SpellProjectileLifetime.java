/*
 * Puts a lifetime cap on projectiles registered in the immortal_cultivation_mod namespace and
 * cancels their tick once a stored deadline is reached. beforeTick passes each ticking entity to
 * expire. expire asks maximumTicks for the cap, writes the deadline once into persistent data, and
 * calls m_146870_ when the level's m_46467_ value reaches that deadline.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.forgecompat.EntityTickEvent;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Expires this mod's spell projectiles at a game-time deadline stored in their persistent data. */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class SpellProjectileLifetime {
    /**
     * Persistent-data key that holds the absolute deadline. Because it is written only when
     * absent, a deadline never moves once it is set.
     */
    private static final String DEADLINE = "ImmortalSpellExpiry";

    private SpellProjectileLifetime() {}

    /**
     * Returns 0 to mean "no cap". The 600-tick classes are tested first, so they get 600 even if
     * their registry path ends in "_projectile". Any other path ending that way, such as
     * "x_projectile", gets 200.
     */
    public static int maximumTicks(Entity entity) {
        if (!(entity instanceof Projectile)) return 0;
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        if (!id.m_135827_().equals("immortal_cultivation_mod")) return 0;
        if (entity instanceof LightBeamProjectileEntity || entity instanceof XinliaoFireballEntity) return 600;
        return id.m_135815_().endsWith("_projectile")
                || entity instanceof CrimsonFlameFireballEntity
                || entity instanceof TianyunFenchengMeteorEntity
                || entity instanceof PetalTechniqueEntity ? 200 : 0;
    }

    public static boolean expire(Entity entity) {
        if (entity.m_9236_().f_46443_ || entity.m_213877_()) return false;
        int limit = maximumTicks(entity);
        if (limit == 0) return false;
        CompoundTag data = entity.getPersistentData();
        long now = entity.m_9236_().m_46467_();
        // Counts the ticks already lived. With a limit of 200, f_19797_ at 50 and now at 1000, the
        // deadline is 1150. An entity already past its limit gets now as its deadline, so it
        // expires on this same call.
        if (!data.m_128441_(DEADLINE)) data.m_128356_(DEADLINE, now + Math.max(0, limit - entity.f_19797_));
        if (now < data.m_128454_(DEADLINE)) return false;
        entity.m_146870_();
        return true;
    }

    @SubscribeEvent
    public static void beforeTick(EntityTickEvent.Pre event) {
        // Cancelling stops the rest of the tick from running for an entity that was just expired.
        if (expire(event.getEntity())) event.setCanceled(true);
    }
}
