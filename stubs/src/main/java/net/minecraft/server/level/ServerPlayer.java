// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerPlayer (not the real class).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public net.minecraft.server.network.ServerGamePacketListenerImpl f_8906_;
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode(this);
    private final net.minecraft.server.PlayerAdvancements advancements;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, net.minecraft.core.BlockPos.f_121853_, 0.0F, profile);
        this.f_8924_ = server;
        // The player list keeps each profile's advancements, so a respawned player has the same ones.
        this.advancements = server != null && server.m_6846_() != null
                ? server.m_6846_().m_11296_(this) : new net.minecraft.server.PlayerAdvancements(this);
    }

    public net.minecraft.server.PlayerAdvancements m_8960_() {
        return advancements;
    }

    // Messages to this player go through its connection (printed by the stand-in's game).
    public void m_213846_(net.minecraft.network.chat.Component message) {
        if (f_8906_ != null) {
            f_8906_.sendSystemMessage(message);
        }
    }

    // Forge: the next container id for a menu opened on this player (1..100, then wrapping).
    private int forgeContainerCounter;

    public int nextContainerCounter() {
        forgeContainerCounter = forgeContainerCounter % 100 + 1;
        return forgeContainerCounter;
    }

    // ---- entity side (written by the entity stand-in) ----

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    @Override
    public boolean m_7500_() {
        return f_8941_.m_9290_() == net.minecraft.world.level.GameType.CREATIVE;
    }

    @Override
    public boolean m_5833_() {
        return f_8941_.m_9290_() == net.minecraft.world.level.GameType.SPECTATOR;
    }

    @Override
    public void m_5661_(net.minecraft.network.chat.Component message, boolean actionBar) {
        if (f_8906_ != null) {
            f_8906_.sendSystemMessage(message);
        }
    }

    @Override
    public java.util.OptionalInt m_5893_(net.minecraft.world.MenuProvider provider) {
        if (provider == null) return java.util.OptionalInt.empty();
        if (f_36096_ != f_36095_) m_6915_();
        int id = nextContainerCounter();
        net.minecraft.world.inventory.AbstractContainerMenu menu = provider.m_7208_(id, m_150109_(), this);
        if (menu == null) return java.util.OptionalInt.empty();
        f_36096_ = menu;
        return java.util.OptionalInt.of(id);
    }

    @Override
    public void m_6915_() {
        if (f_36096_ != null && f_36096_ != f_36095_) f_36096_.m_6877_(this);
        f_36096_ = f_36095_;
    }

    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> from = m_9236_().m_46472_();
        m_264318_(level, x, y, z, java.util.Set.of(), yRot, xRot);
        if (level.m_46472_() != from) {
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                    new net.minecraftforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent(this, from, level.m_46472_()));
        }
    }

    /** getPermissionLevel: what the server grants this player's profile. */
    @Override
    protected int m_8088_() {
        return f_8924_ == null ? 0 : f_8924_.m_129944_(m_36316_());
    }

    public boolean m_9232_() {
        return f_8906_ == null || !f_8906_.isConnected();
    }

    // Respawn copy: inventory and experience when kept, Forge's persisted data always.
    public void m_9015_(ServerPlayer old, boolean keepEverything) {
        if (keepEverything) {
            m_150109_().m_36006_(old.m_150109_());
            m_21153_(old.m_21223_());
            f_36097_ = old.f_36097_;
            f_36078_ = old.f_36078_;
            f_36079_ = old.f_36079_;
            f_36080_ = old.f_36080_;
        }
        net.minecraft.nbt.CompoundTag oldData = old.getPersistentData();
        if (oldData.m_128441_("PlayerPersisted")) {
            getPersistentData().m_128365_("PlayerPersisted", oldData.m_128469_("PlayerPersisted").m_6426_());
        }
    }

    private final net.minecraft.stats.ServerStatsCounter stats = new net.minecraft.stats.ServerStatsCounter();

    public net.minecraft.stats.ServerStatsCounter m_8951_() {
        return stats;
    }

    @Override
    public void m_6278_(net.minecraft.stats.Stat<?> stat, int amount) {
        stats.m_13023_(this, stat, amount);
    }
}
