// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.geom.EntityModelSet (not the real class).
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;

/** Layer definitions by location; the vanilla ones the mod bakes are built in, mods add theirs. */
public class EntityModelSet {
    /**
     * Only these nine layers and any passed to register are known here; the game fills its set
     * from all of its built-in layer definitions on resource reload.
     */
    private final Map<ModelLayerLocation, Supplier<LayerDefinition>> roots = new HashMap<>();

    public EntityModelSet() {
        roots.put(ModelLayers.f_171162_, () -> LayerDefinition.m_171565_(PlayerModel.m_170825_(CubeDeformation.f_171458_, false), 64, 64));
        roots.put(ModelLayers.f_171166_, () -> LayerDefinition.m_171565_(PlayerModel.m_170825_(CubeDeformation.f_171458_, true), 64, 64));
        roots.put(ModelLayers.f_171164_, () -> LayerDefinition.m_171565_(HumanoidModel.m_170681_(new CubeDeformation(0.5F), 0.0F), 64, 32));
        roots.put(ModelLayers.f_171165_, () -> LayerDefinition.m_171565_(HumanoidModel.m_170681_(new CubeDeformation(1.0F), 0.0F), 64, 32));
        roots.put(ModelLayers.f_171167_, roots.get(ModelLayers.f_171164_));
        roots.put(ModelLayers.f_171168_, roots.get(ModelLayers.f_171165_));
        roots.put(ModelLayers.f_171223_, () -> LayerDefinition.m_171565_(HumanoidModel.m_170681_(CubeDeformation.f_171458_, 0.0F), 64, 64));
        roots.put(ModelLayers.f_171133_, EntityModelSet::chestHalf);
        // Both double-chest halves get the left half's boxes; the game builds the right half from
        // its own boxes, shifted along x.
        roots.put(ModelLayers.f_171134_, EntityModelSet::chestHalf);
    }

    private static LayerDefinition chestHalf() {
        MeshDefinition mesh = new MeshDefinition();
        mesh.m_171576_().m_171599_("bottom", CubeListBuilder.m_171558_().m_171514_(0, 19).m_171481_(0, 0, 1, 15, 10, 14), PartPose.f_171404_);
        mesh.m_171576_().m_171599_("lid", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(0, 0, 0, 15, 5, 14), PartPose.m_171419_(0, 9, 1));
        mesh.m_171576_().m_171599_("lock", CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(0, -2, 14, 1, 4, 1), PartPose.m_171419_(0, 8, 0));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    public void register(ModelLayerLocation location, Supplier<LayerDefinition> definition) {
        roots.put(location, definition);
    }

    public ModelPart m_171103_(ModelLayerLocation location) {
        Supplier<LayerDefinition> definition = roots.get(location);
        if (definition == null) {
            throw new IllegalArgumentException("No model for layer " + location);
        }
        return definition.get().m_171564_();
    }
}
