/*
 * Places a bridge by drawing an element from the start pool and testing up to five columns around
 * the chunk centre, each under two rotations, against terrain sampled from the chunk generator. A
 * candidate needs land under both end thirds of the template, nearly level water under the middle
 * third, and land heights that fit under the deck. The first candidate that also passes the biome
 * test becomes one pool-element piece, raised to sit two blocks above the median water surface.
 * All samples for the chunk share one cache keyed by column.
 */
package com.example.immortal_cultivation_mod.worldgen;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.pools.EmptyPoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Places a bridge template across a water span found near the chunk center.
 */
public final class BridgeStructure extends Structure {
    /**
     * Built from the constructor that takes only the shared structure settings.
     */
    public static final Codec<BridgeStructure> CODEC = m_226607_(BridgeStructure::new);

    /**
     * The probing size comes from this template, while the placed piece comes from the element
     * drawn from START_POOL.
     */
    private static final ResourceLocation TEMPLATE_ID =
            new ResourceLocation("immortal_cultivation_mod", "bridge1");
    private static final ResourceKey<StructureTemplatePool> START_POOL = ResourceKey.m_135785_(
            Registries.f_256948_,
            new ResourceLocation("immortal_cultivation_mod", "bridge1/start_pool")
    );
    /**
     * Entries are a quarter turn apart, so any two consecutive entries, wrapping around, give one
     * rotation along each horizontal axis.
     */
    private static final Rotation[] ROTATIONS = {
            Rotation.NONE,
            Rotation.CLOCKWISE_90,
            Rotation.CLOCKWISE_180,
            Rotation.COUNTERCLOCKWISE_90
    };
    /**
     * The chunk centre is tried first, then points six blocks away along each axis.
     */
    private static final int[][] SEARCH_OFFSETS = {
            {0, 0},
            {-6, 0},
            {6, 0},
            {0, -6},
            {0, 6}
    };

    /**
     * Nine probe rows with two sides each make 18 side checks; 18 × 80 = 1440, so at least 15
     * sides must match, allowing at most three mismatches.
     */
    private static final int REQUIRED_SIDE_PERCENT = 80;

    public BridgeStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> m_214086_(GenerationContext context) {
        Holder<StructureTemplatePool> pool = context.f_226621_()
                .m_175515_(Registries.f_256948_)
                .m_246971_(START_POOL);
        StructurePoolElement element = pool.m_203334_().m_227355_(context.f_226626_());
        // An empty element from the pool means no bridge for this chunk.
        if (element == EmptyPoolElement.f_210175_) {
            return Optional.empty();
        }

        StructureTemplate template = context.f_226625_().m_230359_(TEMPLATE_ID);
        Vec3i size = template.m_163801_();
        // Width of at least 3 keeps both side columns apart from the centre column, and length of
        // at least 6 gives each third two rows; length 6 puts water on rows 2 and 3.
        if (size.m_123341_() < 3 || size.m_123343_() < 6) {
            return Optional.empty();
        }

        ChunkPos chunk = context.f_226628_();
        int centerX = chunk.m_151390_();
        int centerZ = chunk.m_151393_();
        // Chooses where the two tried rotations begin; a start of 3 tries COUNTERCLOCKWISE_90 and
        // then NONE, because the index wraps.
        int rotationStart = context.f_226626_().m_188503_(ROTATIONS.length);
        // Shared by every offset and rotation, so a column probed more than once is sampled only
        // once.
        Map<Long, TerrainSample> terrainCache = new HashMap<>();

        for (int[] offset : SEARCH_OFFSETS) {
            int candidateX = centerX + offset[0];
            int candidateZ = centerZ + offset[1];
            // ROTATIONS.length / 2 means two rotations per offset.
            for (int i = 0; i < ROTATIONS.length / 2; i++) {
                Rotation rotation = ROTATIONS[(rotationStart + i) % ROTATIONS.length];
                Candidate candidate = candidate(context, element, size, rotation, candidateX, candidateZ, terrainCache);
                // A null candidate means the terrain did not fit; a fitting one must still pass
                // the biome test.
                if (candidate == null || !isValidBiome(context, candidate)) {
                    continue;
                }

                PoolElementStructurePiece piece = new PoolElementStructurePiece(
                        context.f_226625_(),
                        element,
                        candidate.templatePosition(),
                        element.m_210540_(),
                        rotation,
                        candidate.boundingBox()
                );
                int placementHeight = candidate.surfaceHeight() + 2;
                // The piece was built at y 0, so this move lifts it until its box bottom plus
                // m_72647_ equals placementHeight; with surface 62, box bottom 0 and m_72647_ 1,
                // placement is 64 and the move is 63.
                int verticalMove = placementHeight - (piece.m_73547_().m_162396_() + piece.m_72647_());
                piece.m_6324_(0, verticalMove, 0);

                // The reported position is the probed column at deck height, not the box corner.
                BlockPos generationCenter = new BlockPos(candidateX, placementHeight, candidateZ);
                return Optional.of(new GenerationStub(
                        generationCenter,
                        (Consumer<StructurePiecesBuilder>) builder -> builder.m_142679_(piece)
                ));
            }
        }
        // No offset and rotation fitted, so the chunk gets no bridge.
        return Optional.empty();
    }

    private static Candidate candidate(
            GenerationContext context,
            StructurePoolElement element,
            Vec3i size,
            Rotation rotation,
            int candidateX,
            int candidateZ,
            Map<Long, TerrainSample> cache
    ) {
        // The footprint built at the origin gives the centre of the rotated box; shifting by it
        // centres the piece on the candidate column. If that box spans x 0..4 and z 0..11, its
        // centre is (2, 5), and candidate (100, 200) gives templatePosition (98, 0, 195).
        BoundingBox zeroBox = element.m_214015_(context.f_226625_(), BlockPos.f_121853_, rotation);
        int zeroCenterX = (zeroBox.m_162395_() + zeroBox.m_162399_()) / 2;
        int zeroCenterZ = (zeroBox.m_162398_() + zeroBox.m_162401_()) / 2;
        BlockPos templatePosition = new BlockPos(candidateX - zeroCenterX, 0, candidateZ - zeroCenterZ);
        BoundingBox box = element.m_214015_(context.f_226625_(), templatePosition, rotation);

        int width = size.m_123341_();
        int length = size.m_123343_();
        int centerLocalX = width / 2;
        // Rows from waterStart up to but not including waterEnd form the water third; for length
        // 12 that is rows 4 to 7, with land on 0–3 and 8–11.
        int waterStart = length / 3;
        int waterEnd = length * 2 / 3;
        int sideMatches = 0;
        int sideChecks = 0;
        List<Integer> waterHeights = new ArrayList<>();
        List<LandProbe> landProbes = new ArrayList<>();

        for (int localZ : probeRows(length, waterStart, waterEnd)) {
            boolean waterSpan = localZ >= waterStart && localZ < waterEnd;
            TerrainKind expected = waterSpan ? TerrainKind.WATER : TerrainKind.LAND;

            BlockPos center = transform(templatePosition, rotation, centerLocalX, localZ);
            TerrainSample centerSample = sample(context, center, cache);
            // The centre column of each probe row must match exactly; side columns only count
            // toward the percentage.
            if (centerSample.kind() != expected) return null;
            if (waterSpan) {
                waterHeights.add(centerSample.surfaceHeight());
            } else {
                // Land rows are checked later, because the deck height they are compared with
                // needs the water median from all rows.
                landProbes.add(new LandProbe(localZ, centerSample.surfaceHeight()));
            }

            for (int localX : new int[] {0, width - 1}) {
                BlockPos side = transform(templatePosition, rotation, localX, localZ);
                TerrainSample sideSample = sample(context, side, cache);
                if (sideSample.kind() == expected) sideMatches++;
                sideChecks++;
            }
        }

        if (waterHeights.isEmpty() || sideMatches * 100 < sideChecks * REQUIRED_SIDE_PERCENT) {
            return null;
        }
        int waterMinimum = waterHeights.stream().min(Comparator.<Integer>naturalOrder()).orElseThrow();
        int waterMaximum = waterHeights.stream().max(Comparator.<Integer>naturalOrder()).orElseThrow();
        // Water surface heights may differ by at most one block.
        if (waterMaximum - waterMinimum > 1) return null;

        int surfaceHeight = median(waterHeights);
        for (LandProbe probe : landProbes) {
            int deckY = deckHeight(probe.localZ(), length);
            int deckBlockY = surfaceHeight - 1 + deckY;
            // Land may rise at most one block above the deck at that row and sit at most two below
            // the water surface; with water 63 at row 0 of a length-12 bridge, the deck is 62, so
            // land from 61 to 63 passes.
            if (probe.surfaceHeight() > deckBlockY + 1 || probe.surfaceHeight() < surfaceHeight - 2) {
                return null;
            }
        }
        return new Candidate(templatePosition, box, surfaceHeight);
    }

    /**
     * Nine rows: both ends, the middle of each land third, the rows on either side of both
     * boundaries, and the middle water row; length 12 gives 0, 2, 3, 4, 5, 7, 8, 10, 11. Short
     * lengths repeat rows, and repeats are counted again.
     */
    private static int[] probeRows(int length, int waterStart, int waterEnd) {
        return new int[] {
                0,
                waterStart / 2,
                waterStart - 1,
                waterStart,
                (waterStart + waterEnd - 1) / 2,
                waterEnd - 1,
                waterEnd,
                waterEnd + (length - waterEnd) / 2,
                length - 1
        };
    }

    /**
     * Uses the same rotation as the bounding box and then adds templatePosition, so local rows and
     * columns land on matching world columns under every rotation.
     */
    private static BlockPos transform(BlockPos templatePosition, Rotation rotation, int localX, int localZ) {
        return StructureTemplate.m_74593_(
                new BlockPos(localX, 0, localZ),
                Mirror.NONE,
                rotation,
                BlockPos.f_121853_
        ).m_121955_(templatePosition);
    }

    private static TerrainSample sample(GenerationContext context, BlockPos pos, Map<Long, TerrainSample> cache) {
        // y is zeroed, so the cache holds one entry per column.
        long key = BlockPos.m_121882_(pos.m_123341_(), 0, pos.m_123343_());
        TerrainSample cached = cache.get(key);
        if (cached != null) return cached;

        int surfaceHeight = context.f_226622_().m_223221_(
                pos.m_123341_(),
                pos.m_123343_(),
                Heightmap.Types.WORLD_SURFACE_WG,
                context.f_226629_(),
                context.f_226624_()
        );
        NoiseColumn column = context.f_226622_().m_214184_(
                pos.m_123341_(),
                pos.m_123343_(),
                context.f_226629_(),
                context.f_226624_()
        );
        // The block just below the heightmap value is taken as the top of the column.
        BlockState top = column.m_183556_(surfaceHeight - 1);
        TerrainKind kind;
        // Fluid in the f_13131_ tag or either of the two named blocks counts as WATER; a block
        // passing the next state and fluid checks is LAND; anything else is OTHER, which no probe
        // row accepts.
        if (top.m_60819_().m_205070_(FluidTags.f_13131_)
                || top.m_60713_(Blocks.f_50126_)
                || top.m_60713_(Blocks.f_50449_)) {
            kind = TerrainKind.WATER;
        } else if (!top.m_60795_() && top.m_60819_().m_76178_()) {
            kind = TerrainKind.LAND;
        } else {
            kind = TerrainKind.OTHER;
        }
        TerrainSample result = new TerrainSample(kind, surfaceHeight);
        cache.put(key, result);
        return result;
    }

    private static boolean isValidBiome(GenerationContext context, Candidate candidate) {
        BoundingBox box = candidate.boundingBox();
        int centerX = (box.m_162395_() + box.m_162399_()) / 2;
        int centerZ = (box.m_162398_() + box.m_162401_()) / 2;
        // Only the biome at the box's centre column and water surface height is tested against the
        // context's predicate.
        Holder<Biome> biome = context.f_226623_().m_203407_(
                QuartPos.m_175400_(centerX),
                QuartPos.m_175400_(candidate.surfaceHeight()),
                QuartPos.m_175400_(centerZ),
                context.f_226624_().m_224579_()
        );
        return context.f_226630_().test(biome);
    }

    private static int median(List<Integer> values) {
        List<Integer> sorted = values.stream().sorted().toList();
        // Even sizes give the upper middle value; [62, 63] gives 63.
        return sorted.get(sorted.size() / 2);
    }

    private static int deckHeight(int localZ, int length) {
        int waterStart = length / 3;
        int waterEnd = length * 2 / 3;
        // Rows on the ramp next to the water third get height 1: length 12 gives ramp 1, so rows 3
        // and 8; length 24 gives ramp 3, so rows 5–7 and 16–18.
        int ramp = Math.max(1, length / 6 - 1);
        if (localZ >= waterStart && localZ < waterEnd) return 2;
        if (localZ >= waterStart - ramp && localZ < waterEnd + ramp) return 1;
        return 0;
    }

    @Override
    public StructureType<?> m_213658_() {
        return ModFeatures.BRIDGE.get();
    }

    private enum TerrainKind { LAND, WATER, OTHER }

    private record TerrainSample(TerrainKind kind, int surfaceHeight) {
    }

    private record LandProbe(int localZ, int surfaceHeight) {
    }

    /**
     * surfaceHeight is the median water surface, the base for the final placement height.
     */
    private record Candidate(BlockPos templatePosition, BoundingBox boundingBox, int surfaceHeight) {
    }
}
