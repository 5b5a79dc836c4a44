/*
 * Implements the spirit-flame burn as a mob effect whose amplifier is the flame kind's modelIndex.
 * Contact in SpiritFlameBlock and this effect's tick both pass through ready, which allows damage
 * once per 20 game ticks using a tick stamp in the entity's persistent data. hurtBySpiritFlame
 * deals the damage and raises applyingOwnDamage, so that preventDuplicateVanillaBurn lets that
 * damage through while cancelling other damage of type f_268468_ on entities with a burn kind.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.client.flame.FlameBurnIcons;
import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.forgecompat.BackportedEffectTick;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.LivingIncomingDamageEvent;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.extensions.common.IClientMobEffectExtensions;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Burn effect left by contact with a spirit flame; the amplifier encodes the flame kind. */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class SpiritFlameBurnEffect extends MobEffect implements BackportedEffectTick {
    /**
     * Persistent-data key that holds the game time of the last spirit-flame hit; ready reads it,
     * and both ready and ignite write it.
     */
    public static final String DAMAGE_TICK = "icmSpiritFlameContactTick";

    /**
     * True only while hurtBySpiritFlame is inside m_6469_. The flag is one static value shared by
     * all entities, so it marks the damage call in progress rather than an entity.
     */
    private static boolean applyingOwnDamage;

    /** Registers the client-side icon rendering for this effect. */
    @Override
    public void initializeClient(Consumer<IClientMobEffectExtensions> consumer) {
        consumer.accept(new FlameBurnIcons());
    }

    public SpiritFlameBurnEffect() {
        super(MobEffectCategory.HARMFUL, 0xFF5A32);
    }

    public static FlameKind kind(LivingEntity entity) {
        MobEffectInstance burn = entity.m_21124_(ModEffects.SPIRIT_FLAME_BURN.get());
        if (burn == null) {
            return null;
        }
        // Maps the amplifier back to a kind, giving null when there is no burn or when no special
        // kind has that modelIndex.
        for (FlameKind kind : FlameKind.values()) {
            if (kind.special() && kind.modelIndex() == burn.m_19564_()) {
                return kind;
            }
        }
        return null;
    }

    public static void ignite(LivingEntity entity, FlameKind kind) {
        // Runs on the server side only, and mortal kinds never ignite.
        if (entity.m_9236_().f_46443_ || !kind.special()) {
            return;
        }
        refresh(entity, kind);
        // Stamping the current time makes the next ready() call wait a full 20 ticks.
        entity.getPersistentData().m_128356_(
                DAMAGE_TICK, entity.m_9236_().m_46467_());
    }

    public static void refresh(LivingEntity entity, FlameKind kind) {
        // The entity is set on fire on every call, even when the existing effect is kept.
        GameApi.igniteForSeconds(entity, 4.0F);
        MobEffectInstance current =
                entity.m_21124_(ModEffects.SPIRIT_FLAME_BURN.get());
        // A burn of the same kind with more than 60 ticks left is kept: with 70 ticks left this
        // returns, and with 50 left it is replaced by a fresh 80-tick burn. This early return also
        // skips renewing QI_FIRE_BURN.
        if (current != null && current.m_19564_() == kind.modelIndex()
                && current.m_19557_() > 60) {
            return;
        }
        // Removing the old effect first lets a burn of another kind give way to this kind's
        // amplifier.
        entity.m_21195_(ModEffects.SPIRIT_FLAME_BURN.get());
        entity.m_7292_(new MobEffectInstance(ModEffects.SPIRIT_FLAME_BURN.get(),
                80, kind.modelIndex(), false, false, true));
        entity.m_7292_(new MobEffectInstance(ModEffects.QI_FIRE_BURN.get(), 90, 0, false, false, false));
    }

    public static boolean ready(LivingEntity entity) {
        long now = entity.m_9236_().m_46467_();
        CompoundTag data = entity.getPersistentData();
        long previous = data.m_128454_(DAMAGE_TICK);
        // With a previous stamp of 100, now 115 returns false, and now 120 stamps 120 and returns
        // true. A missing key, or a stamp later than now, counts as ready.
        if (data.m_128441_(DAMAGE_TICK) && now >= previous && now - previous < 20L) {
            return false;
        }
        data.m_128356_(DAMAGE_TICK, now);
        return true;
    }

    /** Ticks every game tick; {@link #ready} limits damage to once per second. */
    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return true;
    }

    /**
     * Deals contact damage at most once per second while the entity is burning.
     * Returns false to drop the effect once the entity no longer qualifies.
     */
    @Override
    public boolean cultivation$applyEffectTick(LivingEntity entity, int amplifier) {
        if (entity.m_9236_().f_46443_) {
            return true;
        }
        // The effect also ends while MobEffects.f_19607_ is active, and below when the amplifier
        // maps to no kind.
        if (!entity.m_6084_() || !entity.m_6060_() || entity.m_5825_() || entity.m_5833_()
                || (entity instanceof Player player && player.m_7500_())
                || entity.m_21023_(MobEffects.f_19607_)) {
            return false;
        }
        FlameKind kind = kind(entity);
        if (kind == null) {
            return false;
        }
        if (ready(entity)) {
            // The damage source comes from the entity's own m_269291_, since no block takes part
            // in this tick.
            hurtBySpiritFlame(entity, entity.m_269291_().m_269387_(), kind.contactDamagePerSecond());
        }
        return true;
    }

    /** Deals a spirit flame's own on-fire damage, which the vanilla burn handler lets through. */
    static boolean hurtBySpiritFlame(LivingEntity entity, DamageSource source, float amount) {
        applyingOwnDamage = true;
        try {
            // The finally block clears the flag even when the damage call throws, so later vanilla
            // burn hits are not let through.
            return entity.m_6469_(source, amount);
        } finally {
            applyingOwnDamage = false;
        }
    }

    /**
     * Cancels the vanilla burning damage while a spirit flame burn is active, since
     * the effect deals its own damage.
     */
    @SubscribeEvent
    public static void preventDuplicateVanillaBurn(LivingIncomingDamageEvent event) {
        if (!applyingOwnDamage && event.getSource().m_276093_(DamageTypes.f_268468_)
                && kind(event.getEntity()) != null) {
            event.setCanceled(true);
        }
    }
}
