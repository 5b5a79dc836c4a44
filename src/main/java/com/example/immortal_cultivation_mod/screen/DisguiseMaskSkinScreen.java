/*
 * Shows a grid of skin cards, one per entry in NpcSkinCatalog.ALL_SKINS, and sends the clicked
 * skin to the server for the mask in the hand given by mainHand. m_7856_ works out the column
 * count, window size and position, stores them in fields, and places one SkinButton per skin.
 * m_88315_ reuses those fields to draw the landscape frame, inner box, title and hint. Clicking a
 * card runs chooseSkin, which records the choice, sends a ServerboundSelectSkin payload, then
 * calls m_7379_.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.entity.NpcSkinCatalog;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.item.DisguiseMaskItem;
import com.example.immortal_cultivation_mod.network.DisguiseMaskPayloads;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class DisguiseMaskSkinScreen extends Screen {
    private static final int MAX_COLUMNS = 6;
    private static final int MIN_COLUMNS = 3;
    private static final int CARD_WIDTH = 58;
    private static final int CARD_HEIGHT = 52;
    private static final int CARD_GAP = 6;
    private static final int HEADER_HEIGHT = 40;
    private static final int FOOTER_HEIGHT = 28;
    private static final float LANDSCAPE_TITLE_CENTER_Y = 66f;

    private final boolean mainHand;
    private String selectedSkin;
    private int columns;
    private int rows;
    private int windowWidth;
    private int windowHeight;
    private int left;
    private int top;

    public DisguiseMaskSkinScreen(boolean mainHand, String selectedSkin) {
        super(Component.m_237115_("screen.immortal_cultivation_mod.disguise_mask_skins"));
        this.mainHand = mainHand;
        this.selectedSkin = selectedSkin;
    }

    @Override
    protected void m_7856_() {
        m_169413_();
        int usableWidth = this.f_96543_ - 36;
        // Adding one gap to the numerator accounts for n cards needing only n-1 gaps. With
        // f_96543_ at 400, (364+6)/64 gives 5 columns, and the next line caps the result at 6.
        int preferredColumns = Math.max(MIN_COLUMNS, (usableWidth + CARD_GAP) / (CARD_WIDTH + CARD_GAP));
        this.columns = Math.min(MAX_COLUMNS, preferredColumns);
        // Ceiling division, so a partial last row still counts: 14 skins in 5 columns give 3 rows.
        this.rows = (NpcSkinCatalog.ALL_SKINS.size() + this.columns - 1) / this.columns;
        int contentWidth = this.columns * CARD_WIDTH + (this.columns - 1) * CARD_GAP;
        int contentHeight = this.rows * CARD_HEIGHT + (this.rows - 1) * CARD_GAP;
        this.windowWidth = contentWidth + 28;
        this.windowHeight = HEADER_HEIGHT + contentHeight + FOOTER_HEIGHT;
        this.left = (this.f_96543_ - this.windowWidth) / 2;
        this.top = (this.f_96544_ - this.windowHeight) / 2;
        int startX = this.left + (this.windowWidth - contentWidth) / 2;
        int startY = this.top + HEADER_HEIGHT;

        for (int index = 0; index < NpcSkinCatalog.ALL_SKINS.size(); index++) {
            NpcSkinCatalog.Skin skin = NpcSkinCatalog.ALL_SKINS.get(index);
            int column = index % this.columns;
            int row = index / this.columns;
            int x = startX + column * (CARD_WIDTH + CARD_GAP);
            int y = startY + row * (CARD_HEIGHT + CARD_GAP);
            m_142416_(new SkinButton(
                    x,
                    y,
                    skin,
                    skin.texture().equals(this.selectedSkin),
                    button -> this.chooseSkin(skin.texture())));
        }
    }

    /**
     * Each SkinButton's selected flag is fixed when the button is built, so updating selectedSkin
     * here changes the highlight only for buttons made by a later m_7856_ call.
     */
    private void chooseSkin(String skin) {
        this.selectedSkin = skin;
        PacketDistributor.sendToServer(new DisguiseMaskPayloads.ServerboundSelectSkin(this.mainHand, skin));
        m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0x9a0a1110);
        CultivationGuiTextures.drawLandscape(graphics, this.left, this.top, this.windowWidth, this.windowHeight);
        // This is the grid height from m_7856_ plus 14. The box starts 7 pixels above the grid,
        // which leaves 7 pixels below it.
        int innerHeight = this.rows * CARD_HEIGHT + (this.rows - 1) * CARD_GAP + 14;
        CultivationGuiTextures.drawInnerBox(graphics, this.left + 8, this.top + HEADER_HEIGHT - 7, this.windowWidth - 16, innerHeight);

        // The title sits at a fixed position on the 1062-pixel-high landscape artwork, scaled to the window.
        int titleY = this.top + Math.round(this.windowHeight * LANDSCAPE_TITLE_CENTER_Y / 1062.0F);
        // Centred on the window and raised by half of f_92710_, so titleY marks the text's middle.
        // With windowHeight 300, titleY is top plus round(300*66/1062), which is top + 19.
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.left + this.windowWidth / 2, titleY - this.f_96547_.f_92710_ / 2, 0xff3d3020);
        // The hint sits 18 pixels above the window's bottom edge, inside the 28-pixel footer.
        graphics.m_280653_(this.f_96547_, Component.m_237115_("screen.immortal_cultivation_mod.disguise_mask_skins.hint"),
                this.left + this.windowWidth / 2, this.top + this.windowHeight - 18, 0xff675a45);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void m_280273_(GuiGraphics graphics) {
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * One card. Its text comes from the key given by DisguiseMaskItem.skinNameKey and its image
     * from NpcSkinCatalog.texture, both resolved once in the constructor.
     */
    private static final class SkinButton extends Button {
        private static final int FACE_SIZE = 31;
        private final ResourceLocation skinTexture;
        private final boolean selected;

        private SkinButton(int x, int y, NpcSkinCatalog.Skin skin, boolean selected, OnPress onPress) {
            super(x, y, CARD_WIDTH, CARD_HEIGHT, Component.m_237115_(DisguiseMaskItem.skinNameKey(skin.texture())), onPress, f_252438_);
            this.skinTexture = NpcSkinCatalog.texture(skin.texture());
            this.selected = selected;
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int x = this.m_252754_();
            int y = this.m_252907_();
            // The selected state takes precedence; m_198029_ only chooses between the other two
            // border colours.
            int border = this.selected ? 0xffd5a63a : this.m_198029_() ? 0xff4d998b : 0xff756a57;
            int fill = this.selected ? 0xe8fff4d2 : 0xdde8e1d2;
            graphics.m_280509_(x, y, x + this.f_93618_, y + this.f_93619_, fill);
            graphics.m_280637_(x, y, this.f_93618_, this.f_93619_, border);
            if (this.selected) {
                graphics.m_280637_(x + 2, y + 2, this.f_93618_ - 4, this.f_93619_ - 4, 0xffb17b24);
                graphics.m_280509_(x + this.f_93618_ - 7, y + 3, x + this.f_93618_ - 3, y + 7, 0xffd5a63a);
            }

            // (58-31)/2 puts the 31-pixel image 13 pixels from the card's left edge. The dark
            // rectangle drawn first is 1 pixel larger on each side, which forms a frame around it.
            int faceX = x + (this.f_93618_ - FACE_SIZE) / 2;
            int faceY = y + 4;
            graphics.m_280509_(faceX - 1, faceY - 1, faceX + FACE_SIZE + 1, faceY + FACE_SIZE + 1, 0xff342f29);
            graphics.m_280411_(this.skinTexture, faceX, faceY, FACE_SIZE, FACE_SIZE, 8.0f, 8.0f, 8, 8, 64, 64);
            // The 8-by-8 region at (40,8) of the 64-by-64 texture is drawn over the one at (8,8),
            // both stretched to 31 pixels in the same spot.
            graphics.m_280411_(this.skinTexture, faceX, faceY, FACE_SIZE, FACE_SIZE, 40.0f, 8.0f, 8, 8, 64, 64);

            Minecraft minecraft = Minecraft.m_91087_();
            Component label = this.m_6035_();
            int labelWidth = minecraft.f_91062_.m_92852_(label);
            int maxLabelWidth = this.f_93618_ - 4;
            if (labelWidth <= maxLabelWidth) {
                graphics.m_280653_(minecraft.f_91062_, label, x + this.f_93618_ / 2, y + this.f_93619_ - 11, 0xff2f2a22);
            } else {
                // Long labels shrink toward the 54-pixel limit but never below 0.62, so a label
                // wider than about 87 pixels still extends past the card. A 72-pixel label gets
                // scale 0.75.
                float scale = Math.max(0.62f, (float) maxLabelWidth / labelWidth);
                graphics.m_280168_().m_85836_();
                graphics.m_280168_().m_85841_(scale, scale, 1.0f);
                // Coordinates are divided by scale because drawing is scaled afterwards.
                // Subtracting half the unscaled width keeps the shrunk text centred: at 0.75, a
                // 72-pixel label starts 27 pixels left of the card centre.
                int scaledCenterX = Math.round((x + this.f_93618_ / 2.0f) / scale - labelWidth / 2.0f);
                int scaledY = Math.round((y + this.f_93619_ - 11) / scale);
                graphics.m_280614_(minecraft.f_91062_, label, scaledCenterX, scaledY, 0xff2f2a22, false);
                graphics.m_280168_().m_85849_();
            }
        }
    }
}
