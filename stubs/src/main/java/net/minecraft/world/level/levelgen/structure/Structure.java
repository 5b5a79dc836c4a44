// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.Structure (not the real class).
package net.minecraft.world.level.levelgen.structure;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class Structure {
    protected final Structure.StructureSettings f_226555_;

    protected Structure(Structure.StructureSettings settings) {
        this.f_226555_ = settings;
    }

    public static <S extends Structure> RecordCodecBuilder<S, Structure.StructureSettings> m_226567_(RecordCodecBuilder.Instance<S> instance) {
        return Structure.StructureSettings.CODEC.forGetter(s -> s.f_226555_);
    }

    public static <S extends Structure> Codec<S> m_226607_(Function<Structure.StructureSettings, S> factory) {
        return Structure.StructureSettings.CODEC.xmap(factory, s -> s.f_226555_).codec();
    }

    public Structure.StructureSettings settings() {
        return this.f_226555_;
    }

    protected abstract Optional<Structure.GenerationStub> m_214086_(Structure.GenerationContext context);

    public abstract StructureType<?> m_213658_();

    /** Runs the structure's stub for a chunk and collects its pieces into a start (INVALID when there is none). */
    public StructureStart m_226596_(Structure.GenerationContext context) {
        // A stub counts only where the biome at its position is one the structure may start in.
        Optional<Structure.GenerationStub> stub = this.m_214086_(context).filter(found -> context.f_226630_().test(
                context.f_226623_().m_203407_(found.f_226669_().m_123341_() >> 2, found.f_226669_().m_123342_() >> 2,
                        found.f_226669_().m_123343_() >> 2, context.f_226624_().m_224579_())));
        if (stub.isEmpty()) {
            return StructureStart.f_73561_;
        }
        StructurePiecesBuilder builder = stub.get().m_226677_();
        return builder.pieces().isEmpty() ? StructureStart.f_73561_ : new StructureStart(this, context.f_226628_(), 0, builder.pieces());
    }

    public StructureStart m_226596_(RegistryAccess registryAccess, ChunkGenerator generator, BiomeSource biomeSource,
            RandomState randomState, StructureTemplateManager templates, long seed, ChunkPos chunkPos, int references,
            LevelHeightAccessor heightAccessor, Predicate<Holder<Biome>> validBiome) {
        WorldgenRandom random = new WorldgenRandom(0L);
        random.m_190068_(seed, chunkPos.f_45578_, chunkPos.f_45579_);
        Structure.GenerationContext context = new Structure.GenerationContext(registryAccess, generator, biomeSource,
                randomState, templates, random, seed, chunkPos, heightAccessor, validBiome);
        StructureStart start = this.m_226596_(context);
        for (int i = 0; i < references; i++) {
            start.m_73612_();
        }
        return start;
    }

    /** The biomes named by the data (a biome tag id, or empty for everywhere). */
    public record StructureSettings(String f_226688_) {
        /**
         * Reads only biomes, as an optional plain string defaulting to empty; Minecraft's settings
         * require a biome list and also carry spawn overrides, a generation step and terrain
         * adaptation.
         */
        public static final MapCodec<Structure.StructureSettings> CODEC =
                Codec.STRING.optionalFieldOf("biomes", "").xmap(Structure.StructureSettings::new, Structure.StructureSettings::f_226688_);
    }

    public record GenerationContext(RegistryAccess f_226621_, ChunkGenerator f_226622_, BiomeSource f_226623_,
            RandomState f_226624_, StructureTemplateManager f_226625_, WorldgenRandom f_226626_, long f_226627_,
            ChunkPos f_226628_, LevelHeightAccessor f_226629_, Predicate<Holder<Biome>> f_226630_) {
    }

    public record GenerationStub(BlockPos f_226669_, Either<Consumer<StructurePiecesBuilder>, StructurePiecesBuilder> f_226670_) {
        public GenerationStub(BlockPos position, Consumer<StructurePiecesBuilder> generator) {
            this(position, Either.<Consumer<StructurePiecesBuilder>, StructurePiecesBuilder>left(generator));
        }

        public StructurePiecesBuilder m_226677_() {
            return this.f_226670_.map(generator -> {
                StructurePiecesBuilder builder = new StructurePiecesBuilder();
                generator.accept(builder);
                return builder;
            }, builder -> builder);
        }
    }
}
