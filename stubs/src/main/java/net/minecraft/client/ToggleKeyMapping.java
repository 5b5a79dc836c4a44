// Stand-in for Minecraft 1.20.1's net.minecraft.client.ToggleKeyMapping (not the real class).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.function.BooleanSupplier;

public class ToggleKeyMapping extends KeyMapping {
    private final BooleanSupplier f_92526_;

    public ToggleKeyMapping(String name, int keyCode, String category, BooleanSupplier needsToggle) {
        super(name, InputConstants.Type.KEYSYM, keyCode, category);
        this.f_92526_ = needsToggle;
    }

    @Override
    public void m_7249_(boolean down) {
        if (f_92526_.getAsBoolean()) {
            if (down) {
                super.m_7249_(!m_90857_());
            }
        } else {
            super.m_7249_(down);
        }
    }
}
