// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Display (not the real class).
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.f_19811_ = true;
    }

    @Override
    protected void m_8097_() {
    }

    /**
     * Reads nothing here. Minecraft's base display loads its transformation, billboard, brightness
     * and view settings.
     */
    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    public static class ItemDisplay extends Display {
        private ItemStack item = ItemStack.f_41583_;
        private String transform = "none";

        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public ItemStack m_269568_() {
            return item;
        }

        public void m_269362_(ItemStack stack) {
            this.item = stack;
        }

        @Override
        protected void m_7378_(CompoundTag tag) {
            super.m_7378_(tag);
            item = ItemStack.m_41712_(tag.m_128469_("item"));
            if (tag.m_128441_("item_display")) transform = tag.m_128461_("item_display");
        }

        @Override
        protected void m_7380_(CompoundTag tag) {
            super.m_7380_(tag);
            tag.m_128365_("item", item.m_41739_(new CompoundTag()));
            tag.m_128359_("item_display", transform);
        }
    }
}
