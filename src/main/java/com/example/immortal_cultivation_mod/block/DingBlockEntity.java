/*
 * Runs a cooking vessel that heats from the fire block under it and turns the jade slip's recipe
 * plus materials into a forged item or pill. Each server tick, serverTick moves the temperature
 * toward the fire's ceiling and hands off to tickForging while a forge runs. startForging checks
 * the slip, fire and materials, or takes the shard reforge path. finish consumes the inputs,
 * builds the result from the average heat reached, and places it back into the slots. While
 * forging is set, the container methods refuse to add, take or clear items, so the materials
 * counted at the start stay in the ding.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.alchemy.AlchemyForgeRecipes;
import com.example.immortal_cultivation_mod.fate.FateCrafting;
import com.example.immortal_cultivation_mod.flame.FlameKind;
import com.example.immortal_cultivation_mod.flame.SpiritFlameBlock;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceObservations;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceSystem;
import com.example.immortal_cultivation_mod.item.ForgingSystem;
import com.example.immortal_cultivation_mod.item.IdentityItems;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.example.immortal_cultivation_mod.item.QiPouchWorld;
import com.example.immortal_cultivation_mod.item.WeaponShardItem;
import com.example.immortal_cultivation_mod.item.WeaponShardSystem;
import com.example.immortal_cultivation_mod.network.ForgingVisualPayload;
import com.example.immortal_cultivation_mod.screen.DingMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The ding: slot 0 holds the jade slip (the mold) whose recipe is forged, slots 1 to 31 hold the
 * materials and, once forging ends, the result. A fire under the ding heats it toward the fire's
 * ceiling; forging advances while the heat is at least three quarters of the recipe's average
 * temperature, and the average heat reached goes into the forged result.
 */
public class DingBlockEntity extends GeoRockBlockEntity implements Container, MenuProvider {
    /**
     * Index of the slip slot; every material loop runs over slots 1 to SLOT_COUNT - 1, so this
     * slot is never consumed or used to hold a result.
     */
    public static final int SLIP_SLOT = 0;
    public static final int SLOT_COUNT = 32;
    /**
     * Number of ticks at or above the heat threshold needed to finish; ticks spent below the
     * threshold do not count.
     */
    public static final int FORGE_TICKS = 200;
    /**
     * How long isFinishingAnimation stays true after a forge or reforge; when it reaches zero,
     * serverTick sends one more client sync.
     */
    public static final int FINISH_TICKS = 40;
    /**
     * Matches the five indices that data answers, 0 to 4.
     */
    public static final int DATA_COUNT = 5;

    private final NonNullList<ItemStack> items = NonNullList.m_122780_(SLOT_COUNT, ItemStack.f_41583_);
    private int temperature;
    private int progress;
    private boolean forging;
    private int finishTicks;
    private boolean lidOpen = true;
    /**
     * heatSum and heatSamples add up the temperature on each tick that advances progress; their
     * quotient is the heat passed to the forged result.
     */
    private long heatSum;
    private int heatSamples;
    /**
     * The fire id captured at startForging; it is not cleared by stopForging, so finish reads the
     * fire the forge began with even if the block below has since changed.
     */
    private String forgeFire = "";
    /**
     * UUID of the player who started forging; it is resolved to an online player each tick, so it
     * may yield null.
     */
    private UUID forger;

    public DingBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DING.get(), pos, state);
    }

    /**
     * Heats by max(5, power / 20) per tick up to the fire's ceiling, so power 200 adds 10 a tick
     * and power 60 adds the floor of 5; with no fire the ding cools by 10 a tick down to 0.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, DingBlockEntity ding) {
        String fire = ding.fireType();
        int before = ding.temperature;
        if (fire != null) {
            int ceiling = FlameKind.temperatureCeiling(fire);
            int rate = Math.max(5, FlameKind.fromId(fire).power() / 20);
            ding.temperature = Math.min(ceiling, ding.temperature + rate);
        } else {
            ding.temperature = Math.max(0, ding.temperature - 10);
        }
        // Only a real change marks the block entity dirty, and markDirtyOnly skips the client sync
        // that m_6596_ would send every tick.
        boolean changed = before != ding.temperature;
        // The decrement only runs while the counter is positive, so the sync fires exactly once,
        // on the tick it reaches zero.
        if (ding.finishTicks > 0 && --ding.finishTicks == 0) {
            changed = true;
            ding.syncToClients();
        }
        if (ding.forging) {
            ding.tickForging(level);
            changed = true;
        }
        if (changed) {
            ding.markDirtyOnly();
        }
    }

    private void tickForging(Level level) {
        // The recipe is read again from the slip every tick, and the materials are re-checked, so
        // a forge whose inputs vanish stops without a result.
        ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipe(items.get(SLIP_SLOT));
        if (recipe == null || !hasMaterials(recipe)) {
            stopForging(false);
            return;
        }
        ServerPlayer player = forgerPlayer(level);
        // Refreshes the forging visual for nearby players once every 20 ticks of the level's time
        // value.
        if (level.m_46467_() % 20L == 0L) {
            sendVisual(player, true);
        }
        // Integer threshold: an average temperature of 1000 needs at least 750, so at 749 the
        // forge stalls but keeps its progress.
        if (temperature < recipe.averageTemp() * 3 / 4) {
            return;
        }
        // Progress is still 0 on the first tick above the threshold, so the melt step is recorded
        // once per forge, and skipped if the forger is offline then.
        if (progress == 0 && player != null) {
            DaoGuidanceSystem.record(player, "forge_melt");
        }
        // Only ticks that advance progress are sampled, so a forge that heats at 800 for one tick
        // and 900 for the next reaches an average of 850.
        heatSum += temperature;
        heatSamples++;
        if (++progress >= FORGE_TICKS) {
            finish(recipe, player);
        }
    }

    /** Starts forging the slip's recipe; the reason it cannot start is sent to the player. */
    public boolean startForging(ServerPlayer player) {
        // Refuses a second start while forging and any call on the client side or without a level.
        if (forging || f_58857_ == null || f_58857_.f_46443_) {
            return false;
        }
        ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipe(items.get(SLIP_SLOT));
        // A slip with no recipe plus a full set of shards over a fire goes straight to reforge,
        // without the message checks below.
        if (recipe == null && fireType() != null && WeaponShardSystem.canReforge(items.subList(1, SLOT_COUNT))) {
            return reforge(player);
        }
        // Only the first failing check is reported, in this order: no recipe, no fire, wrong fire,
        // missing materials. The fire kind is checked only here, not on later ticks.
        String message = null;
        if (recipe == null) {
            message = "no_recipe";
        } else if (fireType() == null) {
            message = "no_fire";
        } else if (!fireMatches(recipe)) {
            message = "wrong_fire";
        } else if (!hasMaterials(recipe)) {
            message = "missing_materials";
        }
        if (message != null) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.ding." + message), true);
            return false;
        }
        // Resets the heat average and progress so nothing carries over from an earlier forge.
        forging = true;
        progress = 0;
        heatSum = 0;
        heatSamples = 0;
        forgeFire = fireType();
        forger = player.m_20148_();
        DaoGuidanceSystem.record(player, "forge_heat");
        if (FlameKind.fromId(forgeFire).special()) DaoGuidanceObservations.record(player, "forge_fire");
        sendVisual(player, true);
        m_6596_();
        return true;
    }

    /**
     * Materials are consumed before the slots are scanned for shards, so the shard list reflects
     * what is left after consume.
     */
    private void finish(ForgingSystem.ForgingRecipe recipe, ServerPlayer player) {
        List<ItemStack> used = consume(recipe);
        List<ItemStack> shards = new ArrayList<>();
        for (int slot = 1; slot < SLOT_COUNT; slot++) {
            if (items.get(slot).m_41720_() instanceof WeaponShardItem) {
                shards.add(items.get(slot));
            }
        }
        // Falls back to the current temperature when nothing was sampled, which avoids dividing by
        // zero.
        int reached = heatSamples == 0 ? temperature : (int) (heatSum / heatSamples);
        ItemStack result = AlchemyForgeRecipes.isPill(recipe.id())
                ? AlchemyForgeRecipes.output(recipe.id(), used)
                : ForgingSystem.createForgedResult(recipe, used, reached, forgeFire);
        // Shards added to a forged weapon pass their completed layers on, and are used up.
        if (!shards.isEmpty() && QiInfusedWeapon.isWeapon(result) && WeaponShardSystem.validAdditives(shards)) {
            // The shard stacks collected above are the same objects held in the slots, so inherit
            // reads them before the loop below empties those slots.
            WeaponShardSystem.inherit(result, shards);
            if (player != null) DaoGuidanceObservations.record(player, "shard_forge");
            for (int slot = 1; slot < SLOT_COUNT; slot++) {
                if (items.get(slot).m_41720_() instanceof WeaponShardItem) {
                    items.set(slot, ItemStack.f_41583_);
                }
            }
        }
        // Forged items and pills take separate fate paths: forged results go through afterForge
        // and identity tracking, pills through afterAlchemy.
        if (player != null && !result.m_41619_() && !AlchemyForgeRecipes.isPill(recipe.id())) {
            FateCrafting.afterForge(player, result, QiInfusedWeapon.isWeapon(result));
            IdentityItems.recordSuccessfulForging(player);
        }
        if (player != null && !result.m_41619_() && AlchemyForgeRecipes.isPill(recipe.id())) {
            // The brewer's fortune: quality and pattern rolls on the pills, and a lucky extra pill.
            result.m_41769_(FateCrafting.afterAlchemy(player, result));
        }
        // Placing before stopForging matters because the container methods still refuse changes
        // while forging is true; place writes to the slot list directly.
        if (!result.m_41619_()) {
            place(result);
        }
        // Stops with the forger still set so that stopForging can send the inactive visual to that
        // player before clearing it.
        stopForging(true);
        finishTicks = FINISH_TICKS;
        if (player != null) {
            DaoGuidanceSystem.record(player, "forge_complete");
            if (FlameKind.fromId(forgeFire).special()) DaoGuidanceObservations.record(player, "special_forge");
        }
    }

    /** Rebuilds the weapon from a full set of its shards and 128 spirit stones, which are used up. */
    private boolean reforge(ServerPlayer player) {
        // Works on the material slots only; an empty result means nothing was rebuilt and no items
        // are touched.
        ItemStack restored = WeaponShardSystem.reforge(items.subList(1, SLOT_COUNT), GameApi.registryAccess(this));
        if (restored.m_41619_()) {
            return false;
        }
        // Every shard stack is removed, while spirit stones are taken across slots until 128 have
        // been removed in total.
        int stones = 128;
        for (int slot = 1; slot < SLOT_COUNT; slot++) {
            ItemStack stack = items.get(slot);
            if (stack.m_41720_() instanceof WeaponShardItem) {
                items.set(slot, ItemStack.f_41583_);
            } else if (stones > 0 && ForgingSystem.isRecipeSpiritStone(stack)) {
                int taken = Math.min(stones, stack.m_41613_());
                stack.m_41774_(taken);
                stones -= taken;
                if (stack.m_41619_()) {
                    items.set(slot, ItemStack.f_41583_);
                }
            }
        }
        // The reforge finishes at once: forging is never set, so there is no heating phase.
        place(restored);
        finishTicks = FINISH_TICKS;
        DaoGuidanceSystem.record(player, "forge_complete");
        DaoGuidanceObservations.record(player, "weapon_reforged");
        m_6596_();
        return true;
    }

    /**
     * Does nothing when no forge is running, so repeated calls send no extra visuals.
     */
    private void stopForging(boolean completed) {
        if (!forging) {
            return;
        }
        // Sends the closing visual before forger is cleared, since forgerPlayer needs the UUID to
        // find the player.
        sendVisual(f_58857_ == null ? null : forgerPlayer(f_58857_), false);
        forging = false;
        progress = 0;
        heatSum = 0;
        heatSamples = 0;
        forger = null;
        m_6596_();
    }

    /** Puts the result into the first free material slot, or drops it above the ding. */
    private void place(ItemStack result) {
        // Starts at slot 1, so the result never lands in the slip slot.
        for (int slot = 1; slot < SLOT_COUNT; slot++) {
            if (items.get(slot).m_41619_()) {
                items.set(slot, result);
                return;
            }
        }
        // When every material slot is full, the result is dropped half a block into the block's x
        // and z and one block above its base.
        if (f_58857_ != null) {
            Containers.m_18992_(f_58857_, f_58858_.m_123341_() + 0.5D, f_58858_.m_123342_() + 1.0D,
                    f_58858_.m_123343_() + 0.5D, result);
        }
    }

    /**
     * Stacks that can be stacked in a recipe count their full size; any other stack counts as one
     * item whatever its count, so three such stacks supply three.
     */
    private static int forgingCount(ItemStack stack) {
        return ForgingSystem.canStackInForgingRecipe(stack) ? stack.m_41613_() : 1;
    }

    /**
     * Each required item is summed across all material slots and must reach the recipe's count;
     * spirit stones are then totalled separately against spiritStoneCount.
     */
    private boolean hasMaterials(ForgingSystem.ForgingRecipe recipe) {
        for (Map.Entry<Item, Integer> entry : recipe.required().entrySet()) {
            int found = 0;
            for (int slot = 1; slot < SLOT_COUNT; slot++) {
                ItemStack stack = items.get(slot);
                if (!stack.m_41619_() && stack.m_150930_(entry.getKey())) {
                    found += forgingCount(stack);
                }
            }
            if (found < entry.getValue()) {
                return false;
            }
        }
        int stones = 0;
        for (int slot = 1; slot < SLOT_COUNT; slot++) {
            ItemStack stack = items.get(slot);
            if (!stack.m_41619_() && ForgingSystem.isRecipeSpiritStone(stack)) {
                stones += stack.m_41613_();
            }
        }
        return stones >= recipe.spiritStoneCount();
    }

    /** Takes the recipe's materials and spirit stones out of the ding and returns what was taken. */
    private List<ItemStack> consume(ForgingSystem.ForgingRecipe recipe) {
        // Materials are split off slot by slot until each requirement is met; the split-off stacks
        // become the list handed to the result builder.
        List<ItemStack> used = new ArrayList<>();
        for (Map.Entry<Item, Integer> entry : recipe.required().entrySet()) {
            int remaining = entry.getValue();
            for (int slot = 1; slot < SLOT_COUNT && remaining > 0; slot++) {
                ItemStack stack = items.get(slot);
                if (stack.m_41619_() || !stack.m_150930_(entry.getKey())) {
                    continue;
                }
                if (ForgingSystem.canStackInForgingRecipe(stack)) {
                    int taken = Math.min(remaining, stack.m_41613_());
                    used.add(stack.m_41620_(taken));
                    remaining -= taken;
                } else {
                    used.add(stack.m_41620_(stack.m_41613_()));
                    remaining--;
                }
            }
        }
        int stones = recipe.spiritStoneCount();
        for (int slot = 1; slot < SLOT_COUNT && stones > 0; slot++) {
            ItemStack stack = items.get(slot);
            if (!stack.m_41619_() && ForgingSystem.isRecipeSpiritStone(stack)) {
                int taken = Math.min(stones, stack.m_41613_());
                used.add(stack.m_41620_(taken));
                stones -= taken;
            }
        }
        // Slots emptied by the splits are reset to f_41583_, so they hold the shared empty stack
        // instead of spent stack objects.
        for (int slot = 1; slot < SLOT_COUNT; slot++) {
            if (items.get(slot).m_41619_()) {
                items.set(slot, ItemStack.f_41583_);
            }
        }
        return used;
    }

    private boolean fireMatches(ForgingSystem.ForgingRecipe recipe) {
        // A blank, missing or normal_fire requirement accepts any fire, including spirit flames.
        String required = recipe.requiredFireType();
        // Every fire burns at least as an ordinary fire; special fires must be the named one.
        return required == null || required.isBlank() || "normal_fire".equals(required)
                || required.equals(fireType());
    }

    /** The fire under the ding, or null when none burns there. */
    public String fireType() {
        // Spirit flame blocks are checked before the other fire types, and any plain fire or
        // campfire block counts as the mortal flame whatever its state.
        if (f_58857_ == null) {
            return null;
        }
        Block below = f_58857_.m_8055_(f_58858_.m_7495_()).m_60734_();
        if (below instanceof SpiritFlameBlock spirit) {
            return spirit.kind().id();
        }
        if (below instanceof ZhenFireBlock) {
            return "zhen_fire";
        }
        if (below instanceof LingFireBlock) {
            return "ling_fire";
        }
        if (below instanceof BaseFireBlock || below instanceof CampfireBlock) {
            return FlameKind.MORTAL.id();
        }
        return null;
    }

    public boolean hasFireBelow() {
        return fireType() != null;
    }

    public boolean isForging() {
        return forging;
    }

    public boolean isFinishingAnimation() {
        return finishTicks > 0;
    }

    public boolean hasLid() {
        // The CU_TIE_XIAODING block has no lid, so isLidOpen always reports open for it and
        // lidOpen is ignored.
        return !m_58900_().m_60713_(ModBlocks.CU_TIE_XIAODING.get());
    }

    public boolean isLidOpen() {
        return !hasLid() || lidOpen;
    }

    public void setLidOpen(boolean open) {
        if (lidOpen != open) {
            lidOpen = open;
            m_6596_();
        }
    }

    public int temperature() {
        return temperature;
    }

    public int progress() {
        return progress;
    }

    /** The recipe's average temperature, or 0 when the slip teaches none. */
    public int targetTemperature() {
        ForgingSystem.ForgingRecipe recipe = ForgingSystem.recipe(items.get(SLIP_SLOT));
        return recipe == null ? 0 : recipe.averageTemp();
    }

    public ItemStack getDisplayItem(int slot) {
        return slot >= 0 && slot < SLOT_COUNT ? items.get(slot) : ItemStack.f_41583_;
    }

    /** Values the menu syncs: temperature, progress, forging flag, target temperature, fire. */
    public int data(int index) {
        // Index 4 reports whether fire is present, not which kind; unknown indices give 0.
        return switch (index) {
            case 0 -> temperature;
            case 1 -> progress;
            case 2 -> forging ? 1 : 0;
            case 3 -> targetTemperature();
            case 4 -> hasFireBelow() ? 1 : 0;
            default -> 0;
        };
    }

    private ServerPlayer forgerPlayer(Level level) {
        // Returns null when no forge is running, the server is unavailable or the forger is
        // offline; every caller handles null.
        if (forger == null || level.m_7654_() == null) {
            return null;
        }
        return level.m_7654_().m_6846_().m_11259_(forger);
    }

    private void sendVisual(ServerPlayer player, boolean active) {
        // Only sends on a server level with a known player; the payload carries the player's UUID,
        // the dimension id twice, the position and the active flag to players within 64 blocks.
        if (player == null || !(f_58857_ instanceof ServerLevel level)) {
            return;
        }
        PacketDistributor.sendToPlayersNear(level, null, f_58858_.m_123341_() + 0.5D, f_58858_.m_123342_(),
                f_58858_.m_123343_() + 0.5D, 64.0D, new ForgingVisualPayload(player.m_20148_(),
                        level.m_46472_().m_135782_(), level.m_46472_().m_135782_(), f_58858_, active));
    }

    @Override
    protected boolean hasIdleAnimation() {
        return true;
    }

    /**
     * Marks the block entity dirty without the client sync that the m_6596_ override adds.
     */
    private void markDirtyOnly() {
        super.m_6596_();
    }

    @Override
    public void m_6596_() {
        // Every change that goes through m_6596_ also syncs to clients, which the inventory and
        // lid changes rely on.
        super.m_6596_();
        syncToClients();
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_(m_58900_().m_60734_().m_7705_());
    }

    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player player) {
        return new DingMenu(containerId, inventory, this);
    }

    @Override
    public int m_6643_() {
        return SLOT_COUNT;
    }

    @Override
    public boolean m_7983_() {
        return items.stream().allMatch(ItemStack::m_41619_);
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        // While forging, taking items returns an empty stack and nothing changes, which keeps the
        // checked materials in place.
        if (forging) {
            return ItemStack.f_41583_;
        }
        ItemStack result = ContainerHelper.m_18969_(items, slot, amount);
        if (!result.m_41619_()) {
            m_6596_();
        }
        return result;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        // While forging, removal returns an empty stack without emptying the slot.
        return forging ? ItemStack.f_41583_ : ContainerHelper.m_18966_(items, slot);
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        if (forging) {
            return;
        }
        items.set(slot, stack);
        // The stored stack itself is trimmed afterwards, so the slip slot holds at most one slip.
        if (slot == SLIP_SLOT && stack.m_41613_() > 1) {
            stack.m_41764_(1);
        }
        m_6596_();
    }

    @Override
    public boolean m_7013_(int slot, ItemStack stack) {
        if (forging) {
            return false;
        }
        // The slip slot only accepts stacks that carry a recipe; material slots accept anything
        // unless a forge is running.
        return slot != SLIP_SLOT || ForgingSystem.recipe(stack) != null;
    }

    @Override
    public boolean m_6542_(Player player) {
        if (f_58857_ == null || f_58857_.m_7702_(f_58858_) != this) {
            return false;
        }
        // Reach grows with the block's SCALE property: at scale 2 it is 10 blocks, compared
        // against the squared distance from the block centre; a remote interaction through
        // QiPouchWorld also keeps the menu open.
        double reach = 8.0D + m_58900_().m_61143_(GeoRockBlock.SCALE);
        return player.m_20275_(f_58858_.m_123341_() + 0.5D, f_58858_.m_123342_() + 0.5D,
                f_58858_.m_123343_() + 0.5D) <= reach * reach
                || QiPouchWorld.isRemoteInteraction(player, f_58857_, f_58858_);
    }

    @Override
    public void m_6211_() {
        // Clearing is ignored while forging, for the same reason the other container methods
        // refuse changes.
        if (!forging) {
            items.clear();
            m_6596_();
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        ContainerHelper.m_18976_(tag, items, true);
        tag.m_128405_("temperature", temperature);
        tag.m_128405_("progress", progress);
        tag.m_128379_("forging", forging);
        tag.m_128405_("finish_ticks", finishTicks);
        tag.m_128379_("lid_open", lidOpen);
        tag.m_128356_("heat_sum", heatSum);
        tag.m_128405_("heat_samples", heatSamples);
        tag.m_128359_("forge_fire", forgeFire);
        if (forger != null) {
            tag.m_128362_("forger", forger);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Slots are cleared first, so any slot missing from the tag loads as empty instead of
        // keeping stale contents.
        items.clear();
        ContainerHelper.m_18980_(tag, items);
        temperature = tag.m_128451_("temperature");
        progress = tag.m_128451_("progress");
        forging = tag.m_128471_("forging");
        finishTicks = tag.m_128451_("finish_ticks");
        // A tag without lid_open loads as open, matching the field's default.
        lidOpen = !tag.m_128441_("lid_open") || tag.m_128471_("lid_open");
        heatSum = tag.m_128454_("heat_sum");
        heatSamples = tag.m_128451_("heat_samples");
        forgeFire = tag.m_128461_("forge_fire");
        // forger is only written when set, so its absence loads back as null.
        forger = tag.m_128403_("forger") ? tag.m_128342_("forger") : null;
    }
}
