// Stand-in for GeckoLib 4's software.bernie.geckolib.cache.object.GeoQuad (not the real class).
package software.bernie.geckolib.cache.object;

import org.joml.Vector3f;

/** Four corners (top left, top right, bottom right, bottom left) and the face normal. */
public record GeoQuad(GeoVertex[] vertices, Vector3f normal) {
}
