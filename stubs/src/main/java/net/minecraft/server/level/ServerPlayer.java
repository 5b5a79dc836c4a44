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
        initMenu(f_36095_);
    }

    // ---- the client's view of the player's menus and effects ----

    // What a menu's synchronizer sends reaches the local client (when this is its player) as the game's
    // container packets would: contents, single slots, the carried stack and data values.
    private final net.minecraft.world.inventory.ContainerSynchronizer containerSynchronizer = new net.minecraft.world.inventory.ContainerSynchronizer() {
        @Override
        public void m_142589_(net.minecraft.world.inventory.AbstractContainerMenu menu, net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> items,
                net.minecraft.world.item.ItemStack carried, int[] data) {
            net.minecraft.client.multiplayer.ClientPacketListener client = net.minecraftforge.network.LocalConnection.client(ServerPlayer.this);
            if (client == null) {
                return;
            }
            java.util.List<net.minecraft.world.item.ItemStack> copies = new java.util.ArrayList<>();
            for (net.minecraft.world.item.ItemStack stack : items) {
                copies.add(stack.m_41777_());
            }
            client.handleContainerContent(menu.f_38840_, menu.m_182425_(), copies, carried.m_41777_());
            for (int i = 0; i < data.length; i++) {
                m_142145_(menu, i, data[i]);
            }
        }

        @Override
        public void m_142074_(net.minecraft.world.inventory.AbstractContainerMenu menu, int slot, net.minecraft.world.item.ItemStack stack) {
            net.minecraft.client.multiplayer.ClientPacketListener client = net.minecraftforge.network.LocalConnection.client(ServerPlayer.this);
            if (client != null) {
                client.handleContainerSetSlot(menu.f_38840_, menu.m_182425_(), slot, stack.m_41777_());
            }
        }

        @Override
        public void m_142529_(net.minecraft.world.inventory.AbstractContainerMenu menu, net.minecraft.world.item.ItemStack carried) {
            net.minecraft.client.multiplayer.ClientPacketListener client = net.minecraftforge.network.LocalConnection.client(ServerPlayer.this);
            if (client != null) {
                client.handleContainerSetSlot(-1, menu.m_182425_(), -1, carried.m_41777_());
            }
        }

        /** A data value travels as a short, as in the game's packet. */
        @Override
        public void m_142145_(net.minecraft.world.inventory.AbstractContainerMenu menu, int index, int value) {
            net.minecraft.client.multiplayer.ClientPacketListener client = net.minecraftforge.network.LocalConnection.client(ServerPlayer.this);
            if (client != null) {
                client.handleContainerSetData(menu.f_38840_, index, (short) value);
            }
        }
    };

    /** initMenu: the menu's state goes to the client now and its changes whenever they are broadcast. */
    public void initMenu(net.minecraft.world.inventory.AbstractContainerMenu menu) {
        menu.m_150416_(containerSynchronizer);
    }

    /** tick: the open menu's changes (slots, carried stack, data values) are broadcast every tick. */
    @Override
    public void m_8119_() {
        f_36096_.m_38946_();
        super.m_8119_();
    }

    @Override
    protected void m_147189_(net.minecraft.world.effect.MobEffectInstance instance, net.minecraft.world.entity.Entity source) {
        super.m_147189_(instance, source);
        sendEffect(instance);
    }

    @Override
    protected void m_141973_(net.minecraft.world.effect.MobEffectInstance instance, boolean reapply, net.minecraft.world.entity.Entity source) {
        super.m_141973_(instance, reapply, source);
        sendEffect(instance);
    }

    @Override
    protected void m_7285_(net.minecraft.world.effect.MobEffectInstance instance) {
        super.m_7285_(instance);
        net.minecraft.client.multiplayer.ClientPacketListener client = net.minecraftforge.network.LocalConnection.client(this);
        if (client != null) {
            client.handleRemoveMobEffect(m_19879_(), instance.m_19544_());
        }
    }

    private void sendEffect(net.minecraft.world.effect.MobEffectInstance instance) {
        net.minecraft.client.multiplayer.ClientPacketListener client = net.minecraftforge.network.LocalConnection.client(this);
        if (client != null) {
            client.handleUpdateMobEffect(m_19879_(), new net.minecraft.world.effect.MobEffectInstance(instance));
        }
    }

    /** onUpdateAbilities: the player's abilities go to its client (the player-abilities packet). */
    @Override
    public void m_6885_() {
        super.m_6885_();
        net.minecraft.client.multiplayer.ClientPacketListener client = net.minecraftforge.network.LocalConnection.client(this);
        if (client != null) {
            net.minecraft.world.entity.player.Abilities abilities = m_150110_();
            client.handlePlayerAbilities(abilities.f_35934_, abilities.f_35935_, abilities.f_35936_, abilities.f_35937_,
                    abilities.m_35942_(), abilities.m_35947_());
        }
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
        // Unlike the game with Forge, this stub posts no PlayerContainerEvent.Open when a menu
        // opens.
        if (provider == null) return java.util.OptionalInt.empty();
        if (f_36096_ != f_36095_) m_6915_();
        int id = nextContainerCounter();
        net.minecraft.world.inventory.AbstractContainerMenu menu = provider.m_7208_(id, m_150109_(), this);
        if (menu == null) return java.util.OptionalInt.empty();
        // The client opens its screen, then gets the menu's contents (a client that fails still leaves the menu open here).
        f_36096_ = menu;
        net.minecraft.client.multiplayer.ClientPacketListener client = net.minecraftforge.network.LocalConnection.client(this);
        try {
            if (client != null) {
                client.handleOpenScreen(menu.m_6772_(), id, provider.m_5446_());
            }
        } finally {
            initMenu(menu);
        }
        return java.util.OptionalInt.of(id);
    }

    /** closeContainer: the client is told (its screen closes), then the menu closes here. */
    @Override
    public void m_6915_() {
        net.minecraft.client.multiplayer.ClientPacketListener client = net.minecraftforge.network.LocalConnection.client(this);
        if (client != null) {
            client.handleContainerClose(f_36096_.f_38840_);
        }
        doCloseContainer();
    }

    /** doCloseContainer: the open menu is removed and the inventory menu is the player's again. */
    public void doCloseContainer() {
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
        // The game also keeps inventory and experience when the keepInventory rule is on or the
        // old player was a spectator; this stub keeps them only on keepEverything.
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
