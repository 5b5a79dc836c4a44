// Stand-in for Forge 47's net.minecraftforge.fml.loading.FMLEnvironment (not the real class).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** The launcher plays single-player: client and integrated server in one JVM. */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
