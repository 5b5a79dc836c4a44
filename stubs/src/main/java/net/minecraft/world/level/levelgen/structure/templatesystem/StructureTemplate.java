// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate (not the real class).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

/** Blocks relative to a corner, placed with rotation, mirror and processors. */
public class StructureTemplate {
    private Vec3i size = new Vec3i(0, 0, 0);
    private final List<StructureBlockInfo> blocks = new ArrayList<>();

    public Vec3i m_163801_() {
        return this.size;
    }

    public void setBlocks(Vec3i size, List<StructureBlockInfo> blocks) {
        this.size = size;
        this.blocks.clear();
        this.blocks.addAll(blocks);
    }

    public List<StructureBlockInfo> blocks() {
        return this.blocks;
    }

    /** load: size, palette (Name and Properties) and blocks (pos, state index, nbt) of a template file. */
    public void load(CompoundTag tag) {
        net.minecraft.nbt.ListTag sizeTag = tag.m_128437_("size", 3);
        Vec3i size = new Vec3i(sizeTag.m_128763_(0), sizeTag.m_128763_(1), sizeTag.m_128763_(2));
        net.minecraft.nbt.ListTag paletteTag = tag.m_128437_("palette", 10);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) {
            palette.add(readState(paletteTag.m_128728_(i)));
        }
        // No entities and only the single palette key are read, where Minecraft also reads the
        // entities list and the multi-palette key.
        List<StructureBlockInfo> read = new ArrayList<>();
        net.minecraft.nbt.ListTag blockTags = tag.m_128437_("blocks", 10);
        for (int i = 0; i < blockTags.size(); i++) {
            CompoundTag block = blockTags.m_128728_(i);
            net.minecraft.nbt.ListTag pos = block.m_128437_("pos", 3);
            read.add(new StructureBlockInfo(new BlockPos(pos.m_128763_(0), pos.m_128763_(1), pos.m_128763_(2)),
                    palette.get(block.m_128451_("state")), block.m_128425_("nbt", 10) ? block.m_128469_("nbt") : null));
        }
        this.setBlocks(size, read);
    }

    private static BlockState readState(CompoundTag tag) {
        net.minecraft.world.level.block.Block block = net.minecraft.core.registries.BuiltInRegistries.f_256975_
                .m_7745_(new net.minecraft.resources.ResourceLocation(tag.m_128461_("Name")));
        // An unknown block reads as air, as Minecraft reads it.
        if (block == null) {
            return net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();
        }
        BlockState state = block.m_49966_();
        CompoundTag properties = tag.m_128469_("Properties");
        for (String name : properties.m_128431_()) {
            state = withValue(state, block.m_49965_().m_61081_(name), properties.m_128461_(name));
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state,
            net.minecraft.world.level.block.state.properties.Property<T> property, String value) {
        return property == null ? state : property.m_6215_(value).map(v -> state.m_61124_(property, v)).orElse(state);
    }

    /**
     * placeInWorld: each block moved by mirror and rotation about pivot and offset by pos, passed through
     * the processors (each block, then the whole list), then set where it lies in the settings' box;
     * block entities are loaded from the template's tags, containers with a loot table get a seed.
     */
    public boolean m_230328_(net.minecraft.world.level.ServerLevelAccessor level, BlockPos pos, BlockPos pivot,
            StructurePlaceSettings settings, net.minecraft.util.RandomSource random, int flags) {
        if (this.blocks.isEmpty()) {
            return false;
        }
        List<StructureBlockInfo> original = new ArrayList<>();
        List<StructureBlockInfo> processed = new ArrayList<>();
        for (StructureBlockInfo info : this.blocks) {
            // Rotation is about the zero position, with pivot passed only to the processors, where
            // Minecraft rotates about the settings' rotation pivot.
            BlockPos worldPos = m_74593_(info.f_74675_(), settings.m_74401_(), settings.m_74404_(), BlockPos.f_121853_).m_121955_(pos);
            StructureBlockInfo current = new StructureBlockInfo(worldPos, info.f_74676_(), info.f_74677_() == null ? null : info.f_74677_().m_6426_());
            for (StructureProcessor processor : settings.m_74411_()) {
                if (current == null) {
                    break;
                }
                current = processor.m_7382_(level, pos, pivot, info, current, settings);
            }
            if (current != null) {
                original.add(info);
                processed.add(current);
            }
        }
        for (StructureProcessor processor : settings.m_74411_()) {
            processed = processor.m_276976_(level, pos, pivot, original, processed, settings);
        }
        net.minecraft.world.level.levelgen.structure.BoundingBox box = settings.m_74409_();
        for (StructureBlockInfo info : processed) {
            BlockPos at = info.f_74675_();
            if (box != null && !box.m_71051_(at)) {
                continue;
            }
            BlockState state = info.f_74676_().m_60715_(settings.m_74401_()).m_60717_(settings.m_74404_());
            // Each block is set once with the flags, where Minecraft also handles liquids and
            // waterlogging and updates neighbour shapes after placing.
            if (level.m_7731_(at, state, flags) && info.f_74677_() != null) {
                net.minecraft.world.level.block.entity.BlockEntity blockEntity = level.m_7702_(at);
                if (blockEntity != null) {
                    CompoundTag nbt = info.f_74677_().m_6426_();
                    if (nbt.m_128425_("LootTable", 8) && !nbt.m_128441_("LootTableSeed")) {
                        nbt.m_128356_("LootTableSeed", random.m_188505_());
                    }
                    blockEntity.m_142466_(nbt);
                }
            }
        }
        // No entities are placed, where Minecraft also places the template's entities unless the
        // settings ignore them.
        return true;
    }

    /** Mirrors, then rotates pos around pivot. */
    public static BlockPos m_74593_(BlockPos pos, Mirror mirror, Rotation rotation, BlockPos pivot) {
        int x = pos.m_123341_();
        int y = pos.m_123342_();
        int z = pos.m_123343_();
        boolean mirrored = true;
        switch (mirror) {
            case LEFT_RIGHT -> z = -z;
            case FRONT_BACK -> x = -x;
            default -> mirrored = false;
        }
        int px = pivot.m_123341_();
        int pz = pivot.m_123343_();
        return switch (rotation) {
            case COUNTERCLOCKWISE_90 -> new BlockPos(px - pz + z, y, px + pz - x);
            case CLOCKWISE_90 -> new BlockPos(px + pz - z, y, pz - px + x);
            case CLOCKWISE_180 -> new BlockPos(px + px - x, y, pz + pz - z);
            default -> mirrored ? new BlockPos(x, y, z) : pos;
        };
    }

    public record StructureBlockInfo(BlockPos f_74675_, BlockState f_74676_, CompoundTag f_74677_) {
    }
}
