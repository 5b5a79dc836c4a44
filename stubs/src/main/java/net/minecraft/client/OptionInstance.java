// Stand-in for Minecraft 1.20.1's net.minecraft.client.OptionInstance (not the real class).
package net.minecraft.client;

public class OptionInstance<T> {
    private final String caption;
    private T value;

    public OptionInstance(String caption, T initial) {
        this.caption = caption;
        this.value = initial;
    }

    public T m_231551_() {
        return value;
    }

    /**
     * Stores any value without validating or notifying, unlike Minecraft.
     */
    public void m_231514_(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return caption;
    }
}
