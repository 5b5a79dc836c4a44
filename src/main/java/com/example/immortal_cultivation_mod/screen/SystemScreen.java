/*
 * Shows one server-described "outer system" window, picking its layout from the Type string in a
 * CompoundTag: shop, gacha, daily sign-in, or a kill-progress view for any other type. updateState
 * replaces that tag, reparses the shop catalog and re-clamps the selection. Every list the screen
 * shows (filtered catalog, recyclable inventory, requests, pending gacha rewards) is rebuilt from
 * the tag or the inventory on each call rather than cached. Drawing and input both map mouse
 * positions through uiScale and then the window's content layout, so hit tests use the coordinates
 * content is drawn in. Buttons only send payloads to the server; locally the screen changes just
 * selection, scrolling, mode, category and search.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.forgecompat.PersistenceCompat;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.network.OuterSystemPayloads;
import com.example.immortal_cultivation_mod.system.OuterSystemType;
import com.example.immortal_cultivation_mod.system.SystemShop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class SystemScreen extends Screen {
    /**
     * Passed to MenuViewport.fit with the screen size less SCREEN_MARGIN and the base window size;
     * the resulting scale multiplies all drawing and divides every incoming mouse position.
     */
    private static final float DEFAULT_UI_SCALE = 0.82F;
    private static final int SCREEN_MARGIN = 12;
    private static final int NORMAL_W = 480;
    private static final int NORMAL_H = 302;
    private static final int SHOP_W = 500;
    private static final int SHOP_H = 326;
    /**
     * Number of list rows visible at once in every shop mode; the largest scroll offset is the
     * list size minus this, so 20 entries allow offsets 0 to 13.
     */
    private static final int SHOP_ROWS = 7;
    private static final int SHOP_ROW_H = 24;
    private static final int SHOP_SCROLLBAR_W = 14;
    /**
     * Category buttons wrap after this many columns; with the ten ShopCategory values they fill
     * two rows, and listTop pushes the list down 18 pixels for each row after the first.
     */
    private static final int SHOP_CATEGORY_COLUMNS = 5;
    private static final int SHOP_CATEGORY_BUTTON_W = 88;
    private static final int SHOP_CATEGORY_BUTTON_H = 16;
    private static final int SHOP_CATEGORY_GAP = 4;
    private static final int SHOP_CATEGORY_ROW_GAP = 2;
    private static final int GACHA_W = 620;
    private static final int GACHA_H = 390;
    /**
     * Visible reward rows in the gacha's right panel; gachaScrollOffset is clamped to the reward
     * count minus this.
     */
    private static final int GACHA_ROWS = 7;
    private static final int GACHA_ROW_H = 29;

    /**
     * Last tag received from the server; nearly every method reads Type and other keys from it, so
     * replacing it in updateState changes what the next frame shows.
     */
    private CompoundTag state;
    /**
     * catalog keeps tag order for the buy list, while catalogById resolves registry id strings
     * from inventory items and request entries; loadCatalog fills both together, and a repeated id
     * leaves both copies in catalog but only the later one in the map.
     */
    private final List<ShopEntry> catalog = new ArrayList<>();
    private final Map<String, ShopEntry> catalogById = new HashMap<>();
    private SystemGuiButton claimButton;
    private SystemGuiButton shopActionButton;
    private SystemGuiButton buyModeButton;
    private SystemGuiButton recycleModeButton;
    private SystemGuiButton requestModeButton;
    private SystemGuiButton gachaDrawButton;
    private SystemGuiButton gachaClaimButton;
    private final List<SystemGuiButton> categoryButtons = new ArrayList<>();
    private EditBox searchBox;
    private String shopSearch = "";
    private ShopMode shopMode = ShopMode.BUY;
    private ShopCategory shopCategory = ShopCategory.ALL;
    /**
     * Shared by all three shop modes and reset to 0 by resetList whenever mode, category or search
     * changes; the gacha list keeps its own offset in gachaScrollOffset.
     */
    private int scrollOffset;
    private int gachaScrollOffset;
    /**
     * Index into whichever list the current mode shows, or -1 for none; because that list changes
     * with mode, filter and state, resetList and the clamp methods drop it whenever it might point
     * at a different entry.
     */
    private int selectedIndex = -1;
    /**
     * Cleared each frame before content is drawn, set by whichever row lies under the mouse, then
     * drawn as a tooltip after the pose stack is restored.
     */
    private ItemStack hoveredStack = ItemStack.f_41583_;
    /**
     * Sized from the base width and height for the Type present at construction; it owns position,
     * size, minimized/maximized flags and dragging.
     */
    private final SystemWindowState windowState;

    public SystemScreen(CompoundTag state) {
        super(Component.m_237115_("screen.immortal_cultivation_mod.system.title"));
        // state must be set before windowState is built, because baseWindowWidth and
        // baseWindowHeight read Type from it.
        this.state = state.m_6426_();
        this.windowState = new SystemWindowState(baseWindowWidth(), baseWindowHeight());
        loadCatalog();
    }

    public void updateState(CompoundTag updated) {
        // Widgets are not rebuilt here; only catalog, selection and button labels/flags follow the
        // new tag.
        CompoundTag merged = updated.m_6426_();
        // Keep the previously received catalog when an update omits it.
        if (!merged.m_128425_("ShopCatalog", 9) && state.m_128425_("ShopCatalog", 9)) {
            merged.m_128365_("ShopCatalog", state.m_128437_("ShopCatalog", 10).m_6426_());
        }
        this.state = merged;
        loadCatalog();
        clampSelection();
        updateButtons();
    }

    @Override
    protected void m_7856_() {
        // Widget references are nulled before rebuilding so updateButtons and the render/scroll
        // code, which test for null, never touch widgets from an earlier layout; a minimized
        // window returns with no widgets at all.
        windowState.initializeCentered(desktopWidth(), desktopHeight());
        int x = left(), y = top();
        categoryButtons.clear();
        claimButton = null; shopActionButton = null; buyModeButton = null; recycleModeButton = null;
        requestModeButton = null; gachaDrawButton = null; gachaClaimButton = null; searchBox = null;
        if (windowState.isMinimized()) return;
        // The claim button is created for every type and placed 106 pixels left of the base
        // window's right edge; updateButtons then limits it to the daily sign-in type.
        claimButton = m_142416_(new SystemGuiButton(x + baseWindowWidth() - 106, y + baseWindowHeight() - 36, 86, 18,
                Component.m_237115_("screen.immortal_cultivation_mod.system.claim"),
                () -> PacketDistributor.sendToServer(new OuterSystemPayloads.ServerboundClaimQuest())));
        if (isShop()) initShopWidgets(x, y);
        else if (isGacha()) initGachaWidgets(x, y);
        updateButtons();
    }

    private void initGachaWidgets(int x, int y) {
        // Both gacha footer buttons share one row 33 pixels above the window bottom, one on the
        // left and one 136 pixels in from the right edge.
        int footerY = y + GACHA_H - 33;
        gachaDrawButton = m_142416_(new SystemGuiButton(x + 20, footerY, 116, 18, Component.m_237119_(),
                () -> PacketDistributor.sendToServer(new OuterSystemPayloads.ServerboundGachaDraw())));
        gachaClaimButton = m_142416_(new SystemGuiButton(x + GACHA_W - 136, footerY, 116, 18,
                Component.m_237115_("screen.immortal_cultivation_mod.system.gacha.claim"),
                () -> PacketDistributor.sendToServer(new OuterSystemPayloads.ServerboundGachaClaim())));
    }

    private void initShopWidgets(int x, int y) {
        // Search box, category buttons and the four footer buttons are all placed in base-window
        // coordinates; the content layout transform maps them to the current window size when
        // drawing and clicking.
        searchBox = new EditBox(f_96547_, x + 20, y + 43, 210, 18, Component.m_237115_("screen.immortal_cultivation_mod.system.shop.search"));
        searchBox.m_257771_(Component.m_237115_("screen.immortal_cultivation_mod.system.shop.search"));
        searchBox.m_94182_(false);
        searchBox.m_94202_(0xFF101010);
        searchBox.m_94205_(0xFF707070);
        // shopSearch outlives widget rebuilds; it is given to the new box before the change
        // listener is attached, so the restored text does not reset scroll and selection.
        searchBox.m_94144_(shopSearch);
        // Any edit resets scroll and selection, since the same selectedIndex would otherwise point
        // at a different entry in the newly filtered list.
        searchBox.m_94151_(value -> { shopSearch = value; resetList(); });
        m_142416_(searchBox);

        ShopCategory[] categories = ShopCategory.values();
        for (int i = 0; i < categories.length; i++) {
            ShopCategory category = categories[i];
            // Grid placement from the enum index: for index 7, column 7 % 5 = 2 gives x + 20 + 2 *
            // 92 = x + 204, and row 7 / 5 = 1 gives y + 68 + 18 = y + 86.
            int categoryX = x + 20 + (i % SHOP_CATEGORY_COLUMNS)
                    * (SHOP_CATEGORY_BUTTON_W + SHOP_CATEGORY_GAP);
            int categoryY = y + 68 + (i / SHOP_CATEGORY_COLUMNS)
                    * (SHOP_CATEGORY_BUTTON_H + SHOP_CATEGORY_ROW_GAP);
            SystemGuiButton button = m_142416_(new SystemGuiButton(categoryX, categoryY,
                    SHOP_CATEGORY_BUTTON_W, SHOP_CATEGORY_BUTTON_H, category.label(),
                    () -> { shopCategory = category; resetList(); }));
            // categoryButtons is filled in ShopCategory.values() order; updateButtons relies on
            // this to pair button i with category i.
            categoryButtons.add(button);
        }

        int footerY = y + SHOP_H - 29;
        // Mode and action buttons start with empty labels; updateButtons supplies the text,
        // including the "> <" marker on the current mode.
        buyModeButton = m_142416_(new SystemGuiButton(x + 20, footerY, 62, 16, Component.m_237119_(), () -> setShopMode(ShopMode.BUY)));
        recycleModeButton = m_142416_(new SystemGuiButton(x + 86, footerY, 70, 16, Component.m_237119_(), () -> setShopMode(ShopMode.RECYCLE)));
        requestModeButton = m_142416_(new SystemGuiButton(x + 160, footerY, 88, 16, Component.m_237119_(), () -> setShopMode(ShopMode.REQUEST)));
        shopActionButton = m_142416_(new SystemGuiButton(x + SHOP_W - 108, footerY, 88, 16, Component.m_237119_(), this::performShopAction));
    }

    /**
     * Called after every change to state, mode, category, search or selection. The gacha branch
     * returns early; the shop branch needs every shop widget present, which holds because all are
     * built together in initShopWidgets.
     */
    private void updateButtons() {
        if (claimButton != null) {
            // The claim button's flags follow the window type: the first is set only for daily
            // sign-in, and the second also needs QuestCompleted in the tag.
            boolean daily = OuterSystemType.DAILY_SIGN_IN.id().equals(state.m_128461_("Type"));
            claimButton.f_93624_ = daily;
            claimButton.f_93623_ = daily && state.m_128471_("QuestCompleted");
        }
        if (isGacha() && gachaDrawButton != null) {
            int freeDraws = state.m_128451_("GachaFreeDraws");
            int tickets = state.m_128451_("GachaTickets");
            gachaDrawButton.m_93666_(Component.m_237115_(freeDraws > 0
                    ? "screen.immortal_cultivation_mod.system.gacha.draw_free"
                    : "screen.immortal_cultivation_mod.system.gacha.draw_ticket"));
            // Drawing is allowed with either a free draw or a ticket; the label shows the free
            // wording whenever free draws remain, even if tickets exist too.
            gachaDrawButton.f_93623_ = freeDraws > 0 || tickets > 0;
            gachaClaimButton.f_93623_ = !gachaRewards().isEmpty();
            return;
        }
        if (!isShop() || shopActionButton == null) return;
        boolean buying = shopMode == ShopMode.BUY;
        // Search and category filters only affect the buy list, so they are hidden outside buy
        // mode.
        searchBox.f_93624_ = buying; searchBox.m_94186_(buying);
        for (int i = 0; i < categoryButtons.size(); i++) {
            SystemGuiButton button = categoryButtons.get(i);
            button.f_93624_ = buying;
            // The button for the current category gets false here, so it stands out as the chosen
            // one and clicking it again does nothing.
            button.f_93623_ = ShopCategory.values()[i] != shopCategory;
        }
        buyModeButton.m_93666_(shopModeLabel(ShopMode.BUY, shopMode == ShopMode.BUY));
        recycleModeButton.m_93666_(shopModeLabel(ShopMode.RECYCLE, shopMode == ShopMode.RECYCLE));
        requestModeButton.m_93666_(shopModeLabel(ShopMode.REQUEST, shopMode == ShopMode.REQUEST));
        shopActionButton.m_93666_(shopMode.actionLabel());
        shopActionButton.f_93623_ = selectedActionAvailable();
    }

    /**
     * Decides whether the action button is enabled. Buy needs stock other than zero (the unlimited
     * value -1 passes) and ShopPoints at least the price, so a price of 50 with 49 points stays
     * disabled; recycle is always allowed; a request must not be complete.
     */
    private boolean selectedActionAvailable() {
        if (selectedIndex < 0 || selectedIndex >= currentListSize()) return false;
        return switch (shopMode) {
            case BUY -> { ShopEntry entry = filteredCatalog().get(selectedIndex); yield stock(entry) != 0 && state.m_128454_("ShopPoints") >= entry.price(); }
            case RECYCLE -> true;
            // selectedIndex indexes the list from requests(), which skips requests whose item is
            // not in the catalog, so it can differ from the server-side position kept in
            // RequestEntry.index.
            case REQUEST -> !requests().get(selectedIndex).complete();
        };
    }

    private Component shopModeLabel(ShopMode mode, boolean selected) {
        Component label = mode.label();
        // The selected mode is shown as "> label <"; the others show the plain label.
        return selected ? Component.m_237113_("> ").m_7220_(label).m_130946_(" <") : label;
    }

    private void setShopMode(ShopMode mode) { shopMode = mode; resetList(); }

    private void resetList() { scrollOffset = 0; selectedIndex = -1; updateButtons(); }

    /**
     * Example: with 10 entries the offset is held within 0 to 3, and any selection at 10 or above
     * becomes -1.
     */
    private void clampSelection() {
        int size = currentListSize();
        scrollOffset = Mth.m_14045_(scrollOffset, 0, Math.max(0, size - SHOP_ROWS));
        if (selectedIndex >= size) selectedIndex = -1;
    }

    private void performShopAction() {
        // The action button passes the current state of Screen.m_96638_() as buyStack; it only
        // matters in buy mode.
        performShopAction(Screen.m_96638_());
    }

    /**
     * Each branch rebuilds its list and checks the index again, because the list can shrink
     * between selecting a row and pressing the button.
     */
    private void performShopAction(boolean buyStack) {
        if (selectedIndex < 0) return;
        switch (shopMode) {
            case BUY -> { List<ShopEntry> entries = filteredCatalog(); if (selectedIndex < entries.size()) PacketDistributor.sendToServer(new OuterSystemPayloads.ServerboundShopBuy(entries.get(selectedIndex).id(), buyStack)); }
            // Only the inventory slot number is sent; the server reads that slot itself, so the
            // value shown in the row is informational.
            case RECYCLE -> { List<InventoryEntry> entries = recyclableInventory(); if (selectedIndex < entries.size()) PacketDistributor.sendToServer(new OuterSystemPayloads.ServerboundShopRecycle(entries.get(selectedIndex).slot())); }
            // Sends the request's position in the ShopRequests tag list, not its row in the
            // filtered view.
            case REQUEST -> { List<RequestEntry> entries = requests(); if (selectedIndex < entries.size()) PacketDistributor.sendToServer(new OuterSystemPayloads.ServerboundShopRequest(entries.get(selectedIndex).index())); }
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The dim background covers the whole screen before any scaling; mouse positions are then
        // divided by the UI scale, so with scale 0.82 a mouse at 410 becomes 500 in window units.
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xB4000711);
        float scale = uiScale();
        int uiMouseX = (int) Math.floor(mouseX / scale);
        int uiMouseY = (int) Math.floor(mouseY / scale);
        graphics.m_280168_().m_85836_(); graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        int x = left(), y = top();
        // Clipping covers the window's rendered height, so a minimized window clips content to its
        // collapsed frame.
        enableWindowScissor(graphics);
        SystemGuiTextures.drawWindow(graphics, x, y, windowWidth(), windowState.renderedHeight());
        drawWindowTitle(graphics, Component.m_237115_(OuterSystemType.byId(state.m_128461_("Type")).translationKey()), x, y, windowWidth());
        // A minimized window draws only its frame and title, then closes the clip region and pops
        // the pose it pushed before returning.
        if (windowState.isMinimized()) {
            graphics.m_280618_();
            graphics.m_280168_().m_85849_();
            return;
        }
        if (!windowState.isMaximized()) {
            SystemGuiTextures.drawResizeGrip(graphics, x, y, windowWidth(), windowHeight());
        }
        // A second pose push maps content laid out at the base window size onto the current
        // window; mouse positions go through the same layout so row hover and clicks match what is
        // drawn.
        SystemWindowState.ContentLayout layout = contentLayout();
        int contentMouseX = (int) Math.floor(layout.virtualX(uiMouseX));
        int contentMouseY = (int) Math.floor(layout.virtualY(uiMouseY));
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(layout.translationX(), layout.translationY(), 0.0F);
        graphics.m_280168_().m_85841_(layout.scale(), layout.scale(), 1.0F);
        // hoveredStack is cleared here so a tooltip never lingers from a row that is no longer
        // under the mouse.
        hoveredStack = ItemStack.f_41583_;
        if (isShop()) renderShop(graphics, x, y, contentMouseX, contentMouseY);
        else if (isGacha()) renderGacha(graphics, x, y, contentMouseX, contentMouseY);
        else if (OuterSystemType.DAILY_SIGN_IN.id().equals(state.m_128461_("Type"))) renderDaily(graphics, x, y);
        else renderKillGrowth(graphics, x, y);
        graphics.m_280618_();
        // Widgets receive the content-space mouse position so their hover state matches the
        // transformed drawing.
        super.m_88315_(graphics, contentMouseX, contentMouseY, partialTick);
        graphics.m_280168_().m_85849_();
        graphics.m_280168_().m_85849_();
        // The tooltip is drawn after both pops with the raw mouse position, so it appears unscaled
        // at the real cursor.
        if (!hoveredStack.m_41619_()) graphics.m_280153_(f_96547_, hoveredStack, mouseX, mouseY);
    }

    private void renderShop(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
        SystemGuiTextures.drawInsetPanel(graphics, x + 244, y + 41, 238, 22);
        // Points are grouped with commas under Locale.ROOT, so 1234567 shows as "1,234,567" in
        // every client language.
        graphics.m_280614_(f_96547_, Component.m_237110_("screen.immortal_cultivation_mod.system.shop.points", String.format(Locale.ROOT, "%,d", state.m_128454_("ShopPoints"))), x + 250, y + 48, 0xFF202020, false);
        int refreshSeconds = Math.max(0, state.m_128451_("ShopRefreshSeconds"));
        // Seconds split into minutes and a two-digit remainder: 125 seconds gives 2 and "05"; a
        // negative value is first raised to 0.
        Component refresh = Component.m_237110_("screen.immortal_cultivation_mod.system.shop.refresh", refreshSeconds / 60, String.format(Locale.ROOT, "%02d", refreshSeconds % 60));
        // Right-aligned 24 pixels inside the shop window's right edge by subtracting the text
        // width.
        graphics.m_280614_(f_96547_, refresh, x + SHOP_W - 24 - f_96547_.m_92852_(refresh), y + 48, 0xFF5B421B, false);
        if (shopMode == ShopMode.BUY && searchBox != null) {
            SystemGuiTextures.drawTextField(graphics, x + 18, y + 41, 214, 22, searchBox.m_93696_());
        }

        // The list panel starts below however many category rows exist; its height is 7 rows of 24
        // plus 2, which is 170.
        int panelX = x + 18, panelY = listTop();
        int panelW = SHOP_W - 36;
        int panelH = SHOP_ROWS * SHOP_ROW_H + 2;
        SystemGuiTextures.drawInsetPanel(graphics, panelX, panelY, panelW, panelH);
        switch (shopMode) {
            case BUY -> renderBuyRows(graphics, panelX, panelY, mouseX, mouseY);
            case RECYCLE -> renderRecycleRows(graphics, panelX, panelY, mouseX, mouseY);
            case REQUEST -> renderRequestRows(graphics, panelX, panelY, mouseX, mouseY);
        }
        // This scrollbar geometry must stay identical to the one passed to clickedScrollbarOffset
        // in the click handler, or clicks land on the wrong part of the bar.
        SystemGuiTextures.drawVerticalScrollbar(graphics, panelX + panelW - SHOP_SCROLLBAR_W - 2,
                panelY + 2, SHOP_SCROLLBAR_W,
                panelH - 4, scrollOffset, SHOP_ROWS, currentListSize());
    }

    private void renderGacha(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
        // The left panel is 250 wide and the right one takes the rest: 620 - 36 - 250 - 12 = 322.
        int panelY = y + 41, panelH = 294;
        int leftX = x + 18, leftW = 250;
        int rightX = leftX + leftW + 12, rightW = GACHA_W - 36 - leftW - 12;
        drawGachaPanel(graphics, leftX, panelY, leftW, panelH);
        drawGachaPanel(graphics, rightX, panelY, rightW, panelH);

        graphics.m_280653_(f_96547_, Component.m_237115_("screen.immortal_cultivation_mod.system.gacha.draws"), leftX + leftW / 2, panelY + 10, 0xFF17325E);
        // Free draws are displayed against a fixed maximum of 3.
        graphics.m_280614_(f_96547_, Component.m_237110_("screen.immortal_cultivation_mod.system.gacha.free", state.m_128451_("GachaFreeDraws"), 3), leftX + 12, panelY + 31, 0xFF202020, false);
        graphics.m_280614_(f_96547_, Component.m_237110_("screen.immortal_cultivation_mod.system.gacha.tickets", state.m_128451_("GachaTickets")), leftX + 12, panelY + 47, 0xFF202020, false);
        graphics.m_280614_(f_96547_, Component.m_237110_("screen.immortal_cultivation_mod.system.gacha.total", state.m_128454_("GachaTotalDraws")), leftX + 12, panelY + 63, 0xFF202020, false);
        graphics.m_280614_(f_96547_, Component.m_237115_("screen.immortal_cultivation_mod.system.gacha.rates"), leftX + 12, panelY + 87, 0xFF17325E, false);
        // Parallel arrays shown line by line: the same index gives a rarity name and its displayed
        // chance. They are display text only; no draw is decided here.
        String[] rarityIds = {"ordinary", "fine", "rare", "epic", "legendary", "divine"};
        String[] chances = {"60%", "25%", "10%", "4%", "0.9%", "0.1%"};
        for (int i = 0; i < rarityIds.length; i++) {
            int lineY = panelY + 105 + i * 15;
            Component rarity = gachaRarityName(rarityIds[i]);
            graphics.m_280614_(f_96547_, rarity, leftX + 18, lineY, gachaRarityColor(rarityIds[i]), false);
            graphics.m_280056_(f_96547_, chances[i], leftX + leftW - 18 - f_96547_.m_92895_(chances[i]), lineY, 0xFF303030, false);
        }
        graphics.m_280614_(f_96547_, Component.m_237115_("screen.immortal_cultivation_mod.system.gacha.pity"), leftX + 12, panelY + 201, 0xFF17325E, false);
        // Each pity line compares a server counter with a fixed threshold (10, 50, 200, 500);
        // drawPity caps the counter at the threshold.
        drawPity(graphics, leftX + 18, panelY + 219, "rare", state.m_128451_("GachaNoRare"), 10);
        drawPity(graphics, leftX + 18, panelY + 234, "epic", state.m_128451_("GachaNoEpic"), 50);
        drawPity(graphics, leftX + 18, panelY + 249, "legendary", state.m_128451_("GachaNoLegendary"), 200);
        drawPity(graphics, leftX + 18, panelY + 264, "divine", state.m_128451_("GachaNoDivine"), 500);

        List<GachaReward> rewards = gachaRewards();
        // Clamped while drawing because a state update can shrink the reward list below the
        // current offset.
        gachaScrollOffset = Mth.m_14045_(gachaScrollOffset, 0, Math.max(0, rewards.size() - GACHA_ROWS));
        graphics.m_280614_(f_96547_, Component.m_237110_("screen.immortal_cultivation_mod.system.gacha.pending", rewards.size()), rightX + 10, panelY + 10, 0xFF17325E, false);
        int rowTop = panelY + 30;
        for (int row = 0; row < GACHA_ROWS; row++) {
            int index = gachaScrollOffset + row;
            if (index >= rewards.size()) break;
            GachaReward reward = rewards.get(index);
            int rowY = rowTop + row * GACHA_ROW_H;
            // The hover area stops 22 pixels before the panel's right edge, leaving the scrollbar
            // out of it.
            boolean hovered = mouseX >= rightX + 6 && mouseX < rightX + rightW - 22
                    && mouseY >= rowY && mouseY < rowY + GACHA_ROW_H - 2;
            SystemGuiTextures.drawListRow(graphics, rightX + 6, rowY, rightW - 28,
                    GACHA_ROW_H - 1, false, hovered);
            graphics.m_280480_(reward.stack(), rightX + 11, rowY + 5);
            graphics.m_280370_(f_96547_, reward.stack(), rightX + 11, rowY + 5);
            drawTrimmed(graphics, reward.stack().m_41786_().getString(), rightX + 35,
                    rowY + 9, rightW - 135, 0xFF202020);
            Component rarity = gachaRarityName(reward.rarity());
            graphics.m_280614_(f_96547_, rarity, rightX + rightW - 29 - f_96547_.m_92852_(rarity), rowY + 9,
                    gachaRarityColor(reward.rarity()), false);
            if (hovered) hoveredStack = reward.stack();
        }
        SystemGuiTextures.drawVerticalScrollbar(graphics, rightX + rightW - 19, rowTop, 14,
                GACHA_ROWS * GACHA_ROW_H - 2, gachaScrollOffset, GACHA_ROWS, rewards.size());
        if (rewards.isEmpty()) {
            graphics.m_280653_(f_96547_, Component.m_237115_("screen.immortal_cultivation_mod.system.gacha.pending_empty"), rightX + rightW / 2, panelY + panelH / 2, 0xFF777777);
        } else if (rewards.size() > GACHA_ROWS) {
            // Range text for a scrolled list, e.g. offset 2 with 12 rewards gives "3-9/12"; it
            // only appears when rewards exceed the seven visible rows.
            String status = (gachaScrollOffset + 1) + "-" + Math.min(rewards.size(), gachaScrollOffset + GACHA_ROWS) + "/" + rewards.size();
            graphics.m_280056_(f_96547_, status, rightX + rightW - 10 - f_96547_.m_92895_(status), panelY + 10, 0xFF555555, false);
        }
        String lastItem = state.m_128461_("GachaLastItem");
        // The last-draw banner is shown only when GachaLastItem is non-empty; an unknown rarity
        // falls back to the ordinary name and grey colour.
        if (!lastItem.isEmpty()) {
            SystemGuiTextures.drawInsetPanel(graphics, x + 171, y + GACHA_H - 37, 278, 22);
            Component last = Component.m_237110_("screen.immortal_cultivation_mod.system.gacha.last", gachaRarityName(state.m_128461_("GachaLastRarity")), lastItem);
            drawTrimmed(graphics, last.getString(), x + 179, y + GACHA_H - 32, 270, gachaRarityColor(state.m_128461_("GachaLastRarity")));
        }
    }

    private void drawGachaPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        SystemGuiTextures.drawInsetPanel(graphics, x, y, width, height);
    }

    /**
     * Progress is min(current, maximum) / maximum, so 7 of 10 fills 0.7 of the bar and 60 of 50
     * shows "50" and a full bar.
     */
    private void drawPity(GuiGraphics graphics, int x, int y, String rarity, int current, int maximum) {
        Component text = Component.m_237110_("screen.immortal_cultivation_mod.system.gacha.pity_progress", gachaRarityName(rarity), Math.min(current, maximum), maximum);
        graphics.m_280614_(f_96547_, text, x, y, gachaRarityColor(rarity), false);
        SystemGuiTextures.drawProgressBar(graphics, x + 118, y, 92, 10, (float) Math.min(current, maximum) / maximum);
    }

    /**
     * Returns an empty list when f_96541_ or its f_91074_ is unset; entries whose stored stack
     * parses to an empty stack are skipped, so the reward count can be lower than the tag list
     * size.
     */
    private List<GachaReward> gachaRewards() {
        List<GachaReward> rewards = new ArrayList<>();
        if (f_96541_ == null || f_96541_.f_91074_ == null) return rewards;
        ListTag pending = state.m_128437_("GachaPending", 10);
        for (int i = 0; i < pending.size(); i++) {
            CompoundTag entry = pending.m_128728_(i);
            ItemStack stack = PersistenceCompat.parseOptional(entry.m_128469_("Stack"));
            if (!stack.m_41619_()) rewards.add(new GachaReward(stack, entry.m_128461_("Rarity")));
        }
        return rewards;
    }

    /**
     * Any rarity outside the five listed, including an empty string, maps to the "ordinary" key,
     * so only six translation keys are ever built.
     */
    private Component gachaRarityName(String rarity) {
        String safe = switch (rarity) {
            case "fine", "rare", "epic", "legendary", "divine" -> rarity;
            default -> "ordinary";
        };
        return Component.m_237115_("rarity.immortal_cultivation_mod.gacha." + safe);
    }

    /**
     * Unknown rarities share the ordinary grey, matching the fallback in gachaRarityName.
     */
    private int gachaRarityColor(String rarity) {
        return switch (rarity) {
            case "legendary" -> 0xFFD27A0B;
            case "divine" -> 0xFFE12525;
            case "epic" -> 0xFF8C3DC1;
            case "rare" -> 0xFF2477C4;
            case "fine" -> 0xFF278347;
            default -> 0xFF5A5A5A;
        };
    }

    private void renderBuyRows(GuiGraphics graphics, int panelX, int panelY, int mouseX, int mouseY) {
        // Clamping during drawing keeps the offset valid when the filtered list has shrunk since
        // the last frame.
        List<ShopEntry> entries = filteredCatalog(); clampScroll(entries.size());
        for (int row = 0; row < SHOP_ROWS; row++) {
            int index = scrollOffset + row; if (index >= entries.size()) break;
            ShopEntry entry = entries.get(index); int rowY = panelY + 1 + row * SHOP_ROW_H;
            drawRowBackground(graphics, panelX, rowY, index, mouseX, mouseY);
            ItemStack stack = entry.stack(); graphics.m_280480_(stack, panelX + 6, rowY + 4); graphics.m_280370_(f_96547_, stack, panelX + 6, rowY + 4);
            Component price = Component.m_237110_("screen.immortal_cultivation_mod.system.shop.price", entry.price());
            Component stockLabel = stockText(entry);
            // The stock text is right-aligned to a fixed column just left of the scrollbar.
            int stockX = panelX + SHOP_W - 45 - SHOP_SCROLLBAR_W - f_96547_.m_92852_(stockLabel);
            drawTrimmed(graphics, stack.m_41786_().getString(), panelX + 30, rowY + 8, 205, rowTextColor(index));
            graphics.m_280614_(f_96547_, price, panelX + 250, rowY + 8, index == selectedIndex ? 0xFFFFFFFF : 0xFF744B00, false);
            // A selected row is white; otherwise sold-out stock is red and any other value,
            // including unlimited, is green.
            graphics.m_280614_(f_96547_, stockLabel, stockX, rowY + 8, index == selectedIndex ? 0xFFFFFFFF : (stock(entry) == 0 ? 0xFF9D2020 : 0xFF304F36), false);
            if (isInsideRow(panelX, rowY, mouseX, mouseY)) hoveredStack = stack;
        }
        drawScrollStatus(graphics, panelX, panelY, entries.size());
    }

    private void renderRecycleRows(GuiGraphics graphics, int panelX, int panelY, int mouseX, int mouseY) {
        List<InventoryEntry> entries = recyclableInventory(); clampScroll(entries.size());
        for (int row = 0; row < SHOP_ROWS; row++) {
            int index = scrollOffset + row; if (index >= entries.size()) break;
            InventoryEntry entry = entries.get(index); int rowY = panelY + 1 + row * SHOP_ROW_H;
            drawRowBackground(graphics, panelX, rowY, index, mouseX, mouseY);
            graphics.m_280480_(entry.stack(), panelX + 6, rowY + 4); graphics.m_280370_(f_96547_, entry.stack(), panelX + 6, rowY + 4);
            // Recycling pays a fifth of the catalog price for the whole stack, at least one point.
            long points = Math.max(1L, (long) entry.catalogEntry().price() * entry.stack().m_41613_() / 5L);
            // Example: price 12 with a stack of 3 gives 36 / 5 = 7 points by integer division;
            // price 1 on a single item gives 0, raised to 1. Multiplying as long keeps large
            // price-times-count values from overflowing int.
            Component value = Component.m_237110_("screen.immortal_cultivation_mod.system.shop.recycle_value", points);
            drawTrimmed(graphics, entry.stack().m_41786_().getString(), panelX + 30, rowY + 8, 300, rowTextColor(index));
            graphics.m_280614_(f_96547_, value, panelX + SHOP_W - 45 - SHOP_SCROLLBAR_W - f_96547_.m_92852_(value), rowY + 8, index == selectedIndex ? 0xFFFFFFFF : 0xFF744B00, false);
            if (isInsideRow(panelX, rowY, mouseX, mouseY)) hoveredStack = entry.stack();
        }
        drawScrollStatus(graphics, panelX, panelY, entries.size());
    }

    /**
     * Each row shows the requested item and "x" count; completed requests are greyed and show the
     * completion text instead of the reward.
     */
    private void renderRequestRows(GuiGraphics graphics, int panelX, int panelY, int mouseX, int mouseY) {
        List<RequestEntry> entries = requests(); clampScroll(entries.size());
        for (int row = 0; row < SHOP_ROWS; row++) {
            int index = scrollOffset + row; if (index >= entries.size()) break;
            RequestEntry entry = entries.get(index); int rowY = panelY + 1 + row * SHOP_ROW_H;
            drawRowBackground(graphics, panelX, rowY, index, mouseX, mouseY);
            graphics.m_280480_(entry.stack(), panelX + 6, rowY + 4);
            Component reward = entry.complete() ? Component.m_237115_("screen.immortal_cultivation_mod.system.shop.request_complete") : Component.m_237110_("screen.immortal_cultivation_mod.system.shop.request_reward", entry.reward());
            drawTrimmed(graphics, entry.stack().m_41786_().getString() + " x" + entry.count(), panelX + 30, rowY + 8, 300, index == selectedIndex ? 0xFFFFFFFF : (entry.complete() ? 0xFF777777 : 0xFF202020));
            graphics.m_280614_(f_96547_, reward, panelX + SHOP_W - 45 - SHOP_SCROLLBAR_W - f_96547_.m_92852_(reward), rowY + 8, index == selectedIndex ? 0xFFFFFFFF : (entry.complete() ? 0xFF617061 : 0xFF744B00), false);
            if (isInsideRow(panelX, rowY, mouseX, mouseY)) hoveredStack = entry.stack();
        }
    }

    /**
     * Row background is 446 wide (SHOP_W - 54); selection and hover flags come from the list index
     * and the same hit test used for tooltips.
     */
    private void drawRowBackground(GuiGraphics graphics, int panelX, int rowY, int index, int mouseX, int mouseY) {
        boolean hovered = isInsideRow(panelX, rowY, mouseX, mouseY);
        SystemGuiTextures.drawListRow(graphics, panelX + 1, rowY, SHOP_W - 54, SHOP_ROW_H,
                index == selectedIndex, hovered);
    }

    private int rowTextColor(int index) { return index == selectedIndex ? 0xFFFFFFFF : 0xFF202020; }

    /**
     * Rows are hit-tested over 23 of their 24 pixels so the boundary between adjacent rows never
     * counts as both.
     */
    private boolean isInsideRow(int panelX, int rowY, int mouseX, int mouseY) {
        return mouseX >= panelX + 1 && mouseX < panelX + SHOP_W - 39 - SHOP_SCROLLBAR_W && mouseY >= rowY && mouseY < rowY + SHOP_ROW_H - 1;
    }

    /**
     * Drawn just above the list panel, right-aligned, and only when entries exceed the visible
     * rows.
     */
    private void drawScrollStatus(GuiGraphics graphics, int panelX, int panelY, int size) {
        if (size <= SHOP_ROWS) return;
        String status = (scrollOffset + 1) + "-" + Math.min(size, scrollOffset + SHOP_ROWS) + "/" + size;
        graphics.m_280056_(f_96547_, status, panelX + SHOP_W - 43 - SHOP_SCROLLBAR_W - f_96547_.m_92895_(status), panelY - 11, 0xFF555555, false);
    }

    private void drawTrimmed(GuiGraphics graphics, String value, int x, int y, int maxWidth, int color) {
        // Cuts the text to fit maxWidth without adding an ellipsis, unlike drawWindowTitle.
        String trimmed = f_96547_.m_92834_(value, maxWidth);
        graphics.m_280056_(f_96547_, trimmed, x, y, color, false);
    }

    /**
     * Turns stock() into text: negative means unlimited, zero means sold out, and any other value
     * is shown as a count.
     */
    private Component stockText(ShopEntry entry) {
        int stock = stock(entry);
        if (stock < 0) return Component.m_237115_("screen.immortal_cultivation_mod.system.shop.stock.unlimited");
        if (stock == 0) return Component.m_237115_("screen.immortal_cultivation_mod.system.shop.stock.sold_out");
        return Component.m_237110_("screen.immortal_cultivation_mod.system.shop.stock", stock);
    }

    /**
     * A "unique" entry has stock 1 until its id appears in ShopUniqueBought. Other entries take
     * SystemShop.dailyStock for this id, price and ShopDay; a negative maximum means unlimited
     * (-1), otherwise purchases recorded under the id are subtracted with a floor of 0, so a
     * maximum of 5 with 3 bought gives 2 and with 7 bought gives 0.
     */
    private int stock(ShopEntry entry) {
        if ("unique".equals(entry.rarity())) return containsString(state.m_128437_("ShopUniqueBought", 8), entry.id()) ? 0 : 1;
        int maximum = SystemShop.dailyStock(entry.id(), entry.price(), state.m_128454_("ShopDay"));
        if (maximum < 0) return -1;
        return Math.max(0, maximum - state.m_128469_("ShopPurchases").m_128451_(entry.id()));
    }

    private List<ShopEntry> filteredCatalog() {
        // The search is trimmed and lower-cased; an empty needle matches everything, so only the
        // category filter applies.
        String needle = shopSearch.strip().toLowerCase(Locale.ROOT);
        // Keeps catalog order; an entry passes its category (ALL passes all) and then matches the
        // needle against either its registry id or display name, so "iron" matches an id like
        // "minecraft:iron_ingot".
        return catalog.stream()
                .filter(entry -> shopCategory == ShopCategory.ALL
                        || shopCategory.id().equals(entry.category()))
                .filter(entry -> needle.isEmpty()
                        || entry.id().toLowerCase(Locale.ROOT).contains(needle)
                        || entry.stack().m_41786_().getString()
                        .toLowerCase(Locale.ROOT).contains(needle))
                .toList();
    }

    /**
     * Walks the slot list reached through f_96541_.f_91074_ and keeps non-empty stacks whose
     * registry id is in the catalog and that pass isClientRecycleEligible; each entry remembers
     * its slot number for the server request.
     */
    private List<InventoryEntry> recyclableInventory() {
        List<InventoryEntry> entries = new ArrayList<>();
        if (f_96541_ == null || f_96541_.f_91074_ == null) return entries;
        for (int slot = 0; slot < f_96541_.f_91074_.m_150109_().f_35974_.size(); slot++) {
            ItemStack stack = f_96541_.f_91074_.m_150109_().f_35974_.get(slot);
            if (stack.m_41619_()) continue;
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
            ShopEntry catalogEntry = id == null ? null : catalogById.get(id.toString());
            if (catalogEntry != null && isClientRecycleEligible(stack)) entries.add(new InventoryEntry(slot, stack, catalogEntry));
        }
        return entries;
    }

    /**
     * Rejects stacks carrying a custom name, custom data, container contents or bundle contents.
     */
    private boolean isClientRecycleEligible(ItemStack stack) {
        if (StackData.has(stack, DataComponents.CUSTOM_NAME)
                || StackData.has(stack, DataComponents.CUSTOM_DATA)
                || StackData.has(stack, DataComponents.CONTAINER)
                || StackData.has(stack, DataComponents.BUNDLE_CONTENTS)) return false;
        // Items worn down by more than three quarters are not accepted.
        if (stack.m_41763_()
                && stack.m_41773_() * 4 > stack.m_41776_() * 3) return false;
        // When the stack reports a tag, every key in it must be "Damage", so a tag holding only
        // wear passes and any extra key rejects the stack.
        return !stack.m_41782_() || stack.m_41783_().m_128431_().stream().allMatch("Damage"::equals);
    }

    /**
     * Requests whose Item id is not in catalogById are skipped, but each kept entry stores its
     * original position i, which performShopAction sends to the server.
     */
    private List<RequestEntry> requests() {
        List<RequestEntry> entries = new ArrayList<>();
        ListTag requests = state.m_128437_("ShopRequests", 10);
        for (int i = 0; i < requests.size(); i++) {
            CompoundTag request = requests.m_128728_(i);
            String id = request.m_128461_("Item");
            ShopEntry shopEntry = catalogById.get(id); if (shopEntry == null) continue;
            entries.add(new RequestEntry(i, shopEntry.stack(), request.m_128451_("Count"), request.m_128454_("Reward"), request.m_128471_("Complete")));
        }
        return entries;
    }

    /**
     * With no catalog in the tag this returns before clearing, so the previous catalog stays in
     * use.
     */
    private void loadCatalog() {
        if (!state.m_128425_("ShopCatalog", 9)) return;
        catalog.clear(); catalogById.clear();
        ListTag list = state.m_128437_("ShopCatalog", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag encoded = list.m_128728_(i);
            // Ids that fail to parse are skipped, as are ids the registry resolves to
            // Items.f_41852_, so unknown items never reach the list.
            ResourceLocation id = ResourceLocation.m_135820_(encoded.m_128461_("Id")); if (id == null) continue;
            Item item = BuiltInRegistries.f_257033_.m_7745_(id); if (item == Items.f_41852_) continue;
            ShopEntry entry = new ShopEntry(id.toString(), item, encoded.m_128451_("Price"), encoded.m_128461_("Rarity"), encoded.m_128461_("Category"));
            catalog.add(entry); catalogById.put(entry.id(), entry);
        }
    }

    /**
     * Same rule as clampSelection, but takes a size the caller has already computed instead of
     * rebuilding the list.
     */
    private void clampScroll(int size) {
        scrollOffset = Mth.m_14045_(scrollOffset, 0, Math.max(0, size - SHOP_ROWS));
        if (selectedIndex >= size) selectedIndex = -1;
    }

    /**
     * Rebuilds the mode's list on each call, so the size always matches what is drawn; windows
     * other than the shop report 0.
     */
    private int currentListSize() {
        if (!isShop()) return 0;
        return switch (shopMode) {
            case BUY -> filteredCatalog().size();
            case RECYCLE -> recyclableInventory().size();
            case REQUEST -> requests().size();
        };
    }

    private void renderKillGrowth(GuiGraphics graphics, int x, int y) {
        int panelX = x + 18, panelY = y + 41, panelW = NORMAL_W - 36;
        SystemGuiTextures.drawInsetPanel(graphics, panelX, panelY, panelW, 243);
        drawLabel(graphics, "screen.immortal_cultivation_mod.system.kill.heading", panelX + 12, panelY + 13, 0xFF102060);
        drawLabel(graphics, "screen.immortal_cultivation_mod.system.kill.explanation", panelX + 12, panelY + 34, 0xFF222222);
        // The required amount is floored at 1 so the ratio never divides by zero; 30 of 120 gives
        // a bar filled to 0.25, and values past the target are clamped to 1.
        long progress = state.m_128454_("Progress"), required = Math.max(1L, state.m_128454_("ProgressRequired"));
        float ratio = Mth.m_14036_(progress / (float) required, 0.0F, 1.0F);
        int barX = panelX + 12, barY = panelY + 60, barW = panelW - 24;
        SystemGuiTextures.drawProgressBar(graphics, barX, barY, barW, 17, ratio);
        graphics.m_280137_(f_96547_, progress + " / " + required, barX + barW / 2, barY + 4, 0xFFFFFFFF);
        List<Component> lines = List.of(Component.m_237115_("screen.immortal_cultivation_mod.system.kill.same"), Component.m_237115_("screen.immortal_cultivation_mod.system.kill.stronger"), Component.m_237115_("screen.immortal_cultivation_mod.system.kill.boss"), Component.m_237115_("screen.immortal_cultivation_mod.system.kill.excluded"));
        int lineY = barY + 33;
        for (Component line : lines) { graphics.m_280614_(f_96547_, line, panelX + 12, lineY, 0xFF222222, false); lineY += 19; }
    }

    private void renderDaily(GuiGraphics graphics, int x, int y) {
        int panelX = x + 18, panelY = y + 41, panelW = NORMAL_W - 36;
        SystemGuiTextures.drawInsetPanel(graphics, panelX, panelY, panelW, 243);
        drawLabel(graphics, "screen.immortal_cultivation_mod.system.daily.heading", panelX + 12, panelY + 12, 0xFF102060);
        // Without an active quest only the wait time is shown, split into minutes and seconds (125
        // gives 2 and 5), and the method returns before the quest lines.
        if (!state.m_128471_("QuestActive")) {
            long seconds = Math.max(0L, state.m_128454_("QuestNextSeconds"));
            graphics.m_280614_(f_96547_, Component.m_237110_("screen.immortal_cultivation_mod.system.daily.wait", seconds / 60, seconds % 60), panelX + 12, panelY + 42, 0xFF222222, false); return;
        }
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237110_("screen.immortal_cultivation_mod.system.daily.target", Component.m_237115_(state.m_128461_("QuestTargetName"))));
        // The kind line's translation key is built directly from the QuestKind string in the tag.
        lines.add(Component.m_237115_("screen.immortal_cultivation_mod.system.daily.kind." + state.m_128461_("QuestKind")));
        lines.add(Component.m_237110_("screen.immortal_cultivation_mod.system.daily.coordinates", state.m_128451_("QuestX"), state.m_128451_("QuestY"), state.m_128451_("QuestZ")));
        lines.add(Component.m_237110_("screen.immortal_cultivation_mod.system.daily.distance", state.m_128451_("QuestDistance"), state.m_128451_("QuestTier")));
        lines.add(Component.m_237110_("screen.immortal_cultivation_mod.system.daily.reward", state.m_128461_("QuestRewardSummary")));
        lines.add(Component.m_237115_(state.m_128471_("QuestCompleted") ? "screen.immortal_cultivation_mod.system.daily.complete" : "screen.immortal_cultivation_mod.system.daily.travel"));
        int lineY = panelY + 38; for (Component line : lines) { graphics.m_280614_(f_96547_, line, panelX + 12, lineY, 0xFF222222, false); lineY += 23; }
    }

    private void drawLabel(GuiGraphics graphics, String key, int x, int y, int color) {
        graphics.m_280614_(f_96547_, Component.m_237115_(key), x, y, color, false);
    }

    /**
     * isShop and isGacha reread Type on each call, so they follow the latest state from
     * updateState.
     */
    private boolean isShop() { return OuterSystemType.SYSTEM_SHOP.id().equals(state.m_128461_("Type")); }

    private boolean isGacha() { return OuterSystemType.DIVINE_GACHA.id().equals(state.m_128461_("Type")); }

    /**
     * The base size is the layout every piece of content is positioned in; content layout and
     * desktop size are both computed against it.
     */
    private int baseWindowWidth() {
        return isShop() ? SHOP_W : isGacha() ? GACHA_W : NORMAL_W;
    }

    private int baseWindowHeight() {
        return isShop() ? SHOP_H : isGacha() ? GACHA_H : NORMAL_H;
    }

    private int windowWidth() { return windowState.width(); }

    private int windowHeight() { return windowState.height(); }

    private int left() { return windowState.x(); }

    private int top() { return windowState.y(); }

    private SystemWindowState.ContentLayout contentLayout() {
        return windowState.contentLayout(baseWindowWidth(), baseWindowHeight());
    }

    /**
     * The window rectangle is converted back to real screen pixels; start edges are floored and
     * end edges ceiled so a partly covered pixel stays inside the clip.
     */
    private void enableWindowScissor(GuiGraphics graphics) {
        float scale = uiScale();
        graphics.m_280588_((int) Math.floor(windowState.x() * scale),
                (int) Math.floor(windowState.y() * scale),
                (int) Math.ceil((windowState.x() + windowState.width()) * scale),
                (int) Math.ceil((windowState.y() + windowState.renderedHeight()) * scale));
    }

    private void drawWindowTitle(GuiGraphics graphics, Component title, int windowX,
            int windowY, int windowWidth) {
        int textX = windowX + 13;
        // Room for the title runs from 13 pixels in to where SystemGuiTextures.titleTextRight says
        // the title must end, never below 0.
        int maximumWidth = Math.max(0, SystemGuiTextures.titleTextRight(windowX, windowWidth) - textX);
        String value = title.getString();
        String visible = f_96547_.m_92834_(value, maximumWidth);
        // If the title is cut and "..." fits, it is cut again to leave room for the ellipsis, so
        // the added dots do not overrun the space.
        if (!visible.equals(value) && maximumWidth > f_96547_.m_92895_("...")) {
            visible = f_96547_.m_92834_(value, maximumWidth - f_96547_.m_92895_("...")) + "...";
        }
        graphics.m_280056_(f_96547_, visible, textX, windowY + 13, 0xFFFFFFFF, true);
    }

    private float uiScale() {
        // Recomputed on every call from the current screen size less SCREEN_MARGIN, so resizing
        // changes the scale without any stored value.
        return (float) MenuViewport.fit(f_96543_ - SCREEN_MARGIN, f_96544_ - SCREEN_MARGIN,
                baseWindowWidth(), baseWindowHeight(), DEFAULT_UI_SCALE).scale();
    }

    @Override
    public void m_6574_(Minecraft minecraft, int width, int height) {
        // A drag in progress is ended before the resize so it does not carry on against the old
        // dimensions.
        windowState.endDrag();
        super.m_6574_(minecraft, width, height);
    }

    private int desktopWidth() {
        // Screen width in UI units, never smaller than the base window; a width of 854 at scale
        // 0.82 gives 1041.
        return Math.max(baseWindowWidth(), (int) Math.floor(f_96543_ / uiScale()));
    }

    private int desktopHeight() {
        return Math.max(baseWindowHeight(), (int) Math.floor(f_96544_ / uiScale()));
    }

    private double uiMouseX(double mouseX) { return mouseX / uiScale(); }

    private double uiMouseY(double mouseY) { return mouseY / uiScale(); }

    /**
     * Each extra category row adds 18 pixels, the 16-pixel button height plus the 2-pixel row gap.
     */
    private int listTop() { return top() + 101 + (categoryRowCount() - 1) * 18; }

    private static int categoryRowCount() {
        // Ceiling division with a minimum of one row: 10 categories over 5 columns give 2 rows.
        return Math.max(1, (ShopCategory.values().length + SHOP_CATEGORY_COLUMNS - 1)
                / SHOP_CATEGORY_COLUMNS);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        double desktopMouseX = uiMouseX(mouseX), desktopMouseY = uiMouseY(mouseY);
        if (!windowState.contains(desktopMouseX, desktopMouseY)) {
            if (searchBox != null) searchBox.m_93692_(false);
            return false;
        }
        if (button == 0 && SystemGuiTextures.isOverClose(desktopMouseX, desktopMouseY,
                left(), top(), windowWidth())) {
            m_7379_();
            return true;
        }
        if (button == 0 && SystemGuiTextures.isOverMinimize(desktopMouseX, desktopMouseY,
                left(), top(), windowWidth())) {
            windowState.toggleMinimize();
            // Minimizing or maximizing changes where widgets belong, so m_232761_ is called right
            // after each toggle, as it is after a drag step.
            m_232761_();
            return true;
        }
        if (button == 0 && SystemGuiTextures.isOverMaximize(desktopMouseX, desktopMouseY,
                left(), top(), windowWidth())) {
            windowState.toggleMaximize(desktopWidth(), desktopHeight());
            m_232761_();
            return true;
        }
        if (windowState.beginDrag(desktopMouseX, desktopMouseY, button,
                desktopWidth(), desktopHeight())) return true;
        if (windowState.isMinimized()) return false;
        SystemWindowState.ContentLayout layout = contentLayout();
        double contentMouseX = layout.virtualX(desktopMouseX);
        double contentMouseY = layout.virtualY(desktopMouseY);
        // Widgets get content-space coordinates, the same space they were placed in by
        // initShopWidgets and initGachaWidgets.
        if (super.m_6375_(contentMouseX, contentMouseY, button)) return true;
        if (button == 0 && isGacha()) {
            int panelY = top() + 41, leftX = left() + 18, leftW = 250;
            int rightX = leftX + leftW + 12, rightW = GACHA_W - 36 - leftW - 12;
            int maximum = Math.max(0, gachaRewards().size() - GACHA_ROWS);
            int changed = clickedScrollbarOffset(contentMouseX, contentMouseY,
                    rightX + rightW - 19, panelY + 30, 14,
                    GACHA_ROWS * GACHA_ROW_H - 2, gachaScrollOffset, maximum);
            if (changed >= 0) {
                gachaScrollOffset = changed;
                return true;
            }
        }
        if (!isShop() || button != 0) return false;
        int panelX = left() + 18, panelY = listTop();
        int panelW = SHOP_W - 36;
        int panelH = SHOP_ROWS * SHOP_ROW_H + 2;
        int maximum = Math.max(0, currentListSize() - SHOP_ROWS);
        int changed = clickedScrollbarOffset(contentMouseX, contentMouseY,
                panelX + panelW - SHOP_SCROLLBAR_W - 2, panelY + 2,
                SHOP_SCROLLBAR_W, panelH - 4, scrollOffset, maximum);
        if (changed >= 0) {
            scrollOffset = changed;
            return true;
        }
        if (contentMouseX < panelX || contentMouseX >= panelX + panelW
                || contentMouseY < panelY || contentMouseY >= panelY + panelH) return false;
        // Row from the offset into the panel: a click 50 pixels below panelY gives (50 - 1) / 24 =
        // 2, so the entry at scrollOffset + 2.
        int row = (int) ((contentMouseY - panelY - 1) / SHOP_ROW_H);
        int index = scrollOffset + row;
        if (row < 0 || row >= SHOP_ROWS || index >= currentListSize()) return false;
        selectedIndex = index; updateButtons();
        // In buy mode a click while Screen.m_96638_() is true selects the row and immediately
        // sends a purchase with buyStack set.
        if (shopMode == ShopMode.BUY && Screen.m_96638_()) performShopAction(true);
        return true;
    }

    /**
     * Returns -1 when the click misses the bar; otherwise the arrow zones at each end move one
     * step, and the track maps linearly to 0..maximum. For the shop bar (14 wide, 166 high) the
     * arrows are 14 high and the track 138, so a click 69 pixels into the track with maximum 13
     * gives round(0.5 * 13) = 7.
     */
    private int clickedScrollbarOffset(double mouseX, double mouseY, int x, int y, int width,
            int height, int current, int maximum) {
        if (mouseX < x || mouseX >= x + width || mouseY < y || mouseY >= y + height) return -1;
        int buttonHeight = Math.min(width, height / 3);
        if (mouseY < y + buttonHeight) return Math.max(0, current - 1);
        if (mouseY >= y + height - buttonHeight) return Math.min(maximum, current + 1);
        int trackHeight = Math.max(1, height - buttonHeight * 2);
        float ratio = (float) ((mouseY - y - buttonHeight) / trackHeight);
        return Mth.m_14045_(Math.round(ratio * maximum), 0, maximum);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollY) {
        double desktopMouseX = uiMouseX(mouseX), desktopMouseY = uiMouseY(mouseY);
        if (!windowState.contains(desktopMouseX, desktopMouseY)
                || windowState.isMinimized()) return false;
        SystemWindowState.ContentLayout layout = contentLayout();
        double contentMouseX = layout.virtualX(desktopMouseX);
        double contentMouseY = layout.virtualY(desktopMouseY);
        if (!isShop()) {
            if (isGacha()) {
                int maximum = Math.max(0, gachaRewards().size() - GACHA_ROWS);
                if (maximum > 0) {
                    gachaScrollOffset = Mth.m_14045_(gachaScrollOffset - (int) Math.signum(scrollY),
                            0, maximum);
                    return true;
                }
            }
            return super.m_6050_(contentMouseX, contentMouseY, scrollY);
        }
        int maximum = Math.max(0, currentListSize() - SHOP_ROWS);
        if (maximum == 0) return super.m_6050_(contentMouseX, contentMouseY, scrollY);
        scrollOffset = Mth.m_14045_(scrollOffset - (int) Math.signum(scrollY), 0, maximum);
        return true;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // A release that ends a window drag is consumed, so widgets under the cursor do not also
        // see it.
        if (windowState.isDragging()) {
            windowState.endDrag();
            return true;
        }
        double desktopMouseX = uiMouseX(mouseX), desktopMouseY = uiMouseY(mouseY);
        SystemWindowState.ContentLayout layout = contentLayout();
        return super.m_6348_(layout.virtualX(desktopMouseX),
                layout.virtualY(desktopMouseY), button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        double desktopMouseX = uiMouseX(mouseX), desktopMouseY = uiMouseY(mouseY);
        if (button == 0 && windowState.dragTo(desktopMouseX, desktopMouseY,
                desktopWidth(), desktopHeight())) {
            m_232761_();
            return true;
        }
        SystemWindowState.ContentLayout layout = contentLayout();
        float totalScale = uiScale() * layout.scale();
        return super.m_7979_(layout.virtualX(desktopMouseX), layout.virtualY(desktopMouseY),
                button, dragX / totalScale, dragY / totalScale);
    }

    @Override
    public void m_94757_(double mouseX, double mouseY) {
        double desktopMouseX = uiMouseX(mouseX), desktopMouseY = uiMouseY(mouseY);
        SystemWindowState.ContentLayout layout = contentLayout();
        // Movement is forwarded in content coordinates so widget hover matches the transformed
        // drawing.
        super.m_94757_(layout.virtualX(desktopMouseX), layout.virtualY(desktopMouseY));
    }

    @Override public void m_7379_() { super.m_7379_(); }

    @Override public void m_7861_() {
        // The close payload is sent only while f_96541_ and its f_91074_ are set.
        if (f_96541_ != null && f_96541_.f_91074_ != null) {
            PacketDistributor.sendToServer(new OuterSystemPayloads.ServerboundClose());
        }
        super.m_7861_();
    }

    /**
     * Left empty because the dim background is filled at the start of the render method instead.
     */
    @Override public void m_280273_(GuiGraphics graphics) {}

    @Override public boolean m_7043_() { return false; }

    /**
     * Compares the string read from each list element with value, stopping at the first match.
     */
    private static boolean containsString(ListTag list, String value) {
        for (int i = 0; i < list.size(); i++) if (value.equals(list.m_128778_(i))) return true;
        return false;
    }

    /**
     * Each mode's id builds two translation keys: one for its footer button and one for the action
     * button's label.
     */
    private enum ShopMode {
        BUY("buy"),
        RECYCLE("recycle"),
        REQUEST("request");

        private final String id;

        ShopMode(String id) { this.id = id; }

        private Component label() {
            return Component.m_237115_(
                    "screen.immortal_cultivation_mod.system.shop.mode." + id);
        }

        private Component actionLabel() {
            return Component.m_237115_(
                    "screen.immortal_cultivation_mod.system.shop.action." + id);
        }
    }

    /**
     * Declaration order fixes each category button's grid position and the row count used by
     * listTop; ALL matches every entry, the others are compared with the Category string from the
     * catalog tag.
     */
    private enum ShopCategory {
        ALL("all"),
        PILL("pill"),
        FOOD("food"),
        MATERIAL("material"),
        TALISMAN("talisman"),
        WEAPON("weapon"),
        ACCESSORY("accessory"),
        SPELL("spell"),
        FORMATION("formation"),
        BLOCK("block");

        private final String id;

        ShopCategory(String id) { this.id = id; }

        private String id() { return id; }

        private Component label() {
            return Component.m_237115_(
                    "screen.immortal_cultivation_mod.system.shop.category." + id);
        }
    }

    private record ShopEntry(String id, Item item, int price, String rarity, String category) {
        /**
         * Builds a new one-item stack on every call, so rows and tooltips never share a stack
         * object.
         */
        private ItemStack stack() { return new ItemStack(item); }
    }

    /**
     * slot is the index in the inventory list and is what the recycle payload sends.
     */
    private record InventoryEntry(int slot, ItemStack stack, ShopEntry catalogEntry) {}

    /**
     * index is the request's position in the ShopRequests tag list, which can differ from its row
     * when earlier requests were skipped.
     */
    private record RequestEntry(int index, ItemStack stack, int count, long reward, boolean complete) {}

    private record GachaReward(ItemStack stack, String rarity) {}
}
