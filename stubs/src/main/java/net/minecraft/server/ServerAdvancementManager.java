// Stand-in for Minecraft 1.20.1's net.minecraft.server.ServerAdvancementManager (not the real class).
package net.minecraft.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

// Reads data/<namespace>/advancements/**.json: an advancement's criteria are the keys of its "criteria" object.
public class ServerAdvancementManager {
    private final Map<ResourceLocation, Advancement> advancements = new LinkedHashMap<>();

    public Advancement m_136041_(ResourceLocation id) {
        return advancements.get(id);
    }

    public java.util.Collection<Advancement> all() {
        return advancements.values();
    }

    public void reload(ResourceManager manager) {
        advancements.clear();
        Map<ResourceLocation, Resource> files = manager.m_214159_("advancements", id -> id.m_135815_().endsWith(".json"));
        for (Map.Entry<ResourceLocation, Resource> entry : files.entrySet()) {
            String path = entry.getKey().m_135815_();
            ResourceLocation id = new ResourceLocation(entry.getKey().m_135827_(),
                    path.substring("advancements/".length(), path.length() - ".json".length()));
            try (Reader reader = entry.getValue().m_215508_()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                List<String> criteria = new ArrayList<>();
                if (json.has("criteria")) {
                    criteria.addAll(json.getAsJsonObject("criteria").keySet());
                }
                // Keeps only the criterion names and ignores parents, display, rewards and
                // requirements, unlike the real manager, which builds the full advancement tree.
                advancements.put(id, new Advancement(id, criteria));
            } catch (Exception e) {
                System.err.println("Skipping advancement " + id + ": " + e.getMessage());
            }
        }
    }
}
