/*
 * Sword item that adds two server-side skills on top of ordinary melee: a five-pulse area spin
 * started by startHeavyAttack, and a three-hit hold on one target started from the interaction
 * overrides. Both skills keep per-entity state in static maps keyed by entity UUID. That state
 * only advances when tick is called for an entity, and clear drops the entity's entries. Binding
 * is mirrored onto the stack as a boolean custom-data flag, which the GeckoLib controller reads to
 * choose between an idle loop and a held wrap pose. One-shot animations are fired from the server
 * through triggerAnim on the controller named main.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.entity.FuchenBindingPlumeEntity;
import com.example.immortal_cultivation_mod.entity.ModelBonePartEntity;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.entity.NpcSpellcasting;
import com.example.immortal_cultivation_mod.forgecompat.AttributeItemProperties;
import com.example.immortal_cultivation_mod.forgecompat.AttributeSwordItem;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.network.CombatPayloads;
import com.example.immortal_cultivation_mod.particle.MethodQiParticleEffects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class FuchenItem extends AttributeSwordItem implements GeoItem {
    /**
     * Key of the boolean flag in the stack's custom data marking a stack that holds a binding;
     * isBinding reads it and setBinding writes it.
     */
    private static final String BINDING_TAG = "ImmortalCultivationFuchenBinding";
    /**
     * Pulses are four ticks apart, and each pulse passes 150/7 ≈ 21.43 to WeaponSkillAttack.damage
     * for every target it reaches.
     */
    private static final int SPIN_COUNT = 5;
    private static final int SPIN_INTERVAL_TICKS = 4;
    private static final float SPIN_DAMAGE_PERCENT = 150f / 7f;
    private static final double SPIN_RADIUS = 3.0;
    /**
     * A binding lasts 60 ticks and lands three hits of 120/7 ≈ 17.14 each through
     * WeaponSkillAttack.damage, one per 20 ticks; the 5.0 reach bounds both the ray in
     * findBindTarget and the distanceToBounds check.
     */
    private static final int BIND_DURATION_TICKS = 60;
    private static final int BIND_COOLDOWN_TICKS = 200;
    private static final float BIND_DAMAGE_PERCENT_PER_SECOND = 120f / 7f;
    private static final double BIND_REACH = 5.0;

    private static final RawAnimation IDLE_ANIMATION = RawAnimation.begin()
            .thenLoop("animation.fuchen.idle");
    private static final RawAnimation ATTACK_ANIMATION_A = RawAnimation.begin()
            .thenPlay("animation.fuchen.attack");
    /**
     * The B variants play the same animation with a zero-length wait appended, so alternating
     * trigger names map to distinct RawAnimation objects.
     */
    private static final RawAnimation ATTACK_ANIMATION_B = RawAnimation.begin()
            .thenPlay("animation.fuchen.attack").thenWait(0);
    private static final RawAnimation SPIN_ANIMATION_A = RawAnimation.begin()
            .thenPlay("animation.fuchen.spin");
    private static final RawAnimation SPIN_ANIMATION_B = RawAnimation.begin()
            .thenPlay("animation.fuchen.spin").thenWait(0);
    private static final RawAnimation WRAP_ANIMATION_A = RawAnimation.begin()
            .thenPlayAndHold("animation.fuchen.wrap");
    private static final RawAnimation WRAP_ANIMATION_B = RawAnimation.begin()
            .thenPlayAndHold("animation.fuchen.wrap");
    /**
     * Unlike the wrap variants, this hold is not triggered; the controller predicate picks it
     * whenever the stack carries the binding flag.
     */
    private static final RawAnimation BINDING_STATE_ANIMATION = RawAnimation.begin()
            .thenPlayAndHold("animation.fuchen.wrap");
    private static final RawAnimation RELEASE_ANIMATION = RawAnimation.begin()
            .thenPlay("animation.fuchen.release");
    /**
     * Holds one spin per attacker UUID, so a new heavy attack replaces an unfinished one.
     */
    private static final Map<UUID, SpinState> SPIN_ATTACKS = new HashMap<>();
    /**
     * Keyed by the bound target's UUID, so a target holds at most one binding; owner lookups must
     * scan every value through BindState.ownerId.
     */
    private static final Map<UUID, BindState> BOUND_TARGETS = new HashMap<>();
    /**
     * Per-player alternation flags; an absent entry becomes true on the first merge, and clear
     * removes all three.
     */
    private static final Map<UUID, Boolean> ATTACK_TRIGGER_TOGGLES = new HashMap<>();
    private static final Map<UUID, Boolean> SPIN_TRIGGER_TOGGLES = new HashMap<>();
    private static final Map<UUID, Boolean> WRAP_TRIGGER_TOGGLES = new HashMap<>();

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public FuchenItem(Item.Properties properties) {
        super(Tiers.IRON, AttributeItemProperties.withAttributes(
                properties.m_41487_(1).m_41503_(Tiers.IRON.m_6609_()),
                AttributeItemProperties.sword(Tiers.IRON, 4.0F, -2.4F)));
        // Registering as a synced animatable lets the server-side triggerAnim calls in
        // triggerItemAnimation reach clients.
        GeoItem.registerSyncedAnimatable(this);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (hand != InteractionHand.MAIN_HAND) return InteractionResultHolder.m_19098_(stack);
        if (player.m_36335_().m_41519_(this)) return InteractionResultHolder.m_19100_(stack);

        LivingEntity target = findBindTarget(player);
        if (target == null) return InteractionResultHolder.m_19098_(stack);
        InteractionResult result = m_6880_(stack, player, target, hand);
        return result.m_19077_()
                ? InteractionResultHolder.m_19092_(stack, level.f_46443_)
                : InteractionResultHolder.m_19098_(stack);
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND || target == player || player.m_7307_(target)
                || distanceToBounds(player, target) > BIND_REACH) return InteractionResult.PASS;
        if (player.m_36335_().m_41519_(this)) return InteractionResult.FAIL;
        if (player.m_9236_().f_46443_) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.CONSUME;
        // Only a target with strictly lower physicalStrength can be bound. A player at 10 against
        // a target at 10 gets CONSUME with no effect, no qi spent and no cooldown.
        if (physicalStrength(target) >= physicalStrength(player)) return InteractionResult.CONSUME;

        WeaponSkillAttack skillAttack = WeaponSkillAttack.capture(stack);
        // When interceptAttackPath reports true for the path from the player's eye to the target's
        // box centre, with a force of at least 1.0, the attempt still spends qi, swings and starts
        // the cooldown, but no binding is made.
        if (ForcefieldCenterBehavior.interceptAttackPath(serverPlayer, serverPlayer.m_146892_(),
                target.m_20191_().m_82399_(),
                (float) Math.max(1.0, serverPlayer.m_21133_(Attributes.f_22281_)))) {
            skillAttack.consumeInjectedQi();
            serverPlayer.m_21011_(hand, true);
            serverPlayer.m_36335_().m_41524_(this, BIND_COOLDOWN_TICKS);
            return InteractionResult.CONSUME;
        }
        skillAttack.consumeInjectedQi();
        long now = serverPlayer.m_284548_().m_46467_();

        // Ending the player's earlier bindings first keeps at most one binding per owner. A target
        // already held by another owner is then released, so the put below does not overwrite a
        // live state and leave its plume behind.
        finishBindingsOwnedBy(serverPlayer, true);
        BindState previous = BOUND_TARGETS.get(target.m_20148_());
        if (previous != null) finishBinding(target, previous);

        // The effect and the plume are both sized from BIND_DURATION_TICKS, with the plume given
        // five extra ticks (65); finishBinding discards it explicitly, and plumeId stays null when
        // create returns null.
        target.m_7292_(new MobEffectInstance(ModEffects.DINGSHEN.get(), BIND_DURATION_TICKS, 0, false, true, true));
        FuchenBindingPlumeEntity plume = FuchenBindingPlumeEntity.create(
                serverPlayer.m_284548_(), serverPlayer, target, BIND_DURATION_TICKS + 5);
        UUID plumeId = null;
        if (plume != null) {
            serverPlayer.m_284548_().m_7967_(plume);
            plumeId = plume.m_20148_();
        }

        // This id ties the stack to the stored state; m_6883_ and hasActiveBinding compare it to
        // decide whether the stack's flag is still backed by a binding.
        long animatableId = GeoItem.getOrAssignId(stack, serverPlayer.m_284548_());
        setBinding(stack, true);
        // First damage tick one second after binding, three hits in total
        BOUND_TARGETS.put(target.m_20148_(), new BindState(serverPlayer.m_20148_(), plumeId, animatableId, stack,
                now + 20L, now + BIND_DURATION_TICKS,
                3, skillAttack));

        // merge alternates per player: the first binding stores true and plays wrap_a, the next
        // plays wrap_b, and so on.
        boolean wrapAnimation = WRAP_TRIGGER_TOGGLES.merge(serverPlayer.m_20148_(), true, (oldValue, newValue) -> !oldValue);
        triggerItemAnimation(serverPlayer, animatableId, wrapAnimation ? "wrap_a" : "wrap_b");
        broadcastBindingPose(serverPlayer, true);
        serverPlayer.m_21011_(hand, true);
        serverPlayer.m_36335_().m_41524_(this, BIND_COOLDOWN_TICKS);
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        super.m_6883_(stack, level, entity, slotId, isSelected);
        if (!(level instanceof ServerLevel serverLevel) || !(entity instanceof ServerPlayer player)) return;
        long animatableId = GeoItem.getOrAssignId(stack, serverLevel);
        if (isBinding(stack) && !hasActiveBinding(player.m_20148_(), animatableId)) setBinding(stack, false);
    }

    public static void playNormalAttackAnimation(ServerPlayer player) {
        // The first call for a player stores true and plays attack_b, then attack_a, alternating;
        // nothing plays unless the main-hand stack is this item.
        boolean attackA = ATTACK_TRIGGER_TOGGLES.merge(player.m_20148_(), true, (oldValue, newValue) -> !oldValue);
        triggerItemAnimation(player, attackA ? "attack_b" : "attack_a");
    }

    /**
     * Works for any living entity holding this item in the main hand, but only on a ServerLevel.
     * Qi is spent at once, and the captured attack is reused for all five pulses. Because
     * nextPulseTick starts at now, the first pulse fires on the next tick call.
     */
    public static boolean startHeavyAttack(LivingEntity living) {
        if (!(living.m_9236_() instanceof ServerLevel level) || !(living.m_21205_().m_41720_() instanceof FuchenItem)) {
            return false;
        }
        long now = level.m_46467_();
        ItemStack weapon = living.m_21205_();
        WeaponSkillAttack skillAttack = WeaponSkillAttack.capture(weapon);
        skillAttack.consumeInjectedQi();
        SPIN_ATTACKS.put(living.m_20148_(), new SpinState(now, 0, weapon, skillAttack));
        if (living instanceof ServerPlayer player) {
            boolean attackA = SPIN_TRIGGER_TOGGLES.merge(player.m_20148_(), true, (oldValue, newValue) -> !oldValue);
            triggerItemAnimation(player, attackA ? "spin_b" : "spin_a");
        }
        return true;
    }

    /**
     * Pulses land at now, +4, +8, +12 and +16, so 17 ticks cover the whole spin when tick runs
     * every tick.
     */
    public static int heavyAttackDurationTicks() {
        return 17;
    }

    /**
     * The same entity is checked both as a bound target and as a spinning attacker; the method
     * returns at once when f_46443_ is set.
     */
    public static void tick(LivingEntity living) {
        if (living.m_9236_().f_46443_) return;
        tickBoundTarget(living);
        tickSpinAttack(living);
    }

    /**
     * Ends bindings this entity owns as a player, without the release animation. Bindings in which
     * it is the target stay until tickBoundTarget finishes them.
     */
    public static void clear(LivingEntity living) {
        SPIN_ATTACKS.remove(living.m_20148_());
        if (living instanceof ServerPlayer player) finishBindingsOwnedBy(player, false);
        ATTACK_TRIGGER_TOGGLES.remove(living.m_20148_());
        SPIN_TRIGGER_TOGGLES.remove(living.m_20148_());
        WRAP_TRIGGER_TOGGLES.remove(living.m_20148_());
    }

    private static void tickSpinAttack(LivingEntity living) {
        SpinState state = SPIN_ATTACKS.get(living.m_20148_());
        if (state == null) return;
        // The spin ends early if the attacker dies, swaps the main-hand stack (compared by
        // reference with the stack captured at the start) or stops holding this item.
        if (!living.m_6084_() || living.m_21205_() != state.weapon
                || !(living.m_21205_().m_41720_() instanceof FuchenItem)) {
            SPIN_ATTACKS.remove(living.m_20148_());
            return;
        }
        if (!(living.m_9236_() instanceof ServerLevel level)) {
            SPIN_ATTACKS.remove(living.m_20148_());
            return;
        }

        long now = level.m_46467_();
        // For a spin started at tick 100, pulses land at 100, 104, 108, 112 and 116. After the
        // fifth, completedSpins reaches SPIN_COUNT and the entry is removed instead of
        // rescheduled.
        if (now < state.nextPulseTick) return;
        strikeNearbyEnemies(living, state);
        emitSpinParticles(living);
        state.completedSpins++;
        if (state.completedSpins >= SPIN_COUNT) {
            SPIN_ATTACKS.remove(living.m_20148_());
        } else {
            state.nextPulseTick = now + SPIN_INTERVAL_TICKS;
        }
    }

    private static boolean strikeNearbyEnemies(LivingEntity living, SpinState state) {
        ServerLevel level = (ServerLevel) living.m_9236_();
        // The box grown by 3.0 is only a pre-filter. The squared distance between the two
        // mid-height centres, compared against 9.0, trims it to a sphere, and the attacker must
        // also pass m_142582_ toward the target.
        AABB area = living.m_20191_().m_82400_(SPIN_RADIUS);
        Vec3 center = living.m_20182_().m_82520_(0.0, living.m_20206_() * 0.5, 0.0);
        double radiusSquared = SPIN_RADIUS * SPIN_RADIUS;
        boolean hit = false;
        // Damage is computed once per pulse and shared by every target hit in that pulse.
        float spinDamage = state.attack.damage(SPIN_DAMAGE_PERCENT);
        DamageSource damageSource = living.m_269291_().m_269104_(living, living);

        for (LivingEntity target : level.m_6443_(LivingEntity.class, area, entity ->
                entity != living && entity.m_6084_() && !entity.m_5833_() && canSpinHit(living, entity))) {
            Vec3 targetCenter = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
            if (targetCenter.m_82557_(center) > radiusSquared || !living.m_142582_(target)) continue;
            target.f_19802_ = 0;
            boolean damaged = CombatStateManager.hurtAsHeavy(living, target, damageSource, spinDamage);
            hit |= damaged;
            // Only PathfinderMob attackers follow a damaging hit with
            // NpcSpellcasting.releaseLingbeng on that target.
            if (damaged && living instanceof PathfinderMob npc) {
                NpcSpellcasting.releaseLingbeng(npc, target);
            }
        }
        return hit;
    }

    /**
     * Mobs hit only entities that NpcProfile reports as combat enemies. Any other owner, players
     * included, hits every entity that is not a combat ally, so neutral entities are struck as
     * well.
     */
    private static boolean canSpinHit(LivingEntity owner, LivingEntity target) {
        if (owner instanceof Mob) {
            return NpcProfile.isCombatEnemy(owner, target);
        }
        return !NpcProfile.areCombatAllies(owner, target);
    }

    private static void emitSpinParticles(LivingEntity living) {
        ServerLevel level = (ServerLevel) living.m_9236_();
        List<SimpleParticleType> particleTypes = MethodQiParticleEffects.particlesForOwner(living, "");
        // 36 points are shared among the owner's particle types: three types give 12 points each,
        // while more than 36 types still give one point each.
        int pointsPerType = Math.max(1, 36 / particleTypes.size());
        Vec3 forward = living.m_20154_().m_82542_(1.0, 0.0, 1.0);
        // Looking straight up or down leaves almost no horizontal look component, so the facing
        // falls back to the body yaw.
        if (forward.m_82556_() < 1.0E-6) {
            forward = Vec3.m_82498_(0.0F, living.m_146908_()).m_82542_(1.0, 0.0, 1.0);
        }
        forward = forward.m_82541_();
        // side is forward rotated a quarter turn about the vertical axis: a forward of (1,0,0)
        // gives a side of (0,0,1).
        Vec3 side = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
        Vec3 center = living.m_20182_().m_82520_(0.0, living.m_20206_() * 0.58, 0.0).m_82549_(forward.m_82490_(1.55));
        // The ring stands in the vertical plane across the facing, 1.55 blocks ahead at 58% of
        // height, with radius 1.45. It turns 0.42 radians per game tick, so pulses four ticks
        // apart start 1.68 radians further round.
        double phase = level.m_46467_() * 0.42;
        double radius = 1.45;
        for (SimpleParticleType particleType : particleTypes) {
            for (int i = 0; i < pointsPerType; i++) {
                double angle = phase + Math.PI * 2.0 * i / pointsPerType;
                double right = Math.cos(angle);
                double up = Math.sin(angle);
                Vec3 local = side.m_82490_(right * radius).m_82520_(0.0, up * radius, 0.0);
                // Each point moves outward from the ring centre at 0.045, plus 0.025 along the
                // facing.
                Vec3 velocity = local.m_82541_().m_82490_(0.045).m_82549_(forward.m_82490_(0.025));
                Vec3 position = center.m_82549_(local);
                // With a count of 0, m_8767_ spawns one particle and uses the three values after
                // the count as its motion, scaled by the final 1.0.
                level.m_8767_(particleType,
                        position.f_82479_, position.f_82480_, position.f_82481_, 0,
                        velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, 1.0);
            }
        }
    }

    /**
     * Releases a bound target early; it does nothing when f_46443_ is set or when the target is
     * not bound.
     */
    public static void releaseBoundTarget(LivingEntity target) {
        BindState state = BOUND_TARGETS.get(target.m_20148_());
        if (state == null || target.m_9236_().f_46443_) return;
        finishBinding(target, state);
    }

    /**
     * Runs with the bound entity as the ticking entity. For a binding made at tick T, hits land at
     * T+20, T+40 and T+60. At T+60 the expiry test still passes because it uses a strict
     * greater-than, so the third hit lands and hitsRemaining reaching 0 ends the binding.
     */
    private static void tickBoundTarget(LivingEntity target) {
        BindState state = BOUND_TARGETS.get(target.m_20148_());
        if (state == null) return;
        long now = target.m_9236_().m_46467_();
        if (!target.m_6084_() || now > state.expiresAt || state.hitsRemaining <= 0) {
            finishBinding(target, state);
            return;
        }
        if (now < state.nextDamageTick) return;

        ServerLevel level = (ServerLevel) target.m_9236_();
        // Damage is credited to the owner, so a binding whose owner has left the server ends at
        // its next due hit rather than at expiry.
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(state.ownerId);
        if (owner == null) {
            finishBinding(target, state);
            return;
        }
        target.m_6469_(owner.m_269291_().m_269104_(owner, owner), state.attack.damage(BIND_DAMAGE_PERCENT_PER_SECOND));
        state.hitsRemaining--;
        // Stepping from the scheduled tick, not from now, keeps the hits on the 20-tick grid even
        // when one is processed late.
        state.nextDamageTick += 20L;
        if (state.hitsRemaining <= 0) finishBinding(target, state);
    }

    private static void finishBinding(LivingEntity target, BindState state) {
        // remove(key, value) succeeds only while this exact state is still mapped. A second finish
        // of the same state, or a stale state after the target was rebound, returns here without
        // touching the newer binding's plume or stack.
        if (!BOUND_TARGETS.remove(target.m_20148_(), state)) return;
        ServerLevel level = (ServerLevel) target.m_9236_();
        discardBindingPlume(level, state.plumeId);
        setBinding(state.boundStack, false);
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(state.ownerId);
        // The release animation and pose reset go out only when the owner is online and holds no
        // other binding.
        if (owner != null && !hasActiveBinding(state.ownerId)) {
            triggerItemAnimation(owner, state.animatableId, "release");
            broadcastBindingPose(owner, false);
        }
    }

    /**
     * Removes all of this owner's bindings in one pass, then discards their plumes and clears
     * their stack flags. The release animation goes to the last state collected in HashMap
     * iteration order, and the pose reset is broadcast whenever at least one binding was found.
     */
    private static void finishBindingsOwnedBy(ServerPlayer owner, boolean releaseAnimation) {
        ArrayList<BindState> states = new ArrayList<>();
        BOUND_TARGETS.entrySet().removeIf(entry -> {
            BindState state = entry.getValue();
            if (!state.ownerId.equals(owner.m_20148_())) return false;
            states.add(state);
            return true;
        });
        if (states.isEmpty()) return;
        for (BindState state : states) {
            discardBindingPlume(owner.m_284548_(), state.plumeId);
            setBinding(state.boundStack, false);
        }
        if (releaseAnimation) {
            BindState latest = states.get(states.size() - 1);
            triggerItemAnimation(owner, latest.animatableId, "release");
        }
        broadcastBindingPose(owner, false);
    }

    /**
     * A linear scan, needed because the map is keyed by target rather than by owner.
     */
    private static boolean hasActiveBinding(UUID ownerId) {
        return BOUND_TARGETS.values().stream().anyMatch(state -> state.ownerId.equals(ownerId));
    }

    /**
     * Narrows the scan to one stack by its GeckoLib id, so each stack of the same owner is judged
     * on its own.
     */
    private static boolean hasActiveBinding(UUID ownerId, long animatableId) {
        return BOUND_TARGETS.values().stream()
                .anyMatch(state -> state.ownerId.equals(ownerId) && state.animatableId == animatableId);
    }

    /**
     * Reads from a copy of the custom data; a null stack or a stack of another item reads as
     * false.
     */
    private static boolean isBinding(ItemStack stack) {
        return stack != null && stack.m_41720_() instanceof FuchenItem
                && StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().m_128471_(BINDING_TAG);
    }

    /**
     * The stack's data is copied, edited and written back. The flag is set to true or removed
     * entirely, so an unbound stack carries no key.
     */
    private static void setBinding(ItemStack stack, boolean binding) {
        if (stack == null || !(stack.m_41720_() instanceof FuchenItem)) return;
        CompoundTag tag = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (binding) tag.m_128379_(BINDING_TAG, true);
        else tag.m_128473_(BINDING_TAG);
        StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Discards the entity only if the UUID still resolves to a binding plume in this level; a null
     * id from a failed create is skipped.
     */
    private static void discardBindingPlume(ServerLevel level, UUID plumeId) {
        if (plumeId == null) return;
        Entity plume = level.m_8791_(plumeId);
        if (plume instanceof FuchenBindingPlumeEntity) plume.m_146870_();
    }

    /**
     * Adds the current value of the Attributes.f_22281_ instance, or 0 when the entity lacks it,
     * and for players the attachment's physicalAttack; m_6880_ compares the two sides with this.
     */
    private static double physicalStrength(LivingEntity entity) {
        AttributeInstance attackDamage = entity.m_21051_(Attributes.f_22281_);
        double strength = attackDamage == null ? 0.0 : attackDamage.m_22135_();
        if (entity instanceof Player player) {
            strength += (double) ModAttachments.getData(player).physicalAttack();
        }
        return strength;
    }

    /**
     * Measures from a point at half of m_20206_ above the player's position to the nearest point
     * of the target's box, found by clamping each coordinate. A point at x=0 against a box from
     * x=3 to x=4 gives 3.0 when y and z fall inside the box's range.
     */
    private static double distanceToBounds(Player player, LivingEntity target) {
        Vec3 eye = player.m_20182_().m_82520_(0.0, player.m_20206_() * 0.5, 0.0);
        AABB box = target.m_20191_();
        double x = Math.max(box.f_82288_, Math.min(eye.f_82479_, box.f_82291_));
        double y = Math.max(box.f_82289_, Math.min(eye.f_82480_, box.f_82292_));
        double z = Math.max(box.f_82290_, Math.min(eye.f_82481_, box.f_82293_));
        return eye.m_82554_(new Vec3(x, y, z));
    }

    /**
     * Casts the look ray up to 5.0 blocks and stops it at the first block collider, then searches
     * for entities only along the shortened segment. Hits are passed through
     * ModelBonePartEntity.resolveLiving both in the filter and for the returned result.
     */
    private static LivingEntity findBindTarget(Player player) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        Vec3 maxEnd = eye.m_82549_(look.m_82490_(BIND_REACH));
        HitResult blockResult = player.m_9236_().m_45547_(new ClipContext(
                eye, maxEnd, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        Vec3 clampedEnd = blockResult.m_6662_() == HitResult.Type.MISS
                ? maxEnd : blockResult.m_82450_();
        // The search box is the player's box swept along the segment, then grown by 1.0 on every
        // side.
        AABB searchBox = player.m_20191_()
                .m_82369_(clampedEnd.m_82546_(eye))
                .m_82400_(1.0);
        EntityHitResult result = ProjectileUtil.m_37304_(
                player.m_9236_(), player, eye, clampedEnd, searchBox,
                target -> {
                    LivingEntity living = ModelBonePartEntity.resolveLiving(target);
                    return living != null
                            && living != player
                            && living.m_6084_()
                            && target.m_6087_()
                            && !living.m_5833_();
                });
        if (result == null) return null;
        return ModelBonePartEntity.resolveLiving(result.m_82443_());
    }

    /**
     * Takes the id of the main-hand stack; if that stack is not this item, no animation is sent.
     */
    private static void triggerItemAnimation(ServerPlayer player, String animation) {
        ItemStack stack = player.m_21205_();
        if (!(stack.m_41720_() instanceof FuchenItem)) return;
        triggerItemAnimation(player, GeoItem.getOrAssignId(stack, player.m_284548_()), animation);
    }

    /**
     * Triggers through the registered item instance, so the controller name and animation names
     * must match those in registerControllers.
     */
    private static void triggerItemAnimation(ServerPlayer player, long animatableId, String animation) {
        if (!(ModItems.FUCHEN.get() instanceof FuchenItem item)) return;
        item.triggerAnim(player, animatableId, "main", animation);
    }

    /**
     * Sends -5 when a binding starts and -6 when it ends, to the player and to everyone tracking
     * them, in the sword-combo animation payload.
     */
    private static void broadcastBindingPose(ServerPlayer player, boolean active) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                new CombatPayloads.ClientboundSwordComboAnimationPayload(player.m_20148_(), active ? -5 : -6));
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private FuchenItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) renderer = new FuchenItemRenderer();
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The controller uses zero transition ticks. Its base animation follows the stack's
        // binding flag on every evaluation, and the triggerable names below must match the strings
        // the server sends.
        controllers.add(new AnimationController<>(this, "main", 0, state -> {
            ItemStack stack = state.getData(DataTickets.ITEMSTACK);
            return state.setAndContinue(isBinding(stack) ? BINDING_STATE_ANIMATION : IDLE_ANIMATION);
        })
                .triggerableAnim("attack_a", ATTACK_ANIMATION_A)
                .triggerableAnim("attack_b", ATTACK_ANIMATION_B)
                .triggerableAnim("spin_a", SPIN_ANIMATION_A)
                .triggerableAnim("spin_b", SPIN_ANIMATION_B)
                .triggerableAnim("wrap_a", WRAP_ANIMATION_A)
                .triggerableAnim("wrap_b", WRAP_ANIMATION_B)
                .triggerableAnim("release", RELEASE_ANIMATION));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /**
     * Progress of one spin; weapon is the exact stack held at the start, used for the reference
     * check in tickSpinAttack.
     */
    private static final class SpinState {
        private long nextPulseTick;
        private int completedSpins;
        private final ItemStack weapon;
        private final WeaponSkillAttack attack;

        private SpinState(long nextPulseTick, int completedSpins, ItemStack weapon, WeaponSkillAttack attack) {
            this.nextPulseTick = nextPulseTick;
            this.completedSpins = completedSpins;
            this.weapon = weapon;
            this.attack = attack;
        }
    }

    /**
     * One binding, stored under the target's UUID. Only nextDamageTick and hitsRemaining change as
     * hits land; boundStack is the stack whose flag is cleared when the binding finishes.
     */
    private static final class BindState {
        private final UUID ownerId;
        private final UUID plumeId;
        private final long animatableId;
        private final ItemStack boundStack;
        private long nextDamageTick;
        private final long expiresAt;
        private int hitsRemaining;
        private final WeaponSkillAttack attack;

        private BindState(UUID ownerId, UUID plumeId, long animatableId, ItemStack boundStack,
                          long nextDamageTick, long expiresAt, int hitsRemaining, WeaponSkillAttack attack) {
            this.ownerId = ownerId;
            this.plumeId = plumeId;
            this.animatableId = animatableId;
            this.boundStack = boundStack;
            this.nextDamageTick = nextDamageTick;
            this.expiresAt = expiresAt;
            this.hitsRemaining = hitsRemaining;
            this.attack = attack;
        }
    }
}
