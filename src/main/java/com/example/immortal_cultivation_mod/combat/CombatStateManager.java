/*
 * Tracks each server player's combat state: a timed or manual combat mode, a posture meter that
 * breaks under pressure, blocking, heavy-attack charging, spell preparation and delayed teleport
 * items. Durable flags live in the player's persistent data, while short-lived per-player state
 * lives in concurrent maps keyed by UUID and is dropped by clear or onLogout. tick runs per player
 * to expire combat, regenerate posture, fire due teleports and push snapshots through sync, which
 * skips unchanged snapshots unless forced. Heavy hits are marked by putting the attacker's UUID in
 * a thread-local around the real hit call, so damage handlers running inside that call can
 * recognise them.
 */
package com.example.immortal_cultivation_mod.combat;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.ModelBonePartEntity;
import com.example.immortal_cultivation_mod.entity.WeaponQiSlashEntity;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.item.FuchenItem;
import com.example.immortal_cultivation_mod.item.HeavyIronBracerItem;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.example.immortal_cultivation_mod.item.ThrowingKnifeItem;
import com.example.immortal_cultivation_mod.item.TieguShanItem;
import com.example.immortal_cultivation_mod.item.WhipItem;
import com.example.immortal_cultivation_mod.item.XiujianItem;
import com.example.immortal_cultivation_mod.network.CombatPayloads;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.network.WeaponUseAnimations;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.spell.SolarTechniques;
import com.example.immortal_cultivation_mod.spell.UndeadAbilitySystem;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CombatStateManager {
    /**
     * Each hostile action moves the combat end to 300 ticks past the current game time, which is
     * 15 seconds at the normal 20 ticks per second.
     */
    public static final int COMBAT_DURATION_TICKS = 300;
    /**
     * Length of the stun that follows a posture break, during which lockMovement freezes the
     * player and blocking is impossible.
     */
    public static final int POSTURE_BREAK_TICKS = 30;
    /**
     * Minimum gap between beginHeavyCharge and performHeavyAttack; a shorter charge is discarded
     * without attacking.
     */
    public static final int HEAVY_CHARGE_TICKS = 10;
    public static final int TELEPORT_CHANNEL_TICKS = 60;
    /**
     * A swing arriving more than this many ticks after the previous recorded swing restarts the
     * three-step combo at slash 0.
     */
    private static final int COMBO_RESET_TICKS = 24;
    /**
     * Swings within this many ticks of the last recorded one are ignored, so one swing reported
     * twice does not advance the combo or release a second qi slash.
     */
    private static final int DUPLICATE_ATTACK_WINDOW_TICKS = 3;

    /**
     * These keys are stored in the player's persistent data; the maps below hold only in-memory
     * state.
     */
    private static final String ENABLED_TAG = "ImmortalCultivationCombatStateEnabled";
    private static final String COMBAT_UNTIL_TAG = "ImmortalCultivationCombatUntil";
    private static final String MANUAL_COMBAT_TAG = "ImmortalCultivationManualCombat";
    private static final String POSTURE_TAG = "ImmortalCultivationPosture";
    private static final String POSTURE_BROKEN_UNTIL_TAG = "ImmortalCultivationPostureBrokenUntil";
    /**
     * Items in this tag are not used at once while in combat; interceptTeleportUse queues them and
     * tickPendingTeleport uses them after the channel delay.
     */
    private static final TagKey<Item> COMBAT_DELAYED_TELEPORT_ITEMS = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("immortal_cultivation_mod", "combat_delayed_teleport"));
    /**
     * Last attacker and tick per target, used by applyPostDamage for the repeated-hit posture
     * bonus.
     */
    private static final Map<UUID, RecentHit> RECENT_HITS = new ConcurrentHashMap<>();
    /**
     * Game tick when the heavy charge began; presence of an entry is what counts as charging.
     */
    private static final Map<UUID, Long> HEAVY_CHARGE_STARTS = new ConcurrentHashMap<>();
    private static final Map<UUID, SpellPreparation> SPELL_PREPARATIONS = new ConcurrentHashMap<>();
    private static final Map<UUID, PendingTeleport> PENDING_TELEPORTS = new ConcurrentHashMap<>();
    /**
     * Last snapshot sent to each client, so non-forced syncs can skip identical packets.
     */
    private static final Map<UUID, SyncState> LAST_SYNC = new ConcurrentHashMap<>();
    private static final Map<UUID, ComboState> COMBO_STATES = new ConcurrentHashMap<>();
    /**
     * Players who asked to block; real blocking also needs canMaintainBlock, so membership alone
     * is not enough.
     */
    private static final Set<UUID> BLOCKING_PLAYERS = ConcurrentHashMap.newKeySet();
    // Holds the attacker's UUID while a heavy attack is being resolved on this thread.
    private static final ThreadLocal<UUID> HEAVY_ATTACKER = new ThreadLocal<>();

    private CombatStateManager() {
    }

    /**
     * Opt-out setting: a player with no stored flag counts as enabled, and only an explicit false
     * turns the system off.
     */
    public static boolean isEnabled(ServerPlayer player) {
        return !player.getPersistentData().m_128441_(ENABLED_TAG)
                || player.getPersistentData().m_128471_(ENABLED_TAG);
    }

    /**
     * Disabling wipes all combat state through clear; enabling forces a sync so the client shows
     * the current state at once.
     */
    public static void setEnabled(ServerPlayer player, boolean enabled) {
        player.getPersistentData().m_128379_(ENABLED_TAG, enabled);
        if (!enabled) {
            clear(player);
        } else {
            sync(player, true);
        }
    }

    /**
     * Manual mode keeps combat on with no end; otherwise combat lasts while the stored end tick is
     * still ahead of the game time.
     */
    public static boolean isInCombat(ServerPlayer player) {
        return isEnabled(player) && (isManualCombat(player)
                || player.getPersistentData().m_128454_(COMBAT_UNTIL_TAG) > player.m_284548_().m_46467_());
    }

    public static boolean isManualCombat(ServerPlayer player) {
        return player.getPersistentData().m_128471_(MANUAL_COMBAT_TAG);
    }

    /**
     * Switches manual combat on or off with an action-bar message; turning it off goes through
     * clear, which also ends any timed combat, resets posture and stops blocking.
     */
    public static void toggleManualCombat(ServerPlayer player) {
        if (!isEnabled(player)) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.manual_combat_system_disabled"), true);
            return;
        }
        if (isManualCombat(player)) {
            clear(player);
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.manual_combat_disabled"), true);
            return;
        }
        // wasActive is read before the manual flag is set, since afterwards isInCombat would
        // always be true; a fresh entry starts at full posture, while an ongoing fight keeps its
        // posture, only cut down if the maximum has dropped.
        boolean wasActive = isInCombat(player);
        player.getPersistentData().m_128379_(MANUAL_COMBAT_TAG, true);
        float max = maxPosture(player);
        if (!wasActive || !player.getPersistentData().m_128441_(POSTURE_TAG)) {
            player.getPersistentData().m_128350_(POSTURE_TAG, max);
        } else if (player.getPersistentData().m_128457_(POSTURE_TAG) > max) {
            player.getPersistentData().m_128350_(POSTURE_TAG, max);
        }
        sync(player, true);
        player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.manual_combat_enabled"), true);
    }

    /**
     * ThoughtControlGuard protection overrides a stored break, and a break also ends with combat,
     * so a leftover break tag outside combat has no effect.
     */
    public static boolean isPostureBroken(ServerPlayer player) {
        return !ThoughtControlGuard.hasProtection(player)
                && isInCombat(player)
                && player.getPersistentData().m_128454_(POSTURE_BROKEN_UNTIL_TAG) > player.m_284548_().m_46467_();
    }

    /**
     * Starts or refreshes timed combat. Example: a hit at tick 1000 sets the end to 1300, and
     * another at 1200 pushes it to 1500. The sync is forced only on entry; refreshes go through
     * the change check.
     */
    public static void enterCombat(ServerPlayer player) {
        if (!isEnabled(player) || !player.m_6084_() || player.m_5833_()) {
            return;
        }
        long gameTime = player.m_284548_().m_46467_();
        boolean wasActive = isInCombat(player);
        player.getPersistentData().m_128356_(COMBAT_UNTIL_TAG, gameTime + COMBAT_DURATION_TICKS);
        float max = maxPosture(player);
        if (!wasActive || !player.getPersistentData().m_128441_(POSTURE_TAG)) {
            player.getPersistentData().m_128350_(POSTURE_TAG, max);
        } else if (player.getPersistentData().m_128457_(POSTURE_TAG) > max) {
            player.getPersistentData().m_128350_(POSTURE_TAG, max);
        }
        sync(player, !wasActive);
    }

    /**
     * Self-harm and dead attackers are ignored; each side that is a player enters combat, while
     * non-player mobs keep no state here.
     */
    public static void recordHostileAction(LivingEntity attacker, LivingEntity target) {
        if (attacker == target || !attacker.m_6084_()) {
            return;
        }
        if (attacker instanceof ServerPlayer player) {
            enterCombat(player);
        }
        if (target instanceof ServerPlayer player) {
            enterCombat(player);
        }
    }

    /**
     * Spell preparation checks run before the enabled check, so they apply even to players who
     * have switched the combat system off.
     */
    public static void tick(ServerPlayer player) {
        WhipItem.tickCombo(player);
        // A preparation that becomes blocked, for example by a freezing effect landing mid-cast,
        // is cancelled and the client is told.
        if (SPELL_PREPARATIONS.containsKey(player.m_20148_()) && isSpellPreparationBlocked(player)) {
            interruptSpellPreparation(player);
        }
        SpellPreparation preparation = SPELL_PREPARATIONS.get(player.m_20148_());
        // The "dari_zhen" preparation feeds its elapsed charge ticks to SolarTechniques every tick
        // it is held.
        if (preparation != null && "dari_zhen".equals(preparation.spellId())) {
            SolarTechniques.tickRiyunCharge(player,
                    Math.max(0L, player.m_284548_().m_46467_() - preparation.startedAt()));
        }
        // The false argument keeps any spell preparation alive while the rest of the combat state
        // is cleared.
        if (!isEnabled(player)) {
            clear(player, false);
            return;
        }
        // Drops a block request once the weapon, combat state or posture no longer allows it.
        if (BLOCKING_PLAYERS.contains(player.m_20148_()) && !canMaintainBlock(player)) {
            setBlocking(player, false);
        }
        // Runs before the combat check, so a teleport queued in combat still fires after combat
        // has ended.
        tickPendingTeleport(player);
        if (!isInCombat(player)) {
            // The end tag is still present only on the first tick after expiry, so this reset and
            // forced sync happen once; the tag is then removed.
            if (player.getPersistentData().m_128441_(COMBAT_UNTIL_TAG)) {
                player.getPersistentData().m_128473_(COMBAT_UNTIL_TAG);
                player.getPersistentData().m_128473_(POSTURE_BROKEN_UNTIL_TAG);
                player.getPersistentData().m_128350_(POSTURE_TAG, maxPosture(player));
                HEAVY_CHARGE_STARTS.remove(player.m_20148_());
                sync(player, true);
            }
            return;
        }
        long gameTime = player.m_284548_().m_46467_();
        if (!isPostureBroken(player) && player.getPersistentData().m_128441_(POSTURE_BROKEN_UNTIL_TAG)) {
            player.getPersistentData().m_128473_(POSTURE_BROKEN_UNTIL_TAG);
        }
        // Regenerates 1% of maximum posture every 20 ticks. Example: with a maximum of 250,
        // posture rises 2.5 per second and refills from 0 in 100 seconds.
        if (!isPostureBroken(player) && gameTime % 20L == 0L) {
            float max = maxPosture(player);
            float current = currentPosture(player);
            setPosture(player, Math.min(max, current + max * 0.01F));
        }
        // Timed combat changes the remaining ticks in each snapshot, so this sends every 5 ticks
        // then; in manual combat it sends only when something changed.
        if (gameTime % 5L == 0L) {
            sync(player, false);
        }
    }

    /**
     * Called while the player moves; during a posture break it zeroes movement inputs, stops
     * sprinting and cancels horizontal and upward velocity while still letting the player fall.
     */
    public static void lockMovement(ServerPlayer player) {
        if (!isPostureBroken(player)) {
            return;
        }
        player.f_20900_ = 0.0F;
        player.f_20901_ = 0.0F;
        player.f_20902_ = 0.0F;
        player.m_6858_(false);
        Vec3 movement = player.m_20184_();
        player.m_20334_(0.0D, Math.min(0.0D, movement.f_82480_), 0.0D);
        // Marks the velocity change so it is sent to the client, which would otherwise keep
        // predicting its own movement.
        player.f_19864_ = true;
    }

    /**
     * Example: physicalAttack 0.5 and maximum health 20 give 100 + 50 + 10 = 160; the floor of 1
     * keeps the maximum positive for the ratio math elsewhere.
     */
    public static float maxPosture(ServerPlayer player) {
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        return Math.max(1F, 100F + data.physicalAttack() * 100F + player.m_21233_() * 0.5F);
    }

    /**
     * Writes the maximum when no posture is stored yet, then clamps the stored value into 0 to max
     * without writing the clamped value back.
     */
    public static float currentPosture(ServerPlayer player) {
        float max = maxPosture(player);
        if (!player.getPersistentData().m_128441_(POSTURE_TAG)) {
            player.getPersistentData().m_128350_(POSTURE_TAG, max);
            return max;
        }
        return Math.max(0F, Math.min(max, player.getPersistentData().m_128457_(POSTURE_TAG)));
    }

    /**
     * Same clamped read as currentPosture, but never writes to persistent data.
     */
    public static float peekPosture(ServerPlayer player) {
        float max = maxPosture(player);
        return player.getPersistentData().m_128441_(POSTURE_TAG)
                ? Math.max(0F, Math.min(max, player.getPersistentData().m_128457_(POSTURE_TAG)))
                : max;
    }

    /**
     * Ignored outside combat, during a break and for non-positive amounts, so a break cannot be
     * extended by more hits.
     */
    public static void damagePosture(ServerPlayer player, float amount) {
        if (!isInCombat(player) || isPostureBroken(player) || amount <= 0F) {
            return;
        }
        float remaining = Math.max(0F, currentPosture(player) - amount);
        setPosture(player, remaining);
        // At zero, ThoughtControlGuard may resist the break; posture then stays at zero, so the
        // next posture damage tries the break again.
        if (remaining <= 0F) {
            if (ThoughtControlGuard.resistForDuration(player, "posture_break", null, POSTURE_BREAK_TICKS)) {
                sync(player, true);
                return;
            }
            player.getPersistentData().m_128356_(POSTURE_BROKEN_UNTIL_TAG, player.m_284548_().m_46467_() + POSTURE_BREAK_TICKS);
            // The break cancels any item in use and drops the block before the forced sync reports
            // it.
            player.m_5810_();
            setBlocking(player, false);
            sync(player, true);
        }
    }

    /**
     * Turns the damage a player took or blocked into posture damage and cancels spell preparation
     * on any hit.
     */
    public static void applyPostDamage(ServerPlayer target, DamageSource source, float damageTaken, float blockedDamage) {
        // This runs before the combat check, so damage interrupts a preparation even outside
        // combat unless ThoughtControlGuard resists.
        if ((damageTaken > 0F || blockedDamage > 0F) && SPELL_PREPARATIONS.containsKey(target.m_20148_())
                && !ThoughtControlGuard.resist(target, "damage_interrupt", source.m_7639_(), 2)) {
            interruptSpellPreparation(target);
        }
        if (!isInCombat(target)) {
            return;
        }
        // Example: 12 taken and 9 blocked from the same attacker within 40 ticks and from behind
        // give 6 + 3 + 5 + 10 = 24, and a heavy hit adds 2.4 for 26.4; sources in the checked
        // damage-type tag add a flat 30.
        float postureDamage = Math.max(0F, damageTaken) / 2F;
        postureDamage += Math.max(0F, blockedDamage) / 3F;
        if (source.m_269533_(DamageTypeTags.f_268415_)) {
            postureDamage += 30F;
        }
        Entity attackerEntity = source.m_7639_();
        if (attackerEntity instanceof LivingEntity attacker) {
            long gameTime = target.m_284548_().m_46467_();
            RecentHit previous = RECENT_HITS.get(target.m_20148_());
            if (previous != null && previous.attacker().equals(attacker.m_20148_())
                    && gameTime - previous.gameTime() <= 40L) {
                postureDamage += 5F;
            }
            // The previous hit is compared before being replaced, so the bonus needs two hits by
            // the same attacker no more than 40 ticks apart.
            RECENT_HITS.put(target.m_20148_(), new RecentHit(attacker.m_20148_(), gameTime));
            if (isBehind(target, attacker)) {
                postureDamage += 10F;
            }
            // Only true when this runs inside a hit wrapped by attackEntity, performNpcHeavyAttack
            // or hurtAsHeavy on the same thread.
            if (isHeavyAttack(source)) {
                postureDamage += Math.max(0F, damageTaken) * 0.20F;
            }
        }
        damagePosture(target, postureDamage);
    }

    /**
     * Both vectors are flattened to the horizontal plane; a dot product below -0.35 means the
     * attacker stands more than about 110 degrees away from where the target faces, and exactly
     * behind gives -1.
     */
    private static boolean isBehind(LivingEntity target, LivingEntity attacker) {
        Vec3 facing = target.m_20154_().m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        Vec3 towardAttacker = attacker.m_20182_().m_82546_(target.m_20182_())
                .m_82542_(1.0D, 0.0D, 1.0D)
                .m_82541_();
        // An attacker straight above or below flattens to a zero vector, and such hits never count
        // as from behind.
        return facing.m_82556_() > 0.0D && towardAttacker.m_82556_() > 0.0D
                && facing.m_82526_(towardAttacker) < -0.35D;
    }

    /**
     * Uses the same blocked-damage third as applyPostDamage, for callers handling blocks
     * themselves.
     */
    public static void addBlockedPosture(ServerPlayer player, float blockedDamage) {
        damagePosture(player, Math.max(0F, blockedDamage) / 3F);
    }

    /**
     * Compares the source's causing entity with the thread-local UUID; outside a wrapped hit the
     * thread-local is empty and this returns false.
     */
    public static boolean isHeavyAttack(DamageSource source) {
        UUID heavyAttacker = HEAVY_ATTACKER.get();
        return heavyAttacker != null && source.m_7639_() != null && heavyAttacker.equals(source.m_7639_().m_20148_());
    }

    public static boolean isHeavyAttackInProgress(ServerPlayer player) {
        UUID heavyAttacker = HEAVY_ATTACKER.get();
        return heavyAttacker != null && heavyAttacker.equals(player.m_20148_());
    }

    public static boolean isPreparingHeavyAttack(ServerPlayer player) {
        return HEAVY_CHARGE_STARTS.containsKey(player.m_20148_());
    }

    /**
     * Has a side effect: a preparation that has become blocked is cancelled and the client
     * notified before returning false.
     */
    public static boolean isPreparingSpell(ServerPlayer player) {
        if (!SPELL_PREPARATIONS.containsKey(player.m_20148_())) {
            return false;
        }
        if (isSpellPreparationBlocked(player)) {
            interruptSpellPreparation(player);
            return false;
        }
        return true;
    }

    /**
     * Unknown spells or spells without preparation clear any existing preparation; a blocked start
     * only tells the client to stop.
     */
    public static void beginSpellPreparation(ServerPlayer player, String spellId) {
        String normalized = normalizeSpellId(spellId);
        if (normalized.isEmpty() || !ModSpells.requiresPreparation(normalized)) {
            cancelSpellPreparation(player);
            return;
        }
        if (isSpellPreparationBlocked(player)) {
            sendSpellPreparationInterrupt(player);
            return;
        }
        // Preparation, heavy charge and blocking shut each other out: starting here cancels the
        // other two, and beginHeavyCharge and setBlocking(true) in turn interrupt a preparation.
        cancelHeavyCharge(player);
        setBlocking(player, false);
        SPELL_PREPARATIONS.put(player.m_20148_(),
                new SpellPreparation(normalized, player.m_284548_().m_46467_()));
    }

    public static void cancelSpellPreparation(ServerPlayer player) {
        SPELL_PREPARATIONS.remove(player.m_20148_());
    }

    /**
     * Checks a client-requested charge scale. The preparation is removed first, so one preparation
     * can be finished only once.
     */
    public static boolean finishSpellPreparation(ServerPlayer player, String spellId, float requestedChargeScale) {
        String normalized = normalizeSpellId(spellId);
        SpellPreparation preparation = SPELL_PREPARATIONS.remove(player.m_20148_());
        if (normalized.isEmpty() || !ModSpells.requiresPreparation(normalized)) {
            // Spells without preparation accept any finite scale up to 1, with 0.001 slack for
            // float rounding.
            return Float.isFinite(requestedChargeScale) && requestedChargeScale <= 1.001F;
        }
        if (preparation == null || !preparation.spellId().equals(normalized)
                || isSpellPreparationBlocked(player)
                || !Float.isFinite(requestedChargeScale)
                || requestedChargeScale < 1.0F) {
            return false;
        }
        long elapsed = Math.max(0L, player.m_284548_().m_46467_() - preparation.startedAt());
        long effectiveElapsed = Math.max(0L,
                (long) Math.floor(elapsed * UndeadAbilitySystem.spellChargeSpeedMultiplier(player)));
        // Example: 18 elapsed ticks at multiplier 1 give 1 + 20/40 = 1.5; from 38 effective ticks
        // the cap is 2.0. The +2 grants two ticks of slack for client timing.
        float maximumCharge = 1.0F + Math.min(40L, effectiveElapsed + 2L) / 40.0F;
        return requestedChargeScale <= maximumCharge + 0.001F;
    }

    public static void interruptSpellPreparation(ServerPlayer player) {
        if (SPELL_PREPARATIONS.remove(player.m_20148_()) != null) {
            sendSpellPreparationInterrupt(player);
        }
    }

    private static void sendSpellPreparationInterrupt(ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, new ModPayloads.ClientboundInterruptSpellPreparationPayload());
    }

    /**
     * Qi gathering stops preparation even though it does not block ordinary spellcasting.
     */
    private static boolean isSpellPreparationBlocked(ServerPlayer player) {
        return isSpellcastingBlocked(player) || player.m_21023_(ModEffects.QI_GATHERING.get());
    }

    public static boolean isSpellcastingBlocked(ServerPlayer player) {
        return !player.m_6084_()
                || player.m_5833_()
                || isPostureBroken(player)
                || player.m_21023_(ModEffects.DAZE.get())
                || player.m_21023_(ModEffects.DINGSHEN.get())
                || player.m_21023_(ModEffects.FROZEN.get())
                || player.m_21023_(ModEffects.FROZEN_QI.get());
    }

    /**
     * Null, blank or unknown ids become "", which callers treat as a spell that needs no
     * preparation.
     */
    private static String normalizeSpellId(String spellId) {
        if (spellId == null) {
            return "";
        }
        String normalized = ModSpells.normalizeId(spellId);
        return normalized.isBlank() || ModSpells.get(normalized) == null && !UndeadAbilitySystem.isPlayerAbility(normalized)
                ? "" : normalized;
    }

    public static boolean isBlocking(ServerPlayer player) {
        return BLOCKING_PLAYERS.contains(player.m_20148_()) && canMaintainBlock(player);
    }

    /**
     * Runs a mob's melee hit with its UUID in the thread-local so damage handlers treat it as
     * heavy; the finally block clears it even if the hit throws, so later hits on this thread are
     * not misread.
     */
    public static boolean performNpcHeavyAttack(PathfinderMob attacker, Entity target) {
        if (target == null || target == attacker || !target.m_6084_()) {
            return false;
        }
        HEAVY_ATTACKER.set(attacker.m_20148_());
        try {
            return attacker.m_7327_(target);
        } finally {
            HEAVY_ATTACKER.remove();
        }
    }

    /**
     * The charge is not timed here; performHeavyAttack compares its start tick with the release
     * tick.
     */
    public static void beginHeavyCharge(ServerPlayer player) {
        if (!canPerformWeaponAttack(player)) {
            return;
        }
        interruptSpellPreparation(player);
        HEAVY_CHARGE_STARTS.put(player.m_20148_(), player.m_284548_().m_46467_());
    }

    public static void cancelHeavyCharge(ServerPlayer player) {
        HEAVY_CHARGE_STARTS.remove(player.m_20148_());
    }

    /**
     * Set add and remove report whether membership changed, so repeated requests send no packets;
     * a denied block request becomes a removal. Animation code -2 starts the block pose and -3
     * ends it.
     */
    public static void setBlocking(ServerPlayer player, boolean blocking) {
        boolean nextBlocking = blocking && canMaintainBlock(player);
        boolean changed = nextBlocking
                ? BLOCKING_PLAYERS.add(player.m_20148_())
                : BLOCKING_PLAYERS.remove(player.m_20148_());
        if (!changed) {
            return;
        }
        cancelHeavyCharge(player);
        if (nextBlocking) {
            interruptSpellPreparation(player);
        }
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new CombatPayloads.ClientboundSwordComboAnimationPayload(player.m_20148_(), nextBlocking ? -2 : -3));
    }

    /**
     * Returns true if the hit counts as blocked. Attacks with no causing entity, self-inflicted
     * ones and those in the excluded damage-type tag pass through.
     */
    public static boolean blockIncomingAttack(ServerPlayer player, DamageSource source, float incomingDamage) {
        if (incomingDamage <= 0F
                || source.m_7639_() == null
                || source.m_7639_() == player
                || source.m_269533_(DamageTypeTags.f_276146_)
                || !BLOCKING_PLAYERS.contains(player.m_20148_())
                || !canMaintainBlock(player)) {
            return false;
        }
        // A blocked hit still counts as hostile, refreshing combat for both sides.
        if (source.m_7639_() instanceof LivingEntity attacker) {
            recordHostileAction(attacker, player);
        }
        boolean heavy = isHeavyAttack(source);
        // Example: a heavy 30-damage hit costs 27 posture and a heavy 10-damage hit the floor of
        // 15, while a normal 30-damage hit costs 10.
        damagePosture(player, heavy ? Math.max(15F, incomingDamage * 0.90F) : Math.max(0F, incomingDamage) / 3F);
        ItemStack weapon = player.m_21205_();
        // Each block costs the main-hand item one durability; if it breaks, the block ends.
        GameApi.hurtAndBreak(weapon, 1, player, EquipmentSlot.MAINHAND);
        if (weapon.m_41619_()) {
            setBlocking(player, false);
        }
        // A normal hit is always blocked, but a heavy hit that broke posture goes through and
        // plays the shield-break feedback.
        boolean blocked = !heavy || !isPostureBroken(player);
        if (blocked) {
            CombatFeedbackEvents.blocked(player, source, incomingDamage);
        } else {
            CombatFeedbackEvents.shieldBreak(player, source, incomingDamage);
        }
        return blocked;
    }

    /**
     * Any attack request cancels a heavy charge and a spell preparation, even if the attack itself
     * is then refused.
     */
    public static void performNormalAttack(ServerPlayer player, int entityId) {
        HEAVY_CHARGE_STARTS.remove(player.m_20148_());
        interruptSpellPreparation(player);
        if (!canPerformWeaponAttack(player)) {
            return;
        }
        executeNormalAttack(player, entityId);
    }

    private static void executeNormalAttack(ServerPlayer player, int entityId) {
        // When Xiujian can fire, the normal attack is only the needle, and only when isHeld also
        // holds; no melee hit or combo follows.
        if (XiujianItem.canFire(player)) {
            if (XiujianItem.isHeld(player)) {
                XiujianItem.fireNeedle(player, false);
            }
            return;
        }
        if (player.m_21205_().m_41720_() instanceof WhipItem) {
            WhipItem.performNormalAttack(player);
            broadcastSwordCombo(player);
            player.m_21011_(InteractionHand.MAIN_HAND, true);
            return;
        }
        // The combo animation and qi slash are sent even when the entity hit was rejected, so a
        // swing at air still advances the combo.
        attackEntity(player, entityId, false);
        broadcastSwordCombo(player);
    }

    public static void broadcastSwordCombo(ServerPlayer player) {
        broadcastSwordCombo(player, false);
    }

    private static void broadcastSwordCombo(ServerPlayer player, boolean heavyCone) {
        broadcastSwordCombo(player, heavyCone, heavyCone);
    }

    /**
     * Example: swings at ticks 100, 110 and 120 give slashes 0, 1 and 2, and one at 130 wraps to
     * 0; a swing at 102 is ignored, and a gap over 24 ticks restarts at 0.
     */
    private static void broadcastSwordCombo(ServerPlayer player, boolean heavyCone, boolean heavyWeaponAttack) {
        if (!isInCombat(player) || !isCombatWeapon(player.m_21205_())) {
            return;
        }
        long gameTime = player.m_284548_().m_46467_();
        ComboState previous = COMBO_STATES.get(player.m_20148_());
        // The duplicate check returns before updating the state, so an ignored swing does not move
        // the window forward.
        if (previous != null && gameTime - previous.lastTick() <= DUPLICATE_ATTACK_WINDOW_TICKS) {
            return;
        }
        int currentSlash = previous == null || gameTime - previous.lastTick() > COMBO_RESET_TICKS
                ? 0
                : previous.nextSlash();
        COMBO_STATES.put(player.m_20148_(), new ComboState((currentSlash + 1) % 3, gameTime));
        // Fist weapons also swing the main hand here; other weapons rely on the animation packet,
        // with the Fuchen adding its own.
        if (QiInfusedWeapon.isFistWeapon(player.m_21205_())) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                    new CombatPayloads.ClientboundSwordComboAnimationPayload(player.m_20148_(), currentSlash));
            player.m_21011_(InteractionHand.MAIN_HAND, true);
            WeaponQiSlashEntity.release(player, currentSlash, heavyCone, heavyWeaponAttack);
            return;
        }
        if (player.m_21205_().m_41720_() instanceof FuchenItem) {
            FuchenItem.playNormalAttackAnimation(player);
        }
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new CombatPayloads.ClientboundSwordComboAnimationPayload(player.m_20148_(), currentSlash));
        WeaponQiSlashEntity.release(player, currentSlash, heavyCone, heavyWeaponAttack);
    }

    /**
     * The charge entry is removed before any check, so a rejected release also loses the charge.
     * Example: a charge started at tick 500 and released at 508 is refused and must be started
     * again.
     */
    public static void performHeavyAttack(ServerPlayer player, int entityId, long packedBlockPos) {
        Long started = HEAVY_CHARGE_STARTS.remove(player.m_20148_());
        long gameTime = player.m_284548_().m_46467_();
        if (started == null || gameTime - started < HEAVY_CHARGE_TICKS || !canPerformWeaponAttack(player)) {
            return;
        }
        // Xiujian, Fuchen, throwing knives and whips handle heavy attacks themselves and skip the
        // melee hit.
        if (XiujianItem.canFire(player)) {
            XiujianItem.fireNeedle(player, true);
            return;
        }
        if (player.m_21205_().m_41720_() instanceof FuchenItem) {
            if (FuchenItem.startHeavyAttack(player)) {
                broadcastFuchenHeavySpin(player);
                player.m_21011_(InteractionHand.MAIN_HAND, true);
            }
            return;
        }
        if (player.m_21205_().m_41720_() instanceof ThrowingKnifeItem) {
            if (ThrowingKnifeItem.throwHeavy(player)) {
                broadcastThrowingKnifeHeavy(player);
                player.m_21011_(InteractionHand.MAIN_HAND, true);
            }
            return;
        }
        if (player.m_21205_().m_41720_() instanceof WhipItem) {
            WhipItem.performHeavyAttack(player);
            broadcastWhipHeavy(player);
            player.m_21011_(InteractionHand.MAIN_HAND, true);
            return;
        }
        // Fists and a closed TieguShan get the heavy cone, spears a thrust, and all other weapons
        // a normal slash flagged as a heavy weapon attack.
        attackEntity(player, entityId, true);
        if (QiInfusedWeapon.isFistWeapon(player.m_21205_())) {
            broadcastSwordCombo(player, true);
        } else if (QiInfusedWeapon.isSpear(player.m_21205_())) {
            broadcastSpearHeavyThrust(player);
        } else if (TieguShanItem.isClosed(player.m_21205_())) {
            broadcastSwordCombo(player, true);
        } else {
            broadcastSwordCombo(player, false, true);
        }
        player.m_21011_(InteractionHand.MAIN_HAND, true);
    }

    /**
     * Each heavy finisher clears the combo state, so the next normal swing starts again at slash
     * 0.
     */
    private static void broadcastSpearHeavyThrust(ServerPlayer player) {
        COMBO_STATES.remove(player.m_20148_());
        WeaponUseAnimations.play(player, WeaponUseAnimations.Type.SPEAR);
        WeaponQiSlashEntity.release(player, 0, true);
    }

    private static void broadcastFuchenHeavySpin(ServerPlayer player) {
        COMBO_STATES.remove(player.m_20148_());
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new CombatPayloads.ClientboundSwordComboAnimationPayload(player.m_20148_(), -4));
    }

    private static void broadcastThrowingKnifeHeavy(ServerPlayer player) {
        COMBO_STATES.remove(player.m_20148_());
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new CombatPayloads.ClientboundSwordComboAnimationPayload(player.m_20148_(), 2));
    }

    private static void broadcastWhipHeavy(ServerPlayer player) {
        COMBO_STATES.remove(player.m_20148_());
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new CombatPayloads.ClientboundSwordComboAnimationPayload(player.m_20148_(), -9));
    }

    /**
     * Needs the same conditions as blocking, or Xiujian able to fire, and no pending block
     * request; outside combat these weapon attacks do nothing.
     */
    private static boolean canPerformWeaponAttack(ServerPlayer player) {
        return (canMaintainBlock(player) || XiujianItem.canFire(player))
                && !BLOCKING_PLAYERS.contains(player.m_20148_());
    }

    private static boolean canMaintainBlock(ServerPlayer player) {
        return isInCombat(player) && !isPostureBroken(player) && isCombatWeapon(player.m_21205_());
    }

    /**
     * Checks a client-chosen entity id: a negative id means no target, and a hit must be alive,
     * within interaction range plus 1 from the eye to the nearest point of its box, and in line of
     * sight.
     */
    private static boolean attackEntity(ServerPlayer player, int entityId, boolean heavy) {
        if (entityId < 0) {
            return false;
        }
        Entity hitTarget = player.m_284548_().m_143317_(entityId);
        double range = GameApi.entityInteractionRange(player) + 1.0D;
        if (hitTarget == null
                || hitTarget == player
                || !hitTarget.m_6084_()
                || distanceToBoundsSqr(player.m_146892_(), hitTarget.m_20191_()) > range * range
                || !player.m_142582_(hitTarget)) {
            return false;
        }
        // Model bone parts resolve to their parent entity, so hitting one part of a multipart body
        // damages the owner.
        Entity target = ModelBonePartEntity.resolveParent(hitTarget);
        if (target == player || !target.m_6084_()) {
            return false;
        }
        if (heavy) {
            HEAVY_ATTACKER.set(player.m_20148_());
        }
        try {
            player.m_5706_(target);
        } finally {
            HEAVY_ATTACKER.remove();
        }
        return true;
    }

    /**
     * Per-axis gap from the point to the box, zero on any axis the point lies within. Example: x =
     * 5 against a box spanning 0 to 3 gives dx = 2, and a point inside gives 0.
     */
    private static double distanceToBoundsSqr(Vec3 point, AABB bounds) {
        double dx = Math.max(Math.max(bounds.f_82288_ - point.f_82479_, 0.0D), point.f_82479_ - bounds.f_82291_);
        double dy = Math.max(Math.max(bounds.f_82289_ - point.f_82480_, 0.0D), point.f_82480_ - bounds.f_82292_);
        double dz = Math.max(Math.max(bounds.f_82290_ - point.f_82481_, 0.0D), point.f_82481_ - bounds.f_82293_);
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Applies damage directly with the heavy marker set for the call, for skills that deal heavy
     * damage without a melee swing.
     */
    public static boolean hurtAsHeavy(LivingEntity attacker, Entity target, DamageSource source, float damage) {
        HEAVY_ATTACKER.set(attacker.m_20148_());
        try {
            return target.m_6469_(source, damage);
        } finally {
            HEAVY_ATTACKER.remove();
        }
    }

    /**
     * Empty stacks and debug bracers never count, so they can neither block nor trigger weapon
     * attacks.
     */
    public static boolean isCombatWeapon(ItemStack stack) {
        if (stack.m_41619_() || HeavyIronBracerItem.isDebugStack(stack)) {
            return false;
        }
        return HeavyIronBracerItem.isRealStack(stack)
                || stack.m_41720_() instanceof ThrowingKnifeItem
                || QiInfusedWeapon.isWeapon(stack);
    }

    /**
     * Returning true tells the caller the use was consumed: the first use in combat queues the
     * teleport, and later uses while it is pending only show a message. Outside combat the item
     * works normally.
     */
    public static boolean interceptTeleportUse(ServerPlayer player, InteractionHand hand, ItemStack stack) {
        if (isInCombat(player)
                && stack.m_204117_(COMBAT_DELAYED_TELEPORT_ITEMS)
                && !PENDING_TELEPORTS.containsKey(player.m_20148_())) {
            // The hand and item type are stored instead of the stack, so the check at execution
            // time works on whatever is then in that hand.
            Holder<Item> item = stack.m_41720_().m_204114_();
            PENDING_TELEPORTS.put(player.m_20148_(),
                    new PendingTeleport(hand, item, player.m_284548_().m_46467_() + TELEPORT_CHANNEL_TICKS));
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.teleport_channel_started"), true);
            return true;
        }
        if (isInCombat(player)
                && stack.m_204117_(COMBAT_DELAYED_TELEPORT_ITEMS)
                && PENDING_TELEPORTS.containsKey(player.m_20148_())) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.teleport_channel_active"), true);
            return true;
        }
        return false;
    }

    /**
     * The entry is removed before the item is used; if the item is no longer in that hand or the
     * player is dead, the teleport is dropped without a message.
     */
    private static void tickPendingTeleport(ServerPlayer player) {
        PendingTeleport pending = PENDING_TELEPORTS.get(player.m_20148_());
        if (pending == null || player.m_284548_().m_46467_() < pending.executeAt()) {
            return;
        }
        PENDING_TELEPORTS.remove(player.m_20148_());
        ItemStack stack = player.m_21120_(pending.hand());
        if (!stack.m_220165_(pending.item()) || !player.m_6084_()) {
            return;
        }
        InteractionResultHolder<ItemStack> result = stack.m_41682_(player.m_284548_(), player, pending.hand());
        // Puts the stack returned by the use into the hand when it differs from the held one, as a
        // normal use would.
        if (result.m_19095_() != stack) {
            player.m_21008_(pending.hand(), result.m_19095_());
        }
    }

    public static void clear(ServerPlayer player) {
        clear(player, true);
    }

    /**
     * tick passes false so a player with the system disabled can keep a spell preparation.
     */
    private static void clear(ServerPlayer player, boolean clearSpellPreparation) {
        player.getPersistentData().m_128473_(COMBAT_UNTIL_TAG);
        player.getPersistentData().m_128473_(MANUAL_COMBAT_TAG);
        player.getPersistentData().m_128473_(POSTURE_BROKEN_UNTIL_TAG);
        player.getPersistentData().m_128350_(POSTURE_TAG, maxPosture(player));
        RECENT_HITS.remove(player.m_20148_());
        HEAVY_CHARGE_STARTS.remove(player.m_20148_());
        PENDING_TELEPORTS.remove(player.m_20148_());
        COMBO_STATES.remove(player.m_20148_());
        if (clearSpellPreparation) {
            interruptSpellPreparation(player);
        }
        FuchenItem.clear(player);
        setBlocking(player, false);
        sync(player, true);
    }

    /**
     * Drops only the in-memory entries; the combat end tick and posture in persistent data remain
     * with the player.
     */
    public static void onLogout(ServerPlayer player) {
        RECENT_HITS.remove(player.m_20148_());
        HEAVY_CHARGE_STARTS.remove(player.m_20148_());
        PENDING_TELEPORTS.remove(player.m_20148_());
        LAST_SYNC.remove(player.m_20148_());
        COMBO_STATES.remove(player.m_20148_());
        BLOCKING_PLAYERS.remove(player.m_20148_());
        SPELL_PREPARATIONS.remove(player.m_20148_());
        FuchenItem.clear(player);
        WhipItem.clearAnimationState(player);
    }

    /**
     * Out of combat the snapshot reports full posture and no break, and manual combat reports 0
     * remaining ticks; record equality decides whether a non-forced sync is needed.
     */
    public static void sync(ServerPlayer player, boolean force) {
        boolean active = isInCombat(player);
        float max = maxPosture(player);
        float posture = active ? currentPosture(player) : max;
        boolean broken = active && isPostureBroken(player);
        int remaining = active && !isManualCombat(player)
                ? (int) Math.max(0L, player.getPersistentData().m_128454_(COMBAT_UNTIL_TAG) - player.m_284548_().m_46467_())
                : 0;
        SyncState next = new SyncState(active, posture, max, remaining, broken);
        if (!force && next.equals(LAST_SYNC.get(player.m_20148_()))) {
            return;
        }
        LAST_SYNC.put(player.m_20148_(), next);
        PacketDistributor.sendToPlayer(player,
                new CombatPayloads.ClientboundCombatStatePayload(active, posture, max, remaining, broken));
    }

    /**
     * Every posture write goes through here, so the stored value always stays within 0 and the
     * current maximum.
     */
    private static void setPosture(ServerPlayer player, float posture) {
        player.getPersistentData().m_128350_(POSTURE_TAG, Math.max(0F, Math.min(maxPosture(player), posture)));
    }

    private record RecentHit(UUID attacker, long gameTime) {
    }

    /**
     * nextSlash is the slash index the next swing uses if it comes before the reset window ends.
     */
    private record ComboState(int nextSlash, long lastTick) {
    }

    private record SyncState(boolean active, float posture, float maxPosture, int remainingTicks, boolean broken) {
    }

    /**
     * executeAt is the game tick from which tickPendingTeleport may use the item.
     */
    private record PendingTeleport(InteractionHand hand, Holder<Item> item, long executeAt) {
    }

    private record SpellPreparation(String spellId, long startedAt) {
    }
}
