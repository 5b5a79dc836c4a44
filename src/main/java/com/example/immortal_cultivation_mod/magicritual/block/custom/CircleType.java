package com.example.immortal_cultivation_mod.magicritual.block.custom;

import net.minecraft.util.StringRepresentable;

/** Kind of a magic circle block; the serialized name is the block-state value and the ritual JSON value. */
public enum CircleType implements StringRepresentable {
    ATTACK("attack"),
    DEFENSE("defense"),
    REGENERATION("regeneration");

    /**
     * This string is saved in block states and read from ritual JSON; changing it breaks existing
     * worlds and data packs.
     */
    private final String name;

    CircleType(String name) {
        this.name = name;
    }

    @Override
    public String m_7912_() {
        return name;
    }

    /** Null for a name no circle type has. */
    public static CircleType byName(String name) {
        // Linear scan over three values. A null name matches nothing and returns null.
        for (CircleType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        return null;
    }
}
