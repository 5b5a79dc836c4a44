// Stand-in for GeckoLib 4's software.bernie.geckolib.core.animatable.model.CoreBakedGeoModel (not the real class).
package software.bernie.geckolib.core.animatable.model;

import java.util.List;

public interface CoreBakedGeoModel {
    List<? extends CoreGeoBone> getBones();
}
