/*
 * Block entity for a ritual center block. It holds the center's type, radius, stored energy, fuel
 * and flag inventories, access lists and teleport destinations, and the static tick drives all of
 * its server-side work. Each server tick first handles expiry, pending-transformation recovery and
 * one-time migrations. It then tracks player presence, pulls fuel, decides whether the center is
 * active and hands control to the type's behavior. Transformations move a blank center to another
 * type and record the circles they consumed, which breakTransformation later restores or destroys.
 * State is saved in full through m_183515_ and m_142466_, sent to clients as a smaller subset
 * through m_5995_ and readClientTag, and written into menus by m_7208_ and writeClientSideData.
 */
package com.example.immortal_cultivation_mod.magicritual.block.custom;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.PersistenceCompat;
import com.example.immortal_cultivation_mod.magicritual.block.ModBlocks;
import com.example.immortal_cultivation_mod.magicritual.center.CenterContext;
import com.example.immortal_cultivation_mod.magicritual.center.CenterEffectSupport;
import com.example.immortal_cultivation_mod.magicritual.center.CenterFuelController;
import com.example.immortal_cultivation_mod.magicritual.center.CenterRitualDefinition;
import com.example.immortal_cultivation_mod.magicritual.center.CenterRitualManager;
import com.example.immortal_cultivation_mod.magicritual.center.CenterTargetPolicy;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterType;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterTypeRegistry;
import com.example.immortal_cultivation_mod.magicritual.center.TeleportCodeRegistry;
import com.example.immortal_cultivation_mod.magicritual.center.TeleportDestinationInfo;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.TeleportCenterBehavior;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;
import com.example.immortal_cultivation_mod.magicritual.ui.CenterFuelMenu;
import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.items.ItemStackHandler;

import org.joml.Vector3f;
import org.slf4j.Logger;

/**
 * Also a MenuProvider: m_7208_ builds the fuel menu over the three live item handlers, and m_5446_
 * supplies its title from the custom name or the type's translation key.
 */
public class MagicCenterBlockEntity extends BlockEntity implements MenuProvider {
    /**
     * Written as DataVersion. m_142466_ treats any lower stored version as holding energy in old
     * units; a missing key reads as 0 and counts as lower.
     */
    private static final int DATA_VERSION = 3;
    /**
     * Divisor for that old-unit conversion, and also the modulus applied to a loaded
     * FuelCostRemainder. Example: old energy 2500 becomes 1 + 2499 / 1200 = 3.
     */
    private static final long LEGACY_ENERGY_PER_STONE = 1_200L;
    /**
     * migrateLegacyComboIfNeeded runs while legacyComboMigrationVersion is below this value. It
     * raises the field to this value only after a fully loaded scan, so an incomplete area is
     * retried on later ticks.
     */
    private static final int LEGACY_COMBO_MIGRATION_VERSION = 1;
    /**
     * Number of ticks a blank center's circle counts stay valid before
     * refreshPassiveCircleCacheIfNeeded rescans, unless the cache is dirty or the refresh is
     * forced.
     */
    private static final int CACHE_VALIDATION_TICKS = 100;
    /**
     * Cap on controllerPlayers, enforced by addController and again when saved lists are read
     * back.
     */
    public static final int MAX_CONTROLLER_PLAYERS = 16;
    /**
     * Shared cap on excludedPlayers plus legacyExcludedNames together; addExcludedPlayer and
     * addBlacklistedPlayer refuse once the two sets reach it combined.
     */
    public static final int MAX_BLACKLISTED_PLAYERS = 64;
    /**
     * Cap on teleportDestinationCodes, checked by addTeleportDestination and when reading saved
     * codes.
     */
    public static final int MAX_TELEPORT_DESTINATIONS = 32;
    private static final int MAX_TELEPORT_DESTINATION_LABEL_LENGTH = 180;
    /**
     * Bounds used by normalizeRadius, which also forces odd values, so usable radii run 3, 5, 7 up
     * to 303.
     */
    public static final int MIN_RADIUS = 3;
    public static final int MAX_RADIUS = 303;
    public static final int GLYPH_RENDER_MARGIN = 128;
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Pattern point arrays replaced wholesale by loadPatterns. Being volatile, a reader on another
     * thread sees the newly assigned array reference, and each starts as an empty array rather
     * than null.
     */
    public static volatile double[][] FOG_POINTS = new double[0][];
    public static volatile double[][] INVERTED_POINTS = new double[0][];
    public static volatile double[][] FORCEFIELD_POINTS = new double[0][];
    public static volatile double[][] NORMAL_POINTS = new double[0][];
    /**
     * Current type. It defaults to BLANK and is switched by completeTransformation,
     * recoverPendingTransformation, configureStructureTrap and breakTransformation; m_142466_
     * falls back to BLANK for ids the registry lacks.
     */
    private ResourceLocation centerTypeId = MagicCenterTypeRegistry.BLANK;
    /**
     * Keeps an id that was not registered at load or pending-recovery time, so it is written back
     * under UnknownRecoveryType instead of being lost.
     */
    private ResourceLocation unknownRecoveryType;
    /**
     * Starts at 5. The constructor and migrateLegacyRadius may replace it from the block state's
     * RADIUS property.
     */
    private int radius = 5;
    /**
     * Energy in spirit-stone units: consumeTeleportEnergy adds CenterFuelController.fuelValue per
     * extracted item, and dropContents returns each remaining unit as one spirit stone.
     */
    private long energy;
    /**
     * Carry-over for per-tick fuel accounting, read and written through the getter and setter. It
     * is zeroed when the type changes through transformation, breaking or trap setup.
     */
    private long fuelCostRemainder;
    /**
     * Forcefield hit-point pool, topped up one fuel item at a time in absorbBarrierDamage and
     * zeroed on collapse or break.
     */
    private float barrierHealth;
    private boolean enabled = true;
    private boolean active;
    private boolean particlesEnabled = true;
    private int glyphColor = 0xFFFFFF;
    private UUID ownerUuid;
    /**
     * Identity behind this center's teleport code via TeleportCodeRegistry.codeFor. It is replaced
     * from the tag's CenterId on load and regenerated by markTemporary so a temporary copy gets a
     * code of its own.
     */
    private UUID centerId = UUID.randomUUID();
    /**
     * Older direct-link fields. resolveTeleportTarget falls back to them only when the registry
     * cannot resolve the selected code and that code equals codeFor(teleportLinkedCenterId).
     */
    private ResourceLocation teleportLinkedDimension;
    private BlockPos teleportLinkedPos;
    private UUID teleportLinkedCenterId;
    /**
     * Saved with the link. On load, a link whose source is absent or equals this centerId seeds an
     * empty destination list.
     */
    private UUID teleportSourceCenterId;
    /**
     * Normalized codes in insertion order; the add and load paths keep out duplicates and this
     * center's own code.
     */
    private final List<String> teleportDestinationCodes = new ArrayList<>();
    /**
     * Empty means nothing is selected; otherwise hasTeleportLink also requires the code to still
     * be in teleportDestinationCodes.
     */
    private String selectedTeleportDestinationCode = "";
    /**
     * Channelling player or null. clearTeleportChannel resets all five channel fields together and
     * is called whenever the destination list or selection changes.
     */
    private UUID teleportChannelPlayer;
    private long teleportChannelStartTime = -1L;
    private int teleportChannelDurationTicks;
    private float teleportChannelStartHealth;
    private int teleportChannelObservedHurtTime;
    /**
     * Controller UUID to last known name. The name is swapped for the UUID text when another entry
     * already shows that name ignoring case, keeping labels distinct.
     */
    private final Map<UUID, String> controllerPlayers = new HashMap<>();
    /**
     * Blacklist by UUID, checked first by isPlayerExcluded.
     */
    private final Set<UUID> excludedPlayers = new HashSet<>();
    /**
     * Name-only blacklist entries from older saves. isPlayerExcluded moves a matching entry to
     * excludedPlayers the first time that player is checked.
     */
    private final Set<String> legacyExcludedNames = new HashSet<>();
    /**
     * Authorized players found inside the horizontal radius on the previous tick; compared against
     * the current set to detect new arrivals.
     */
    private final Set<UUID> authorizedPlayersInside = new HashSet<>();
    /**
     * Whether authorizedPlayersInside was non-empty, and the game time of the latest new arrival;
     * both go to clients in m_5995_.
     */
    private boolean authorizedPlayerInside;
    private long authorizedEntryGameTime = -1L;
    /**
     * Mob filters read by isAffectedByCircle; their setters mark the entity changed without the
     * client block update.
     */
    private boolean allowHostileMobs = true;
    private boolean allowPassiveMobs = true;
    private String customName = "";
    /**
     * Circle counts for a blank center; passiveCacheDirty and lastPassiveScan decide when
     * refreshPassiveCircleCacheIfNeeded rescans.
     */
    private CircleCounts passiveCircleCounts = CircleCounts.ZERO;
    private boolean passiveCacheDirty = true;
    private long lastPassiveScan = Long.MIN_VALUE;
    /**
     * Set between the start and end of a transformation. If it is still present in a saved entity,
     * recoverPendingTransformation finishes it on the next server tick.
     */
    private PendingTransformation pendingTransformation;
    /**
     * Snapshot of the circles a transformation consumed, so breakTransformation can put them back.
     */
    private List<ConsumedCircle> transformationCircles = List.of();
    /**
     * Not saved, so it is false after every load and migrateLegacyRadius runs once per loaded
     * instance.
     */
    private boolean legacyRadiusMigrated;
    private int legacyComboMigrationVersion;
    /**
     * Temporary centers expire at temporaryExpiresAt, skip fuel pulling, are active whenever
     * enabled, and clear their contents instead of dropping them.
     */
    private boolean temporary;
    private long temporaryExpiresAt = -1L;
    /**
     * A structure trap is active only while some living, non-spectator player is within
     * isInsideRadius, and it clears its contents instead of dropping them.
     */
    private boolean structureTrap;
    /**
     * Set just before removal so dropContents clears instead of dropping. suppressOctagonDrop
     * spares only the flag grid from dropping.
     */
    private boolean suppressContentsDrop;
    private boolean suppressOctagonDrop;

    /**
     * One fuel slot that accepts only items ModItems.isSpiritStone recognises; every content
     * change marks the entity changed and sends a block update.
     */
    private final ItemStackHandler fuelSlot = new ItemStackHandler(1) {
        @Override
        protected void onContentsChanged(int slot) {
            setChangedAndSync();
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return ModItems.isSpiritStone(stack.m_41720_());
        }
    };

    /**
     * One-item slot that accepts a stack only while the center is REFORGE_BLADE and the stack
     * passes m_41763_. The type is checked at insertion, so an item already inside stays if the
     * type later changes.
     */
    private final ItemStackHandler reforgeWeaponSlot = new ItemStackHandler(1) {
        @Override
        protected void onContentsChanged(int slot) {
            setChangedAndSync();
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return MagicCenterTypeRegistry.REFORGE_BLADE.equals(centerTypeId)
                    && stack.m_41763_();
        }

        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }
    };

    /**
     * 24 slots for formation flags. The count helpers sum stack sizes across all slots, so one
     * stack of three flags counts as three.
     */
    private final ItemStackHandler octagonGrid = new ItemStackHandler(24) {
        @Override
        protected void onContentsChanged(int slot) {
            setChangedAndSync();
        }
    };

    /**
     * When the block state carries RADIUS its value is normalized into radius; otherwise the
     * default of 5 stays until load or migration.
     */
    public MagicCenterBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.MAGIC_CENTER_BE.get(), pos, blockState);
        if (blockState.m_61138_(MagicCenterBlock.RADIUS)) {
            this.radius = normalizeRadius(blockState.m_61143_(MagicCenterBlock.RADIUS));
        }
    }

    /**
     * Reloads all four pattern arrays from the mod's JSON resources, publishing each through its
     * volatile field.
     */
    public static void loadPatterns(ResourceManager manager) {
        FOG_POINTS = MagicPatternLoader.load(manager, new ResourceLocation("immortal_cultivation_mod", "pattern/fog.json"));
        INVERTED_POINTS = MagicPatternLoader.load(manager, new ResourceLocation("immortal_cultivation_mod", "pattern/inverted.json"));
        FORCEFIELD_POINTS = MagicPatternLoader.load(manager, new ResourceLocation("immortal_cultivation_mod", "pattern/forcefield.json"));
        NORMAL_POINTS = MagicPatternLoader.load(manager, new ResourceLocation("immortal_cultivation_mod", "pattern/normal.json"));
    }

    public static void spawnParticles(Level level, BlockPos pos, BlockState state, MagicCenterBlockEntity blockEntity, double[][] pointsInput, Vector3f dustVector) {
    }

    /**
     * Server-side per-tick driver. Order matters: expiry ends the tick before anything else, and
     * pending transformations and migrations are settled before the type is read. Presence is
     * refreshed before the type's behavior sees the context.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, MagicCenterBlockEntity center) {
        // Client-side instances return at once; everything below relies on a ServerLevel.
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        // An expired temporary center removes itself without drops and skips the rest of the tick.
        if (center.temporary && serverLevel.m_46467_() >= center.temporaryExpiresAt) {
            center.removeWithoutDrops();
            return;
        }

        // getCenterType is read after these steps so a recovered or migrated type is the one used
        // this tick.
        center.recoverPendingTransformation();
        center.migrateLegacyRadius(state);
        center.migrateLegacyComboIfNeeded(serverLevel);
        center.updateAuthorizedPlayerPresence(serverLevel);
        MagicCenterType type = center.getCenterType();
        CenterContext context = new CenterContext(serverLevel, pos, state, center);

        // Every 20 game ticks a non-temporary center pulls fuel from neighbouring inventories.
        if (!center.temporary && serverLevel.m_46467_() % 20L == 0L) {
            CenterFuelController.pullFromAdjacentInventories(context);
        }

        // Only blank centers keep circle counts. The refresh is unforced, so it is rate-limited by
        // CACHE_VALIDATION_TICKS unless the cache was invalidated.
        if (MagicCenterTypeRegistry.BLANK.equals(type.id())) {
            center.refreshPassiveCircleCacheIfNeeded(false);
        }
        // Negative costs from a behavior are treated as 0 before the flag multipliers run.
        int baseCostPerMinute = Math.max(0, type.behavior().getFuelCostPerMinute(context));
        int costPerMinute = center.applyFormationFlagFuelMultiplier(baseCostPerMinute);
        // Kept so a change in active state triggers a full sync at the end of the tick.
        boolean wasActive = center.active;
        boolean teleportCenter = MagicCenterTypeRegistry.TELEPORT.equals(type.id());
        // Teleport centers re-register every 20 ticks so the registry keeps pointing at their
        // current position.
        if (teleportCenter && serverLevel.m_46467_() % 20L == 0L) {
            TeleportCodeRegistry.register(center);
        }
        boolean teleportChannelPending = teleportCenter && center.hasTeleportChannel();
        // A temporary teleport center with a selected destination runs its behavior even while
        // inactive.
        boolean automaticTemporaryTeleport = teleportCenter && center.temporary && center.hasTeleportLink();
        // Non-trap centers are always ready here; traps need a living, non-spectator player within
        // the spherical radius.
        boolean proximityReady = !center.structureTrap || center.hasPlayerInsideRadius(serverLevel);
        // Teleport centers need enabled, fuel present and a player inside, and spend no fuel here.
        // Temporary centers need only enabled, and the rest pay through consumeActiveTick. The &&
        // short-circuits, so a trap with nobody nearby spends no fuel.
        center.active = proximityReady && (teleportCenter
                ? center.enabled && center.hasFuel() && center.hasPlayerInsideRadius(serverLevel)
                : center.temporary ? center.enabled : CenterFuelController.consumeActiveTick(context, costPerMinute));

        // The behavior also ticks while a teleport channel is pending or an automatic temporary
        // teleport is set, so those can proceed even when active is false.
        if (center.active || teleportChannelPending || automaticTemporaryTeleport) {
            type.behavior().serverTick(context);
        }
        // Every center is tracked each tick, active or not.
        CenterEffectSupport.track(center);

        // A state change gets a full sync; otherwise the entity is only marked changed once every
        // 20 ticks.
        if (wasActive != center.active) {
            center.setChangedAndSync();
        } else if (serverLevel.m_46467_() % 20L == 0L) {
            center.m_6596_();
        }
    }

    /**
     * Presence uses a vertical cylinder: horizontal distance from the block's centre within
     * radius, and not below the center's block height. Example with radius 5: a player 3 east and
     * 4 north (9 + 16 = 25) counts; one at 4 and 4 (32) does not.
     */
    private void updateAuthorizedPlayerPresence(ServerLevel level) {
        Set<UUID> current = new HashSet<>();
        Vec3 center = centerPoint();
        double radiusSq = radius * radius;
        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_6084_() || player.m_20186_() < f_58858_.m_123342_()
                    || !CenterTargetPolicy.isAuthorizedPlayer(this, player)) {
                continue;
            }
            double dx = player.m_20185_() - center.f_82479_;
            double dz = player.m_20189_() - center.f_82481_;
            if (dx * dx + dz * dz <= radiusSq) {
                current.add(player.m_20148_());
            }
        }
        // entered is true when someone absent last tick appears, so the entry time updates on each
        // new arrival even if others stayed. insideChanged catches the empty/non-empty flips,
        // including everyone leaving.
        boolean entered = current.stream().anyMatch(id -> !authorizedPlayersInside.contains(id));
        boolean insideChanged = !current.isEmpty() != authorizedPlayerInside;
        // The set is replaced wholesale, so a player who leaves and returns counts as entering
        // again.
        authorizedPlayersInside.clear();
        authorizedPlayersInside.addAll(current);
        authorizedPlayerInside = !current.isEmpty();
        if (entered) {
            authorizedEntryGameTime = level.m_46467_();
        }
        if (entered || insideChanged) {
            setChangedAndSync();
        }
    }

    /**
     * True if any living non-spectator player is inside the spherical radius; unlike presence
     * tracking it ignores authorization and height.
     */
    private boolean hasPlayerInsideRadius(ServerLevel level) {
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_6084_() && !player.m_5833_() && isInsideRadius(player)) {
                return true;
            }
        }
        return false;
    }

    /**
     * If the radius is still the default 5 and the state carries RADIUS, the state's value wins;
     * any other value is kept. The passive cache is invalidated because the scan area may have
     * changed.
     */
    private void migrateLegacyRadius(BlockState state) {
        if (legacyRadiusMigrated) {
            return;
        }
        legacyRadiusMigrated = true;
        if (state.m_61138_(MagicCenterBlock.RADIUS) && radius == 5) {
            radius = normalizeRadius(state.m_61143_(MagicCenterBlock.RADIUS));
        }
        passiveCacheDirty = true;
        m_6596_();
    }

    /**
     * One-time conversion of an old combo structure into a typed center, for blank centers only.
     * If any chunk in the radius square is unloaded it returns before marking the migration done,
     * so later ticks retry.
     */
    private void migrateLegacyComboIfNeeded(ServerLevel level) {
        if (legacyComboMigrationVersion >= LEGACY_COMBO_MIGRATION_VERSION || !isBlank()) {
            return;
        }

        // Chunk span of the square radius. Example: x = 20 with radius 5 gives floorDiv(15, 16) =
        // 0 to floorDiv(25, 16) = 1; x = -3 gives floorDiv(-8, 16) = -1 to 0.
        int minChunkX = Math.floorDiv(f_58858_.m_123341_() - radius, 16);
        int maxChunkX = Math.floorDiv(f_58858_.m_123341_() + radius, 16);
        int minChunkZ = Math.floorDiv(f_58858_.m_123343_() - radius, 16);
        int maxChunkZ = Math.floorDiv(f_58858_.m_123343_() + radius, 16);
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                if (!level.m_7232_(chunkX, chunkZ)) {
                    return;
                }
            }
        }

        // Keeps combo block entities within 3 blocks of height whose block is still COMBO_BLOCK
        // and whose full circle pattern is present.
        List<LegacyComboMatch> matches = new ArrayList<>();
        for (BlockEntity blockEntity : getLoadedBlockEntitiesNear(level, f_58858_, radius)) {
            if (!(blockEntity instanceof ComboBlockEntity)
                    || Math.abs(blockEntity.m_58899_().m_123342_() - f_58858_.m_123342_()) > 3) {
                continue;
            }
            BlockPos comboPos = blockEntity.m_58899_();
            BlockState comboState = blockEntity.m_58900_();
            if (!comboState.m_60713_(ModBlocks.COMBO_BLOCK.get())) {
                continue;
            }
            LegacyComboMatch match = findLegacyComboMatch(level, comboPos,
                    comboState.m_61143_(ComboBlock.COMBO_TYPE));
            if (match != null) {
                matches.add(match);
            }
        }

        // Marked done before acting, so zero or several matches are not rescanned every tick.
        legacyComboMigrationVersion = LEGACY_COMBO_MIGRATION_VERSION;
        // Several matches are left alone and logged, since the center can take only one type.
        if (matches.size() > 1) {
            LOGGER.warn("Magic Center at {} has {} old combo structures; leaving it blank for manual repair", f_58858_, matches.size());
            m_6596_();
            return;
        }
        if (matches.isEmpty()) {
            m_6596_();
            return;
        }

        // With exactly one match, the pending transformation is recorded first, then the combo and
        // its circles are cleared, then the change is completed. The pending state is saved with
        // the entity, so recoverPendingTransformation can finish an interrupted change.
        LegacyComboMatch match = GameApi.getFirst(matches);
        beginPendingTransformation(match.outputType(), match.circlePositions());
        // Positions are cleared only if they still hold a circle block, so anything else placed
        // there is left.
        level.m_7731_(match.comboPos(), Blocks.f_50016_.m_49966_(), 3);
        for (BlockPos circlePos : match.circlePositions()) {
            if (level.m_8055_(circlePos).m_60713_(ModBlocks.MAGIC_CIRCLE_BLOCK.get())) {
                level.m_7731_(circlePos, Blocks.f_50016_.m_49966_(), 3);
            }
        }
        completeTransformation(match.outputType());
        LOGGER.info("Migrated old {} combo at {} into Magic Center at {}", match.outputType(), match.comboPos(), f_58858_);
    }

    /**
     * Tries the pattern in four quarter-turn rotations around the combo block. Each entry must
     * find a circle of its type at the rotated offset one below, level with or one above the
     * combo. The first complete rotation wins, and the method returns null if none completes.
     */
    private static LegacyComboMatch findLegacyComboMatch(ServerLevel level, BlockPos comboPos, ComboType comboType) {
        ComboBlockEntity.PatternEntry[] pattern = ComboBlockEntity.getPattern(comboType);
        for (int rotation = 0; rotation < 4; rotation++) {
            List<BlockPos> circlePositions = new ArrayList<>();
            boolean complete = true;
            for (ComboBlockEntity.PatternEntry entry : pattern) {
                // Rotations map (dx, dz) to (-dz, dx), (-dx, -dz) and (dz, -dx). Example: entry
                // (2, 1) becomes (-1, 2), (-2, -1) and (1, -2).
                int dx = switch (rotation) {
                    case 1 -> -entry.dz();
                    case 2 -> -entry.dx();
                    case 3 -> entry.dz();
                    default -> entry.dx();
                };
                int dz = switch (rotation) {
                    case 1 -> entry.dx();
                    case 2 -> -entry.dz();
                    case 3 -> -entry.dx();
                    default -> entry.dz();
                };
                BlockPos found = null;
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos candidate = comboPos.m_7918_(dx, dy, dz);
                    BlockState state = level.m_8055_(candidate);
                    if (state.m_60713_(ModBlocks.MAGIC_CIRCLE_BLOCK.get())
                            && state.m_61143_(MagicCircleBlock.CIRCLE_TYPE) == entry.type()) {
                        found = candidate.m_7949_();
                        break;
                    }
                }
                if (found == null) {
                    complete = false;
                    break;
                }
                circlePositions.add(found);
            }
            if (!complete) {
                continue;
            }
            // This switch has no default, so FOG, INVERTED and FORCEFIELD are every ComboType
            // value.
            ResourceLocation outputType = switch (comboType) {
                case FOG -> MagicCenterTypeRegistry.FOG;
                case INVERTED -> MagicCenterTypeRegistry.INVERTED;
                case FORCEFIELD -> MagicCenterTypeRegistry.FORCEFIELD;
            };
            return new LegacyComboMatch(comboPos.m_7949_(), outputType, List.copyOf(circlePositions));
        }
        return null;
    }

    /**
     * Server side only. An output type that is no longer registered moves into unknownRecoveryType
     * and the pending state is dropped, leaving the current type as it was.
     */
    private void recoverPendingTransformation() {
        if (pendingTransformation == null || f_58857_ == null || f_58857_.f_46443_) {
            return;
        }
        if (!MagicCenterTypeRegistry.contains(pendingTransformation.outputType())) {
            unknownRecoveryType = pendingTransformation.outputType();
            pendingTransformation = null;
            setChangedAndSync();
            return;
        }
        // The snapshot is taken before removal so breakTransformation can restore the circles; an
        // existing snapshot is kept.
        if (transformationCircles.isEmpty()) {
            transformationCircles = snapshotCircles(pendingTransformation.consumedPositions());
        }
        // Clears remaining circle blocks at the consumed positions, then applies the same resets
        // as completeTransformation.
        for (BlockPos position : pendingTransformation.consumedPositions()) {
            if (f_58857_.m_8055_(position).m_60713_(ModBlocks.MAGIC_CIRCLE_BLOCK.get())) {
                f_58857_.m_7731_(position, Blocks.f_50016_.m_49966_(), 3);
            }
        }
        centerTypeId = pendingTransformation.outputType();
        pendingTransformation = null;
        fuelCostRemainder = 0L;
        passiveCircleCounts = CircleCounts.ZERO;
        passiveCacheDirty = true;
        setChangedAndSync();
    }

    /**
     * First half of a transformation: it snapshots the circles and stores the output with copied
     * positions. As migrateLegacyComboIfNeeded shows, the circles are then removed and
     * completeTransformation is called.
     */
    public void beginPendingTransformation(ResourceLocation outputType, List<BlockPos> consumedPositions) {
        transformationCircles = snapshotCircles(consumedPositions);
        pendingTransformation = new PendingTransformation(outputType, consumedPositions.stream().map(BlockPos::m_7949_).toList());
        setChangedAndSync();
    }

    /**
     * Unknown or BLANK targets are ignored and pendingTransformation is left for recovery;
     * otherwise the type switches and type-dependent state is reset.
     */
    public void completeTransformation(ResourceLocation outputType) {
        if (!MagicCenterTypeRegistry.contains(outputType) || MagicCenterTypeRegistry.BLANK.equals(outputType)) {
            return;
        }
        centerTypeId = outputType;
        pendingTransformation = null;
        fuelCostRemainder = 0L;
        passiveCircleCounts = CircleCounts.ZERO;
        passiveCacheDirty = true;
        setChangedAndSync();
    }

    /**
     * Records only positions that still hold a circle block, each with its circle type; a missing
     * level gives an empty list.
     */
    private List<ConsumedCircle> snapshotCircles(List<BlockPos> positions) {
        if (f_58857_ == null || positions.isEmpty()) {
            return List.of();
        }
        List<ConsumedCircle> snapshots = new ArrayList<>();
        for (BlockPos position : positions) {
            BlockState state = f_58857_.m_8055_(position);
            if (state.m_60713_(ModBlocks.MAGIC_CIRCLE_BLOCK.get())) {
                snapshots.add(new ConsumedCircle(position.m_7949_(), state.m_61143_(MagicCircleBlock.CIRCLE_TYPE)));
            }
        }
        return List.copyOf(snapshots);
    }

    /**
     * Returns a typed center to BLANK, or returns false if it is already blank. Teleport centers
     * first detach from their partners and the code registry. About a quarter of the consumed
     * circles, at least one, are destroyed at random and the rest are restored.
     */
    public boolean breakTransformation(ServerLevel level) {
        if (isBlank()) {
            return false;
        }
        if (MagicCenterTypeRegistry.TELEPORT.equals(centerTypeId)) {
            unlinkTeleportPair();
            TeleportCodeRegistry.unregister(this);
        }

        // Without a snapshot, the circles come from the first ritual definition whose output
        // matches this type.
        List<ConsumedCircle> circles = transformationCircles.isEmpty()
                ? recoverCanonicalPattern()
                : transformationCircles;
        // Example: 9 circles give round(2.25) = 2 destroyed, and 1 circle gives round(0.25) = 0,
        // raised to 1. With no circles the count is 0 and the loop below does not run.
        int affectedCount = circles.isEmpty() ? 0 : Math.max(1, Math.round(circles.size() * 0.25F));
        Set<Integer> affectedIndices = new HashSet<>();
        // Draws random indices until enough distinct ones exist; affectedCount never exceeds
        // circles.size(), so the loop finishes.
        while (affectedIndices.size() < affectedCount) {
            affectedIndices.add(level.f_46441_.m_188503_(circles.size()));
        }

        // Type and caches are reset before any circle is touched.
        centerTypeId = MagicCenterTypeRegistry.BLANK;
        pendingTransformation = null;
        transformationCircles = List.of();
        fuelCostRemainder = 0L;
        active = false;
        barrierHealth = 0F;
        passiveCircleCounts = CircleCounts.ZERO;
        passiveCacheDirty = true;
        lastPassiveScan = Long.MIN_VALUE;

        for (int index = 0; index < circles.size(); index++) {
            ConsumedCircle consumed = circles.get(index);
            BlockState restored = ModBlocks.MAGIC_CIRCLE_BLOCK.get().m_49966_()
                    .m_61124_(MagicCircleBlock.CIRCLE_TYPE, consumed.type());
            BlockState current = level.m_8055_(consumed.pos());
            // A circle also counts as destroyed when the block now at its position fails m_60795_.
            // Such positions are not overwritten, and are cleared only if they hold a circle
            // block.
            boolean destroyed = affectedIndices.contains(index) || !current.m_60795_();
            if (!destroyed) {
                level.m_7731_(consumed.pos(), restored, 3);
                level.m_8767_(ParticleTypes.f_123809_, consumed.pos().m_123341_() + 0.5D, consumed.pos().m_123342_() + 0.2D,
                        consumed.pos().m_123343_() + 0.5D, 8, 0.18D, 0.08D, 0.18D, 0.02D);
            } else {
                if (current.m_60713_(ModBlocks.MAGIC_CIRCLE_BLOCK.get())) {
                    level.m_7731_(consumed.pos(), Blocks.f_50016_.m_49966_(), 3);
                }
                level.m_8767_(ParticleTypes.f_123809_, consumed.pos().m_123341_() + 0.5D, consumed.pos().m_123342_() + 0.15D,
                        consumed.pos().m_123343_() + 0.5D, 20, 0.32D, 0.12D, 0.32D, 0.04D);
                level.m_8767_(ParticleTypes.f_123762_, consumed.pos().m_123341_() + 0.5D, consumed.pos().m_123342_() + 0.18D,
                        consumed.pos().m_123343_() + 0.5D, 8, 0.22D, 0.08D, 0.22D, 0.015D);
            }
        }
        // Plays the break sound and a burst at the center, then fully syncs.
        level.m_5594_(null, f_58858_, SoundEvents.f_11983_, SoundSource.BLOCKS, 1.2F, 0.65F);
        level.m_8767_(ParticleTypes.f_123759_, f_58858_.m_123341_() + 0.5D, f_58858_.m_123342_() + 0.35D,
                f_58858_.m_123343_() + 0.5D, 28, 0.55D, 0.25D, 0.55D, 0.04D);
        setChangedAndSync();
        level.m_7726_().m_8450_(f_58858_);
        return true;
    }

    /**
     * Places each requirement of the first matching definition at the center position plus its
     * offset, reading circle_type from its properties.
     */
    private List<ConsumedCircle> recoverCanonicalPattern() {
        for (CenterRitualDefinition definition : CenterRitualManager.INSTANCE.definitions()) {
            if (!definition.output().equals(centerTypeId)) {
                continue;
            }
            List<ConsumedCircle> recovered = new ArrayList<>();
            for (CenterRitualDefinition.Requirement requirement : definition.pattern()) {
                CircleType type = parseCircleType(requirement.properties().get("circle_type"));
                recovered.add(new ConsumedCircle(f_58858_.m_121955_(requirement.offset()).m_7949_(), type));
            }
            return List.copyOf(recovered);
        }
        return List.of();
    }

    /**
     * Maps a saved name to a CircleType via m_7912_; any unmatched name, including null, becomes
     * ATTACK.
     */
    private static CircleType parseCircleType(String name) {
        for (CircleType type : CircleType.values()) {
            if (type.m_7912_().equals(name)) {
                return type;
            }
        }
        return CircleType.ATTACK;
    }

    /**
     * Unregistered ids resolve to the blank type through getOrBlank.
     */
    public MagicCenterType getCenterType() {
        return MagicCenterTypeRegistry.getOrBlank(centerTypeId);
    }

    public ResourceLocation getCenterTypeId() {
        return centerTypeId;
    }

    /**
     * Turns this center into a preset trap of a registered, non-blank type. It wipes ownership,
     * access lists, energy and pending work, and installs an infinite spirit stone as fuel. It
     * then places one amplifier flag in each of the first flagCount grid slots.
     */
    public void configureStructureTrap(ResourceLocation typeId, int configuredRadius, int flagCount) {
        if (!MagicCenterTypeRegistry.contains(typeId) || MagicCenterTypeRegistry.BLANK.equals(typeId)) {
            return;
        }
        centerTypeId = typeId;
        unknownRecoveryType = null;
        radius = normalizeRadius(configuredRadius);
        energy = 0L;
        fuelCostRemainder = 0L;
        enabled = true;
        active = false;
        structureTrap = true;
        ownerUuid = null;
        controllerPlayers.clear();
        excludedPlayers.clear();
        legacyExcludedNames.clear();
        pendingTransformation = null;
        transformationCircles = List.of();
        passiveCircleCounts = CircleCounts.ZERO;
        passiveCacheDirty = true;
        fuelSlot.setStackInSlot(0, new ItemStack(ModItems.INFINITE_SPIRIT_STONE.get()));
        clearOctagonGrid();
        // flagCount is clamped to 0..24; example: 30 installs 24 flags and -2 installs none.
        int installedFlags = Math.max(0, Math.min(octagonGrid.getSlots(), flagCount));
        for (int slot = 0; slot < installedFlags; slot++) {
            octagonGrid.setStackInSlot(slot, new ItemStack(ModItems.AMPLIFIER_FLAG.get()));
        }
        setChangedAndSync();
    }

    public boolean isStructureTrap() {
        return structureTrap;
    }

    public UUID getCenterId() {
        return centerId;
    }

    public String getTeleportCode() {
        return TeleportCodeRegistry.codeFor(centerId);
    }

    /**
     * A link requires the selected code to be non-empty and still present in the destination list.
     */
    public boolean hasTeleportLink() {
        return !selectedTeleportDestinationCode.isEmpty()
                && teleportDestinationCodes.contains(selectedTeleportDestinationCode);
    }

    public boolean canTeleportOut() {
        return hasTeleportLink();
    }

    /**
     * Returns 0 when linked and -1 otherwise; cycleTeleportLinkMode changes nothing.
     */
    public int getTeleportLinkMode() {
        return hasTeleportLink() ? 0 : -1;
    }

    /**
     * Returns "-" when unlinked, a formatted registry label when the code resolves on the server,
     * and otherwise the raw code.
     */
    public String getTeleportDestinationLabel() {
        if (!hasTeleportLink()) {
            return "-";
        }
        if (f_58857_ instanceof ServerLevel serverLevel) {
            TeleportCodeRegistry.TargetRef ref = TeleportCodeRegistry.lookup(
                    serverLevel.m_7654_(), selectedTeleportDestinationCode);
            if (ref != null) {
                return destinationLabel(ref);
            }
        }
        return selectedTeleportDestinationCode;
    }

    public String getSelectedTeleportDestinationCode() {
        return selectedTeleportDestinationCode;
    }

    public List<String> getTeleportDestinationCodes() {
        return List.copyOf(teleportDestinationCodes);
    }

    /**
     * Check order: client side, a non-teleport type or a temporary center gives NOT_FOUND; an
     * empty normalized code gives INVALID_CODE; the own code gives SELF. A listed code is just
     * selected, and a full list gives FULL. Finally the code must resolve to another non-temporary
     * center.
     */
    public TeleportLinkResult addTeleportDestination(String rawCode) {
        if (!(f_58857_ instanceof ServerLevel serverLevel)
                || !MagicCenterTypeRegistry.TELEPORT.equals(centerTypeId) || temporary) {
            return TeleportLinkResult.NOT_FOUND;
        }
        String code = TeleportCodeRegistry.normalize(rawCode);
        if (code.isEmpty()) return TeleportLinkResult.INVALID_CODE;
        if (code.equals(getTeleportCode())) return TeleportLinkResult.SELF;
        // Re-adding a known code only changes the selection and resets any channel.
        if (teleportDestinationCodes.contains(code)) {
            selectedTeleportDestinationCode = code;
            clearTeleportChannel();
            setChangedAndSync();
            return TeleportLinkResult.ALREADY_LINKED;
        }
        // Checked after the duplicate test, so a full list can still reselect a listed code.
        if (teleportDestinationCodes.size() >= MAX_TELEPORT_DESTINATIONS) {
            return TeleportLinkResult.FULL;
        }

        TeleportCodeRegistry.ResolvedTarget target = TeleportCodeRegistry.resolve(
                serverLevel.m_7654_(), code);
        if (target == null || target.center() == this || target.center().isTemporary()) {
            return TeleportLinkResult.NOT_FOUND;
        }

        teleportDestinationCodes.add(code);
        selectedTeleportDestinationCode = code;
        clearTeleportChannel();
        setChangedAndSync();
        return TeleportLinkResult.ADDED;
    }

    /**
     * Reselecting the current code changes nothing and still returns true; unknown or empty codes
     * return false.
     */
    public boolean selectTeleportDestination(String rawCode) {
        String code = TeleportCodeRegistry.normalize(rawCode);
        if (code.isEmpty() || !teleportDestinationCodes.contains(code)) return false;
        if (!code.equals(selectedTeleportDestinationCode)) {
            selectedTeleportDestinationCode = code;
            clearTeleportChannel();
            setChangedAndSync();
        }
        return true;
    }

    /**
     * If the removed code belonged to the old direct link, that link is dropped as well so
     * resolveTeleportTarget cannot fall back to it. A removed selection moves to the first
     * remaining code, or to empty.
     */
    public boolean removeTeleportDestination(String rawCode) {
        String code = TeleportCodeRegistry.normalize(rawCode);
        if (code.isEmpty() || !teleportDestinationCodes.remove(code)) return false;

        if (teleportLinkedCenterId != null
                && code.equals(TeleportCodeRegistry.codeFor(teleportLinkedCenterId))) {
            clearLegacyTeleportLink();
        }
        if (code.equals(selectedTeleportDestinationCode)) {
            selectedTeleportDestinationCode = teleportDestinationCodes.isEmpty()
                    ? "" : GameApi.getFirst(teleportDestinationCodes);
        }
        clearTeleportChannel();
        setChangedAndSync();
        return true;
    }

    /**
     * Registers this center first, then builds menu rows. An unresolved code becomes an
     * unavailable row labelled with the code and costing 0 energy; every row has a qi cost of 100.
     */
    public List<TeleportDestinationInfo> getTeleportDestinationInfo() {
        if (!(f_58857_ instanceof ServerLevel serverLevel)
                || !MagicCenterTypeRegistry.TELEPORT.equals(centerTypeId)) {
            return List.of();
        }

        TeleportCodeRegistry.register(this);
        List<TeleportDestinationInfo> destinations = new ArrayList<>();
        for (String code : teleportDestinationCodes) {
            TeleportCodeRegistry.TargetRef ref = TeleportCodeRegistry.lookup(
                    serverLevel.m_7654_(), code);
            if (ref == null) {
                destinations.add(new TeleportDestinationInfo(code, code, 100, 0L, false));
                continue;
            }
            destinations.add(new TeleportDestinationInfo(
                    code,
                    destinationLabel(ref),
                    100,
                    TeleportCenterBehavior.energyCostPerEntity(this, ref.pos()),
                    true));
        }
        return List.copyOf(destinations);
    }

    /**
     * Uses the registry label, or the dimension id when the label is blank, followed by dimension
     * and coordinates. Anything over 180 characters is cut to 177 plus "...", giving exactly 180.
     */
    private static String destinationLabel(TeleportCodeRegistry.TargetRef ref) {
        String name = ref.label() == null || ref.label().isBlank()
                ? ref.dimension().toString() : ref.label();
        String label = name + " · " + ref.dimension() + " @ "
                + ref.pos().m_123341_() + ", " + ref.pos().m_123342_() + ", " + ref.pos().m_123343_();
        if (label.length() <= MAX_TELEPORT_DESTINATION_LABEL_LENGTH) {
            return label;
        }
        return label.substring(0, MAX_TELEPORT_DESTINATION_LABEL_LENGTH - 3) + "...";
    }

    /**
     * Links two teleport centers to each other exclusively. Both are registered, lose every
     * previous destination, and get the other's code as their only, selected entry.
     */
    public void linkTeleportPair(MagicCenterBlockEntity other) {
        if (other == null || other == this || f_58857_ == null || other.f_58857_ == null
                || !MagicCenterTypeRegistry.TELEPORT.equals(centerTypeId)
                || !MagicCenterTypeRegistry.TELEPORT.equals(other.centerTypeId)) {
            return;
        }
        TeleportCodeRegistry.register(this);
        TeleportCodeRegistry.register(other);
        clearTeleportLinkLocal();
        other.clearTeleportLinkLocal();
        teleportDestinationCodes.add(other.getTeleportCode());
        selectedTeleportDestinationCode = other.getTeleportCode();
        other.teleportDestinationCodes.add(getTeleportCode());
        other.selectedTeleportDestinationCode = getTeleportCode();
        clearTeleportChannel();
        other.clearTeleportChannel();
        setChangedAndSync();
        other.setChangedAndSync();
    }

    public void cycleTeleportLinkMode() {
        // 空操作。
    }

    /**
     * Prefers the registry. The fallback uses the saved dimension and position, calls m_46745_
     * there, then accepts only a teleport center carrying the saved id and registers it.
     */
    public ResolvedTeleportTarget resolveTeleportTarget() {
        if (!(f_58857_ instanceof ServerLevel serverLevel) || !hasTeleportLink()) {
            return null;
        }
        TeleportCodeRegistry.ResolvedTarget resolved = TeleportCodeRegistry.resolve(
                serverLevel.m_7654_(), selectedTeleportDestinationCode);
        if (resolved != null && resolved.center() != this) {
            return new ResolvedTeleportTarget(resolved.level(), resolved.center());
        }

        // 注册表中找不到时回退到旧版保存的直接链接。
        if (teleportLinkedDimension == null || teleportLinkedPos == null || teleportLinkedCenterId == null
                || !selectedTeleportDestinationCode.equals(TeleportCodeRegistry.codeFor(teleportLinkedCenterId))) {
            return null;
        }
        ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, teleportLinkedDimension);
        ServerLevel targetLevel = serverLevel.m_7654_().m_129880_(key);
        if (targetLevel == null) {
            return null;
        }
        targetLevel.m_46745_(teleportLinkedPos);
        if (!(targetLevel.m_7702_(teleportLinkedPos) instanceof MagicCenterBlockEntity target)
                || !MagicCenterTypeRegistry.TELEPORT.equals(target.centerTypeId)
                || !teleportLinkedCenterId.equals(target.centerId)) {
            return null;
        }
        TeleportCodeRegistry.register(target);
        return new ResolvedTeleportTarget(targetLevel, target);
    }

    public void reconcileTeleportLinkAfterPlacement() {
        // 放置后重新登记其坐标。
        TeleportCodeRegistry.register(this);
    }

    /**
     * Asks each resolvable destination to drop this center's code, iterating over a copy, then
     * clears local link state; partners that cannot be resolved keep their entry.
     */
    public void unlinkTeleportPair() {
        if (f_58857_ instanceof ServerLevel serverLevel) {
            String ownCode = getTeleportCode();
            for (String code : List.copyOf(teleportDestinationCodes)) {
                TeleportCodeRegistry.ResolvedTarget target = TeleportCodeRegistry.resolve(
                        serverLevel.m_7654_(), code);
                if (target != null) {
                    target.center().removeTeleportDestination(ownCode);
                }
            }
        }
        clearTeleportLinkLocal();
        setChangedAndSync();
    }

    /**
     * Clears both the code list and the old direct link, plus any channel.
     */
    private void clearTeleportLinkLocal() {
        clearLegacyTeleportLink();
        teleportDestinationCodes.clear();
        selectedTeleportDestinationCode = "";
        clearTeleportChannel();
    }

    private void clearLegacyTeleportLink() {
        teleportLinkedDimension = null;
        teleportLinkedPos = null;
        teleportLinkedCenterId = null;
        teleportSourceCenterId = null;
    }

    /**
     * Spherical check from the block's centre point; example with radius 5: exactly 5 away counts,
     * 5.01 does not. A null entity is outside.
     */
    public boolean isInsideRadius(Entity entity) {
        return entity != null && entity.m_20182_().m_82557_(centerPoint()) <= (double) radius * radius;
    }

    public boolean hasTeleportChannel() {
        return teleportChannelPlayer != null;
    }

    public UUID getTeleportChannelPlayer() {
        return teleportChannelPlayer;
    }

    public long getTeleportChannelStartTime() {
        return teleportChannelStartTime;
    }

    public int getTeleportChannelDurationTicks() {
        return teleportChannelDurationTicks;
    }

    public float getTeleportChannelStartHealth() {
        return teleportChannelStartHealth;
    }

    public int getTeleportChannelObservedHurtTime() {
        return teleportChannelObservedHurtTime;
    }

    /**
     * Negative hurt times are stored as 0.
     */
    public void observeTeleportHurtTime(int hurtTime) {
        teleportChannelObservedHurtTime = Math.max(0, hurtTime);
    }

    /**
     * Duration is at least 1 tick, so a request of 0 or less still lasts one tick.
     */
    public void beginTeleportChannel(UUID player, long startTime, int durationTicks, float startHealth, int hurtTime) {
        teleportChannelPlayer = player;
        teleportChannelStartTime = startTime;
        teleportChannelDurationTicks = Math.max(1, durationTicks);
        teleportChannelStartHealth = startHealth;
        teleportChannelObservedHurtTime = Math.max(0, hurtTime);
        setChangedAndSync();
    }

    /**
     * Returns without syncing when nothing is recorded; otherwise it resets all fields to idle
     * values, -1 start and 0 duration.
     */
    public void clearTeleportChannel() {
        if (teleportChannelPlayer == null && teleportChannelStartTime < 0L
                && teleportChannelDurationTicks == 0) {
            return;
        }
        teleportChannelPlayer = null;
        teleportChannelStartTime = -1L;
        teleportChannelDurationTicks = 0;
        teleportChannelStartHealth = 0.0F;
        teleportChannelObservedHurtTime = 0;
        setChangedAndSync();
    }

    /**
     * Adds stored energy to the whole fuel stack's value, saturating at Long.MAX_VALUE instead of
     * wrapping. Amounts of 0 or less and an infinite stone pass. Example: energy 3 and ten stones
     * worth 10 give 103.
     */
    public boolean hasTeleportEnergy(long amount) {
        long required = Math.max(0L, amount);
        if (required == 0L || hasInfiniteFuel()) {
            return true;
        }
        ItemStack stack = fuelSlot.getStackInSlot(0);
        long available = energy;
        long value = CenterFuelController.fuelValue(stack);
        if (value > 0L) {
            long stackEnergy = value > Long.MAX_VALUE / stack.m_41613_()
                    ? Long.MAX_VALUE : value * stack.m_41613_();
            available = stackEnergy > Long.MAX_VALUE - available
                    ? Long.MAX_VALUE : available + stackEnergy;
        }
        return available >= required;
    }

    /**
     * Converts only as many stones as the shortfall needs, then subtracts. Example: cost 25,
     * energy 3, stones worth 10: missing 22, ceil(22 / 10) = 3 stones, energy 33, 8 left.
     */
    public boolean consumeTeleportEnergy(long amount) {
        long required = Math.max(0L, amount);
        if (required == 0L || hasInfiniteFuel()) {
            return true;
        }
        // The pre-check avoids extracting stones for a payment that would fail.
        if (!hasTeleportEnergy(required)) {
            return false;
        }

        while (energy < required) {
            ItemStack stack = fuelSlot.getStackInSlot(0);
            int value = CenterFuelController.fuelValue(stack);
            if (value <= 0) {
                return false;
            }
            long missing = required - energy;
            // Ceiling division, at least one stone, capped at int range.
            int count = (int) Math.min(Integer.MAX_VALUE,
                    Math.max(1L, (missing + value - 1L) / value));
            ItemStack extracted = fuelSlot.extractItem(0, count, false);
            if (extracted.m_41619_()) {
                return false;
            }
            long added = (long) value * extracted.m_41613_();
            energy = added > Long.MAX_VALUE - energy ? Long.MAX_VALUE : energy + added;
        }
        energy -= required;
        setChangedAndSync();
        return true;
    }

    public boolean isBlank() {
        return MagicCenterTypeRegistry.BLANK.equals(centerTypeId);
    }

    /**
     * On the server the behavior supplies the base cost; elsewhere the radius-based base cost is
     * used. Both then go through the flag multipliers.
     */
    public int getCurrentFuelCostPerMinute() {
        if (f_58857_ instanceof ServerLevel serverLevel) {
            CenterContext context = new CenterContext(serverLevel, f_58858_, m_58900_(), this);
            int base = Math.max(0, getCenterType().behavior().getFuelCostPerMinute(context));
            return applyFormationFlagFuelMultiplier(base);
        }
        return applyFormationFlagFuelMultiplier(CenterFuelController.baseRadiusCost(radius));
    }

    public int getRadius() {
        return radius;
    }

    /**
     * Only an actual change invalidates the circle cache and syncs.
     */
    public void setRadius(int newRadius) {
        int normalized = normalizeRadius(newRadius);
        if (radius != normalized) {
            radius = normalized;
            invalidatePassiveCache();
            setChangedAndSync();
        }
    }

    /**
     * Clamps to 3..303 and lowers even values by one, so the result is odd. Examples: 10 becomes
     * 9, 2 becomes 3, 304 becomes 303.
     */
    public static int normalizeRadius(int requestedRadius) {
        int clamped = Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, requestedRadius));
        return (clamped & 1) == 0 ? clamped - 1 : clamped;
    }

    /**
     * Block entities in loaded chunks whose x and z lie within the square around center; height is
     * not filtered and unloaded chunks are skipped. Negative radii act as 0.
     */
    public static List<BlockEntity> getLoadedBlockEntitiesNear(Level level, BlockPos center, int radius) {
        int safeRadius = Math.max(0, radius);
        int minChunkX = Math.floorDiv(center.m_123341_() - safeRadius, 16);
        int maxChunkX = Math.floorDiv(center.m_123341_() + safeRadius, 16);
        int minChunkZ = Math.floorDiv(center.m_123343_() - safeRadius, 16);
        int maxChunkZ = Math.floorDiv(center.m_123343_() + safeRadius, 16);
        List<BlockEntity> results = new ArrayList<>();
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                if (!level.m_7232_(chunkX, chunkZ)) {
                    continue;
                }
                for (BlockEntity blockEntity : level.m_6325_(chunkX, chunkZ).m_62954_().values()) {
                    BlockPos position = blockEntity.m_58899_();
                    if (Math.abs(position.m_123341_() - center.m_123341_()) <= safeRadius
                            && Math.abs(position.m_123343_() - center.m_123343_()) <= safeRadius) {
                        results.add(blockEntity);
                    }
                }
            }
        }
        return results;
    }

    /**
     * Same square search, keeping only magic centers.
     */
    public static List<MagicCenterBlockEntity> getLoadedCentersNear(Level level, BlockPos center, int radius) {
        List<MagicCenterBlockEntity> results = new ArrayList<>();
        for (BlockEntity blockEntity : getLoadedBlockEntitiesNear(level, center, radius)) {
            if (blockEntity instanceof MagicCenterBlockEntity center2) {
                results.add(center2);
            }
        }
        return results;
    }

    public Vec3 centerPoint() {
        return Vec3.m_82512_(f_58858_);
    }

    public long getEnergy() {
        return energy;
    }

    public void setEnergy(long energy) {
        this.energy = Math.max(0L, energy);
    }

    public long getFuelCostRemainder() {
        return fuelCostRemainder;
    }

    public void setFuelCostRemainder(long remainder) {
        this.fuelCostRemainder = Math.max(0L, remainder);
    }

    /**
     * Positive amounts only. The inner min stops energy + amount from overflowing; it marks the
     * entity changed without a client sync.
     */
    public void addEnergy(long amount) {
        if (amount > 0L) {
            energy = Math.min(Long.MAX_VALUE, energy + Math.min(amount, Long.MAX_VALUE - energy));
            m_6596_();
        }
    }

    public float getBarrierHealth() {
        return barrierHealth;
    }

    /**
     * Positive amounts only, capped at Float.MAX_VALUE, then synced.
     */
    public void addBarrierHealth(float amount) {
        if (amount > 0F) {
            barrierHealth = Math.min(Float.MAX_VALUE, barrierHealth + amount);
            setChangedAndSync();
        }
    }

    /**
     * Non-forcefield or client-side calls return false. A temporary center absorbs exactly when
     * active and pays nothing, and an infinite stone absorbs everything. Otherwise at least 1
     * damage is paid from barrierHealth.
     */
    public boolean absorbBarrierDamage(float amount) {
        if (!(f_58857_ instanceof ServerLevel serverLevel)
                || !MagicCenterTypeRegistry.FORCEFIELD.equals(centerTypeId)) {
            return false;
        }
        if (temporary) {
            return active;
        }
        if (hasInfiniteFuel()) {
            return true;
        }

        // Pulls one fuel item at a time until health covers the hit; an empty slot collapses the
        // barrier. Example: health 2, damage 5, 4 health per stone: one stone gives 6, leaving 1.
        float remainingDamage = Math.max(1F, amount);
        while (barrierHealth < remainingDamage) {
            ItemStack reserve = fuelSlot.extractItem(0, 1, false);
            if (reserve.m_41619_()) {
                collapseBarrier(serverLevel);
                return false;
            }
            barrierHealth += (float) CenterFuelController.barrierHealthFor(reserve);
        }
        barrierHealth = Math.max(0F, barrierHealth - remainingDamage);
        setChangedAndSync();
        return true;
    }

    /**
     * Zeroes power, explodes at the center with interaction NONE, then breakTransformation returns
     * the center to blank.
     */
    private void collapseBarrier(ServerLevel serverLevel) {
        active = false;
        energy = 0L;
        barrierHealth = 0F;
        Vec3 center = centerPoint();
        serverLevel.m_254849_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                3.0F, Level.ExplosionInteraction.NONE);
        breakTransformation(serverLevel);
    }

    /**
     * Fuel counts as present if energy remains or the slot holds any item.
     */
    public boolean hasFuel() {
        return energy > 0L || !fuelSlot.getStackInSlot(0).m_41619_();
    }

    public boolean hasInfiniteFuel() {
        return fuelSlot.getStackInSlot(0).m_150930_(ModItems.INFINITE_SPIRIT_STONE.get());
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Disabling clears active at once; enabling leaves the next tick to decide.
     */
    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (!enabled) {
                active = false;
            }
            setChangedAndSync();
        }
    }

    public boolean isActive() {
        return active;
    }

    public boolean isParticlesEnabled() {
        return particlesEnabled;
    }

    public boolean hasAuthorizedPlayerInside() {
        return authorizedPlayerInside;
    }

    public long getAuthorizedEntryGameTime() {
        return authorizedEntryGameTime;
    }

    public void setParticlesEnabled(boolean particlesEnabled) {
        if (this.particlesEnabled != particlesEnabled) {
            this.particlesEnabled = particlesEnabled;
            setChangedAndSync();
        }
    }

    public int getGlyphColor() {
        return glyphColor;
    }

    /**
     * Keeps only the low 24 bits; example: 0xFF123456 is stored as 0x123456.
     */
    public void setGlyphColor(int glyphColor) {
        int normalized = glyphColor & 0x00FFFFFF;
        if (this.glyphColor != normalized) {
            this.glyphColor = normalized;
            setChangedAndSync();
        }
    }

    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    /**
     * Returns "-" without an owner, the online player's profile name when available, otherwise the
     * UUID text.
     */
    public String getOwnerDisplayLabel() {
        if (ownerUuid == null) {
            return "-";
        }
        if (f_58857_ instanceof ServerLevel serverLevel) {
            ServerPlayer player = serverLevel.m_7654_().m_6846_().m_11259_(ownerUuid);
            if (player != null) {
                return player.m_36316_().getName();
            }
        }
        return ownerUuid.toString();
    }

    /**
     * Ownership is set once; later calls are ignored while an owner exists. Claiming it wipes
     * controllers and both blacklists.
     */
    public void setOwnerUuid(UUID owner) {
        if (ownerUuid == null && owner != null) {
            ownerUuid = owner;
            controllerPlayers.clear();
            excludedPlayers.clear();
            legacyExcludedNames.clear();
            setChangedAndSync();
        }
    }

    public boolean isOwner(Player player) {
        return ownerUuid != null && ownerUuid.equals(player.m_20148_());
    }

    /**
     * Returns false for the owner and drops a stale owner entry. For a listed controller whose
     * name changed, other entries showing the new name ignoring case fall back to their UUID text
     * before the new name is stored.
     */
    public boolean isController(Player player) {
        UUID id = player.m_20148_();
        if (isOwner(player)) {
            if (controllerPlayers.remove(id) != null) {
                m_6596_();
            }
            return false;
        }
        String savedName = controllerPlayers.get(id);
        if (savedName == null) {
            return false;
        }
        String currentName = player.m_36316_().getName();
        if (!currentName.equals(savedName)) {
            controllerPlayers.entrySet().stream()
                    .filter(entry -> !entry.getKey().equals(id)
                            && entry.getValue().equalsIgnoreCase(currentName))
                    .forEach(entry -> entry.setValue(entry.getKey().toString()));
            controllerPlayers.put(id, currentName);
            m_6596_();
        }
        return true;
    }

    public Set<UUID> getControllerPlayers() {
        return Set.copyOf(controllerPlayers.keySet());
    }

    /**
     * On the server, names are refreshed first; blank names display as the UUID.
     */
    public Set<String> getControllerWhitelist() {
        if (f_58857_ instanceof ServerLevel serverLevel) {
            refreshControllerNames(serverLevel);
        }
        Set<String> result = new HashSet<>();
        controllerPlayers.forEach((id, name) -> result.add(name == null || name.isBlank() ? id.toString() : name));
        return result;
    }

    /**
     * Takes the online name or the cached profile name. It is stored only if valid, different and
     * not already shown by another entry ignoring case; a clash keeps the old name.
     */
    private void refreshControllerNames(ServerLevel level) {
        boolean changed = false;
        for (Map.Entry<UUID, String> entry : controllerPlayers.entrySet()) {
            ServerPlayer online = level.m_7654_().m_6846_().m_11259_(entry.getKey());
            String currentName = online == null
                    ? level.m_7654_().m_129927_().m_11002_(entry.getKey()).map(GameProfile::getName).orElse(entry.getValue())
                    : online.m_36316_().getName();
            if (isValidPlayerName(currentName) && !currentName.equals(entry.getValue())) {
                boolean duplicate = controllerPlayers.entrySet().stream()
                        .anyMatch(other -> !other.getKey().equals(entry.getKey())
                                && other.getValue().equalsIgnoreCase(currentName));
                if (!duplicate) {
                    entry.setValue(currentName);
                    changed = true;
                }
            }
        }
        if (changed) {
            m_6596_();
        }
    }

    /**
     * Server only. Rejects an invalid name, an unknown profile or one without id, the owner,
     * someone already listed by id or by name ignoring case, and a full list of 16.
     */
    public boolean addController(String playerName) {
        if (!isValidPlayerName(playerName)) {
            return false;
        }
        String queryName = playerName.trim();
        if (!(f_58857_ instanceof ServerLevel serverLevel)) {
            return false;
        }
        refreshControllerNames(serverLevel);
        ServerPlayer online = serverLevel.m_7654_().m_6846_().m_11255_(queryName);
        GameProfile profile = online == null
                ? serverLevel.m_7654_().m_129927_().m_10996_(queryName).orElse(null)
                : online.m_36316_();
        if (profile == null || profile.getId() == null
                || profile.getId().equals(ownerUuid)
                || controllerPlayers.containsKey(profile.getId())
                || controllerPlayers.values().stream().anyMatch(queryName::equalsIgnoreCase)
                || controllerPlayers.size() >= MAX_CONTROLLER_PLAYERS) {
            return false;
        }
        String displayName = profile.getName();
        // The profile name is preferred; the typed name is used when the profile gives none.
        controllerPlayers.put(profile.getId(), displayName == null || displayName.isBlank()
                ? queryName : displayName);
        setChangedAndSync();
        return true;
    }

    /**
     * Accepts a UUID string or a name up to 64 characters. Names are resolved through online
     * players or the profile cache, then by matching stored labels ignoring case.
     */
    public boolean removeController(String input) {
        if (input == null || input.isBlank() || input.length() > 64) {
            return false;
        }
        String normalized = input.trim();
        UUID uuid = null;
        try {
            uuid = UUID.fromString(normalized);
        } catch (IllegalArgumentException ignored) {
        }
        if (uuid == null && f_58857_ instanceof ServerLevel serverLevel) {
            refreshControllerNames(serverLevel);
            ServerPlayer online = serverLevel.m_7654_().m_6846_().m_11255_(normalized);
            GameProfile profile = online == null
                    ? serverLevel.m_7654_().m_129927_().m_10996_(normalized).orElse(null)
                    : online.m_36316_();
            if (profile != null && controllerPlayers.containsKey(profile.getId())) {
                uuid = profile.getId();
            }
        }
        if (uuid == null) {
            uuid = controllerPlayers.entrySet().stream()
                    .filter(entry -> entry.getValue().equalsIgnoreCase(normalized))
                    .map(Map.Entry::getKey)
                    .findFirst()
                    .orElse(null);
        }
        boolean removed = uuid != null && controllerPlayers.remove(uuid) != null;
        if (removed) {
            setChangedAndSync();
        }
        return removed;
    }

    /**
     * Valid names are 1 to 16 characters after trimming, using only letters, digits and
     * underscore.
     */
    private static boolean isValidPlayerName(String name) {
        if (name == null) {
            return false;
        }
        String normalized = name.trim();
        return normalized.length() >= 1 && normalized.length() <= 16
                && normalized.matches("[A-Za-z0-9_]+");
    }

    /**
     * Returns the stored spelling of the first case-insensitive match, so callers can remove that
     * exact entry; null gives null.
     */
    private static String findIgnoreCase(Set<String> values, String expected) {
        return expected == null ? null : values.stream().filter(value -> value.equalsIgnoreCase(expected)).findFirst().orElse(null);
    }

    /**
     * Online name, else a valid cached profile name, else the UUID text.
     */
    private String resolvePlayerLabel(UUID uuid) {
        if (f_58857_ instanceof ServerLevel serverLevel) {
            ServerPlayer player = serverLevel.m_7654_().m_6846_().m_11259_(uuid);
            return player != null
                    ? player.m_36316_().getName()
                    : serverLevel.m_7654_().m_129927_().m_11002_(uuid)
                    .map(GameProfile::getName)
                    .filter(MagicCenterBlockEntity::isValidPlayerName)
                    .orElse(uuid.toString());
        }
        return uuid.toString();
    }

    /**
     * Writes both lists as UUID compounds with names where a valid one is known, plus plain name
     * lists. BlacklistedPlayerNames holds names from both blacklist sets without case-insensitive
     * duplicates.
     */
    private void saveAccessLists(CompoundTag tag) {
        ListTag controllers = new ListTag();
        ListTag controllerNames = new ListTag();
        for (Map.Entry<UUID, String> entry : controllerPlayers.entrySet()) {
            CompoundTag controller = new CompoundTag();
            controller.m_128362_("UUID", entry.getKey());
            String name = entry.getValue();
            // Labels that are UUID text fail validation and are looked up again; a UUID with no
            // valid name is saved without Name.
            if (!isValidPlayerName(name)) {
                name = resolvePlayerLabel(entry.getKey());
            }
            if (isValidPlayerName(name)) {
                controller.m_128359_("Name", name);
                controllerNames.add(StringTag.m_129297_(name));
            }
            controllers.add(controller);
        }
        tag.m_128365_("ControllerPlayers", controllers);
        tag.m_128365_("ControllerWhitelist", controllerNames);

        ListTag blacklist = new ListTag();
        ListTag blacklistNames = new ListTag();
        Set<String> savedBlacklistNames = new HashSet<>();
        for (UUID uuid : excludedPlayers) {
            CompoundTag player = new CompoundTag();
            player.m_128362_("UUID", uuid);
            String name = resolvePlayerLabel(uuid);
            if (isValidPlayerName(name)) {
                player.m_128359_("Name", name);
                if (findIgnoreCase(savedBlacklistNames, name) == null) {
                    savedBlacklistNames.add(name);
                    blacklistNames.add(StringTag.m_129297_(name));
                }
            }
            blacklist.add(player);
        }
        tag.m_128365_("ExcludedPlayers", blacklist);

        ListTag legacy = new ListTag();
        for (String name : legacyExcludedNames) {
            legacy.add(StringTag.m_129297_(name));
            if (findIgnoreCase(savedBlacklistNames, name) == null) {
                savedBlacklistNames.add(name);
                blacklistNames.add(StringTag.m_129297_(name));
            }
        }
        tag.m_128365_("LegacyExcludedNames", legacy);
        tag.m_128365_("BlacklistedPlayerNames", blacklistNames);
    }

    /**
     * Controllers skip entries without a UUID, the owner and repeats, stopping at the cap. A name
     * clashing with an earlier label ignoring case is replaced by the UUID text.
     */
    private void loadAccessLists(CompoundTag tag) {
        controllerPlayers.clear();
        ListTag ownerControllers = tag.m_128437_("ControllerPlayers", 10);
        for (int index = 0; index < ownerControllers.size() && controllerPlayers.size() < MAX_CONTROLLER_PLAYERS; index++) {
            CompoundTag entry = ownerControllers.m_128728_(index);
            if (!entry.m_128403_("UUID")) {
                continue;
            }
            UUID uuid = entry.m_128342_("UUID");
            if (uuid.equals(ownerUuid) || controllerPlayers.containsKey(uuid)) {
                continue;
            }
            String name = entry.m_128461_("Name");
            if (!isValidPlayerName(name)) {
                name = resolvePlayerLabel(uuid);
            }
            String proposedLabel = name;
            String label = controllerPlayers.values().stream()
                    .anyMatch(existing -> existing.equalsIgnoreCase(proposedLabel))
                    ? uuid.toString() : proposedLabel;
            controllerPlayers.put(uuid, label);
        }

        excludedPlayers.clear();
        legacyExcludedNames.clear();
        // Names of the UUID-based entries, so the name lists below do not add a player already
        // held by UUID.
        Set<String> blacklistMirror = new HashSet<>();
        ListTag ownerExcluded = tag.m_128437_("ExcludedPlayers", 10);
        for (int index = 0; index < ownerExcluded.size() && excludedPlayers.size() < MAX_BLACKLISTED_PLAYERS; index++) {
            CompoundTag entry = ownerExcluded.m_128728_(index);
            if (entry.m_128403_("UUID")) {
                excludedPlayers.add(entry.m_128342_("UUID"));
            }
            String mirrored = entry.m_128461_("Name");
            if (isValidPlayerName(mirrored)) {
                blacklistMirror.add(mirrored);
            }
        }
        // Legacy lists fill only what the UUID entries leave; example: 60 UUID entries leave room
        // for 4 names.
        readPlayerNameSet(tag.m_128437_("LegacyExcludedNames", 8), legacyExcludedNames, MAX_BLACKLISTED_PLAYERS - excludedPlayers.size(), blacklistMirror);
        readPlayerNameSet(tag.m_128437_("blacklistedPlayers", 8), legacyExcludedNames, MAX_BLACKLISTED_PLAYERS - excludedPlayers.size(), blacklistMirror);
        // The plain name list is read only when there are no UUID entries, since otherwise it
        // repeats names they already cover.
        if (ownerExcluded.isEmpty()) {
            readPlayerNameSet(tag.m_128437_("BlacklistedPlayerNames", 8), legacyExcludedNames, MAX_BLACKLISTED_PLAYERS, Set.of());
        }
    }

    /**
     * UUID first; a legacy name match, ignoring case, is migrated to the player's UUID and synced
     * on the spot, so this check can change state.
     */
    public boolean isPlayerExcluded(Player player) {
        if (excludedPlayers.contains(player.m_20148_())) {
            return true;
        }
        String legacyName = findIgnoreCase(legacyExcludedNames, player.m_36316_().getName());
        if (legacyName != null) {
            legacyExcludedNames.remove(legacyName);
            excludedPlayers.add(player.m_20148_());
            setChangedAndSync();
            return true;
        }
        return false;
    }

    public Set<UUID> getExcludedPlayers() {
        return Set.copyOf(excludedPlayers);
    }

    /**
     * Display set: legacy names plus resolved labels of the UUID entries.
     */
    public Set<String> getBlacklistedPlayers() {
        Set<String> result = new HashSet<>(legacyExcludedNames);
        for (UUID uuid : excludedPlayers) {
            result.add(resolvePlayerLabel(uuid));
        }
        return result;
    }

    public boolean addExcludedPlayer(UUID uuid) {
        boolean added = uuid != null
                && excludedPlayers.size() + legacyExcludedNames.size() < MAX_BLACKLISTED_PLAYERS
                && excludedPlayers.add(uuid);
        if (added) {
            setChangedAndSync();
        }
        return added;
    }

    public boolean removeExcludedPlayer(UUID uuid) {
        boolean removed = uuid != null && excludedPlayers.remove(uuid);
        if (removed) {
            setChangedAndSync();
        }
        return removed;
    }

    /**
     * Rejects invalid names, a full list, an unresolved profile, a player already listed by UUID
     * and a name already in the legacy list.
     */
    public boolean addBlacklistedPlayer(String name) {
        if (!isValidPlayerName(name)
                || excludedPlayers.size() + legacyExcludedNames.size() >= MAX_BLACKLISTED_PLAYERS) {
            return false;
        }
        if (!(f_58857_ instanceof ServerLevel serverLevel)) {
            return false;
        }
        String queryName = name.trim();
        ServerPlayer online = serverLevel.m_7654_().m_6846_().m_11255_(queryName);
        GameProfile profile = online == null
                ? serverLevel.m_7654_().m_129927_().m_10996_(queryName).orElse(null)
                : online.m_36316_();
        if (profile == null || profile.getId() == null || excludedPlayers.contains(profile.getId())
                || findIgnoreCase(legacyExcludedNames, queryName) != null) {
            return false;
        }
        boolean added = excludedPlayers.add(profile.getId());
        if (added) {
            setChangedAndSync();
        }
        return added;
    }

    /**
     * Tries the input as a UUID, as an online or cached player's profile, and as a legacy name
     * ignoring case. It returns true if any removal happened, and treats null as empty.
     */
    public boolean removeBlacklistedPlayer(String name) {
        String query = name == null ? "" : name.trim();
        boolean changed = false;
        try {
            changed = excludedPlayers.remove(UUID.fromString(query));
        } catch (IllegalArgumentException ignored) {
        }
        if (f_58857_ instanceof ServerLevel serverLevel) {
            ServerPlayer online = serverLevel.m_7654_().m_6846_().m_11255_(query);
            // The profile cache is consulted only for valid names; an online player's own profile
            // is used directly.
            GameProfile profile = online == null && isValidPlayerName(query)
                    ? serverLevel.m_7654_().m_129927_().m_10996_(query).orElse(null)
                    : online == null ? null : online.m_36316_();
            if (profile != null) {
                changed |= excludedPlayers.remove(profile.getId());
            }
        }
        String legacy = findIgnoreCase(legacyExcludedNames, query);
        if (legacy != null) {
            changed |= legacyExcludedNames.remove(legacy);
        }
        if (changed) {
            setChangedAndSync();
        }
        return changed;
    }

    public boolean isAllowHostileMobs() {
        return allowHostileMobs;
    }

    /**
     * Marks changed without the client block update that setChangedAndSync sends.
     */
    public void setAllowHostileMobs(boolean allowHostileMobs) {
        if (this.allowHostileMobs != allowHostileMobs) {
            this.allowHostileMobs = allowHostileMobs;
            m_6596_();
        }
    }

    public boolean isAllowPassiveMobs() {
        return allowPassiveMobs;
    }

    public void setAllowPassiveMobs(boolean allowPassiveMobs) {
        if (this.allowPassiveMobs != allowPassiveMobs) {
            this.allowPassiveMobs = allowPassiveMobs;
            m_6596_();
        }
    }

    /**
     * Players are affected unless blacklisted, a check that may migrate a legacy entry. Enemy mobs
     * follow allowHostileMobs and every other living entity follows allowPassiveMobs.
     */
    public boolean isAffectedByCircle(LivingEntity entity) {
        return entity instanceof Player player
                ? !isPlayerExcluded(player)
                : entity instanceof Enemy ? allowHostileMobs : allowPassiveMobs;
    }

    public String getCustomNameText() {
        return customName;
    }

    /**
     * Null becomes empty and whitespace is stripped; an empty name makes m_5446_ use the type's
     * translation key.
     */
    public void setCustomNameText(String customName) {
        this.customName = customName == null ? "" : customName.strip();
        m_6596_();
    }

    public CircleCounts getPassiveCircleCounts() {
        return passiveCircleCounts;
    }

    public void invalidatePassiveCache() {
        passiveCacheDirty = true;
    }

    /**
     * Counts circle blocks around a blank center: square search, within 3 blocks of height, then
     * within the spherical radius between block centres. Non-blank centers or a missing level
     * reset the counts. Without force it rescans only when dirty or 100 ticks old.
     */
    public void refreshPassiveCircleCacheIfNeeded(boolean force) {
        if (!isBlank() || f_58857_ == null) {
            passiveCircleCounts = CircleCounts.ZERO;
            return;
        }
        long now = f_58857_.m_46467_();
        if (!force && !passiveCacheDirty && now - lastPassiveScan < CACHE_VALIDATION_TICKS) {
            return;
        }

        int attack = 0;
        int defense = 0;
        int regeneration = 0;
        double radiusSq = (double) radius * radius;
        for (BlockEntity blockEntity : getLoadedBlockEntitiesNear(f_58857_, f_58858_, radius)) {
            BlockPos position = blockEntity.m_58899_();
            if (Math.abs(position.m_123342_() - f_58858_.m_123342_()) > 3) {
                continue;
            }
            if (Vec3.m_82512_(position).m_82557_(centerPoint()) > radiusSq) {
                continue;
            }
            BlockState state = blockEntity.m_58900_();
            if (!state.m_60713_(ModBlocks.MAGIC_CIRCLE_BLOCK.get())) {
                continue;
            }
            // Any other CircleType value is not counted.
            switch (state.m_61143_(MagicCircleBlock.CIRCLE_TYPE)) {
                case ATTACK -> attack++;
                case DEFENSE -> defense++;
                case REGENERATION -> regeneration++;
            }
        }
        passiveCircleCounts = new CircleCounts(attack, defense, regeneration);
        passiveCacheDirty = false;
        lastPassiveScan = now;
        m_6596_();
    }

    /**
     * Marks dirty every loaded blank center whose radius holds position, within 3 blocks of
     * height. Searching at MAX_RADIUS reaches centers of any radius; client levels do nothing.
     */
    public static void invalidateNearbyBlankCenters(Level level, BlockPos position) {
        if (level.f_46443_) {
            return;
        }
        for (MagicCenterBlockEntity center : getLoadedCentersNear(level, position, MAX_RADIUS)) {
            if (Math.abs(center.f_58858_.m_123342_() - position.m_123342_()) <= 3
                    && center.isBlank()
                    && Vec3.m_82512_(position).m_82557_(center.centerPoint()) <= (double) center.radius * center.radius) {
                center.invalidatePassiveCache();
            }
        }
    }

    public ItemStackHandler getFuelSlot() {
        return fuelSlot;
    }

    public ItemStackHandler getReforgeWeaponSlot() {
        return reforgeWeaponSlot;
    }

    public ItemStackHandler getOctagonGrid() {
        return octagonGrid;
    }

    public int countDurationFlags() {
        return countFlags(ModItems.DURATION_FLAG.get());
    }

    public int countAmplifierFlags() {
        return countFlags(ModItems.AMPLIFIER_FLAG.get());
    }

    public int countSpiritGatheringFlags() {
        return countFlags(ModItems.SPIRIT_GATHERING_FLAG.get());
    }

    public int countHasteFlags() {
        return countFlags(ModItems.HASTE_FLAG.get());
    }

    public int countQiReturnFlags() {
        return countFlags(ModItems.QI_RETURN_FLAG.get());
    }

    /**
     * Sums stack sizes of every item ModItems.isFormationFlag accepts.
     */
    public int countFormationFlags() {
        int count = 0;
        for (int slot = 0; slot < octagonGrid.getSlots(); slot++) {
            ItemStack stack = octagonGrid.getStackInSlot(slot);
            if (ModItems.isFormationFlag(stack.m_41720_())) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    /**
     * Each formation flag other than spirit-gathering raises cost by 1.5, rounded up, and each
     * haste flag by 1.3, rounded up. Each spirit-gathering flag then removes 25%, keeping at least
     * 1. Example: base 10 with two plain flags, one haste and one gathering gives 15, 23, 30, then
     * 22.
     */
    private int applyFormationFlagFuelMultiplier(int baseCostPerMinute) {
        long adjusted = Math.max(0, baseCostPerMinute);
        if (adjusted <= 0L) {
            return 0;
        }

        // 聚气旗不参与通用的 1.5× 倍率；其余每枚阵法旗使消耗乘以 1.5。
        int spiritGatheringFlags = countSpiritGatheringFlags();
        int normalFormationFlags = Math.max(0, countFormationFlags() - spiritGatheringFlags);
        for (int i = 0; i < normalFormationFlags; i++) {
            adjusted = (adjusted * 3L + 1L) / 2L;
            // Stops at Integer.MAX_VALUE so many flags cannot overflow the result.
            if (adjusted >= Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
        }

        for (int i = 0; i < countHasteFlags(); i++) {
            adjusted = (adjusted * 13L + 9L) / 10L;
            if (adjusted >= Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
        }

        for (int i = 0; i < spiritGatheringFlags; i++) {
            // 每枚聚气旗减耗 25%，但消耗至少保留 1；0 基础消耗仍保持不耗。
            adjusted = Math.max(1L, (adjusted * 3L) / 4L);
        }
        return (int) Math.min(Integer.MAX_VALUE, adjusted);
    }

    /** 每枚疾行旗使以 tick 计的触发频率提升 30%。 */
    public int adjustedTriggerInterval(int standardTicks) {
        // Each haste flag divides the interval by 1.3, rounded, never below 1. Example: 20 ticks
        // becomes 15 with one flag and 12 with two.
        int interval = Math.max(1, standardTicks);
        for (int i = 0; i < countHasteFlags(); i++) {
            interval = Math.max(1, (int) Math.round(interval / 1.3D));
        }
        return interval;
    }

    /**
     * Fires on game times divisible by the adjusted interval.
     */
    public boolean shouldTriggerEvery(long gameTime, int standardTicks) {
        return gameTime % adjustedTriggerInterval(standardTicks) == 0L;
    }

    /** 每枚回气旗返还 10 灵气。 */
    public int getQiReturnAmount() {
        return countQiReturnFlags() * 10;
    }

    /**
     * One attack plus one per amplifier flag.
     */
    public int getAttackCount() {
        return 1 + countAmplifierFlags();
    }

    public boolean hasFormationFlags() {
        return countFormationFlags() > 0;
    }

    /**
     * Returns the slot's stack only if it is a formation flag; out-of-range slots and other items
     * give the empty stack.
     */
    public ItemStack getFormationFlagForRender(int slot) {
        if (slot < 0 || slot >= octagonGrid.getSlots()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = octagonGrid.getStackInSlot(slot);
        return ModItems.isFormationFlag(stack.m_41720_()) ? stack : ItemStack.f_41583_;
    }

    private int countFlags(Item flagItem) {
        int count = 0;
        for (int slot = 0; slot < octagonGrid.getSlots(); slot++) {
            ItemStack stack = octagonGrid.getStackInSlot(slot);
            if (stack.m_150930_(flagItem)) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    public ItemStack getReforgeWeapon() {
        return reforgeWeaponSlot.getStackInSlot(0);
    }

    /**
     * Lowers the damage of a copy, not below 0, and puts it back, which fires the slot's change
     * callback and syncs. Amounts of 0 or less, an empty slot, or items failing m_41763_ or
     * m_41768_ are skipped.
     */
    public void repairReforgeWeapon(int amount) {
        ItemStack weapon = reforgeWeaponSlot.getStackInSlot(0);
        if (amount <= 0 || weapon.m_41619_() || !weapon.m_41763_() || !weapon.m_41768_()) {
            return;
        }
        ItemStack repaired = weapon.m_41777_();
        repaired.m_41721_(Math.max(0, repaired.m_41773_() - amount));
        reforgeWeaponSlot.setStackInSlot(0, repaired);
    }

    /**
     * Title: custom name when not blank, otherwise the type's translation key.
     */
    public Component m_5446_() {
        return customName.isBlank()
                ? Component.m_237115_(getCenterType().translationKey())
                : Component.m_237113_(customName);
    }

    /**
     * The selection is written only while valid; the old direct link only when dimension, position
     * and target id are all set.
     */
    private void saveCenterIdentityAndTeleportLink(CompoundTag tag) {
        tag.m_128362_("CenterId", centerId);
        ListTag destinationTags = new ListTag();
        for (String code : teleportDestinationCodes) {
            destinationTags.add(StringTag.m_129297_(code));
        }
        tag.m_128365_("TeleportDestinations", destinationTags);
        if (hasTeleportLink()) {
            tag.m_128359_("SelectedTeleportDestination", selectedTeleportDestinationCode);
        }
        if (teleportLinkedDimension != null && teleportLinkedPos != null && teleportLinkedCenterId != null) {
            CompoundTag link = new CompoundTag();
            link.m_128359_("Dimension", teleportLinkedDimension.toString());
            link.m_128356_("Pos", teleportLinkedPos.m_121878_());
            link.m_128362_("CenterId", teleportLinkedCenterId);
            if (teleportSourceCenterId != null) {
                link.m_128362_("SourceCenterId", teleportSourceCenterId);
            }
            tag.m_128365_("TeleportLink", link);
        }
    }

    /**
     * centerId is set first because the code filter compares each code against this center's own
     * code. Codes are normalized, de-duplicated and capped at 32; an invalid selection falls back
     * to the first code.
     */
    private void loadCenterIdentityAndTeleportLink(CompoundTag tag) {
        centerId = tag.m_128403_("CenterId") ? tag.m_128342_("CenterId") : UUID.randomUUID();
        teleportLinkedDimension = null;
        teleportLinkedPos = null;
        teleportLinkedCenterId = null;
        teleportSourceCenterId = null;
        teleportDestinationCodes.clear();
        selectedTeleportDestinationCode = "";

        ListTag destinations = tag.m_128437_("TeleportDestinations", 8);
        for (int i = 0; i < destinations.size() && teleportDestinationCodes.size() < MAX_TELEPORT_DESTINATIONS; i++) {
            String code = TeleportCodeRegistry.normalize(destinations.m_128778_(i));
            if (!code.isEmpty() && !code.equals(getTeleportCode())
                    && !teleportDestinationCodes.contains(code)) {
                teleportDestinationCodes.add(code);
            }
        }
        String selected = TeleportCodeRegistry.normalize(tag.m_128461_("SelectedTeleportDestination"));
        if (teleportDestinationCodes.contains(selected)) {
            selectedTeleportDestinationCode = selected;
        }

        if (!tag.m_128425_("TeleportLink", 10)) {
            normalizeSelectedTeleportDestination();
            return;
        }
        CompoundTag link = tag.m_128469_("TeleportLink");
        ResourceLocation dimension = ResourceLocation.m_135820_(link.m_128461_("Dimension"));
        if (dimension == null || !link.m_128425_("Pos", 4) || !link.m_128403_("CenterId")) {
            normalizeSelectedTeleportDestination();
            return;
        }
        teleportLinkedDimension = dimension;
        teleportLinkedPos = BlockPos.m_122022_(link.m_128454_("Pos"));
        teleportLinkedCenterId = link.m_128342_("CenterId");
        teleportSourceCenterId = link.m_128403_("SourceCenterId") ? link.m_128342_("SourceCenterId") : null;
        // An old save without a list gets its direct link target as the only destination, when the
        // link had no source or came from this center.
        if (teleportDestinationCodes.isEmpty()
                && (teleportSourceCenterId == null || centerId.equals(teleportSourceCenterId))) {
            teleportDestinationCodes.add(TeleportCodeRegistry.codeFor(teleportLinkedCenterId));
        }
        normalizeSelectedTeleportDestination();
    }

    /**
     * Keeps the selection inside the list, or empty when the list is empty.
     */
    private void normalizeSelectedTeleportDestination() {
        if (!teleportDestinationCodes.contains(selectedTeleportDestinationCode)) {
            selectedTeleportDestinationCode = teleportDestinationCodes.isEmpty()
                    ? "" : GameApi.getFirst(teleportDestinationCodes);
        }
    }

    /**
     * Writes the menu's starting data in a fixed order, including the optional owner UUID and the
     * counted destination rows; the reader has to consume fields in the same order.
     */
    public void writeClientSideData(AbstractContainerMenu menu, FriendlyByteBuf buffer) {
        buffer.m_130064_(f_58858_);
        buffer.writeBoolean(allowHostileMobs);
        buffer.writeBoolean(allowPassiveMobs);
        buffer.m_236828_(getBlacklistedPlayers(), FriendlyByteBuf::m_130070_);
        buffer.writeBoolean(particlesEnabled);
        buffer.writeInt(glyphColor);
        buffer.m_130085_(centerTypeId);
        buffer.m_130130_(radius);
        buffer.m_130103_(energy);
        buffer.writeFloat(barrierHealth);
        buffer.writeBoolean(enabled);
        buffer.writeBoolean(active);
        buffer.m_130130_(getCurrentFuelCostPerMinute());
        buffer.m_130130_(passiveCircleCounts.attack());
        buffer.m_130130_(passiveCircleCounts.defense());
        buffer.m_130130_(passiveCircleCounts.regeneration());
        buffer.writeBoolean(ownerUuid != null);
        if (ownerUuid != null) {
            buffer.m_130077_(ownerUuid);
        }
        buffer.m_130070_(getOwnerDisplayLabel());
        buffer.m_236828_(excludedPlayers, FriendlyByteBuf::m_130077_);
        buffer.m_236828_(getControllerWhitelist(), FriendlyByteBuf::m_130070_);
        // Edit rights come from the menu; any other menu type sends false for both.
        boolean canEdit = menu instanceof CenterFuelMenu centerMenu && centerMenu.canControlCenter();
        boolean canManageControllers = menu instanceof CenterFuelMenu centerMenu
                && centerMenu.canManageControllers();
        buffer.writeBoolean(canEdit);
        buffer.writeBoolean(canManageControllers);
        buffer.m_130130_(getTeleportLinkMode());
        buffer.m_130070_(getTeleportDestinationLabel());
        buffer.m_130070_(getTeleportCode());
        buffer.m_130070_(getSelectedTeleportDestinationCode());
        List<TeleportDestinationInfo> destinations = getTeleportDestinationInfo();
        buffer.m_130130_(destinations.size());
        for (TeleportDestinationInfo destination : destinations) {
            buffer.m_130070_(destination.code());
            buffer.m_130070_(destination.label());
            buffer.m_130130_(destination.qiCost());
            buffer.m_130103_(destination.energyCost());
            buffer.writeBoolean(destination.available());
        }
    }

    /**
     * Builds the server menu over the live handlers with a snapshot of current settings, then
     * binds it to this entity.
     */
    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        CenterFuelMenu menu = new CenterFuelMenu(id, inventory,
                fuelSlot,
                reforgeWeaponSlot,
                octagonGrid,
                ContainerLevelAccess.m_39289_(f_58857_, f_58858_),
                f_58858_,
                allowHostileMobs,
                allowPassiveMobs,
                getBlacklistedPlayers(),
                glyphColor,
                centerTypeId,
                radius,
                energy,
                barrierHealth,
                enabled,
                active,
                getCurrentFuelCostPerMinute(),
                passiveCircleCounts,
                ownerUuid,
                excludedPlayers,
                getControllerWhitelist(),
                CenterTargetPolicy.canEdit(this, player),
                CenterTargetPolicy.canManageControllers(this, player),
                getTeleportLinkMode(),
                getTeleportDestinationLabel(),
                getTeleportCode(),
                getSelectedTeleportDestinationCode(),
                getTeleportDestinationInfo());
        menu.bindCenter(this);
        return menu;
    }

    /**
     * Full save. Circle counts, scan time and presence are left out, while the pending
     * transformation and consumed circles are written so a reload can finish or undo them.
     */
    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_("DataVersion", DATA_VERSION);
        tag.m_128359_("CenterType", centerTypeId.toString());
        if (unknownRecoveryType != null) {
            tag.m_128359_("UnknownRecoveryType", unknownRecoveryType.toString());
        }
        tag.m_128405_("Radius", radius);
        tag.m_128356_("Energy", energy);
        tag.m_128356_("FuelCostRemainder", fuelCostRemainder);
        tag.m_128350_("BarrierHealth", barrierHealth);
        tag.m_128379_("Enabled", enabled);
        tag.m_128379_("Active", active);
        tag.m_128379_("ParticlesEnabled", particlesEnabled);
        tag.m_128405_("GlyphColor", glyphColor);
        tag.m_128379_("AllowHostileMobs", allowHostileMobs);
        tag.m_128379_("AllowPassiveMobs", allowPassiveMobs);
        tag.m_128359_("CustomNameText", customName);
        tag.m_128405_("LegacyComboMigrationVersion", legacyComboMigrationVersion);
        tag.m_128379_("Temporary", temporary);
        tag.m_128356_("TemporaryExpiresAt", temporaryExpiresAt);
        tag.m_128379_("StructureTrap", structureTrap);
        if (ownerUuid != null) {
            tag.m_128362_("Owner", ownerUuid);
        }
        saveCenterIdentityAndTeleportLink(tag);
        saveAccessLists(tag);
        tag.m_128365_("FuelInventory", fuelSlot.serializeNBT());
        tag.m_128365_("ReforgeInventory", reforgeWeaponSlot.serializeNBT());
        tag.m_128365_("OctagonGridInventory", octagonGrid.serializeNBT());

        ListTag circleList = new ListTag();
        for (ConsumedCircle circle : transformationCircles) {
            CompoundTag circleTag = new CompoundTag();
            circleTag.m_128356_("Pos", circle.pos().m_121878_());
            circleTag.m_128359_("Type", circle.type().m_7912_());
            circleList.add(circleTag);
        }
        tag.m_128365_("TransformationCircles", circleList);

        if (pendingTransformation != null) {
            CompoundTag pendingTag = new CompoundTag();
            pendingTag.m_128359_("OutputType", pendingTransformation.outputType().toString());
            ListTag consumedList = new ListTag();
            for (BlockPos position : pendingTransformation.consumedPositions()) {
                consumedList.add(LongTag.m_128882_(position.m_121878_()));
            }
            pendingTag.m_128365_("ConsumedPositions", consumedList);
            tag.m_128365_("PendingTransformation", pendingTag);
        }
    }

    /**
     * Full load that tolerates older saves: lowercase keys, a float "fuel" energy, an "inventory"
     * fuel key and old energy units. Enabled, ParticlesEnabled and both mob filters default to
     * true when absent.
     */
    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        int savedVersion = tag.m_128451_("DataVersion");
        // A stored id missing from the registry is kept in unknownRecoveryType and the center
        // loads as blank.
        ResourceLocation stored = ResourceLocation.m_135820_(tag.m_128461_("CenterType"));
        if (stored != null && MagicCenterTypeRegistry.contains(stored)) {
            centerTypeId = stored;
        } else if (stored != null) {
            unknownRecoveryType = stored;
            centerTypeId = MagicCenterTypeRegistry.BLANK;
        }
        if (tag.m_128425_("UnknownRecoveryType", 8)) {
            unknownRecoveryType = ResourceLocation.m_135820_(tag.m_128461_("UnknownRecoveryType"));
        }
        if (tag.m_128425_("Radius", 3)) {
            radius = normalizeRadius(tag.m_128451_("Radius"));
        }
        if (tag.m_128425_("Energy", 4)) {
            long storedEnergy = Math.max(0L, tag.m_128454_("Energy"));
            // Positive old-version values become ceil(stored / 1200); example: 2500 becomes 3 and
            // 1200 becomes 1.
            energy = savedVersion < DATA_VERSION && storedEnergy > 0L
                    ? 1L + (storedEnergy - 1L) / LEGACY_ENERGY_PER_STONE : storedEnergy;
        } else if (tag.m_128425_("fuel", 5)) {
            energy = Math.max(0L, (long) Math.ceil(tag.m_128457_("fuel")));
        }
        // The remainder is folded below 1200.
        fuelCostRemainder = Math.max(0L, tag.m_128454_("FuelCostRemainder"))
                % LEGACY_ENERGY_PER_STONE;
        barrierHealth = Math.max(0F, tag.m_128457_("BarrierHealth"));
        enabled = !tag.m_128441_("Enabled") || tag.m_128471_("Enabled");
        active = tag.m_128471_("Active");
        particlesEnabled = tag.m_128441_("ParticlesEnabled")
                ? tag.m_128471_("ParticlesEnabled")
                : !tag.m_128441_("particlesEnabled") || tag.m_128471_("particlesEnabled");
        glyphColor = tag.m_128441_("GlyphColor")
                ? tag.m_128451_("GlyphColor") & 0x00FFFFFF
                : tag.m_128441_("glyphColor") ? tag.m_128451_("glyphColor") & 0x00FFFFFF : 0xFFFFFF;
        allowHostileMobs = tag.m_128441_("AllowHostileMobs")
                ? tag.m_128471_("AllowHostileMobs")
                : !tag.m_128441_("allowHostileMobs") || tag.m_128471_("allowHostileMobs");
        allowPassiveMobs = tag.m_128441_("AllowPassiveMobs")
                ? tag.m_128471_("AllowPassiveMobs")
                : !tag.m_128441_("allowPassiveMobs") || tag.m_128471_("allowPassiveMobs");
        customName = tag.m_128461_("CustomNameText");
        legacyComboMigrationVersion = tag.m_128451_("LegacyComboMigrationVersion");
        temporary = tag.m_128471_("Temporary");
        // Expiry is read only for temporary centers; others get -1.
        temporaryExpiresAt = temporary ? tag.m_128454_("TemporaryExpiresAt") : -1L;
        structureTrap = tag.m_128471_("StructureTrap");
        ownerUuid = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        // Runs after ownerUuid is set, because controller loading skips the owner.
        loadCenterIdentityAndTeleportLink(tag);
        loadAccessLists(tag);

        // Circles without a position are skipped; unknown types load as ATTACK.
        List<ConsumedCircle> circles = new ArrayList<>();
        ListTag circleList = tag.m_128437_("TransformationCircles", 10);
        for (int index = 0; index < circleList.size(); index++) {
            CompoundTag circleTag = circleList.m_128728_(index);
            if (!circleTag.m_128425_("Pos", 4)) {
                continue;
            }
            circles.add(new ConsumedCircle(BlockPos.m_122022_(circleTag.m_128454_("Pos")),
                    parseCircleType(circleTag.m_128461_("Type"))));
        }
        transformationCircles = List.copyOf(circles);

        if (tag.m_128425_("FuelInventory", 10)) {
            fuelSlot.deserializeNBT(tag.m_128469_("FuelInventory"));
        } else if (tag.m_128425_("inventory", 10)) {
            fuelSlot.deserializeNBT(tag.m_128469_("inventory"));
        }
        if (tag.m_128425_("ReforgeInventory", 10)) {
            reforgeWeaponSlot.deserializeNBT(tag.m_128469_("ReforgeInventory"));
        }
        if (tag.m_128425_("OctagonGridInventory", 10)) {
            octagonGrid.deserializeNBT(tag.m_128469_("OctagonGridInventory"));
        }

        // Cleared first so a tag without pending data leaves none; an unparseable output id drops
        // the entry.
        pendingTransformation = null;
        if (tag.m_128425_("PendingTransformation", 10)) {
            CompoundTag pendingTag = tag.m_128469_("PendingTransformation");
            ResourceLocation outputType = ResourceLocation.m_135820_(pendingTag.m_128461_("OutputType"));
            if (outputType != null) {
                List<BlockPos> positions = new ArrayList<>();
                ListTag consumedList = pendingTag.m_128437_("ConsumedPositions", 4);
                for (int index = 0; index < consumedList.size(); index++) {
                    positions.add(BlockPos.m_122022_(((LongTag) consumedList.get(index)).m_7046_()));
                }
                pendingTransformation = new PendingTransformation(outputType, List.copyOf(positions));
            }
        }

        // Counts are rebuilt by the next scan.
        passiveCircleCounts = CircleCounts.ZERO;
        passiveCacheDirty = true;
        lastPassiveScan = Long.MIN_VALUE;
    }

    /**
     * Copies valid names into target until limit, skipping names already in target or
     * duplicateCheckNames, both ignoring case.
     */
    private static void readPlayerNameSet(ListTag list, Set<String> target, int limit, Set<String> duplicateCheckNames) {
        for (int index = 0; index < list.size() && target.size() < limit; index++) {
            String name = list.m_128778_(index);
            if (isValidPlayerName(name)
                    && findIgnoreCase(target, name) == null
                    && findIgnoreCase(duplicateCheckNames, name) == null) {
                target.add(name);
            }
        }
    }

    /**
     * Client subset: display state, presence, temporary and trap flags, channel timing and the
     * reforge and flag inventories. Fuel, access lists and teleport destinations are left out.
     */
    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("CenterType", centerTypeId.toString());
        tag.m_128405_("Radius", radius);
        tag.m_128356_("Energy", energy);
        tag.m_128350_("BarrierHealth", barrierHealth);
        tag.m_128379_("Enabled", enabled);
        tag.m_128379_("Active", active);
        tag.m_128379_("ParticlesEnabled", particlesEnabled);
        tag.m_128405_("GlyphColor", glyphColor);
        tag.m_128379_("AuthorizedPlayerInside", authorizedPlayerInside);
        tag.m_128356_("AuthorizedEntryGameTime", authorizedEntryGameTime);
        tag.m_128379_("Temporary", temporary);
        tag.m_128379_("StructureTrap", structureTrap);
        if (temporary) {
            tag.m_128356_("TemporaryExpiresAt", temporaryExpiresAt);
        }
        // Channel fields are sent only while a channel exists; start health and observed hurt time
        // stay on the server.
        if (teleportChannelPlayer != null) {
            tag.m_128362_("TeleportChannelPlayer", teleportChannelPlayer);
            tag.m_128356_("TeleportChannelStartTime", teleportChannelStartTime);
            tag.m_128405_("TeleportChannelDuration", teleportChannelDurationTicks);
        }
        tag.m_128365_("ReforgeInventory", reforgeWeaponSlot.serializeNBT());
        tag.m_128365_("OctagonGridInventory", octagonGrid.serializeNBT());
        return tag;
    }

    /**
     * Both client update paths read through readClientTag.
     */
    @Override
    public void handleUpdateTag(CompoundTag tag) {
        HolderLookup.Provider provider = PersistenceCompat.registries(this);
        readClientTag(tag, provider);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet) {
        HolderLookup.Provider provider = PersistenceCompat.registries(this);
        readClientTag(packet.m_131708_(), provider);
    }

    /**
     * Absent booleans read as false here, unlike the full load, because m_5995_ writes each of
     * them. Missing inventories clear the client copies.
     */
    private void readClientTag(CompoundTag tag, HolderLookup.Provider provider) {
        ResourceLocation typeId = ResourceLocation.m_135820_(tag.m_128461_("CenterType"));
        centerTypeId = typeId != null && MagicCenterTypeRegistry.contains(typeId)
                ? typeId : MagicCenterTypeRegistry.BLANK;
        radius = normalizeRadius(tag.m_128451_("Radius"));
        energy = Math.max(0L, tag.m_128454_("Energy"));
        barrierHealth = Math.max(0F, tag.m_128457_("BarrierHealth"));
        enabled = tag.m_128471_("Enabled");
        active = tag.m_128471_("Active");
        particlesEnabled = tag.m_128471_("ParticlesEnabled");
        glyphColor = tag.m_128451_("GlyphColor") & 0x00FFFFFF;
        authorizedPlayerInside = tag.m_128471_("AuthorizedPlayerInside");
        authorizedEntryGameTime = tag.m_128425_("AuthorizedEntryGameTime", 4)
                ? tag.m_128454_("AuthorizedEntryGameTime") : -1L;
        temporary = tag.m_128471_("Temporary");
        temporaryExpiresAt = temporary && tag.m_128425_("TemporaryExpiresAt", 4)
                ? tag.m_128454_("TemporaryExpiresAt") : -1L;
        structureTrap = tag.m_128471_("StructureTrap");
        teleportChannelPlayer = tag.m_128403_("TeleportChannelPlayer")
                ? tag.m_128342_("TeleportChannelPlayer") : null;
        teleportChannelStartTime = teleportChannelPlayer == null
                ? -1L : tag.m_128454_("TeleportChannelStartTime");
        teleportChannelDurationTicks = teleportChannelPlayer == null
                ? 0 : Math.max(1, tag.m_128451_("TeleportChannelDuration"));
        if (tag.m_128425_("ReforgeInventory", 10)) {
            reforgeWeaponSlot.deserializeNBT(tag.m_128469_("ReforgeInventory"));
        } else {
            reforgeWeaponSlot.setStackInSlot(0, ItemStack.f_41583_);
        }
        if (tag.m_128425_("OctagonGridInventory", 10)) {
            octagonGrid.deserializeNBT(tag.m_128469_("OctagonGridInventory"));
        } else {
            clearOctagonGrid();
        }
    }

    /**
     * Block update packet for this entity, read on the client by onDataPacket.
     */
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    /**
     * Drops every inventory at the center position. Temporary centers, traps and
     * removeWithoutDrops only clear contents and energy, while removeForPacking clears only the
     * flag grid.
     */
    public void dropContents() {
        if (f_58857_ == null) {
            return;
        }
        if (suppressContentsDrop || temporary || structureTrap) {
            // 临时中心、结构陷阱或禁止掉落时只清空内容，不掉落。
            fuelSlot.setStackInSlot(0, ItemStack.f_41583_);
            reforgeWeaponSlot.setStackInSlot(0, ItemStack.f_41583_);
            clearOctagonGrid();
            energy = 0L;
            return;
        }
        for (int slot = 0; slot < fuelSlot.getSlots(); slot++) {
            ItemStack stack = fuelSlot.extractItem(slot, Integer.MAX_VALUE, false);
            if (!stack.m_41619_()) {
                Containers.m_18992_(f_58857_, f_58858_.m_123341_(), f_58858_.m_123342_(),
                        f_58858_.m_123343_(), stack);
            }
        }
        for (int slot = 0; slot < reforgeWeaponSlot.getSlots(); slot++) {
            ItemStack stack = reforgeWeaponSlot.extractItem(slot, Integer.MAX_VALUE, false);
            if (!stack.m_41619_()) {
                Containers.m_18992_(f_58857_, f_58858_.m_123341_(), f_58858_.m_123342_(),
                        f_58858_.m_123343_(), stack);
            }
        }
        if (suppressOctagonDrop) {
            clearOctagonGrid();
        } else {
            for (int slot = 0; slot < octagonGrid.getSlots(); slot++) {
                ItemStack stack = octagonGrid.extractItem(slot, Integer.MAX_VALUE, false);
                if (!stack.m_41619_()) {
                    Containers.m_18992_(f_58857_, f_58858_.m_123341_(), f_58858_.m_123342_(),
                            f_58858_.m_123343_(), stack);
                }
            }
        }

        // 剩余能量按灵石掉落，每堆最多 64 个。
        long wholeStones = energy;
        energy = 0L;
        // Example: energy 130 drops stacks of 64, 64 and 2.
        while (wholeStones > 0L) {
            int count = (int) Math.min(64L, wholeStones);
            Containers.m_18992_(f_58857_, f_58858_.m_123341_(), f_58858_.m_123342_(),
                    f_58858_.m_123343_(),
                    new ItemStack(ModItems.SPIRIT_STONE.get(), count));
            wholeStones -= count;
        }
    }

    /** Creates a portable copy of this center's configuration. */
    public CompoundTag createPortableConfigurationTag(HolderLookup.Provider registries) {
        // Holds settings, identity, teleport destinations, access lists and the flag grid, but no
        // energy, fuel or reforge item. DataVersion is current, so loading it does not rescale
        // anything.
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("DataVersion", DATA_VERSION);
        tag.m_128359_("CenterType", centerTypeId.toString());
        tag.m_128405_("Radius", radius);
        tag.m_128379_("Enabled", enabled);
        tag.m_128379_("ParticlesEnabled", particlesEnabled);
        tag.m_128405_("GlyphColor", glyphColor);
        tag.m_128379_("AllowHostileMobs", allowHostileMobs);
        tag.m_128379_("AllowPassiveMobs", allowPassiveMobs);
        tag.m_128359_("CustomNameText", customName);
        if (ownerUuid != null) {
            tag.m_128362_("Owner", ownerUuid);
        }
        saveCenterIdentityAndTeleportLink(tag);
        saveAccessLists(tag);
        tag.m_128365_("OctagonGridInventory", octagonGrid.serializeNBT());
        return tag;
    }

    /** Applies a portable configuration without restoring live energy, active state or fuel. */
    public void applyPortableConfigurationTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Loads a copy through the normal path, then strips live state. A radius above 5 becomes
        // 5, and 3 stays 3.
        m_142466_(tag.m_6426_());
        radius = normalizeRadius(Math.min(5, radius));
        energy = 0L;
        fuelCostRemainder = 0L;
        barrierHealth = 0F;
        active = false;
        temporary = false;
        temporaryExpiresAt = -1L;
        structureTrap = false;
        suppressContentsDrop = false;
        suppressOctagonDrop = false;
        pendingTransformation = null;
        transformationCircles = List.of();
        fuelSlot.setStackInSlot(0, ItemStack.f_41583_);
        reforgeWeaponSlot.setStackInSlot(0, ItemStack.f_41583_);
        setChangedAndSync();
    }

    public boolean isTemporary() {
        return temporary;
    }

    public long getTemporaryExpiresAt() {
        return temporaryExpiresAt;
    }

    /**
     * 清除传送链接、能量与燃料等实时状态，并将方块实体转换为临时中心。
     */
    public void markTemporary(long temporaryExpiresAt) {
        // A fresh id and no links mean the original's code does not reach this copy. It starts
        // active exactly when enabled, with no energy or fuel.
        centerId = UUID.randomUUID();
        teleportLinkedDimension = null;
        teleportLinkedPos = null;
        teleportLinkedCenterId = null;
        teleportSourceCenterId = null;
        teleportDestinationCodes.clear();
        selectedTeleportDestinationCode = "";
        teleportChannelPlayer = null;
        teleportChannelStartTime = -1L;
        teleportChannelDurationTicks = 0;
        teleportChannelStartHealth = 0F;
        teleportChannelObservedHurtTime = 0;
        temporary = true;
        // Negative expiry times are raised to 0.
        this.temporaryExpiresAt = Math.max(0L, temporaryExpiresAt);
        active = enabled;
        energy = 0L;
        fuelCostRemainder = 0L;
        barrierHealth = 0F;
        pendingTransformation = null;
        transformationCircles = List.of();
        fuelSlot.setStackInSlot(0, ItemStack.f_41583_);
        reforgeWeaponSlot.setStackInSlot(0, ItemStack.f_41583_);
        setChangedAndSync();
    }

    /**
     * Only non-empty slots are written, avoiding change callbacks for empty ones.
     */
    private void clearOctagonGrid() {
        for (int slot = 0; slot < octagonGrid.getSlots(); slot++) {
            if (!octagonGrid.getStackInSlot(slot).m_41619_()) {
                octagonGrid.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }
    }

    /** 打包移除时不掉落阵旗网格中的物品。 */
    public void removeForPacking() {
        // dropContents then skips only the flag grid; fuel and the reforge item still drop.
        suppressOctagonDrop = true;
        if (f_58857_ != null && !f_58857_.f_46443_) {
            f_58857_.m_7471_(f_58858_, false);
        }
    }

    /**
     * All drops are suppressed. A temporary teleport center is first forgotten by the automatic
     * teleport behavior and detached from its partners.
     */
    public void removeWithoutDrops() {
        suppressContentsDrop = true;
        if (f_58857_ != null && !f_58857_.f_46443_) {
            if (temporary && MagicCenterTypeRegistry.TELEPORT.equals(centerTypeId)) {
                TeleportCenterBehavior.forgetAutomaticCenter(this);
                unlinkTeleportPair();
            }
            f_58857_.m_7471_(f_58858_, false);
        }
    }

    /**
     * Marks changed and, on the server, sends a block update with the same old and new state so
     * clients refresh this entity.
     */
    private void setChangedAndSync() {
        m_6596_();
        if (f_58857_ != null && !f_58857_.f_46443_) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 2);
        }
    }

    /**
     * Output type and the circle positions it consumes, saved so recovery can finish the change.
     */
    public record PendingTransformation(ResourceLocation outputType, List<BlockPos> consumedPositions) {
    }

    /**
     * Position and type of one consumed circle, used to rebuild it on break.
     */
    public record ConsumedCircle(BlockPos pos, CircleType type) {
    }

    /**
     * A resolved destination: its level and center entity.
     */
    public record ResolvedTeleportTarget(ServerLevel level, MagicCenterBlockEntity center) {
    }

    /**
     * Outcomes of addTeleportDestination, one per check it can fail or pass.
     */
    public enum TeleportLinkResult {
        ADDED,
        ALREADY_LINKED,
        INVALID_CODE,
        SELF,
        NOT_FOUND,
        FULL
    }

    /**
     * One legacy combo match: the combo block, the resulting type and the found circle positions.
     */
    private record LegacyComboMatch(BlockPos comboPos, ResourceLocation outputType,
                                    List<BlockPos> circlePositions) {
    }

    /**
     * ZERO is the shared empty count used whenever the cache is reset.
     */
    public record CircleCounts(int attack, int defense, int regeneration) {
        public static final CircleCounts ZERO = new CircleCounts(0, 0, 0);
    }
}
