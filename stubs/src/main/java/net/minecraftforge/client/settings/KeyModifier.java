// Stand-in for Forge 47's net.minecraftforge.client.settings.KeyModifier (not the real class).
package net.minecraftforge.client.settings;

import net.minecraft.client.gui.screens.Screen;

public enum KeyModifier {
    CONTROL {
        @Override
        public boolean isActive(IKeyConflictContext context) {
            return Screen.m_96637_();
        }
    },
    SHIFT {
        @Override
        public boolean isActive(IKeyConflictContext context) {
            return Screen.m_96638_();
        }
    },
    ALT {
        @Override
        public boolean isActive(IKeyConflictContext context) {
            return Screen.m_96639_();
        }
    },
    NONE {
        @Override
        public boolean isActive(IKeyConflictContext context) {
            // Always true here, while Forge's NONE is false for a context outside in-game play
            // while another modifier is held.
            return true;
        }
    };

    public abstract boolean isActive(IKeyConflictContext context);
}
