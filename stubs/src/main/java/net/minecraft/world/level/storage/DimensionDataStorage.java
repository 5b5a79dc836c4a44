// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.DimensionDataStorage (not the real class).
package net.minecraft.world.level.storage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved data of one level by name. save() writes each dirty entry as <name>.dat (gzipped NBT,
 * {"data": ...}) into the level's data folder; get() reads it back from there.
 */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Supplier<Path> dataFolder;
    private int lastMapId = -1;

    public DimensionDataStorage() {
        // With no folder, read and write do nothing, so data stays in memory only.
        this(() -> null);
    }

    public DimensionDataStorage(Supplier<Path> dataFolder) {
        this.dataFolder = dataFolder;
    }

    public synchronized <T extends SavedData> T m_164861_(Function<CompoundTag, T> loader, Supplier<T> factory, String name) {
        T existing = this.m_164858_(loader, name);
        if (existing != null) {
            return existing;
        }
        T data = factory.get();
        this.m_164855_(name, data);
        return data;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T m_164858_(Function<CompoundTag, T> loader, String name) {
        SavedData existing = this.cache.get(name);
        if (existing != null) {
            return (T) existing;
        }
        CompoundTag tag = this.read(name);
        if (tag == null) {
            return null;
        }
        T data = loader.apply(tag.m_128469_("data"));
        this.cache.put(name, data);
        return data;
    }

    public synchronized void m_164855_(String name, SavedData data) {
        this.cache.put(name, data);
    }

    /** Writes every dirty entry to its file. */
    public synchronized void m_78151_() {
        for (Map.Entry<String, SavedData> entry : this.cache.entrySet()) {
            SavedData data = entry.getValue();
            if (data.m_77764_()) {
                // The root holds only the data entry; Minecraft also stamps a DataVersion on it.
                CompoundTag root = new CompoundTag();
                root.m_128365_("data", data.m_7176_(new CompoundTag()));
                this.write(entry.getKey(), root);
                data.m_77760_(false);
            }
        }
    }

    /**
     * Counts in memory from 0; Minecraft keeps map ids in its saved idcounts entry.
     */
    public synchronized int nextMapId() {
        return ++this.lastMapId;
    }

    private Path file(String name) {
        Path folder = this.dataFolder.get();
        return folder == null ? null : folder.resolve(name + ".dat");
    }

    private CompoundTag read(String name) {
        Path file = this.file(name);
        if (file == null || !Files.isRegularFile(file)) {
            return null;
        }
        try (InputStream in = Files.newInputStream(file); DataInputStream data = new DataInputStream(new GZIPInputStream(in))) {
            return NbtIo.m_128928_(data);
        } catch (IOException e) {
            // Throws here, while Minecraft logs a failed load and goes on.
            throw new UncheckedIOException("Reading saved data " + file, e);
        }
    }

    private void write(String name, CompoundTag root) {
        Path file = this.file(name);
        if (file == null) {
            return;
        }
        try {
            Files.createDirectories(file.getParent());
            try (OutputStream out = Files.newOutputStream(file); DataOutputStream data = new DataOutputStream(new GZIPOutputStream(out))) {
                NbtIo.m_128941_(root, data);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Writing saved data " + file, e);
        }
    }
}
