// Stand-in for Minecraft 1.20.1's net.minecraft.server.network.ServerGamePacketListenerImpl (not the real class).
package net.minecraft.server.network;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraftforge.network.LocalConnection;

// The in-process connection of one player: packets and system messages sent to the player are kept
// in order and handed to the listeners (the stand-in's game prints messages, the client side reads packets).
public class ServerGamePacketListenerImpl implements PacketListener {
    public ServerPlayer player;
    private final MinecraftServer server;
    private final List<Packet<?>> sentPackets = new ArrayList<>();
    private final List<Component> messages = new ArrayList<>();
    private final List<Consumer<Component>> messageListeners = new ArrayList<>();
    private final List<Consumer<Packet<?>>> packetListeners = new ArrayList<>();
    private boolean connected = true;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    /**
     * Recorded and handed to listeners; Minecraft's send writes the packet to the network
     * connection.
     */
    public void m_9829_(Packet<?> packet) {
        if (!connected) {
            return;
        }
        sentPackets.add(packet);
        for (Consumer<Packet<?>> listener : new ArrayList<>(packetListeners)) {
            listener.accept(packet);
        }
    }

    // Once per server tick, after the levels.
    public void tick() {
        sendChanges();
    }

    // ---- what the client is shown (the game's entity tracking and login packets, for the local client) ----

    private final Map<Integer, Entity> shownEntities = new HashMap<>();
    private final Map<Integer, List<Integer>> shownPassengers = new HashMap<>();
    private final Set<Long> shownChunks = new HashSet<>();
    private final Set<BlockPos> changedBlocks = new LinkedHashSet<>();
    private ServerPlayer shownPlayer;
    private Level shownLevel;

    /**
     * Brings the local client up to date: after login, respawn or a change of dimension the player (its
     * id, effects, synced values, inventory and abilities); then the chunks in view and the blocks changed in them;
     * then the entities of the player's level: new ones are added, gone ones removed, the others moved and
     * their changed synced values sent, then changed riders.
     */
    public void sendChanges() {
        ClientPacketListener client = LocalConnection.client(player);
        if (client == null) {
            return;
        }
        Level level = player.m_9236_();
        if (shownPlayer != player || shownLevel != level) {
            List<MobEffectInstance> effects = new ArrayList<>();
            for (MobEffectInstance effect : player.m_21220_()) {
                effects.add(new MobEffectInstance(effect));
            }
            if (shownPlayer == null) {
                client.handleLogin(player.m_19879_(), effects);
            } else {
                client.handleRespawn(level.m_46472_(), ((ServerLevel) level).m_7328_(),
                        player.m_19879_(), player.m_20182_(), effects);
            }
            if (shownLevel != level) {
                // The client is in a new level, which has none of the old one's chunks or entities.
                shownChunks.clear();
                shownEntities.clear();
                shownPassengers.clear();
            }
            shownPlayer = player;
            shownLevel = level;
            sendData(client, player, player.m_20088_().m_252804_());
            player.f_36095_.m_150429_();
            player.m_6885_();
        }
        sendChunks(client, level);
        Iterator<Map.Entry<Integer, Entity>> shown = shownEntities.entrySet().iterator();
        while (shown.hasNext()) {
            Map.Entry<Integer, Entity> entry = shown.next();
            if (entry.getValue().m_213877_() || entry.getValue().m_9236_() != level) {
                client.handleRemoveEntity(entry.getKey());
                shownPassengers.remove(entry.getKey());
                shown.remove();
            }
        }
        for (Entity entity : level.entityList()) {
            if (entity.m_213877_() || entity instanceof Player && entity != player) {
                continue;
            }
            if (entity != player && !shownEntities.containsKey(entity.m_19879_())) {
                shownEntities.put(entity.m_19879_(), entity);
                client.handleAddEntity(entity.m_6095_(), entity.m_19879_(), entity.m_20148_(), entity.m_20182_(),
                        entity.m_146908_(), entity.m_146909_(), entity.m_6080_(), entity.m_20184_());
                sendData(client, entity, entity.m_20088_().m_252804_());
                if (entity instanceof LivingEntity living) {
                    for (MobEffectInstance effect : living.m_21220_()) {
                        client.handleUpdateMobEffect(entity.m_19879_(), new MobEffectInstance(effect));
                    }
                }
            } else if (entity != player) {
                client.handleMoveEntity(entity.m_19879_(), entity.m_20182_(), entity.m_146908_(), entity.m_146909_(),
                        entity.m_6080_(), entity instanceof LivingEntity living ? living.f_20883_ : entity.m_146908_(),
                        entity.m_20184_(), entity.m_20096_());
            }
            sendData(client, entity, entity.m_20088_().m_135378_());
        }
        // Vehicles whose riders changed tell the client their riders (after every entity is shown).
        for (Entity entity : level.entityList()) {
            if (entity != player && !shownEntities.containsKey(entity.m_19879_())) {
                continue;
            }
            List<Integer> riders = new ArrayList<>();
            for (Entity rider : entity.m_20197_()) {
                riders.add(rider.m_19879_());
            }
            if (!riders.equals(shownPassengers.getOrDefault(entity.m_19879_(), List.of()))) {
                shownPassengers.put(entity.m_19879_(), riders);
                client.handleSetPassengers(entity.m_19879_(), riders);
            }
        }
    }

    /**
     * The chunks within VIEW_DISTANCE of the player's chunk are sent once they and their neighbours are
     * generated (so no later decoration reaches into them), those farther away forgotten; then the blocks
     * changed in shown chunks since the last time, with their state now.
     */
    private void sendChunks(ClientPacketListener client, Level level) {
        int playerX = (int) Math.floor(player.m_20185_()) >> 4;
        int playerZ = (int) Math.floor(player.m_20189_()) >> 4;
        Iterator<Long> shown = shownChunks.iterator();
        while (shown.hasNext()) {
            ChunkPos pos = new ChunkPos(shown.next());
            if (Math.abs(pos.f_45578_ - playerX) > VIEW_DISTANCE || Math.abs(pos.f_45579_ - playerZ) > VIEW_DISTANCE) {
                client.handleForgetLevelChunk(pos.f_45578_, pos.f_45579_);
                shown.remove();
            }
        }
        for (int x = playerX - VIEW_DISTANCE; x <= playerX + VIEW_DISTANCE; x++) {
            for (int z = playerZ - VIEW_DISTANCE; z <= playerZ + VIEW_DISTANCE; z++) {
                if (!shownChunks.contains(ChunkPos.m_45589_(x, z)) && generatedAround(level, x, z)) {
                    Map<BlockPos, CompoundTag> blockEntities = new HashMap<>();
                    for (BlockEntity blockEntity : level.m_6325_(x, z).blockEntityMap().values()) {
                        blockEntities.put(blockEntity.m_58899_(), blockEntity.m_5995_());
                    }
                    client.handleLevelChunk(x, z, level.chunkSections(x, z), blockEntities);
                    shownChunks.add(ChunkPos.m_45589_(x, z));
                }
            }
        }
        for (BlockPos pos : changedBlocks) {
            if (shownChunks.contains(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4))) {
                client.handleBlockUpdate(pos, level.m_8055_(pos));
            }
        }
        changedBlocks.clear();
    }

    /**
     * Fixed here; Minecraft follows the server's view distance setting.
     */
    private static final int VIEW_DISTANCE = 2;

    private static boolean generatedAround(Level level, int chunkX, int chunkZ) {
        for (int x = chunkX - 1; x <= chunkX + 1; x++) {
            for (int z = chunkZ - 1; z <= chunkZ + 1; z++) {
                if (level.m_6522_(x, z, ChunkStatus.f_62326_, false) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /** blockChanged: the block's state goes to the client with the next changes, while its chunk is shown. */
    public void blockChanged(BlockPos pos) {
        if (shownChunks.contains(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4))) {
            changedBlocks.add(pos.m_7949_());
        }
    }

    /** Synced values go to the client written as on the wire. */
    private static void sendData(ClientPacketListener client, Entity entity, List<SynchedEntityData.DataValue<?>> values) {
        if (values == null || values.isEmpty()) {
            return;
        }
        FriendlyByteBuf data = new FriendlyByteBuf(Unpooled.buffer());
        for (SynchedEntityData.DataValue<?> value : values) {
            value.m_252897_(data);
        }
        data.writeByte(255);
        client.handleSetEntityData(entity.m_19879_(), data);
    }

    // ---- interaction packets from the client ----

    /**
     * handleInteract (an attack): the player attacks the entity with that id in its level while the entity's box is
     * within reach (the entity reach and three blocks of leeway); items, orbs, arrows and the player itself are not attacked.
     */
    public void handleAttack(int entityId) {
        Entity target = player.m_9236_().m_6815_(entityId);
        double reach = player.getEntityReach() + 3.0D;
        if (target == null || target == player || target instanceof net.minecraft.world.entity.item.ItemEntity
                || target instanceof net.minecraft.world.entity.ExperienceOrb || target instanceof net.minecraft.world.entity.projectile.AbstractArrow
                || target.m_20191_().m_272282_(player.m_146892_()) >= reach * reach) {
            return;
        }
        player.m_5706_(target);
    }

    /**
     * handleInteract (a use): the player's interaction with the entity with that id in its level, at the point
     * hit (relative to the entity) when there is one; the hand swings when the result says so.
     */
    public void handleInteract(int entityId, net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.Vec3 location) {
        Entity target = player.m_9236_().m_6815_(entityId);
        // No reach check, unlike Minecraft, which ignores interactions with entities out of reach.
        if (target == null) {
            return;
        }
        net.minecraft.world.InteractionResult result = location == null ? player.m_36157_(target, hand) : target.m_7111_(player, location, hand);
        if (result.m_19080_()) {
            player.m_21011_(hand, true);
        }
    }

    /** handleUseItem: the server's use of the stack in that hand; the hand swings when the result says so. */
    public void handleUseItem(net.minecraft.world.InteractionHand hand) {
        net.minecraft.world.InteractionResult result = player.f_8941_.m_6261_(player, player.m_9236_(), player.m_21120_(hand), hand);
        if (result.m_19080_()) {
            player.m_21011_(hand, true);
        }
    }

    /**
     * handleUseItemOn: the server's use of the hand on the block hit (the hand swings when the result says so);
     * the client is then sent the states of that block and of the one on the face hit, whatever it predicted.
     */
    public void handleUseItemOn(net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        // No reach or build-height check before the use, unlike Minecraft.
        net.minecraft.world.InteractionResult result = player.f_8941_.m_7179_(player, player.m_9236_(), player.m_21120_(hand), hand, hit);
        if (result.m_19080_()) {
            player.m_21011_(hand, true);
        }
        blockChanged(hit.m_82425_());
        blockChanged(hit.m_82425_().m_121945_(hit.m_82434_()));
    }

    /** handlePlayerAction RELEASE_USE_ITEM: the player lets go of the item it is using. */
    public void handleReleaseUsingItem() {
        player.m_21253_();
    }

    /** handleAnimate: the player swings the hand the client swung. */
    public void handleAnimate(net.minecraft.world.InteractionHand hand) {
        player.m_6674_(hand);
    }

    // ---- movement input from the client ----

    /** handlePlayerInput: a riding player's movement keys (strafe and forward impulse, jump, shift) become its input. */
    public void handlePlayerInput(float xxa, float zza, boolean jumping, boolean shiftKeyDown) {
        if (player.m_20159_()) {
            player.f_20900_ = xxa;
            player.f_20902_ = zza;
            player.m_6862_(jumping);
            player.m_20260_(shiftKeyDown);
        }
    }

    /** handlePlayerCommand PRESS_SHIFT_KEY / RELEASE_SHIFT_KEY. */
    public void handleShiftKey(boolean down) {
        player.m_20260_(down);
    }

    /** handlePlayerCommand START_SPRINTING / STOP_SPRINTING. */
    public void handleSprinting(boolean sprinting) {
        player.m_6858_(sprinting);
    }

    /** handlePlayerAbilities: the client started or stopped flying; the player flies only while it may. */
    public void handlePlayerAbilities(boolean flying) {
        player.m_150110_().f_35935_ = flying && player.m_150110_().f_35936_;
    }

    /** handleSetCarriedItem: the hotbar slot the client selected. */
    public void handleSetCarriedItem(int slot) {
        // Unlike Minecraft, an item in use in the main hand is not stopped when the slot changes.
        if (slot >= 0 && slot < 9) {
            player.m_150109_().f_35977_ = slot;
        }
    }

    // ---- container packets from the client ----

    /** handleContainerClick: on the open menu with that id, while the player may still use it. */
    public void handleContainerClick(int containerId, int slotId, int button, ClickType clickType) {
        AbstractContainerMenu menu = player.f_36096_;
        if (player.m_5833_() || menu.f_38840_ != containerId || !menu.m_6875_(player)) {
            return;
        }
        if (slotId != -999 && (slotId < -1 || slotId >= menu.f_38839_.size())) {
            return;
        }
        // No state id is compared; Minecraft resends the whole menu when the client's is stale.
        menu.m_150399_(slotId, button, clickType, player);
        menu.m_38946_();
    }

    /** handleContainerButtonClick: the menu's button, on the open menu with that id. */
    public void handleContainerButtonClick(int containerId, int buttonId) {
        AbstractContainerMenu menu = player.f_36096_;
        if (player.m_5833_() || menu.f_38840_ != containerId || !menu.m_6875_(player)) {
            return;
        }
        if (menu.m_6366_(player, buttonId)) {
            menu.m_38946_();
        }
    }

    /** handleContainerClose: the client closed its screen, so the server closes the menu (without telling it back). */
    public void handleContainerClose(int containerId) {
        player.doCloseContainer();
    }

    public void sendSystemMessage(Component message) {
        if (!connected) {
            return;
        }
        messages.add(message);
        for (Consumer<Component> listener : new ArrayList<>(messageListeners)) {
            listener.accept(message);
        }
    }

    public void addMessageListener(Consumer<Component> listener) {
        messageListeners.add(listener);
    }

    public void addPacketListener(Consumer<Packet<?>> listener) {
        packetListeners.add(listener);
    }

    public List<Component> messages() {
        return messages;
    }

    public List<Packet<?>> sentPackets() {
        return sentPackets;
    }

    public MinecraftServer server() {
        return server;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * The reason is not sent; Minecraft sends it to the client before closing the connection.
     */
    public void disconnect(Component reason) {
        connected = false;
    }
}
