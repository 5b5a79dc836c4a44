/*
 * Lets players who hold thoughts throw off control effects at the cost of those thoughts. An
 * effect counts as control through tags, then a name pattern on its registry id and class name,
 * then heavy movement-speed penalties. On the server, applying one to a protected player is
 * cancelled, and a per-player Pressure record keeps draining one thought every 20 ticks for as
 * long as the resisted effect would have lasted. Each player tick first strips control effects
 * already present, then drains pending pressure. The exhaustion daze passes through resistance
 * while applyExhaustion is applying it.
 */
package com.example.immortal_cultivation_mod.combat;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.forgecompat.AttributeBridge;
import com.example.immortal_cultivation_mod.forgecompat.EffectApplyEvent;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceObservations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class ThoughtControlGuard {
    /**
     * Thoughts spent per drain.
     */
    public static final int BASE_DAMAGE = 1;
    /**
     * Minimum ticks between two drains for one player.
     */
    public static final int REFRESH_INTERVAL = 20;
    public static final TagKey<MobEffect> CONTROL_EFFECTS = TagKey.m_203882_(Registries.f_256929_,
            new ResourceLocation("immortal_cultivation_mod", "thought_control_effects"));
    public static final TagKey<MobEffect> EXEMPT_EFFECTS = TagKey.m_203882_(Registries.f_256929_,
            new ResourceLocation("immortal_cultivation_mod", "thought_control_exempt"));
    /**
     * Matches only whole underscore-separated words, so "mob_stunned" and "root" match but "stunt"
     * or "rooting" do not.
     */
    private static final Pattern CONTROL_NAME = Pattern.compile(
            "(^|_)(stun(?:ned|ning)?|daze(?:d)?|paraly[sz](?:ed|is|e|ing)|frozen|freeze"
                    + "|freezing|immobili[sz](?:ed|ation|e)|immobile|root(?:ed)?|petrif(?:ied|ication|y)"
                    + "|incapacitated|silenc(?:e|ed)|disarm(?:ed)?|sleep|asleep|unconscious|knockout"
                    + "|stagger(?:ed)?|fear|terrified|charm(?:ed)?|confusion|inverted_control"
                    + "|mind_control|time_stop|time_stopped|time_lock|action_lock|input_lock"
                    + "|keybind_lock|control_lock|movement_lock|spell_lock|attack_lock|stasis"
                    + "|no_controls|no_input|no_movement|no_attack|no_cast|jump_disabled"
                    + "|bind|binding)(_|$)");
    private static final Map<Player, Pressure> PRESSURE = new WeakHashMap<>();
    // Players currently receiving the exhaustion daze, which must not be resisted
    private static final Set<Player> APPLYING_EXHAUSTION =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Persistent-data key holding the game time at which the exhaustion daze ends.
     */
    private static final String EXHAUSTION_DAZE =
            "immortal_cultivation_mod:thought_exhaustion_daze";
    /**
     * Client-side answer for hasProtection; it reports no protection until something replaces it.
     */
    public static Predicate<Player> clientHasThoughts = player -> false;

    private ThoughtControlGuard() {
    }

    /**
     * The client relies on the predicate, while the server checks that the player has more than
     * zero thoughts.
     */
    public static boolean hasProtection(LivingEntity entity) {
        if (!(entity instanceof Player player) || !player.m_6084_()) return false;
        return player.m_9236_().f_46443_ ? clientHasThoughts.test(player)
                : ModAttachments.getData(player).thoughts() > 0;
    }

    public static boolean matchesControlName(String path) {
        return CONTROL_NAME.matcher(path.toLowerCase(Locale.ROOT)
                .replace('-', '_')).find();
    }

    /**
     * The exempt tag wins over the control tag, and untagged effects must be harmful before names
     * or modifiers are checked.
     */
    public static boolean isControl(MobEffectInstance instance) {
        if (instance == null) return false;
        MobEffect effect = instance.m_19544_();
        if (AttributeBridge.effectIs(effect, EXEMPT_EFFECTS)) return false;
        if (AttributeBridge.effectIs(effect, CONTROL_EFFECTS)) return true;
        if (effect.m_19483_() != MobEffectCategory.HARMFUL) return false;
        ResourceLocation id = BuiltInRegistries.f_256974_.m_7981_(effect);
        if (id != null && matchesControlName(id.m_135815_())) return true;
        // Splits camel case, so a class named StunEffect becomes Stun_Effect, which lowercases to
        // a match.
        String className = effect.getClass().getSimpleName()
                .replaceAll("([a-z])([A-Z])", "$1_$2");
        if (matchesControlName(className)) return true;
        // Effects that strongly reduce movement speed count as control
        boolean[] immobilizes = new boolean[]{false};
        // Additive speed cuts of 0.1 or more count, as do other operations at -1.0 or below.
        AttributeBridge.createEffectModifiers(effect, instance.m_19564_(), (attribute, modifier) -> {
            if (attribute.equals(Attributes.f_22279_)
                    && modifier.m_22218_() <= (modifier.m_22217_()
                    == AttributeModifier.Operation.ADDITION ? -0.1 : -1.0))
                immobilizes[0] = true;
        });
        return immobilizes[0];
    }

    public static boolean shouldSuppress(LivingEntity entity, MobEffectInstance instance) {
        return hasProtection(entity) && isControl(instance);
    }

    /**
     * Treats the resisted control as lasting BASE_DAMAGE ticks.
     */
    public static boolean resist(LivingEntity target, String sourceId,
                                 Entity attacker, int baseDamage) {
        return resistForDuration(target, sourceId, attacker, BASE_DAMAGE);
    }

    /**
     * Returns protection without side effects on the client or for zero duration; a negative
     * duration makes pressure last indefinitely. Unprotected players are only marked charged so
     * the interval starts now, and the return value can be false when the drain just spent the
     * last thought.
     */
    public static boolean resistForDuration(LivingEntity target, String sourceId,
                                            Entity attacker, int durationTicks) {
        if (!(target instanceof Player player) || !player.m_6084_()) return false;
        boolean protectedNow = hasProtection(player);
        if (player.m_9236_().f_46443_ || durationTicks == 0) return protectedNow;
        long now = player.m_9236_().m_46467_();
        Pressure pressure = remember(player, durationTicks, now);
        if (protectedNow) drain(player, pressure, now);
        else if (!pressure.charged) {
            pressure.charged = true;
            pressure.lastDrain = now;
        }
        return hasProtection(player);
    }

    public static boolean resistEffect(LivingEntity target, MobEffectInstance instance, Entity source) {
        if (!isControl(instance)) return false;
        // The exhaustion daze must land while its apply call is in progress, so it is not resisted
        // then.
        if (target instanceof Player player
                && !player.m_9236_().f_46443_
                && instance.m_19544_() == ModEffects.DAZE.get()
                && APPLYING_EXHAUSTION.contains(player)) return false;
        ResourceLocation id = BuiltInRegistries.f_256974_.m_7981_(instance.m_19544_());
        return resistForDuration(target, "effect/" + id, source, instance.m_19557_());
    }

    /**
     * Records the daze end time before applying it so releaseRecoveredControls can recognise it,
     * and the finally block clears the bypass flag even if applying throws.
     */
    public static void applyExhaustion(Player player) {
        player.getPersistentData().m_128356_(EXHAUSTION_DAZE,
                player.m_9236_().m_46467_() + 40L);
        APPLYING_EXHAUSTION.add(player);
        try {
            player.m_7292_(new MobEffectInstance(ModEffects.DAZE.get(),
                    40, 0, false, true, true));
        } finally {
            APPLYING_EXHAUSTION.remove(player);
        }
    }

    /**
     * The pressure end time only grows: overlapping controls extend it to the latest end and never
     * shorten it.
     */
    private static Pressure remember(Player player, int durationTicks, long now) {
        Pressure pressure = PRESSURE.computeIfAbsent(player, ignored -> new Pressure());
        // Reset if the game time went backwards
        if (pressure.charged && now < pressure.lastDrain) {
            pressure.until = now;
            pressure.lastDrain = now;
        }
        long until = durationTicks < 0 ? Long.MAX_VALUE : now + durationTicks;
        pressure.until = Math.max(pressure.until, until);
        return pressure;
    }

    /**
     * After the first drain, later ones wait 20 ticks: with the last drain at 100, time 115 does
     * nothing and time 120 drains.
     */
    private static void drain(Player player, Pressure pressure, long now) {
        if (pressure.charged && now - pressure.lastDrain < REFRESH_INTERVAL) return;
        pressure.charged = true;
        pressure.lastDrain = now;
        ServerEvents.adjustThoughts(player, -BASE_DAMAGE);
        if (player instanceof ServerPlayer server) {
            DaoGuidanceObservations.record(server, "control_pressure");
            DaoGuidanceObservations.record(server, "thought_spent");
        }
    }

    /**
     * Pressure is dropped once time runs backwards, or once it has ended and a full interval has
     * passed since the last drain; until then each tick drains while the player stays protected.
     */
    public static void tick(Player player) {
        if (player.m_9236_().f_46443_) return;
        if (!player.m_6084_()) {
            PRESSURE.remove(player);
            return;
        }
        releaseRecoveredControls(player);
        Pressure pressure = PRESSURE.get(player);
        if (pressure == null) return;
        long now = player.m_9236_().m_46467_();
        if (now < pressure.lastDrain) {
            PRESSURE.remove(player);
        } else if (now >= pressure.until) {
            if (now - pressure.lastDrain >= REFRESH_INTERVAL)
                PRESSURE.remove(player);
        } else if (hasProtection(player)) {
            drain(player, pressure, now);
        }
    }

    /**
     * Lowest priority lets cancellations by other handlers be seen first, so already cancelled
     * effects cost no thoughts.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEffect(EffectApplyEvent event) {
        if (!(event.getEntity().m_9236_().f_46443_)
                && event.getEntity() instanceof Player && !event.isCanceled()) {
            if (resistEffect(event.getEntity(), event.getEffectInstance(),
                    event.getEffectSource())) event.setCanceled(true);
        }
    }

    /**
     * Runs at the start of the player's tick, before anything else in that tick can act on control
     * effects.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beforePlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.START) tick(event.player);
    }

    public static void releaseRecoveredControls(Player player) {
        if (player.m_9236_().f_46443_ || !hasProtection(player)) return;
        // Iterates over a copy because effects are removed inside the loop.
        for (MobEffectInstance effect : new ArrayList<>(player.m_21220_())) {
            if (!isControl(effect)) continue;
            long now = player.m_9236_().m_46467_();
            long exhaustionUntil = player.getPersistentData().m_128454_(EXHAUSTION_DAZE);
            // Treated as the exhaustion daze only when a level-0, finite daze ends no later than
            // the recorded end time plus one tick.
            boolean exhaustion = effect.m_19544_() == ModEffects.DAZE.get()
                    && effect.m_19564_() == 0 && !effect.m_267577_()
                    && exhaustionUntil >= now
                    && effect.m_19557_() <= exhaustionUntil - now + 1L;
            // Other timed controls add pressure for their remaining duration before being removed;
            // the exhaustion daze is removed without adding any.
            if (!exhaustion && effect.m_19557_() != 0) {
                Pressure pressure = remember(player, effect.m_19557_(), now);
                if (!pressure.charged) {
                    pressure.charged = true;
                    pressure.lastDrain = now;
                }
            }
            player.m_21195_(effect.m_19544_());
            if (effect.m_19544_() == ModEffects.DAZE.get())
                player.getPersistentData().m_128473_(EXHAUSTION_DAZE);
        }
    }

    /**
     * until is the game time pressure lasts to, lastDrain the time of the last drain, and charged
     * shows that lastDrain has been set.
     */
    private static final class Pressure {
        long until;
        long lastDrain;
        boolean charged;
    }
}
