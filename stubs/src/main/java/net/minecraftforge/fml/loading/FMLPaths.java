// Stand-in for Forge 47's net.minecraftforge.fml.loading.FMLPaths (not the real class).
package net.minecraftforge.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    /** The run folder; the launcher may point it elsewhere (tests use a temporary one). */
    public static Path gameDir = Paths.get(System.getProperty("standin.gameDir", "run")).toAbsolutePath();

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        Path path = relative.isEmpty() ? gameDir : gameDir.resolve(relative);
        path.toFile().mkdirs();
        return path;
    }
}
