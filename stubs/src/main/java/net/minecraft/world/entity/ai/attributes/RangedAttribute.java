// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.RangedAttribute (not the real class).
package net.minecraft.world.entity.ai.attributes;

public class RangedAttribute extends Attribute {
    private final double minValue;
    private final double maxValue;

    public RangedAttribute(String descriptionId, double defaultValue, double min, double max) {
        super(descriptionId, defaultValue);
        if (min > max) throw new IllegalArgumentException("Minimum value cannot be bigger than maximum value!");
        // Minecraft gives too-low and too-high defaults separate messages; both share one here.
        if (defaultValue < min || defaultValue > max) throw new IllegalArgumentException("Default value out of range: " + descriptionId);
        this.minValue = min;
        this.maxValue = max;
    }

    public double m_147362_() {
        return minValue;
    }

    public double m_147363_() {
        return maxValue;
    }

    @Override
    public double m_6740_(double value) {
        if (Double.isNaN(value)) return minValue;
        return Math.max(minValue, Math.min(maxValue, value));
    }
}
