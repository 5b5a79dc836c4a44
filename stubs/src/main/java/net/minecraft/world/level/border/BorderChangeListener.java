// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.border.BorderChangeListener (not the real class).
package net.minecraft.world.level.border;

/**
 * Has only size and center callbacks; Minecraft's listener also hears lerps, warnings and damage
 * changes.
 */
public interface BorderChangeListener {
    void m_6312_(WorldBorder border, double size);

    void m_6315_(WorldBorder border, double x, double z);

    class DelegateBorderChangeListener implements BorderChangeListener {
        private final WorldBorder worldBorder;

        public DelegateBorderChangeListener(WorldBorder worldBorder) {
            this.worldBorder = worldBorder;
        }

        @Override
        public void m_6312_(WorldBorder border, double size) {
            this.worldBorder.m_61917_(size);
        }

        @Override
        public void m_6315_(WorldBorder border, double x, double z) {
            this.worldBorder.m_61949_(x, z);
        }
    }
}
