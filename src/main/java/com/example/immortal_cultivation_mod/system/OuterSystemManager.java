/*
 * Runs the "outer system" companion on the server: it binds a system item to a player, re-equips
 * or strips it each second, and drives the per-type features, quests for DAILY_SIGN_IN and
 * kill-based cultivation gains for KILL_GROWTH. Forge events feed it damage, deaths, ticks,
 * logins, clones and pickups, and network handlers call its public actions. Persistent flags live
 * in the tag read and saved through OuterSystemData, with PickupBound, EverBound, Destroyed, Type,
 * PreviousType and DebugType as keys. Open screens, manifest entity ids and the last synced equip
 * state are held only in static memory. Client copies are kept current with sync and open-state
 * packets.
 */
package com.example.immortal_cultivation_mod.system;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.entity.SystemManifestEntity;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.forgecompat.LivingDamageEvent;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.OuterSystemItem;
import com.example.immortal_cultivation_mod.network.OuterSystemPayloads;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.QuartPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.StructureTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class OuterSystemManager {
    /**
     * Key under each living entity's persistent data that holds the last player to hurt it, the
     * running damage total and the game time of the last hit.
     */
    private static final String RECENT_DAMAGE = "ImmortalOuterSystemDamage";
    private static final String ACTIVE = "Active";
    private static final String COMPLETED = "Completed";
    private static final String NEXT_AT = "NextAt";
    private static final String TARGET_X = "TargetX";
    private static final String TARGET_Y = "TargetY";
    private static final String TARGET_Z = "TargetZ";
    private static final String TARGET_NAME = "TargetName";
    private static final String KIND = "Kind";
    private static final String TIER = "Tier";
    private static final String SEED = "Seed";
    private static final String DIMENSION = "Dimension";
    /**
     * Wall-clock wait after a claimed quest before a new one is generated: 20 × 60 × 1000 =
     * 1,200,000 ms, which is 20 minutes.
     */
    private static final long QUEST_INTERVAL_MS = 20L * 60L * 1000L;
    /**
     * Wall-clock window in which killing the same player again gives no cultivation credit.
     */
    private static final long REPEAT_PLAYER_KILL_MS = 20L * 60L * 1000L;

    /**
     * Player UUIDs whose system screen is open; while present, onPlayerTick pushes fresh screen
     * state once a second.
     */
    private static final Set<UUID> OPEN_SCREENS = new HashSet<>();
    /**
     * Maps a player UUID to the UUID of that player's spawned SystemManifestEntity, so the entity
     * can be found again and discarded.
     */
    private static final Map<UUID, UUID> MANIFESTS = new HashMap<>();
    /**
     * Last equip state sent to each player by sync; onPlayerTick compares against it to resend
     * only when the state changes or is unknown.
     */
    private static final Map<UUID, Boolean> LAST_EQUIPPED = new HashMap<>();

    private OuterSystemManager() {
    }

    /**
     * After a pickup, binds a system item if the player has none equipped: it finds the first
     * inventory stack that matches the picked-up one and hands that stack to bindFromItem, which
     * takes one item from it.
     */
    @SubscribeEvent
    public static void onSystemPickup(PlayerEvent.ItemPickupEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || OuterSystemData.equipped(player).isPresent()) {
            return;
        }
        ItemStack pickedUp = event.getStack();
        if (!pickedUp.m_150930_(ModItems.SYSTEM.get()) || pickedUp.m_41613_() <= 0) {
            return;
        }
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (ItemStack.m_150942_(stack, pickedUp)) {
                bindFromItem(player, stack);
                return;
            }
        }
    }

    /**
     * Turns one item from the given stack into the player's equipped system with a randomly rolled
     * type. Returns false if the stack is empty, is not the system item, a system is already
     * equipped, or equipping fails. Setting PickupBound switches ensureBinding to its pickup path
     * from then on, and Destroyed is reset so a newly found item revives a destroyed system.
     */
    public static boolean bindFromItem(ServerPlayer player, ItemStack stack) {
        if (stack.m_41619_() || !stack.m_150930_(ModItems.SYSTEM.get()) || OuterSystemData.equipped(player).isPresent()) {
            return false;
        }
        OuterSystemData.ensureSlot(player);
        OuterSystemType type = OuterSystemType.random(player.m_217043_());
        // The one-item copy is typed and equipped before anything else, so a failed equip leaves
        // the source stack untouched.
        ItemStack bound = stack.m_255036_(1);
        OuterSystemItem.setType(bound, type);
        if (!OuterSystemData.equip(player, bound)) {
            return false;
        }
        // Only after a successful equip is one item taken from the source stack and the inventory
        // marked changed.
        stack.m_41774_(1);
        player.m_150109_().m_6596_();
        CompoundTag state = OuterSystemData.read(player);
        state.m_128379_("PickupBound", true);
        state.m_128379_("EverBound", true);
        state.m_128379_("Destroyed", false);
        state.m_128379_("BootShown", true);
        state.m_128359_("Type", type.id());
        OuterSystemData.save(player, state);
        // Send boot packet to the client on first equip
        PacketDistributor.sendToPlayer(player, new OuterSystemPayloads.ClientboundBoot(type.id()));
        sync(player);
        return true;
    }

    /**
     * Runs once per second: only in the END phase and only when the tick counter is a multiple of
     * 20, so 20 ticks make one pass.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!(event.player instanceof ServerPlayer player) || player.f_19797_ % 20 != 0) {
            return;
        }
        ensureBinding(player);
        boolean equipped = OuterSystemData.equipped(player).isPresent();
        // A missing entry counts as changed, so the first tick after a login or logout always
        // syncs.
        if (!LAST_EQUIPPED.containsKey(player.m_20148_()) || LAST_EQUIPPED.get(player.m_20148_()) != equipped) {
            sync(player);
        }
        // Each system type has its own periodic upkeep; a daily-sign-in system also checks whether
        // the player has reached the quest target.
        if (equipped && OuterSystemData.type(player) == OuterSystemType.DAILY_SIGN_IN) {
            ensureQuest(player);
            checkQuestCompletion(player);
        } else if (equipped && OuterSystemData.type(player) == OuterSystemType.SYSTEM_SHOP) {
            SystemShop.ensureDay(player);
        } else if (equipped && OuterSystemData.type(player) == OuterSystemType.DIVINE_GACHA) {
            DivineGachaSystem.ensureDay(player);
        } else if (equipped && OuterSystemData.type(player) == OuterSystemType.LIFE_SIMULATION) {
            LifeSimulationSystem.ensureDay(player);
        }
        // Keeps an open screen live, without the shop catalog, which is sent only when the screen
        // opens.
        if (OPEN_SCREENS.contains(player.m_20148_())) {
            sendScreenState(player, false);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ensureBinding(player);
            sync(player);
        }
    }

    /**
     * Carries system data from the old player entity to the new one when the player entity is
     * cloned.
     */
    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        OuterSystemData.copy(event.getOriginal(), event.getEntity());
    }

    /**
     * Discards the manifest entity and forgets the player's screen and sync state, so the next
     * login starts with a fresh sync.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            closeScreen(player);
            LAST_EQUIPPED.remove(player.m_20148_());
        }
    }

    /**
     * Records cumulative player damage on the victim so a later death can be credited even when
     * the final blow has no player source. Zero damage, hits with no resolvable player and
     * self-damage are ignored.
     */
    @SubscribeEvent
    public static void onDamage(LivingDamageEvent.Post event) {
        ServerPlayer attacker = attackingPlayer(event.getSource());
        if (event.getNewDamage() <= 0.0F || attacker == null || event.getEntity() == attacker) {
            return;
        }
        // Works on a copy and writes it back whole at the end. A record from another player, or
        // one older than 200 game ticks, is replaced by a fresh zero-damage record for this
        // attacker.
        CompoundTag recent = event.getEntity().getPersistentData().m_128469_(RECENT_DAMAGE).m_6426_();
        if (!recent.m_128403_("Player") || !attacker.m_20148_().equals(recent.m_128342_("Player"))
            || recent.m_128454_("At") + 200L < attacker.m_284548_().m_46467_()) {
            recent = new CompoundTag();
            recent.m_128362_("Player", attacker.m_20148_());
            recent.m_128350_("Damage", 0.0F);
        }
        recent.m_128350_("Damage", recent.m_128457_("Damage") + event.getNewDamage());
        recent.m_128356_("At", attacker.m_284548_().m_46467_());
        event.getEntity().getPersistentData().m_128365_(RECENT_DAMAGE, recent);
    }

    /**
     * LOWEST priority so other handlers see the death first; only killers who have a KILL_GROWTH
     * system equipped earn progress.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().f_46443_) { // MCP: f_46443_ = Level#isClientSide field
            return;
        }
        ServerPlayer killer = resolveKiller(event);
        if (killer == null || OuterSystemData.equipped(killer).isEmpty()
            || OuterSystemData.type(killer) != OuterSystemType.KILL_GROWTH) {
            return;
        }
        creditKill(killer, event.getEntity());
    }

    /**
     * Reports only the in-memory open set; it does not check whether the manifest entity still
     * exists.
     */
    public static boolean isScreenOpen(ServerPlayer player) {
        return OPEN_SCREENS.contains(player.m_20148_());
    }

    /**
     * Refreshes the type's time-based content before sending, so the first frame is current. With
     * no system equipped it only resyncs and opens nothing. The full state, shop catalog included,
     * is sent once here; later refreshes leave the catalog out.
     */
    public static void openScreen(ServerPlayer player) {
        if (OuterSystemData.equipped(player).isEmpty()) {
            sync(player);
            return;
        }
        if (OuterSystemData.type(player) == OuterSystemType.DAILY_SIGN_IN) {
            ensureQuest(player);
        } else if (OuterSystemData.type(player) == OuterSystemType.SYSTEM_SHOP) {
            SystemShop.ensureDay(player);
        } else if (OuterSystemData.type(player) == OuterSystemType.DIVINE_GACHA) {
            DivineGachaSystem.ensureDay(player);
        } else if (OuterSystemData.type(player) == OuterSystemType.LIFE_SIMULATION) {
            LifeSimulationSystem.ensureDay(player);
        }
        OPEN_SCREENS.add(player.m_20148_());
        spawnManifest(player);
        sendScreenState(player, true);
    }

    /**
     * Safe to call when nothing is open: it clears both maps for the player and discards the
     * manifest entity if it is still loaded in the player's current level.
     */
    public static void closeScreen(ServerPlayer player) {
        OPEN_SCREENS.remove(player.m_20148_());
        UUID entityId = MANIFESTS.remove(player.m_20148_());
        if (entityId != null && player.m_9236_() instanceof ServerLevel level) {
            Entity entity = level.m_8791_(entityId);
            if (entity != null) {
                entity.m_146870_();
            }
        }
    }

    /**
     * Called with the manifest entity when the system is to be broken. It needs an owner who is
     * online. It clears the screen state, removes the equipped item and its slot, and sets
     * Destroyed, which makes ensureBinding keep the system removed on later ticks. The manifest
     * then yields a GREAT_CREATION_SHARD stack through m_19983_.
     */
    public static void destroySystem(SystemManifestEntity manifest) {
        UUID ownerId = manifest.ownerId().orElse(null);
        if (ownerId == null || !(manifest.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(ownerId);
        if (owner == null) {
            return;
        }
        OPEN_SCREENS.remove(ownerId);
        MANIFESTS.remove(ownerId);
        OuterSystemData.removeEquipped(owner);
        OuterSystemData.removeSlot(owner);
        CompoundTag state = OuterSystemData.read(owner);
        state.m_128379_("Destroyed", true);
        OuterSystemData.save(owner, state);
        manifest.m_19983_(new ItemStack(ModItems.GREAT_CREATION_SHARD.get()));
        sync(owner);
    }

    /**
     * Pays out a quest that is both active and completed. Rewards are rebuilt from the stored tier
     * and seed, so they match the summary shown earlier. Anything that does not fit in the
     * inventory is dropped at the player.
     */
    public static void claimQuest(ServerPlayer player) {
        if (OuterSystemData.type(player) != OuterSystemType.DAILY_SIGN_IN) {
            return;
        }
        CompoundTag state = OuterSystemData.read(player);
        CompoundTag quest = state.m_128469_("Quest").m_6426_();
        if (!quest.m_128471_(ACTIVE) || !quest.m_128471_(COMPLETED)) {
            return;
        }
        for (ItemStack reward : rewards(player, quest.m_128451_(TIER), quest.m_128454_(SEED))) {
            if (!player.m_150109_().m_36054_(reward)) {
                player.m_36176_(reward, false);
            }
        }
        // Replacing the quest with a tag that holds only NEXT_AT leaves ACTIVE false, so
        // ensureQuest generates nothing until the 20-minute wait has passed.
        quest = new CompoundTag();
        quest.m_128356_(NEXT_AT, System.currentTimeMillis() + QUEST_INTERVAL_MS);
        state.m_128365_("Quest", quest);
        OuterSystemData.save(player, state);
        player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.system.quest_claimed"), true);
        sendScreenState(player, false);
    }

    /**
     * Each shop, gacha and life action below delegates to its subsystem and then pushes updated
     * state only if the screen is open.
     */
    public static void buyShopItem(ServerPlayer player, String itemId) {
        buyShopItem(player, itemId, false);
    }

    public static void buyShopItem(ServerPlayer player, String itemId, boolean buyStack) {
        SystemShop.buy(player, itemId, buyStack);
        refreshOpenScreen(player);
    }

    public static void recycleShopItem(ServerPlayer player, int inventorySlot) {
        SystemShop.recycle(player, inventorySlot);
        refreshOpenScreen(player);
    }

    public static void submitShopRequest(ServerPlayer player, int requestIndex) {
        SystemShop.submitRequest(player, requestIndex);
        refreshOpenScreen(player);
    }

    public static void drawGacha(ServerPlayer player) {
        DivineGachaSystem.draw(player);
        refreshOpenScreen(player);
    }

    public static void claimGachaRewards(ServerPlayer player) {
        DivineGachaSystem.claimPending(player);
        refreshOpenScreen(player);
    }

    public static void handleLifeAction(ServerPlayer player, String action) {
        LifeSimulationSystem.handleAction(player, action);
        refreshOpenScreen(player);
    }

    /**
     * Re-runs binding at once so a body-type change equips or strips the system without waiting
     * for the next one-second tick.
     */
    public static void onBodyTypeChanged(ServerPlayer player) {
        ensureBinding(player);
    }

    /**
     * Resolves the type in priority order: a stored DebugType, then the equipped item's type, then
     * the stored Type string.
     */
    public static OuterSystemType debugSystemType(ServerPlayer player) {
        CompoundTag state = OuterSystemData.read(player);
        String debugType = state.m_128461_("DebugType");
        if (!debugType.isBlank()) {
            return OuterSystemType.byId(debugType);
        }
        return OuterSystemData.equipped(player)
            .map(OuterSystemItem::getType)
            .orElseGet(() -> OuterSystemType.byId(state.m_128461_("Type")));
    }

    /**
     * Forces a system type. It stores it as both DebugType and Type, clears Destroyed and
     * remembers the old type as PreviousType when it differs. The item is re-equipped only for
     * players with the specific body type, and closing the screen first discards a manifest that
     * was built for the old type.
     */
    public static void setDebugSystem(ServerPlayer player, OuterSystemType type) {
        if (type == null) {
            return;
        }
        CompoundTag state = OuterSystemData.read(player);
        String previousType = OuterSystemData.equipped(player)
            .map(OuterSystemItem::getType)
            .map(OuterSystemType::id)
            .orElse(state.m_128461_("Type"));
        state.m_128359_("DebugType", type.id());
        state.m_128359_("Type", type.id());
        state.m_128379_("Destroyed", false);
        if (!previousType.isBlank() && !previousType.equals(type.id())) {
            state.m_128359_("PreviousType", previousType);
        }

        // The system only auto-binds for players whose body type equals this exact string;
        // ensureBinding uses the same test.
        boolean outerBody = "天外之魔".equals(ModAttachments.getData(player).bodyType());
        if (outerBody) {
            closeScreen(player);
            OuterSystemData.ensureSlot(player);
            OuterSystemData.removeEquipped(player);
            if (OuterSystemData.equip(player, OuterSystemItem.create(type))) {
                state.m_128379_("EverBound", true);
                state.m_128379_("BootShown", true);
            }
        }
        OuterSystemData.save(player, state);
        sync(player);
    }

    /**
     * Brings equipment into line with the stored state. Pickup-bound systems follow only their
     * Destroyed flag. Body-bound systems are stripped when the body type no longer matches, stay
     * removed once destroyed, get a newly rolled type on first bind, and otherwise are re-equipped
     * with their stored type if missing.
     */
    private static void ensureBinding(ServerPlayer player) {
        CompoundTag state = OuterSystemData.read(player);
        if (state.m_128471_("PickupBound")) {
            if (state.m_128471_("Destroyed")) {
                OuterSystemData.removeEquipped(player);
                OuterSystemData.removeSlot(player);
            } else {
                OuterSystemData.ensureSlot(player);
                // Re-equipping is skipped while the flag from m_150110_().f_35937_ is set, so a
                // missing item is restored only when that flag is clear; the body path below uses
                // the same guard.
                if (!player.m_150110_().f_35937_ && OuterSystemData.equipped(player).isEmpty()) {
                    OuterSystemData.equip(player, OuterSystemItem.create(OuterSystemType.byId(state.m_128461_("Type"))));
                }
            }
            return;
        }

        boolean outerBody = "天外之魔".equals(ModAttachments.getData(player).bodyType());
        if (!outerBody) {
            if (state.m_128471_("EverBound") || OuterSystemData.equipped(player).isPresent()) {
                endBodyBinding(player, state);
            }
            return;
        }

        if (state.m_128471_("Destroyed")) {
            OuterSystemData.removeEquipped(player);
            OuterSystemData.removeSlot(player);
            return;
        }

        // The first-bind path runs again after endBodyBinding clears EverBound, which is how a
        // returning body type gets a new system.
        if (!state.m_128471_("EverBound")) {
            // A debug type takes precedence; otherwise roll a type different from the previous one.
            OuterSystemType type = state.m_128461_("DebugType").isBlank()
                ? rerollSystem(player.m_217043_(), state.m_128461_("PreviousType"))
                : OuterSystemType.byId(state.m_128461_("DebugType"));
            OuterSystemData.ensureSlot(player);
            // If equipping fails, nothing is saved, so the first-bind path is simply retried on
            // the next tick.
            if (!OuterSystemData.equip(player, OuterSystemItem.create(type))) {
                return;
            }
            state.m_128379_("EverBound", true);
            state.m_128379_("Destroyed", false);
            state.m_128359_("Type", type.id());
            state.m_128379_("BootShown", true);
            // Notify client that the system was bound again
            PacketDistributor.sendToPlayer(player, new OuterSystemPayloads.ClientboundBoot(type.id()));
            OuterSystemData.save(player, state);
            sync(player);
            return;
        }

        // Reached only for an already-bound, undestroyed player with the matching body type; it
        // restores a missing item using the stored Type.
        OuterSystemData.ensureSlot(player);
        if (outerBody && state.m_128471_("EverBound") && !state.m_128471_("Destroyed")
            && !player.m_150110_().f_35937_ && OuterSystemData.equipped(player).isEmpty()) {
            OuterSystemData.equip(player, OuterSystemItem.create(OuterSystemType.byId(state.m_128461_("Type"))));
        }
    }

    /**
     * Fully unbinds a body-bound system. The current type is read before the item is removed,
     * because afterwards nothing is equipped to read it from. It is saved as PreviousType so
     * rerollSystem picks a different type at the next bind.
     */
    private static void endBodyBinding(ServerPlayer player, CompoundTag state) {
        String previousType = OuterSystemData.equipped(player)
            .map(OuterSystemItem::getType)
            .map(OuterSystemType::id)
            .orElse(state.m_128461_("Type"));
        closeScreen(player);
        OuterSystemData.removeEquipped(player);
        OuterSystemData.removeSlot(player);
        state.m_128379_("EverBound", false);
        state.m_128379_("Destroyed", false);
        state.m_128379_("BootShown", false);
        state.m_128473_("Type");
        if (!previousType.isBlank()) {
            state.m_128359_("PreviousType", previousType);
        }
        OuterSystemData.save(player, state);
        sync(player);
    }

    /**
     * With no previous type it rolls once; otherwise it keeps rolling until the result differs
     * from the previous type. Example: previous "A", rolls A then B, returns B.
     */
    private static OuterSystemType rerollSystem(RandomSource random, String previousTypeId) {
        if (previousTypeId == null || previousTypeId.isBlank()) {
            return OuterSystemType.random(random);
        }
        OuterSystemType previous = OuterSystemType.byId(previousTypeId);
        OuterSystemType result;
        do {
            result = OuterSystemType.random(random);
        } while (result == previous);
        return result;
    }

    /**
     * Sends the equip flag and type id to the client and records the flag for onPlayerTick. When
     * nothing is equipped, the stored Type string is sent, which may be blank.
     */
    private static void sync(ServerPlayer player) {
        boolean equipped = OuterSystemData.equipped(player).isPresent();
        LAST_EQUIPPED.put(player.m_20148_(), equipped);
        String type = equipped ? OuterSystemData.type(player).id() : OuterSystemData.read(player).m_128461_("Type");
        PacketDistributor.sendToPlayer(player, new OuterSystemPayloads.ClientboundSync(type, equipped));
    }

    /**
     * Reuses the recorded manifest if that UUID still resolves to a SystemManifestEntity in the
     * player's level; otherwise it creates one, initializes it for the player's type, adds it to
     * the level and records its UUID.
     */
    private static void spawnManifest(ServerPlayer player) {
        UUID existingId = MANIFESTS.get(player.m_20148_());
        if (existingId != null && player.m_9236_() instanceof ServerLevel level
            && level.m_8791_(existingId) instanceof SystemManifestEntity) {
            return;
        }
        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        SystemManifestEntity manifest = ModEntities.SYSTEM_MANIFEST.get().m_20615_(serverLevel);
        if (manifest == null) {
            return;
        }
        manifest.initialize(player, OuterSystemData.type(player));
        serverLevel.m_7967_(manifest);
        MANIFESTS.put(player.m_20148_(), manifest.m_20148_());
    }

    /**
     * Pushes state only to players with an open screen; the public refreshScreen wrapper lets
     * other classes trigger it.
     */
    private static void refreshOpenScreen(ServerPlayer player) {
        if (OPEN_SCREENS.contains(player.m_20148_())) {
            sendScreenState(player, false);
        }
    }

    public static void refreshScreen(ServerPlayer player) {
        refreshOpenScreen(player);
    }

    private static void sendScreenState(ServerPlayer player, boolean includeShopCatalog) {
        PacketDistributor.sendToPlayer(player, new OuterSystemPayloads.ClientboundOpen(createClientState(player, includeShopCatalog)));
    }

    /**
     * Builds the screen payload: type, cultivation progress and the qi needed for the current
     * level, plus fields specific to the type. For quests, QuestNextSeconds is floored at 0.
     * QuestDistance is horizontal because the target is measured at the player's own Y. The reward
     * summary uses the stored seed, so it names what claimQuest will give.
     */
    private static CompoundTag createClientState(ServerPlayer player, boolean includeShopCatalog) {
        CompoundTag result = new CompoundTag();
        OuterSystemType type = OuterSystemData.type(player);
        result.m_128359_("Type", type.id());
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        result.m_128356_("Progress", data.cultivationProgress());
        result.m_128356_("ProgressRequired", CultivationLevels.getTotalQiNeeded(data.cultivationLevel()));

        if (type == OuterSystemType.DAILY_SIGN_IN) {
            CompoundTag quest = OuterSystemData.read(player).m_128469_("Quest");
            boolean active = quest.m_128471_(ACTIVE);
            result.m_128379_("QuestActive", active);
            result.m_128379_("QuestCompleted", quest.m_128471_(COMPLETED));
            result.m_128356_("QuestNextSeconds", Math.max(0L, (quest.m_128454_(NEXT_AT) - System.currentTimeMillis()) / 1000L));
            if (active) {
                result.m_128405_("QuestX", quest.m_128451_(TARGET_X));
                result.m_128405_("QuestY", quest.m_128451_(TARGET_Y));
                result.m_128405_("QuestZ", quest.m_128451_(TARGET_Z));
                result.m_128359_("QuestTargetName", quest.m_128461_(TARGET_NAME));
                result.m_128359_("QuestKind", quest.m_128461_(KIND));
                result.m_128405_("QuestTier", quest.m_128451_(TIER));
                int distance = (int) Math.round(Math.sqrt(player.m_20183_().m_123331_(new BlockPos(
                    quest.m_128451_(TARGET_X), player.m_20183_().m_123342_(), quest.m_128451_(TARGET_Z)))));
                result.m_128405_("QuestDistance", distance);
                result.m_128359_("QuestRewardSummary", rewardSummary(player, quest.m_128451_(TIER), quest.m_128454_(SEED)));
            }
        } else if (type == OuterSystemType.SYSTEM_SHOP) {
            SystemShop.writeClientState(player, result, includeShopCatalog);
        } else if (type == OuterSystemType.DIVINE_GACHA) {
            DivineGachaSystem.writeClientState(player, result);
        } else if (type == OuterSystemType.LIFE_SIMULATION) {
            LifeSimulationSystem.writeClientState(player, result);
        }
        return result;
    }

    /**
     * Credits the player behind the killing blow if there is one. Otherwise it credits the last
     * recorded attacker, if they dealt at least 20% of the victim's m_21233_ value within the last
     * 200 game ticks and are still online. Example: a value of 20 needs at least 4 recorded
     * damage.
     */
    private static ServerPlayer resolveKiller(LivingDeathEvent event) {
        ServerPlayer player = attackingPlayer(event.getSource());
        if (player != null) {
            return player;
        }
        CompoundTag recent = event.getEntity().getPersistentData().m_128469_(RECENT_DAMAGE);
        return recent.m_128403_("Player")
            && !(recent.m_128457_("Damage") < event.getEntity().m_21233_() * 0.2F)
            && recent.m_128454_("At") + 200L >= event.getEntity().m_9236_().m_46467_()
            ? event.getEntity().m_20194_().m_6846_().m_11259_(recent.m_128342_("Player"))
            : null;
    }

    /**
     * Resolves a player from a damage source: a ServerPlayer from m_7639_, or else the owner of a
     * projectile or ownable entity returned by m_7640_.
     */
    private static ServerPlayer attackingPlayer(DamageSource source) {
        if (source.m_7639_() instanceof ServerPlayer player) {
            return player;
        }
        if (source.m_7640_() instanceof Projectile projectile && projectile.m_19749_() instanceof ServerPlayer player) {
            return player;
        }
        if (source.m_7640_() instanceof OwnableEntity owned && owned.m_269323_() instanceof ServerPlayer player) {
            return player;
        }
        return null;
    }

    /**
     * Turns a kill into cultivation progress, as a fraction of the qi needed for the killer's
     * current level. Self-kills, armor stands, animals and owned tamables give nothing. Boss kills
     * double the fraction, the total is capped at 0.16, and progress never exceeds the
     * requirement. Example: required 1000 with a same-stage kill gives 1000 × 0.01 = 10.
     */
    private static void creditKill(ServerPlayer killer, LivingEntity target) {
        if (target == killer || target instanceof ArmorStand || target instanceof Animal) {
            return;
        }
        if (target instanceof TamableAnimal tamable && tamable.m_21805_() != null) {
            return;
        }
        // Checked last among the exclusions, because isRepeatedPlayerKill also records this victim
        // and the time.
        if (target instanceof ServerPlayer victim && isRepeatedPlayerKill(killer, victim)) {
            return;
        }

        ModAttachments.CultivationData data = ModAttachments.getData(killer);
        // Floored at 1 so the gain always has a positive base.
        long required = Math.max(1L, CultivationLevels.getTotalQiNeeded(data.cultivationLevel()));
        double fraction = killFraction(killer, target);
        if (target instanceof WitherBoss || target instanceof EnderDragon) {
            fraction *= 2.0;
        }
        fraction = Math.min(0.16, fraction);

        if (fraction <= 0.0) {
            return;
        }
        // Rounds to the nearest whole point, minimum 1. Example: required 1000 × 0.0015 = 1.5
        // rounds to 2.
        long gain = Math.max(1L, Math.round(required * fraction));
        long progress = Math.min(required, data.cultivationProgress() + gain);
        ModAttachments.setData(killer, data.withCultivationProgress(progress));
        ServerEvents.syncPlayerData(killer);
        killer.m_5661_(Component.m_237110_(
            "message.immortal_cultivation_mod.system.kill_progress",
            gain), true);
    }

    /**
     * Players and cultivation NPCs are scored by realm and stage: any higher realm gives 0.08;
     * otherwise the stage difference picks 0.0025, 0.01, 0.02 or 0.04 for −1 through +2, and
     * 0.0005 for any other difference. Other entities score 0 unless in the MONSTER category.
     * Example: a monster whose m_21233_ value is 100 gets 0.0005 + min(0.0015, 0.001) = 0.0015.
     */
    private static double killFraction(ServerPlayer killer, LivingEntity target) {
        String targetLevel = null;
        if (target instanceof ServerPlayer player) {
            targetLevel = ModAttachments.getData(player).cultivationLevel();
        } else if (target instanceof CultivationNpc npc) {
            targetLevel = npc.npcRealm();
        }
        if (targetLevel != null) {
            int killerStage = CultivationLevels.getStageIndex(ModAttachments.getData(killer).cultivationLevel());
            int targetStage = CultivationLevels.getStageIndex(targetLevel);
            int killerRealm = CultivationLevels.getRealmIndex(ModAttachments.getData(killer).cultivationLevel());
            int targetRealm = CultivationLevels.getRealmIndex(targetLevel);
            if (targetRealm > killerRealm) {
                return 0.08;
            }
            return switch (targetStage - killerStage) {
                case -1 -> 0.0025;
                case 0 -> 0.01;
                case 1 -> 0.02;
                case 2 -> 0.04;
                default -> 0.0005;
            };
        }
        return target.m_6095_().m_20674_() != MobCategory.MONSTER
            ? 0.0
            : 0.0005 + Math.min(0.0015, target.m_21233_() / 100000.0);
    }

    /**
     * A kill counts as repeated when the same victim was last killed less than 20 wall-clock
     * minutes ago. The victim and time are saved every time, so each repeat kill restarts the
     * window.
     */
    private static boolean isRepeatedPlayerKill(ServerPlayer killer, ServerPlayer victim) {
        CompoundTag state = OuterSystemData.read(killer);
        long now = System.currentTimeMillis();
        boolean repeated = state.m_128403_("LastPlayerVictim")
            && victim.m_20148_().equals(state.m_128342_("LastPlayerVictim"))
            && now - state.m_128454_("LastPlayerKillAt") < REPEAT_PLAYER_KILL_MS;
        state.m_128362_("LastPlayerVictim", victim.m_20148_());
        state.m_128356_("LastPlayerKillAt", now);
        OuterSystemData.save(killer, state);
        return repeated;
    }

    /**
     * Generates a quest only when none is active and the stored NEXT_AT time has passed. A missing
     * NEXT_AT reads as 0, so the first call always generates one.
     */
    private static void ensureQuest(ServerPlayer player) {
        CompoundTag state = OuterSystemData.read(player);
        CompoundTag quest = state.m_128469_("Quest").m_6426_();
        if (quest.m_128471_(ACTIVE) || System.currentTimeMillis() < quest.m_128454_(NEXT_AT)) {
            return;
        }
        quest = generateQuest(player);
        state.m_128365_("Quest", quest);
        OuterSystemData.save(player, state);
    }

    /**
     * Picks a destination and builds the quest tag. With 35% probability it tries one of five
     * structure tags, searching within 256 of the player. If that is skipped or finds nothing, it
     * picks a point 500 to 9500 blocks away at a random angle, named after its biome's translation
     * key. It stores tier, a reward seed and the current dimension.
     */
    private static CompoundTag generateQuest(ServerPlayer player) {
        CompoundTag quest = new CompoundTag();
        RandomSource random = player.m_217043_();
        ServerLevel level = player.m_284548_();
        BlockPos target = null;
        String targetName = "";
        String kind = "biome";

        if (random.m_188501_() < 0.35F) {
            List<StructureTarget> structures = List.of(
                new StructureTarget(StructureTags.f_215884_,
                    "screen.immortal_cultivation_mod.system.destination.woodland"),
                new StructureTarget(StructureTags.f_215885_,
                    "screen.immortal_cultivation_mod.system.destination.ocean"),
                new StructureTarget(StructureTags.f_215889_,
                    "screen.immortal_cultivation_mod.system.destination.village"),
                new StructureTarget(StructureTags.f_215890_,
                    "screen.immortal_cultivation_mod.system.destination.mineshaft"),
                new StructureTarget(StructureTags.f_215892_,
                    "screen.immortal_cultivation_mod.system.destination.ruined_portal")
            );
            StructureTarget selected = structures.get(random.m_188503_(structures.size()));
            target = level.m_215011_(selected.tag(), player.m_20183_(), 256, false);
            if (target != null) {
                targetName = selected.name();
                kind = "structure";
            }
        }
        if (target == null) {
            // The roll scaled by 9000 plus 500 gives a distance between 500 and 9500 blocks, which
            // sets the tier range the quest can reach.
            double distance = 500.0D + random.m_188500_() * 9000.0D;
            double angle = random.m_188500_() * Math.PI * 2.0D;
            int x = player.m_146903_() + Mth.m_14107_(Math.cos(angle) * distance);
            int z = player.m_146907_() + Mth.m_14107_(Math.sin(angle) * distance);
            int y = level.m_5736_();
            target = new BlockPos(x, y, z);
            // Looks up the biome at the point in quarter-block coordinates and forms the
            // "biome.namespace.path" translation key, or the unknown-destination key if there is
            // none.
            targetName = level.m_7726_().m_8481_()
                .m_62218_()
                .m_203407_(QuartPos.m_175400_(x), QuartPos.m_175400_(y), QuartPos.m_175400_(z),
                    level.m_7726_().m_214994_().m_224579_())
                .m_203543_()
                .map(key -> "biome." + key.m_135782_().m_135827_() + "."
                    + key.m_135782_().m_135815_())
                .orElse("screen.immortal_cultivation_mod.system.destination.unknown");
        }

        int distance = (int) Math.round(Math.sqrt(player.m_20183_().m_123331_(new BlockPos(
            target.m_123341_(), player.m_20183_().m_123342_(), target.m_123343_()))));
        int tier = tierForDistance(distance);
        quest.m_128379_(ACTIVE, true);
        quest.m_128379_(COMPLETED, false);
        quest.m_128405_(TARGET_X, target.m_123341_());
        quest.m_128405_(TARGET_Y, target.m_123342_());
        quest.m_128405_(TARGET_Z, target.m_123343_());
        quest.m_128359_(TARGET_NAME, targetName);
        quest.m_128359_(KIND, kind);
        quest.m_128405_(TIER, tier);
        // The seed is stored so claimQuest and the screen summary both rebuild the same reward
        // list.
        quest.m_128356_(SEED, random.m_188505_());
        quest.m_128359_(DIMENSION, level.m_46472_().m_135782_().toString());
        return quest;
    }

    /**
     * Marks the quest complete only in the dimension it was generated in, and only while it is
     * active and not yet completed; the reward is collected separately through claimQuest.
     */
    private static void checkQuestCompletion(ServerPlayer player) {
        CompoundTag state = OuterSystemData.read(player);
        CompoundTag quest = state.m_128469_("Quest").m_6426_();
        if (!quest.m_128471_(ACTIVE) || quest.m_128471_(COMPLETED)
            || !player.m_9236_().m_46472_().m_135782_().toString().equals(quest.m_128461_(DIMENSION))) {
            return;
        }
        double dx = player.m_20185_() - quest.m_128451_(TARGET_X);
        double dz = player.m_20189_() - quest.m_128451_(TARGET_Z);
        // Completes within 48 blocks horizontally of the target.
        if (dx * dx + dz * dz <= 48.0D * 48.0D) {
            quest.m_128379_(COMPLETED, true);
            state.m_128365_("Quest", quest);
            OuterSystemData.save(player, state);
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.system.quest_complete"), true);
        }
    }

    /**
     * Maps horizontal distance in blocks to tiers 1 to 5. Example: 3000 is at least 2500 but under
     * 5000, so tier 3.
     */
    private static int tierForDistance(int distance) {
        if (distance >= 8000) return 5;
        if (distance >= 5000) return 4;
        if (distance >= 2500) return 3;
        if (distance >= 1000) return 2;
        return 1;
    }

    /**
     * Rebuilds the reward list from a seeded RandomSource, so the same tier and seed give the same
     * rolls. The order of random calls is part of that contract, and reordering them changes what
     * a stored seed yields. The tier is clamped to 1..5, with 5 handled by the default branch.
     */
    private static List<ItemStack> rewards(ServerPlayer player, int tier, long seed) {
        RandomSource random = RandomSource.m_216335_(seed);
        List<ItemStack> rewards = new ArrayList<>();
        switch (Mth.m_14045_(tier, 1, 5)) {
            case 1 -> {
                rewards.add(new ItemStack(ModItems.COPPER_COIN.get(), 12 + random.m_188503_(13)));
                rewards.add(random.m_188499_()
                    ? new ItemStack(Items.f_42406_, 4 + random.m_188503_(5))
                    : new ItemStack(ModItems.LOW_QI_RECOVERY_PILL.get(), 1 + random.m_188503_(2)));
            }
            case 2 -> {
                rewards.add(new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.SPIRIT_STONE.get(),
                    8 + random.m_188503_(9)));
                rewards.add(random.m_188499_()
                    ? eligibleScroll(player, random)
                    : new ItemStack(ModItems.LOW_SWORD_GRINDSTONE.get(), 1 + random.m_188503_(2)));
            }
            case 3 -> {
                rewards.add(new ItemStack(ModItems.MIDDLE_QI_RECOVERY_PILL.get(), 2 + random.m_188503_(3)));
                rewards.add(random.m_188499_()
                    ? new ItemStack(ModItems.RESTRICTION_INSIGHT.get())
                    : new ItemStack(ModBlocks.MOXUAN_IRON.get().m_5456_(), 2 + random.m_188503_(3)));
            }
            case 4 -> {
                rewards.add(eligibleScroll(player, random));
                rewards.add(new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.MEDIUM_SPIRIT_STONE.get(),
                    12 + random.m_188503_(13)));
                rewards.add(new ItemStack(ModItems.LINGJIAO_SCALE.get(), 1 + random.m_188503_(2)));
            }
            default -> {
                rewards.add(eligibleScroll(player, random));
                rewards.add(new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.HIGH_SPIRIT_STONE.get(),
                    3 + random.m_188503_(4)));
                // The top tier has a 1-in-100 roll for the pendant; otherwise a coin flip chooses
                // between the two flying weapons.
                rewards.add(random.m_188503_(100) == 0
                    ? new ItemStack(ModItems.PROTECTIVE_JADE_PENDANT.get())
                    : new ItemStack(random.m_188499_() ? ModItems.FEIJIAN_YUJIAN.get() : ModItems.JINGTIE_SPEAR_YUJIAN.get()));
            }
        }
        // Drops stacks that m_41619_ flags, so neither the claim nor the summary lists them.
        rewards.removeIf(ItemStack::m_41619_);
        return rewards;
    }

    /**
     * Draws a spell scroll whose spell exists and whose requirement the player's current level
     * meets. Sorting by registry id keeps the list order fixed, so the seeded index picks the same
     * scroll each time. With no eligible scroll it returns two low qi recovery pills.
     */
    private static ItemStack eligibleScroll(ServerPlayer player, RandomSource random) {
        String level = ModAttachments.getData(player).cultivationLevel();
        List<Item> eligible = BuiltInRegistries.f_257033_.m_123024_()
            .filter(item -> item instanceof ModItems.SpellScrollItem scroll
                && ModSpells.get(scroll.spellId()) != null
                && ModSpells.meetsRequirement(level, ModSpells.get(scroll.spellId())))
            .sorted(Comparator.comparing(item -> BuiltInRegistries.f_257033_.m_7981_(item).toString()))
            .toList();
        return eligible.isEmpty()
            ? new ItemStack(ModItems.LOW_QI_RECOVERY_PILL.get(), 2)
            : new ItemStack(eligible.get(random.m_188503_(eligible.size())));
    }

    /**
     * Formats each reward as "name xcount", joined with ", ", or returns "-" when the list is
     * empty.
     */
    private static String rewardSummary(ServerPlayer player, int tier, long seed) {
        return rewards(player, tier, seed).stream()
            .map(stack -> stack.m_41786_().getString() + " x" + stack.m_41613_())
            .reduce((left, right) -> left + ", " + right)
            .orElse("-");
    }

    /**
     * Pairs a structure tag with the translation key shown as the quest destination name.
     */
    private record StructureTarget(TagKey<Structure> tag, String name) {
    }
}
