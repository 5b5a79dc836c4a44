/*
 * A curio mirror, worn in the waist or neck accessory slot, changes incoming damage for a player
 * on the server. Every positive hit while the mirror is equipped is cut to 92% and wears the
 * mirror down. A hit larger than TRIGGER_HEALTH_FRACTION of m_21233_() arms a timed shield if none
 * is active and the item is off cooldown. The shield's size depends on how much of its qi cost is
 * paid. Each player's shield lives in the static SHIELDS map: protectFromIncomingDamage creates
 * and drains it, tick expires it and draws its particles, and clear tears down the map entry,
 * knockback modifier and PlayerShieldManager entry together.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.fate.FateCombat;
import com.example.immortal_cultivation_mod.forgecompat.AttributeBridge;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.spell.PlayerShieldManager;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public final class BlackTortoiseHeartguardMirrorItem extends Item implements ICurioItem {
    private static final float PASSIVE_DAMAGE_MULTIPLIER = 0.92F;
    private static final float TRIGGER_HEALTH_FRACTION = 0.2F;
    private static final float FULL_CAPACITY_FRACTION = 0.3F;
    private static final float EMPTY_QI_STRENGTH = 0.35F;
    private static final int ACTIVE_TICKS = 80;
    /**
     * 15 * 20 * 3 = 900 ticks, put on the mirror item from activate and checked before any new
     * activation.
     */
    private static final int COOLDOWN_TICKS = 15 * 20 * 3;
    private static final double KNOCKBACK_RESISTANCE = 0.8D;
    private static final String SHIELD_SOURCE = "black_tortoise_heartguard_mirror";
    /**
     * Fixed id lets applyKnockbackModifier look up an existing modifier and skip adding a second
     * one, and lets removeKnockbackModifier find it again.
     */
    private static final ResourceLocation KNOCKBACK_MODIFIER = new ResourceLocation(
            "immortal_cultivation_mod",
            "black_tortoise_heartguard_mirror_knockback"
    );
    private static final DustParticleOptions JADE =
            new DustParticleOptions(new Vector3f(0.160F, 0.720F, 0.420F), 0.92F);
    private static final DustParticleOptions DEEP_JADE =
            new DustParticleOptions(new Vector3f(0.035F, 0.300F, 0.160F), 1.10F);
    private static final DustParticleOptions GREEN_GOLD =
            new DustParticleOptions(new Vector3f(0.760F, 0.780F, 0.250F), 0.82F);
    /**
     * Keyed by player UUID and shared by every player; state is held only in memory, so nothing
     * here survives outside the running server.
     */
    private static final Map<UUID, ShieldState> SHIELDS = new ConcurrentHashMap<>();

    public BlackTortoiseHeartguardMirrorItem(Properties properties) {
        super(properties);
    }

    @Override
    public boolean canEquip(SlotContext slotContext, ItemStack stack) {
        // isEquipped checks the same two identifiers, so the mirror only counts as worn in these
        // slots.
        return "waist_accessory".equals(slotContext.identifier())
                || "neck_accessory".equals(slotContext.identifier());
    }

    @Override
    public void m_7373_(ItemStack stack, Level context, List<Component> tooltip, TooltipFlag flag) {
        // Added before the superclass call, so this line comes ahead of any lines the superclass
        // adds.
        tooltip.add(Component.m_237115_("tooltip.immortal_cultivation_mod.black_tortoise_heartguard_mirror.defense")
                .m_130940_(ChatFormatting.GRAY));
        super.m_7373_(stack, context, tooltip, flag);
    }

    public static float protectFromIncomingDamage(ServerPlayer player, DamageSource source, float incomingDamage) {
        // Zero or negative amounts pass through without touching the shield or the mirror's
        // durability.
        if (incomingDamage <= 0.0F) {
            return incomingDamage;
        }
        if (!isEquipped(player)) {
            // An unequipped mirror drops any shield silently, with no shatter effect.
            clear(player, false);
            return incomingDamage;
        }

        long now = player.m_284548_().m_46467_();
        ShieldState state = SHIELDS.get(player.m_20148_());
        // An expired shield is cleared with a shatter before this hit is handled, so the same hit
        // can arm a fresh one if it qualifies.
        if (state != null && now >= state.expiresAt) {
            clear(player, true);
            state = null;
        }

        float reducedDamage = incomingDamage * PASSIVE_DAMAGE_MULTIPLIER;
        // Arms only when no shield is running, the raw hit exceeds the threshold and the item is
        // off cooldown; with m_21233_() at 20 the hit must be above 4.
        if (state == null
                && incomingDamage > player.m_21233_() * TRIGGER_HEALTH_FRACTION
                && !player.m_36335_().m_41519_(ModItems.BLACK_TORTOISE_HEARTGUARD_MIRROR.get())) {
            state = activate(player, now);
        }

        if (state != null) {
            float pressureMultiplier = shieldPressureMultiplier(player, source);
            // Damage counted as piercing is never absorbed. The cap of remaining / pressure keeps
            // the cost within what is left. Example: 10 incoming gives 9.2; with remaining 6 and
            // pressure 0.5168, absorbed = min(9.2, 11.61) = 9.2, remaining falls to 6 - 4.75 =
            // 1.25 and nothing gets through.
            float absorbed = Math.min(reducedDamage - FateCombat.shieldPiercing(source, reducedDamage), state.remaining / pressureMultiplier);
            if (absorbed > 0.0F) {
                state.remaining = Math.max(0.0F, state.remaining - absorbed * pressureMultiplier);
                emitBlockedHit(player, source, state);
                // Values at or under 0.001 count as empty, so float leftovers don't keep a shield
                // alive.
                if (state.remaining <= 0.001F) {
                    clear(player, true);
                } else {
                    PlayerShieldManager.set(player, SHIELD_SOURCE, state.remaining, state.maximum);
                }
                reducedDamage = Math.max(0.0F, reducedDamage - absorbed);
            }
        }

        // Durability uses the raw amount, before the passive cut or the shield.
        damageEquippedMirror(player, incomingDamage);
        return reducedDamage;
    }

    public static void tick(ServerPlayer player) {
        ShieldState state = SHIELDS.get(player.m_20148_());
        // Removing the modifier here drops any copy left behind when the shield state is already
        // gone.
        if (state == null) {
            removeKnockbackModifier(player);
            return;
        }

        long now = player.m_284548_().m_46467_();
        if (!player.m_6084_() || !isEquipped(player) || now >= state.expiresAt) {
            // The shatter only plays when the shield ran out of time on a living player; death or
            // unequipping clears it quietly.
            clear(player, now >= state.expiresAt && player.m_6084_());
            return;
        }

        applyKnockbackModifier(player);
        // Particles every 4th tick of now.
        if (now % 4L == 0L) {
            emitShellLattice(player, state);
        }
    }

    public static void clear(ServerPlayer player) {
        clear(player, false);
    }

    public static boolean isActive(ServerPlayer player) {
        ShieldState state = SHIELDS.get(player.m_20148_());
        // Reads expiry without clearing, so an expired entry still in the map reports inactive.
        return state != null && player.m_284548_().m_46467_() < state.expiresAt;
    }

    private static ShieldState activate(ServerPlayer player, long now) {
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        CultivationLevels.LevelDef level = CultivationLevels.getLevelDef(data.cultivationLevel());
        int maxQi = Math.max(0, level.maxQi() + data.maxQiBonus());
        // Cost is 8% of the max qi taken through m_14167_, never below 25; with maxQi 250 the 8%
        // is 20, so the floor makes the cost 25.
        int fullQiCost = Math.max(25, Mth.m_14167_(maxQi * 0.08F));
        int availableQi = Math.max(0, data.qi());
        // When m_150110_().f_35937_ is set the full cost counts as paid and, below, no qi is
        // taken; otherwise only the qi on hand is spent.
        int spentQi = player.m_150110_().f_35937_ ? fullQiCost : Math.min(fullQiCost, availableQi);
        // paidFraction runs from 0 to 1 and feeds m_14179_ with EMPTY_QI_STRENGTH and 1.0, which
        // sets the shield's strength.
        float paidFraction = fullQiCost <= 0 ? 1.0F : (float) spentQi / fullQiCost;
        float strength = Mth.m_14179_(paidFraction, EMPTY_QI_STRENGTH, 1.0F);
        // With m_21233_() at 20 and strength 1.0, capacity is 20 * 0.3 = 6; the floor keeps even a
        // tiny shield at 1.
        float capacity = Math.max(1.0F, player.m_21233_() * FULL_CAPACITY_FRACTION * strength);

        if (!player.m_150110_().f_35937_ && spentQi > 0) {
            ModAttachments.setData(player, data.withQi(availableQi - spentQi));
        }

        ShieldState state = new ShieldState(capacity, capacity, now + ACTIVE_TICKS);
        SHIELDS.put(player.m_20148_(), state);
        // Cooldown starts at activation, not at expiry, so its 900 ticks include the shield's 80
        // active ticks.
        player.m_36335_().m_41524_(ModItems.BLACK_TORTOISE_HEARTGUARD_MIRROR.get(), COOLDOWN_TICKS);
        applyKnockbackModifier(player);
        PlayerShieldManager.set(player, SHIELD_SOURCE, capacity, capacity);
        emitActivation(player);
        player.m_5661_(Component.m_237110_(
                paidFraction >= 0.999F
                        ? "message.immortal_cultivation_mod.black_tortoise_heartguard_mirror.activated"
                        : "message.immortal_cultivation_mod.black_tortoise_heartguard_mirror.weak",
                Mth.m_14143_(capacity),
                Mth.m_14143_(strength * 100.0F)
        ), true);
        // Sent after the qi change so the client sees the deducted qi.
        ServerEvents.syncPlayerData(player);
        return state;
    }

    /**
     * Returns how much shield each absorbed point costs; lower means the shield lasts longer.
     */
    private static float shieldPressureMultiplier(ServerPlayer player, DamageSource source) {
        float multiplier = 1.0F;
        if (source.m_269533_(DamageTypeTags.f_268524_)) {
            // A source with the DamageTypeTags.f_268524_ tag costs 0.68 per point.
            multiplier *= 0.68F;
        }

        Vec3 sourcePosition = source.m_7270_();
        if (sourcePosition != null) {
            Vec3 horizontalLook = player.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
            Vec3 toSource = sourcePosition.m_82546_(player.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
            // The two horizontal vectors are compared only when neither is near zero length; the
            // further 0.76 applies when their normalized product exceeds 0.15. Both cuts together
            // give 0.5168.
            if (horizontalLook.m_82556_() > 0.00001D && toSource.m_82556_() > 0.00001D
                    && horizontalLook.m_82541_().m_82526_(toSource.m_82541_()) > 0.15D) {
                multiplier *= 0.76F;
            }
        }
        // Floor keeps the combined cost at no less than half a point per point absorbed.
        return Math.max(0.50F, multiplier);
    }

    private static boolean isEquipped(ServerPlayer player) {
        return CuriosApi.getCuriosInventory(player).resolve()
                .flatMap(handler -> handler.findFirstCurio(ModItems.BLACK_TORTOISE_HEARTGUARD_MIRROR.get()))
                .filter(result -> "waist_accessory".equals(result.slotContext().identifier())
                        || "neck_accessory".equals(result.slotContext().identifier()))
                .isPresent();
    }

    private static void damageEquippedMirror(ServerPlayer player, float incomingDamage) {
        // One durability point per 4 damage, rounded down, at least 1: 10 damage costs 2, 2 damage
        // costs 1.
        int durabilityDamage = (int) Math.max(1.0F, incomingDamage / 4.0F);
        CuriosApi.getCuriosInventory(player).resolve().ifPresent(handler -> handler
                .findFirstCurio(ModItems.BLACK_TORTOISE_HEARTGUARD_MIRROR.get())
                .ifPresent(result -> {
                    // The damaged copy is written back to the same slot identifier and index so
                    // the curio inventory holds the new stack.
                    ItemStack damaged = result.stack().m_41777_();
                    GameApi.hurtAndBreak(damaged, durabilityDamage, player, EquipmentSlot.CHEST);
                    handler.setEquippedCurio(
                            result.slotContext().identifier(),
                            result.slotContext().index(),
                            damaged
                    );
                    // A mirror that breaks takes its shield with it and plays the shatter.
                    if (damaged.m_41619_()) {
                        clear(player, true);
                    }
                }));
    }

    private static void applyKnockbackModifier(ServerPlayer player) {
        AttributeInstance attribute = player.m_21051_(Attributes.f_22278_);
        if (attribute != null && AttributeBridge.getModifier(attribute, KNOCKBACK_MODIFIER) == null) {
            attribute.m_22118_(AttributeBridge.modifier(
                    KNOCKBACK_MODIFIER,
                    KNOCKBACK_RESISTANCE,
                    AttributeModifier.Operation.ADDITION
            ));
        }
    }

    private static void removeKnockbackModifier(ServerPlayer player) {
        AttributeInstance attribute = player.m_21051_(Attributes.f_22278_);
        if (attribute != null && AttributeBridge.getModifier(attribute, KNOCKBACK_MODIFIER) != null) {
            AttributeBridge.removeModifier(attribute, KNOCKBACK_MODIFIER);
        }
    }

    private static void clear(ServerPlayer player, boolean shatter) {
        // Modifier removal runs even when no state was stored; the shield manager and shatter only
        // run when there was one.
        ShieldState removed = SHIELDS.remove(player.m_20148_());
        removeKnockbackModifier(player);
        if (removed != null) {
            PlayerShieldManager.clear(player, SHIELD_SOURCE);
        }
        if (removed != null && shatter && player.m_6084_()) {
            emitShatter(player);
        }
    }

    private static void emitActivation(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        Vec3 center = player.m_20182_().m_82520_(0.0D, player.m_20206_() * 0.52D, 0.0D);
        level.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_, center.f_82481_,
                1, 0.0D, 0.0D, 0.0D, 0.0D);
        level.m_8767_(JADE, center.f_82479_, center.f_82480_, center.f_82481_,
                34, 0.58D, 0.82D, 0.58D, 0.04D);
        emitSpectralTortoise(player);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12513_,
                SoundSource.PLAYERS, 0.72F, 0.72F);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_276532_,
                SoundSource.PLAYERS, 0.95F, 0.72F);
    }

    private static void emitShellLattice(ServerPlayer player, ShieldState state) {
        ServerLevel level = player.m_284548_();
        Vec3 center = player.m_20182_().m_82520_(0.0D, player.m_20206_() * 0.50D, 0.0D);
        float integrity = Mth.m_14036_(state.remaining / state.maximum, 0.0F, 1.0F);
        // From 1 to 18 outer points, fewer as the shield drains; at half integrity, 18 * 0.5 = 9
        // before m_14167_.
        int intactSegments = Math.max(1, Mth.m_14167_(18.0F * integrity));
        long phase = level.m_46467_() / 4L;

        for (int segment = 0; segment < intactSegments; segment++) {
            double theta = Math.PI * 2.0D * segment / 18.0D + phase * 0.035D;
            // segment % 3 - 1 cycles through -1, 0, 1, stacking the ring in three bands around
            // center.
            double y = (segment % 3 - 1) * player.m_20206_() * 0.32D;
            double radius = 0.82D + 0.13D * Math.cos(segment * Math.PI / 3.0D);
            Vec3 point = center.m_82520_(Math.cos(theta) * radius, y, Math.sin(theta) * radius);
            sendPoint(level, segment % 4 == 0 ? GREEN_GOLD : JADE, point);
        }

        // Inner frame is always 6 columns by 3 rows, 18 DEEP_JADE points, regardless of integrity.
        for (int column = 0; column < 6; column++) {
            double theta = Math.PI * 2.0D * column / 6.0D + phase * 0.025D;
            for (int row = 0; row < 3; row++) {
                double y = (row - 1) * player.m_20206_() * 0.28D;
                double radius = 0.70D + 0.14D * Math.cos(row * Math.PI / 2.0D);
                sendPoint(level, DEEP_JADE,
                        center.m_82520_(Math.cos(theta) * radius, y, Math.sin(theta) * radius));
            }
        }
    }

    private static void emitSpectralTortoise(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        Vec3 forward = horizontalForward(player);
        // right is forward turned a quarter turn in the horizontal plane, so the shape is drawn
        // across the player's back.
        Vec3 right = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        // The figure's origin sits 1.15 blocks behind the player and at 0.82 of m_20206_.
        Vec3 origin = player.m_20182_().m_82546_(forward.m_82490_(1.15D))
                .m_82520_(0.0D, player.m_20206_() * 0.82D, 0.0D);

        // Oval of 30 points, 1.05 wide and 0.66 tall, with every fifth point GREEN_GOLD.
        for (int i = 0; i < 30; i++) {
            double angle = Math.PI * 2.0D * i / 30.0D;
            Vec3 point = origin.m_82549_(right.m_82490_(Math.cos(angle) * 1.05D))
                    .m_82520_(0.0D, Math.sin(angle) * 0.66D, 0.0D);
            sendPoint(level, i % 5 == 0 ? GREEN_GOLD : JADE, point);
        }

        drawLine(level, JADE,
                origin.m_82549_(right.m_82490_(-0.62D)).m_82520_(0.0D, -0.48D, 0.0D),
                origin.m_82549_(right.m_82490_(-1.00D)).m_82520_(0.0D, -0.82D, 0.0D), 5);
        drawLine(level, JADE,
                origin.m_82549_(right.m_82490_(0.62D)).m_82520_(0.0D, -0.48D, 0.0D),
                origin.m_82549_(right.m_82490_(1.00D)).m_82520_(0.0D, -0.82D, 0.0D), 5);
        drawLine(level, GREEN_GOLD,
                origin.m_82520_(0.0D, 0.58D, 0.0D),
                origin.m_82520_(0.0D, 1.02D, 0.0D), 5);
        drawLine(level, DEEP_JADE,
                origin.m_82549_(right.m_82490_(-0.72D)),
                origin.m_82549_(right.m_82490_(0.72D)), 7);
    }

    private static void emitBlockedHit(ServerPlayer player, DamageSource source, ShieldState state) {
        ServerLevel level = player.m_284548_();
        Vec3 center = player.m_20182_().m_82520_(0.0D, player.m_20206_() * 0.52D, 0.0D);
        // Aims at the damage position when there is one, and falls back to horizontalForward when
        // there isn't or the normalized direction is near zero.
        Vec3 direction = source.m_7270_() == null ? horizontalForward(player)
                : source.m_7270_().m_82546_(center).m_82541_();
        if (direction.m_82556_() < 0.00001D) {
            direction = horizontalForward(player);
        }

        Vec3 impact = center.m_82549_(direction.m_82490_(0.82D));
        level.m_8767_(GREEN_GOLD, impact.f_82479_, impact.f_82480_, impact.f_82481_,
                8, 0.16D, 0.16D, 0.16D, 0.025D);

        float integrity = Mth.m_14036_(state.remaining / state.maximum, 0.0F, 1.0F);
        // From 2 cracks on a full shield up to 7 on an empty one.
        int cracks = 2 + Mth.m_14143_((1.0F - integrity) * 5.0F);
        for (int i = 0; i < cracks; i++) {
            // Random offset of up to 0.35 radians keeps each hit's crack pattern different.
            double angle = Math.PI * 2.0D * i / cracks + level.f_46441_.m_188500_() * 0.35D;
            Vec3 end = impact.m_82520_(
                    Math.cos(angle) * 0.28D,
                    Math.sin(angle) * 0.36D,
                    Math.sin(angle * 1.7D) * 0.18D
            );
            drawLine(level, i % 2 == 0 ? GREEN_GOLD : JADE, impact, end, 4);
        }

        level.m_5594_(null, player.m_20183_(), SoundEvents.f_144243_,
                SoundSource.PLAYERS, 0.45F, 0.78F + integrity * 0.45F);
    }

    private static void emitShatter(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        Vec3 center = player.m_20182_().m_82520_(0.0D, player.m_20206_() * 0.52D, 0.0D);
        level.m_8767_(JADE, center.f_82479_, center.f_82480_, center.f_82481_,
                46, 0.72D, 0.92D, 0.72D, 0.18D);
        level.m_8767_(GREEN_GOLD, center.f_82479_, center.f_82480_, center.f_82481_,
                30, 0.64D, 0.78D, 0.64D, 0.22D);
        level.m_8767_(ParticleTypes.f_123759_, center.f_82479_, center.f_82480_, center.f_82481_,
                12, 0.52D, 0.62D, 0.52D, 0.08D);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_144050_,
                SoundSource.PLAYERS, 1.0F, 0.68F);
    }

    private static Vec3 horizontalForward(ServerPlayer player) {
        Vec3 forward = player.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
        // A look that is nearly straight up or down has no usable horizontal part, so +Z stands
        // in.
        return forward.m_82556_() < 0.00001D ? new Vec3(0.0D, 0.0D, 1.0D) : forward.m_82541_();
    }

    private static void drawLine(ServerLevel level, ParticleOptions particle, Vec3 start, Vec3 end, int points) {
        // Inclusive bound draws points + 1 particles, covering both ends; 5 gives six.
        for (int i = 0; i <= points; i++) {
            sendPoint(level, particle, start.m_165921_(end, (double) i / points));
        }
    }

    private static void sendPoint(ServerLevel level, ParticleOptions particle, Vec3 point) {
        // One particle with zero spread and zero speed, so it stays on the exact point.
        level.m_8767_(particle, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    /**
     * remaining only goes down after activation. maximum is kept to compute integrity for effects.
     * expiresAt is in the same clock as now.
     */
    private static final class ShieldState {
        private float remaining;
        private final float maximum;
        private final long expiresAt;

        private ShieldState(float remaining, float maximum, long expiresAt) {
            this.remaining = remaining;
            this.maximum = maximum;
            this.expiresAt = expiresAt;
        }
    }
}
