// Stand-in for Minecraft 1.20.1's net.minecraft.util.profiling.ProfilerFiller (not the real class).
package net.minecraft.util.profiling;

/** A profiler; the stand-in measures nothing. */
public interface ProfilerFiller {
    /**
     * No methods; Minecraft's declares push, pop and others.
     */
    ProfilerFiller f_18554_ = new ProfilerFiller() {
    };
}
