// Stand-in for GeckoLib 4's software.bernie.geckolib.cache.object.GeoVertex (not the real class).
package software.bernie.geckolib.cache.object;

import org.joml.Vector3f;

/** A cube corner: position in blocks and texture coordinates (0..1). */
public record GeoVertex(Vector3f position, float texU, float texV) {
}
