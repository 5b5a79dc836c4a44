// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.progress.LoggerChunkProgressListener (not the real class).
package net.minecraft.server.level.progress;

// Chunks are not generated ahead in the stand-in, so there is no progress to log.
public class LoggerChunkProgressListener implements ChunkProgressListener {
    private final int radius;

    public LoggerChunkProgressListener(int radius) {
        this.radius = radius;
    }

    public int radius() {
        return radius;
    }
}
