// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientLevel (not the real class).
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The client's copy of a level; it holds what the server sent: the chunks in view, their block changes, entities. */
public class ClientLevel extends Level {
    private final RegistryAccess registryAccess;
    /** The blocks of each chunk the server sent, by packed chunk position (see Level.chunkSections); elsewhere air. */
    private final java.util.Map<Long, net.minecraft.world.level.block.state.BlockState[][]> chunkSections = new java.util.HashMap<>();
    private int top = this.m_141937_() - 1;

    public ClientLevel(ResourceKey<Level> dimension, long seed, RegistryAccess registryAccess) {
        super(dimension, true, seed);
        this.registryAccess = registryAccess;
    }

    @Override
    public RegistryAccess m_9598_() {
        return this.registryAccess;
    }

    /** A chunk as the level-chunk packet gives it: its blocks replace what the client had there. */
    public void loadChunk(int chunkX, int chunkZ, net.minecraft.world.level.block.state.BlockState[][] sections) {
        this.clearChunk(chunkX, chunkZ);
        this.chunkSections.put(net.minecraft.world.level.ChunkPos.m_45589_(chunkX, chunkZ), sections);
        for (int i = sections.length - 1; i >= 0; i--) {
            if (sections[i] != null) {
                this.top = Math.max(this.top, this.m_141937_() + (i << 4) + 15);
                break;
            }
        }
    }

    /** A chunk out of view (the forget-chunk packet): its blocks and block entities are dropped. */
    public void unloadChunk(int chunkX, int chunkZ) {
        this.clearChunk(chunkX, chunkZ);
        this.chunkSections.remove(net.minecraft.world.level.ChunkPos.m_45589_(chunkX, chunkZ));
    }

    @Override
    protected net.minecraft.world.level.block.state.BlockState terrainAt(int x, int y, int z) {
        net.minecraft.world.level.block.state.BlockState[][] sections = this.chunkSections.get(net.minecraft.world.level.ChunkPos.m_45589_(x >> 4, z >> 4));
        int index = y - this.m_141937_();
        if (sections == null || index < 0 || index >> 4 >= sections.length || sections[index >> 4] == null) {
            return net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
        }
        return sections[index >> 4][(index & 15) << 8 | (z & 15) << 4 | x & 15];
    }

    @Override
    protected int terrainTop() {
        return this.top;
    }

    /** The sky and light effects registered for this dimension's id. */
    public net.minecraft.client.renderer.DimensionSpecialEffects m_104583_() {
        // Looked up by the level's own id; Minecraft picks effects by the dimension type's effects
        // id.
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
