/*
 * Implements a banner weapon that stores a soul count in its stack's custom data and spends those
 * souls on attacks whose damage grows with the count. The count is clamped to a capacity chosen by
 * the weapon's tier, and each attack keeps 99% or 95% of what was stored. Using the item while
 * sneaking plants it as a ShihunfanEntity. Using it otherwise, with enough qi and no cooldown,
 * launches a soul wave and fifty ghost entities at the aimed target. A sneaking swing fires a
 * short frontal soul wind slash, and NPC casters get a line-of-sight beam. Every effect is drawn
 * as particle bursts sent from the server level, with counts scaled by how full the banner is.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.entity.ModelBonePartEntity;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.entity.ShihunfanEntity;
import com.example.immortal_cultivation_mod.entity.ShihunfanGhostEntity;
import com.example.immortal_cultivation_mod.entity.ShihunfanSoulWaveEntity;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.network.WeaponUseAnimations;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * GeoItem supplies the GeckoLib rendering hooks, and the SoulStorageWeapon overrides delegate to
 * the static soul helpers, so callers holding either view see the same stored value.
 */
public class ShihunfanItem extends Item implements GeoItem, SoulStorageWeapon {
    /**
     * Custom-data key holding the soul count as a double. setSoulAmount removes the key when the
     * count drops to about zero.
     */
    private static final String SOUL_AMOUNT = "immortal_cultivation_mod.shihunfan_souls";
    /**
     * Persistent player-data key holding the game time of the last soul wind slash. It enforces a
     * gap of at least four ticks between slashes.
     */
    private static final String LAST_SOUL_WIND_SLASH = "ImmortalCultivationLastSoulWindSlash";
    public static final String CAPTURED_SOUL_TAG = "ImmortalCultivationShihunfanCapturedSoul";
    /**
     * Qi is taken from the player's cultivation data, or through NpcProfile for NPCs, and only
     * after every other check has passed.
     */
    private static final int BEAM_QI_COST = 100;
    private static final int HUNDRED_GHOST_QI_COST = 500;
    /**
     * Cooldown in ticks, which is ten seconds at the standard twenty ticks per second.
     */
    private static final int HUNDRED_GHOST_COOLDOWN_TICKS = 200;
    /**
     * Horizontal reach of the slash's hit test. The slash's particle arc radius is also derived
     * from it.
     */
    private static final double SOUL_WIND_RANGE = 5.0;
    /**
     * Maximum reach of the hundred-ghost aiming ray and of the player beam.
     */
    private static final double BEAM_RANGE = 32.0;
    /**
     * Capacity per weapon tier, indexed by the clamped tier in maxSoulCapacity. For example, tier
     * 3 holds at most 750 souls.
     */
    private static final long[] SOUL_CAPACITIES = {
            50L,
            100L,
            250L,
            750L,
            2500L,
            10_000L,
            50_000L,
            500_000L
    };
    /**
     * Each dust colour is an RGB triple in the 0 to 1 range, followed by the particle scale.
     */
    private static final DustParticleOptions DARK_DUST = new DustParticleOptions(
            new Vector3f(0.14F, 0.01F, 0.20F), 1.25F);
    private static final DustParticleOptions BLACK_MIST = new DustParticleOptions(
            new Vector3f(0.025F, 0.020F, 0.035F), 1.55F);
    private static final DustParticleOptions SMOKY_GRAY = new DustParticleOptions(
            new Vector3f(0.18F, 0.19F, 0.21F), 1.15F);
    private static final DustParticleOptions GHOST_CYAN = new DustParticleOptions(
            new Vector3f(0.11F, 0.43F, 0.47F), 1.0F);
    private static final DustParticleOptions GHOST_GREEN = new DustParticleOptions(
            new Vector3f(0.40F, 0.68F, 0.47F), 0.9F);

    /**
     * GeckoLib animation state for this item, created once per item instance.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public ShihunfanItem(Properties properties) {
        super(properties.m_41487_(1));
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // The renderer is built lazily on first request and then reused, so it is only constructed
        // where the client asks for it.
        consumer.accept(new IClientItemExtensions() {
            private ShihunfanItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    renderer = new ShihunfanItemRenderer();
                }
                return renderer;
            }
        });
    }

    /**
     * No controllers are registered. The visible use animation comes from WeaponUseAnimations
     * instead.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            // Sneaking plants the banner; otherwise it unleashes the hundred ghost march.
            InteractionResultHolder<ItemStack> result = player.m_6144_()
                    ? deploy(level, serverPlayer, hand, stack)
                    : hundredGhostMarch(serverPlayer, stack)
                    ? InteractionResultHolder.m_19090_(stack)
                    : InteractionResultHolder.m_19100_(stack);
            // The banner animation plays only when the chosen action reports that it was taken.
            // Failed attempts, such as having no souls or no qi, show nothing.
            if (result.m_19089_().m_19077_()) {
                WeaponUseAnimations.play(serverPlayer, WeaponUseAnimations.Type.BANNER);
            }
            return result;
        }
        return InteractionResultHolder.m_19092_(stack, true);
    }

    /** A swing of the banner while sneaking sends a soul wind slash; the swing itself goes on. */
    @Override
    public boolean onEntitySwing(ItemStack stack, LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            soulWindSlash(player);
        }
        return false;
    }

    /**
     * Returns true whenever a slash is fired, even if no enemy is in reach. It requires the banner
     * in the main hand, sneaking, a four-tick gap since the last slash, and a positive soul count.
     */
    public static boolean soulWindSlash(ServerPlayer player) {
        ItemStack stack = player.m_21205_();
        if (!stack.m_150930_(ModItems.SHIHUNFAN.get()) || !player.m_6144_()) {
            return false;
        }
        long now = player.m_9236_().m_46467_();
        // A player who has never slashed has no stored timestamp, so the gap is measured from zero
        // and the first slash passes.
        if (now - player.getPersistentData().m_128454_(LAST_SOUL_WIND_SLASH) < 4) {
            return false;
        }
        double souls = getSoulAmount(stack);
        if (souls <= 0.0) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.shihunfan.no_souls"), true);
            return false;
        }
        // The timestamp is written only after the soul check, so an empty banner does not start
        // the gap.
        player.getPersistentData().m_128356_(LAST_SOUL_WIND_SLASH, now);
        Vec3 forward = horizontalDirection(player.m_20154_());
        // The slash starts at 55% of the player's height, so the arc and the height test are
        // centred on the upper body.
        Vec3 origin = player.m_20182_().m_82520_(0.0, player.m_20206_() * 0.55, 0.0);
        float soulDensity = soulDensity(stack, souls);
        double baseDamage = Math.max(1.0, QiInfusedWeapon.baseAttackDamage(stack));
        // Each soul adds half a point of damage on top of the base, capped at one billion before
        // the cast to float. For example, base 7 with 200 souls gives 7 + 200 × 0.05 × 10 = 107.
        float damage = (float) Math.min(1_000_000_000.0, baseDamage + souls * 0.05 * 10.0);
        // One percent of the stored souls is spent per slash, so 200 becomes 198.
        setSoulAmount(stack, souls * 0.99);
        ServerLevel level = player.m_284548_();
        renderSoulWindSlash(level, origin, forward, soulDensity);
        // The box is only a broad search of 5 blocks sideways and 3 vertically. The loop below
        // does the exact range, height and arc tests.
        AABB area = player.m_20191_().m_82377_(SOUL_WIND_RANGE, 3.0, SOUL_WIND_RANGE);
        DamageSource damageSource = player.m_269291_().m_269104_(player, player);
        // The candidate filter is the shared isEnemy check, so the slash and the march aim judge
        // targets the same way.
        for (LivingEntity target : level.m_6443_(LivingEntity.class, area, living -> isEnemy(player, living))) {
            Vec3 offset = target.m_20191_().m_82399_().m_82546_(origin);
            Vec3 horizontal = new Vec3(offset.f_82479_, 0.0, offset.f_82481_);
            // The dot product with forward must be at least 0.5, which allows up to 60 degrees
            // either side of the facing direction. A target centred on the origin skips the
            // direction test and is hit.
            double distance = horizontal.m_82553_();
            // Only targets within range, height and the frontal arc of the slash are hit.
            if (distance > SOUL_WIND_RANGE
                    || Math.abs(offset.f_82480_) > 2.75
                    || distance > 0.0001
                    && horizontal.m_82490_(1.0 / distance).m_82526_(forward) < 0.5) {
                continue;
            }
            // Every target that passes takes the same damage, from a source that names the player
            // as both attacker and cause.
            target.m_6469_(damageSource, damage);
            renderSoulImpact(level, target.m_20191_().m_82399_(), soulDensity, true);
        }
        return true;
    }

    /**
     * Checks run in the order cooldown, souls, qi, then wave creation. Qi, souls and cooldown are
     * only charged once the wave entity exists, so a failed creation costs nothing.
     */
    private static boolean hundredGhostMarch(ServerPlayer player, ItemStack stack) {
        if (player.m_36335_().m_41519_(stack.m_41720_())) {
            return false;
        }
        double souls = getSoulAmount(stack);
        if (souls <= 0.0) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.shihunfan.no_souls"), true);
            return false;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (data.qi() < HUNDRED_GHOST_QI_COST) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.not_enough_qi"), true);
            return false;
        }
        double baseDamage = Math.max(1.0, QiInfusedWeapon.baseAttackDamage(stack));
        // Each soul adds 5 damage to the base. For example, base 7 with 100 souls gives 507,
        // capped at one billion.
        float damage = (float) Math.min(1_000_000_000.0, baseDamage + souls * 5.0);
        ShihunfanSoulWaveEntity wave = ShihunfanSoulWaveEntity.create(player.m_284548_(), player, player.m_20154_(),
                damage, soulDensity(stack, souls));
        if (wave == null) {
            return false;
        }
        // The aim point is computed before any cost is charged. The ghosts fly toward it while the
        // wave uses the raw look direction.
        Vec3 ghostTarget = hundredGhostTarget(player);
        ModAttachments.setData(player, data.withQi(data.qi() - HUNDRED_GHOST_QI_COST));
        // The reduced qi is pushed to the client right after it is stored.
        ServerEvents.syncPlayerData(player);
        // The march keeps 95% of the souls, so 100 becomes 95.
        setSoulAmount(stack, souls * 0.95);
        player.m_284548_().m_7967_(wave);
        spawnHundredGhosts(player.m_284548_(), player, ghostTarget);
        // The cooldown is keyed by the stack's item, and it is the first check at the top of this
        // method.
        player.m_36335_().m_41524_(stack.m_41720_(), HUNDRED_GHOST_COOLDOWN_TICKS);
        return true;
    }

    /**
     * Casts a ray up to BEAM_RANGE that stops at the first solid block. It then looks for an enemy
     * along that shortened ray, within a box around the path grown by 3 blocks. It returns the
     * enemy's box centre if one is found, otherwise the block hit point or the ray's far end.
     */
    private static Vec3 hundredGhostTarget(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        Vec3 start = player.m_146892_();
        Vec3 look = player.m_20154_();
        Vec3 maximumEnd = start.m_82549_(look.m_82490_(BEAM_RANGE));
        HitResult blockHit = level.m_45547_(new ClipContext(start, maximumEnd,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 blockedEnd = blockHit.m_6662_() == HitResult.Type.MISS ? maximumEnd : blockHit.m_82450_();
        AABB search = player.m_20191_().m_82369_(look.m_82490_(BEAM_RANGE)).m_82400_(3.0);
        EntityHitResult entityHit = ProjectileUtil.m_37304_(level, player, start, blockedEnd, search, candidate -> {
            // Model part entities are resolved to the living entity they belong to. Candidates
            // that resolve to nothing are skipped.
            LivingEntity living = ModelBonePartEntity.resolveLiving(candidate);
            return living != null && isEnemy(player, living);
        });
        return entityHit == null ? blockedEnd : entityHit.m_82443_().m_20191_().m_82399_();
    }

    /**
     * Spawns fifty ghosts in a cloud around the player, each aimed at a slightly different point
     * near the target.
     */
    private static void spawnHundredGhosts(ServerLevel level, ServerPlayer player, Vec3 target) {
        Vec3 forward = horizontalDirection(player.m_20154_());
        // This is forward rotated 90 degrees in the horizontal plane, giving the sideways axis for
        // the spawn spread.
        Vec3 side = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
        Vec3 center = player.m_20182_().m_82520_(0.0, 1.0, 0.0);
        for (int i = 0; i < 50; i++) {
            // The offsets span -6 to 6 blocks sideways, -2 to 6 blocks forward, and -1 to 5 blocks
            // up from a point one block above the feet.
            double sideOffset = (level.f_46441_.m_188500_() - 0.5) * 12.0;
            double forwardOffset = -2.0 + level.f_46441_.m_188500_() * 8.0;
            double heightOffset = -1.0 + level.f_46441_.m_188500_() * 6.0;
            Vec3 start = center.m_82549_(side.m_82490_(sideOffset))
                    .m_82549_(forward.m_82490_(forwardOffset))
                    .m_82520_(0.0, heightOffset, 0.0);
            // Each ghost's target is jittered by up to one block per axis, so the ghosts do not
            // converge on a single point.
            Vec3 scatteredTarget = target.m_82520_((level.f_46441_.m_188500_() - 0.5) * 2.0,
                    (level.f_46441_.m_188500_() - 0.5) * 2.0,
                    (level.f_46441_.m_188500_() - 0.5) * 2.0);
            ShihunfanGhostEntity ghost = ModEntities.SHIHUNFAN_GHOST.get().m_20615_(level);
            // A ghost that fails to be created is skipped, and the rest of the fifty still spawn.
            if (ghost != null) {
                ghost.initialize(start, scatteredTarget);
                level.m_7967_(ghost);
            }
        }
    }

    /**
     * The planted entity receives a one-count stack taken from the held banner, so it carries that
     * stack's data. The held stack is then shrunk by one and written back into the hand. If the
     * entity cannot be created, nothing is consumed.
     */
    private static InteractionResultHolder<ItemStack> deploy(Level level, ServerPlayer player,
                                                             InteractionHand hand, ItemStack stack) {
        ShihunfanEntity entity = ShihunfanEntity.create(level, player, placementPosition(player), stack.m_255036_(1));
        if (entity == null) {
            return InteractionResultHolder.m_19100_(stack);
        }
        level.m_7967_(entity);
        stack.m_41774_(1);
        player.m_21008_(hand, stack);
        return InteractionResultHolder.m_19090_(stack);
    }

    /**
     * A block hit within 6 blocks places the banner at the centre of the block next to the face
     * that was hit. Otherwise it goes 2 blocks ahead of the feet along the horizontal look
     * direction.
     */
    private static Vec3 placementPosition(ServerPlayer player) {
        HitResult hit = player.m_19907_(6.0, 0.0F, false);
        if (hit instanceof BlockHitResult blockHit && hit.m_6662_() == HitResult.Type.BLOCK) {
            BlockPos pos = blockHit.m_82425_().m_121945_(blockHit.m_82434_());
            return Vec3.m_82539_(pos);
        }
        Vec3 look = player.m_20154_();
        Vec3 horizontal = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // Looking straight up or down leaves no horizontal component, so the direction falls back
        // to +Z to avoid normalising a zero vector.
        if (horizontal.m_82556_() < 0.0001) {
            horizontal = new Vec3(0.0, 0.0, 1.0);
        }
        return player.m_20182_().m_82549_(horizontal.m_82541_().m_82490_(2.0));
    }

    private static boolean fireBeam(ServerPlayer player, ItemStack stack) {
        double souls = getSoulAmount(stack);
        if (souls <= 0.0) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.shihunfan.no_souls"), true);
            return false;
        }
        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (data.qi() < BEAM_QI_COST) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.not_enough_qi"), true);
            return false;
        }

        ServerLevel level = player.m_284548_();
        Vec3 start = player.m_146892_().m_82549_(player.m_20154_().m_82490_(0.45));
        Vec3 maximumEnd = start.m_82549_(player.m_20154_().m_82490_(BEAM_RANGE));
        HitResult blockHit = level.m_45547_(new ClipContext(start, maximumEnd,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        Vec3 blockedEnd = blockHit.m_6662_() == HitResult.Type.MISS ? maximumEnd : blockHit.m_82450_();
        AABB search = player.m_20191_().m_82369_(player.m_20154_().m_82490_(BEAM_RANGE)).m_82400_(1.0);
        EntityHitResult entityHit = ProjectileUtil.m_37304_(level, player, start, blockedEnd, search,
                candidate -> {
                    LivingEntity living = ModelBonePartEntity.resolveLiving(candidate);
                    return living != null && living.m_6084_() && living != player;
                });
        Vec3 end = entityHit == null ? blockedEnd : entityHit.m_82450_();

        ModAttachments.setData(player, data.withQi(data.qi() - BEAM_QI_COST));
        ServerEvents.syncPlayerData(player);
        setSoulAmount(stack, souls * 0.95);
        renderBeam(level, start, end);

        LivingEntity target = entityHit == null ? null : ModelBonePartEntity.resolveLiving(entityHit.m_82443_());
        if (target != null) {
            float damage = (float) Math.min(1_000_000_000.0, souls * 5.0);
            target.m_6469_(player.m_269291_().m_269104_(player, player), damage);
        }
        return true;
    }

    /**
     * Returns false and changes nothing unless the caster is a CultivationNpc and every one of
     * these holds: the target is alive and within 32 blocks (1024 is 32 squared), souls and qi
     * suffice, the line of sight is clear, and NpcProfile counts the target as a combat enemy.
     */
    public static boolean fireNpcBeam(PathfinderMob caster, LivingEntity target, ItemStack stack) {
        if (!(caster instanceof CultivationNpc npc) || !target.m_6084_()
                || caster.m_20280_(target) > 1024.0) {
            return false;
        }
        double souls = getSoulAmount(stack);
        if (souls <= 0.0 || NpcProfile.qi(caster, npc.npcArchetype()) < BEAM_QI_COST) {
            return false;
        }
        ServerLevel level = (ServerLevel) caster.m_9236_();
        // The caster is turned toward the target first, so the beam start below follows its new
        // look direction.
        caster.m_21391_(target, 30.0F, 30.0F);
        Vec3 start = caster.m_146892_().m_82549_(caster.m_20154_().m_82490_(0.45));
        Vec3 targetEnd = target.m_146892_();
        HitResult blockHit = level.m_45547_(new ClipContext(start, targetEnd,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        // A block hit noticeably closer than the target's eyes means line of sight is blocked.
        boolean blocked = blockHit.m_6662_() != HitResult.Type.MISS
                && start.m_82557_(blockHit.m_82450_()) + 0.25 < start.m_82557_(targetEnd);
        if (blocked || !NpcProfile.isCombatEnemy(caster, target)) {
            return false;
        }
        Vec3 end = targetEnd;
        // Qi is spent only after every check has passed. If spending fails, the souls and the
        // target are left untouched.
        if (!NpcProfile.spendQi(caster, npc.npcArchetype(), BEAM_QI_COST)) {
            return false;
        }
        setSoulAmount(stack, souls * 0.95);
        renderBeam(level, start, end);
        // The NPC beam uses souls alone, without the weapon's base damage. For example, 100 souls
        // give 500.
        float damage = (float) Math.min(1_000_000_000.0, souls * 5.0);
        target.m_6469_(caster.m_269291_().m_269104_(caster, caster), damage);
        return true;
    }

    /**
     * Places dark dust every 0.3 blocks along the line, an extra particle at roughly every third
     * point, and a burst of 18 at the end.
     */
    private static void renderBeam(ServerLevel level, Vec3 start, Vec3 end) {
        Vec3 delta = end.m_82546_(start);
        double length = delta.m_82553_();
        // A near-zero length would make the division below blow up, so nothing is drawn.
        if (length < 0.0001) {
            return;
        }
        Vec3 direction = delta.m_82490_(1.0 / length);
        for (double distance = 0.0; distance <= length; distance += 0.30) {
            Vec3 point = start.m_82549_(direction.m_82490_(distance));
            level.m_8767_(DARK_DUST, point.f_82479_, point.f_82480_, point.f_82481_,
                    1, 0.025, 0.025, 0.025, 0.0);
            if ((int) (distance * 10.0) % 9 == 0) {
                level.m_8767_(ParticleTypes.f_123789_, point.f_82479_, point.f_82480_, point.f_82481_,
                        1, 0.02, 0.02, 0.02, 0.01);
            }
        }
        level.m_8767_(ParticleTypes.f_123771_, end.f_82479_, end.f_82480_, end.f_82481_,
                18, 0.30, 0.30, 0.30, 0.06);
    }

    /**
     * The arc runs from -62 to 62 degrees in 4 degree steps, with 2 to 5 stacked layers. For
     * example, density 0.5 gives 2 + round(1.5) = 4 layers, an outer radius of 5 - 0.75 + 0.375 =
     * 4.625, and heights of -0.27, -0.09, 0.09 and 0.27.
     */
    private static void renderSoulWindSlash(ServerLevel level, Vec3 origin, Vec3 forward, float density) {
        Vec3 side = new Vec3(-forward.f_82481_, 0.0, forward.f_82479_);
        int layers = 2 + Math.round(density * 3.0F);
        double outerRadius = SOUL_WIND_RANGE - 0.75 + density * 0.75;
        for (int angle = -62; angle <= 62; angle += 4) {
            double radians = Math.toRadians(angle);
            Vec3 radial = forward.m_82490_(Math.cos(radians)).m_82549_(side.m_82490_(Math.sin(radians)));
            for (int layer = 0; layer < layers; layer++) {
                // Each inner layer sits 0.2 blocks closer to the origin. The height term centres
                // the layers around the origin's height.
                double radius = outerRadius - layer * 0.20;
                double height = (layer - (layers - 1) * 0.5) * 0.18;
                Vec3 point = origin.m_82549_(radial.m_82490_(radius)).m_82520_(0.0, height, 0.0);
                level.m_8767_(layer % 2 == 0 ? BLACK_MIST : DARK_DUST,
                        point.f_82479_, point.f_82480_, point.f_82481_,
                        2, 0.12, 0.12, 0.12, 0.01);
                level.m_8767_(layer % 3 == 0 ? GHOST_CYAN : GHOST_GREEN,
                        point.f_82479_, point.f_82480_, point.f_82481_,
                        1, 0.07, 0.07, 0.07, 0.0);
                // Java's remainder keeps the sign of the angle, but a zero result is still zero,
                // so the extra burst also appears on the negative side of the arc.
                if ((angle + layer) % 12 == 0) {
                    level.m_8767_(ParticleTypes.f_123746_, point.f_82479_, point.f_82480_, point.f_82481_,
                            1 + Math.round(density * 2.0F), 0.12, 0.12, 0.12, 0.015);
                }
            }
        }
        // A line of bursts runs straight ahead from 1 block out to the outer radius every 0.55
        // blocks. The horizontal spread widens with distance to fill the cone.
        for (double distance = 1.0; distance <= outerRadius; distance += 0.55) {
            Vec3 center = origin.m_82549_(forward.m_82490_(distance));
            level.m_8767_(ParticleTypes.f_123783_, center.f_82479_, center.f_82480_, center.f_82481_,
                    3 + Math.round(density * 5.0F), distance * 0.32, 0.28, distance * 0.32, 0.035);
            level.m_8767_(ParticleTypes.f_123789_, center.f_82479_, center.f_82480_, center.f_82481_,
                    2 + Math.round(density * 4.0F), distance * 0.24, 0.24, distance * 0.24, 0.025);
        }
    }

    /**
     * A large impact doubles every particle count and nearly doubles the spread. Most counts also
     * grow with density.
     */
    public static void renderSoulImpact(ServerLevel level, Vec3 point, float density, boolean large) {
        double spread = large ? 0.75 : 0.40;
        int multiplier = large ? 2 : 1;
        level.m_8767_(BLACK_MIST, point.f_82479_, point.f_82480_, point.f_82481_,
                multiplier * (10 + Math.round(density * 14.0F)), spread, spread, spread, 0.06);
        level.m_8767_(DARK_DUST, point.f_82479_, point.f_82480_, point.f_82481_,
                multiplier * (7 + Math.round(density * 10.0F)), spread, spread, spread, 0.08);
        level.m_8767_(ParticleTypes.f_123746_, point.f_82479_, point.f_82480_, point.f_82481_,
                multiplier * (3 + Math.round(density * 7.0F)), spread, spread, spread, 0.08);
        level.m_8767_(ParticleTypes.f_235898_, point.f_82479_, point.f_82480_, point.f_82481_,
                multiplier * (2 + Math.round(density * 5.0F)), spread, spread, spread, 0.05);
        level.m_8767_(ParticleTypes.f_123783_, point.f_82479_, point.f_82480_, point.f_82481_,
                multiplier * 8, spread, spread, spread, 0.04);
    }

    /**
     * Steps every 0.25 blocks from start to end, and draws nothing when the two points coincide.
     */
    public static void renderSoulTrail(ServerLevel level, Vec3 start, Vec3 end, float density) {
        Vec3 delta = end.m_82546_(start);
        double length = delta.m_82553_();
        if (length < 0.0001) {
            return;
        }
        Vec3 direction = delta.m_82490_(1.0 / length);
        for (double distance = 0.0; distance <= length; distance += 0.25) {
            Vec3 point = start.m_82549_(direction.m_82490_(distance));
            // Colours alternate per step: cyan at 0, green at 0.25, cyan again at 0.5, and so on.
            level.m_8767_(distance % 0.5 < 0.25 ? GHOST_CYAN : GHOST_GREEN,
                    point.f_82479_, point.f_82480_, point.f_82481_,
                    1, 0.035, 0.035, 0.035, 0.0);
            // The extra particle appears where the step index is a multiple of three, at distances
            // 0, 0.75, 1.5 and so on.
            if ((int) (distance * 4.0) % 3 == 0) {
                level.m_8767_(ParticleTypes.f_123746_, point.f_82479_, point.f_82480_, point.f_82481_,
                        1 + Math.round(density), 0.04, 0.04, 0.04, 0.015);
            }
        }
    }

    /**
     * Adds souls to the first banner found on the player. Non-positive amounts are ignored. Souls
     * are lost when no banner is found, and any excess over capacity is dropped by the clamp in
     * setSoulAmount.
     */
    public static void storeCapturedSouls(ServerPlayer player, double amount) {
        if (amount <= 0.0) {
            return;
        }
        ItemStack banner = findBanner(player);
        if (banner.m_41619_()) {
            return;
        }
        setSoulAmount(banner, getSoulAmount(banner) + amount);
    }

    /**
     * The search order is main hand, then offhand, then the inventory list. The shared empty stack
     * signals that no banner was found.
     */
    private static ItemStack findBanner(ServerPlayer player) {
        if (player.m_21205_().m_150930_(ModItems.SHIHUNFAN.get())) {
            return player.m_21205_();
        }
        if (player.m_21206_().m_150930_(ModItems.SHIHUNFAN.get())) {
            return player.m_21206_();
        }
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(ModItems.SHIHUNFAN.get())) {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * This is the single target test shared by the slash and the march aim. The target must be
     * alive, must not be the player, and must fail the player's first relation check and pass the
     * second.
     */
    private static boolean isEnemy(ServerPlayer player, LivingEntity target) {
        return target.m_6084_() && target != player && !player.m_7307_(target) && player.m_6779_(target);
    }

    /**
     * Drops the vertical part of the look vector and normalises the rest. For example, (0.6, -0.8,
     * 0) becomes (1, 0, 0). A vertical look falls back to +Z.
     */
    private static Vec3 horizontalDirection(Vec3 look) {
        Vec3 horizontal = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        return horizontal.m_82556_() < 0.00001 ? new Vec3(0.0, 0.0, 1.0) : horizontal.m_82541_();
    }

    /**
     * Gives the square root of how full the banner is, capped at 1. For example, 187.5 souls in a
     * 750 capacity gives sqrt(0.25) = 0.5. The floor of 1 on the capacity keeps the division
     * finite.
     */
    private static float soulDensity(ItemStack stack, double souls) {
        return (float) Math.min(1.0, Math.sqrt(souls / Math.max(1.0, maxSoulCapacity(stack))));
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        super.m_6883_(stack, level, entity, slotId, isSelected);
        if (!(level instanceof ServerLevel serverLevel) || !(entity instanceof Player player)
                || player.f_19797_ % 4 != 0
                || !(player.m_21205_().equals(stack) || player.m_21206_().equals(stack))) {
            return;
        }
        double souls = getSoulAmount(stack);
        float density = soulDensity(stack, souls);
        Vec3 point = player.m_20182_().m_82520_(0.0, 0.12, 0.0);
        serverLevel.m_8767_(DARK_DUST, point.f_82479_, point.f_82480_, point.f_82481_,
                2 + Math.round(density * 7.0F), 0.34, 0.10, 0.34, 0.015);
        serverLevel.m_8767_(SMOKY_GRAY, point.f_82479_, point.f_82480_, point.f_82481_,
                1 + Math.round(density * 4.0F), 0.38, 0.12, 0.38, 0.012);
        // The ghost colour switches from cyan to green above half density. The smoke and extra
        // burst only appear above 0.15 density.
        serverLevel.m_8767_(density > 0.5F ? GHOST_GREEN : GHOST_CYAN,
                point.f_82479_, point.f_82480_, point.f_82481_,
                1 + Math.round(density * 3.0F), 0.30, 0.10, 0.30, 0.01);
        if (density > 0.15F) {
            serverLevel.m_8767_(ParticleTypes.f_123746_, point.f_82479_, point.f_82480_, point.f_82481_,
                    1 + Math.round(density * 3.0F), 0.28, 0.10, 0.28, 0.012);
            serverLevel.m_8767_(ParticleTypes.f_123783_, point.f_82479_, point.f_82480_, point.f_82481_,
                    1 + Math.round(density * 4.0F), 0.38, 0.12, 0.38, 0.018);
        }
    }

    /**
     * An absent key reads as zero. The result is clamped to the current capacity, so a lower tier
     * caps the reported value without rewriting the stored one.
     */
    public static double getSoulAmount(ItemStack stack) {
        CompoundTag tag = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return Math.min(maxSoulCapacity(stack), Math.max(0.0, tag.m_128459_(SOUL_AMOUNT)));
    }

    /**
     * Clamps the amount to 0 through capacity, then writes the whole custom-data tag back to the
     * stack. Amounts at or below one millionth remove the key entirely.
     */
    public static void setSoulAmount(ItemStack stack, double amount) {
        CompoundTag tag = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        amount = Math.min(maxSoulCapacity(stack), Math.max(0.0, amount));
        if (amount <= 0.000001) {
            tag.m_128473_(SOUL_AMOUNT);
        } else {
            tag.m_128347_(SOUL_AMOUNT, amount);
        }
        StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * The tier is clamped into the table's range, so a negative tier reads 50 and any tier above 7
     * reads 500,000.
     */
    public static long maxSoulCapacity(ItemStack stack) {
        int tier = Math.max(0, Math.min(SOUL_CAPACITIES.length - 1, WeaponRestrictionSystem.tier(stack)));
        return SOUL_CAPACITIES[tier];
    }

    @Override
    public double storedSouls(ItemStack stack) {
        return getSoulAmount(stack);
    }

    @Override
    public void setStoredSouls(ItemStack stack, double amount) {
        setSoulAmount(stack, amount);
    }

    @Override
    public double soulCapacity(ItemStack stack) {
        return maxSoulCapacity(stack);
    }

    /**
     * Rounds half up to two decimals, strips trailing zeros and avoids exponent form. For example,
     * 12.345 gives "12.35" and 100.0 gives "100".
     */
    public static String formatSoulAmount(double amount) {
        return BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    @Override
    public void m_7373_(ItemStack stack, Level context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237110_("tooltip.immortal_cultivation_mod.shihunfan.souls",
                formatSoulAmount(getSoulAmount(stack)), maxSoulCapacity(stack)));
    }
}
