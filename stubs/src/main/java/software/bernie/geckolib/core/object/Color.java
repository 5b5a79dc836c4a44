// Stand-in for GeckoLib 4's software.bernie.geckolib.core.object.Color (not the real class).
package software.bernie.geckolib.core.object;

/** An ARGB colour packed in one int, as the renderer's tint. */
public class Color {
    public static final Color WHITE = new Color(0xFFFFFFFF);

    private final int argb;

    public Color(int argb) {
        this.argb = argb;
    }

    public static Color ofRGBA(float red, float green, float blue, float alpha) {
        return new Color(channel(alpha) << 24 | channel(red) << 16 | channel(green) << 8 | channel(blue));
    }

    private static int channel(float value) {
        return (int) (value * 255.0F + 0.5F) & 0xFF;
    }

    public int getColor() {
        return argb;
    }

    public float getAlphaFloat() {
        return (argb >>> 24 & 0xFF) / 255.0F;
    }

    public float getRedFloat() {
        return (argb >> 16 & 0xFF) / 255.0F;
    }

    public float getGreenFloat() {
        return (argb >> 8 & 0xFF) / 255.0F;
    }

    public float getBlueFloat() {
        return (argb & 0xFF) / 255.0F;
    }
}
