/*
 * Implements a single ring worn in the Curios "ring" slot. While asleep it draws 1000 of the
 * player's qi to awaken; once awake it stores regenerating energy and voices an elder character
 * who reacts to combat, cultivation, learning and exploration. All per-ring state lives in one
 * compound inside the stack's custom data: readState hands out a detached copy, handlers change
 * that copy, and saveState or saveIfChanged writes it back. tick does the periodic work, gating
 * most of it on the player's tick count so it runs once every 20 ticks, while the public on-event
 * hooks and tryEmergencyTeleport react to single game events. The elder's identity, random
 * choices, gift reservations and taught spells come from RingElderProfiles, keyed by a UUID stored
 * on the ring, and every line reaches the client as a ring dialogue payload.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.block.ModBlocks;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.network.ModPayloads;
import com.example.immortal_cultivation_mod.ring.RingElderProfiles;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.world.YinQiField;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.capability.ICurio;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

/**
 * The item overrides confine the ring to the ring slot, keep it on death, and draw the item bar
 * and tooltip from the same stored state. The static server-side methods maintain that state. They
 * find the ring stack on the player again on every call instead of holding a reference.
 */
public class MysteriousRingItem extends Item implements ICurioItem {
    public static final String RING_SLOT = "ring";
    /**
     * getEnergy and setEnergy keep energy within 1 to MAX_ENERGY, so a ring never reads as empty.
     * AWAKENING_QI is the qi a sleeping ring must absorb before it wakes.
     */
    public static final int MAX_ENERGY = 1000;
    public static final int AWAKENING_QI = 1000;

    private static final int ELDER_MESSAGE_DURATION_TICKS = 80;
    private static final int SYSTEM_MESSAGE_DURATION_TICKS = 60;
    /**
     * Scripted sequence lines are spaced 90 ticks apart. The awakening sequence waits 130 ticks
     * before its first line, while other sequences start at once.
     */
    private static final long SEQUENCE_INTERVAL_TICKS = 90L;
    private static final long AWAKENING_SEQUENCE_DELAY_TICKS = 130L;

    /**
     * Key of the sub-compound inside the stack's custom data that holds every field keyed below,
     * except PLAYER_WAS_EQUIPPED.
     */
    private static final String STATE_TAG = "immortal_cultivation_mod.mysterious_ring";
    private static final String VERSION = "Version";
    private static final String AWAKE = "Awake";
    private static final String ELDER_ID = "ElderId";
    private static final String AWAKENING_PROGRESS = "AwakeningProgress";
    private static final String AWAKENING_STARTED = "AwakeningStarted";
    private static final String AWAKENING_PAUSED = "AwakeningPaused";
    private static final String AWAKENING_MILESTONES = "AwakeningMilestones";
    private static final String ENERGY = "Energy";
    private static final String FIRST_AWAKENING_DONE = "FirstAwakeningDone";
    private static final String FIRST_EQUIP_DONE = "FirstEquipDone";
    private static final String PENDING_ENERGY_ONE = "PendingEnergyOne";
    private static final String LAST_UNEQUIPPED = "LastUnequipped";
    private static final String EQUIPPED_AT = "EquippedAt";
    private static final String NEXT_AMBIENT = "NextAmbient";
    private static final String LAST_COMBAT_DIALOGUE = "LastCombatDialogue";
    private static final String USED_DIALOGUES = "UsedDialogues";
    private static final String SEQUENCE = "Sequence";
    private static final String SEQUENCE_INDEX = "SequenceIndex";
    private static final String SEQUENCE_NEXT = "SequenceNext";
    private static final String MEDITATING = "Meditating";
    private static final String QI_FULL_WARNED = "QiFullWarned";
    private static final String QI_LOW_WARNED = "QiLowWarned";
    private static final String BREAKTHROUGH_READY = "BreakthroughReady";
    private static final String PENDING_UNEQUIPPED_BREAKTHROUGH = "PendingUnequippedBreakthrough";
    private static final String IN_COMBAT = "InCombat";
    private static final String FIRST_BATTLE_DONE = "FirstBattleDone";
    private static final String DIMENSION = "Dimension";
    private static final String LAST_SUNRISE_DAY = "LastSunriseDay";
    private static final String WAS_THUNDERING = "WasThundering";
    private static final String WAS_NIGHT = "WasNight";
    private static final String HIGH_QI_WARNED = "HighQiWarned";
    private static final String CURSED_AREA_WARNED = "CursedAreaWarned";
    private static final String INVENTORY_WARNED = "InventoryWarned";
    private static final String LOW_HP_WARNED = "LowHpWarned";
    private static final String CRITICAL_HP_WARNED = "CriticalHpWarned";
    private static final String LAST_DAMAGE_ID = "LastDamageId";
    private static final String SAME_DAMAGE_COUNT = "SameDamageCount";
    private static final String LAST_DAMAGE_TIME = "LastDamageTime";
    private static final String LAST_LOW_TARGET = "LastLowTarget";
    private static final String LAST_BREAKTHROUGH_FAILURE = "LastBreakthroughFailure";
    private static final String BREAKTHROUGH_FAILURES = "BreakthroughFailures";
    private static final String PENDING_REWARDS = "PendingRewards";
    private static final String TELEPORT_COOLDOWN = "TeleportCooldown";
    private static final String TELEPORT_COUNT = "TeleportCount";
    private static final String LAST_TELEPORT_COST = "LastTeleportCost";
    private static final String TELEPORT_RECOVERED_SPOKEN = "TeleportRecoveredSpoken";
    private static final String TELEPORT_ORIGIN_DIMENSION = "TeleportOriginDimension";
    private static final String TELEPORT_ORIGIN_X = "TeleportOriginX";
    private static final String TELEPORT_ORIGIN_Y = "TeleportOriginY";
    private static final String TELEPORT_ORIGIN_Z = "TeleportOriginZ";
    private static final String TELEPORT_TIME = "TeleportTime";
    private static final String RETURN_WARNING_SPOKEN = "ReturnWarningSpoken";
    /**
     * Stored in the player's persistent data rather than on the ring. It records whether a ring
     * sat in the ring slot on the previous tick, whichever stack it was.
     */
    private static final String PLAYER_WAS_EQUIPPED = "ImmortalCultivationMysteriousRingEquipped";

    /**
     * Both rates are per second because they run only on ticks where the player's tick count is a
     * multiple of 20. At 10 qi per second, awakening takes at least 100 seconds; regenerating from
     * 1 to 1000 energy takes 999 seconds.
     */
    private static final int ABSORB_PER_SECOND = 10;
    private static final int ENERGY_REGEN_PER_SECOND = 1;
    /**
     * Minimum gap in ticks between two gated combat lines, 25 seconds.
     */
    private static final int COMBAT_DIALOGUE_COOLDOWN = 500;
    /**
     * Ten minutes of ticks, 12000, between emergency teleports.
     */
    private static final int TELEPORT_COOLDOWN_TICKS = 10 * 60 * 20;
    private static final int AMBIENT_MIN_TICKS = 180 * 20;
    private static final int AMBIENT_EXTRA_TICKS = 120 * 20;
    /**
     * The return warning can only fire within 6000 ticks, five minutes, of a teleport.
     */
    private static final int RETURN_WARNING_TICKS = 5 * 60 * 20;
    /**
     * Largest distance in blocks from the player to an emergency teleport target; the smallest is
     * a fixed 256.
     */
    private static final int TELEPORT_RADIUS = 5000;
    private static final int SAFE_POSITION_ATTEMPTS = 24;
    /**
     * Chance per qualifying event that maybeCombatDialogue actually speaks, one in eight.
     */
    private static final float NORMAL_COMBAT_DIALOGUE_CHANCE = 0.125F;

    public MysteriousRingItem(Properties properties) {
        // Stack size is capped at 1, so each stack carries exactly one ring's state.
        super(properties.m_41487_(1));
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        // Only the slot with identifier "ring" accepts the item; findEquipped filters on the same
        // identifier.
        return RING_SLOT.equals(slotContext.identifier());
    }

    @Override
    public ICurio.DropRule getDropRule(SlotContext slotContext, DamageSource source, int lootingLevel, boolean recentlyHit, ItemStack stack) {
        // The ring stays in its curio slot when the player dies.
        return ICurio.DropRule.ALWAYS_KEEP;
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        // The bar appears only after initialize has stamped a Version, which happens the first
        // time tick finds the ring on a player.
        return readState(stack).m_128441_(VERSION);
    }

    @Override
    public int m_142158_(ItemStack stack) {
        CompoundTag tag = readState(stack);
        // A sleeping ring shows awakening progress and an awake one shows energy, both on a 0 to
        // 1000 scale mapped to 13 steps. Energy 500 gives round(6.5) = 7; progress 250 gives
        // round(3.25) = 3.
        int value = tag.m_128471_(AWAKE) ? getEnergy(tag) : Mth.m_14045_(tag.m_128451_(AWAKENING_PROGRESS), 0, AWAKENING_QI);
        return Math.round(13.0F * value / AWAKENING_QI);
    }

    @Override
    public int m_142159_(ItemStack stack) {
        // The bar colour depends only on the Awake flag: one fixed value when awake, another when
        // asleep.
        return readState(stack).m_128471_(AWAKE) ? 0xe8b83f : 0x7764c8;
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        CompoundTag tag = readState(stack);
        // Uninitialised stacks also take the sleeping branch and show progress 0, because a
        // missing int reads as 0.
        if (!tag.m_128441_(VERSION) || !tag.m_128471_(AWAKE)) {
            int progress = Mth.m_14045_(tag.m_128451_(AWAKENING_PROGRESS), 0, AWAKENING_QI);
            tooltip.add(Component.m_237115_("tooltip.immortal_cultivation_mod.mysterious_ring.sleeping")
                    .m_130940_(ChatFormatting.DARK_GRAY));
            tooltip.add(Component.m_237110_("tooltip.immortal_cultivation_mod.mysterious_ring.awakening", progress, AWAKENING_QI)
                    .m_130940_(ChatFormatting.DARK_PURPLE));
            return;
        }
        tooltip.add(Component.m_237115_("tooltip.immortal_cultivation_mod.mysterious_ring.awake")
                .m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237110_("tooltip.immortal_cultivation_mod.mysterious_ring.energy", getEnergy(tag), MAX_ENERGY)
                .m_130940_(ChatFormatting.YELLOW));
        tooltip.add(Component.m_237115_("ring.ai.hint").m_130940_(ChatFormatting.AQUA));
    }

    /**
     * Prefers the ring in the ring slot and falls back to the first ring in the inventory. A ring
     * that is carried but not worn therefore still initialises, awakens and regenerates; work that
     * needs the ring worn is gated on isEquipped.
     */
    public static void tick(ServerPlayer player) {
        ItemStack equipped = findEquipped(player);
        ItemStack stack = !equipped.m_41619_() ? equipped : findOwned(player);
        boolean isEquipped = !equipped.m_41619_();
        boolean previouslyEquipped = player.getPersistentData().m_128471_(PLAYER_WAS_EQUIPPED);
        if (stack.m_41619_()) {
            // With no ring anywhere, the remembered equipped state is cleared, so wearing a ring
            // later counts as a fresh equip.
            if (previouslyEquipped) {
                player.getPersistentData().m_128379_(PLAYER_WAS_EQUIPPED, false);
            }
            return;
        }

        // readState already returns a detached copy. A second copy keeps beforeTick untouched so
        // saveIfChanged can compare it with the working tag at the end.
        CompoundTag beforeTick = readState(stack);
        CompoundTag tag = beforeTick.m_6426_();
        long gameTime = player.m_9236_().m_46467_();
        initialize(player, tag, gameTime);
        if (tag.m_128471_(AWAKE)) {
            // speakElder, elderChoice and the other elder helpers read the stack, not this working
            // tag. A newly created id is therefore written back at once; otherwise those calls
            // would find no id and generate a different one.
            boolean missingElder = !tag.m_128403_(ELDER_ID);
            ensureElder(player, tag);
            if (missingElder) {
                saveState(stack, tag);
            }
        }
        // Runs before the awake check so the player's equipped flag stays in step even for
        // sleeping rings.
        handleEquipTransition(player, stack, tag, isEquipped, previouslyEquipped, gameTime);

        if (!tag.m_128471_(AWAKE)) {
            // Awakening advances once a second whether or not the ring is worn.
            if (player.f_19797_ % 20 == 0) {
                tickAwakening(player, tag, isEquipped, gameTime);
            }
            saveIfChanged(stack, beforeTick, tag);
            return;
        }

        // Energy regenerates once a second even for a carried ring. Condition checks and reward
        // delivery need the ring worn.
        if (player.f_19797_ % 20 == 0) {
            tickEnergy(player, tag, isEquipped);
            if (isEquipped) {
                tickConditions(player, tag, gameTime);
                deliverPendingRewards(player, tag);
            }
        }
        if (isEquipped) {
            // Sequence lines are checked every tick so their 90-tick spacing is exact rather than
            // rounded to whole seconds.
            tickSequence(player, tag, gameTime);
        }
        saveIfChanged(stack, beforeTick, tag);
    }

    /**
     * Returns true only after the player has actually been moved and the ring's energy and
     * cooldown have been spent; every refusal returns false. Refusals that spoke a line save the
     * tag, and the others leave the stack untouched.
     */
    public static boolean tryEmergencyTeleport(ServerPlayer player, DamageSource source, float damage) {
        // No rescue for zero or negative damage, or while the player has a spar partner.
        if (damage <= 0.0F || NpcProfile.sparPartner(player) != null) {
            return false;
        }
        float nextHealth = player.m_21223_() - damage;
        // Proceeds only for near-lethal hits: the health left must be at most the larger of 1 and
        // 8% of max health, or the damage must reach current health. With max 20 and health 10,
        // damage 8.5 leaves 1.5, below 1.6, so it continues; damage 8 leaves 2 and it stops.
        if (nextHealth > Math.max(1.0F, player.m_21233_() * 0.08F) && damage < player.m_21223_()) {
            return false;
        }
        ItemStack stack = findEquippedAwake(player);
        if (stack.m_41619_()) {
            return false;
        }
        // The elder profile may refuse the rescue; this check uses the server's overworld game
        // time rather than the player's level time.
        if (elderProfiles(player).rescueRefused(elderId(player, stack), player.m_20148_(),
                player.f_8924_.m_129783_().m_46467_())) {
            return false;
        }

        CompoundTag tag = readState(stack);
        long gameTime = player.m_9236_().m_46467_();
        if (gameTime < tag.m_128454_(TELEPORT_COOLDOWN)) {
            return false;
        }
        int cost = teleportEnergyCost(player);
        // Energy may not fall below 1, so the spend needs energy minus cost to be at least 1. With
        // cost 1, a ring at energy 1 cannot teleport, while one at energy 2 can and is left at 1.
        if (getEnergy(tag) - cost < 1) {
            speakRandom(player, tag, "combat.hp15_unavailable", 3);
            return false;
        }
        // A barrier block at the feet or head cancels the teleport. The spoken line's used-variant
        // record is still saved.
        if (isSpaceLocked(player)) {
            speakRandom(player, tag, "teleport.blocked", 3);
            saveState(stack, tag);
            return false;
        }

        ServerLevel level = player.m_284548_();
        // Null when none of the 24 random candidates passes isSafeTeleportPosition.
        BlockPos safePos = findSafeTeleportPosition(player, level);
        if (safePos == null) {
            speakRandom(player, tag, "teleport.blocked", 3);
            saveState(stack, tag);
            return false;
        }

        // The start position is taken before the move. It is used for the departure effects and as
        // the origin that tickReturnWarning measures against.
        Vec3 start = player.m_20182_();
        speakRandom(player, tag, "teleport.before", 6);
        level.m_8767_(ParticleTypes.f_123789_, start.f_82479_, start.f_82480_ + player.m_20206_() * 0.5, start.f_82481_, 80, 0.65, 0.9, 0.65, 0.16);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 1.2F, 0.72F);

        // All bookkeeping is written before the move: spent energy, cooldown end, the cost that
        // tickEnergy watches for its recovery line (with that line's flag rearmed), origin
        // dimension, coordinates and time for the return warning, and the rescue count.
        setEnergy(tag, getEnergy(tag) - cost);
        tag.m_128356_(TELEPORT_COOLDOWN, gameTime + TELEPORT_COOLDOWN_TICKS);
        tag.m_128405_(LAST_TELEPORT_COST, cost);
        tag.m_128379_(TELEPORT_RECOVERED_SPOKEN, false);
        tag.m_128359_(TELEPORT_ORIGIN_DIMENSION, player.m_9236_().m_46472_().m_135782_().toString());
        tag.m_128347_(TELEPORT_ORIGIN_X, start.f_82479_);
        tag.m_128347_(TELEPORT_ORIGIN_Y, start.f_82480_);
        tag.m_128347_(TELEPORT_ORIGIN_Z, start.f_82481_);
        tag.m_128356_(TELEPORT_TIME, gameTime);
        tag.m_128379_(RETURN_WARNING_SPOKEN, false);
        int count = tag.m_128451_(TELEPORT_COUNT) + 1;
        tag.m_128405_(TELEPORT_COUNT, count);

        // Places the player at the centre of the chosen column, standing on the surface, and keeps
        // the current rotation.
        player.m_264318_(level, safePos.m_123341_() + 0.5, safePos.m_123342_(), safePos.m_123343_() + 0.5,
                Set.of(), player.m_146908_(), player.m_146909_());
        // Afterwards velocity and fall state are cleared, invulnerability is extended to at least
        // 40 ticks, health is raised to at least 1 and burning stops. The player therefore arrives
        // stationary, unharmed by the drop and not on fire.
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
        player.m_183634_();
        player.f_19802_ = Math.max(player.f_19802_, 40);
        player.m_21153_(Math.max(1.0F, player.m_21223_()));
        player.m_20095_();
        level.m_8767_(ParticleTypes.f_123760_, player.m_20185_(), player.m_20186_() + player.m_20206_() * 0.5,
                player.m_20189_(), 100, 0.8, 1.0, 0.8, 0.2);
        level.m_8767_(ParticleTypes.f_123810_, player.m_20185_(), player.m_20186_() + 0.8,
                player.m_20189_(), 32, 0.45, 0.55, 0.45, 0.08);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 1.2F, 1.05F);

        speakRandom(player, tag, "teleport.after", 6);
        // count is the rescue number just stored: the first rescue has its own line, and later
        // ones pass the count as an argument.
        if (count == 1) {
            speakElder(player, "teleport.first");
        } else {
            speakElder(player, "teleport.multiple", count);
        }
        // An 8% roll adds an extra humorous line.
        if (player.m_217043_().m_188501_() < 0.08F) {
            speakRandom(player, tag, "teleport.humorous", 3);
        }
        // Energy is already reduced here, so exactly 1 left, or anything below 200, produces a
        // warning.
        speakLowEnergyAfterUse(player, tag);
        saveState(stack, tag);
        return true;
    }

    /**
     * Reacts to damage taken while an awake ring is worn. It tracks repeated damage types and
     * warns at health thresholds. Unless the first-battle line was just spoken, it may also add a
     * line comparing realms.
     */
    public static void onPlayerDamaged(ServerPlayer player, LivingEntity attacker, DamageSource source, float amount) {
        ItemStack stack = findEquippedAwake(player);
        if (stack.m_41619_() || amount <= 0.0F) {
            return;
        }
        CompoundTag tag = readState(stack);
        long gameTime = player.m_9236_().m_46467_();
        boolean justEntered = beginCombatDialogue(player, tag);
        String damageId = source.m_19385_();
        // Hits of the same damage type within 240 ticks of the previous hit extend a streak. The
        // third hit speaks once, and later hits keep counting silently; a different type or a
        // longer gap restarts the streak at 1.
        if (damageId.equals(tag.m_128461_(LAST_DAMAGE_ID)) && gameTime - tag.m_128454_(LAST_DAMAGE_TIME) <= 240L) {
            int count = tag.m_128451_(SAME_DAMAGE_COUNT) + 1;
            tag.m_128405_(SAME_DAMAGE_COUNT, count);
            if (count == 3) {
                speakElder(player, "combat.same_attack");
            }
        } else {
            tag.m_128359_(LAST_DAMAGE_ID, damageId);
            tag.m_128405_(SAME_DAMAGE_COUNT, 1);
        }
        // The time updates on every hit, so same-type hits that keep coming at most 240 ticks
        // apart keep the streak alive.
        tag.m_128356_(LAST_DAMAGE_TIME, gameTime);

        // Max health is floored at 1 to avoid dividing by zero. The 15% test comes first, so one
        // heavy hit crossing both thresholds gives only the critical line. Each flag stays set
        // until tickConditions sees health back above 25% or 40%.
        float hpRatio = player.m_21223_() / Math.max(1.0F, player.m_21233_());
        if (hpRatio <= 0.15F && !tag.m_128471_(CRITICAL_HP_WARNED)) {
            tag.m_128379_(CRITICAL_HP_WARNED, true);
            // Availability uses the same energy and cooldown tests as tryEmergencyTeleport, but
            // not its space-lock, location or refusal checks.
            int cost = teleportEnergyCost(player);
            if (getEnergy(tag) - cost >= 1 && gameTime >= tag.m_128454_(TELEPORT_COOLDOWN)) {
                speakRandom(player, tag, "combat.hp15_available", 3);
            } else {
                speakRandom(player, tag, "combat.hp15_unavailable", 3);
            }
        } else if (hpRatio <= 0.30F && !tag.m_128471_(LOW_HP_WARNED)) {
            tag.m_128379_(LOW_HP_WARNED, true);
            speakRandom(player, tag, "combat.hp30", 4);
        }

        if (attacker != null && !justEntered) {
            // A positive diff means the attacker's realm is higher. In equal realms max health
            // decides: against a 20-health player, an attacker above 25 is slightly stronger.
            int diff = realmIndex(attacker) - CultivationLevels.getRealmIndex(ModAttachments.getData(player).cultivationLevel());
            if (diff >= 1) {
                maybeCombatDialogue(player, tag, "combat.much_stronger", 4, gameTime);
            } else if (diff == 0 && attacker.m_21233_() > player.m_21233_() * 1.25F) {
                maybeCombatDialogue(player, tag, "combat.slightly_stronger", 3, gameTime);
            } else {
                maybeCombatDialogue(player, tag, "combat.enter", 4, gameTime);
            }
        }
        saveState(stack, tag);
    }

    public static void onPlayerDamagedEnemy(ServerPlayer player, LivingEntity target, float amount) {
        ItemStack stack = findEquippedAwake(player);
        if (stack.m_41619_() || amount <= 0.0F || target == player) {
            return;
        }
        CompoundTag tag = readState(stack);
        long gameTime = player.m_9236_().m_46467_();
        boolean justEntered = beginCombatDialogue(player, tag);
        // A target at or below 15% health triggers the enemy-low line once per target. Only the
        // latest target's UUID is kept, so switching between two low targets repeats it.
        if (target.m_21223_() / Math.max(1.0F, target.m_21233_()) <= 0.15F) {
            String targetId = target.m_20148_().toString();
            if (!targetId.equals(tag.m_128461_(LAST_LOW_TARGET))) {
                tag.m_128359_(LAST_LOW_TARGET, targetId);
                speakRandom(player, tag, "combat.enemy_low", 3);
            }
        }

        int playerRealm = CultivationLevels.getRealmIndex(ModAttachments.getData(player).cultivationLevel());
        int targetRealm = realmIndex(target);
        // When the first-battle line was just spoken, no comparison line follows; only the
        // low-target bookkeeping is saved.
        if (justEntered) {
            saveState(stack, tag);
            return;
        }
        // A target with at least three times the player's max health counts as a boss whatever its
        // realm. Otherwise a target two or more realms below is far weaker: player realm 3 and
        // target realm 1 gives 1 + 1 < 3.
        if (target.m_21233_() >= player.m_21233_() * 3.0F) {
            maybeCombatDialogue(player, tag, "combat.boss", 4, gameTime);
        } else if (targetRealm + 1 < playerRealm) {
            maybeCombatDialogue(player, tag, "combat.far_weaker", 3, gameTime);
        } else {
            maybeCombatDialogue(player, tag, "combat.enter", 4, gameTime);
        }
        saveState(stack, tag);
    }

    public static void onBlockedAttack(ServerPlayer player, float damage) {
        ItemStack stack = findEquippedAwake(player);
        // Only blocks of at least 12% of max health get a line, for example 2.4 damage against 20
        // max health.
        if (stack.m_41619_() || damage < player.m_21233_() * 0.12F) {
            return;
        }
        CompoundTag tag = readState(stack);
        maybeCombatDialogue(player, tag, "combat.blocked_huge", 3, player.m_9236_().m_46467_());
        saveState(stack, tag);
    }

    public static void onEntityKilled(ServerPlayer player, LivingEntity target) {
        ItemStack stack = findEquippedAwake(player);
        if (stack.m_41619_() || target == player) {
            return;
        }
        CompoundTag tag = readState(stack);
        long gameTime = player.m_9236_().m_46467_();
        // Killing a cultivation NPC whose archetype is "fanren" uses a harmless-kill pool. Every
        // other kill is graded by realm, and equal or weaker targets share the kill_equal pool.
        if (target instanceof PathfinderMob mob && target instanceof CultivationNpc npc && "fanren".equals(npc.npcArchetype())) {
            maybeCombatDialogue(player, tag, "behavior.harmless_kill", 3, gameTime);
        } else {
            int playerRealm = CultivationLevels.getRealmIndex(ModAttachments.getData(player).cultivationLevel());
            int targetRealm = realmIndex(target);
            maybeCombatDialogue(player, tag, targetRealm > playerRealm ? "combat.kill_stronger" : "combat.kill_equal",
                    targetRealm > playerRealm ? 4 : 3, gameTime);
        }
        saveState(stack, tag);
    }

    public static void onSpellCast(ServerPlayer player, String spellId) {
        ItemStack stack = findEquippedAwake(player);
        if (stack.m_41619_()) {
            return;
        }
        CompoundTag tag = readState(stack);
        // Only a cast whose normalised id is "zibao" gets a line; the save runs for every cast.
        if ("zibao".equals(ModSpells.normalizeId(spellId))) {
            speakRandom(player, tag, "combat.forbidden", 3);
        }
        saveState(stack, tag);
    }

    public static void onSpellProficiencyIncreased(ServerPlayer player, int oldProficiency, int newProficiency) {
        // Speaks only when proficiency crosses a tier boundary. Going from 480 to 520 moves from
        // tier 1 to tier 2 and speaks; 520 to 900 stays in tier 2 and is silent. This test runs
        // before the ring lookup.
        if (proficiencyTier(oldProficiency) == proficiencyTier(newProficiency)) {
            return;
        }
        ItemStack stack = findEquippedAwake(player);
        if (stack.m_41619_()) {
            return;
        }
        CompoundTag tag = readState(stack);
        speakRandom(player, tag, "learning.proficiency", 4);
        saveState(stack, tag);
    }

    /**
     * This and the following learning and breakthrough-attempt hooks share one pattern: find an
     * awake worn ring, speak a variant from a fixed pool, and save so the pool's used-variant mask
     * persists.
     */
    public static void onLearningStarted(ServerPlayer player) {
        ItemStack stack = findEquippedAwake(player);
        if (stack.m_41619_()) {
            return;
        }
        CompoundTag tag = readState(stack);
        speakRandom(player, tag, "learning.begin", 4);
        saveState(stack, tag);
    }

    public static void onLearningFailed(ServerPlayer player) {
        ItemStack stack = findEquippedAwake(player);
        if (stack.m_41619_()) {
            return;
        }
        CompoundTag tag = readState(stack);
        speakRandom(player, tag, "learning.failed", 4);
        saveState(stack, tag);
    }

    public static void onLearningSucceeded(ServerPlayer player) {
        ItemStack stack = findEquippedAwake(player);
        if (stack.m_41619_()) {
            return;
        }
        CompoundTag tag = readState(stack);
        speakRandom(player, tag, "learning.success", 4);
        saveState(stack, tag);
    }

    public static void onBreakthroughAttemptPoor(ServerPlayer player) {
        ItemStack stack = findEquippedAwake(player);
        if (stack.m_41619_()) {
            return;
        }
        CompoundTag tag = readState(stack);
        speakRandom(player, tag, "cultivation.breakthrough_poor", 4);
        saveState(stack, tag);
    }

    public static void onBreakthroughFailure(ServerPlayer player) {
        ItemStack stack = findEquippedAwake(player);
        if (stack.m_41619_()) {
            return;
        }
        CompoundTag tag = readState(stack);
        long gameTime = player.m_9236_().m_46467_();
        // A failure within 2400 ticks, two minutes, of the previous one extends the count, and a
        // longer gap resets it to 1. The third failure in such a run, and each one after it, uses
        // the repeated-failure line.
        int failures = gameTime - tag.m_128454_(LAST_BREAKTHROUGH_FAILURE) <= 2400L
                ? tag.m_128451_(BREAKTHROUGH_FAILURES) + 1
                : 1;
        tag.m_128356_(LAST_BREAKTHROUGH_FAILURE, gameTime);
        tag.m_128405_(BREAKTHROUGH_FAILURES, failures);
        if (failures >= 3) {
            speakElder(player, "cultivation.breakthrough_fail_repeated");
        } else {
            speakRandom(player, tag, "cultivation.breakthrough_failed", 4);
        }
        saveState(stack, tag);
    }

    /**
     * Unlike the other hooks, this one needs only an awake ring the player owns, worn or carried,
     * because the reward is queued either way.
     */
    public static void onBreakthroughSuccess(ServerPlayer player, String oldLevel, String newLevel) {
        ItemStack stack = findOwned(player);
        if (stack.m_41619_()) {
            return;
        }
        CompoundTag tag = readState(stack);
        if (!tag.m_128471_(AWAKE)) {
            return;
        }
        boolean equipped = !findEquipped(player).m_41619_();
        // A breakthrough is major when the realm index changes and minor when only the level
        // within a realm changes.
        boolean major = CultivationLevels.getRealmIndex(oldLevel) != CultivationLevels.getRealmIndex(newLevel);
        enqueueReward(player, tag, newLevel, major);
        // The specific line is spoken only when the ring is worn and no sequence is running.
        // Otherwise a flag defers a generic line to handleRememberedBreakthrough, and the
        // realm-specific line is never replayed.
        if (!equipped) {
            tag.m_128379_(PENDING_UNEQUIPPED_BREAKTHROUGH, true);
        } else if (tag.m_128461_(SEQUENCE).isBlank()) {
            speakBreakthrough(player, tag, newLevel, major);
        } else {
            tag.m_128379_(PENDING_UNEQUIPPED_BREAKTHROUGH, true);
        }
        saveState(stack, tag);
    }

    /**
     * Runs once per stack, with the Version key marking initialised state. Energy starts at 1.
     * Seeding the ambient time and current dimension means the first condition pass neither
     * reschedules the ambient line nor reports a dimension change.
     */
    private static void initialize(ServerPlayer player, CompoundTag tag, long gameTime) {
        if (tag.m_128441_(VERSION)) {
            return;
        }
        tag.m_128405_(VERSION, 1);
        tag.m_128379_(AWAKE, false);
        tag.m_128405_(AWAKENING_PROGRESS, 0);
        tag.m_128405_(ENERGY, 1);
        tag.m_128356_(NEXT_AMBIENT, nextAmbientTime(player, gameTime));
        tag.m_128359_(DIMENSION, player.m_9236_().m_46472_().m_135782_().toString());
        sendSystem(player, "obtained");
    }

    /**
     * Moves qi from the player into the ring once per second. With no qi the ring pauses and
     * announces it once; the next second with qi announces either the start, the first time, or
     * the resume.
     */
    private static void tickAwakening(ServerPlayer player, CompoundTag tag, boolean equipped, long gameTime) {
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (data.qi() <= 0) {
            if (!tag.m_128471_(AWAKENING_PAUSED)) {
                tag.m_128379_(AWAKENING_PAUSED, true);
                sendSystem(player, "no_qi");
            }
            return;
        }

        if (!tag.m_128471_(AWAKENING_STARTED)) {
            tag.m_128379_(AWAKENING_STARTED, true);
            sendSystem(player, "absorption_started");
        } else if (tag.m_128471_(AWAKENING_PAUSED)) {
            tag.m_128379_(AWAKENING_PAUSED, false);
            sendSystem(player, "absorption_resumed");
        }

        int oldProgress = Mth.m_14045_(tag.m_128451_(AWAKENING_PROGRESS), 0, AWAKENING_QI);
        // Takes the smallest of the per-second rate, the player's qi and what remains to 1000. At
        // progress 995, qi 4 absorbs 4 and qi 50 absorbs 5.
        int absorbed = Math.min(ABSORB_PER_SECOND, Math.min(data.qi(), AWAKENING_QI - oldProgress));
        if (absorbed <= 0) {
            return;
        }
        ModAttachments.setData(player, data.withQi(data.qi() - absorbed));
        int progress = oldProgress + absorbed;
        tag.m_128405_(AWAKENING_PROGRESS, progress);

        // One bit per announced milestone: 1 = 25%, 2 = 50%, 4 = 75%.
        int milestones = tag.m_128451_(AWAKENING_MILESTONES);
        // A milestone message needs its threshold crossed in this step and its bit unset, so each
        // is announced at most once per ring.
        if (oldProgress < 250 && progress >= 250 && (milestones & 1) == 0) {
            sendSystem(player, "awakening_25");
            milestones |= 1;
        }
        if (oldProgress < 500 && progress >= 500 && (milestones & 2) == 0) {
            sendSystem(player, "awakening_50");
            milestones |= 2;
        }
        if (oldProgress < 750 && progress >= 750 && (milestones & 4) == 0) {
            sendSystem(player, "awakening_75");
            milestones |= 4;
        }
        tag.m_128405_(AWAKENING_MILESTONES, milestones);

        // The awake state and elder id are saved to the stack before any elder line, because elder
        // lookups read the owned stack and need it awake. Energy restarts at 1, and
        // PENDING_ENERGY_ONE holds the energy-at-one line until the first-equip sequence ends. If
        // the ring is not worn, the awakening sequence starts on the next equip instead, since
        // FIRST_AWAKENING_DONE is still unset.
        if (progress >= AWAKENING_QI) {
            tag.m_128379_(AWAKE, true);
            ensureElder(player, tag);
            saveState(findOwned(player), tag);
            tag.m_128405_(ENERGY, 1);
            tag.m_128379_(PENDING_ENERGY_ONE, true);
            sendSystem(player, "awakening_complete");
            sendSystem(player, "awakening_status", 1, MAX_ENERGY);
            if (equipped) {
                startSequence(tag, "awakening", gameTime);
            }
        }
    }

    /**
     * Acts only when this tick's equipped state differs from the one remembered on the player,
     * then stores the new state. Sleeping rings stop there; awake rings get equip or removal
     * lines.
     */
    private static void handleEquipTransition(ServerPlayer player, ItemStack stack, CompoundTag tag,
                                              boolean equipped, boolean previouslyEquipped, long gameTime) {
        if (equipped == previouslyEquipped) {
            return;
        }
        player.getPersistentData().m_128379_(PLAYER_WAS_EQUIPPED, equipped);
        if (!tag.m_128471_(AWAKE)) {
            return;
        }
        if (equipped) {
            tag.m_128356_(EQUIPPED_AT, gameTime);
            // Until the awakening sequence has run to completion once, each equip restarts it, and
            // it chains into first_equip. Until first_equip completes, equips start that sequence.
            // Later equips get a normal or long-absence line.
            if (!tag.m_128471_(FIRST_AWAKENING_DONE)) {
                startSequence(tag, "awakening", gameTime);
            } else if (!tag.m_128471_(FIRST_EQUIP_DONE)) {
                startSequence(tag, "first_equip", gameTime);
            } else {
                long lastUnequipped = tag.m_128454_(LAST_UNEQUIPPED);
                // Long absence means at least 24000 ticks, 20 minutes, since the last removal. A
                // stored 0 means the ring was never removed and counts as normal.
                if (lastUnequipped > 0L && gameTime - lastUnequipped >= 20L * 60L * 20L) {
                    speakRandom(player, tag, "equip.long_unused", 3);
                } else {
                    speakRandom(player, tag, "equip.normal", 6);
                }
                handleRememberedBreakthrough(player, tag);
            }
        } else {
            long equippedAt = gameTime - tag.m_128454_(EQUIPPED_AT);
            // Removing the ring within 200 ticks, 10 seconds, of putting it on gets its own line.
            // A negative gap, where the stored equip time is later than now, falls to the normal
            // line.
            if (equippedAt >= 0L && equippedAt <= 10L * 20L) {
                speakElder(player, "remove.quick");
            } else {
                speakRandom(player, tag, "remove.normal", 3);
            }
            tag.m_128356_(LAST_UNEQUIPPED, gameTime);
        }
        saveState(stack, tag);
    }

    /**
     * Adds one energy per call up to the cap. When worn, it announces each threshold crossed in
     * this step, and since the step is 1 each fires on the tick it is reached. A carried ring
     * regenerates silently.
     */
    private static void tickEnergy(ServerPlayer player, CompoundTag tag, boolean equipped) {
        int oldEnergy = getEnergy(tag);
        if (oldEnergy < MAX_ENERGY) {
            setEnergy(tag, oldEnergy + ENERGY_REGEN_PER_SECOND);
        }
        int newEnergy = getEnergy(tag);
        if (!equipped || newEnergy == oldEnergy) {
            return;
        }
        if (oldEnergy < 100 && newEnergy >= 100) {
            speakElder(player, "energy.100");
        }
        if (oldEnergy < 250 && newEnergy >= 250) {
            speakElder(player, "energy.250");
        }
        if (oldEnergy < 500 && newEnergy >= 500) {
            speakElder(player, "energy.500");
        }
        if (oldEnergy < 750 && newEnergy >= 750) {
            speakElder(player, "energy.750");
        }
        if (oldEnergy < MAX_ENERGY && newEnergy >= MAX_ENERGY) {
            speakElder(player, "energy.1000");
        }
        // After a teleport, the elder says once that a rescue is possible again when energy rises
        // past the last cost. With cost 3, the step from 3 to 4 speaks, matching the teleport's
        // need for energy minus cost to be at least 1.
        int lastTeleportCost = tag.m_128451_(LAST_TELEPORT_COST);
        if (lastTeleportCost > 0 && oldEnergy <= lastTeleportCost && newEnergy > lastTeleportCost
                && !tag.m_128471_(TELEPORT_RECOVERED_SPOKEN)) {
            tag.m_128379_(TELEPORT_RECOVERED_SPOKEN, true);
            speakElder(player, "energy.teleport_ready");
        }
    }

    /**
     * Once-a-second checks for a worn awake ring. Most checks keep a flag in the tag with
     * hysteresis, so a line plays once when a condition starts and rearms only when the condition
     * clearly ends.
     */
    private static void tickConditions(ServerPlayer player, CompoundTag tag, long gameTime) {
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        boolean meditating = data.isMeditating();
        if (meditating && !tag.m_128471_(MEDITATING)) {
            speakRandom(player, tag, "cultivation.begin", 4);
        }
        tag.m_128379_(MEDITATING, meditating);

        // maxQi is the level's cap plus the bonus, at least 1. The full warning fires at 90% and
        // rearms below 75%: with maxQi 200 it speaks at 180 and rearms below 150.
        int maxQi = Math.max(1, CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi() + data.maxQiBonus());
        boolean qiFull = data.qi() >= Math.max(1, maxQi * 9 / 10);
        if (qiFull && !tag.m_128471_(QI_FULL_WARNED)) {
            tag.m_128379_(QI_FULL_WARNED, true);
            speakRandom(player, tag, "cultivation.qi_full", 3);
        } else if (!qiFull && data.qi() < maxQi * 3 / 4) {
            tag.m_128379_(QI_FULL_WARNED, false);
        }

        // The low-qi line needs combat, but its flag clears whenever qi is above 10% of maxQi, for
        // example above 20 of 200.
        boolean qiLow = data.qi() <= Math.max(1, maxQi / 10);
        if (CombatStateManager.isInCombat(player) && qiLow && !tag.m_128471_(QI_LOW_WARNED)) {
            tag.m_128379_(QI_LOW_WARNED, true);
            speakRandom(player, tag, "combat.qi_low", 3);
        } else if (!qiLow) {
            tag.m_128379_(QI_LOW_WARNED, false);
        }

        long qiCapacity = CultivationLevels.getTotalQiNeeded(data.cultivationLevel());
        // Ready means cultivation progress has reached the level's total and qi is at its cap.
        boolean ready = data.cultivationProgress() >= qiCapacity && data.qi() >= maxQi;
        if (ready && !tag.m_128471_(BREAKTHROUGH_READY)) {
            tag.m_128379_(BREAKTHROUGH_READY, true);
            speakRandom(player, tag, "cultivation.breakthrough_ready", 3);
        } else if (!ready) {
            tag.m_128379_(BREAKTHROUGH_READY, false);
        }

        float hpRatio = player.m_21223_() / Math.max(1.0F, player.m_21233_());
        // The health flags rearm above 40% and 25%, higher than the 30% and 15% that set them in
        // onPlayerDamaged, so health hovering near a threshold does not repeat the warning.
        if (hpRatio > 0.40F) {
            tag.m_128379_(LOW_HP_WARNED, false);
        }
        if (hpRatio > 0.25F) {
            tag.m_128379_(CRITICAL_HP_WARNED, false);
        }

        boolean inCombat = CombatStateManager.isInCombat(player);
        boolean wasInCombat = tag.m_128471_(IN_COMBAT);
        // A combat start that is not the first battle may get an enter line, and leaving combat
        // may get a retreat line; both go through the cooldown and chance gate.
        if (inCombat && !wasInCombat) {
            if (!beginCombatDialogue(player, tag)) {
                maybeCombatDialogue(player, tag, "combat.enter", 4, gameTime);
            }
        } else if (!inCombat && wasInCombat) {
            maybeCombatDialogue(player, tag, "combat.retreat", 3, gameTime);
        }
        tag.m_128379_(IN_COMBAT, inCombat);

        String dimension = player.m_9236_().m_46472_().m_135782_().toString();
        String oldDimension = tag.m_128461_(DIMENSION);
        // A blank stored dimension is filled in silently instead of counting as a change.
        if (!oldDimension.isBlank() && !oldDimension.equals(dimension)) {
            speakRandom(player, tag, "exploration.dimension", 3);
        }
        tag.m_128359_(DIMENSION, dimension);

        boolean thundering = player.m_284548_().m_46470_();
        if (thundering && !tag.m_128471_(WAS_THUNDERING)) {
            speakRandom(player, tag, "exploration.thunder", 3);
        }
        tag.m_128379_(WAS_THUNDERING, thundering);

        // The day number and time of day come from the level's day time. The sunrise line plays
        // once per day number while the time of day is below 800: day time 48500 is day 2 at time
        // 500.
        long dayTime = player.m_284548_().m_46468_();
        long day = dayTime / 24000L;
        long time = Math.floorMod(dayTime, 24000L);
        if (time < 800L && tag.m_128454_(LAST_SUNRISE_DAY) != day) {
            tag.m_128356_(LAST_SUNRISE_DAY, day);
            speakRandom(player, tag, "exploration.sunrise", 3);
        }

        // Night spans time of day 13000 to 23000 inclusive and speaks on entry.
        boolean night = time >= 13000L && time <= 23000L;
        if (night && !tag.m_128471_(WAS_NIGHT)) {
            speakRandom(player, tag, "exploration.night", 3);
        }
        tag.m_128379_(WAS_NIGHT, night);

        int nearbyQi = ServerEvents.ambientQiValue(player);
        // Ambient qi of 25 or more speaks once, using the spirit-vein pool at 50 or more, and
        // rearms below 10. Yin qi works the same way with thresholds 8 and 4.
        if (nearbyQi >= 25 && !tag.m_128471_(HIGH_QI_WARNED)) {
            tag.m_128379_(HIGH_QI_WARNED, true);
            speakRandom(player, tag, nearbyQi >= 50 ? "exploration.spirit_vein" : "exploration.high_qi", 3);
        } else if (nearbyQi < 10) {
            tag.m_128379_(HIGH_QI_WARNED, false);
        }

        int yinQi = YinQiField.sample(player.m_284548_(), player.m_20183_());
        if (yinQi >= 8 && !tag.m_128471_(CURSED_AREA_WARNED)) {
            tag.m_128379_(CURSED_AREA_WARNED, true);
            speakRandom(player, tag, "exploration.cursed_area", 3);
        } else if (yinQi < 4) {
            tag.m_128379_(CURSED_AREA_WARNED, false);
        }

        // Counts non-empty slots across the whole inventory container; nearly full means at most
        // three empty slots remain.
        int used = 0;
        int total = player.m_150109_().m_6643_();
        for (int slot = 0; slot < total; slot++) {
            if (!player.m_150109_().m_8020_(slot).m_41619_()) {
                used++;
            }
        }
        boolean inventoryNearlyFull = used >= total - 3;
        if (inventoryNearlyFull && !tag.m_128471_(INVENTORY_WARNED)) {
            tag.m_128379_(INVENTORY_WARNED, true);
            speakRandom(player, tag, "behavior.inventory_full", 3);
        } else if (!inventoryNearlyFull) {
            tag.m_128379_(INVENTORY_WARNED, false);
        }

        // A breakthrough deferred while unequipped or during a sequence is voiced here, once no
        // sequence is active.
        tickReturnWarning(player, tag, gameTime);
        tickAmbient(player, tag, gameTime);
        if (tag.m_128461_(SEQUENCE).isBlank()) {
            handleRememberedBreakthrough(player, tag);
        }
    }

    /**
     * A stored 0 only schedules the next time. When the line is due, a running sequence postpones
     * it without rescheduling, so it plays on the first check after the sequence ends.
     */
    private static void tickAmbient(ServerPlayer player, CompoundTag tag, long gameTime) {
        long nextAmbient = tag.m_128454_(NEXT_AMBIENT);
        if (nextAmbient <= 0L) {
            tag.m_128356_(NEXT_AMBIENT, nextAmbientTime(player, gameTime));
            return;
        }
        if (gameTime < nextAmbient || !tag.m_128461_(SEQUENCE).isBlank()) {
            return;
        }
        tag.m_128356_(NEXT_AMBIENT, nextAmbientTime(player, gameTime));
        // A player barely moving horizontally and not using an item gets an idle line; anyone else
        // gets the general ambient pool.
        if (player.m_20184_().m_165925_() < 0.0001 && !player.m_6117_()) {
            speakRandom(player, tag, "behavior.idle", 4);
        } else {
            speakRandom(player, tag, "ambient", 11);
        }
    }

    /**
     * After an emergency teleport, speaks once if the player returns to within 64 blocks of the
     * origin in the same dimension. The return must come more than 100 ticks and no more than 6000
     * ticks after the rescue.
     */
    private static void tickReturnWarning(ServerPlayer player, CompoundTag tag, long gameTime) {
        long teleportTime = tag.m_128454_(TELEPORT_TIME);
        if (teleportTime <= 0L || gameTime - teleportTime > RETURN_WARNING_TICKS || tag.m_128471_(RETURN_WARNING_SPOKEN)) {
            return;
        }
        if (!player.m_9236_().m_46472_().m_135782_().toString().equals(tag.m_128461_(TELEPORT_ORIGIN_DIMENSION))) {
            return;
        }
        Vec3 origin = new Vec3(tag.m_128459_(TELEPORT_ORIGIN_X), tag.m_128459_(TELEPORT_ORIGIN_Y), tag.m_128459_(TELEPORT_ORIGIN_Z));
        if (player.m_20182_().m_82557_(origin) <= 64.0 * 64.0 && gameTime - teleportTime > 100L) {
            tag.m_128379_(RETURN_WARNING_SPOKEN, true);
            speakRandom(player, tag, "teleport.returned", 3);
        }
    }

    /**
     * Only one sequence runs at a time; a request while one is active is dropped.
     */
    private static void startSequence(CompoundTag tag, String sequence, long gameTime) {
        if (!tag.m_128461_(SEQUENCE).isBlank()) {
            return;
        }
        tag.m_128359_(SEQUENCE, sequence);
        tag.m_128405_(SEQUENCE_INDEX, 0);
        tag.m_128356_(SEQUENCE_NEXT, gameTime + ("awakening".equals(sequence) ? AWAKENING_SEQUENCE_DELAY_TICKS : 0L));
    }

    /**
     * Sequences advance only while the ring is worn. A start at T gives awakening lines at T+130,
     * T+220 and so on to T+580. At T+670 it switches to first_equip, whose lines come at T+695,
     * T+785 and T+875, and it finishes at T+965. After a pause while unequipped, the overdue line
     * fires at once.
     */
    private static void tickSequence(ServerPlayer player, CompoundTag tag, long gameTime) {
        String sequence = tag.m_128461_(SEQUENCE);
        if (sequence.isBlank() || gameTime < tag.m_128454_(SEQUENCE_NEXT)) {
            return;
        }
        int size = "awakening".equals(sequence) ? 6 : 3;
        int index = tag.m_128451_(SEQUENCE_INDEX);
        if (index < size) {
            // Line keys are the sequence name plus a 1-based index, for example awakening.1 to
            // awakening.6.
            speakElder(player, sequence + "." + (index + 1));
            tag.m_128405_(SEQUENCE_INDEX, index + 1);
            tag.m_128356_(SEQUENCE_NEXT, gameTime + SEQUENCE_INTERVAL_TICKS);
        } else if ("awakening".equals(sequence)) {
            tag.m_128379_(FIRST_AWAKENING_DONE, true);
            tag.m_128359_(SEQUENCE, "first_equip");
            tag.m_128405_(SEQUENCE_INDEX, 0);
            tag.m_128356_(SEQUENCE_NEXT, gameTime + 25L);
        } else {
            // Any sequence other than awakening ends here. Clearing the keys lets other lines
            // resume; then the deferred energy-at-one and breakthrough lines are spoken.
            tag.m_128379_(FIRST_EQUIP_DONE, true);
            tag.m_128473_(SEQUENCE);
            tag.m_128473_(SEQUENCE_INDEX);
            tag.m_128473_(SEQUENCE_NEXT);
            if (tag.m_128471_(PENDING_ENERGY_ONE)) {
                tag.m_128379_(PENDING_ENERGY_ONE, false);
                speakElder(player, "energy.1");
            }
            handleRememberedBreakthrough(player, tag);
        }
    }

    /**
     * Speaks a generic line once for a breakthrough that could not be commented on at the time,
     * and clears its flag.
     */
    private static void handleRememberedBreakthrough(ServerPlayer player, CompoundTag tag) {
        if (!tag.m_128471_(PENDING_UNEQUIPPED_BREAKTHROUGH)) {
            return;
        }
        tag.m_128379_(PENDING_UNEQUIPPED_BREAKTHROUGH, false);
        speakElder(player, "cultivation.breakthrough_while_unequipped");
    }

    /**
     * Minor advances draw from a random pool. Major ones compare the new level's realm name with
     * fixed strings to pick a realm-specific key; any other realm uses the higher key.
     */
    private static void speakBreakthrough(ServerPlayer player, CompoundTag tag, String newLevel, boolean major) {
        if (!major) {
            speakRandom(player, tag, "cultivation.minor_advance", 4);
            return;
        }
        String realm = CultivationLevels.getLevelDef(newLevel).realm();
        if ("\u7ec3\u6c14".equals(realm)) {
            speakElder(player, "cultivation.major.lianqi");
        } else if ("筑基".equals(realm)) {
            speakElder(player, "cultivation.major.zhuji");
        } else if ("金丹".equals(realm)) {
            speakElder(player, "cultivation.major.jindan");
        } else if ("元婴".equals(realm)) {
            speakElder(player, "cultivation.major.yuanying");
        } else {
            speakElder(player, "cultivation.major.higher");
        }
    }

    /**
     * Queues one reward per breakthrough in PENDING_REWARDS, delivered later in order. A spell
     * qualifies only if its required level equals the new level exactly, it may be a random
     * reward, the player does not know it and the ring's elder knows it. One candidate is picked
     * by the elder's choice.
     */
    private static void enqueueReward(ServerPlayer player, CompoundTag tag, String newLevel, boolean major) {
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        List<ModSpells.SpellDef> candidates = ModSpells.all().stream()
                .filter(spell -> newLevel.equals(spell.requiredLevel()))
                .filter(spell -> ModSpells.isRandomRewardEligible(spell.id()))
                .filter(spell -> !data.knownSpells().contains(spell.id()))
                .filter(spell -> elderProfiles(player).knows(elderId(player, findOwned(player)), spell.id()))
                .toList();
        String spellId = candidates.isEmpty() ? "" : candidates.get(elderChoice(player, candidates.size())).id();
        // With no candidate, the reward is material only, taken from the replacement table, and
        // NoEligibleSpell marks it for the no-spells line.
        boolean needsDao = candidates.isEmpty();
        MaterialReward material = needsDao
                ? replacementMaterialReward(player, newLevel)
                : materialReward(player, newLevel, major);
        CompoundTag reward = new CompoundTag();
        reward.m_128359_("Level", newLevel);
        reward.m_128379_("Major", major);
        reward.m_128379_("NoEligibleSpell", needsDao);
        reward.m_128359_("Spell", spellId);
        reward.m_128359_("Material", material.itemId());
        reward.m_128405_("Count", material.count());
        // List type 10 holds compounds. An absent key yields an empty list, so the first reward
        // creates it.
        ListTag rewards = tag.m_128437_(PENDING_REWARDS, 10);
        rewards.add(reward);
        tag.m_128365_(PENDING_REWARDS, rewards);
    }

    /**
     * Counts come from half-open ranges via elderRange. Realm 0 to 1 gives 8 to 16 spirit stones
     * whether major or not. Realm 2 to 3 gives 6 to 12 medium stones when major and 3 to 7 when
     * minor. Higher realms give 3 to 6 or 1 to 3 high stones. The profile's reserveGift returns
     * the final count.
     */
    private static MaterialReward materialReward(ServerPlayer player, String newLevel, boolean major) {
        int realmIndex = CultivationLevels.getRealmIndex(newLevel);
        String item;
        int count;
        if (realmIndex <= 1) {
            item = "immortal_cultivation_mod:spirit_stone";
            count = elderRange(player, 8, 17);
        } else if (realmIndex <= 3) {
            item = "immortal_cultivation_mod:medium_spirit_stone";
            count = elderRange(player, major ? 6 : 3, major ? 13 : 8);
        } else {
            item = "immortal_cultivation_mod:high_spirit_stone";
            count = elderRange(player, major ? 3 : 1, major ? 7 : 4);
        }
        return new MaterialReward(item, elderProfiles(player).reserveGift(
                elderId(player, findOwned(player)), item, count));
    }

    /**
     * Used when no spell can be given. Realm 0 to 1 gives 4 to 8 medium stones; realm 2 to 3 gives
     * 2 to 5 high stones, and higher realms 5 to 10. The upper bounds are exclusive limits passed
     * to elderRange.
     */
    private static MaterialReward replacementMaterialReward(ServerPlayer player, String newLevel) {
        int realmIndex = CultivationLevels.getRealmIndex(newLevel);
        if (realmIndex <= 1) {
            return new MaterialReward("immortal_cultivation_mod:medium_spirit_stone",
                    reserveReplacement(player, "medium_spirit_stone", 4, 9));
        }
        return new MaterialReward("immortal_cultivation_mod:high_spirit_stone",
                reserveReplacement(player, "high_spirit_stone", realmIndex <= 3 ? 2 : 5, realmIndex <= 3 ? 6 : 11));
    }

    /**
     * Handles only the head reward per call, so at most one reward per second while worn, and
     * nothing while a sequence is running.
     */
    private static void deliverPendingRewards(ServerPlayer player, CompoundTag tag) {
        if (!tag.m_128461_(SEQUENCE).isBlank()) {
            return;
        }
        ListTag rewards = tag.m_128437_(PENDING_REWARDS, 10);
        if (rewards.isEmpty()) {
            return;
        }
        CompoundTag reward = rewards.m_128728_(0);
        String rewardedSpellId = ModSpells.normalizeId(reward.m_128461_("Spell"));
        ModSpells.SpellDef rewardedSpell = rewardedSpellId.isBlank() ? null : ModSpells.get(rewardedSpellId);
        ModAttachments.CultivationData rewardData = ModAttachments.getData(player);
        // A queued spell may have been learned since it was queued. The reward then becomes
        // replacement material and is marked, and it is written back before delivery so the swap
        // survives a partial delivery.
        if (rewardedSpell != null && (rewardData.knownSpells().contains(rewardedSpellId)
                || ModSpells.isInnateKnown(rewardedSpellId, rewardData))) {
            MaterialReward substitute = replacementMaterialReward(player, reward.m_128461_("Level"));
            reward.m_128359_("Material", substitute.itemId());
            reward.m_128405_("Count", substitute.count());
            reward.m_128359_("Spell", "");
            reward.m_128379_("ReplacedKnownSpell", true);
            rewards.set(0, reward);
            tag.m_128365_(PENDING_REWARDS, rewards);
        }
        String materialId = reward.m_128461_("Material");
        int count = reward.m_128451_("Count");
        // An unparseable id, an id that resolves to air, or a count of 0 or less produces no
        // material and goes straight to the spell step.
        ResourceLocation materialKey = ResourceLocation.m_135820_(materialId);
        Item item = materialKey == null ? Items.f_41852_ : BuiltInRegistries.f_257033_.m_7745_(materialKey);
        ItemStack material = item == Items.f_41852_ || count <= 0 ? ItemStack.f_41583_ : new ItemStack(item, count);
        if (!material.m_41619_()) {
            // Adding to the inventory shrinks the stack to what did not fit, so the profile is
            // told count minus the remainder.
            player.m_150109_().m_36054_(material);
            elderProfiles(player).delivered(elderId(player, findOwned(player)), materialId, count - material.m_41613_());
            // Whatever did not fit stays queued for a later attempt.
            if (!material.m_41619_()) {
                // The head keeps the leftover count and the spell is withheld until all the
                // material fits. The inventory-full line plays once per reward.
                reward.m_128405_("Count", material.m_41613_());
                rewards.set(0, reward);
                tag.m_128365_(PENDING_REWARDS, rewards);
                if (!reward.m_128471_("InventoryWarned")) {
                    reward.m_128379_("InventoryWarned", true);
                    rewards.set(0, reward);
                    tag.m_128365_(PENDING_REWARDS, rewards);
                    speakElder(player, "reward.inventory_full");
                }
                return;
            }
        }

        String spellId = ModSpells.normalizeId(reward.m_128461_("Spell"));
        ModSpells.SpellDef spell = spellId.isBlank() ? null : ModSpells.get(spellId);
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        boolean gaveSpell = false;
        boolean replacedKnownSpell = false;
        // The spell is added only if it is still neither known nor innate; then player data is
        // synced and the profile records the teaching.
        if (spell != null) {
            if (data.knownSpells().contains(spellId) || ModSpells.isInnateKnown(spellId, data)) {
                replacedKnownSpell = true;
            } else {
                List<String> known = new ArrayList<>(data.knownSpells());
                known.add(spellId);
                ModAttachments.setData(player, data.withKnownSpells(List.copyOf(known)));
                ServerEvents.syncPlayerData(player);
                gaveSpell = true;
                elderProfiles(player).taught(elderId(player, findOwned(player)), spellId);
            }
        }
        // Lines are chosen in this order: spell and material together, spell alone, a spell
        // replaced because it was known, no eligible spell, material alone. Anything left over
        // also uses the no-spells line.
        if (gaveSpell && item != Items.f_41852_ && count > 0) {
            speakElder(player, "reward.both", spell.name(), item.m_41466_());
        } else if (gaveSpell) {
            speakRandomWithArg(player, tag, "reward.spell", 5, spell.name());
        } else if (replacedKnownSpell || reward.m_128471_("ReplacedKnownSpell")) {
            speakElder(player, "reward.already_known");
        } else if (reward.m_128471_("NoEligibleSpell")) {
            speakElder(player, "reward.no_spells");
        } else if (item != Items.f_41852_ && count > 0) {
            speakRandomWithArg(player, tag, "reward.material", 4, item.m_41466_());
        } else {
            speakElder(player, "reward.no_spells");
        }
        // The head is removed only after full delivery.
        rewards.remove(0);
        tag.m_128365_(PENDING_REWARDS, rewards);
    }

    private static void speakLowEnergyAfterUse(ServerPlayer player, CompoundTag tag) {
        int energy = getEnergy(tag);
        if (energy == 1) {
            speakElder(player, "energy.exactly_one");
        } else if (energy < 200) {
            speakRandom(player, tag, "energy.low", 3);
        }
    }

    /**
     * All three gates must pass: no sequence running, at least 500 ticks since the last gated
     * combat line, and a 12.5% roll. The timestamp moves only when a line is actually spoken.
     */
    private static void maybeCombatDialogue(ServerPlayer player, CompoundTag tag, String id, int variants, long gameTime) {
        if (!tag.m_128461_(SEQUENCE).isBlank()
                || gameTime - tag.m_128454_(LAST_COMBAT_DIALOGUE) < COMBAT_DIALOGUE_COOLDOWN
                || player.m_217043_().m_188501_() >= NORMAL_COMBAT_DIALOGUE_CHANCE) {
            return;
        }
        tag.m_128356_(LAST_COMBAT_DIALOGUE, gameTime);
        speakRandom(player, tag, id, variants);
    }

    /**
     * Records the start of combat when the combat state is on and the tag has not yet noted it.
     * Returns true only for the first battle with this ring, after speaking its line; callers then
     * skip their own remark for that event.
     */
    private static boolean beginCombatDialogue(ServerPlayer player, CompoundTag tag) {
        if (CombatStateManager.isInCombat(player) && !tag.m_128471_(IN_COMBAT)) {
            tag.m_128379_(IN_COMBAT, true);
            if (tag.m_128471_(FIRST_BATTLE_DONE)) {
                return false;
            }
            tag.m_128379_(FIRST_BATTLE_DONE, true);
            speakElder(player, "combat.first");
            return true;
        }
        return false;
    }

    private static void speakRandom(ServerPlayer player, CompoundTag tag, String id, int variants) {
        speakRandomWithArg(player, tag, id, variants);
    }

    /**
     * Requires an awake ring owned by the player, because elderChoice resolves the elder through
     * elderId, which throws otherwise. Pools must have 1 to 30 variants; any other count is
     * ignored silently.
     */
    private static void speakRandomWithArg(ServerPlayer player, CompoundTag tag, String id, int variants, Object... args) {
        if (variants <= 0 || variants >= 31) {
            return;
        }
        // Bitmask of already used variants per pool; resets once every variant has been spoken.
        CompoundTag used = tag.m_128469_(USED_DIALOGUES);
        int mask = used.m_128451_(id);
        int fullMask = (1 << variants) - 1;
        // The reset happens at the start of the next call, so a full mask stays stored until the
        // pool is used again.
        if ((mask & fullMask) == fullMask) {
            mask = 0;
        }
        // Picks among unused variants by position. With 4 variants and mask 0b0101, remaining is
        // 0b1010; a pick of 1 passes bit 1 and selects bit 3. That speaks id.4 and stores mask
        // 0b1101.
        int remaining = fullMask & ~mask;
        int pick = elderChoice(player, Integer.bitCount(remaining));
        int selected = 0;
        for (int i = 0; i < variants; i++) {
            if ((remaining & (1 << i)) != 0) {
                if (pick-- == 0) {
                    selected = i;
                    break;
                }
            }
        }
        used.m_128405_(id, mask | (1 << selected));
        tag.m_128365_(USED_DIALOGUES, used);
        speakElder(player, id + "." + (selected + 1), args);
    }

    /**
     * The speaker name comes from the elder profile of the first owned ring when that ring is
     * awake, else a fixed fallback. The translated dialogue key, with its args, follows the
     * bracketed name and goes only to this player, with the true flag and 80 ticks.
     */
    private static void speakElder(ServerPlayer player, String key, Object... args) {
        ItemStack stack = findOwned(player);
        String elderName = stack.m_41619_() || !readState(stack).m_128471_(AWAKE)
                ? "戒老"
                : elderProfiles(player).profile(elderId(player, stack)).m_128461_("Name");
        PacketDistributor.sendToPlayer(player, new ModPayloads.ClientboundRingDialoguePayload(
                Component.m_237113_("【" + elderName + "】")
                        .m_7220_(Component.m_237110_("dialogue.immortal_cultivation_mod.mysterious_ring." + key, args))
                        .m_130940_(ChatFormatting.GOLD), true, ELDER_MESSAGE_DURATION_TICKS));
    }

    /**
     * System notices use the message key prefix, grey style, the false flag and 60 ticks, with no
     * speaker name.
     */
    private static void sendSystem(ServerPlayer player, String key, Object... args) {
        PacketDistributor.sendToPlayer(player, new ModPayloads.ClientboundRingDialoguePayload(
                Component.m_237110_("message.immortal_cultivation_mod.mysterious_ring." + key, args)
                        .m_130940_(ChatFormatting.GRAY), false, SYSTEM_MESSAGE_DURATION_TICKS));
    }

    private static long nextAmbientTime(ServerPlayer player, long gameTime) {
        return gameTime + AMBIENT_MIN_TICKS + player.m_217043_().m_188503_(AMBIENT_EXTRA_TICKS + 1);
    }

    /**
     * One percent of max health rounded up, at least 1: 20 health costs 1 and 250 health costs 3.
     */
    private static int teleportEnergyCost(ServerPlayer player) {
        return Math.max(1, Mth.m_14167_(player.m_21233_() * 0.01F));
    }

    /**
     * The barrier block in either the feet block or the block above counts as locked.
     */
    private static boolean isSpaceLocked(ServerPlayer player) {
        BlockPos feet = player.m_20183_();
        return player.m_9236_().m_8055_(feet).m_60713_(ModBlocks.SUOKONG_BARRIER.get())
                || player.m_9236_().m_8055_(feet.m_7494_()).m_60713_(ModBlocks.SUOKONG_BARRIER.get());
    }

    /**
     * Tries up to 24 candidates at a random angle and a random radius of 256 to 5000 blocks around
     * the player's block position, with y at the surface height ignoring leaves. The first safe
     * one wins. Radius is drawn evenly, so nearer distances get more candidates per unit of area.
     */
    private static BlockPos findSafeTeleportPosition(ServerPlayer player, ServerLevel level) {
        int originX = player.m_146903_();
        int originZ = player.m_146907_();
        for (int index = 0; index < SAFE_POSITION_ATTEMPTS; index++) {
            double angle = player.m_217043_().m_188500_() * Math.PI * 2.0;
            double radius = 256.0 + player.m_217043_().m_188500_() * (TELEPORT_RADIUS - 256.0);
            int x = originX + Mth.m_14107_(Math.cos(angle) * radius);
            int z = originZ + Mth.m_14107_(Math.sin(angle) * radius);
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos feet = new BlockPos(x, y, z);
            if (isSafeTeleportPosition(level, feet)) {
                return feet;
            }
        }
        return null;
    }

    /**
     * Rejects positions outside the world border, within 1 block of the bottom or 2 of the top of
     * the build range, or with fluid in the support, body or head block. It also rejects a support
     * without a sturdy top face, a body or head block with collision, a fixed list of support
     * blocks and one body block.
     */
    private static boolean isSafeTeleportPosition(ServerLevel level, BlockPos feet) {
        if (!level.m_6857_().m_61937_(feet) || feet.m_123342_() <= level.m_141937_() + 1
                || feet.m_123342_() >= level.m_151558_() - 2) {
            return false;
        }
        BlockPos support = feet.m_7495_();
        BlockState supportState = level.m_8055_(support);
        BlockState bodyState = level.m_8055_(feet);
        BlockState headState = level.m_8055_(feet.m_7494_());
        if (!supportState.m_60819_().m_76178_() || !bodyState.m_60819_().m_76178_() || !headState.m_60819_().m_76178_()) {
            return false;
        }
        if (!supportState.m_60783_(level, support, Direction.UP)
                || !bodyState.m_60812_(level, feet).m_83281_()
                || !headState.m_60812_(level, feet.m_7494_()).m_83281_()) {
            return false;
        }
        return !supportState.m_60713_(Blocks.f_50450_)
                && !supportState.m_60713_(Blocks.f_50128_)
                && !supportState.m_60713_(Blocks.f_50683_)
                && !supportState.m_60713_(Blocks.f_50684_)
                && !supportState.m_60713_(Blocks.f_50083_)
                && !supportState.m_60713_(Blocks.f_50084_)
                && !bodyState.m_60713_(Blocks.f_152499_);
    }

    /**
     * Players are ranked by their cultivation level and cultivation NPCs by their profile realm;
     * every other entity counts as realm 0.
     */
    private static int realmIndex(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            return CultivationLevels.getRealmIndex(ModAttachments.getData(player).cultivationLevel());
        }
        if (entity instanceof PathfinderMob mob && entity instanceof CultivationNpc npc) {
            return CultivationLevels.getRealmIndex(NpcProfile.realm(mob, npc.npcArchetype()));
        }
        return 0;
    }

    /**
     * Tiers: below 100 is 0, 100 to 499 is 1, 500 to 999 is 2, 1000 to 9999 is 3, and 10000 or
     * more is 4.
     */
    private static int proficiencyTier(int proficiency) {
        if (proficiency >= 10000) {
            return 4;
        }
        if (proficiency >= 1000) {
            return 3;
        }
        if (proficiency >= 500) {
            return 2;
        }
        return proficiency >= 100 ? 1 : 0;
    }

    /**
     * Empty unless the ring in the ring slot is awake.
     */
    public static ItemStack findEquippedAwake(ServerPlayer player) {
        ItemStack stack = findEquipped(player);
        return !stack.m_41619_() && readState(stack).m_128471_(AWAKE) ? stack : ItemStack.f_41583_;
    }

    /**
     * Checks the main hand, then the off hand, for an awake ring before falling back to the worn
     * one.
     */
    public static ItemStack findTalkRing(ServerPlayer player) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.m_21120_(hand);
            if (stack.m_150930_(ModItems.MYSTERIOUS_RING.get()) && readState(stack).m_128471_(AWAKE)) {
                return stack;
            }
        }
        return findEquippedAwake(player);
    }

    /**
     * Searches the held or worn ring from findTalkRing, then the worn ring, then the main
     * inventory list and the off-hand list. A null target accepts the first awake ring; otherwise
     * the elder id must match. Each awake ring inspected may get a new elder id written.
     */
    public static ItemStack findConversationRing(ServerPlayer player, UUID target) {
        ItemStack hand = findTalkRing(player);
        if (!hand.m_41619_() && (target == null || target.equals(elderId(player, hand)))) {
            return hand;
        }
        ItemStack equipped = findEquippedAwake(player);
        if (!equipped.m_41619_() && (target == null || target.equals(elderId(player, equipped)))) {
            return equipped;
        }
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(ModItems.MYSTERIOUS_RING.get()) && readState(stack).m_128471_(AWAKE)
                    && (target == null || target.equals(elderId(player, stack)))) {
                return stack;
            }
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            if (stack.m_150930_(ModItems.MYSTERIOUS_RING.get()) && readState(stack).m_128471_(AWAKE)
                    && (target == null || target.equals(elderId(player, stack)))) {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * Builds a one-line English summary of energy, remaining teleport cooldown and rescue count;
     * the remaining cooldown is clamped at 0 once it has passed.
     */
    public static String elderLiveRingFacts(ServerPlayer player, ItemStack stack) {
        CompoundTag tag = readState(stack);
        return "Stored ring energy=" + getEnergy(tag) + "/" + MAX_ENERGY
                + "; emergency teleport cooldown remaining ticks="
                + Math.max(0L, tag.m_128454_(TELEPORT_COOLDOWN) - player.m_9236_().m_46467_())
                + "; emergency rescues=" + tag.m_128451_(TELEPORT_COUNT) + ".";
    }

    /**
     * Takes the first ring Curios finds on the player and keeps it only if it sits in the ring
     * slot; empty when the player has no Curios inventory.
     */
    private static ItemStack findEquipped(ServerPlayer player) {
        return CuriosApi.getCuriosInventory(player).resolve()
                .flatMap(inventory -> inventory.findFirstCurio(ModItems.MYSTERIOUS_RING.get()))
                .filter(result -> RING_SLOT.equals(result.slotContext().identifier()))
                .map(SlotResult::stack)
                .orElse(ItemStack.f_41583_);
    }

    /**
     * The worn ring comes first, then the first ring in inventory slot order. speakElder and the
     * elder helpers read this stack's state.
     */
    private static ItemStack findOwned(ServerPlayer player) {
        ItemStack equipped = findEquipped(player);
        if (!equipped.m_41619_()) {
            return equipped;
        }
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(ModItems.MYSTERIOUS_RING.get())) {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * Clamps to 1 to 1000, so a missing value reads as 1.
     */
    private static int getEnergy(CompoundTag tag) {
        return Mth.m_14045_(tag.m_128451_(ENERGY), 1, MAX_ENERGY);
    }

    /**
     * Creates a random elder id once, then requests that id's profile from the store.
     */
    private static UUID ensureElder(ServerPlayer player, CompoundTag tag) {
        if (!tag.m_128403_(ELDER_ID)) {
            tag.m_128362_(ELDER_ID, UUID.randomUUID());
        }
        UUID elderId = tag.m_128342_(ELDER_ID);
        elderProfiles(player).profile(elderId);
        return elderId;
    }

    /**
     * Throws for an empty stack or a sleeping ring. Otherwise returns the stored id, writing a
     * newly created one straight back to the stack so later calls agree.
     */
    public static UUID elderId(ServerPlayer player, ItemStack stack) {
        CompoundTag tag = readState(stack);
        if (stack.m_41619_() || !tag.m_128471_(AWAKE)) {
            throw new IllegalArgumentException("Ring must be awake");
        }
        boolean created = !tag.m_128403_(ELDER_ID);
        UUID id = ensureElder(player, tag);
        if (created) {
            saveState(stack, tag);
        }
        return id;
    }

    private static RingElderProfiles elderProfiles(ServerPlayer player) {
        return RingElderProfiles.get(player.f_8924_);
    }

    /**
     * Every elder-driven choice goes through the first owned ring's elder; bound is the number of
     * options and must be at least 1.
     */
    private static int elderChoice(ServerPlayer player, int bound) {
        return elderProfiles(player).choose(elderId(player, findOwned(player)), bound);
    }

    /**
     * Returns a value from min up to but excluding max: elderRange(player, 8, 17) yields 8 to 16.
     */
    private static int elderRange(ServerPlayer player, int minInclusive, int maxExclusive) {
        return minInclusive + elderChoice(player, maxExclusive - minInclusive);
    }

    /**
     * maximum is exclusive here too, and the count returned by the store's reservation is the one
     * used.
     */
    private static int reserveReplacement(ServerPlayer player, String material, int minimum, int maximum) {
        return elderProfiles(player).reserveGift(elderId(player, findOwned(player)),
                "immortal_cultivation_mod:" + material, elderRange(player, minimum, maximum));
    }

    /**
     * Clamps so energy never leaves 1 to 1000.
     */
    private static void setEnergy(CompoundTag tag, int energy) {
        tag.m_128405_(ENERGY, Mth.m_14045_(energy, 1, MAX_ENERGY));
    }

    /**
     * Works on a copy of the custom data. A compound, type 10, under STATE_TAG is copied again,
     * and anything else yields an empty compound, so changes persist only through saveState.
     */
    private static CompoundTag readState(ItemStack stack) {
        CompoundTag custom = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return custom.m_128425_(STATE_TAG, 10) ? custom.m_128469_(STATE_TAG).m_6426_() : new CompoundTag();
    }

    /**
     * Skips the write when nothing changed, as on most ticks between the once-a-second updates.
     */
    private static void saveIfChanged(ItemStack stack, CompoundTag before, CompoundTag after) {
        if (!before.equals(after)) {
            saveState(stack, after);
        }
    }

    /**
     * Rebuilds the custom data from a fresh copy so its other keys are kept, then stores a copy of
     * the tag under STATE_TAG.
     */
    private static void saveState(ItemStack stack, CompoundTag tag) {
        CompoundTag custom = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        CompoundTag previous = custom.m_128469_(STATE_TAG);
        // Never drop an elder id that is already stored on the stack.
        if (!tag.m_128403_(ELDER_ID) && previous.m_128403_(ELDER_ID)) {
            tag.m_128362_(ELDER_ID, previous.m_128342_(ELDER_ID));
        }
        custom.m_128365_(STATE_TAG, tag.m_6426_());
        StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(custom));
    }

    /**
     * Item registry id and count of a spirit stone reward.
     */
    private record MaterialReward(String itemId, int count) {
    }
}
