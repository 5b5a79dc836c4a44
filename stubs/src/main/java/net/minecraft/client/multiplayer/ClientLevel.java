// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientLevel (not the real class).
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The client's copy of a level; it holds what the server sent. */
public class ClientLevel extends Level {
    private final RegistryAccess registryAccess;

    public ClientLevel(ResourceKey<Level> dimension, long seed, RegistryAccess registryAccess) {
        super(dimension, true, seed);
        this.registryAccess = registryAccess;
    }

    @Override
    public RegistryAccess m_9598_() {
        return this.registryAccess;
    }

    /** The sky and light effects registered for this dimension's id. */
    public net.minecraft.client.renderer.DimensionSpecialEffects m_104583_() {
        return net.minecraft.client.renderer.DimensionSpecialEffects.m_108876_(this.m_46472_().m_135782_());
    }

    public void m_104746_(long dayTime) {
        this.setDayTimeValue(dayTime);
    }

    /** The players in this level, as the client knows them. */
    @Override
    @SuppressWarnings("unchecked")
    public java.util.List<net.minecraft.client.player.AbstractClientPlayer> m_6907_() {
        return (java.util.List<net.minecraft.client.player.AbstractClientPlayer>) (java.util.List<?>) super.m_6907_().stream()
                .filter(p -> p instanceof net.minecraft.client.player.AbstractClientPlayer).toList();
    }

    /** addFreshEntity: a client adds no entity of its own; its entities come from the server. */
    @Override
    public boolean m_7967_(net.minecraft.world.entity.Entity entity) {
        return false;
    }

    /** An entity the server sent (or the player at login): Forge's join event first, which may refuse it. */
    public void addEntity(net.minecraft.world.entity.Entity entity) {
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityJoinLevelEvent(entity, this))) {
            return;
        }
        this.addEntityDirect(entity);
    }

    /** An entity the server no longer shows: removed (discarded) from this level. */
    public void removeEntity(net.minecraft.world.entity.Entity entity) {
        entity.m_142687_(net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
        this.removeEntityDirect(entity);
    }

    public Iterable<net.minecraft.world.entity.Entity> m_104735_() {
        return this.entityList();
    }

    public void clientTick() {
        this.tickLevel();
    }
}
