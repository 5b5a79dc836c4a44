/*
 * Casts four earth-and-metal techniques that only work for casters of the Xuanyue cultivation
 * method, by way of a trigger projectile. A player cast goes through canCast, which checks the
 * spell id and the active method, and then castActor, while a mob cast needs the method and goes
 * straight to castActor. castActor launches a SpellTriggerProjectileEntity that carries the
 * normalized id and charge scale. tickTriggerProjectile draws that projectile's trail, and
 * activateTriggeredSpell turns its impact into a wall, blades, a domain or a burial. The caster's
 * realm tier from realmPower scales sizes, and findSurface finds the ground each placement stands
 * on.
 */
package com.example.immortal_cultivation_mod.spell;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.config.BlockBreakingSettings;
import com.example.immortal_cultivation_mod.entity.MethodTechniqueAreaEntity;
import com.example.immortal_cultivation_mod.entity.SpellImpactParticles;
import com.example.immortal_cultivation_mod.entity.SpellTriggerProjectileEntity;
import com.example.immortal_cultivation_mod.entity.TemporaryTerrainEntity;
import com.example.immortal_cultivation_mod.particle.ModParticles;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** 玄月碎风诀专属术法、触发器技能与岩土施法动作。 */
public final class XuanyueTechniques {
    /**
     * Ids are stored normalized, so every lookup first passes the raw id through
     * ModSpells.normalizeId.
     */
    private static final Set<String> SPELLS = Set.of("xuanyue_bi", "jinyan_shengfeng",
            "shansuo_zhenyu", "wanfeng_yuezang");

    private XuanyueTechniques() {}

    public static boolean isTechnique(String spellId) {
        return SPELLS.contains(ModSpells.normalizeId(spellId));
    }

    public static boolean canCast(ServerPlayer player, String spellId) {
        if (!isTechnique(spellId))
            return false;
        // When the method check fails, the player gets a status message and the cast is refused
        // before any projectile is built.
        if (!CultivationMethods.isXuanyueSuifengJue(ModAttachments.getData(player).activeCultivationMethod())) {
            player.m_5661_(Component.m_237115_("message.immortal_cultivation_mod.xuanyue_wrong_method"), true);
            return false;
        }
        return true;
    }

    public static boolean cast(ServerPlayer player, String spellId, float chargeScale,
                               Consumer<Entity> projectileHook) {
        if (!canCast(player, spellId))
            return false;
        return castActor(player, null, spellId, chargeScale, projectileHook);
    }

    /** 非玩家施法者需修有玄月碎风诀，朝目标施放。 */
    public static boolean cast(PathfinderMob caster, LivingEntity target, String spellId) {
        // The mob path skips canCast, so castActor checks the spell id again itself.
        return XuanyueSuifengJue.hasMethod(caster)
                && castActor(caster, target, spellId, 1.0F, entity -> {});
    }

    private static boolean castActor(LivingEntity caster, LivingEntity target, String spellId,
                                     float chargeScale, Consumer<Entity> projectileHook) {
        String normalized = ModSpells.normalizeId(spellId);
        if (!SPELLS.contains(normalized) || !(caster.m_9236_() instanceof ServerLevel level))
            return false;
        // With no target the projectile follows the caster's facing; with a target it aims from
        // the caster's eyes at the centre of the target's bounding box, so mobs hit the body
        // rather than the feet.
        Vec3 direction = target == null ? caster.m_20154_().m_82541_()
                : target.m_20191_().m_82399_().m_82546_(caster.m_146892_()).m_82541_();
        // jinyan_shengfeng flies at 2.6 and every other technique at 1.75; the same id also raises
        // the sound pitch from 0.82 to 1.65.
        float speed = "jinyan_shengfeng".equals(normalized) ? 2.6F : 1.75F;
        SpellTriggerProjectileEntity projectile = new SpellTriggerProjectileEntity(level, caster, normalized, chargeScale);
        // Spawning 0.72 blocks ahead of the eyes keeps the projectile from starting inside the
        // caster.
        Vec3 start = caster.m_146892_().m_82549_(direction.m_82490_(0.72));
        projectile.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        projectile.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, speed, 0.0F);
        // The hook runs before the entity is added to the level, so a caller can still adjust the
        // projectile; the mob overload passes a no-op.
        projectileHook.accept(projectile);
        castingVfx(level, caster, normalized);
        level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12447_, SoundSource.PLAYERS, 0.9F,
                "jinyan_shengfeng".equals(normalized) ? 1.65F : 0.82F);
        // The result is whether the level accepted the new entity, not whether anything was hit.
        return level.m_7967_(projectile);
    }

    /** 按术法分派触发器命中后的效果。 */
    public static void activateTriggeredSpell(ServerLevel level, LivingEntity caster, String spellId, Vec3 impact,
                                              LivingEntity hitTarget, float chargeScale) {
        String normalized = ModSpells.normalizeId(spellId);
        // Blades, domain and burial centre on a struck entity when there is one, but the wall
        // always uses the raw impact point.
        Vec3 center = hitTarget == null ? impact : hitTarget.m_20182_();
        switch (normalized) {
            case "xuanyue_bi" -> raiseWall(level, caster, impact);
            case "jinyan_shengfeng" -> growMetalBlades(level, caster, center, chargeScale);
            case "shansuo_zhenyu" -> createGravityDomain(level, caster, center, chargeScale);
            case "wanfeng_yuezang" -> createBurial(level, caster, center, chargeScale);
            default -> {}
        }
    }

    public static void tickTriggerProjectile(SpellTriggerProjectileEntity projectile) {
        if (!isTechnique(projectile.spellId()) || !(projectile.m_9236_() instanceof ServerLevel level))
            return;
        // A nearly zero velocity falls back to +Z, and side falls back to +X when forward is
        // vertical, because the cross product with world up is then zero.
        Vec3 forward = projectile.m_20184_().m_82556_() < 1.0E-6D ? new Vec3(0.0D, 0.0D, 1.0D)
                : projectile.m_20184_().m_82541_();
        Vec3 side = forward.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        side = side.m_82556_() < 1.0E-6D ? new Vec3(1.0D, 0.0D, 0.0D) : side.m_82541_();
        // Four points 90 degrees apart circle the projectile at radius 0.22 in the plane of side
        // and world up, turning 0.55 radians per tick and alternating metal and earth particles.
        double phase = projectile.f_19797_ * 0.55D;
        for (int index = 0; index < 4; index++) {
            double angle = phase + index * Math.PI * 0.5D;
            Vec3 point = projectile.m_20182_().m_82549_(side.m_82490_(Math.cos(angle) * 0.22D))
                    .m_82520_(0.0D, Math.sin(angle) * 0.22D, 0.0D);
            level.m_8767_(index % 2 == 0 ? ModParticles.METHOD_QI_METAL.get() : ModParticles.METHOD_QI_EARTH.get(),
                    point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    public static float triggerBarrierDamage(String spellId, float chargeScale) {
        // An unknown id gets base 0; the charge scaling itself happens in SpellCharge.damage.
        float base = switch (ModSpells.normalizeId(spellId)) {
            case "xuanyue_bi" -> 200.0F;
            case "jinyan_shengfeng" -> 360.0F;
            case "shansuo_zhenyu" -> 180.0F;
            case "wanfeng_yuezang" -> 820.0F;
            default -> 0.0F;
        };
        return SpellCharge.damage(base, chargeScale);
    }

    /** 与地面相连时灵气消耗降低 10%。 */
    public static float qiCostMultiplier(LivingEntity caster) {
        return XuanyueSuifengJue.isGroundConnected(caster) ? 0.90F : 1.0F;
    }

    private static void raiseWall(ServerLevel level, LivingEntity caster, Vec3 impact) {
        // Size grows with realm tier: tier 0 gives 5 wide by 4 high (columns -2..2, 20 blocks),
        // and tier 2 gives 9 by 6 (columns -4..4).
        int realmPower = realmPower(caster);
        int width = 5 + realmPower * 2;
        int height = 4 + realmPower;
        Vec3 look = caster.m_20154_();
        // The look vector is flattened to the horizontal plane so the wall stands upright; side is
        // forward turned 90 degrees, so the wall runs across the caster's line of sight.
        Vec3 forward = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        if (forward.m_82556_() < 1.0E-6D)
            forward = new Vec3(0.0D, 0.0D, 1.0D);
        forward = forward.m_82541_();
        Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        // The search starts 3 above the impact and scans 10 either way, so an impact on a wall
        // face still finds nearby ground.
        BlockPos ground = findSurface(level, BlockPos.m_274446_(impact).m_6630_(3), 10);

        Map<BlockPos, BlockState> placements = new LinkedHashMap<>();
        for (int lateral = -width / 2; lateral <= width / 2; lateral++) {
            // Each column finds its own surface, so the wall follows uneven ground instead of
            // floating or burying itself.
            BlockPos columnGround = findSurface(level,
                    BlockPos.m_274446_(Vec3.m_82512_(ground).m_82549_(side.m_82490_(lateral))).m_6630_(2), 7);
            for (int y = 1; y <= height; y++) {
                BlockPos pos = columnGround.m_6630_(y);
                placements.put(pos, wallState(realmPower, lateral, y));
            }
        }
        // From tier 1 up, wings run back from both ends toward the caster for tier+2 blocks; at
        // tier 2 that is 4 deep and max(3, 5) = 5 high, 40 blocks in all.
        if (realmPower >= 1) {
            int wingLength = realmPower + 2;
            for (int sign : new int[] {-1, 1}) {
                Vec3 edge = Vec3.m_82512_(ground).m_82549_(side.m_82490_((double) sign * width / 2.0D));
                for (int depth = 1; depth <= wingLength; depth++) {
                    BlockPos wingGround = findSurface(level,
                            BlockPos.m_274446_(edge.m_82546_(forward.m_82490_(depth))).m_6630_(2), 7);
                    for (int y = 1; y <= Math.max(3, height - 1); y++) {
                        placements.put(wingGround.m_6630_(y), wallState(realmPower, depth, y));
                    }
                }
            }
        }
        // Every technique places its terrain inside runWithSource with the TECHNIQUES category and
        // the caster; the third argument to place is 300 here, 160 for ridges and 100 for blades.
        BlockBreakingSettings.runWithSource(BlockBreakingSettings.Category.TECHNIQUES, caster,
                () -> TemporaryTerrainEntity.place(level, placements, 300));
        MethodTechniqueAreaEntity wallVfx = MethodTechniqueAreaEntity.create(level, caster,
                MethodTechniqueAreaEntity.Kind.XUANYUE_WALL, Vec3.m_82512_(ground.m_7494_()), forward, 1.0F, realmPower);
        // create can return null, so the area entity is spawned only when one was built.
        if (wallVfx != null)
            level.m_7967_(wallVfx);

        Vec3 pathStart = new Vec3(caster.m_20185_(), ground.m_123342_() + 1.08D, caster.m_20189_());
        Vec3 pathEnd = Vec3.m_82512_(ground).m_82520_(0.0D, 0.58D, 0.0D);
        Vec3 path = pathEnd.m_82546_(pathStart);
        // Particles are spaced about 2.2 per block with at least 8 intervals; a 10-block path
        // gives 22 intervals, 23 points, and every fourth point is metal.
        int pathSamples = Math.max(8, (int) Math.ceil(path.m_82553_() * 2.2D));
        for (int sample = 0; sample <= pathSamples; sample++) {
            Vec3 point = pathStart.m_82549_(path.m_82490_((double) sample / pathSamples));
            level.m_8767_(sample % 4 == 0 ? ModParticles.METHOD_QI_METAL.get() : ModParticles.METHOD_QI_EARTH.get(),
                    point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.0D, 0.015D, 0.0D, 0.0D);
        }
        SpellImpactParticles.shockRing(level, Vec3.m_82512_(ground), ModParticles.METHOD_QI_EARTH.get(),
                0.7D, 46, 0.22D);
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_152555_.m_49966_()),
                ground.m_123341_() + 0.5D, ground.m_123342_() + 1.0D, ground.m_123343_() + 0.5D, 70,
                width * 0.42D, height * 0.42D, 0.45D, 0.12D);
        level.m_8767_(ModParticles.METHOD_QI_METAL.get(), ground.m_123341_() + 0.5D,
                ground.m_123342_() + height * 0.55D, ground.m_123343_() + 0.5D, 35, width * 0.42D,
                height * 0.40D, 0.38D, 0.035D);
    }

    private static BlockState wallState(int realmPower, int x, int y) {
        // Positions where |x| + y is a multiple of 7 get the accent block, for example x = 3, y =
        // 4; the rest use the tier's block, and tiers above 2 share the default.
        if ((Math.abs(x) + y) % 7 == 0)
            return Blocks.f_50706_.m_49966_();
        return switch (realmPower) {
            case 0 -> Blocks.f_50222_.m_49966_();
            case 1 -> Blocks.f_152589_.m_49966_();
            case 2 -> Blocks.f_50735_.m_49966_();
            default -> Blocks.f_50080_.m_49966_();
        };
    }

    private static void growMetalBlades(ServerLevel level, LivingEntity caster, Vec3 center, float chargeScale) {
        Map<BlockPos, BlockState> placements = new LinkedHashMap<>();
        BlockPos origin = BlockPos.m_274446_(center);
        // The cap is 28 plus 8 per tier, for example 44 at tier 2, and the scan stops once it is
        // reached.
        int limit = 28 + realmPower(caster) * 8;
        // The box is 11 by 9 by 11 around the centre, and a blade goes above each stone-like block
        // whose upper neighbour can be replaced.
        for (BlockPos stone : BlockPos.m_121940_(origin.m_7918_(-5, -4, -5), origin.m_7918_(5, 4, 5))) {
            if (placements.size() >= limit)
                break;
            if (!isStone(level.m_8055_(stone)))
                continue;
            BlockPos blade = stone.m_7494_();
            if (TemporaryTerrainEntity.canReplace(level, blade))
                placements.put(blade.m_7949_(), Blocks.f_152588_.m_49966_());
        }
        // With no stone nearby, a 7 by 7 checkerboard of 25 blades is placed on the found ground
        // instead, so the technique still takes effect.
        if (placements.isEmpty()) {
            BlockPos ground = findSurface(level, origin.m_6630_(3), 10);
            for (int x = -3; x <= 3; x++)
                for (int z = -3; z <= 3; z++)
                    if ((x + z) % 2 == 0)
                        placements.put(ground.m_7918_(x, 1, z), Blocks.f_152588_.m_49966_());
        }
        BlockBreakingSettings.runWithSource(BlockBreakingSettings.Category.TECHNIQUES, caster,
                () -> TemporaryTerrainEntity.place(level, placements, 100));
        MethodTechniqueAreaEntity area = MethodTechniqueAreaEntity.create(level, caster,
                MethodTechniqueAreaEntity.Kind.JINYAN_SPIKES, center, caster.m_20154_(), chargeScale, realmPower(caster));
        if (area != null)
            level.m_7967_(area);
        level.m_8767_(ModParticles.METHOD_QI_METAL.get(), center.f_82479_, center.f_82480_ + 0.7D,
                center.f_82481_, 55, 3.4D, 1.0D, 3.4D, 0.15D);
    }

    private static boolean isStone(BlockState state) {
        // The list includes the blocks the wall can place, so blades can grow from an earlier
        // wall.
        return state.m_204336_(BlockTags.f_13061_) || state.m_60713_(Blocks.f_50222_) || state.m_60713_(Blocks.f_152589_)
                || state.m_60713_(Blocks.f_50735_) || state.m_60713_(Blocks.f_50080_) || state.m_60713_(Blocks.f_50706_);
    }

    private static void createGravityDomain(ServerLevel level, LivingEntity caster, Vec3 center, float chargeScale) {
        BlockPos ground = findSurface(level, BlockPos.m_274446_(center).m_6630_(3), 10);
        int realmPower = realmPower(caster);
        MethodTechniqueAreaEntity area = MethodTechniqueAreaEntity.create(level, caster,
                MethodTechniqueAreaEntity.Kind.SHANSUO_DOMAIN, Vec3.m_82512_(ground.m_7494_()), caster.m_20154_(),
                chargeScale, realmPower);
        if (area != null)
            level.m_7967_(area);
        Map<BlockPos, BlockState> ridges = new LinkedHashMap<>();
        // The ring radius is 6 at tiers 0 and 1, 7.5 at tier 2 and 9 at tier 3.
        double radius = 6.0D + Math.max(0, realmPower - 1) * 1.5D;
        // There are 28 points about 12.9 degrees apart, and indices 0, 4 through 24 (7 of them)
        // get the accent block; points that round to the same block collapse into one map entry.
        for (int i = 0; i < 28; i++) {
            double angle = Math.PI * 2.0D * i / 28.0D;
            BlockPos surface = findSurface(level, BlockPos.m_274446_(Vec3.m_82512_(ground)
                    .m_82520_(Math.cos(angle) * radius, 2.0D, Math.sin(angle) * radius)), 7);
            ridges.put(surface.m_7494_(), i % 4 == 0 ? Blocks.f_50706_.m_49966_() : Blocks.f_152551_.m_49966_());
        }
        BlockBreakingSettings.runWithSource(BlockBreakingSettings.Category.TECHNIQUES, caster,
                () -> TemporaryTerrainEntity.place(level, ridges, 160));
        SpellImpactParticles.shockRing(level, Vec3.m_82512_(ground), ModParticles.METHOD_QI_EARTH.get(),
                1.0D, 54, 0.30D);
    }

    private static void createBurial(ServerLevel level, LivingEntity caster, Vec3 center, float chargeScale) {
        // The burial places no blocks here; its effect rests on the WANFENG_BURIAL area entity,
        // found with a wider search (4 up, 12 either way).
        BlockPos ground = findSurface(level, BlockPos.m_274446_(center).m_6630_(4), 12);
        MethodTechniqueAreaEntity area = MethodTechniqueAreaEntity.create(level, caster,
                MethodTechniqueAreaEntity.Kind.WANFENG_BURIAL, Vec3.m_82512_(ground.m_7494_()), caster.m_20154_(),
                chargeScale, realmPower(caster));
        if (area != null)
            level.m_7967_(area);
    }

    private static int realmPower(LivingEntity caster) {
        // Thresholds are checked from highest to lowest, so the first match gives the tier, from 3
        // down to 0.
        if (XuanyueSuifengJue.isAtLeast(caster, "化神前期")) return 3;
        if (XuanyueSuifengJue.isAtLeast(caster, "元婴前期")) return 2;
        if (XuanyueSuifengJue.isAtLeast(caster, "金丹前期")) return 1;
        return 0;
    }

    private static BlockPos findSurface(ServerLevel level, BlockPos origin, int search) {
        // The scan runs top down, so the highest qualifying block in range wins. A block qualifies
        // only if it is solid, holds no fluid, has a sturdy top face and has a replaceable block
        // above.
        for (int offset = search; offset >= -search; offset--) {
            BlockPos ground = origin.m_7918_(0, offset, 0);
            BlockState state = level.m_8055_(ground);
            if (!state.m_60795_() && state.m_60819_().m_76178_()
                    && state.m_60783_(level, ground, Direction.UP)
                    && TemporaryTerrainEntity.canReplace(level, ground.m_7494_()))
                return ground;
        }
        // When nothing qualifies, the block just below the origin is returned, so callers always
        // get a position.
        return origin.m_7495_();
    }

    private static void castingVfx(ServerLevel level, LivingEntity caster, String spellId) {
        Vec3 center = caster.m_20191_().m_82399_();
        level.m_8767_(ModParticles.METHOD_QI_EARTH.get(), center.f_82479_, center.f_82480_,
                center.f_82481_, 14, 0.45D, 0.70D, 0.45D, 0.04D);
        // wanfeng_yuezang doubles the metal burst to 28 particles; every other technique uses 14.
        level.m_8767_(ModParticles.METHOD_QI_METAL.get(), center.f_82479_, center.f_82480_,
                center.f_82481_, "wanfeng_yuezang".equals(spellId) ? 28 : 14, 0.52D, 0.75D, 0.52D, 0.055D);
    }
}
