// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.progress.ChunkProgressListener (not the real class).
package net.minecraft.server.level.progress;

public interface ChunkProgressListener {
    /**
     * Empty defaults here; both are abstract in Minecraft.
     */
    default void start() {
    }

    default void stop() {
    }
}
