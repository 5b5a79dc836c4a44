// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientPacketListener (not the real class).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * The client's end of the connection: packets go out through the connection; the player list is kept by id.
 * The in-process server hands it what the game's packets would carry (its entities, the player's effects,
 * menus) through the handle methods below, which do what the client does on those packets.
 */
public class ClientPacketListener implements PacketListener {
    private final Minecraft minecraft;
    private final Connection connection;
    private final GameProfile localGameProfile;
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();
    private ClientLevel level;

    public ClientPacketListener(Minecraft minecraft, Connection connection, GameProfile localGameProfile) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.localGameProfile = localGameProfile;
        // Minecraft lists the local player only once a player-info packet names it; here it is
        // listed at once.
        m_104953_(localGameProfile);
    }

    public Connection m_104910_() {
        return connection;
    }

    public void m_104955_(Packet<?> packet) {
        connection.m_129512_(packet);
    }

    public PlayerInfo m_104949_(UUID id) {
        return playerInfoMap.get(id);
    }

    public PlayerInfo m_104938_(String name) {
        for (PlayerInfo info : playerInfoMap.values()) {
            if (info.m_105312_().getName().equals(name)) {
                return info;
            }
        }
        return null;
    }

    /** Adds a player to the tab list, as the player-info packet does. */
    public PlayerInfo m_104953_(GameProfile profile) {
        return playerInfoMap.computeIfAbsent(profile.getId(), id -> new PlayerInfo(profile, false));
    }

    public void removePlayer(UUID id) {
        playerInfoMap.remove(id);
    }

    public Collection<PlayerInfo> m_105142_() {
        return playerInfoMap.values();
    }

    public GameProfile m_105144_() {
        return localGameProfile;
    }

    public ClientLevel m_105152_() {
        return level;
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
    }

    // ---- what the server's packets do on the client ----

    /**
     * The player as the login (or respawn) packet gives it: the server player's id, in the client level,
     * with the server player's effects and no others.
     */
    public void handleLogin(int playerId, List<MobEffectInstance> effects) {
        // Minecraft's handlers take packets and rerun on the client thread; these run on the
        // caller's thread.
        LocalPlayer player = minecraft.f_91074_;
        if (player.m_19879_() != playerId) {
            level.removeEntityDirect(player);
            player.m_20234_(playerId);
        }
        if (level.m_6815_(playerId) != player) {
            level.addEntity(player);
        }
        for (MobEffect effect : new ArrayList<>(player.m_21221_().keySet())) {
            player.m_6234_(effect);
        }
        for (MobEffectInstance effect : effects) {
            player.m_147215_(effect, null);
        }
    }

    /**
     * The player respawned or changed dimension, as the respawn packet says: a new client player with the
     * server player's id and effects, in a new client level when the dimension changed (Forge's Clone event).
     */
    public void handleRespawn(ResourceKey<Level> dimension, long seed,
            int playerId, Vec3 position, List<MobEffectInstance> effects) {
        LocalPlayer old = minecraft.f_91074_;
        if (!level.m_46472_().equals(dimension)) {
            level = new ClientLevel(dimension, seed, level.m_9598_());
            minecraft.f_91073_ = level;
            minecraft.f_91061_.m_107342_(level);
        } else {
            level.removeEntityDirect(old);
        }
        LocalPlayer player = new LocalPlayer(minecraft, level, localGameProfile, this);
        player.m_20234_(playerId);
        player.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        minecraft.f_91074_ = player;
        if (minecraft.f_91075_ == old) {
            minecraft.m_91118_(player);
        }
        level.addEntity(player);
        for (MobEffectInstance effect : effects) {
            player.m_147215_(effect, null);
        }
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.Clone(minecraft.f_91072_, old, player));
    }

    /**
     * A chunk in view, as the level-chunk packet gives it: its blocks by section, then its block entities,
     * made from their blocks and given the update tags the server wrote.
     */
    public void handleLevelChunk(int chunkX, int chunkZ, BlockState[][] sections, Map<BlockPos, CompoundTag> blockEntities) {
        level.loadChunk(chunkX, chunkZ, sections);
        for (Map.Entry<BlockPos, CompoundTag> entry : blockEntities.entrySet()) {
            BlockEntity blockEntity = level.m_46745_(entry.getKey()).m_5685_(entry.getKey(), LevelChunk.EntityCreationType.IMMEDIATE);
            if (blockEntity != null) {
                blockEntity.handleUpdateTag(entry.getValue());
            }
        }
    }

    public void handleForgetLevelChunk(int chunkX, int chunkZ) {
        level.unloadChunk(chunkX, chunkZ);
    }

    /** A block changed on the server: the client's level takes its state, as setServerVerifiedBlockState does. */
    public void handleBlockUpdate(BlockPos pos, BlockState state) {
        level.m_7731_(pos, state, 19);
    }

    /** A new entity in sight: made from its type on the client level with the server's id, uuid and place. */
    public void handleAddEntity(EntityType<?> type, int id, UUID uuid, Vec3 position, float yRot, float xRot,
            float yHeadRot, Vec3 motion) {
        Entity entity = type.m_20615_(level);
        if (entity == null) {
            return;
        }
        entity.m_20234_(id);
        entity.m_20084_(uuid);
        entity.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, yRot, xRot);
        entity.m_5616_(yHeadRot);
        entity.m_5618_(yHeadRot);
        entity.m_20256_(motion);
        level.addEntity(entity);
    }

    /** An entity moved: it is put where the server has it. */
    public void handleMoveEntity(int id, Vec3 position, float yRot, float xRot, float yHeadRot, float yBodyRot, Vec3 motion,
            boolean onGround) {
        Entity entity = level.m_6815_(id);
        if (entity == null) {
            return;
        }
        // Placed at once; Minecraft eases a moved entity toward its new place over a few ticks.
        entity.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        entity.m_146922_(yRot);
        entity.m_146926_(xRot);
        entity.m_5616_(yHeadRot);
        entity.m_5618_(yBodyRot);
        entity.m_20256_(motion);
        entity.m_6853_(onGround);
    }

    /** Synced values of an entity, as written on the wire: id, serializer and value each, ended by 255. */
    public void handleSetEntityData(int id, FriendlyByteBuf data) {
        List<SynchedEntityData.DataValue<?>> values = new ArrayList<>();
        int item;
        while ((item = data.readUnsignedByte()) != 255) {
            values.add(SynchedEntityData.DataValue.m_252860_(data, item));
        }
        Entity entity = level.m_6815_(id);
        if (entity != null) {
            entity.m_20088_().m_135356_(values);
        }
    }

    public void handleRemoveEntity(int id) {
        Entity entity = level.m_6815_(id);
        // Skips the local player; Minecraft's remove-entities packet removes any listed id.
        if (entity != null && entity != minecraft.f_91074_) {
            level.removeEntity(entity);
        }
    }

    /** The vehicle's riders, as the set-passengers packet gives them: its old riders get off, the listed ones on. */
    public void handleSetPassengers(int vehicleId, List<Integer> passengerIds) {
        Entity vehicle = level.m_6815_(vehicleId);
        if (vehicle == null) {
            return;
        }
        vehicle.m_6038_();
        for (int id : passengerIds) {
            Entity passenger = level.m_6815_(id);
            if (passenger != null) {
                passenger.m_7998_(vehicle, true);
            }
        }
    }

    public void handleUpdateMobEffect(int id, MobEffectInstance effect) {
        if (level.m_6815_(id) instanceof LivingEntity living) {
            living.m_147215_(effect, null);
        }
    }

    public void handleRemoveMobEffect(int id, MobEffect effect) {
        if (level.m_6815_(id) instanceof LivingEntity living) {
            living.m_6234_(effect);
        }
    }

    /** The player's abilities, as the player-abilities packet gives them. */
    public void handlePlayerAbilities(boolean invulnerable, boolean flying, boolean mayfly, boolean instabuild,
            float flyingSpeed, float walkingSpeed) {
        Abilities abilities = minecraft.f_91074_.m_150110_();
        abilities.f_35934_ = invulnerable;
        abilities.f_35935_ = flying;
        abilities.f_35936_ = mayfly;
        abilities.f_35937_ = instabuild;
        abilities.m_35943_(flyingSpeed);
        abilities.m_35948_(walkingSpeed);
    }

    /** The server opened a menu: the screen registered for its type opens with a client menu of that type. */
    public void handleOpenScreen(MenuType<?> type, int containerId, Component title) {
        MenuScreens.m_96201_(type, minecraft, containerId, title);
    }

    /** Container id 0 is the player's inventory menu; any other fills the open menu with that id. */
    public void handleContainerContent(int containerId, int stateId, List<ItemStack> items, ItemStack carried) {
        AbstractContainerMenu menu = containerMenu(containerId);
        if (menu != null) {
            menu.m_182410_(stateId, items, carried);
        }
    }

    /** Container id -1 sets the stack carried by the mouse. */
    public void handleContainerSetSlot(int containerId, int stateId, int slot, ItemStack stack) {
        LocalPlayer player = minecraft.f_91074_;
        // Id -2, which Minecraft uses for a player-inventory slot, is not handled here.
        if (containerId == -1) {
            player.f_36096_.m_142503_(stack);
            return;
        }
        AbstractContainerMenu menu = containerMenu(containerId);
        if (menu != null) {
            menu.m_182406_(slot, stateId, stack);
        }
    }

    public void handleContainerSetData(int containerId, int index, int value) {
        LocalPlayer player = minecraft.f_91074_;
        if (player != null && player.f_36096_.f_38840_ == containerId) {
            player.f_36096_.m_7511_(index, value);
        }
    }

    /** The server closed the menu: the client's closes too, with its screen. */
    public void handleContainerClose(int containerId) {
        minecraft.f_91074_.clientSideCloseContainer();
    }

    private AbstractContainerMenu containerMenu(int containerId) {
        LocalPlayer player = minecraft.f_91074_;
        if (player == null) {
            return null;
        }
        if (containerId == 0) {
            return player.f_36095_;
        }
        return player.f_36096_.f_38840_ == containerId ? player.f_36096_ : null;
    }
}
