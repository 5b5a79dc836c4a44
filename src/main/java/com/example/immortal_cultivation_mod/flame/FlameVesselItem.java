/*
 * Implements a one-item vessel that captures a special SpiritFlameEntity, keeps its kind and UUID
 * in the stack's custom data, and can either release it back into the world or spend the holder's
 * qi to fire FlameShotEntity projectiles. flame, identity and fill are the only readers and
 * writers of that nested compound, and capture and release both pass permitted and a line-of-sight
 * raycast before changing the stack. Using the item without sneaking starts a charge: the per-tick
 * hook checks that the rising cost is still affordable, plays staged sounds and fires by itself at
 * full charge, while letting go early fires with the partial charge. Sneak-use releases the flame
 * instead.
 */
package com.example.immortal_cultivation_mod.flame;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.client.flame.FlameVesselItemRenderer;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.RenderText;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceObservations;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class FlameVesselItem extends Item {
    /**
     * Key of the nested compound inside the stack's custom data that holds the flame's kind id and
     * UUID; removing it is what empties the vessel.
     */
    public static final String DATA = "immortal_cultivation_mod.flame_vessel";
    /**
     * Base cooldown in ticks after any shot; shoot adds up to 20 more by charge, so a full-charge
     * shot cools down for 40 ticks.
     */
    public static final int SHOT_COOLDOWN = 20;
    /**
     * Ticks of held use at which chargeFraction reaches 1 and the per-tick hook fires on its own.
     */
    public static final int FULL_CHARGE_TICKS = 90;
    /**
     * Ticks of holding before charge effects count as ready and the flame_charged observation is
     * recorded.
     */
    public static final int CHARGE_VFX_DELAY_TICKS = 6;

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // The renderer is built on first request and then reused for every later render of this
        // item.
        consumer.accept(new IClientItemExtensions() {
            private BlockEntityWithoutLevelRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) renderer = new FlameVesselItemRenderer();
                return renderer;
            }
        });
    }

    /**
     * Stacks are capped at one, and capture also rejects any stack whose count isn't one.
     */
    public FlameVesselItem(Properties properties) { super(properties.m_41487_(1)); }

    /**
     * Returns the stored kind, or null for other items, empty vessels and non-special kinds. The
     * id comparison means only an exact round trip of a stored id counts, whatever fromId returns
     * for a missing or unknown string.
     */
    public static FlameKind flame(ItemStack stack) {
        if (!(stack.m_41720_() instanceof FlameVesselItem)) return null;
        CompoundTag tag = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        CompoundTag data = tag.m_128469_(DATA);
        FlameKind kind = FlameKind.fromId(data.m_128461_("kind"));
        return kind.special() && kind.id().equals(data.m_128461_("kind")) ? kind : null;
    }

    /**
     * Null when the vessel holds no id; release then leaves the spawned flame with the UUID it was
     * created with.
     */
    public static UUID identity(ItemStack stack) {
        CompoundTag tag = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        CompoundTag data = tag.m_128469_(DATA);
        return data.m_128403_("id") ? data.m_128342_("id") : null;
    }

    /**
     * Passing null or a non-special kind clears the vessel; otherwise the kind id and a UUID (a
     * random one when id is null) replace any earlier contents. The whole tag is written back, so
     * other custom data on the stack is kept.
     */
    public static void fill(ItemStack stack, FlameKind kind, UUID id) {
        CompoundTag tag = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (kind == null || !kind.special()) tag.m_128473_(DATA);
        else {
            CompoundTag data = new CompoundTag();
            data.m_128359_("kind", kind.id());
            data.m_128362_("id", id == null ? UUID.randomUUID() : id);
            tag.m_128365_(DATA, data);
        }
        StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Shared gate for capture and release: the player must be alive, not a spectator, pass the
     * ability flag check and hold this exact stack instance in one hand, and pos must pass every
     * level check here, including the world border, plus the player's item-use check at pos facing
     * up.
     */
    private static boolean permitted(ServerPlayer player, ItemStack stack, BlockPos pos) {
        return player.m_6084_() && !player.m_5833_() && player.m_150110_().f_35938_
            && (stack == player.m_21205_() || stack == player.m_21206_())
            && player.m_284548_().m_46805_(pos) && player.m_284548_().m_46739_(pos)
            && player.m_284548_().m_6857_().m_61937_(pos)
            && player.m_284548_().m_7966_(player, pos) && player.m_36204_(pos, Direction.UP, stack);
    }

    /**
     * Moves a live special flame within 6 blocks (squared distance 36) into an empty vessel. The
     * flame's UUID is stored with its kind so release can respawn it under the same identity.
     */
    public static boolean capture(ServerPlayer player, ItemStack stack, SpiritFlameEntity flame) {
        if (flame(stack) != null || !(stack.m_41720_() instanceof FlameVesselItem) || stack.m_41613_() != 1
            || !flame.m_6084_() || !flame.kind().special() || flame.m_9236_() != player.m_9236_()
            || player.m_20280_(flame) > 36 || !permitted(player, stack, flame.m_20183_())) return false;
        Vec3 target = flame.m_20182_().m_82520_(0, 0.45, 0);
        // Line of sight from the eyes to a point 0.45 above the flame; a block hit counts as cover
        // only if it lands more than 0.3 from that point, so a hit right at the flame doesn't stop
        // the capture.
        BlockHitResult cover = player.m_9236_().m_45547_(new ClipContext(player.m_146892_(), target,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (cover.m_6662_() != HitResult.Type.MISS && cover.m_82450_().m_82557_(target) > 0.3 * 0.3) return false;
        FlameKind kind = flame.kind();
        // The stack is filled before the entity is discarded, and the inventory is marked changed
        // at the end so the new contents are picked up.
        fill(stack, kind, flame.m_20148_());
        flame.m_146870_();
        DaoGuidanceObservations.record(player, "flame_captured");
        // Particles run from the flame to a point 0.3 ahead of the eyes, showing the flame flowing
        // into the vessel.
        transferParticles(player.m_284548_(), target, player.m_146892_().m_82549_(player.m_20154_().m_82490_(0.3)), kind);
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11771_, SoundSource.PLAYERS, 0.7F, 1.2F);
        player.m_5661_(Component.m_237110_("message.immortal_cultivation_mod.flame_vessel.capture",
            kind.displayName()), true);
        player.m_150109_().m_6596_();
        return true;
    }

    /**
     * Spawns the stored flame at target and empties the vessel. Target must be within 6 blocks
     * (squared 36), and both its block and the block above must have empty collision shapes, so
     * the flame is not placed inside a solid block.
     */
    public static boolean release(ServerPlayer player, ItemStack stack, Vec3 target) {
        FlameKind kind = flame(stack);
        BlockPos pos = BlockPos.m_274446_(target);
        if (kind == null || player.m_20238_(target) > 36 || !permitted(player, stack, pos)
            || !player.m_9236_().m_8055_(pos).m_60812_(player.m_9236_(), pos).m_83281_()
            || !player.m_9236_().m_8055_(pos.m_7494_()).m_60812_(player.m_9236_(), pos.m_7494_()).m_83281_()) return false;
        SpiritFlameEntity flame = new SpiritFlameEntity(ModEntities.SPIRIT_FLAME.get(), player.m_9236_());
        flame.setKind(kind);
        UUID id = identity(stack);
        // Reusing the captured UUID keeps the flame's identity across capture and release.
        if (id != null) flame.m_20084_(id);
        flame.m_146884_(target);
        // If the level refuses the entity, the vessel keeps its flame and nothing else happens.
        if (!player.m_284548_().m_7967_(flame)) return false;
        fill(stack, null, null);
        DaoGuidanceObservations.record(player, "flame_released");
        transferParticles(player.m_284548_(), player.m_146892_(), target.m_82520_(0, 0.45, 0), kind);
        player.m_284548_().m_5594_(null, pos, SoundEvents.f_11874_, SoundSource.PLAYERS, 0.6F, 0.8F);
        player.m_150109_().m_6596_();
        return true;
    }

    /**
     * Spawns one particle at each of steps+1 evenly spaced points, both ends included. steps is
     * six per block of distance clamped to 8..36: 3 blocks gives 18 steps (19 particles), 0.5
     * blocks is raised to 8, 10 blocks is cut to 36. Since steps is at least 8 there is no
     * division by zero; equal endpoints just stack particles at one point.
     */
    public static void transferParticles(ServerLevel level, Vec3 from, Vec3 to, FlameKind kind) {
        Vec3 direction = to.m_82546_(from);
        int steps = GameApi.clamp((int) (direction.m_82553_() * 6), 8, 36);
        for (int i = 0; i <= steps; i++) {
            Vec3 position = from.m_82549_(direction.m_82490_((double) i / steps));
            level.m_8767_(FlameParticles.type(kind), position.f_82479_, position.f_82480_, position.f_82481_,
                1, 0.03, 0.03, 0.03, 0.015);
        }
    }

    /**
     * Uncharged shot: base cost, the near-eye spawn point and speed 1.4.
     */
    public static boolean shoot(ServerPlayer player, ItemStack stack) {
        return shoot(player, stack, 0.0F);
    }

    /**
     * Fires one shot with charge in 0..1. It returns false with no side effects when the vessel is
     * empty, the player can't act, the stack isn't in a hand, the item is cooling down or a
     * non-creative player lacks qi; qi is taken only after the entity has spawned.
     */
    private static boolean shoot(ServerPlayer player, ItemStack stack, float charge) {
        FlameKind kind = flame(stack);
        if (kind == null || player.m_5833_() || !player.m_6084_()
            || (stack != player.m_21205_() && stack != player.m_21206_())
            || player.m_36335_().m_41519_(stack.m_41720_())) return false;
        int cost = chargedShotCost(kind, charge);
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (!player.m_7500_() && data.qi() < cost) {
            player.m_5661_(Component.m_237110_("message.immortal_cultivation_mod.flame_vessel.qi", cost), true);
            return false;
        }
        FlameShotEntity shot = new FlameShotEntity(ModEntities.FLAME_SHOT.get(), player.m_9236_());
        shot.m_5602_(player);
        shot.setKind(kind);
        shot.setCharge(charge);
        Vec3 start = player.m_146892_();
        // Uncharged shots start 0.35 ahead of and 0.1 below the eyes; charged shots start at the
        // charge ball's position, with the fraction scaled back to ticks for chargeOrigin.
        Vec3 fallbackOrigin = charge > 0
            ? chargeOrigin(player, charge * FULL_CHARGE_TICKS)
            : start.m_82549_(player.m_20154_().m_82490_(0.35)).m_82520_(0, -0.1, 0);
        // Raycast from the eyes to the chosen origin; if a block is in the way, the shot starts at
        // the hit point pulled 0.08 back along the look vector so it doesn't start inside the
        // wall.
        BlockHitResult cover = player.m_9236_().m_45547_(new ClipContext(start, fallbackOrigin,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 release = cover.m_6662_() == HitResult.Type.MISS ? fallbackOrigin
            : cover.m_82450_().m_82546_(player.m_20154_().m_82490_(0.08));
        // Lowered by half its height so the shot's centre, not its base, sits at the release
        // point.
        shot.m_146884_(release.m_82520_(0, -shot.m_20206_() * 0.5, 0));
        shot.m_37251_(player, player.m_146909_(), player.m_146908_(), 0,
            charge > 0 ? ChargedFlameShape.flightSpeed(charge, 0) : 1.4F, 0.4F);
        if (!player.m_284548_().m_7967_(shot)) return false;
        DaoGuidanceObservations.record(player, "flame_shot");
        if (charge > 0) DaoGuidanceObservations.record(player, "giant_shot");
        if (!player.m_7500_()) {
            // The snapshot read before spawning is reused, so qi becomes qi minus cost; syncing
            // then sends the new value to the client.
            ModAttachments.setData(player, data.withQi(data.qi() - cost));
            ServerEvents.syncPlayerData(player);
        }
        // For example charge 0.5 gives 20 + 10 = 30 ticks of cooldown.
        player.m_36335_().m_41524_(stack.m_41720_(), SHOT_COOLDOWN + Math.round(20 * charge));
        // Fuller charges sound louder and deeper: charge 1 plays at volume 1.1 and pitch 0.7.
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11874_,
            SoundSource.PLAYERS, 0.6F + charge * 0.5F, 1.1F - charge * 0.4F);
        return true;
    }

    // A tenth of the flame's cultivation level maximum qi, rounded up.
    public static int shotCost(FlameKind kind) {
        long cap = CultivationLevels.getLevelDef(kind.damageCultivationLevel()).maxQi();
        // Adding 9 before integer division rounds up: maxQi 95 gives 104/10 = 10, maxQi 101 gives
        // 110/10 = 11.
        return (int) ((cap + 9) / 10);
    }

    /**
     * The first 4 ticks give no charge, then it rises linearly to 1 at FULL_CHARGE_TICKS: 47 ticks
     * gives 43/86 = 0.5. Negative values under 4 ticks are clamped to 0.
     */
    public static float chargeFraction(int usedTicks) {
        return GameApi.clamp((usedTicks - 4) / (float) (FULL_CHARGE_TICKS - 4), 0.0F, 1.0F);
    }

    /**
     * Cost runs from one to three times the base cost: base 10 at charge 0.5 gives ceil(10 * 2) =
     * 20, and at charge 1 gives 30.
     */
    public static int chargedShotCost(FlameKind kind, float charge) {
        return (int) Math.ceil(shotCost(kind) * (1 + 2 * GameApi.clamp(charge, 0.0F, 1.0F)));
    }

    /**
     * A null kind is never affordable; creative players skip the qi comparison.
     */
    public static boolean canAffordCharge(FlameKind kind, int usedTicks, int qi, boolean creative) {
        return kind != null && (creative || qi >= chargedShotCost(kind, chargeFraction(usedTicks)));
    }

    public static boolean chargeEffectsReady(FlameKind kind, int usedTicks, int qi, boolean creative) {
        return usedTicks >= CHARGE_VFX_DELAY_TICKS && canAffordCharge(kind, usedTicks, qi, creative);
    }

    @Override
    public int m_8105_(ItemStack stack) { return 72000; }

    @Override
    public UseAnim m_6164_(ItemStack stack) { return UseAnim.NONE; }

    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity user, int usedTicks) {
        if (user instanceof ServerPlayer player && player.m_21211_() == stack) {
            shoot(player, stack, chargeFraction(m_8105_(stack) - usedTicks));
        }
    }

    @Override
    public void m_5929_(Level level, LivingEntity living, ItemStack stack, int usedTicks) {
        FlameKind kind = flame(stack);
        if (kind == null || !living.m_6084_() || living.m_5833_()) {
            living.m_5810_();
            return;
        }
        int used = m_8105_(stack) - usedTicks;
        if (!(level instanceof ServerLevel serverLevel) || !(living instanceof ServerPlayer player)) return;
        // Cost rises as charge builds, so a charge that was affordable at the start is cancelled,
        // with a message giving the current cost, once qi no longer covers it.
        if (!canAffordCharge(kind, used, ModAttachments.getData(player).qi(), player.m_7500_())) {
            player.m_5810_();
            player.m_5661_(Component.m_237110_("message.immortal_cultivation_mod.flame_vessel.qi",
                chargedShotCost(kind, chargeFraction(used))), true);
            return;
        }
        if (used >= CHARGE_VFX_DELAY_TICKS) {
            DaoGuidanceObservations.record(player, "flame_charged");
        }
        // At full charge the shot fires by itself and use stops.
        if (used >= FULL_CHARGE_TICKS) {
            if (player.m_21211_() == stack) shoot(player, stack, 1.0F);
            player.m_5810_();
            return;
        }
        // Four staged sound cues, with a different sound at tick 70 and different choices for
        // NETHER; volume and pitch rise with time held, e.g. tick 30 gives volume 0.25 + 30/180 ≈
        // 0.42.
        if (used == 6 || used == 30 || used == 70 || used == 87) {
            SoundEvent sound = used == 70 ? kind == FlameKind.NETHER
                ? SoundEvents.f_11922_ : SoundEvents.f_11739_
                : kind == FlameKind.NETHER ? GameApi.soundValue(SoundEvents.f_12404_) : SoundEvents.f_11737_;
            serverLevel.m_5594_(null, player.m_20183_(), sound,
                SoundSource.PLAYERS, 0.25F + used / 180.0F, 0.55F + used / 180.0F);
        }
    }

    /**
     * Places the charge ball in front of the eyes, further out as its radius grows, 0.22 toward
     * the side of the hand in use and 0.2 below eye height.
     */
    public static Vec3 chargeOrigin(LivingEntity living, float charge) {
        Vec3 forward = living.m_20154_();
        Vec3 side = forward.m_82537_(new Vec3(0, 1, 0));
        // Looking straight up or down makes the cross product with up nearly zero, so a fixed x
        // axis is used instead.
        if (side.m_82556_() < 0.001) side = new Vec3(1, 0, 0);
        // +1 for a right main arm; using the off hand flips the side.
        int hand = living.m_5737_() == HumanoidArm.RIGHT ? 1 : -1;
        if (living.m_7655_() == InteractionHand.OFF_HAND) hand = -hand;
        return living.m_146892_()
            .m_82549_(forward.m_82490_(0.75 + ChargedFlameShape.radius(charge) * 1.15))
            .m_82549_(side.m_82541_().m_82490_(hand * 0.22)).m_82520_(0, -0.2, 0);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // An empty vessel passes, so using it does nothing.
        if (flame(stack) == null) return InteractionResultHolder.m_19098_(stack);
        // Without sneaking, use starts a charge; the qi check here runs on the server only and
        // against the base cost only, the rising cost being checked each tick.
        if (!player.m_6144_()) {
            if (!player.m_6084_() || player.m_5833_() || player.m_36335_().m_41519_(this))
                return InteractionResultHolder.m_19100_(stack);
            if (!level.f_46443_ && !player.m_7500_()
                && ModAttachments.getData(player).qi() < shotCost(flame(stack))) {
                player.m_5661_(Component.m_237110_("message.immortal_cultivation_mod.flame_vessel.qi",
                    shotCost(flame(stack))), true);
                return InteractionResultHolder.m_19100_(stack);
            }
            player.m_6672_(hand);
            return InteractionResultHolder.m_19096_(stack);
        }
        // Sneaking releases the flame, which happens on the server only; the client returns
        // without acting.
        if (level.f_46443_) return InteractionResultHolder.m_19090_(stack);
        if (!(player instanceof ServerPlayer server)) return InteractionResultHolder.m_19100_(stack);
        Vec3 start = player.m_146892_();
        Vec3 end = start.m_82549_(player.m_20154_().m_82490_(4));
        BlockHitResult cover = level.m_45547_(new ClipContext(start, end,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 target;
        // A block hit within 4 blocks puts the target 0.6 out from the hit face along its normal;
        // otherwise the target is the horizontal look direction doubled, added to the feet
        // position and raised 0.2.
        if (cover.m_6662_() == HitResult.Type.BLOCK) target = cover.m_82450_().m_82520_(
            cover.m_82434_().m_122436_().m_123341_() * 0.6,
            cover.m_82434_().m_122436_().m_123342_() * 0.6,
            cover.m_82434_().m_122436_().m_123343_() * 0.6);
        else target = player.m_20182_().m_82549_(player.m_20154_().m_82542_(2, 0, 2)).m_82520_(0, 0.2, 0);
        boolean done = release(server, stack, target);
        return done ? InteractionResultHolder.m_19096_(stack) : InteractionResultHolder.m_19100_(stack);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        // Clicking a block behaves like a plain use; with no player it passes.
        Player player = context.m_43723_();
        return player == null ? InteractionResult.PASS
            : m_7203_(context.m_43725_(), player, context.m_43724_()).m_19089_();
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // Using the vessel on an entity always passes.
        return InteractionResult.PASS;
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // Filled vessels are named after their flame's kind.
        FlameKind kind = flame(stack);
        return kind == null ? super.m_7626_(stack)
            : Component.m_237110_("item.immortal_cultivation_mod.flame_vessel.filled", kind.displayName());
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        // Empty vessels show one gray line; filled ones list the kind's stats and the base and
        // full-charge shot costs.
        FlameKind kind = flame(stack);
        if (kind == null) {
            tooltip.add(Component.m_237115_("tooltip.immortal_cultivation_mod.flame_vessel.empty")
                .m_130940_(ChatFormatting.GRAY));
            return;
        }
        tooltip.add(kind.displayName().m_6881_().m_130938_(
            style -> RenderText.withColor(style, kind.color())));
        tooltip.add(Component.m_237110_("tooltip.immortal_cultivation_mod.flame_vessel.power",
            kind.power()).m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237110_("tooltip.immortal_cultivation_mod.flame_vessel.stability",
            kind.stability()).m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237110_("tooltip.immortal_cultivation_mod.flame_vessel.grade",
            kind.maxGrade()).m_130940_(ChatFormatting.YELLOW));
        tooltip.add(Component.m_237110_("tooltip.immortal_cultivation_mod.flame_vessel.heat",
            kind.minTemperature(), kind.maxTemperature()).m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237110_("tooltip.immortal_cultivation_mod.flame_vessel.combat",
            damageText(kind.shotDamage()), damageText(kind.contactDamagePerSecond()))
            .m_130940_(ChatFormatting.RED));
        tooltip.add(Component.m_237115_("tooltip.immortal_cultivation_mod.flame_vessel.bonus." + kind.id())
            .m_130940_(ChatFormatting.DARK_AQUA));
        tooltip.add(Component.m_237110_("tooltip.immortal_cultivation_mod.flame_vessel.controls",
            shotCost(kind), chargedShotCost(kind, 1)).m_130940_(ChatFormatting.GRAY));
    }

    /**
     * One decimal place with a trailing .0 dropped: 3.0 becomes "3" and 2.46 becomes "2.5";
     * Locale.ROOT keeps the dot as separator.
     */
    private static String damageText(float value) {
        String text = String.format(Locale.ROOT, "%.1f", value);
        return text.endsWith(".0") ? text.substring(0, text.length() - 2) : text;
    }
}
