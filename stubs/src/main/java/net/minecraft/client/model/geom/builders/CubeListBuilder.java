// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.geom.builders.CubeListBuilder (not the real class).
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;

public class CubeListBuilder {
    private final List<CubeSpec> cubes = new ArrayList<>();
    private int xTexOffs;
    private int yTexOffs;
    private boolean mirror;

    public static CubeListBuilder m_171558_() {
        return new CubeListBuilder();
    }

    public CubeListBuilder m_171514_(int xTexOffs, int yTexOffs) {
        this.xTexOffs = xTexOffs;
        this.yTexOffs = yTexOffs;
        return this;
    }

    public CubeListBuilder m_171480_() {
        return m_171555_(true);
    }

    public CubeListBuilder m_171555_(boolean mirror) {
        this.mirror = mirror;
        return this;
    }

    public CubeListBuilder m_171481_(float x, float y, float z, float width, float height, float depth) {
        return m_171488_(x, y, z, width, height, depth, CubeDeformation.f_171458_);
    }

    public CubeListBuilder m_171488_(float x, float y, float z, float width, float height, float depth,
            CubeDeformation deformation) {
        cubes.add(new CubeSpec(xTexOffs, yTexOffs, x, y, z, width, height, depth, deformation, mirror));
        return this;
    }

    public CubeListBuilder m_171506_(float x, float y, float z, float width, float height, float depth,
            boolean mirror) {
        cubes.add(new CubeSpec(xTexOffs, yTexOffs, x, y, z, width, height, depth, CubeDeformation.f_171458_, mirror));
        return this;
    }

    List<ModelPart.Cube> bake(int texWidth, int texHeight) {
        List<ModelPart.Cube> baked = new ArrayList<>();
        for (CubeSpec spec : cubes) {
            baked.add(new ModelPart.Cube(spec.u, spec.v, spec.x, spec.y, spec.z, spec.width, spec.height, spec.depth,
                    spec.deformation.growX, spec.deformation.growY, spec.deformation.growZ, spec.mirror,
                    texWidth, texHeight));
        }
        return baked;
    }

    private record CubeSpec(int u, int v, float x, float y, float z, float width, float height, float depth,
            CubeDeformation deformation, boolean mirror) {
    }
}
