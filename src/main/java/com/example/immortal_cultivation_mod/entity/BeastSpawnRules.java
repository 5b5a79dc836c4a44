/*
 * Decides where and whether the mod's realm beasts may spawn. A fixed table gives each beast type
 * a realm and a chance denominator, and register installs for each of those types a placement
 * predicate that runs checkEnvironment first and consults the type's own habitat check only for
 * natural or chunk-generation spawns. checkEnvironment refuses types outside the table and passes
 * every other kind of spawn straight through. For natural spawns it checks dimension, difficulty,
 * biome tag, the type's block volume, a one-in-N roll and finally realm separation. Realm
 * separation rejects a spot when a living beast of the same realm stands within 3^realm blocks of
 * it.
 */
package com.example.immortal_cultivation_mod.entity;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;

public final class BeastSpawnRules {
    /**
     * realm sets the separation radius, and chanceDenominator N lets a natural spawn pass the roll
     * in checkEnvironment one time in N; a value of 1 or less skips the roll.
     */
    public record SpawnRule(int realm, int chanceDenominator) {
        public double radius() {
            return separationRadius(realm);
        }
    }

    /**
     * Membership in this table is what checkEnvironment and the type-based separation check treat
     * as being a beast. The entity types are resolved once, when the class is first loaded.
     * Map.ofEntries yields an unmodifiable map and throws on a duplicate key.
     */
    private static final Map<EntityType<?>, SpawnRule> RULES = Map.ofEntries(
            Map.entry(ModEntities.CRIMSON_SCALE_FLAME_LIZARD.get(), new SpawnRule(3, 1)),
            Map.entry(ModEntities.CRIMSON_SKY_FLAME_FLOOD_DRAGON.get(), new SpawnRule(4, 1)),
            Map.entry(ModEntities.BLOOD_APE_DEMON_GENERAL.get(), new SpawnRule(4, 8)),
            Map.entry(ModEntities.AZURE_SPIRIT_SILKWORM.get(), new SpawnRule(1, 1)),
            Map.entry(ModEntities.KONGMING_BEETLE.get(), new SpawnRule(2, 1)),
            Map.entry(ModEntities.THUNDERHORN_ROCK_BADGER.get(), new SpawnRule(2, 1)),
            Map.entry(ModEntities.FROSTSPINE_CAVE_BEAR.get(), new SpawnRule(2, 1)),
            Map.entry(ModEntities.GREEN_PATTERNED_SPIRIT_DEVOURING_RAT.get(), new SpawnRule(1, 1)),
            Map.entry(ModEntities.RED_BACKED_IRON_SCALE_SCORPION.get(), new SpawnRule(1, 1)),
            Map.entry(ModEntities.WIND_FEATHER_CLIFF_DEER.get(), new SpawnRule(2, 1)),
            Map.entry(ModEntities.INK_ARMORED_STONE_DEVOURING_TORTOISE.get(), new SpawnRule(2, 1)),
            Map.entry(ModEntities.EMBER_FEATHER_FIRE_OWL.get(), new SpawnRule(3, 1)),
            Map.entry(ModEntities.PHANTOM_VEIL_FOX.get(), new SpawnRule(4, 1)));

    private BeastSpawnRules() {
    }

    /**
     * Returns the shared unmodifiable table itself.
     */
    public static Map<EntityType<?>, SpawnRule> rules() {
        return RULES;
    }

    // Same-realm beasts must stay 3^realm blocks apart.
    public static double separationRadius(int realm) {
        // Only realms 0 to 9 are accepted, so radii run from 1 block at realm 0 to 19683 blocks at
        // realm 9; realm 4, for example, gives 81.
        if (realm < 0 || realm > 9) {
            throw new IllegalArgumentException("Invalid beast realm: " + realm);
        }
        return Math.pow(3.0, realm);
    }

    /**
     * A type missing from RULES fails outright; otherwise the realm comes from its table entry.
     */
    public static boolean hasRealmSeparation(EntityType<?> type, ServerLevelAccessor level, BlockPos pos) {
        SpawnRule candidate = RULES.get(type);
        return candidate != null && hasRealmSeparation(candidate.realm(), level, pos);
    }

    /**
     * The query is centred on the middle of the block's horizontal face. The box built from that
     * centre and the radius narrows the search, and the final squared-distance test keeps only
     * mobs inside the sphere. With realm 2 the radius is 9, so a same-realm beast 7 blocks off on
     * each horizontal axis (98 > 81) does not block. The result is true when no mob matches.
     */
    public static boolean hasRealmSeparation(int realm, ServerLevelAccessor level, BlockPos pos) {
        double radius = separationRadius(realm);
        Vec3 center = new Vec3(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
        AABB area = new AABB(center, center).m_82400_(radius);
        // A mob blocks only while its m_6084_ holds, its type is in RULES and it is a RealmBeast.
        // The realm compared is the one that beast instance reports, not its table entry.
        return level.m_6018_().m_6443_(Mob.class, area, mob -> {
            SpawnRule existing = RULES.get(mob.m_6095_());
            return mob.m_6084_()
                    && existing != null
                    && mob instanceof RealmBeast beast
                    && beast.beastRealm() == realm
                    && mob.m_20238_(center) <= radius * radius;
        }).isEmpty();
    }

    /**
     * Builds the biome tag immortal_cultivation_mod:beast_spawns/<path>, where the path comes from
     * the type's key in the entity type registry. A type whose key path is phantom_veil_fox
     * therefore reads the tag beast_spawns/phantom_veil_fox.
     */
    public static TagKey<Biome> habitatTag(EntityType<?> type) {
        return TagKey.m_203882_(
                Registries.f_256952_,
                new ResourceLocation(
                        "immortal_cultivation_mod",
                        "beast_spawns/" + BuiltInRegistries.f_256780_.m_7981_(type).m_135815_()));
    }

    /**
     * Receives Forge's placement registration event and gives each of the 13 table types a habitat
     * predicate, several of them sharing CultivationBestiaryBeastEntity::checkSpawnRules.
     */
    public static void register(SpawnPlacementRegisterEvent event) {
        register(event, ModEntities.CRIMSON_SCALE_FLAME_LIZARD.get(), BeastSpawnRules::checkLizard);
        register(event, ModEntities.CRIMSON_SKY_FLAME_FLOOD_DRAGON.get(),
                CrimsonSkyFlameFloodDragonEntity::checkDragonSpawnRules);
        register(event, ModEntities.BLOOD_APE_DEMON_GENERAL.get(), BeastSpawnRules::checkBloodApe);
        register(event, ModEntities.AZURE_SPIRIT_SILKWORM.get(), AzureSpiritSilkwormEntity::checkAzureSpawnRules);
        register(event, ModEntities.KONGMING_BEETLE.get(), KongmingBeetleEntity::checkKongmingSpawnRules);
        register(event, ModEntities.THUNDERHORN_ROCK_BADGER.get(), ThunderhornRockBadgerEntity::checkSpawnRules);
        register(event, ModEntities.FROSTSPINE_CAVE_BEAR.get(), FrostspineCaveBearEntity::checkSpawnRules);
        register(event, ModEntities.GREEN_PATTERNED_SPIRIT_DEVOURING_RAT.get(),
                CultivationBestiaryBeastEntity::checkSpawnRules);
        register(event, ModEntities.RED_BACKED_IRON_SCALE_SCORPION.get(),
                CultivationBestiaryBeastEntity::checkSpawnRules);
        register(event, ModEntities.WIND_FEATHER_CLIFF_DEER.get(), CultivationBestiaryBeastEntity::checkSpawnRules);
        register(event, ModEntities.INK_ARMORED_STONE_DEVOURING_TORTOISE.get(),
                CultivationBestiaryBeastEntity::checkSpawnRules);
        register(event, ModEntities.EMBER_FEATHER_FIRE_OWL.get(), CultivationBestiaryBeastEntity::checkSpawnRules);
        register(event, ModEntities.PHANTOM_VEIL_FOX.get(), PhantomVeilFoxEntity::checkSpawnRules);
    }

    private static <T extends Mob> void register(
            SpawnPlacementRegisterEvent event,
            EntityType<T> type,
            SpawnPlacements.SpawnPredicate<T> habitat) {
        // The ember feather fire owl gets NO_RESTRICTIONS placement and every other type
        // ON_GROUND. REPLACE discards any predicate registered earlier for the type. Because
        // checkEnvironment already returns true for non-natural reasons, such spawns need only
        // table membership and skip the habitat check.
        event.register(
                type,
                type == ModEntities.EMBER_FEATHER_FIRE_OWL.get()
                        ? SpawnPlacements.Type.NO_RESTRICTIONS
                        : SpawnPlacements.Type.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (entityType, level, reason, pos, random) -> checkEnvironment(
                        entityType, level, reason, pos, random)
                        && (!isNatural(reason)
                        || habitat.m_217080_(entityType, level, reason, pos, random)),
                SpawnPlacementRegisterEvent.Operation.REPLACE);
    }

    /**
     * Only NATURAL and CHUNK_GENERATION count; every other reason is treated as non-natural.
     */
    public static boolean isNatural(MobSpawnType reason) {
        return reason == MobSpawnType.NATURAL || reason == MobSpawnType.CHUNK_GENERATION;
    }

    public static boolean checkEnvironment(
            EntityType<?> type,
            ServerLevelAccessor level,
            MobSpawnType reason,
            BlockPos pos,
            RandomSource random) {
        // Types outside the table fail even for non-natural spawns.
        SpawnRule population = RULES.get(type);
        if (population == null) {
            return false;
        }
        if (!isNatural(reason)) {
            return true;
        }
        // These three flame types are also allowed in the second dimension key tested below.
        boolean netherFlame = type == ModEntities.CRIMSON_SCALE_FLAME_LIZARD.get()
                || type == ModEntities.CRIMSON_SKY_FLAME_FLOOD_DRAGON.get()
                || type == ModEntities.EMBER_FEATHER_FIRE_OWL.get();
        // The spawn is refused if any of these holds: the dimension key is neither Level.f_46428_
        // nor, for the flame types, Level.f_46429_; the type is in the MONSTER category while
        // difficulty is PEACEFUL; the biome lacks the type's habitat tag; the position fails the
        // m_6857_() check; or the type's box is not clear. The random roll and the entity search
        // below run only when all of these pass.
        if (!(level.m_6018_().m_46472_().equals(Level.f_46428_)
                || netherFlame && level.m_6018_().m_46472_().equals(Level.f_46429_))
                || type.m_20674_() == MobCategory.MONSTER
                && level.m_46791_() == Difficulty.PEACEFUL
                || !level.m_204166_(pos).m_203656_(habitatTag(type))
                || !level.m_6857_().m_61937_(pos)
                || !hasClearVolume(type, level, pos)) {
            return false;
        }
        // The draw must come out 0, so with a denominator of 8, as for the blood ape demon
        // general, one attempt in eight goes on.
        if (population.chanceDenominator() > 1
                && random.m_188503_(population.chanceDenominator()) != 0) {
            return false;
        }
        // Separation uses the realm BeastRealms gives for this type at this position rather than
        // the table realm. That realm must lie in 0 to 9, or separationRadius throws.
        return hasRealmSeparation(BeastRealms.naturalRealm(type, level, pos), level, pos);
    }

    private static boolean hasClearVolume(
            EntityType<?> type, ServerLevelAccessor level, BlockPos pos) {
        // Places the type's bounding box on the block's horizontal centre. The box is refused if
        // its bottom lies below m_141937_(), its top lies above m_151558_(), or m_45772_ rejects
        // it.
        AABB box = type.m_20680_().m_20384_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
        if (box.f_82289_ < level.m_141937_()
                || box.f_82292_ > level.m_151558_()
                || !level.m_45772_(box)) {
            return false;
        }
        // Visits every block cell the box overlaps. The 1.0E-6 shift stops a face lying exactly on
        // a block boundary from pulling in the next cell: a box from y 64.0 to 65.0 checks only
        // layer 64. Any cell with a fluid state that fails m_76178_ rejects the spot.
        for (BlockPos cursor : BlockPos.m_121976_(
                (int) Math.floor(box.f_82288_), (int) Math.floor(box.f_82289_), (int) Math.floor(box.f_82290_),
                (int) Math.floor(box.f_82291_ - 1.0E-6D),
                (int) Math.floor(box.f_82292_ - 1.0E-6D),
                (int) Math.floor(box.f_82293_ - 1.0E-6D))) {
            if (!level.m_6425_(cursor).m_76178_()) {
                return false;
            }
        }
        return true;
    }

    private static boolean checkLizard(
            EntityType<CrimsonScaleFlameLizardEntity> type,
            ServerLevelAccessor level,
            MobSpawnType reason,
            BlockPos pos,
            RandomSource random) {
        // The lizard must first pass the base Mob check. After that, one of the listed floor
        // blocks or the tag is enough on its own.
        if (!Mob.m_217057_(type, level, reason, pos, random)) {
            return false;
        }
        BlockState floor = level.m_8055_(pos.m_7495_());
        if (floor.m_60713_(Blocks.f_50134_)
                || floor.m_60713_(Blocks.f_50137_)
                || floor.m_60713_(Blocks.f_50730_)
                || floor.m_60713_(Blocks.f_50450_)
                || floor.m_204336_(BlockTags.f_198156_)
                || floor.m_60713_(Blocks.f_49993_)) {
            return true;
        }
        // Without such a floor, any fluid in FluidTags.f_13132_ within 4 blocks horizontally and 2
        // vertically (9 by 5 by 9, so 405 positions) qualifies the spot.
        for (BlockPos cursor : BlockPos.m_121940_(pos.m_7918_(-4, -2, -4), pos.m_7918_(4, 2, 4))) {
            if (level.m_6425_(cursor).m_205070_(FluidTags.f_13132_)) {
                return true;
            }
        }
        return false;
    }

    private static boolean checkBloodApe(
            EntityType<BloodApeDemonGeneralEntity> type,
            ServerLevelAccessor level,
            MobSpawnType reason,
            BlockPos pos,
            RandomSource random) {
        // The ape needs the Monster base check to pass first.
        if (!Monster.m_219019_(type, level, reason, pos, random)) {
            return false;
        }
        BlockPos floorPos = pos.m_7495_();
        BlockState floor = level.m_8055_(floorPos);
        // The floor must be sturdy on its upper face and either carry the tag or be one of the two
        // named blocks. In addition, the level's m_46462_ must hold or the position must fail
        // m_45527_.
        return floor.m_60783_(level, floorPos, Direction.UP)
                && (floor.m_204336_(BlockTags.f_144274_)
                || floor.m_60713_(Blocks.f_152544_)
                || floor.m_60713_(Blocks.f_50069_))
                && (level.m_6018_().m_46462_() || !level.m_45527_(pos));
    }
}
