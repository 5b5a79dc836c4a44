/*
 * Moves points between the player's body model space and display space for the flight trail.
 * capture sends a fixed body socket out to display space, and cameraRelative brings an eye
 * position back into an anchor's local space.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class FlightTrailAnchor
{
    private FlightTrailAnchor() {}

    /**
     * The mount socket is a model-space +Y point with z=0 on the body,
     * returned in display space.
     */
    public static Vector3f capture(Matrix4fc shaderView, Matrix4fc modelPlayer)
    {
        Matrix4f displayBody = new Matrix4f(shaderView).mul(modelPlayer);
        return displayBody.transformPosition(new Vector3f(0.0f, 0.375f, 0.0f));
    }

    public static Vector3f cameraRelative(
        Vector3fc worldEye,
        Matrix4fc shaderView,
        Matrix4fc anchorPose
    )
    {
        Matrix4f displayFromLocal = new Matrix4f(shaderView).mul(anchorPose);
        // invert() changes the new matrix made on the line above, so the caller's matrices stay as
        // they were. The eye is copied into a new vector for the same reason.
        Matrix4f localFromDisplay = displayFromLocal.invert();
        return localFromDisplay.transformPosition(new Vector3f(worldEye));
    }
}
