/*
 * Backs the magic center's screen as a container menu: it lays out a fuel slot, a reforge-weapon
 * slot, a 24-slot three-ring octagon grid of formation flags and the player's inventory, and
 * carries the center's settings as plain fields. Built from a FriendlyByteBuf, the menu reads the
 * values the server wrote; built with handlers, it takes them as arguments and, once bindCenter
 * runs, pulls them from the MagicCenterBlockEntity each time m_38946_ runs. Numeric state is
 * mirrored into a 14-slot ContainerData by seedDataFromFields, and the displayed* getters decode
 * it from there. Slot permissions ask CenterTargetPolicy when a center is bound and fall back to
 * the received canControlCenter flag otherwise.
 */
package com.example.immortal_cultivation_mod.magicritual.ui;

import com.example.immortal_cultivation_mod.guidance.DaoGuidanceSystem;
import com.example.immortal_cultivation_mod.magicritual.block.ModBlocks;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlockEntity;
import com.example.immortal_cultivation_mod.magicritual.center.CenterTargetPolicy;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterTypeRegistry;
import com.example.immortal_cultivation_mod.magicritual.center.TeleportDestinationInfo;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.items.SlotItemHandler;

public class CenterFuelMenu extends AbstractContainerMenu {
    /**
     * Screen size; the slot coordinates below are offsets inside this 420 by 354 area.
     */
    public static final int GUI_WIDTH = 420;
    public static final int GUI_HEIGHT = 354;

    public static final int FUEL_SLOT_X = 381;
    public static final int FUEL_SLOT_Y = 105;
    public static final int WEAPON_SLOT_X = 381;
    public static final int WEAPON_SLOT_Y = 72;
    /**
     * 8 slots per ring times 3 rings gives 24 grid slots, the same size as the grid handler the
     * buffer constructor creates.
     */
    public static final int OCTAGON_LAYER_SIZE = 8;
    public static final int OCTAGON_LAYER_COUNT = 3;

    public static final int OCTAGON_SLOT_COUNT = OCTAGON_LAYER_SIZE * OCTAGON_LAYER_COUNT;
    /**
     * Entry i gives x and y for grid handler slot i, so the ring is i / 8; the rings share a
     * center near (202, 132), with the inner ring 30 px out, the middle 56 and the outer 82.
     */
    public static final int[][] OCTAGON_SLOT_POSITIONS = {
            // Inner layer, from top center clockwise.
            {202, 102}, {223, 111}, {232, 132}, {223, 153}, {202, 162}, {181, 153}, {172, 132}, {181, 111},
            // Middle layer.
            {202, 76}, {242, 92}, {258, 132}, {242, 172}, {202, 188}, {162, 172}, {146, 132}, {162, 92},
            // Outer layer.
            {202, 50}, {260, 74}, {284, 132}, {260, 190}, {202, 214}, {144, 190}, {120, 132}, {144, 74}
    };
    public static final int PLAYER_INVENTORY_X = 129;
    public static final int PLAYER_INVENTORY_Y = 266;

    private final ContainerLevelAccess access;
    private final IItemHandler fuelHandler;
    private final IItemHandler reforgeWeaponHandler;
    private final IItemHandler octagonGridHandler;
    /**
     * Tab flags are set through the setters below and only matter while no center is bound, where
     * they decide which slots are enabled.
     */
    private boolean octagonTabActive;
    private boolean teleportTabActive;

    public final BlockPos centerPos;
    public boolean allowHostileMobs;
    public boolean allowPassiveMobs;
    public final java.util.Set<String> blacklistedPlayers = new java.util.HashSet<>();
    public final java.util.Set<String> controllerPlayers = new java.util.HashSet<>();

    /**
     * Menu slot indices follow the order slots are added: 0 fuel, 1 weapon, 2 to 25 grid, 26 to 52
     * main inventory, 53 to 61 hotbar; HOTBAR_END (62) is exclusive.
     */
    private static final int FUEL_SLOT = 0;
    private static final int WEAPON_SLOT = 1;
    public static final int OCTAGON_SLOT_START = 2;
    public static final int OCTAGON_SLOT_END = OCTAGON_SLOT_START + OCTAGON_SLOT_COUNT;
    private static final int CONTAINER_END = OCTAGON_SLOT_END;
    private static final int PLAYER_INV_START = CONTAINER_END;
    private static final int PLAYER_INV_END = PLAYER_INV_START + 27;
    private static final int HOTBAR_END = PLAYER_INV_END + 9;

    public boolean particlesEnabled;
    public int glyphColor;
    public ResourceLocation centerTypeId;
    public int radius;
    public long energy;
    public float barrierHealth;
    public boolean enabled;
    public boolean active;
    public int fuelCostPerMinute;
    public int attackCircles;
    public int defenseCircles;
    public int regenerationCircles;
    public UUID ownerUuid;
    public String ownerLabel = "-";
    public final java.util.Set<UUID> excludedPlayerUuids = new java.util.HashSet<>();
    private boolean canControlCenter;
    private boolean canManageControllers;
    /**
     * -1 means no destination is selected; replaceTeleportDestinations sets 0 when one is.
     */
    public int teleportLinkMode = -1;
    public String teleportDestinationLabel = "-";
    public String teleportCode = "";
    public String selectedTeleportDestinationCode = "";
    public final List<TeleportDestinationInfo> teleportDestinations = new ArrayList<>();
    /**
     * Each counter is bumped whenever its list is replaced, so a caller can notice a change by
     * comparing the value it saw last.
     */
    private int accessRevision;
    private int teleportRevision;

    /**
     * Index of each value inside centerData; energy takes four slots and barrier health two, 14 in
     * all.
     */
    private static final int DATA_RADIUS = 0;
    private static final int DATA_ENERGY_LOW = 1;
    private static final int DATA_ENERGY_HIGH = 2;
    private static final int DATA_ENABLED = 3;
    private static final int DATA_ACTIVE = 4;
    private static final int DATA_COST = 5;
    private static final int DATA_ATTACK = 6;
    private static final int DATA_DEFENSE = 7;
    private static final int DATA_REGENERATION = 8;
    private static final int DATA_BARRIER_HEALTH = 9;
    private static final int DATA_TELEPORT_LINK_MODE = 10;
    private static final int DATA_ENERGY_UPPER_LOW = 11;
    private static final int DATA_ENERGY_UPPER_HIGH = 12;
    private static final int DATA_BARRIER_HEALTH_HIGH = 13;
    private static final int DATA_COUNT = 14;
    private final ContainerData centerData;
    /**
     * Null until bindCenter runs; while null, permission and slot checks use the received flags
     * and tab state instead.
     */
    private MagicCenterBlockEntity centerRef;

    /**
     * Arguments of the this(...) call are evaluated left to right, so centerPos, the two mob flags
     * and the blacklist are the first values read; the body then reads the rest in a fixed order
     * that must match how the buffer was written. The delegate starts from defaults, which the
     * body overwrites before reseeding the data slots.
     */
    public CenterFuelMenu(int id, Inventory playerInv, FriendlyByteBuf extraData) {
        this(id, playerInv, new ItemStackHandler(1), new ItemStackHandler(1), new ItemStackHandler(OCTAGON_SLOT_COUNT),
                ContainerLevelAccess.NULL, extraData.m_130135_(), extraData.readBoolean(), extraData.readBoolean(),
                extraData.m_236838_(HashSet::new, FriendlyByteBuf::m_130277_), 0xFFFFFF);
        particlesEnabled = extraData.readBoolean();
        glyphColor = extraData.readInt();
        centerTypeId = extraData.m_130281_();
        radius = extraData.m_130242_();
        // Energy and the destinations' energy costs come as var-longs, as the server writes them.
        energy = extraData.m_130258_();
        barrierHealth = extraData.readFloat();
        enabled = extraData.readBoolean();
        active = extraData.readBoolean();
        fuelCostPerMinute = extraData.m_130242_();
        attackCircles = extraData.m_130242_();
        defenseCircles = extraData.m_130242_();
        regenerationCircles = extraData.m_130242_();
        // A leading boolean tells whether an owner UUID follows; without it ownerUuid stays null.
        if (extraData.readBoolean()) {
            ownerUuid = extraData.m_130259_();
        }
        ownerLabel = extraData.m_130277_();
        int excludedCount = extraData.m_130242_();
        for (int i = 0; i < excludedCount; i++) {
            excludedPlayerUuids.add(extraData.m_130259_());
        }
        controllerPlayers.addAll(extraData.m_236838_(HashSet::new, FriendlyByteBuf::m_130277_));
        canControlCenter = extraData.readBoolean();
        canManageControllers = extraData.readBoolean();
        teleportLinkMode = extraData.m_130242_();
        teleportDestinationLabel = extraData.m_130277_();
        teleportCode = extraData.m_130277_();
        selectedTeleportDestinationCode = extraData.m_130277_();
        // At most 32 destinations are read, whatever count the buffer gives.
        int teleportCount = Math.min(32, extraData.m_130242_());
        for (int i = 0; i < teleportCount; i++) {
            teleportDestinations.add(new TeleportDestinationInfo(
                    extraData.m_130277_(), extraData.m_130277_(), extraData.m_130242_(), extraData.m_130258_(), extraData.readBoolean()));
        }
        seedDataFromFields();
    }

    /**
     * Fills in defaults: blank center type, radius 5, no energy, enabled, inactive, 16 fuel per
     * minute, zero circles, no owner, no control rights, link mode -1 and no destinations.
     */
    public CenterFuelMenu(int id, Inventory playerInv, IItemHandler fuelHandler, IItemHandler reforgeWeaponHandler, IItemHandler octagonGridHandler,
                          ContainerLevelAccess access, BlockPos centerPos, boolean allowHostileMobs, boolean allowPassiveMobs,
                          Set<String> blacklistedPlayers, int glyphColor) {
        this(id, playerInv, fuelHandler, reforgeWeaponHandler, octagonGridHandler, access, centerPos, allowHostileMobs, allowPassiveMobs,
                blacklistedPlayers, glyphColor, new ResourceLocation("immortal_cultivation_mod", "blank"), 5, 0L, 0.0F, true, false, 16, MagicCenterBlockEntity.CircleCounts.ZERO, null, Set.of(), Set.of(), false, false, -1, "-", "", "", List.of());
    }

    /**
     * Copies each argument into fields, then creates and seeds the data slots, hands them to the
     * menu, and adds slots in exactly the index order the constants above expect.
     */
    public CenterFuelMenu(int id, Inventory playerInv, IItemHandler fuelHandler, IItemHandler reforgeWeaponHandler, IItemHandler octagonGridHandler,
                          ContainerLevelAccess access, BlockPos centerPos, boolean allowHostileMobs, boolean allowPassiveMobs,
                          Set<String> blacklistedPlayers, int glyphColor, ResourceLocation centerTypeId, int radius, long energy, float barrierHealth,
                          boolean enabled, boolean active, int fuelCostPerMinute, MagicCenterBlockEntity.CircleCounts circles,
                          UUID ownerUuid, Set<UUID> excludedPlayerUuids, Set<String> controllerPlayers, boolean canControlCenter,
                          boolean canManageControllers, int teleportLinkMode, String teleportDestinationLabel, String teleportCode,
                          String selectedTeleportDestinationCode, List<TeleportDestinationInfo> teleportDestinations) {
        super(ModMenuTypes.CENTER_FUEL.get(), id);
        this.access = access;
        this.fuelHandler = fuelHandler;
        this.reforgeWeaponHandler = reforgeWeaponHandler;
        this.octagonGridHandler = octagonGridHandler;
        this.centerPos = centerPos;
        this.allowHostileMobs = allowHostileMobs;
        this.allowPassiveMobs = allowPassiveMobs;
        this.blacklistedPlayers.addAll(blacklistedPlayers);
        // Keeps only the RGB bits, e.g. 0xFF123456 becomes 0x123456.
        this.glyphColor = glyphColor & 0xFFFFFF;
        this.centerTypeId = centerTypeId;
        this.radius = radius;
        this.energy = energy;
        this.barrierHealth = barrierHealth;
        this.enabled = enabled;
        this.active = active;
        this.fuelCostPerMinute = fuelCostPerMinute;
        this.attackCircles = circles.attack();
        this.defenseCircles = circles.defense();
        this.regenerationCircles = circles.regeneration();
        this.ownerUuid = ownerUuid;
        this.ownerLabel = ownerUuid == null ? "-" : ownerUuid.toString();
        this.excludedPlayerUuids.addAll(excludedPlayerUuids);
        this.controllerPlayers.addAll(controllerPlayers);
        this.canControlCenter = canControlCenter;
        this.canManageControllers = canManageControllers;
        this.teleportLinkMode = teleportLinkMode;
        this.teleportDestinationLabel = teleportDestinationLabel;
        this.teleportCode = teleportCode;
        this.selectedTeleportDestinationCode = selectedTeleportDestinationCode;
        this.teleportDestinations.addAll(teleportDestinations);

        // Seeding before m_38884_ means the data slots already hold the field values when they are
        // handed to the menu.
        this.centerData = new SimpleContainerData(DATA_COUNT);
        seedDataFromFields();
        this.m_38884_(centerData);

        // Fuel slot: taking from it needs permission; it is enabled whenever a center is bound,
        // else only while neither the grid tab nor the teleport tab is shown.
        this.m_38897_(new SlotItemHandler(fuelHandler, FUEL_SLOT, FUEL_SLOT_X, FUEL_SLOT_Y) {
            @Override public boolean m_8010_(Player player) { return mayWithdrawFuel(player); }
            @Override public boolean m_6659_() { return centerRef != null || (!octagonTabActive && !teleportTabActive); }
        });

        this.m_38897_(new SlotItemHandler(reforgeWeaponHandler, 0, WEAPON_SLOT_X, WEAPON_SLOT_Y) {
            @Override public boolean m_8010_(Player player) { return mayWithdrawFuel(player); }
            // Accepts a stack only for a reforge-blade center and only if the stack passes
            // m_41763_.
            @Override public boolean m_5857_(ItemStack stack) { return isReforgeBlade() && stack.m_41763_(); }
            // Also stays enabled while it holds an item even when the center is not a reforge
            // blade, so an item left there stays reachable.
            @Override public boolean m_6659_() { return (centerRef != null || (!octagonTabActive && !teleportTabActive)) && (isReforgeBlade() || m_6657_()); }
        });

        for (int i = 0; i < OCTAGON_SLOT_COUNT; i++) {
            int[] position = OCTAGON_SLOT_POSITIONS[i];
            this.m_38897_(new SlotItemHandler(octagonGridHandler, i, position[0], position[1]) {
                @Override public void m_5852_(ItemStack stack) {
                    // The old contents are copied before super replaces them, so the comparison
                    // below still sees what was there.
                    ItemStack previous = m_7993_().m_41777_();
                    super.m_5852_(stack);
                    // Counts as an insertion when a flag lands on a slot that held no flag, or
                    // when the flag count grows; e.g. 2 flags to 3 records the event, 3 to 2 does
                    // not. The guidance event is recorded only when the menu's player is a
                    // ServerPlayer.
                    boolean inserted = ModItems.isFormationFlag(stack.m_41720_())
                            && (!ModItems.isFormationFlag(previous.m_41720_()) || stack.m_41613_() > previous.m_41613_());
                    if (inserted && playerInv.f_35978_ instanceof ServerPlayer serverPlayer) {
                        DaoGuidanceSystem.record(serverPlayer, "insert_flag");
                    }
                }
                @Override public boolean m_8010_(Player player) { return mayEditOctagonGrid(player); }
                // Only formation flags may be placed, and only when canControlCenter was true when
                // the menu was built.
                @Override public boolean m_5857_(ItemStack stack) { return canControlCenter && ModItems.isFormationFlag(stack.m_41720_()); }
                // Grid slots are enabled with a bound center, else only while the grid tab is
                // shown and the teleport tab is not.
                @Override public boolean m_6659_() { return centerRef != null || (octagonTabActive && !teleportTabActive); }
            });
        }

        // Main inventory rows use inventory indices 9 to 35, e.g. row 1, column 2 is 2 + 9 + 9 =
        // 20, on an 18 px grid; the hotbar row (indices 0 to 8) sits 58 px below the first row.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.m_38897_(new Slot(playerInv, col + row * 9 + 9, PLAYER_INVENTORY_X + col * 18, PLAYER_INVENTORY_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            this.m_38897_(new Slot(playerInv, col, PLAYER_INVENTORY_X + col * 18, PLAYER_INVENTORY_Y + 58));
        }
    }

    /**
     * Moves the stack of the given slot between the center slots and the player's inventory and
     * returns a copy of the original stack, or an empty stack when nothing moved.
     */
    @Override public ItemStack m_7648_(Player player, int index) {
        ItemStack copy = ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(index);
        if (slot == null || !slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        copy = stack.m_41777_();
        // From a center slot the stack goes to the player's slots, but only if the player may take
        // from that slot; otherwise nothing moves.
        if (index < CONTAINER_END) {
            if (!slot.m_8010_(player) || !this.m_38903_(stack, PLAYER_INV_START, HOTBAR_END, true)) return ItemStack.f_41583_;
        } else if (ModItems.isSpiritStone(stack.m_41720_())) {
            if (!this.m_38903_(stack, FUEL_SLOT, FUEL_SLOT + 1, false)) return ItemStack.f_41583_;
        } else if (isReforgeBlade() && stack.m_41763_()) {
            if (!this.m_38903_(stack, WEAPON_SLOT, WEAPON_SLOT + 1, false)) return ItemStack.f_41583_;
        } else if (ModItems.isFormationFlag(stack.m_41720_())) {
            if (!this.m_38903_(stack, OCTAGON_SLOT_START, OCTAGON_SLOT_END, false)) return ItemStack.f_41583_;
        } else {
            return ItemStack.f_41583_;
        }
        // An emptied source slot is set to empty; otherwise the slot is told its contents changed.
        if (stack.m_41619_()) slot.m_5852_(ItemStack.f_41583_); else slot.m_6654_();
        // An unchanged count means nothing moved, so empty is returned instead of the copy.
        if (stack.m_41613_() == copy.m_41613_()) return ItemStack.f_41583_;
        slot.m_142406_(player, stack);
        return copy;
    }

    @Override public boolean m_6875_(Player player) {
        return m_38889_(access, player, ModBlocks.MAGIC_CENTER_BLOCK.get());
    }
    /**
     * Compares centerTypeId with the registry's reforge-blade id; a null id gives false.
     */
    public boolean isReforgeBlade() { return MagicCenterTypeRegistry.REFORGE_BLADE.equals(centerTypeId); }
    public boolean canControlCenter() { return canControlCenter; }
    public boolean canManageControllers() { return canManageControllers; }
    public boolean isOctagonTabActive() { return octagonTabActive; }
    public void setOctagonTabActive(boolean active) { this.octagonTabActive = active; }
    public boolean isTeleportTabActive() { return teleportTabActive; }
    public void setTeleportTabActive(boolean active) { this.teleportTabActive = active; }
    public int accessRevision() { return accessRevision; }

    /**
     * Replaces both sets wholesale and bumps accessRevision once; centerData is not touched.
     */
    public void replaceAccessLists(java.util.Collection<String> blacklistedPlayers, java.util.Collection<String> controllerPlayers) {
        this.blacklistedPlayers.clear();
        this.blacklistedPlayers.addAll(blacklistedPlayers);
        this.controllerPlayers.clear();
        this.controllerPlayers.addAll(controllerPlayers);
        this.accessRevision++;
    }

    public int teleportRevision() { return teleportRevision; }

    /**
     * Label example: if the selected code "abc" matches a destination, its label is used; if none
     * matches, "abc" itself is shown; a null or blank code shows "-" and sets link mode -1, any
     * other code sets 0. The mode is written to its data slot right away.
     */
    public void replaceTeleportDestinations(String teleportCode, String selectedDestinationCode,
                                            java.util.Collection<TeleportDestinationInfo> destinations) {
        this.teleportCode = teleportCode;
        this.selectedTeleportDestinationCode = selectedDestinationCode;
        this.teleportDestinations.clear();
        this.teleportDestinations.addAll(destinations);
        this.teleportDestinationLabel = this.teleportDestinations.stream()
                .filter(destination -> destination.code().equals(selectedDestinationCode))
                .map(TeleportDestinationInfo::label)
                .findFirst()
                .orElse(selectedDestinationCode == null || selectedDestinationCode.isBlank() ? "-" : selectedDestinationCode);
        this.teleportLinkMode = selectedDestinationCode == null || selectedDestinationCode.isBlank()
                ? -1
                : 0;
        centerData.m_8050_(DATA_TELEPORT_LINK_MODE, teleportLinkMode);
        teleportRevision++;
    }

    /**
     * With a bound center the policy decides per player; without one the received canControlCenter
     * flag is used for every player.
     */
    private boolean mayWithdrawFuel(Player player) {
        return centerRef == null ? canControlCenter : CenterTargetPolicy.canWithdrawFuel(centerRef, player);
    }

    private boolean mayEditOctagonGrid(Player player) {
        return centerRef == null ? canControlCenter : CenterTargetPolicy.canEdit(centerRef, player);
    }

    /**
     * Also replaces ownerLabel with the center's display label, then refreshes fields and data
     * slots from the center.
     */
    public void bindCenter(MagicCenterBlockEntity centerRef) {
        this.centerRef = centerRef;
        this.ownerLabel = centerRef.getOwnerDisplayLabel();
        syncDataFromCenter();
    }

    /**
     * Refreshes from the bound center before the super call, so the fields and data slots hold
     * current values by the time it runs.
     */
    @Override
    public void m_38946_() {
        syncDataFromCenter();
        super.m_38946_();
    }

    /**
     * Does nothing when no center is bound. The access lists, the destination list and the owner
     * are left as they are.
     */
    private void syncDataFromCenter() {
        if (centerRef == null) return;
        radius = centerRef.getRadius();
        energy = centerRef.getEnergy();
        barrierHealth = centerRef.getBarrierHealth();
        enabled = centerRef.isEnabled();
        active = centerRef.isActive();
        fuelCostPerMinute = centerRef.getCurrentFuelCostPerMinute();
        MagicCenterBlockEntity.CircleCounts counts = centerRef.getPassiveCircleCounts();
        attackCircles = counts.attack();
        defenseCircles = counts.defense();
        regenerationCircles = counts.regeneration();
        teleportLinkMode = centerRef.getTeleportLinkMode();
        teleportDestinationLabel = centerRef.getTeleportDestinationLabel();
        teleportCode = centerRef.getTeleportCode();
        selectedTeleportDestinationCode = centerRef.getSelectedTeleportDestinationCode();
        seedDataFromFields();
    }

    private void seedDataFromFields() {
        // Values go in as ints; the enabled and active flags as 1 or 0.
        centerData.m_8050_(DATA_RADIUS, radius);
        // Energy is split across four data slots of 16 bits each because container data is synced
        // as 16-bit values; each slot keeps one masked 16-bit part, lowest first.
        centerData.m_8050_(DATA_ENERGY_LOW, (int) (energy & 0xFFFFL));
        // E.g. energy 0x0001000200030004 fills the slots, lowest first, with 0x0004, 0x0003,
        // 0x0002 and 0x0001.
        centerData.m_8050_(DATA_ENERGY_HIGH, (int) ((energy >>> 16) & 0xFFFFL));
        centerData.m_8050_(DATA_ENERGY_UPPER_LOW, (int) ((energy >>> 32) & 0xFFFFL));
        centerData.m_8050_(DATA_ENERGY_UPPER_HIGH, (int) ((energy >>> 48) & 0xFFFFL));
        centerData.m_8050_(DATA_ENABLED, enabled ? 1 : 0);
        centerData.m_8050_(DATA_ACTIVE, active ? 1 : 0);
        centerData.m_8050_(DATA_COST, fuelCostPerMinute);
        centerData.m_8050_(DATA_ATTACK, attackCircles);
        centerData.m_8050_(DATA_DEFENSE, defenseCircles);
        centerData.m_8050_(DATA_REGENERATION, regenerationCircles);
        // The float is sent as its raw int bits so the client can restore it exactly with
        // Float.intBitsToFloat; a plain cast would drop the fraction. The bits are split into two
        // 16-bit slots.
        int barrierBits = Float.floatToIntBits(barrierHealth);
        centerData.m_8050_(DATA_BARRIER_HEALTH, barrierBits & 0xFFFF);
        // The unsigned shift takes the upper 16 bits without sign; e.g. 1.0f has bits 0x3F800000,
        // giving low 0x0000 and high 0x3F80.
        centerData.m_8050_(DATA_BARRIER_HEALTH_HIGH, barrierBits >>> 16);
        centerData.m_8050_(DATA_TELEPORT_LINK_MODE, teleportLinkMode);
    }

    public int displayedRadius() { return centerData.m_6413_(DATA_RADIUS); }
    /**
     * Updates both the field and the data slot, so displayedRadius shows the new value at once.
     */
    public void setDisplayedRadius(int radius) { this.radius = radius; centerData.m_8050_(DATA_RADIUS, radius); }
    /**
     * Rebuilds the 64-bit energy from four 16-bit data slots; each part is masked so a sign bit
     * does not smear into the higher words.
     */
    public long displayedEnergy() {
        // Each part is cast to long before shifting, because an int shifted by 32 or 48 would only
        // shift by 0 or 16.
        return ((long) centerData.m_6413_(DATA_ENERGY_LOW) & 0xFFFFL)
                | (((long) centerData.m_6413_(DATA_ENERGY_HIGH) & 0xFFFFL) << 16)
                | (((long) centerData.m_6413_(DATA_ENERGY_UPPER_LOW) & 0xFFFFL) << 32)
                | (((long) centerData.m_6413_(DATA_ENERGY_UPPER_HIGH) & 0xFFFFL) << 48);
    }
    /**
     * Any nonzero value counts as true, here and for the active flag.
     */
    public boolean displayedEnabled() { return centerData.m_6413_(DATA_ENABLED) != 0; }
    public boolean displayedActive() { return centerData.m_6413_(DATA_ACTIVE) != 0; }
    public int displayedFuelCost() { return centerData.m_6413_(DATA_COST); }
    public int displayedAttackCircles() { return centerData.m_6413_(DATA_ATTACK); }
    public int displayedDefenseCircles() { return centerData.m_6413_(DATA_DEFENSE); }
    public int displayedRegenerationCircles() { return centerData.m_6413_(DATA_REGENERATION); }
    public float displayedBarrierHealth() {
        // Each half is masked to 16 bits before joining; e.g. 0x0000 and 0x3F80 rebuild
        // 0x3F800000, which is 1.0f.
        return Float.intBitsToFloat((centerData.m_6413_(DATA_BARRIER_HEALTH) & 0xFFFF)
                | ((centerData.m_6413_(DATA_BARRIER_HEALTH_HIGH) & 0xFFFF) << 16));
    }
    public int displayedTeleportLinkMode() { return centerData.m_6413_(DATA_TELEPORT_LINK_MODE); }
    /**
     * Like setDisplayedRadius, sets the field and the data slot together.
     */
    public void setDisplayedTeleportLinkMode(int teleportLinkMode) {
        this.teleportLinkMode = teleportLinkMode;
        centerData.m_8050_(DATA_TELEPORT_LINK_MODE, teleportLinkMode);
    }
}
