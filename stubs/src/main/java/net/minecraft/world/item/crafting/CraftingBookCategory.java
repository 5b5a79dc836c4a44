// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.CraftingBookCategory (not the real class).
package net.minecraft.world.item.crafting;

public enum CraftingBookCategory {
    BUILDING("building"),
    REDSTONE("redstone"),
    EQUIPMENT("equipment"),
    MISC("misc");

    private final String name;

    CraftingBookCategory(String name) {
        this.name = name;
    }

    /** getSerializedName */
    public String m_7912_() {
        return name;
    }

    /** Looks a category up by its serialized name. */
    public static CraftingBookCategory byName(String name, CraftingBookCategory fallback) {
        for (CraftingBookCategory category : values()) {
            if (category.name.equals(name)) {
                return category;
            }
        }
        return fallback;
    }
}
