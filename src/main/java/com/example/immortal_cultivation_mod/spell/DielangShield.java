package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.fate.FateCombat;
import com.example.immortal_cultivation_mod.forgecompat.LivingIncomingDamageEvent;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceObservations;
import com.example.immortal_cultivation_mod.item.CultivationAccessoryItem;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 叠浪盾: a cultivator NPC's layered water shield. Each cast adds a layer (at most three) worth a
 * share of the caster's maximum health and costs more qi than the last; the layers absorb damage
 * together and fade when the shield's time runs out.
 */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class DielangShield {
    public static final int MAX_LAYERS = 3;
    public static final int BASE_COST = 40;
    public static final long DURATION_TICKS = 400L;
    private static final String TAG_LAYERS = "icmDielangLayers";
    private static final String TAG_REMAINING = "icmDielangRemaining";
    private static final String TAG_UNTIL = "icmDielangUntil";

    private DielangShield() {}

    public static int layers(LivingEntity entity) {
        // A layer count left behind after expiry reads as 0, because only a live remainder counts.
        return remaining(entity) > 0.0F ? entity.getPersistentData().m_128451_(TAG_LAYERS) : 0;
    }

    /** Qi for the next layer: 40, 80, 120; Integer.MAX_VALUE once all layers are up. */
    public static int nextCost(LivingEntity caster) {
        int layers = layers(caster);
        return layers >= MAX_LAYERS ? Integer.MAX_VALUE : BASE_COST * (layers + 1);
    }

    /** Shield one layer adds: 8 plus 15% of maximum health. */
    public static float layerAmount(LivingEntity caster) {
        // For example, a caster with 40 maximum health gets 8 + 6 = 14 per layer.
        return 8.0F + caster.m_21233_() * 0.15F;
    }

    public static boolean activateNext(LivingEntity caster) {
        int layers = layers(caster);
        if (layers >= MAX_LAYERS || !caster.m_6084_()) {
            return false;
        }
        CompoundTag tag = caster.getPersistentData();
        tag.m_128405_(TAG_LAYERS, layers + 1);
        // The expiry is still the old one when remaining() is read. A shield that has already
        // expired therefore adds nothing, and only a live shield's remainder carries into the new
        // layer.
        tag.m_128350_(TAG_REMAINING, remaining(caster) + layerAmount(caster));
        // Every cast restarts the timer for all layers at 400 ticks from now.
        tag.m_128356_(TAG_UNTIL, caster.m_9236_().m_46467_() + DURATION_TICKS);
        // The tags change on either side, but particles are sent only from a server level.
        if (caster.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123808_, caster.m_20185_(), caster.m_20186_() + 1.0D, caster.m_20189_(),
                    12 * (layers + 1), 0.7D, 0.9D, 0.7D, 0.02D);
        }
        return true;
    }

    public static float remaining(LivingEntity entity) {
        if (entity == null) {
            return 0.0F;
        }
        CompoundTag tag = entity.getPersistentData();
        // A missing expiry tag reads as 0, so an entity without one never has a shield. Expired
        // tags that were never cleared also count as no shield.
        if (tag.m_128454_(TAG_UNTIL) <= entity.m_9236_().m_46467_()) {
            return 0.0F;
        }
        return Math.max(0.0F, tag.m_128457_(TAG_REMAINING));
    }

    public static boolean hasShield(LivingEntity entity) {
        return remaining(entity) > 0.0F;
    }

    /** Drops an expired or spent shield and shows a live one every 10 ticks. */
    public static void tick(LivingEntity entity) {
        CompoundTag tag = entity.getPersistentData();
        // Entities that never held a shield stop here, at the cost of one key lookup.
        if (!tag.m_128441_(TAG_UNTIL)) {
            return;
        }
        if (!hasShield(entity)) {
            // Removing the keys makes later ticks return at the presence check.
            clear(entity);
            return;
        }
        // Shows the shield every 10th tick only, with 3 particles per layer.
        if (entity.f_19797_ % 10 == 0 && entity.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123808_, entity.m_20185_(), entity.m_20186_() + 1.0D, entity.m_20189_(),
                    3 * layers(entity), 0.6D, 0.8D, 0.6D, 0.01D);
        }
    }

    public static void clear(LivingEntity entity) {
        CompoundTag tag = entity.getPersistentData();
        tag.m_128473_(TAG_LAYERS);
        tag.m_128473_(TAG_REMAINING);
        tag.m_128473_(TAG_UNTIL);
    }

    /**
     * Soaks what other listeners left; each full layer's worth absorbed breaks a layer. A blow from
     * a wearer of the shield breaker ring breaks the whole shield and passes in full.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void absorb(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        float shield = remaining(entity);
        // A zero or negative hit leaves the shield untouched.
        if (shield <= 0.0F || event.getAmount() <= 0.0F) {
            return;
        }
        // This is checked before absorbing, so the breaker's blow keeps its whole amount while
        // every layer is lost.
        if (event.getSource().m_7639_() instanceof LivingEntity attacker && CultivationAccessoryItem.hasShieldBreaker(attacker)) {
            clear(entity);
            if (attacker instanceof ServerPlayer player) {
                DaoGuidanceObservations.record(player, "ring_triggered");
            }
            return;
        }
        // The piercing part skips the shield. For example, 30 damage with 10 piercing against a 50
        // shield uses 20, so 10 passes and 30 is left.
        float used = Math.min(shield, event.getAmount() - FateCombat.shieldPiercing(event.getSource(), event.getAmount()));
        float left = shield - used;
        event.setAmount(event.getAmount() - used);
        if (left <= 0.0F) {
            clear(entity);
            return;
        }
        CompoundTag tag = entity.getPersistentData();
        tag.m_128350_(TAG_REMAINING, left);
        float perLayer = layerAmount(entity);
        // Layers are recounted from what is left, clamped to 1..3. For example, 20 left at 14 per
        // layer gives 2. The count follows current maximum health, so a change in health shifts
        // it.
        tag.m_128405_(TAG_LAYERS, Math.max(1, Math.min(MAX_LAYERS, (int) Math.ceil(left / perLayer))));
    }
}
