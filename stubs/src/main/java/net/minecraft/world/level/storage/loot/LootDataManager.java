// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.loot.LootDataManager (not the real class).
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

/** Loot tables by id, read from data/<namespace>/loot_tables/<path>.json on the class path. */
public class LootDataManager {
    /**
     * Minecraft's server holds its loot data and fills it on data-pack reload, not lazily from the
     * class path.
     */
    private static final Map<MinecraftServer, LootDataManager> BY_SERVER = new WeakHashMap<>();
    private final Map<ResourceLocation, LootTable> tables = new ConcurrentHashMap<>();

    public static synchronized LootDataManager forServer(MinecraftServer server) {
        return BY_SERVER.computeIfAbsent(server, s -> new LootDataManager());
    }

    public LootTable m_278676_(ResourceLocation id) {
        return this.tables.computeIfAbsent(id, LootDataManager::load);
    }

    private static LootTable load(ResourceLocation id) {
        String path = "data/" + id.m_135827_() + "/loot_tables/" + id.m_135815_() + ".json";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = LootDataManager.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) {
                return LootTable.f_79105_;
            }
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            return LootTable.fromJson(json);
        } catch (Exception e) {
            // A missing or malformed table silently gives the empty table; Minecraft reports parse
            // errors at reload.
            return LootTable.f_79105_;
        }
    }
}
