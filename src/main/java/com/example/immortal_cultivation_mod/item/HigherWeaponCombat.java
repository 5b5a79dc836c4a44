/*
 * Server-side combat logic for the higher weapons: active skills cast from an item, bonuses on
 * melee hits, and effects that last over several ticks. cast spends qi and cooldown, then deals
 * damage at once or queues timed effects in static collections: crowd controls, silk binds,
 * travelling waves, starfalls and placed fires. The melee hooks run in order within one game tick:
 * attack records a Strike, incoming scales the damage, and damaged applies follow-up effects and
 * removes the Strike. The server tick handler advances every queued effect once per tick, and the
 * server-stop handlers clear the shared state.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.combat.ThoughtControlGuard;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.entity.FuchenBindingPlumeEntity;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.event.DeadRuinProtection;
import com.example.immortal_cultivation_mod.event.SmallSectProtection;
import com.example.immortal_cultivation_mod.forgecompat.AttributeBridge;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.LivingDamageEvent;
import com.example.immortal_cultivation_mod.forgecompat.LivingIncomingDamageEvent;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.network.CombatPayloads;
import com.example.immortal_cultivation_mod.network.HigherWeaponPayloads;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.animatable.GeoItem;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class HigherWeaponCombat {
    /**
     * Latest melee swing per player, written by attack and read only when its tick equals the
     * current game time, so an old swing never affects later damage.
     */
    private static final Map<ServerPlayer, Strike> STRIKES = new WeakHashMap<>();
    /**
     * Active slows and binds keyed by target; each entry also carries a movement-speed modifier
     * that must be removed whenever the entry is dropped.
     */
    private static final Map<LivingEntity, Control> CONTROLS = new WeakHashMap<>();
    /**
     * Temporary speed and attack-speed buffs from the jian's three-hit flow, applied and expired
     * by the tick handler.
     */
    private static final Map<ServerPlayer, TimedBuff> BUFFS = new WeakHashMap<>();
    /**
     * Projectile waves advanced one step per server tick; launch caps the list at 256 entries.
     */
    private static final List<Wave> WAVES = new ArrayList<>();
    private static final List<Starfall> STARFALLS = new ArrayList<>();
    /**
     * At most one silk bind per owner and per target; startSilkBinding clears any earlier bind
     * that shares either one.
     */
    private static final Map<LivingEntity, SilkBind> SILK_BINDS = new WeakHashMap<>();
    /**
     * Set only while the scheduled silk-bind pulse deals its damage, so incoming can tell that hit
     * apart from damage that should break the bind.
     */
    private static LivingEntity bindingPulseTarget;
    /**
     * Fires placed by charged flame waves, grouped by level and keyed by block position, each
     * removed again after its expiry tick.
     */
    private static final Map<ServerLevel, Map<BlockPos, PlacedFire>> FIRES = new WeakHashMap<>();
    /**
     * True while a skill hit is being dealt, so the melee bonuses in incoming, damaged and
     * knockback skip it; damage saves and restores the earlier value, so nested hits keep it
     * correct.
     */
    private static boolean skillDamage;

    private HigherWeaponCombat() {}

    /**
     * A valid target is any living entity that is not the player, is alive, is not a spectator and
     * is not a combat ally; other players count only when this player may harm them.
     */
    private static boolean enemy(ServerPlayer player, LivingEntity target) {
        return target != player && target.m_6084_() && !target.m_5833_()
                && !NpcProfile.areCombatAllies(player, target)
                && (!(target instanceof Player other) || player.m_7099_(other));
    }

    /**
     * Bosses are the dragon, the wither, any entity type in the c:bosses tag, and three named
     * entities from this mod; binds never immobilize them.
     */
    static boolean boss(LivingEntity target) {
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(target.m_6095_());
        return target instanceof EnderDragon || target instanceof WitherBoss
                || target.m_6095_().m_204039_(TagKey.m_203882_(Registries.f_256939_,
                new ResourceLocation("c", "bosses")))
                || id.m_135827_().equals("immortal_cultivation_mod") && Set.of(
                "blood_ape_demon_general", "jindan_vault_guardian",
                "crimson_sky_flame_flood_dragon").contains(id.m_135815_());
    }

    private static boolean visible(ServerPlayer player, LivingEntity target) { return player.m_142582_(target); }

    /**
     * The box is a cube of half-size radius, and the filter then trims it to a sphere by squared
     * distance and keeps only visible enemies.
     */
    private static List<LivingEntity> nearby(ServerPlayer p, Vec3 center, double radius) {
        return p.m_284548_().m_6443_(LivingEntity.class, new AABB(center, center).m_82400_(radius),
                e -> enemy(p, e) && e.m_20238_(center) <= radius * radius && visible(p, e));
    }

    /**
     * Casts a block ray up to range first, so the entity search stops at the first wall. Each
     * candidate's hitbox is inflated by 0.35 and must cross that shortened ray, and the closest
     * one to the player wins; null if none.
     */
    private static LivingEntity aimed(ServerPlayer p, double range) {
        Vec3 start = p.m_146892_(), direction = p.m_20154_();
        BlockHitResult block = p.m_9236_().m_45547_(new ClipContext(start,
                start.m_82549_(direction.m_82490_(range)), ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p));
        double length = block.m_82450_().m_82554_(start);
        return p.m_284548_().m_6443_(LivingEntity.class,
                p.m_20191_().m_82369_(direction.m_82490_(length)).m_82400_(1.0),
                e -> enemy(p, e)
                        && e.m_20191_().m_82400_(0.35).m_82371_(start,
                        start.m_82549_(direction.m_82490_(length))).isPresent())
                .stream().min(Comparator.comparingDouble(p::m_20280_)).orElse(null);
    }

    /**
     * Plain player-attack damage with no weapon-skill wrapper, used for flat bonus hits.
     */
    private static boolean damage(ServerPlayer p, LivingEntity target, float amount) {
        return damage(p, target, p.m_269291_().m_269075_(p), amount);
    }

    private static boolean damage(ServerPlayer p, LivingEntity target, DamageSource source,
                                  float amount) {
        // A target that is not a visible enemy takes nothing, and a forcefield on the path from
        // the eyes to the target's centre may absorb the hit; both cases return false, which
        // callers use to skip push and control.
        if (enemy(p, target) && visible(p, target)) {
            if (ForcefieldCenterBehavior.interceptAttackPath(p, p.m_146892_(),
                    target.m_20191_().m_82399_(), amount)) {
                return false;
            }
            boolean previous = skillDamage;
            skillDamage = true;
            try {
                return target.m_6469_(source, amount);
            } finally {
                skillDamage = previous;
            }
        }
        return false;
    }

    /**
     * Scales the captured attack by percent and runs the hit through attack.withWeapon, so the
     * same source is passed to both the wrapper and the inner damage call.
     */
    private static boolean damage(ServerPlayer p, LivingEntity target,
                                  WeaponSkillAttack attack, float percent) {
        DamageSource source = p.m_269291_().m_269075_(p);
        return attack.withWeapon(p, source,
                () -> damage(p, target, source, attack.damage(percent)));
    }

    /**
     * The direction runs away from the player, but only its x and z parts are scaled by power;
     * vertical lift is the fixed value up, whatever the height difference.
     */
    private static void push(ServerPlayer p, LivingEntity t, double power, double up) {
        Vec3 direction = t.m_20182_().m_82546_(p.m_20182_()).m_82541_();
        t.m_5997_(direction.f_82479_ * power, up, direction.f_82481_ * power);
        // Marking the entity as hurt makes the server send the new velocity to clients.
        t.f_19864_ = true;
    }

    /**
     * Returns false only when a bind is resisted by the thought-control guard; plain slows and
     * hooks always apply.
     */
    private static boolean control(ServerPlayer owner, LivingEntity target, int ticks,
                                   boolean bind, boolean hooked) {
        if (bind && ThoughtControlGuard.resistForDuration(target, "higher_weapon_bind",
                owner, ticks)) {
            return false;
        }
        // Speed multipliers use MULTIPLY_TOTAL: -1.0 stops a non-boss bind target entirely, -0.1
        // leaves a hooked target at 90 % speed, and -0.35 leaves other targets, including bound
        // bosses, at 65 %.
        boolean immobilize = bind && !boss(target);
        CONTROLS.put(target, new Control(target.m_9236_().m_46467_() + ticks, immobilize,
                hooked, target.m_20182_()));
        modifier(target, Attributes.f_22279_, "higher_weapon_control",
                immobilize ? -1.0 : hooked ? -0.1 : -0.35);
        target.m_5810_();
        if (target instanceof ServerPlayer p) CombatStateManager.interruptSpellPreparation(p);
        // Mobs drop their current path so they do not keep walking once the slow ends.
        if (target instanceof Mob mob) mob.m_21573_().m_26573_();
        return true;
    }

    /**
     * Removes the control, its speed modifier and any silk bind on the target, so all three end
     * together.
     */
    private static void clearControl(LivingEntity target) {
        CONTROLS.remove(target);
        modifier(target, Attributes.f_22279_, "higher_weapon_control", 0);
        SilkBind silk = SILK_BINDS.remove(target);
        if (silk != null) finishSilkBinding(silk);
    }

    /**
     * Keeps at most one modifier per name on the attribute. A value equal to the current one is a
     * no-op, and 0 only removes the modifier, so callers pass 0 to clear it.
     */
    private static void modifier(LivingEntity entity, Attribute attribute, String name, double value) {
        AttributeInstance instance = entity.m_21051_(attribute);
        if (instance == null) return;
        ResourceLocation id = HigherWeaponItem.id(name);
        AttributeModifier current = AttributeBridge.getModifier(instance, id);
        if (current != null && current.m_22218_() == value) return;
        AttributeBridge.removeModifier(instance, id);
        if (value != 0) instance.m_22118_(AttributeBridge.modifier(id, value,
                AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    private static void line(ServerLevel level, Vec3 from, Vec3 to, ParticleOptions particle,
                             int count) {
        for (int i = 0; i < count; i++) {
            // The fraction runs from 0 to 1 across count points, so with count 10 the steps are 0,
            // 1/9, …, 1; Math.max keeps count 1 from dividing by zero and puts the single particle
            // at from.
            Vec3 at = from.m_165921_(to, (double) i / Math.max(1, count - 1));
            level.m_8767_(particle, at.f_82479_, at.f_82480_, at.f_82481_, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Every failed check inside the switch returns at once, so the swing, the animation and the
     * charge display below run only after a cast that paid its cost.
     */
    public static void cast(ServerPlayer p, ItemStack stack, HigherWeaponItem item,
                            boolean charged) {
        HigherWeaponSpec spec = item.spec;
        WeaponSkillAttack attack = WeaponSkillAttack.capture(stack);
        switch (spec) {
            case BLACK_IRON_JIAN -> {
                // The jian needs a target within 5 blocks before it pays any qi.
                LivingEntity target = aimed(p, 5.0);
                if (target == null || !spend(p, stack, item, attack, 25, 60)) return;
                // Armor is cut by 10 % only for this one hit and restored in finally, even if the
                // damage call throws.
                modifier(target, Attributes.f_22284_, "piercing_thrust", -0.1);
                try {
                    damage(p, target, attack, 150);
                } finally {
                    modifier(target, Attributes.f_22284_, "piercing_thrust", 0);
                }
                HigherWeaponPayloads.send(p, HigherWeaponPayloads.Visual.THRUST,
                        p.m_146892_().m_82520_(0, -0.25, 0), target.m_20191_().m_82399_(), 0.4);
            }
            case BLACK_IRON_GREATSWORD -> {
                if (!spend(p, stack, item, attack, 45, 120)) return;
                for (LivingEntity e : nearby(p, p.m_20182_(), 3.0)) {
                    // The dot product above 0.35 keeps only enemies within about 69.5 degrees of
                    // the look direction, so the 3-block cleave hits a forward cone and not a full
                    // circle.
                    if (e.m_20182_().m_82546_(p.m_20182_()).m_82541_().m_82526_(p.m_20154_()) > 0.35
                            && damage(p, e, attack, 152.380952f)) {
                        push(p, e, 1.2, 0.25);
                        control(p, e, 12, true, false);
                    }
                }
                HigherWeaponPayloads.send(p, HigherWeaponPayloads.Visual.CLEAVE, p.m_20182_(),
                        p.m_20182_().m_82549_(p.m_20154_()), 3);
            }
            case MOON_CRESCENT_HALBERD -> {
                if (!spend(p, stack, item, attack, 50, 100)) return;
                // The forward lunge fires only if the player is already moving along the
                // horizontal look direction (dot above 0.015), so a standing cast does not dash.
                if (p.m_20184_().m_82526_(p.m_20154_().m_82542_(1, 0, 1)) > 0.015) {
                    Vec3 forward = p.m_20154_().m_82542_(1, 0, 1).m_82541_();
                    p.m_5997_(forward.f_82479_ * .8, .05, forward.f_82481_ * .8);
                    p.f_19864_ = true;
                }
                for (LivingEntity e : nearby(p, p.m_20182_(), 4.0))
                    if (damage(p, e, attack, 115.789474f)) {
                        push(p, e, .9, .2);
                    }
                HigherWeaponPayloads.send(p, HigherWeaponPayloads.Visual.SWEEP, p.m_20182_(),
                        p.m_20182_().m_82549_(p.m_20154_()), 4);
            }
            case SPIRIT_SILK_WHIP -> {
                LivingEntity t = aimed(p, 8.0);
                if (t == null || !spend(p, stack, item, attack, 30, 120)) return;
                // The bind starts only if no forcefield absorbs a probe hit worth 20 % of the
                // attack; the cost is paid either way.
                if (!ForcefieldCenterBehavior.interceptAttackPath(p, p.m_146892_(),
                        t.m_20191_().m_82399_(), attack.damage(20))) {
                    startSilkBinding(p, stack, t, attack);
                }
                HigherWeaponPayloads.send(p, HigherWeaponPayloads.Visual.SILK,
                        p.m_146892_().m_82520_(0, -.4, 0), t.m_20191_().m_82399_(), .3);
            }
            case SOUL_HOOK -> {
                if (!spend(p, stack, item, attack, 35, 100)) return;
                launch(p, attack, 12, 80, 1, ParticleTypes.f_123746_, .25, WaveKind.HOOK);
            }
            case WIND_FEATHER_FAN -> {
                // Sprinting turns the fan into a close gust that damages and throws back all
                // enemies within 5 blocks; otherwise it fires a wind wave.
                if (p.m_20142_()) {
                    if (!spend(p, stack, item, attack, 45, 140)) return;
                    for (LivingEntity e : nearby(p, p.m_20182_(), 5)) {
                        damage(p, e, attack, 50);
                        push(p, e, 1.8, .35);
                    }
                    HigherWeaponPayloads.send(p, HigherWeaponPayloads.Visual.GUST, p.m_20182_(),
                            p.m_20182_().m_82549_(p.m_20154_()), 5);
                } else {
                    if (!spend(p, stack, item, attack, 20, 50)) return;
                    launch(p, attack, 14, 136.363636f, 2, ParticleTypes.f_123796_, .7, WaveKind.WIND);
                }
            }
            case THUNDERWOOD_SWORD -> {
                LivingEntity target = aimed(p, 15.0);
                if (target == null) return;
                boolean rain = p.m_284548_().m_46758_(p.m_20183_());
                // Rain at the player's position lowers the cost from 55 to 45 qi and raises damage
                // from 2800/17 ≈ 164.7 % to 3800/17 ≈ 223.5 %.
                if (!spend(p, stack, item, attack, rain ? 45 : 55, 120)) return;
                damage(p, target, attack, (rain ? 3800 : 2800) / 17f);
                HigherWeaponPayloads.send(p, HigherWeaponPayloads.Visual.THUNDER_SEAL,
                        p.m_20182_().m_82520_(0, .025, 0), p.m_20182_().m_82549_(p.m_20154_()), 1.6);
                p.m_284548_().m_5594_(null, target.m_20183_(), SoundEvents.f_12089_,
                        SoundSource.PLAYERS, .5f, 1.2f);
            }
            case FLAME_PATTERN_DAO -> {
                if (!spend(p, stack, item, attack, charged ? 70 : 40, 80)) return;
                // Charged waves reach 13 instead of 9, deal 3500/19 ≈ 184.2 % instead of 2400/19 ≈
                // 126.3 %, and are 1.5 wide instead of 0.9; up to 8 enemies can be pierced.
                launch(p, attack, charged ? 13 : 9, (charged ? 3500 : 2400) / 19f, 8,
                        ParticleTypes.f_123744_, charged ? 1.5 : .9,
                        charged ? WaveKind.FLAME_CHARGED : WaveKind.FLAME);
            }
            case EARTHBREAKER_HAMMER -> {
                BlockHitResult hit = p.m_9236_().m_45547_(new ClipContext(p.m_146892_(),
                        p.m_146892_().m_82549_(p.m_20154_().m_82490_(5.0)),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
                // The hammer needs a block within 5 blocks and a downward look (y below -0.1)
                // before it pays the cost.
                if (hit.m_6662_() != HitResult.Type.BLOCK || p.m_20154_().f_82480_ >= -.1
                        || !spend(p, stack, item, attack, 70, 160)) return;
                for (LivingEntity e : nearby(p, hit.m_82450_(), 5.0))
                    if (damage(p, e, attack, 129.629630f)) {
                        push(p, e, .25, .85);
                        control(p, e, 10, true, false);
                    }
                HigherWeaponPayloads.send(p, hit.m_82450_(), false);
                BlockState state = p.m_9236_().m_8055_(hit.m_82425_());
                p.m_284548_().m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, state),
                        hit.m_82450_().f_82479_, hit.m_82450_().f_82480_ + .2,
                        hit.m_82450_().f_82481_, 45, 2, .15, 2, .2);
                p.m_284548_().m_5594_(null, p.m_20183_(), GameApi.soundValue(SoundEvents.f_11913_),
                        SoundSource.PLAYERS, .7f, .7f);
            }
            case SEVEN_STAR_SWORD -> {
                CompoundTag tag = HigherWeaponItem.data(stack);
                int stars = SevenStarPattern.charges(stack);
                // Crouching spends all seven stars on a delayed starfall at the aimed target; a
                // normal cast spends three stars on a piercing star wave.
                if (p.m_6144_()) {
                    if (!SevenStarPattern.requireCharges(p, stack, 7)) return;
                    LivingEntity target = aimed(p, 20);
                    if (target == null) {
                        p.m_5661_(Component.m_237115_(
                                        "message.immortal_cultivation_mod.seven_star.need_target"),
                                true);
                        return;
                    }
                    if (!spend(p, stack, item, attack, 250, 400)) return;
                    // The tag is read again after spend, so the star write starts from the stack's
                    // data as it is after the cost was paid.
                    tag = HigherWeaponItem.data(stack);
                    tag.m_128405_("Stars", 0);
                    HigherWeaponItem.save(stack, tag);
                    STARFALLS.add(new Starfall(p, p.m_284548_(), target.m_20182_(),
                            p.m_284548_().m_46467_(), attack));
                    HigherWeaponPayloads.send(p, target.m_20182_(), true);
                } else {
                    if (!SevenStarPattern.requireCharges(p, stack, 3)) return;
                    if (!spend(p, stack, item, attack, 80, 80)) return;
                    tag = HigherWeaponItem.data(stack);
                    // stars was read before the cost was paid, so it is the count that
                    // requireCharges just checked, and the result is at least 0.
                    tag.m_128405_("Stars", stars - 3);
                    HigherWeaponItem.save(stack, tag);
                    launch(p, attack, 20, 150, 16, ParticleTypes.f_123810_, .45, WaveKind.STAR);
                }
            }
        }
        if (spec == HigherWeaponSpec.SEVEN_STAR_SWORD) {
            SevenStarPattern.showCharges(p, stack);
        }
        HigherWeaponPayloads.animate(p, spec, charged);
        p.m_21011_(InteractionHand.MAIN_HAND, true);
        if (item instanceof HigherWeaponGeoItem geo) {
            geo.triggerAnim(p, GeoItem.getOrAssignId(stack, p.m_284548_()), "main", "attack");
        }
    }

    /**
     * Injected qi is consumed only when the item accepts the qi and cooldown cost, so a failed
     * cast keeps it.
     */
    private static boolean spend(
            ServerPlayer player,
            ItemStack stack,
            HigherWeaponItem item,
            WeaponSkillAttack attack,
            int qi,
            int cooldown
    ) {
        if (!item.spend(player, stack, qi, cooldown)) {
            return false;
        }
        attack.consumeInjectedQi();
        return true;
    }

    private static void startSilkBinding(
            ServerPlayer owner,
            ItemStack stack,
            LivingEntity target,
            WeaponSkillAttack attack
    ) {
        // Iterates over a copy because clearControl removes entries from SILK_BINDS.
        for (SilkBind previous : new ArrayList<>(SILK_BINDS.values())) {
            if (previous.owner == owner || previous.target == target) {
                clearControl(previous.target);
            }
        }
        // If the target resists the bind, nothing is spawned or stored and the owner's pose is not
        // changed.
        if (!control(owner, target, 30, true, false)) {
            return;
        }
        FuchenBindingPlumeEntity plume =
                FuchenBindingPlumeEntity.create(owner.m_284548_(), owner, target, 31);
        if (plume != null) {
            owner.m_284548_().m_7967_(plume);
        }
        long now = owner.m_9236_().m_46467_();
        SILK_BINDS.put(
                target,
                new SilkBind(owner, target, stack, plume, attack, now, now + 30L)
        );
        // The target's entity id and the end tick are also written to the stack, and
        // finishSilkBinding removes them when the bind ends.
        CompoundTag tag = HigherWeaponItem.data(stack);
        tag.m_128405_("SilkBindingTarget", target.m_19879_());
        tag.m_128356_("SilkBindingUntil", now + 30L);
        HigherWeaponItem.save(stack, tag);
        bindingPose(owner, true);
    }

    /**
     * Undoes everything startSilkBinding created: plume, stack tags and the owner's pose.
     */
    private static void finishSilkBinding(SilkBind silk) {
        if (silk.plume != null) {
            silk.plume.m_146870_();
        }
        CompoundTag tag = HigherWeaponItem.data(silk.stack);
        tag.m_128473_("SilkBindingTarget");
        tag.m_128473_("SilkBindingUntil");
        HigherWeaponItem.save(silk.stack, tag);
        bindingPose(silk.owner, false);
    }

    private static void bindingPose(ServerPlayer player, boolean active) {
        // -5 and -6 are sent in the combo-animation field to switch the owner's binding pose on
        // and off for the owner and for players tracking the owner.
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                player,
                new CombatPayloads.ClientboundSwordComboAnimationPayload(
                        player.m_20148_(),
                        active ? -5 : -6
                )
        );
    }

    /**
     * Each bind is checked every tick and ended as soon as any condition fails: owner alive,
     * target still an enemy in the same level within 10 blocks (squared 100) and in sight, the
     * same stack in the main hand, time left, no thought-control protection, and a control entry
     * that still exists.
     */
    private static void tickSilkBindings() {
        for (SilkBind silk : new ArrayList<>(SILK_BINDS.values())) {
            long now = silk.owner.m_9236_().m_46467_();
            boolean valid = silk.owner.m_6084_()
                    && !silk.owner.m_213877_()
                    && enemy(silk.owner, silk.target)
                    && !silk.target.m_213877_()
                    && silk.target.m_9236_() == silk.owner.m_9236_()
                    && silk.owner.m_21205_() == silk.stack
                    && now < silk.until
                    && silk.owner.m_20280_(silk.target) <= 100.0D
                    && visible(silk.owner, silk.target)
                    && !ThoughtControlGuard.hasProtection(silk.target)
                    && CONTROLS.containsKey(silk.target);
            if (!valid) {
                clearControl(silk.target);
                continue;
            }
            // The single pulse lands exactly 20 ticks after the bind starts; bindingPulseTarget
            // marks the hit so incoming does not treat it as outside damage and break the bind.
            if (now - silk.started == 20L) {
                LivingEntity previous = bindingPulseTarget;
                bindingPulseTarget = silk.target;
                try {
                    damage(silk.owner, silk.target, silk.attack, 20.0f);
                } finally {
                    bindingPulseTarget = previous;
                }
            }
        }
    }

    private static void ring(ServerPlayer p, double radius, ParticleOptions particle) {
        // 24 points spaced π/12 apart (15 degrees) at chest height; each ray stops at the first
        // block, so particles mark walls closer than radius.
        for (int i = 0; i < 24; i++) {
            double a = i * Math.PI / 12;
            Vec3 end = p.m_20182_().m_82520_(Math.cos(a) * radius, .9, Math.sin(a) * radius);
            BlockHitResult hit = p.m_9236_().m_45547_(new ClipContext(p.m_20182_().m_82520_(0, .9, 0), end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
            Vec3 at = hit.m_82450_();
            p.m_284548_().m_8767_(particle, at.f_82479_, at.f_82480_, at.f_82481_, 1, 0, 0, 0, 0);
        }
    }

    private static void launch(ServerPlayer p, WeaponSkillAttack attack, double range, float percent,
                               int pierces, ParticleOptions particle, double width, WaveKind kind) {
        if (WAVES.size() < 256) WAVES.add(new Wave(p, attack, range, percent, pierces, particle, width, kind));
    }

    /**
     * Runs at highest priority so the Strike exists before this tick's damage events read it.
     * charged means a swing above 90 % attack strength; critical follows the falling, airborne,
     * not-in-water, not-sprinting pattern.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer p && p.m_21205_().m_41720_() instanceof HigherWeaponItem)
            STRIKES.put(p, new Strike(p.m_9236_().m_46467_(), p.m_36403_(.5f) > .9f,
                    p.f_19789_ > 0 && !p.m_20096_() && !p.m_20069_() && !p.m_20142_(), p.m_20142_()));
    }

    @SubscribeEvent
    public static void incoming(LivingIncomingDamageEvent event) {
        // Any damage to a bound target, other than the silk pulse dealt as the current weapon
        // skill, frees it; slows and hooks are not ended by damage.
        if (bindingPulseTarget != event.getEntity()
                || !WeaponSkillAttack.isCurrentSource(event.getSource())) {
            if (CONTROLS.containsKey(event.getEntity())
                    && CONTROLS.get(event.getEntity()).bind) {
                clearControl(event.getEntity());
            }
        }
        // Only direct melee from the player holding a higher weapon gets bonuses, and only when a
        // Strike from this same tick exists.
        if (skillDamage || !(event.getSource().m_7639_() instanceof ServerPlayer p)
                || event.getSource().m_7640_() != p
                || !(p.m_21205_().m_41720_() instanceof HigherWeaponItem item)) return;
        Strike strike = STRIKES.get(p);
        if (strike == null || strike.tick != p.m_9236_().m_46467_()) return;
        float amount = event.getAmount();
        LivingEntity target = event.getEntity();
        switch (item.spec) {
            case BLACK_IRON_GREATSWORD -> {
                if (strike.sprinting) {
                    amount += 4;
                    p.m_36399_(.6f);
                }
            }
            case SPIRIT_SILK_WHIP -> {
                // From 3 blocks away (squared distance 9) the whip hits for about 27 % more.
                if (p.m_20280_(target) >= 9) amount *= 1.2727273f;
            }
            case FLAME_PATTERN_DAO -> {
                if (target.m_6060_()) amount += 3;
                if (strike.charged) GameApi.igniteForSeconds(target, 3.0f);
            }
            // Adds 1 % per armor point, capped at 20 %; armor 15 gives ×1.15 and armor 25 gives
            // ×1.2.
            case EARTHBREAKER_HAMMER -> amount *= 1 + Math.min(.2f, target.m_21230_() * .01f);
            // Each stored star adds 2 %, so a full seven gives ×1.14.
            case SEVEN_STAR_SWORD -> amount *= 1 + .02f * SevenStarPattern.charges(p.m_21205_());
            default -> {
            }
        }
        event.setAmount(amount);
    }

    @SubscribeEvent
    public static void damaged(LivingDamageEvent.Post event) {
        if (skillDamage || event.getNewDamage() <= 0
                || !(event.getSource().m_7639_() instanceof ServerPlayer p)
                || event.getSource().m_7640_() != p
                || !(p.m_21205_().m_41720_() instanceof HigherWeaponItem item)) return;
        // The Strike is removed here, so each swing triggers its follow-up effects at most once.
        Strike strike = STRIKES.remove(p);
        if (strike == null || strike.tick != p.m_9236_().m_46467_()) return;
        ItemStack stack = p.m_21205_();
        CompoundTag tag = HigherWeaponItem.data(stack);
        LivingEntity target = event.getEntity();
        long now = p.m_9236_().m_46467_();
        switch (item.spec) {
            case BLACK_IRON_JIAN -> {
                // A hit within 80 ticks of FlowStart adds to the count, otherwise it restarts at
                // 1. For hits at ticks 100, 130 and 170, the count goes 1, 2, 3; the third hit
                // resets the count and grants 60 ticks of +15 % move and +10 % attack speed.
                int hits = now - tag.m_128454_("FlowStart") <= 80 ? tag.m_128451_("FlowHits") + 1 : 1;
                if (hits == 1) tag.m_128356_("FlowStart", now);
                tag.m_128405_("FlowHits", hits >= 3 ? 0 : hits);
                if (hits >= 3) BUFFS.put(p, new TimedBuff(now + 60, .15, .1));
            }
            case MOON_CRESCENT_HALBERD -> {
                // A charged halberd hit splashes 70 % of the weapon's base damage onto up to three
                // other enemies within 2 blocks of the target.
                if (strike.charged) nearby(p, target.m_20182_(), 2).stream().filter(e -> e != target).limit(3)
                        .forEach(e -> damage(p, e, item.spec.damage * .7f));
            }
            case SOUL_HOOK -> {
                if (strike.critical) control(p, target, 80, false, true);
            }
            case WIND_FEATHER_FAN -> {
                if (strike.charged) nearby(p, target.m_20182_(), 1.5).stream().filter(e -> e != target).limit(2)
                        .forEach(e -> damage(p, e, 5.5f));
            }
            case THUNDERWOOD_SWORD -> {
                // Five hits store charges; the sixth releases them, resetting the target's
                // invulnerability so the 12-point bonus lands on the same tick, and chains to up
                // to two enemies within 4 blocks.
                int charges = tag.m_128451_("ThunderCharges");
                if (charges >= 5) {
                    tag.m_128405_("ThunderCharges", 0);
                    target.f_19802_ = 0;
                    damage(p, target, 12);
                    nearby(p, target.m_20182_(), 4).stream().filter(e -> e != target).limit(2).forEach(e -> {
                        damage(p, e, 12);
                        line(p.m_284548_(), target.m_20191_().m_82399_(), e.m_20191_().m_82399_(),
                                ParticleTypes.f_175830_, 10);
                    });
                } else tag.m_128405_("ThunderCharges", charges + 1);
            }
            case SEVEN_STAR_SWORD -> {
                int before = SevenStarPattern.charges(stack);
                tag.m_128405_("Stars", Math.min(7, before + 1));
                // before == 6 means this hit filled the seventh star, so the sound and burst play
                // once, when the pattern completes.
                if (before == 6) {
                    p.m_284548_().m_5594_(null, p.m_20183_(), SoundEvents.f_144243_,
                            SoundSource.PLAYERS, .45f, 1.4f);
                    p.m_284548_().m_8767_(ParticleTypes.f_123810_, p.m_20185_(),
                            p.m_20186_() + 1.2, p.m_20189_(), 7, .3, .3, .3, .01);
                }
            }
            default -> {
            }
        }
        // Saved after the switch because several branches only change the tag in memory.
        HigherWeaponItem.save(stack, tag);
        if (item.spec == HigherWeaponSpec.SEVEN_STAR_SWORD) {
            SevenStarPattern.showCharges(p, stack);
            p.m_284548_().m_8767_(ParticleTypes.f_123810_, target.m_20185_(),
                    target.m_20186_() + target.m_20206_() * .6, target.m_20189_(),
                    2, .15, .15, .15, .01);
        }
        if (item instanceof HigherWeaponGeoItem geo)
            geo.triggerAnim(p, GeoItem.getOrAssignId(stack, p.m_284548_()), "main", "attack");
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        for (ServerPlayer p : event.getServer().m_6846_().m_11314_()) {
            TimedBuff buff = BUFFS.get(p);
            long now = p.m_9236_().m_46467_();
            if (buff != null && buff.until <= now) {
                BUFFS.remove(p);
                buff = null;
            }
            // Seven stars held in the main hand give +1 % movement speed per star; any other item
            // sets it to 0, which removes the modifier.
            double stars = p.m_21205_().m_41720_() instanceof HigherWeaponItem weapon
                    && weapon.spec == HigherWeaponSpec.SEVEN_STAR_SWORD
                    ? SevenStarPattern.charges(p.m_21205_()) * .01 : 0;
            modifier(p, Attributes.f_22279_, "flowing_blade", buff == null ? 0 : buff.speed);
            modifier(p, Attributes.f_22283_, "flowing_blade", buff == null ? 0 : buff.attackSpeed);
            modifier(p, Attributes.f_22279_, "seven_stars", stars);
        }
        Iterator<Map.Entry<LivingEntity, Control>> controls = CONTROLS.entrySet().iterator();
        while (controls.hasNext()) {
            Map.Entry<LivingEntity, Control> entry = controls.next();
            LivingEntity e = entry.getKey();
            Control c = entry.getValue();
            // Controls end on death, at their end tick, or when a bound target gains
            // thought-control protection; the modifier is removed before the entry is dropped.
            if (!e.m_6084_() || e.m_9236_().m_46467_() >= c.until || c.bind
                    && ThoughtControlGuard.hasProtection(e)) {
                modifier(e, Attributes.f_22279_, "higher_weapon_control", 0);
                controls.remove();
                continue;
            }
            if (c.bind) {
                // Binds cancel horizontal velocity every tick. Players are also snapped back to
                // the anchor once they drift more than 0.1 blocks horizontally (squared 0.01),
                // because their movement comes from the client.
                e.m_20334_(0, e.m_20184_().f_82480_, 0);
                if (e instanceof Mob m) m.m_21573_().m_26573_();
                if (e instanceof ServerPlayer && e.m_20182_().m_82546_(c.anchor).m_165925_() > .01)
                    e.m_6021_(c.anchor.f_82479_, e.m_20186_(), c.anchor.f_82481_);
            }
            if (c.hooked) {
                Vec3 v = e.m_20184_();
                double h = v.m_165924_();
                // A hooked target's horizontal speed is scaled down to 0.35 while keeping its
                // direction.
                if (h > .35) e.m_20334_(v.f_82479_ * .35 / h, v.f_82480_, v.f_82481_ * .35 / h);
            }
            if (e.m_9236_() instanceof ServerLevel level && e.f_19797_ % 5 == 0)
                level.m_8767_(c.hooked ? ParticleTypes.f_123746_ : ParticleTypes.f_123810_, e.m_20185_(),
                        e.m_20186_() + .8, e.m_20189_(), 2, .3, .3, .3, .01);
        }
        tickSilkBindings();
        Iterator<Wave> waves = WAVES.iterator();
        while (waves.hasNext()) {
            Wave w = waves.next();
            if (!w.owner.m_6084_() || w.owner.m_9236_() != w.level) {
                waves.remove();
                continue;
            }
            // Each tick a wave moves at most 1.5 blocks but remaining drops by only 1. A range of
            // 12 runs 12 ticks and covers 11 × 1.5 + 1 = 17.5 blocks unless it hits a block first.
            Vec3 end = w.position.m_82549_(w.direction.m_82490_(Math.min(1.5, w.remaining)));
            BlockHitResult block = w.level.m_45547_(new ClipContext(w.position, end, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, w.owner));
            end = block.m_82450_();
            Vec3 endPoint = end;
            // The hit set keeps a wave from damaging the same entity on later steps.
            List<LivingEntity> targets = w.level.m_6443_(LivingEntity.class, new AABB(w.position, end).m_82400_(w.width),
                    ex -> enemy(w.owner, ex) && !w.hit.contains(ex.m_20148_())
                            && ex.m_20191_().m_82400_(w.width).m_82371_(w.position, endPoint).isPresent());
            // Sort by distance to ensure closer entities are hit first
            targets.sort(Comparator.comparingDouble(ex -> ex.m_20238_(w.position)));
            for (LivingEntity e : targets) {
                if (w.pierces <= 0) break;
                w.hit.add(e.m_20148_());
                // A pierce is used up even when the damage is blocked, so a forcefield or failed
                // hit still stops the wave from reaching farther targets.
                w.pierces--;
                if (!damage(w.owner, e, w.attack, w.percent)) continue;
                if (w.kind == WaveKind.HOOK) {
                    // Bosses get a 40-tick slow, large entities (taller than 2.5 or wider than
                    // 1.5) pull the owner toward them, and all others are yanked toward the owner.
                    if (boss(e)) {
                        control(w.owner, e, 40, false, false);
                    } else if (e.m_20206_() > 2.5 || e.m_20205_() > 1.5) {
                        // Pull the player toward the large entity
                        Vec3 v = e.m_20182_().m_82546_(w.owner.m_20182_()).m_82541_().m_82490_(1.2);
                        w.owner.m_20256_(v);
                        w.owner.f_19864_ = true;
                    } else {
                        e.m_20256_(w.owner.m_20182_().m_82546_(e.m_20182_()).m_82541_().m_82490_(1.4)
                                .m_82520_(0, .15, 0));
                        e.f_19864_ = true;
                    }
                }
                if (w.kind == WaveKind.FLAME || w.kind == WaveKind.FLAME_CHARGED)
                    GameApi.igniteForSeconds(e, 3.0f);
            }
            // Looks up the visual by the wave kind's name, so each WaveKind needs a Visual
            // constant with the same name.
            HigherWeaponPayloads.send(w.owner, HigherWeaponPayloads.Visual.valueOf(w.kind.name()),
                    w.position, end, w.width);
            if (w.kind == WaveKind.FLAME_CHARGED
                    && BlockBreakingSettings.enabled(w.owner, BlockBreakingSettings.Category.WEAPONS)) {
                // Starts one block below the wave's end and moves down up to three more blocks
                // past air to find ground; fire is placed only above it and only where building
                // rules, sect and ruin protections allow.
                BlockPos ground = BlockPos.m_274446_(end).m_7495_();
                int i = 0;
                while (i++ < 3 && w.level.m_8055_(ground).m_60795_()) ground = ground.m_7495_();
                BlockPos fire = ground.m_7494_();
                if (w.level.m_8055_(fire).m_60795_()
                        && w.level.m_8055_(ground).m_60804_(w.level, ground)
                        && w.level.m_7966_(w.owner, fire)
                        && w.owner.m_36204_(fire, Direction.UP, w.owner.m_21205_())
                        && !SmallSectProtection.isLocked(w.level, fire)
                        && !DeadRuinProtection.isLocked(w.level, fire)) {
                    w.level.m_7731_(fire, Blocks.f_50083_.m_49966_(), 3);
                    // Each placed fire is recorded with a lifetime of 30 ticks so the cleanup
                    // below can remove it.
                    FIRES.computeIfAbsent(w.level, ignored -> new HashMap<>())
                            .put(fire.m_7949_(),
                                    new PlacedFire(w.owner, w.level.m_46467_() + 30L));
                }
            }
            w.remaining -= 1;
            w.position = end;
            // A wave ends when its range runs out, its pierces are spent, or it reached a block
            // this tick.
            if (w.remaining <= 0 || w.pierces <= 0 || block.m_6662_() == HitResult.Type.BLOCK) waves.remove();
        }
        Iterator<Starfall> falls = STARFALLS.iterator();
        while (falls.hasNext()) {
            Starfall f = falls.next();
            if (!f.owner.m_6084_() || f.owner.m_213877_() || f.owner.m_9236_() != f.level) {
                falls.remove();
                continue;
            }
            long age = f.owner.m_9236_().m_46467_() - f.start;
            // Stars strike at ages 10, 16, …, 46, giving indices 0 to 6 for the seven points; each
            // deals 73.3 % within 2 blocks.
            if (age >= 10 && age < 52 && (age - 10) % 6 == 0) {
                int index = (int) (age - 10) / 6;
                Vec3 a = SevenStarPattern.point(f.center, index);
                f.level.m_8767_(ParticleTypes.f_123810_, a.f_82479_, a.f_82480_ + .15, a.f_82481_,
                        5, .12, .15, .12, .025);
                f.level.m_6263_(null, a.f_82479_, a.f_82480_, a.f_82481_, SoundEvents.f_144245_,
                        SoundSource.PLAYERS, .35f, 1 + index * .08f);
                for (LivingEntity e : nearby(f.owner, a, 2)) {
                    // Invulnerability is reset before each star so every hit lands, even after an
                    // earlier star on the same entity.
                    e.f_19802_ = 0;
                    damage(f.owner, e, f.attack, 73.333333f);
                }
            }
            // At age 52 the finale deals 183.3 % within 5 blocks of the centre and ends the
            // starfall.
            if (age >= 52) {
                for (LivingEntity e : nearby(f.owner, f.center, 5)) {
                    e.f_19802_ = 0;
                    damage(f.owner, e, f.attack, 183.333333f);
                }
                f.owner.m_284548_().m_8767_(ParticleTypes.f_123813_,
                        f.center.f_82479_, f.center.f_82480_ + 1,
                        f.center.f_82481_, 1, 0, 0, 0, 0);
                falls.remove();
            }
        }
        for (Map.Entry<ServerLevel, Map<BlockPos, PlacedFire>> entry : FIRES.entrySet())
            entry.getValue().entrySet().removeIf(fx -> {
                // Fires are kept until their expiry tick, and removed early if the owner's weapon
                // block-breaking setting turns off.
                if (entry.getKey().m_46467_() < fx.getValue().expires()
                        && BlockBreakingSettings.enabled(fx.getValue().owner(),
                        BlockBreakingSettings.Category.WEAPONS))
                    return false;
                // The block is set to air only if it is still fire, so whatever replaced it is
                // left alone.
                if (entry.getKey().m_8055_(fx.getKey()).m_60713_(Blocks.f_50083_))
                    entry.getKey().m_7731_(fx.getKey(), Blocks.f_50016_.m_49966_(), 3);
                return true;
            });
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // Runs while the server is stopping so each bind's plume is discarded and its stack tags
        // are removed.
        for (SilkBind silk : new ArrayList<>(SILK_BINDS.values())) {
            clearControl(silk.target);
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        // Drops all remaining references after the server has stopped.
        STRIKES.clear();
        CONTROLS.clear();
        BUFFS.clear();
        WAVES.clear();
        STARFALLS.clear();
        FIRES.clear();
        SILK_BINDS.clear();
    }

    @SubscribeEvent
    public static void knockback(LivingKnockBackEvent event) {
        // Sprinting greatsword melee throws targets 30 % farther; skill hits are excluded through
        // skillDamage.
        if (!skillDamage && event.getEntity().m_21188_() instanceof ServerPlayer player
                && player.m_20142_()
                && player.m_21205_().m_150930_(ModItems.BLACK_IRON_GREATSWORD.get()))
            event.setStrength(event.getStrength() * 1.3f);
    }

    private enum WaveKind {WIND, HOOK, FLAME, FLAME_CHARGED, STAR}

    /**
     * The swing's game tick plus its charged, critical and sprinting flags, read by the damage
     * hooks of that same tick.
     */
    private record Strike(long tick, boolean charged, boolean critical, boolean sprinting) {
    }

    /**
     * anchor is the target's position when the control started, used to pull bound players back.
     */
    private record Control(long until, boolean bind, boolean hooked, Vec3 anchor) {
    }

    private record TimedBuff(long until, double speed, double attackSpeed) {
    }

    /**
     * owner is checked against the block-breaking setting each tick; expires is a game-time tick
     * of the fire's level.
     */
    private record PlacedFire(ServerPlayer owner, long expires) {
    }

    /**
     * started and until are game ticks; until is 30 ticks after started.
     */
    private record SilkBind(
            ServerPlayer owner,
            LivingEntity target,
            ItemStack stack,
            FuchenBindingPlumeEntity plume,
            WeaponSkillAttack attack,
            long started,
            long until
    ) {
    }

    /**
     * A straight projectile whose direction and level are fixed at launch while position,
     * remaining range and pierces change each tick.
     */
    private static final class Wave {
        final ServerPlayer owner;
        final ServerLevel level;
        final Vec3 direction;
        final float percent;
        final WeaponSkillAttack attack;
        final ParticleOptions particle;
        final double width;
        final WaveKind kind;
        final Set<UUID> hit = new HashSet<>();
        Vec3 position;
        double remaining;
        int pierces;

        Wave(ServerPlayer p, WeaponSkillAttack attack, double range, float percent, int pierces,
             ParticleOptions particle, double width, WaveKind kind) {
            this.owner = p;
            this.level = p.m_284548_();
            // Starts 0.2 blocks below eye height.
            this.position = p.m_146892_().m_82520_(0, -.2, 0);
            this.direction = p.m_20154_();
            this.remaining = range;
            this.attack = attack;
            this.percent = percent;
            this.pierces = pierces;
            this.particle = particle;
            this.width = width;
            this.kind = kind;
        }
    }

    /**
     * start is the cast's game tick, which sets the timing of the seven stars and the finale.
     */
    private record Starfall(ServerPlayer owner, ServerLevel level, Vec3 center, long start,
                            WeaponSkillAttack attack) {
    }
}
