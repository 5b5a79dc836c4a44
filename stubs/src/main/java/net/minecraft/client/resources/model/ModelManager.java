// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.model.ModelManager (not the real class).
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

public class ModelManager {
    private final Map<ResourceLocation, BakedModel> models = new HashMap<>();
    /**
     * This missing model has no quads; Minecraft's is a textured cube.
     */
    private final BakedModel missingModel = SimpleBakedModel.empty(
            new TextureAtlasSprite(TextureAtlas.f_118259_, new ResourceLocation("missingno")));

    public BakedModel m_119422_(ModelResourceLocation location) {
        return models.getOrDefault(location, missingModel);
    }

    public BakedModel getModel(ResourceLocation location) {
        return models.getOrDefault(location, missingModel);
    }

    public void register(ResourceLocation location, BakedModel model) {
        models.put(location, model);
    }

    public BakedModel m_119409_() {
        return missingModel;
    }
}
