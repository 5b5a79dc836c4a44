// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.inventory.AbstractContainerScreen (not the real class).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected int f_97726_ = 176;
    protected int f_97727_ = 166;
    protected int f_97728_;
    protected int f_97729_;
    protected int f_97730_;
    protected int f_97731_;
    protected final T f_97732_;
    protected final Component f_169604_;
    protected Slot f_97734_;
    protected int f_97735_;
    protected int f_97736_;

    public AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        this.f_97732_ = menu;
        this.f_169604_ = inventory.m_5446_();
        this.f_97728_ = 8;
        this.f_97729_ = 6;
        this.f_97730_ = 8;
        this.f_97731_ = this.f_97727_ - 94;
    }

    @Override
    protected void m_7856_() {
        this.f_97735_ = (this.f_96543_ - this.f_97726_) / 2;
        this.f_97736_ = (this.f_96544_ - this.f_97727_) / 2;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_7286_(graphics, partialTick, mouseX, mouseY);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(f_97735_, f_97736_, 0.0F);
        for (Slot slot : f_97732_.f_38839_) {
            if (slot.m_6659_()) {
                m_280092_(graphics, slot);
            }
        }
        graphics.m_280168_().m_85849_();
        f_97734_ = m_97744_(mouseX, mouseY);
        m_280003_(graphics, mouseX, mouseY);
    }

    private void m_280092_(GuiGraphics graphics, Slot slot) {
        // Draws only the item; the game also draws the count and durability bar, and an icon in an
        // empty slot.
        graphics.m_280480_(slot.m_7993_(), slot.f_40220_, slot.f_40221_);
    }

    protected abstract void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(f_96547_, f_96539_, f_97728_, f_97729_, 4210752, false);
        graphics.m_280614_(f_96547_, f_169604_, f_97730_, f_97731_, 4210752, false);
    }

    protected void m_280072_(GuiGraphics graphics, int mouseX, int mouseY) {
        if (f_97732_.m_142621_().m_41619_() && f_97734_ != null && f_97734_.m_6657_()) {
            graphics.m_280153_(f_96547_, f_97734_.m_7993_(), mouseX, mouseY);
        }
    }

    /** The slot under the mouse, or null. */
    protected Slot m_97744_(double mouseX, double mouseY) {
        for (Slot slot : f_97732_.f_38839_) {
            if (m_97774_(slot, mouseX, mouseY) && slot.m_6659_()) {
                return slot;
            }
        }
        return null;
    }

    private boolean m_97774_(Slot slot, double mouseX, double mouseY) {
        return m_6774_(slot.f_40220_, slot.f_40221_, 16, 16, mouseX, mouseY);
    }

    protected boolean m_6774_(int x, int y, int width, int height, double mouseX, double mouseY) {
        double localX = mouseX - f_97735_;
        double localY = mouseY - f_97736_;
        return localX >= x - 1 && localX < x + width + 1 && localY >= y - 1 && localY < y + height + 1;
    }

    public Slot getSlotUnderMouse() {
        return f_97734_;
    }

    public int getGuiLeft() {
        return f_97735_;
    }

    public int getGuiTop() {
        return f_97736_;
    }

    public int getXSize() {
        return f_97726_;
    }

    public int getYSize() {
        return f_97727_;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A click goes straight to the slot here; the game also handles dragging a carried stack,
        // double-click collecting and the middle button.
        if (super.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        Slot slot = m_97744_(mouseX, mouseY);
        boolean outside = mouseX < f_97735_ || mouseY < f_97736_
                || mouseX >= f_97735_ + f_97726_ || mouseY >= f_97736_ + f_97727_;
        int slotId = slot != null ? slot.f_40222_ : outside ? -999 : -1;
        if (slotId != -1) {
            ClickType type = slotId != -999 && m_96638_() ? ClickType.QUICK_MOVE : ClickType.PICKUP;
            m_6597_(slot, slotId, button, type);
            return true;
        }
        return outside ? false : true;
    }

    protected void m_6597_(Slot slot, int slotId, int button, ClickType type) {
        if (slot != null) {
            slotId = slot.f_40222_;
        }
        f_96541_.f_91072_.m_171799_(f_97732_.f_38840_, slotId, button, type, f_96541_.f_91074_);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (super.m_7933_(keyCode, scanCode, modifiers)) {
            return true;
        }
        // Unlike the game, this does not handle the hotbar-number, drop and pick-block keys over a
        // slot.
        if (f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode)) {
            m_7379_();
            return true;
        }
        return false;
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // A null player runs containerTick here; the game reads the player without a null check.
        if (f_96541_.f_91074_ == null || f_96541_.f_91074_.m_6084_() && !f_96541_.f_91074_.m_213877_()) {
            m_181908_();
        } else {
            f_96541_.f_91074_.m_6915_();
        }
    }

    protected void m_181908_() {
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public T m_6262_() {
        return f_97732_;
    }

    @Override
    public void m_7379_() {
        if (f_96541_.f_91074_ != null) {
            f_96541_.f_91074_.m_6915_();
        }
        super.m_7379_();
    }
}
