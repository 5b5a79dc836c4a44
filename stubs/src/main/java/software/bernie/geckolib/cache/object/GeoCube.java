// Stand-in for GeckoLib 4's software.bernie.geckolib.cache.object.GeoCube (not the real class).
package software.bernie.geckolib.cache.object;

import org.joml.Vector3f;

/** A box of the model: its faces, pivot and rotation (radians), size and inflate, in model pixels. */
public record GeoCube(GeoQuad[] quads, Vector3f pivot, Vector3f rotation, Vector3f size, double inflate, boolean mirror) {
}
