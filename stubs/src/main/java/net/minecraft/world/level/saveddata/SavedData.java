// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.saveddata.SavedData (not the real class).
package net.minecraft.world.level.saveddata;

import java.io.File;
import net.minecraft.nbt.CompoundTag;

public abstract class SavedData {
    private boolean dirty;

    public SavedData() {
    }

    public abstract CompoundTag m_7176_(CompoundTag tag);

    public void m_77762_() {
        this.m_77760_(true);
    }

    public void m_77760_(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean m_77764_() {
        return this.dirty;
    }

    /**
     * Only clears the dirty flag and writes no file, unlike Minecraft, which first writes the tag
     * compressed.
     */
    public void m_77757_(File file) {
        if (this.m_77764_()) {
            this.m_77760_(false);
        }
    }
}
