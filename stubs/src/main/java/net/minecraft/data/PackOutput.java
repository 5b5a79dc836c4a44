// Stand-in for Minecraft 1.20.1's net.minecraft.data.PackOutput (not the real class).
package net.minecraft.data;

import java.nio.file.Path;

/** Where data generators write their pack files. */
public class PackOutput {
    private final Path outputFolder;

    public PackOutput(Path outputFolder) {
        this.outputFolder = outputFolder;
    }

    public Path getOutputFolder() {
        return outputFolder;
    }
}
