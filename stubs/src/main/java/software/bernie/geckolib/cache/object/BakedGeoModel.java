// Stand-in for GeckoLib 4's software.bernie.geckolib.cache.object.BakedGeoModel (not the real class).
package software.bernie.geckolib.cache.object;

import java.util.List;
import java.util.Optional;
import software.bernie.geckolib.core.animatable.model.CoreBakedGeoModel;

/**
 * This stub record holds only the bone list, while GeckoLib's BakedGeoModel also carries the model
 * properties.
 */
public record BakedGeoModel(List<GeoBone> topLevelBones) implements CoreBakedGeoModel {
    @Override
    public List<GeoBone> getBones() {
        return topLevelBones;
    }

    public Optional<GeoBone> getBone(String name) {
        for (GeoBone bone : topLevelBones) {
            GeoBone found = search(bone, name);
            if (found != null) {
                return Optional.of(found);
            }
        }
        return Optional.empty();
    }

    private static GeoBone search(GeoBone bone, String name) {
        if (bone.getName().equals(name)) {
            return bone;
        }
        for (GeoBone child : bone.getChildBones()) {
            GeoBone found = search(child, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
