package com.example.immortal_cultivation_mod.magicritual.block.custom;

import net.minecraft.util.StringRepresentable;

/** The old combo blocks; each one is migrated into the center type of the same name. */
public enum ComboType implements StringRepresentable {
    FOG("fog"),
    INVERTED("inverted"),
    FORCEFIELD("forcefield");

    /**
     * Saved in block states, so the string must stay stable.
     */
    private final String name;

    ComboType(String name) {
        this.name = name;
    }

    @Override
    public String m_7912_() {
        return name;
    }
}
