// Stand-in for Minecraft 1.20.1's net.minecraft.sounds.SoundEvent (not the real class).
package net.minecraft.sounds;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;
    private final float range;
    private final boolean newSystem;

    private SoundEvent(ResourceLocation location, float range, boolean newSystem) {
        this.location = location;
        this.range = range;
        this.newSystem = newSystem;
    }

    /** createVariableRangeEvent */
    public static SoundEvent m_262824_(ResourceLocation location) {
        return new SoundEvent(location, 16.0F, false);
    }

    /** createFixedRangeEvent */
    public static SoundEvent m_262856_(ResourceLocation location, float range) {
        return new SoundEvent(location, range, true);
    }

    /** getLocation */
    public ResourceLocation m_11660_() {
        return location;
    }

    /** getRange: how far away the sound is heard at this volume. */
    public float m_215668_(float volume) {
        if (newSystem) {
            return range;
        }
        return volume > 1.0F ? 16.0F * volume : 16.0F;
    }

    /** fixedRange */
    public Optional<Float> fixedRange() {
        return newSystem ? Optional.of(range) : Optional.empty();
    }

    @Override
    public String toString() {
        return "SoundEvent[" + location + "]";
    }
}
