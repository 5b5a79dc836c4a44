/*
 * Holds one equipment slot and runs a restriction puzzle for one player at a time, entirely on the
 * server. startPuzzle checks the requested additions and records a session: the player's UUID, a
 * random token, a copy of the additions and the generated puzzle. It then sends the puzzle to that
 * player. movePuzzle, hintPuzzle and cancelPuzzle act only when called with the same player and
 * token. resolveMove writes the additions onto the item when the puzzle is solved; otherwise
 * failPuzzle applies penalties scaled by the mismatch, and clearSession ends the session. While a
 * session is active the slot cannot be taken from, replaced or cleared, and the session itself is
 * not saved.
 */
package com.example.immortal_cultivation_mod.block;

import com.example.immortal_cultivation_mod.achievement.NoobAchievement;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceObservations;
import com.example.immortal_cultivation_mod.item.QiPouchWorld;
import com.example.immortal_cultivation_mod.item.RestrictionInsightItem;
import com.example.immortal_cultivation_mod.item.RestrictionPuzzleLogic;
import com.example.immortal_cultivation_mod.item.WeaponRestrictionSystem;
import com.example.immortal_cultivation_mod.item.WeaponTribulation;
import com.example.immortal_cultivation_mod.network.RestrictionPayloads;
import com.example.immortal_cultivation_mod.screen.RestrictionTableMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Server-authoritative restriction puzzle and the inserted equipment. */
public class RestrictionTableBlockEntity extends BlockEntity implements Container, MenuProvider, GeoBlockEntity {

    public static final int WEAPON_SLOT = 0;
    public static final int SLOT_COUNT = 1;
    /**
     * Qi charged by chargeQi for each accepted manual move; moves rejected by canMove and moves
     * applied through a hint are not charged.
     */
    public static final int MOVE_QI_COST = 300;
    private static final RawAnimation IDLE_ANIMATION = RawAnimation.begin()
        .thenLoop("animation.restriction_table.idle");

    private final NonNullList<ItemStack> items = NonNullList.m_122780_(SLOT_COUNT, ItemStack.f_41583_);
    private final AnimatableInstanceCache animationCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Non-null means a session is running: it locks the slot, blocks evolveWeapon and blocks a
     * second startPuzzle.
     */
    private UUID activePlayer;
    /**
     * The client must echo this token; a token from an earlier or other session fails isActiveFor.
     */
    private long activeToken;
    /**
     * One count per RestrictionType in enum order; startPuzzle rejects additions arrays of any
     * other length.
     */
    private int[] pendingAdditions = new int[WeaponRestrictionSystem.RestrictionType.values().length];
    private RestrictionPuzzleLogic.Puzzle activePuzzle;

    public RestrictionTableBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.RESTRICTION_TABLE.get(), pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, RestrictionTableBlockEntity blockEntity) {
        // Sessions are checked once per second (every 20 game ticks); a player who logged out,
        // changed dimension (other than reaching the table through a qi pouch) or can no longer
        // use the table (see m_6542_) loses the session, and is penalised only if still online.
        if (blockEntity.activePlayer == null || level.m_46467_() % 20L != 0L) return;
        ServerPlayer player = level.m_7654_() == null ? null
            : level.m_7654_().m_6846_().m_11259_(blockEntity.activePlayer);
        if (player == null || player.m_9236_() != level && !QiPouchWorld.isRemoteInteraction(player, level, pos)
            || !blockEntity.m_6542_(player)) {
            // The session is cleared even when the player is offline, so the slot does not stay
            // locked.
            if (player != null) blockEntity.failPuzzle(player);
            blockEntity.clearSession();
        }
    }

    public void startPuzzle(ServerPlayer player, int[] additions) {
        // Client-side calls, players out of range and requests while any session is running are
        // ignored without feedback.
        if (f_58857_ == null || f_58857_.f_46443_ || !m_6542_(player) || activePlayer != null) return;
        if (additions == null || additions.length != pendingAdditions.length) return;
        ItemStack weapon = m_8020_(WEAPON_SLOT);
        // Total layers requested, e.g. {1,0,2,0,...} gives 3, which is passed to create as the
        // number of layers to add.
        int count = java.util.Arrays.stream(additions).sum();
        if (!WeaponRestrictionSystem.validAdditions(weapon, additions)) {
            player.m_5661_(Component.m_237115_(
                "message.immortal_cultivation_mod.restriction.invalid_selection"), true);
            return;
        }
        activePlayer = player.m_20148_();
        // Mixes a random long with game time and the packed position; the token is only compared
        // for equality.
        activeToken = player.m_217043_().m_188505_() ^ f_58857_.m_46467_() ^ f_58858_.m_121878_();
        // Copied so that later changes to the caller's array cannot alter what a solve will apply.
        pendingAdditions = java.util.Arrays.copyOf(additions, additions.length);
        activePuzzle = RestrictionPuzzleLogic.create(player.m_217043_(),
            WeaponRestrictionSystem.totalLayers(weapon), count, NoobAchievement.hasReward(player));
        m_6596_();
        // Everything the client needs to draw and play the puzzle; links are sent flattened into
        // triples by flattenLinks.
        PacketDistributor.sendToPlayer(player, new RestrictionPayloads.ClientboundOpenPuzzle(
            f_58858_, activeToken, activePuzzle.firstLayer(), activePuzzle.attemptedLayers(),
            activePuzzle.difficulty().ordinal(), activePuzzle.moveLimit(), activePuzzle.instabilityInterval(),
            BuiltInRegistries.f_257033_.m_7981_(weapon.m_41720_()), RestrictionInsightItem.hintCount(player),
            activePuzzle.valuesList(), activePuzzle.targetsList(), activePuzzle.flagsList(),
            flattenLinks(activePuzzle.links())));
    }

    public void movePuzzle(ServerPlayer player, long token, int node, int direction) {
        if (!isActiveFor(player, token) || activePuzzle == null) return;
        // Validity is checked before payment, so an illegal move costs nothing and reports result
        // 2.
        if (!activePuzzle.canMove(node, direction)) {
            sendState(player, 2, false, false);
            return;
        }
        // Result 1 means qi and spirit stones together could not cover the cost; the puzzle is
        // left unchanged.
        if (!chargeQi(player, MOVE_QI_COST)) {
            sendState(player, 1, false, false);
            return;
        }
        RestrictionPuzzleLogic.MoveOutcome outcome = activePuzzle.move(node, direction);
        resolveMove(player, outcome, false);
    }

    public void hintPuzzle(ServerPlayer player, long token) {
        if (!isActiveFor(player, token) || activePuzzle == null) return;
        // Order matters: a hint is consumed only after hintMove has found a move, so none is spent
        // when no move exists (result 9); results 8 cover having no hints or failing to consume
        // one.
        if (RestrictionInsightItem.hintCount(player) <= 0) {
            sendState(player, 8, false, false);
            return;
        }
        RestrictionPuzzleLogic.HintMove hint = activePuzzle.hintMove();
        if (hint == null) {
            sendState(player, 9, false, false);
            return;
        }
        if (!RestrictionInsightItem.consumeHint(player)) {
            sendState(player, 8, false, false);
            return;
        }
        // Hint moves skip chargeQi, so they cost a hint but no qi.
        resolveMove(player, hint.outcome(), true);
    }

    private void resolveMove(ServerPlayer player, RestrictionPuzzleLogic.MoveOutcome outcome, boolean usedHint) {
        if (outcome.solved()) {
            // A solve can still fail if the additions can no longer be applied to the item; it
            // then takes the same penalties as an exhausted puzzle.
            if (!WeaponRestrictionSystem.addRestrictions(m_8020_(WEAPON_SLOT), pendingAdditions)) {
                int result = failPuzzle(player);
                sendState(player, result, false, usedHint);
                clearSession();
                return;
            }
            DaoGuidanceObservations.record(player, "restriction_added");
            m_6596_();
            playSuccessEffects();
            // sendState runs before clearSession in every branch, because sendState sends nothing
            // once activePuzzle is null.
            sendState(player, 3, outcome.instabilityShifted(), usedHint);
            clearSession();
        } else if (outcome.exhausted()) {
            int result = failPuzzle(player);
            sendState(player, result, outcome.instabilityShifted(), usedHint);
            clearSession();
        } else {
            // Result 0: the puzzle continues and the session stays open.
            sendState(player, 0, outcome.instabilityShifted(), usedHint);
        }
    }

    public void cancelPuzzle(ServerPlayer player, long token) {
        if (!isActiveFor(player, token)) return;
        // Cancelling counts as a failure and applies failPuzzle's penalties.
        failPuzzle(player);
        clearSession();
    }

    public void evolveWeapon(ServerPlayer player) {
        // Weapons leave the table through WeaponTribulation, and the slot is emptied only if start
        // reports success; other equipment evolves in place and stays in the slot.
        if (activePlayer != null || !m_6542_(player)) return;
        ItemStack stack = m_8020_(WEAPON_SLOT);
        if (WeaponRestrictionSystem.isWeapon(stack)) {
            if (WeaponTribulation.start(player, stack)) {
                m_6836_(WEAPON_SLOT, ItemStack.f_41583_);
                m_6596_();
            }
            return;
        }
        if (WeaponRestrictionSystem.evolve(stack)) {
            m_6596_();
            player.m_5661_(Component.m_237115_(
                "message.immortal_cultivation_mod.restriction.evolved"), true);
        }
    }

    /**
     * Index 0 is the tier, 1 the tier progress, 2 is 1 while a session runs and 0 otherwise; any
     * other index gives 0.
     */
    public int data(int index) {
        ItemStack weapon = m_8020_(WEAPON_SLOT);
        return switch (index) {
            case 0 -> WeaponRestrictionSystem.tier(weapon);
            case 1 -> WeaponRestrictionSystem.tierProgress(weapon);
            case 2 -> activePlayer == null ? 0 : 1;
            default -> 0;
        };
    }

    private boolean isActiveFor(ServerPlayer player, long token) {
        // Also requires that the world still holds this exact block entity at its position, so
        // calls to a replaced table are rejected.
        return f_58857_ != null && f_58857_.m_7702_(f_58858_) == this
            && activePlayer != null && activePlayer.equals(player.m_20148_())
            && activeToken == token && m_6542_(player);
    }

    /**
     * Runs in two passes. The first pass only checks that qi plus the total restore value of all
     * stones covers the cost, where any infinite stone counts as enough. The second pass takes qi
     * first and then stones one at a time. Example: qi 100, cost 300 and five stones restoring 50
     * each give 100 + 250 = 350 in the check; qi drops to 0 and four stones are removed (200, 150,
     * 100, 50, 0). The excess from the last stone is not returned. When f_35937_ is set, nothing
     * is charged.
     */
    private boolean chargeQi(ServerPlayer player, int cost) {
        if (player.m_150110_().f_35937_) return true;
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        long backup = data.qi();
        Inventory inventory = player.m_150109_();
        for (int i = 0; i < inventory.m_6643_() && backup < cost; i++) {
            ItemStack stack = inventory.m_8020_(i);
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
            int restore = ServerEvents.magicRitualSpiritStoneRestoreAmount(id);
            if (restore <= 0) continue;
            if (ServerEvents.isInfiniteMagicRitualSpiritStone(id)) {
                backup = cost;
                break;
            }
            // The multiplication is done in long, so a large restore amount on a full stack cannot
            // overflow int.
            backup += (long) restore * stack.m_41613_();
        }
        if (backup < cost) return false;

        int fromQi = Math.min(cost, data.qi());
        if (fromQi > 0) ModAttachments.setData(player, data.withQi(data.qi() - fromQi));
        int remaining = cost - fromQi;
        for (int i = 0; i < inventory.m_6643_() && remaining > 0; i++) {
            ItemStack stack = inventory.m_8020_(i);
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
            int restore = ServerEvents.magicRitualSpiritStoneRestoreAmount(id);
            // An infinite stone ends the payment without being consumed.
            if (ServerEvents.isInfiniteMagicRitualSpiritStone(id) && remaining > 0) {
                remaining = 0;
                break;
            }
            while (restore > 0 && !stack.m_41619_() && remaining > 0) {
                stack.m_41774_(1);
                remaining -= restore;
            }
        }
        ServerEvents.syncPlayerData(player);
        return true;
    }

    private void sendState(ServerPlayer player, int result, boolean shifted, boolean usedHint) {
        if (activePuzzle != null) {
            PacketDistributor.sendToPlayer(player, new RestrictionPayloads.ClientboundPuzzleState(
                activeToken, activePuzzle.valuesList(), activePuzzle.movesUsed(), result,
                shifted, RestrictionInsightItem.hintCount(player), usedHint));
        }
    }

    /**
     * Returns 4 without any penalty when there is no puzzle or f_35937_ is set. Otherwise the
     * mismatch picks a tier: below 0.20 gives 4, below 0.48 gives 5 and anything higher gives 6.
     * For example, 0.30 gives result 5: 600 qi, 2 stones, 5% of max health and 3% durability.
     */
    private int failPuzzle(ServerPlayer player) {
        if (activePuzzle == null || player.m_150110_().f_35937_) return 4;
        double mismatch = activePuzzle.mismatchRatio();
        int result;
        int qi;
        int stones;
        float health;
        double durability;
        if (mismatch < 0.20) {
            result = 4;
            qi = 150;
            stones = 1;
            health = 0.0F;
            durability = 0.0;
        } else if (mismatch < 0.48) {
            result = 5;
            qi = 600;
            stones = 2;
            health = 0.05F;
            durability = 0.03;
        } else {
            result = 6;
            qi = 1_200;
            stones = 3;
            health = 0.15F;
            durability = 0.10;
        }
        drainAvailableQi(player, qi);
        consumeSpiritStones(player, stones);
        if (health > 0.0F) {
            // Damage is at least 2 and is then capped so that 1 health remains, e.g. max 20 at
            // 0.15 gives 3, but at 2.5 health only 1.5 is dealt; at 1 health or less none is
            // dealt.
            float damage = Math.max(2.0F, player.m_21233_() * health);
            damage = Math.min(damage, Math.max(0.0F, player.m_21223_() - 1.0F));
            if (damage > 0.0F) {
                player.m_6469_(player.m_269291_().m_269425_(), damage);
            }
        }
        damageArtifact(durability);
        // Result 7 needs all of these: a catastrophic failure on EXTREME difficulty, a 20% roll,
        // and an actual layer removal.
        if (result == 6 && activePuzzle.difficulty() == RestrictionPuzzleLogic.Difficulty.EXTREME
            && player.m_217043_().m_188501_() < 0.20F
            && WeaponRestrictionSystem.removeOneRestrictionLayer(m_8020_(WEAPON_SLOT), player.m_217043_())) {
            result = 7;
        }
        playFailureEffects(result);
        player.m_5661_(Component.m_237115_(resultMessage(result)), true);
        m_6596_();
        return result;
    }

    /**
     * Takes only the qi the player has, so qi never goes negative; unlike chargeQi, it never takes
     * stones instead.
     */
    private void drainAvailableQi(ServerPlayer player, int amount) {
        if (amount <= 0) return;
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        int loss = Math.min(amount, data.qi());
        if (loss <= 0) return;
        ModAttachments.setData(player, data.withQi(data.qi() - loss));
        ServerEvents.syncPlayerData(player);
    }

    /**
     * Each round removes one item from the stone stack with the lowest restore amount, skipping
     * infinite stones; on a tie the earliest slot is chosen. It stops early when no stone remains.
     */
    private void consumeSpiritStones(ServerPlayer player, int count) {
        Inventory inventory = player.m_150109_();
        for (int i = 0; i < count; i++) {
            int lowest = Integer.MAX_VALUE;
            int chosen = -1;
            for (int slot = 0; slot < inventory.m_6643_(); slot++) {
                ItemStack stack = inventory.m_8020_(slot);
                int restore = ServerEvents.magicRitualSpiritStoneRestoreAmount(
                    BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()));
                if (restore > 0 && !ServerEvents.isInfiniteMagicRitualSpiritStone(
                    BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_())) && restore < lowest) {
                    lowest = restore;
                    chosen = slot;
                }
            }
            if (chosen < 0) return;
            inventory.m_8020_(chosen).m_41774_(1);
        }
    }

    private void damageArtifact(double fraction) {
        ItemStack stack = m_8020_(WEAPON_SLOT);
        if (fraction <= 0.0 || !stack.m_41763_()) return;
        // At least 1 point and capped at max minus one, so the item never breaks here, e.g. max
        // 250 at 0.03 gives ceil(7.5) = 8.
        int amount = Math.max(1, (int) Math.ceil(stack.m_41776_() * fraction));
        stack.m_41721_(Math.min(stack.m_41776_() - 1, stack.m_41773_() + amount));
    }

    private void playSuccessEffects() {
        if (!(f_58857_ instanceof ServerLevel serverLevel)) return;
        double x = f_58858_.m_123341_() + 0.5;
        double y = f_58858_.m_123342_() + 1.1;
        double z = f_58858_.m_123343_() + 0.5;
        serverLevel.m_8767_(ParticleTypes.f_123809_, x, y, z, 60, 0.8, 0.55, 0.8, 0.15);
        serverLevel.m_8767_(ParticleTypes.f_123810_, x, y, z, 24, 0.45, 0.5, 0.45, 0.04);
        serverLevel.m_5594_(null, f_58858_, SoundEvents.f_11887_,
            SoundSource.BLOCKS, 1.0F, 1.15F);
    }

    private void playFailureEffects(int result) {
        if (!(f_58857_ instanceof ServerLevel serverLevel)) return;
        double x = f_58858_.m_123341_() + 0.5;
        double y = f_58858_.m_123342_() + 1.0;
        double z = f_58858_.m_123343_() + 0.5;
        // The minor failure (4) gets fewer particles and no sound; every other failure adds a
        // second particle type and a sound.
        int count = result == 4 ? 12 : 36;
        serverLevel.m_8767_(ParticleTypes.f_123762_, x, y, z, count, 0.55, 0.45, 0.55, 0.04);
        if (result != 4) {
            serverLevel.m_8767_(ParticleTypes.f_123745_, x, y, z, 18, 0.45, 0.45, 0.45, 0.04);
            serverLevel.m_5594_(null, f_58858_, GameApi.soundValue(SoundEvents.f_11913_),
                SoundSource.BLOCKS, 0.65F, 1.4F);
        }
    }

    private static String resultMessage(int result) {
        String suffix = switch (result) {
            case 5 -> "failed_major";
            case 6 -> "failed_catastrophic";
            case 7 -> "failed_layer";
            // Any unmapped code, including 4, falls back to the minor failure message.
            default -> "failed_minor";
        };
        return "message.immortal_cultivation_mod.restriction." + suffix;
    }

    private void clearSession() {
        activePlayer = null;
        activeToken = 0L;
        // Zeroed in place, so the array keeps the length that startPuzzle checks against.
        java.util.Arrays.fill(pendingAdditions, 0);
        activePuzzle = null;
        m_6596_();
    }

    private static List<Integer> flattenLinks(List<RestrictionPuzzleLogic.Link> links) {
        // Three entries per link, in the order first, second, polarity, e.g. two links give six
        // integers; the returned list is an unmodifiable copy.
        List<Integer> result = new ArrayList<>(links.size() * 3);
        for (RestrictionPuzzleLogic.Link link : links) {
            result.add(link.first());
            result.add(link.second());
            result.add(link.polarity());
        }
        return List.copyOf(result);
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("container.immortal_cultivation_mod.restriction_table");
    }

    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new RestrictionTableMenu(id, inventory, this);
    }

    @Override public int m_6643_() { return SLOT_COUNT; }
    @Override public boolean m_7983_() { return GameApi.getFirst(items).m_41619_(); }
    @Override public ItemStack m_8020_(int slot) { return items.get(slot); }
    /**
     * While a session is running, removals return empty and leave the item in place.
     */
    @Override public ItemStack m_7407_(int slot, int count) {
        if (activePlayer != null) return ItemStack.f_41583_;
        ItemStack result = ContainerHelper.m_18969_(items, slot, count);
        if (!result.m_41619_()) m_6596_();
        return result;
    }
    @Override public ItemStack m_8016_(int slot) {
        if (activePlayer != null) return ItemStack.f_41583_;
        return ContainerHelper.m_18966_(items, slot);
    }
    /**
     * While a session is running the set is ignored; otherwise the stored stack is trimmed to one
     * item, matching the limit of 1.
     */
    @Override public void m_6836_(int slot, ItemStack stack) {
        if (activePlayer != null) return;
        items.set(slot, stack);
        if (stack.m_41613_() > 1) stack.m_41764_(1);
        m_6596_();
    }
    @Override public boolean m_7013_(int slot, ItemStack stack) {
        // Only equipment is accepted, only into slot 0, and only while no session is running.
        return slot == WEAPON_SLOT && activePlayer == null && WeaponRestrictionSystem.isEquipment(stack);
    }
    @Override public int m_6893_() { return 1; }

    @Override
    public boolean m_6542_(Player player) {
        // Usable only while this entity is still in the world and the player is within a squared
        // distance of 64 of the block centre, or is interacting remotely through a qi pouch.
        return f_58857_ != null && f_58857_.m_7702_(f_58858_) == this
            && (player.m_20275_(f_58858_.m_123341_() + 0.5,
                f_58858_.m_123342_() + 0.5, f_58858_.m_123343_() + 0.5) <= 64.0
                || QiPouchWorld.isRemoteInteraction(player, f_58857_, f_58858_));
    }

    @Override
    public void m_6211_() {
        // Clearing is refused during a session, like every other slot change.
        if (activePlayer != null) return;
        items.clear();
        m_6596_();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Only the item is written; no session field is saved.
        ContainerHelper.m_18973_(tag, items);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        items.clear();
        ContainerHelper.m_18980_(tag, items);
        // Any session is dropped on load, so a reloaded table is always unlocked.
        clearSession();
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A single controller loops the idle animation with no transition ticks.
        controllers.add(new AnimationController<>(this, "idle", 0,
            state -> state.setAndContinue(IDLE_ANIMATION)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return animationCache;
    }

    @Override
    public AABB getRenderBoundingBox() {
        // Extends 0.6 beyond each face, which is wide enough to contain sigil centres at radius
        // 0.84 from the block centre, reaching 0.34 past a face, plus their 0.19 half size.
        return new AABB(m_58899_()).m_82400_(0.60);
    }
}
