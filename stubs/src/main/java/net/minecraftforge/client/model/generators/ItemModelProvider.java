// Stand-in for Forge 47's net.minecraftforge.client.model.generators.ItemModelProvider (not the real class).
package net.minecraftforge.client.model.generators;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonObject;

import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.data.ExistingFileHelper;
import net.minecraftforge.registries.ForgeRegistries;

/** Data generator for item model JSON files; subclasses add models in registerModels. */
public abstract class ItemModelProvider {
    protected final PackOutput output;
    protected final String modid;
    protected final ExistingFileHelper existingFileHelper;
    protected final Map<ResourceLocation, JsonObject> generatedModels = new LinkedHashMap<>();

    public ItemModelProvider(PackOutput output, String modid, ExistingFileHelper existingFileHelper) {
        this.output = output;
        this.modid = modid;
        this.existingFileHelper = existingFileHelper;
    }

    protected abstract void registerModels();

    /** A flat item model: item/generated with the item's texture item/<name> as layer0. */
    public JsonObject basicItem(Item item) {
        // Forge's basicItem returns an ItemModelBuilder and writes files when its provider runs;
        // this stub only collects JSON.
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
        if (id == null) {
            throw new IllegalArgumentException("Item is not registered: " + item);
        }
        JsonObject model = new JsonObject();
        model.addProperty("parent", "minecraft:item/generated");
        JsonObject textures = new JsonObject();
        textures.addProperty("layer0", id.m_135827_() + ":item/" + id.m_135815_());
        model.add("textures", textures);
        ResourceLocation modelId = new ResourceLocation(id.m_135827_(), "item/" + id.m_135815_());
        generatedModels.put(modelId, model);
        existingFileHelper.trackGenerated(modelId);
        return model;
    }

    /** Runs registerModels and returns the models it made, by model id. */
    public Map<ResourceLocation, JsonObject> generateAll() {
        generatedModels.clear();
        registerModels();
        return generatedModels;
    }

    public String getName() {
        return "Item Models: " + modid;
    }
}
