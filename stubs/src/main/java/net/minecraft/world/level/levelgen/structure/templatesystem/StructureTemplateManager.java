// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager (not the real class).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

/** Templates by id, read once from the data's gzipped NBT files (data/<namespace>/structures/<path>.nbt). */
public class StructureTemplateManager {
    private final Map<ResourceLocation, StructureTemplate> structureRepository = new HashMap<>();

    public StructureTemplate m_230359_(ResourceLocation id) {
        return this.structureRepository.computeIfAbsent(id, StructureTemplateManager::read);
    }

    private static StructureTemplate read(ResourceLocation id) {
        StructureTemplate template = new StructureTemplate();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        String path = "data/" + id.m_135827_() + "/structures/" + id.m_135815_() + ".nbt";
        try (InputStream in = (loader != null ? loader : StructureTemplateManager.class.getClassLoader()).getResourceAsStream(path)) {
            if (in != null) {
                template.load(NbtIo.m_128928_(new DataInputStream(new GZIPInputStream(in))));
            }
        } catch (IOException e) {
            // A corrupt file throws here, where Minecraft logs the error and treats the template
            // as missing.
            throw new UncheckedIOException("Bad structure template " + path, e);
        }
        return template;
    }
}
