/*
 * Runs a trial for a weapon at full tier progress: the stack is tagged with a trial id in its
 * custom data, and a trial record in WeaponTribulationData holds its power, strike schedule, owner
 * and last known position. Each server tick finds the tagged stack, whether in a live player's
 * inventory or cursor or lying as an item entity. For a dropped weapon it keeps a chunk ticket,
 * and it draws clouds and fires scheduled lightning that either hurts a holder or wears a weapon
 * that is not held. finish clears the tag, evolves the weapon on success and releases the ticket.
 * The death, logout and stop handlers and a periodic orphan sweep keep tags and records matched.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.flame.FlameAcquisition;
import com.example.immortal_cultivation_mod.forgecompat.AttributeBridge;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.EquipmentSlotGroup;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.ItemAttributeModifiers;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceObservations;
import com.example.immortal_cultivation_mod.network.ModPayloads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class WeaponTribulation {
    /**
     * Key of the sub-compound in the stack's custom data that stores the trial id under "id";
     * active() only tests for that id.
     */
    public static final String TAG = "immortal_cultivation_mod.weapon_tribulation";

    /**
     * Equals 2,000 (the single-strike cap) times 64 (the tier-6 multiplier), so the final clamp in
     * strikeDamage(power, originalTier) can only raise values, never lower them.
     */
    static final float MAX_STRIKE_DAMAGE = 128000.0F;

    /**
     * PALE colours the rotating cloud ring; GOLD colours the success burst.
     */
    private static final DustParticleOptions PALE =
            new DustParticleOptions(new Vector3f(0.65F, 0.82F, 1.0F), 1.3F);
    private static final DustParticleOptions GOLD =
            new DustParticleOptions(new Vector3f(1.0F, 0.75F, 0.18F), 1.2F);

    /**
     * The level and anchor block a trial's chunk ticket was added at; releaseTicket must pass the
     * same values back to remove it.
     */
    private record Ticket(ServerLevel level, BlockPos position) {
    }

    /**
     * Chunk tickets by trial id. Unlike the trial records they live only in memory, and they are
     * emptied when the server stops.
     */
    private static final Map<UUID, Ticket> TICKETS = new HashMap<>();

    private WeaponTribulation() {
    }

    /**
     * Reads a copy of the custom data and returns the UUID stored under TAG/"id", or null when
     * none is stored.
     */
    public static UUID token(ItemStack stack) {
        CompoundTag t = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
                .m_128469_(TAG);
        return t.m_128403_("id") ? t.m_128342_("id") : null;
    }

    public static boolean active(ItemStack stack) {
        return token(stack) != null;
    }

    /**
     * Edits a copy of the custom data, so the result only takes effect through StackData.set; a
     * null id removes the whole TAG entry.
     */
    private static void mark(ItemStack stack, UUID id) {
        CompoundTag root = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (id == null) {
            root.m_128473_(TAG);
        } else {
            CompoundTag t = new CompoundTag();
            t.m_128362_("id", id);
            root.m_128365_(TAG, t);
        }
        StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    /**
     * Scores a weapon from 1 to 1,000,000, and a non-finite total becomes the top score. Example:
     * base attack 7, nothing forged, one mainhand speed ADDITION of -2.4 and a durability term of
     * 250 * 0.02 give 7 * 1.6 * 4 + 5 = 49.8, before qi, restrictions and enchantments are added.
     */
    public static double power(ItemStack stack) {
        // Each SHARPNESS restriction adds one percent to the base attack.
        double attack = QiInfusedWeapon.baseAttackDamage(stack)
                * (1.0 + WeaponRestrictionSystem.count(stack, WeaponRestrictionSystem.RestrictionType.SHARPNESS) / 100.0);
        // These four forged percents add into one multiplier; fire affinity then compounds on top
        // of it separately.
        int flameDamage = ForgingSystem.forgedStat(stack, "flame_sharpness_percent")
                + ForgingSystem.forgedStat(stack, "flame_spirit_damage_percent")
                + ForgingSystem.forgedStat(stack, "flame_lightning_damage_percent")
                + ForgingSystem.forgedStat(stack, "flame_heavenly_quality_percent");
        attack *= 1.0 + flameDamage / 100.0;
        attack *= 1.0 + ForgingSystem.forgedStat(stack, "flame_fire_affinity_percent") / 100.0;
        double speedAdd = 0.0;
        double speedBase = 0.0;
        double speedTotal = 1.0;
        double otherModifiers = 0.0;
        // Only modifiers for the main hand or any slot count. Attributes other than the speed one
        // and f_22281_ add twice their absolute amount, so negative modifiers raise power too.
        for (ItemAttributeModifiers.Entry entry : StackData.getOrDefault(stack, DataComponents.ATTRIBUTE_MODIFIERS,
                ItemAttributeModifiers.EMPTY).modifiers()) {
            if (entry.slot() != EquipmentSlotGroup.MAINHAND && entry.slot() != EquipmentSlotGroup.ANY) {
                continue;
            }
            AttributeModifier modifier = entry.modifier();
            if (AttributeBridge.attributeIs(entry.attribute(), Attributes.f_22283_)) {
                switch (modifier.m_22217_()) {
                    case ADDITION -> speedAdd += modifier.m_22218_();
                    case MULTIPLY_BASE -> speedBase += modifier.m_22218_();
                    case MULTIPLY_TOTAL -> speedTotal *= 1.0 + modifier.m_22218_();
                }
            } else if (!AttributeBridge.attributeIs(entry.attribute(), Attributes.f_22281_)) {
                otherModifiers += Math.abs(modifier.m_22218_()) * 2.0;
            }
        }
        // Speed is (4 + additions) * (1 + summed base multipliers) * the product of (1 + each
        // total multiplier), held to 0.1..20; a single ADDITION of -2.4 gives 1.6.
        double speed = GameApi.clamp((4.0 + speedAdd) * (1.0 + speedBase) * speedTotal, 0.1, 20.0);
        double restrictions = 0.0;
        // SHARPNESS is already counted in attack and STURDY is left out; every other type adds
        // 0.15 per effective count.
        for (WeaponRestrictionSystem.RestrictionType type : WeaponRestrictionSystem.RestrictionType.values()) {
            if (type != WeaponRestrictionSystem.RestrictionType.SHARPNESS
                    && type != WeaponRestrictionSystem.RestrictionType.STURDY) {
                restrictions += WeaponRestrictionSystem.effectiveCount(stack, type) * 0.15;
            }
        }
        double enchantments = 0.0;
        // Two points per enchantment level.
        for (Map.Entry<Enchantment, Integer> entry : EnchantmentHelper.m_44831_(stack).entrySet()) {
            enchantments += entry.getValue() * 2;
        }
        double result = attack * speed * 4.0
                + Math.max(0, stack.m_41776_()) * 0.02
                + Math.max(0.0, QiInfusedWeapon.getQi(stack)) / 100.0
                + restrictions + enchantments + otherModifiers
                + ForgingSystem.forgedStat(stack, "flame_soul_damage") * 2
                + ForgingSystem.forgedStat(stack, "flame_qi_burn_chance_percent") * 0.5;
        return Double.isFinite(result) ? GameApi.clamp(result, 1.0, 1_000_000.0) : 1_000_000.0;
    }

    /**
     * Six strikes plus half of ln(1 + power), truncated; power 49.8 gives ln 50.8 ≈ 3.93, halved
     * to 1.96, so 7 strikes. Scores from power() stop at 1,000,000 (ln ≈ 13.8), so they reach at
     * most 12 strikes.
     */
    public static int strikeCount(double power) {
        return GameApi.clamp(6 + (int) (Math.log1p(power) / 2.0), 6, 16);
    }

    /**
     * Length in ticks: 200, plus 35 per strike, plus 4 * sqrt(power), held to 200..2400; power
     * 49.8 with 7 strikes gives 200 + 245 + 28 = 473.
     */
    public static int duration(double power) {
        return GameApi.clamp(200 + strikeCount(power) * 35 + (int) (Math.sqrt(power) * 4.0), 200, 2400);
    }

    /**
     * One strike deals 4 + 1.3 * sqrt(power), capped at 2,000; power 49.8 gives about 13.2.
     */
    public static float strikeDamage(double power) {
        return (float) GameApi.clamp(4.0 + Math.sqrt(power) * 1.3, 4.0, 2_000.0);
    }

    /**
     * Base strike damage doubled once per original tier (up to six times), capped at MAX_STRIKE_DAMAGE.
     */
    public static float strikeDamage(double power, int originalTier) {
        // NaN or infinite power counts as the top score and negative power as zero, so sqrt gets a
        // valid input. At tier 3, power 49.8 gives 13.2 * 8 ≈ 105.4.
        double safePower = Double.isFinite(power) ? Math.max(0.0, power) : 1_000_000.0;
        // Tiers below 0 count as 0 and tiers above 6 as 6, so the multiplier stays between 1 and
        // 64.
        int multiplier = 1 << GameApi.clamp(originalTier, 0, 6);
        return GameApi.clamp(strikeDamage(safePower) * multiplier, 4.0F, MAX_STRIKE_DAMAGE);
    }

    /**
     * Returns false with nothing changed unless the stack is a single weapon passing m_41763_, at
     * tier progress 72 and tier below 7, and not already tagged.
     */
    public static boolean start(ServerPlayer player, ItemStack stack) {
        if (!WeaponRestrictionSystem.isWeapon(stack) || !stack.m_41763_() || stack.m_41613_() != 1
                || WeaponRestrictionSystem.tierProgress(stack) != 72
                || WeaponRestrictionSystem.tier(stack) >= 7
                || active(stack)) {
            return false;
        }

        WeaponTribulationData data = WeaponTribulationData.get(player.f_8924_);
        // At most 64 trials run server-wide, and each owner may have only one at a time.
        if (data.trials.size() >= 64
                || data.trials.values().stream().anyMatch(t -> t.owner.equals(player.m_20148_()))) {
            return false;
        }

        WeaponTribulationData.Trial trial = new WeaponTribulationData.Trial(UUID.randomUUID(), player.m_20148_(),
                player.m_284548_().m_46472_().m_135782_(), player.m_20182_());
        // originalTier is kept so tick can fail the trial if the tier changes partway through.
        trial.originalTier = WeaponRestrictionSystem.tier(stack);
        trial.power = power(stack);
        trial.strikes = strikeCount(trial.power);
        trial.duration = duration(trial.power);
        trial.damage = strikeDamage(trial.power, trial.originalTier);
        DaoGuidanceObservations.record(player, "weapon_trial_started");
        // Stack and record share trial.id; find, forceDrop and cleanOrphans link stacks to records
        // only through this tag.
        mark(stack, trial.id);
        data.trials.put(trial.id, trial);
        data.m_77762_();

        // A weapon in either hand stays there and its holder takes the strikes. Otherwise the same
        // instance, matched by identity, is removed from the inventory and dropped 0.8 above the
        // player, where strikes wear it instead.
        if (player.m_21205_() != stack && player.m_21206_() != stack) {
            for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
                if (player.m_150109_().m_8020_(slot) == stack) {
                    player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
                }
            }
            spawn(player.m_284548_(), trial, stack, player.m_20182_().m_82520_(0.0, 0.8, 0.0));
        }
        // duration is in ticks; dividing by 20 gives seconds for the message.
        player.m_213846_(Component.m_237110_("message.immortal_cultivation_mod.weapon_trial.begin",
                trial.strikes, trial.duration / 20));
        overlay(player, 0, trial.duration, 0.65F);
        return true;
    }

    /**
     * Drops the stack as an item entity and records its UUID and position on the trial. finish and
     * cleanOrphans later set m_20331_ back to false and call m_32064_.
     */
    private static ItemEntity spawn(ServerLevel level, WeaponTribulationData.Trial trial, ItemStack stack, Vec3 position) {
        ItemEntity entity = new ItemEntity(level, position.f_82479_, position.f_82480_, position.f_82481_, stack);
        entity.m_32060_();
        entity.m_266426_(trial.owner);
        entity.m_149678_();
        entity.m_20331_(true);
        level.m_7967_(entity);
        trial.entity = entity.m_20148_();
        updatePosition(trial, level, position);
        return entity;
    }

    private static void updatePosition(WeaponTribulationData.Trial trial, ServerLevel level, Vec3 position) {
        trial.dimension = level.m_46472_().m_135782_();
        trial.position = position;
    }

    /**
     * Adds or keeps a chunk ticket while needed is true, and releases it otherwise. An existing
     * ticket is released when the level changed or the position moved into another chunk.
     * Otherwise its old anchor is reused and re-added on each call. Only a new ticket loads its
     * chunk and is stored. A dimension that no longer resolves to a level gets no ticket.
     */
    private static void ticket(WeaponTribulationData.Trial trial, MinecraftServer server, boolean needed) {
        Ticket old = TICKETS.get(trial.id);
        BlockPos position = BlockPos.m_274446_(trial.position);
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, trial.dimension));
        if (old != null && (!needed || old.level != level
                || !new ChunkPos(old.position).equals(new ChunkPos(position)))) {
            releaseTicket(trial.id);
        }
        if (needed && level != null) {
            Ticket existing = TICKETS.get(trial.id);
            BlockPos anchor = existing != null ? existing.position : position;
            // Radius 2 around the anchor; removal in releaseTicket uses the same type, chunk,
            // radius and anchor.
            level.m_7726_().m_8387_(TicketType.f_9447_, new ChunkPos(anchor), 2, anchor);
            if (existing == null) {
                level.m_46865_(anchor);
                TICKETS.put(trial.id, new Ticket(level, anchor));
            }
        }
    }

    private static void releaseTicket(UUID id) {
        Ticket ticket = TICKETS.remove(id);
        if (ticket != null) {
            ticket.level.m_7726_().m_8438_(TicketType.f_9447_, new ChunkPos(ticket.position), 2, ticket.position);
        }
    }

    private record Target(ItemStack stack, ServerPlayer carrier, ItemEntity item, boolean held) {
    }

    /**
     * Searches each online player's inventory slots, then their cursor stack, then every item
     * entity in every level. A live carrier clears trial.entity, so the next ticket call releases
     * the chunk. A stack found on a dead player is taken out and dropped 0.5 above them. A null
     * result means the stack is nowhere.
     */
    private static Target find(MinecraftServer server, WeaponTribulationData.Trial trial) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
                ItemStack stack = player.m_150109_().m_8020_(slot);
                if (!trial.id.equals(token(stack))) {
                    continue;
                }
                if (player.m_6084_()) {
                    trial.entity = null;
                    trial.groundOnly = false;
                    // held is true only for the exact instance in the main or off hand; anywhere
                    // else in the inventory the weapon is worn instead.
                    return new Target(stack, player, null, player.m_21205_() == stack || player.m_21206_() == stack);
                }
                player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
                return new Target(stack, null, spawn(player.m_284548_(), trial, stack,
                        player.m_20182_().m_82520_(0.0, 0.5, 0.0)), false);
            }
            // A stack on the cursor of an open menu never counts as held.
            ItemStack stack = player.f_36096_.m_142621_();
            if (trial.id.equals(token(stack))) {
                if (player.m_6084_()) {
                    trial.entity = null;
                    trial.groundOnly = false;
                    return new Target(stack, player, null, false);
                }
                player.f_36096_.m_142503_(ItemStack.f_41583_);
                return new Target(stack, null, spawn(player.m_284548_(), trial, stack,
                        player.m_20182_().m_82520_(0.0, 0.5, 0.0)), false);
            }
        }
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                // Only live item entities match; a match refreshes trial.entity so the chunk stays
                // ticketed next tick.
                if (entity instanceof ItemEntity item && item.m_6084_() && trial.id.equals(token(item.m_32055_()))) {
                    trial.entity = item.m_20148_();
                    return new Target(item.m_32055_(), null, item, false);
                }
            }
        }
        return null;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        tick(event.getServer());
    }

    public static void tick(MinecraftServer server) {
        WeaponTribulationData data = WeaponTribulationData.get(server);
        // The orphan sweep runs every 20 ticks, before any trial is processed.
        if (server.m_129921_() % 20 == 0) {
            cleanOrphans(server, data);
        }
        // Iterates over a copy because finish removes records from data.trials.
        for (WeaponTribulationData.Trial trial : new ArrayList<>(data.trials.values())) {
            // Keeps the last known chunk loaded while the trial was last seen as a dropped item,
            // so find can reach the entity.
            ticket(trial, server, trial.entity != null);
            Target target = find(server, trial);
            if (target == null) {
                // After 200 consecutive ticks without the stack, the trial fails with no target;
                // any tag left on the stack is removed later by cleanOrphans.
                if (++trial.missingTicks >= 200) {
                    finish(server, trial, null, false);
                }
                continue;
            }
            trial.missingTicks = 0;
            ServerLevel level = target.carrier != null
                    ? target.carrier.m_284548_() : (ServerLevel) target.item.m_9236_();
            Vec3 position = target.carrier != null
                    ? target.carrier.m_20182_() : target.item.m_20182_();
            updatePosition(trial, level, position);
            // Second ticket call uses the fresh position: a carried weapon releases the ticket,
            // and a dropped one moves it when it crosses into another chunk.
            ticket(trial, server, target.item != null);
            if (target.item != null) {
                target.item.m_149678_();
                target.item.m_20331_(true);
            }
            // Any change to tier or tier progress during the trial ends it as a failure.
            if (WeaponRestrictionSystem.tier(target.stack) != trial.originalTier
                    || WeaponRestrictionSystem.tierProgress(target.stack) != 72) {
                finish(server, trial, target, false);
                continue;
            }

            trial.age++;
            if (trial.age % 5 == 0) {
                clouds(level, position, trial);
            }
            // Strike n (1-based) falls due at age 60 + n * (duration - 100) / strikes in integer
            // maths, so the last one lands 40 ticks before duration. Example: duration 473 with 7
            // strikes puts the first at 60 + 373 / 7 = 113 and the seventh at 433.
            int due = 60 + (trial.hits + 1) * (trial.duration - 100) / trial.strikes;
            // At most one strike per tick, so strikes that fell behind fire on the following
            // ticks.
            if (trial.hits < trial.strikes && trial.age >= due) {
                trial.hits++;
                lightning(level, position, trial);
                // A holder takes the strike, reduced by the weapon's tribulation resistance, and
                // the weapon itself is not worn.
                if (target.held) {
                    overlay(target.carrier, 1, 7, 0.5F);
                    target.carrier.m_6469_(level.m_269111_().m_269548_(),
                            trial.damage * flameResistanceMultiplier(target.stack));
                    // A holder killed by the strike is handled by the death handler, which drops
                    // the weapon and undoes this hit; the rest of this trial's tick is skipped.
                    if (!target.carrier.m_6084_()) {
                        data.m_77762_();
                        continue;
                    }
                } else {
                    // A weapon that is not held loses durability, and a dropped item gets a copy
                    // of the worn stack set back on it.
                    if (damageWeapon(target.stack)) {
                        if (target.item != null) {
                            target.item.m_32045_(target.stack.m_41777_());
                        }
                    } else {
                        // Wear that would reach full durability shatters the weapon instead. The
                        // trial fails with no target because the stack is already emptied.
                        shatter(level, position, target.stack);
                        if (target.item != null) {
                            target.item.m_146870_();
                        }
                        finish(server, trial, null, false);
                        continue;
                    }
                }
            }
            // Success needs both the full duration and every strike, so hits undone by a death can
            // push the end past duration.
            if (trial.age >= trial.duration && trial.hits >= trial.strikes) {
                finish(server, trial, target, true);
            }
        }
        // Remaining trials changed age or counters this tick, so the saved data is marked dirty.
        if (!data.trials.isEmpty()) {
            data.m_77762_();
        }
    }

    /**
     * Removes the tag from any stack whose id has no trial record: online players' inventory slots
     * and cursors, then item entities in all levels. Each such entity also gets its stack set
     * again, m_20331_ back to false and m_32064_.
     */
    private static void cleanOrphans(MinecraftServer server, WeaponTribulationData data) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
                ItemStack stack = player.m_150109_().m_8020_(slot);
                UUID id = token(stack);
                if (id != null && !data.trials.containsKey(id)) {
                    mark(stack, null);
                }
            }
            ItemStack stack = player.f_36096_.m_142621_();
            UUID id = token(stack);
            if (id != null && !data.trials.containsKey(id)) {
                mark(stack, null);
            }
        }
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof ItemEntity item) {
                    UUID id = token(item.m_32055_());
                    if (id != null && !data.trials.containsKey(id)) {
                        mark(item.m_32055_(), null);
                        item.m_32045_(item.m_32055_().m_41777_());
                        item.m_20331_(false);
                        item.m_32064_();
                    }
                }
            }
        }
    }

    /**
     * Wears the weapon by 10% of maximum durability, rounded up, reduced by the resistance
     * percent, and at least 1. Max 250 loses 25 at 0% resistance and 13 at 50%. When the wear
     * would reach max, it returns false without touching the stack.
     */
    public static boolean damageWeapon(ItemStack stack) {
        int max = stack.m_41776_();
        int damage = stack.m_41773_();
        int resistance = flameResistancePercent(stack);
        // Long arithmetic keeps max * (100 - resistance) from overflowing int.
        long wear = Math.max(1L, ((long) max * (100 - resistance) + 999L) / 1000L);
        long next = damage + wear;
        if (next >= max) {
            return false;
        }
        stack.m_41721_((int) next);
        return true;
    }

    /**
     * Resistance is clamped to 0..50, so the factor runs from 1.0 down to 0.5; 20% gives 0.8.
     */
    public static float flameResistanceMultiplier(ItemStack stack) {
        int resistance = flameResistancePercent(stack);
        return resistance == 0 ? 1.0F : 1.0F - resistance / 100.0F;
    }

    private static int flameResistancePercent(ItemStack stack) {
        return GameApi.clamp(ForgingSystem.forgedStat(stack, "tribulation_resistance_percent"), 0, 50);
    }

    /**
     * The tag is removed before splitting so shards carry no trial id, and an empty split still
     * drops one plain shard. Count 0 empties the original stack, which is the same instance the
     * holder or item entity refers to.
     */
    private static void shatter(ServerLevel level, Vec3 position, ItemStack stack) {
        mark(stack, null);
        List<ItemStack> shards = WeaponShardSystem.split(stack, GameApi.registryAccess(level));
        if (shards.isEmpty()) {
            shards = List.of(new ItemStack(ModItems.WEAPON_SHARD.get()));
        }
        for (ItemStack shard : shards) {
            ItemEntity entity = new ItemEntity(level, position.f_82479_, position.f_82480_, position.f_82481_, shard);
            entity.m_32060_();
            level.m_7967_(entity);
        }
        stack.m_41764_(0);
        level.m_5594_(null, BlockPos.m_274446_(position), SoundEvents.f_12018_, SoundSource.PLAYERS,
                1.4F, 0.65F);
    }

    /**
     * Ends a trial. With a target, the tag is cleared, success tries to evolve the weapon, and a
     * dropped item is set back to normal. With a null target the stack is left as it is. An online
     * owner gets the end overlay and a message. The record is removed and the ticket released in
     * every case.
     */
    private static void finish(MinecraftServer server, WeaponTribulationData.Trial trial, Target target,
                               boolean success) {
        boolean advanced = false;
        if (target != null) {
            mark(target.stack, null);
            if (success) {
                // success only means the schedule completed; effects, rewards and the message
                // follow evolve's result.
                advanced = WeaponRestrictionSystem.evolve(target.stack);
            }
            if (target.item != null) {
                target.item.m_32045_(target.stack.m_41777_());
                target.item.m_20331_(false);
                target.item.m_32064_();
            }
            if (advanced) {
                // Effects play at the trial's last recorded position.
                successEffects(target.carrier != null ? target.carrier.m_284548_() : (ServerLevel) target.item.m_9236_(),
                        trial.position);
            }
        }
        ServerPlayer owner = server.m_6846_().m_11259_(trial.owner);
        if (owner != null) {
            // Rewards need an advance, an owner who did not die during the trial, and an owner who
            // is alive now.
            if (advanced && !trial.ownerDied && owner.m_6084_()) {
                DaoGuidanceObservations.record(owner, "weapon_trial_survived");
            }
            // Flame acquisition only when the living owner is still in the trial's dimension.
            if (advanced && !trial.ownerDied && owner.m_6084_()
                    && owner.m_284548_().m_46472_().m_135782_().equals(trial.dimension)) {
                FlameAcquisition.onPowerfulTribulationSurvived(owner, trial.position, trial.id,
                        trial.originalTier, trial.power);
            }
            overlay(owner, 5, 0, 0.0F);
            owner.m_213846_(Component.m_237115_("message.immortal_cultivation_mod.weapon_trial."
                    + (advanced ? "success" : "failure")));
        }
        WeaponTribulationData data = WeaponTribulationData.get(server);
        data.trials.remove(trial.id);
        data.m_77762_();
        releaseTicket(trial.id);
    }

    /**
     * Fails the trial with whatever find locates; an unknown id does nothing.
     */
    static void abort(MinecraftServer server, UUID id) {
        WeaponTribulationData.Trial trial = WeaponTribulationData.get(server).trials.get(id);
        if (trial != null) {
            finish(server, trial, find(server, trial), false);
        }
    }

    /**
     * Drops every stack whose tag matches a trial record from the player's inventory and cursor,
     * so the trial goes on in the world. On death, every trial the player owns is first flagged
     * ownerDied, which blocks the success rewards in finish.
     */
    public static void forceDrop(ServerPlayer player, boolean death) {
        WeaponTribulationData data = WeaponTribulationData.get(player.f_8924_);
        if (death) {
            for (WeaponTribulationData.Trial active : data.trials.values()) {
                if (active.owner.equals(player.m_20148_())) {
                    active.ownerDied = true;
                }
            }
        }
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            // An untagged stack gives a null key, for which HashMap.get returns null.
            WeaponTribulationData.Trial trial = data.trials.get(token(stack));
            if (trial != null) {
                player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
                forceDrop(player, stack, trial, death);
            }
        }
        ItemStack carried = player.f_36096_.m_142621_();
        WeaponTribulationData.Trial trial = data.trials.get(token(carried));
        if (trial != null) {
            player.f_36096_.m_142503_(ItemStack.f_41583_);
            forceDrop(player, carried, trial, death);
        }
        data.m_77762_();
    }

    /**
     * A death undoes one counted strike. That strike's due age has already passed, so it fires
     * again on the next tick the trial is processed.
     */
    private static void forceDrop(ServerPlayer player, ItemStack stack, WeaponTribulationData.Trial trial,
                                  boolean death) {
        trial.groundOnly = true;
        if (death && trial.hits > 0) {
            trial.hits--;
        }
        spawn(player.m_284548_(), trial, stack, player.m_20182_().m_82520_(0.0, 0.5, 0.0));
        // Event 5 ends the player's overlay because they no longer hold the weapon.
        overlay(player, 5, 0, 0.0F);
    }

    /**
     * Lowest priority lets other handlers cancel the death first; a cancelled death drops nothing.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        if (!event.isCanceled() && event.getEntity() instanceof ServerPlayer player) {
            forceDrop(player, true);
        }
    }

    /**
     * A logout drops the weapon without flagging ownerDied.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            forceDrop(player, false);
        }
    }

    /**
     * Only a weapon in either hand moves the trial to the new dimension here. The overlay restarts
     * with the remaining ticks, at least 1.
     */
    @SubscribeEvent
    public static void dimensionChanged(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            WeaponTribulationData data = WeaponTribulationData.get(player.f_8924_);
            for (WeaponTribulationData.Trial trial : data.trials.values()) {
                if (trial.id.equals(token(player.m_21205_())) || trial.id.equals(token(player.m_21206_()))) {
                    updatePosition(trial, player.m_284548_(), player.m_20182_());
                    overlay(player, 0, Math.max(1, trial.duration - trial.age), 0.65F);
                    data.m_77762_();
                }
            }
        }
    }

    /**
     * Drops every online player's tagged weapons into the world before shutdown, as a logout does.
     */
    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            forceDrop(player, false);
        }
    }

    /**
     * Tickets are not saved; clearing the map means the next server start in the same process does
     * not release tickets on old levels.
     */
    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        TICKETS.clear();
    }

    /**
     * Sends the event code, duration in ticks and strength. This class sends 0 to start, 1 for a
     * strike flash and 5 to end.
     */
    private static void overlay(ServerPlayer player, int event, int duration, float strength) {
        PacketDistributor.sendToPlayer(player,
                new ModPayloads.ClientboundJindanTribulationPayload(event, duration, strength));
    }

    /**
     * Radius runs from 2 to 8 with ln(1 + power); power 49.8 gives about 5.9. Eight PALE points
     * spaced 45 degrees apart circle 7 blocks up, turning 0.025 rad per trial tick and bobbing up
     * to 0.4 blocks.
     */
    private static void clouds(ServerLevel level, Vec3 position, WeaponTribulationData.Trial trial) {
        double radius = 2.0 + Math.min(6.0, Math.log1p(trial.power));
        level.m_8767_(ParticleTypes.f_123755_, position.f_82479_, position.f_82480_ + 7.0,
                position.f_82481_, 8, radius, 0.5, radius, 0.005);
        for (int i = 0; i < 8; i++) {
            double angle = trial.age * 0.025 + i * Math.PI / 4.0;
            level.m_8767_(PALE, position.f_82479_ + Math.cos(angle) * radius,
                    position.f_82480_ + 7.0 + Math.sin(angle * 3.0) * 0.4,
                    position.f_82481_ + Math.sin(angle) * radius, 1, 0.05, 0.1, 0.05, 0.0);
        }
    }

    /**
     * FlameAcquisition is told of each strike position first; a holder's damage and the weapon's
     * wear are applied in tick, not here.
     */
    private static void lightning(ServerLevel level, Vec3 position, WeaponTribulationData.Trial trial) {
        FlameAcquisition.onWeaponLightning(level, position);
        LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
        if (bolt != null) {
            bolt.m_20219_(position);
            bolt.m_20874_(true);
            level.m_7967_(bolt);
        }
        level.m_5594_(null, BlockPos.m_274446_(position), SoundEvents.f_12090_, SoundSource.WEATHER,
                2.0F, 0.7F);
        level.m_8767_(ParticleTypes.f_175830_, position.f_82479_, position.f_82480_ + 0.6,
                position.f_82481_, 40, 0.8, 1.5, 0.8, 0.15);
        level.m_8767_(ParticleTypes.f_123747_, position.f_82479_, position.f_82480_ + 0.6,
                position.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
    }

    /**
     * Plays a gold dust burst, a second particle burst and a sound at the trial's position when a
     * weapon advances.
     */
    private static void successEffects(ServerLevel level, Vec3 position) {
        level.m_8767_(GOLD, position.f_82479_, position.f_82480_ + 0.5,
                position.f_82481_, 100, 1.5, 1.3, 1.5, 0.08);
        level.m_8767_(ParticleTypes.f_123810_, position.f_82479_, position.f_82480_ + 0.5,
                position.f_82481_, 55, 1.0, 1.5, 1.0, 0.05);
        level.m_5594_(null, BlockPos.m_274446_(position), SoundEvents.f_11736_, SoundSource.PLAYERS,
                1.5F, 0.8F);
    }
}
