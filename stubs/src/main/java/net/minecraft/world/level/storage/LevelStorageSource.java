// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.LevelStorageSource (not the real class).
package net.minecraft.world.level.storage;

import java.nio.file.Path;

public class LevelStorageSource {
    public class LevelStorageAccess implements AutoCloseable {
        private final Path levelDirectory;

        public LevelStorageAccess(Path levelDirectory) {
            this.levelDirectory = levelDirectory;
        }

        public Path m_78283_(LevelResource resource) {
            return this.levelDirectory.resolve(resource.m_78187_()).normalize();
        }

        /**
         * Releases nothing here; Minecraft's close frees the level's session lock.
         */
        @Override
        public void close() {
        }
    }
}
