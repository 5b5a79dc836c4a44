/*
 * Client screen for a pouch menu with two tabs. The build tab draws the menu's volume cells as a
 * rotatable 3D scene: five layers over a square grid of side() columns and rows. The chest tab
 * shows a paged, searchable grid of chest slots. On the build tab, mouse input either changes the
 * camera or, through hoverTarget, picks a cell, and the chosen action goes out as an encoded
 * integer through sendCellButton; search text goes out as a ServerboundChestSearch payload.
 * projectedPoint, pointOnPlane and occupiedSurfaceHit share one camera model built from the camera
 * fields, worldScale and the scene origin, so drawing and picking stay aligned.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.client.DaoGuidanceClient;
import com.example.immortal_cultivation_mod.entity.FlyingSwordEntity;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.example.immortal_cultivation_mod.item.GeoRockBlockItem;
import com.example.immortal_cultivation_mod.item.QiPouchStorage;
import com.example.immortal_cultivation_mod.item.QiPouchWorld;
import com.example.immortal_cultivation_mod.network.QiPouchPayloads;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.Material;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

import software.bernie.geckolib.animatable.GeoItem;

public class QiPouchScreen extends AbstractContainerScreen<QiPouchMenu> {
    /**
     * Longest gap between two left clicks on the same cell that still counts as a double click; it
     * is also how long a single click waits before the tick method sends it.
     */
    private static final long DOUBLE_CLICK_WINDOW_MS = 250L;
    /**
     * Scene rectangle relative to f_97735_ and f_97736_; insideScene treats the right and bottom
     * edges as exclusive, so the scene is 368 by 262 pixels.
     */
    private static final int SCENE_LEFT = 14;
    private static final int SCENE_TOP = 42;
    private static final int SCENE_RIGHT = 382;
    private static final int SCENE_BOTTOM = 304;
    /**
     * Screen anchor of the volume's centre before panning; sceneOriginY adds a pitch-dependent
     * offset to this Y.
     */
    private static final float SCENE_CENTER_X = 198f;
    private static final float SCENE_CENTER_Y = 173f;
    /**
     * Horizontal span of the info column to the right of the scene; help text there is wrapped to
     * this width minus 24.
     */
    private static final int INFO_LEFT = 390;
    private static final int INFO_RIGHT = 558;
    /**
     * Texture behind the flat-coloured quads used for grid lines and cell highlights.
     */
    private static final ResourceLocation WHITE_TEXTURE =
            new ResourceLocation("minecraft", "textures/misc/white.png");
    /**
     * Cell id of a left click waiting for a possible second click, or -1 when nothing is pending.
     */
    private int pendingCell = -1;
    private long pendingClickTime;
    /**
     * Mouse button whose press started inside the build scene, or -1; the press, last-position and
     * dragged fields below belong to that one gesture.
     */
    private int dragButton = -1;
    private double pressX;
    private double pressY;
    private double lastDragX;
    private double lastDragY;
    /**
     * Set once the mouse moves more than 2 pixels from the press point; a gesture that set it is
     * not treated as a click on release.
     */
    private boolean dragged;
    /**
     * Camera angles in degrees and the zoom factor; these starting values match what resetCamera
     * restores.
     */
    private float cameraYaw = 45f;
    private float cameraPitch = 58f;
    private float cameraZoom = 1f;
    /**
     * Pixel offset of the scene origin built up by right-button dragging.
     */
    private float cameraPanX;
    private float cameraPanY;

    /**
     * Lid, lock and bottom parts of the left and right double chest models;
     * ensureDoubleChestModels loads them lazily and every chest half drawn reuses them.
     */
    private ModelPart doubleLeftLid;
    private ModelPart doubleLeftLock;
    private ModelPart doubleLeftBottom;
    private ModelPart doubleRightLid;
    private ModelPart doubleRightLock;
    private ModelPart doubleRightBottom;
    private CultivationGuiButton buildTabButton;
    private CultivationGuiButton chestTabButton;
    private CultivationGuiButton resetCameraButton;
    private CultivationGuiButton previousPageButton;
    private CultivationGuiButton nextPageButton;
    private EditBox chestSearchBox;
    /**
     * Search text kept on the screen itself, so the search box, which is rebuilt in m_7856_, can
     * be refilled from it.
     */
    private String chestSearch = "";

    /**
     * Sets f_97726_ and f_97727_ to 568 by 330, the extent the background and the title centring
     * use. It also sets f_97730_ and f_97731_ to 394, 98, where m_280003_ draws f_169604_.
     */
    public QiPouchScreen(QiPouchMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        f_97726_ = 568;
        f_97727_ = 330;
        f_97730_ = 394;
        f_97731_ = 98;
    }

    /**
     * Creates the tab, camera and page buttons and the search box at offsets from f_97735_ and
     * f_97736_. It then runs updateControls so their state matches the current tab right away.
     */
    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Button ids 40000 and 40001 select the build and chest tab, and 40002 and 40003 move the
        // chest page back and forward; scrolling on the chest tab reuses the last two.
        buildTabButton = m_142416_(new CultivationGuiButton(
                f_97735_ + 10, f_97736_ + 10, 66, 20,
                Component.m_237115_("screen.immortal_cultivation_mod.qi_pouch.build_tab"),
                () -> selectTab(40000)));
        chestTabButton = m_142416_(new CultivationGuiButton(
                f_97735_ + 80, f_97736_ + 10, 86, 20,
                Component.m_237115_("screen.immortal_cultivation_mod.qi_pouch.chest_tab"),
                () -> selectTab(40001)));
        resetCameraButton = m_142416_(new CultivationGuiButton(
                f_97735_ + 500, f_97736_ + 10, 56, 20,
                Component.m_237115_("screen.immortal_cultivation_mod.qi_pouch.reset_camera"),
                this::resetCamera));
        previousPageButton = m_142416_(new CultivationGuiButton(f_97735_ + 80, f_97736_ + 274, 52, 20,
                Component.m_237113_("<"), () -> sendCellButton(40002)));
        nextPageButton = m_142416_(new CultivationGuiButton(f_97735_ + 264, f_97736_ + 274, 52, 20,
                Component.m_237113_(">"), () -> sendCellButton(40003)));
        // The box is created anew each time this method runs, so its text is seeded from
        // chestSearch and its edits are routed to updateChestSearch.
        chestSearchBox = new EditBox(f_96547_, f_97735_ + 31, f_97736_ + 47, 324, 18,
                Component.m_237115_("screen.immortal_cultivation_mod.qi_pouch.search"));
        chestSearchBox.m_94199_(64);
        chestSearchBox.m_257771_(Component.m_237115_("screen.immortal_cultivation_mod.qi_pouch.search"));
        chestSearchBox.m_94144_(chestSearch);
        chestSearchBox.m_94151_(this::updateChestSearch);
        m_142416_(chestSearchBox);
        updateControls();
    }

    /**
     * Drops any waiting single click and any drag, so that switching tabs cannot later fire a
     * click on a cell of the old view.
     */
    private void selectTab(int button) {
        pendingCell = -1;
        dragButton = -1;
        dragged = false;
        sendCellButton(button);
    }

    /**
     * Syncs control state with the menu's tab and page. It runs at the end of m_7856_ and on every
     * tick, and it returns early until the buttons exist.
     */
    private void updateControls() {
        if (buildTabButton == null) return;
        boolean chest = f_97732_.isChestTab();
        // The button for the tab already shown gets f_93623_ false, and the other button gets
        // true.
        buildTabButton.f_93623_ = chest;
        chestTabButton.f_93623_ = !chest;
        resetCameraButton.f_93624_ = !chest;
        chestSearchBox.f_93624_ = chest;
        chestSearchBox.m_94186_(chest);
        if (!chest && chestSearchBox.m_93696_()) chestSearchBox.m_93692_(false);
        // Page buttons get f_93624_ only on the chest tab with more than one page. On page 0 of 3
        // the back button's f_93623_ is false and the forward button's is true; on page 2 it is
        // the other way round.
        boolean showPageButtons = chest && f_97732_.chestPages() > 1;
        previousPageButton.f_93624_ = showPageButtons;
        nextPageButton.f_93624_ = showPageButtons;
        previousPageButton.f_93623_ = f_97732_.chestPage() > 0;
        nextPageButton.f_93623_ = f_97732_.chestPage() + 1 < f_97732_.chestPages();
    }

    /**
     * Restores the same angles, zoom and pan that the fields start with.
     */
    private void resetCamera() {
        cameraYaw = 45f;
        cameraPitch = 58f;
        cameraZoom = 1f;
        cameraPanX = 0f;
        cameraPanY = 0f;
    }

    /**
     * Every edit sends the whole current text with the menu's f_38840_, so the server gets one
     * payload per change rather than one per search.
     */
    private void updateChestSearch(String value) {
        chestSearch = value;
        PacketDistributor.sendToServer(new QiPouchPayloads.ServerboundChestSearch(f_97732_.f_38840_, value));
    }

    /**
     * Draws the panel backdrop, the info column and the active tab's content. Last come the frames
     * for slots from index 4680 up, which are drawn on both tabs.
     */
    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int left = f_97735_;
        int top = f_97736_;
        CultivationGuiTextures.drawLandscape(graphics, left, top, f_97726_, f_97727_);
        graphics.m_280509_(left + 6, top + 34, left + f_97726_ - 6, top + f_97727_ - 8, 0x55f5e8c5);
        CultivationGuiTextures.drawInnerBox(graphics, left + INFO_LEFT, top + SCENE_TOP, INFO_RIGHT - INFO_LEFT, SCENE_BOTTOM - SCENE_TOP);
        graphics.m_280509_(left + INFO_LEFT + 7,
                top + SCENE_TOP + 7,
                left + INFO_RIGHT - 7,
                top + SCENE_BOTTOM - 7,
                0xc7efe5c8);

        if (f_97732_.isChestTab()) {
            renderChestStorage(graphics);
        } else {
            renderBuildTab(graphics, partialTick, mouseX, mouseY);
        }

        // Frame behind the slots from index 4680 on; its corner sits 6 and 7 pixels above and left
        // of 394, 98, the point where f_169604_ is drawn.
        CultivationGuiTextures.drawInnerBox(graphics,
                left + 394 - 6,
                top + 111 - 7,
                174,
                92);
        for (int i = 4680; i < f_97732_.f_38839_.size(); i++) {
            renderSlotBackground(graphics, f_97732_.m_38853_(i));
        }
    }

    /**
     * Draws the framed scene gradient, then the blocks, the wire guide and the hover highlight in
     * that order, so the guide and highlight land on top of the blocks. The size and help text in
     * the info column follow.
     */
    private void renderBuildTab(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int left = f_97735_;
        int top = f_97736_;
        CultivationGuiTextures.drawInnerBox(graphics, left + SCENE_LEFT - 5, top + SCENE_TOP - 5,
                SCENE_RIGHT - SCENE_LEFT + 10, SCENE_BOTTOM - SCENE_TOP + 10);
        graphics.m_280024_(left + SCENE_LEFT, top + SCENE_TOP, left + SCENE_RIGHT, top + SCENE_BOTTOM,
                0xf0183537, 0xf0061110);

        renderPocketWorld(graphics, partialTick);
        renderVolumeGuide(graphics);
        HoverTarget hover = hoverTarget(mouseX, mouseY);
        if (hover != null) renderCellHighlight(graphics, hover);

        // The build volume text receives side() twice and the fixed layer count 5.
        graphics.m_280653_(f_96547_,
                Component.m_237110_("screen.immortal_cultivation_mod.qi_pouch.build_volume", f_97732_.side(), f_97732_.side(), 5),
                left + INFO_LEFT + (INFO_RIGHT - INFO_LEFT) / 2,
                top + SCENE_TOP + 13,
                0xff4b3925);
        drawWrapped(graphics, Component.m_237115_("screen.immortal_cultivation_mod.qi_pouch.place_help"),
                left + INFO_LEFT + 12, top + SCENE_TOP + 169, INFO_RIGHT - INFO_LEFT - 24, 0xff3b5b48);
        drawWrapped(graphics, Component.m_237115_("screen.immortal_cultivation_mod.qi_pouch.interact_help"),
                left + INFO_LEFT + 12, top + SCENE_TOP + 209, INFO_RIGHT - INFO_LEFT - 24, 0xff5a4430);
        graphics.m_280614_(f_96547_, Component.m_237115_("screen.immortal_cultivation_mod.qi_pouch.camera_help"),
                left + 18, top + 312, 0xff4d4638, false);
    }

    /**
     * Draws the chest tab: a summary of chest count and slot capacity at 27 per chest (4 chests
     * give 108), an empty-state message, frames for chest slots, the page label and help text.
     */
    private void renderChestStorage(GuiGraphics graphics) {
        int left = f_97735_;
        int top = f_97736_;
        CultivationGuiTextures.drawInnerBox(graphics, left + SCENE_LEFT - 5, top + SCENE_TOP - 5,
                SCENE_RIGHT - SCENE_LEFT + 10, SCENE_BOTTOM - SCENE_TOP + 10);
        graphics.m_280509_(left + SCENE_LEFT, top + SCENE_TOP, left + SCENE_RIGHT, top + SCENE_BOTTOM,
                0xdcefe5c8);

        graphics.m_280653_(f_96547_,
                Component.m_237110_("screen.immortal_cultivation_mod.qi_pouch.chest_summary",
                        f_97732_.chestCount(), f_97732_.chestCount() * 27),
                left + (int) SCENE_CENTER_X, top + SCENE_TOP + 27, 0xff4b3925);
        // With no chests the no-chests message is shown; the no-results message appears only when
        // some search text is set and the menu reports zero visible chest slots.
        if (f_97732_.chestCount() == 0) {
            graphics.m_280653_(f_96547_, Component.m_237115_("screen.immortal_cultivation_mod.qi_pouch.no_chests"),
                    left + (int) SCENE_CENTER_X, top + 172, 0xff67523a);
        } else if (!chestSearch.isBlank() && f_97732_.chestVisibleSlotCount() == 0) {
            graphics.m_280653_(f_96547_, Component.m_237115_("screen.immortal_cultivation_mod.qi_pouch.no_search_results"),
                    left + (int) SCENE_CENTER_X, top + 172, 0xff67523a);
        }
        // Chest slots occupy indices 4500 to 4679, 180 in all, and only those whose m_6659_ is
        // true get a frame.
        for (int i = 4500; i < 4680; i++) {
            Slot slot = f_97732_.m_38853_(i);
            if (slot.m_6659_()) renderSlotBackground(graphics, slot);
        }

        // The menu's page index is zero-based and is shown one-based, so page 0 of 3 reads as 1 of
        // 3.
        graphics.m_280653_(f_96547_,
                Component.m_237110_("screen.immortal_cultivation_mod.qi_pouch.page",
                        f_97732_.chestPage() + 1, f_97732_.chestPages()),
                left + (int) SCENE_CENTER_X, top + 280, 0xff4b3925);
        graphics.m_280653_(f_96547_,
                Component.m_237115_("screen.immortal_cultivation_mod.qi_pouch.chest_access"),
                left + INFO_LEFT + (INFO_RIGHT - INFO_LEFT) / 2, top + SCENE_TOP + 16, 0xff4b3925);
        drawWrapped(graphics, Component.m_237115_("screen.immortal_cultivation_mod.qi_pouch.chest_help"),
                left + INFO_LEFT + 12, top + SCENE_TOP + 169, INFO_RIGHT - INFO_LEFT - 24, 0xff3b5b48);
    }
    /**
     * Draws an 18-pixel border and a 16-pixel fill at the slot's offset inside the panel.
     */
    private void renderSlotBackground(GuiGraphics graphics, Slot slot) {
        int x = f_97735_ + slot.f_40220_;
        int y = f_97736_ + slot.f_40221_;
        graphics.m_280509_(x - 1, y - 1, x + 17, y + 17, 0xff6d5b42);
        graphics.m_280509_(x, y, x + 16, y + 16, 0xcc1a2722);
    }

    /**
     * Draws f_96539_ centred on half of f_97726_ at y 15, and f_169604_ at the spot set in the
     * constructor; coordinates here are relative to the panel.
     */
    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280653_(f_96547_, f_96539_, f_97726_ / 2, 15, 0xff392c20);
        graphics.m_280614_(f_96547_, f_169604_, f_97730_, f_97731_, 0xff493827, false);
    }

    private void drawWrapped(GuiGraphics graphics, Component value, int x, int y, int width, int color) {
        List<FormattedCharSequence> lines = f_96547_.m_92923_(value, width);
        for (int i = 0; i < lines.size(); i++) {
            graphics.m_280649_(f_96547_, lines.get(i), x, y + i * 10, color, false);
        }
    }

    /**
     * Draws the volume in 3D after passing the scene rectangle, inset by one pixel, to m_280588_.
     * Its pose is built to mirror projectedPoint, so the screen-space overlays drawn later line up
     * with the blocks. The depth test is enabled only for this pass and disabled again at the end.
     */
    private void renderPocketWorld(GuiGraphics graphics, float partialTick) {
        graphics.m_280588_(f_97735_ + SCENE_LEFT + 1, f_97736_ + SCENE_TOP + 1,
                f_97735_ + SCENE_RIGHT - 1, f_97736_ + SCENE_BOTTOM - 1);
        graphics.m_280262_();
        RenderSystem.enableDepthTest();
        Lighting.m_84931_();

        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        // Moves to the scene origin and negates Y in the scale, because GUI Y grows downward while
        // block Y grows upward; the pitch rotation and then the yaw rotation follow, matching
        // projectedPoint.
        pose.m_252880_(sceneOriginX(), sceneOriginY(), 180f);
        float scale = worldScale();
        pose.m_85841_(scale, -scale, scale);
        pose.m_252781_(Axis.f_252529_.m_252977_(cameraPitch));
        pose.m_252781_(Axis.f_252436_.m_252977_(cameraYaw));
        int side = f_97732_.side();
        // Shifts so the grid's centre, not its corner, sits at the origin; with a side of 9 the
        // shift is -4.5 on both horizontal axes.
        pose.m_252880_(-side * 0.5f, 0f, -side * 0.5f);

        // A floor of Blocks.f_50440_ is drawn one block below layer 0 under every column, whether
        // or not the cells above are filled.
        for (int row = 0; row < side; row++) {
            for (int column = 0; column < side; column++) {
                renderBlock(graphics, pose, Blocks.f_50440_.m_49966_(), column, -1f, row);
            }
        }
        // Every cell of the five layers is visited, and its stack picks the drawing path:
        // GeoRockBlockItem stacks as items, double chest halves as chest models, other block items
        // as block states, and GeoItem stacks and flying weapons as floating items.
        for (int layer = 0; layer < 5; layer++) {
            for (int row = 0; row < side; row++) {
                for (int column = 0; column < side; column++) {
                    int cell = QiPouchMenu.volumeCell(layer, row, column);
                    ItemStack stack = f_97732_.m_38853_(cell).m_7993_();
                    if (stack.m_41619_()) continue;
                    if (stack.m_41720_() instanceof BlockItem blockItem) {
                        BlockState state = QiPouchWorld.displayState(stack);
                        if (blockItem instanceof GeoRockBlockItem) {
                            renderGeoBlockItem(graphics, pose, stack, column, layer, row);
                        } else if (state.m_60734_() instanceof ChestBlock && state.m_61138_(ChestBlock.f_51479_)
                                && state.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE) {
                            renderDoubleChestHalf(graphics, pose, state, column, layer, row);
                        } else {
                            renderBlock(graphics, pose, state, column, layer, row);
                        }
                    } else if (stack.m_41720_() instanceof GeoItem) {
                        renderGeoArtifact(graphics, pose, stack, column, layer, row, partialTick, cell);
                    } else if (FlyingSwordEntity.isFlyingWeapon(stack)) {
                        renderFlyingWeapon(graphics, pose, stack, column, layer, row, partialTick, cell);
                    }
                }
            }
        }

        // Pops the pose pushed above, so the later overlays, which already use screen coordinates
        // from projectedPoint, are not rotated again.
        pose.m_85849_();
        graphics.m_280262_();
        RenderSystem.disableDepthTest();
        Lighting.m_84930_();
        graphics.m_280618_();
    }

    /**
     * Draws one block state with its corner at the given grid position in the scene's pose.
     */
    private void renderBlock(GuiGraphics graphics, PoseStack pose, BlockState state, float x, float y, float z) {
        pose.m_85836_();
        pose.m_252880_(x, y, z);
        f_96541_.m_91289_().m_110912_(state, pose, graphics.m_280091_(), 15728880,
                OverlayTexture.f_118083_);
        pose.m_85849_();
    }

    /**
     * Draws the stack with ItemDisplayContext.NONE, shifted 0.51 down from the cell's base.
     */
    private void renderGeoBlockItem(GuiGraphics graphics, PoseStack pose, ItemStack stack,
                                    float x, float y, float z) {
        pose.m_85836_();
        pose.m_252880_(x, y - 0.51f, z);
        f_96541_.m_91291_().m_269128_(stack, ItemDisplayContext.NONE, 15728880,
                OverlayTexture.f_118083_, pose, graphics.m_280091_(), f_96541_.f_91073_, 0);
        pose.m_85849_();
    }

    /**
     * Draws one half of a double chest from the cached model parts instead of through the block
     * renderer.
     */
    private void renderDoubleChestHalf(GuiGraphics graphics, PoseStack pose, BlockState state,
                                       float x, float y, float z) {
        ensureDoubleChestModels();
        ChestType type = state.m_61143_(ChestBlock.f_51479_);
        pose.m_85836_();
        pose.m_252880_(x, y, z);
        // Rotates about the block's centre by the negative facing angle, so the model turns in
        // place instead of swinging around the cell's corner.
        float yaw = state.m_61143_(ChestBlock.f_51478_).m_122435_();
        pose.m_252880_(0.5f, 0.5f, 0.5f);
        pose.m_252781_(Axis.f_252436_.m_252977_(-yaw));
        pose.m_252880_(-0.5f, -0.5f, -0.5f);
        Material material;
        // Blocks.f_50325_ states use one pair of sheet materials and every other chest block uses
        // the other pair; the chest type picks the left or right member.
        if (state.m_60713_(Blocks.f_50325_)) {
            material = type == ChestType.LEFT ? Sheets.f_110746_
                    : Sheets.f_110747_;
        } else {
            material = type == ChestType.LEFT ? Sheets.f_110752_
                    : Sheets.f_110753_;
        }
        VertexConsumer buffer = material.m_119194_(graphics.m_280091_(), RenderType::m_110452_);
        ModelPart lid = type == ChestType.LEFT ? doubleLeftLid : doubleRightLid;
        ModelPart lock = type == ChestType.LEFT ? doubleLeftLock : doubleRightLock;
        ModelPart bottom = type == ChestType.LEFT ? doubleLeftBottom : doubleRightBottom;
        // The same cached lid and lock parts serve every half drawn, so their f_104203_ is reset
        // to 0 each time instead of relying on an earlier value.
        lid.f_104203_ = 0f;
        lock.f_104203_ = 0f;
        lid.m_104301_(pose, buffer, 15728880, OverlayTexture.f_118083_);
        lock.m_104301_(pose, buffer, 15728880, OverlayTexture.f_118083_);
        bottom.m_104301_(pose, buffer, 15728880, OverlayTexture.f_118083_);
        pose.m_85849_();
    }

    /**
     * Loads both chest layers in one go; checking only the two lid fields is enough because all
     * six parts are assigned together.
     */
    private void ensureDoubleChestModels() {
        if (doubleLeftLid != null && doubleRightLid != null) return;
        ModelPart left = f_96541_.m_167973_().m_171103_(ModelLayers.f_171133_);
        doubleLeftLid = left.m_171324_("lid");
        doubleLeftLock = left.m_171324_("lock");
        doubleLeftBottom = left.m_171324_("bottom");
        ModelPart right = f_96541_.m_167973_().m_171103_(ModelLayers.f_171134_);
        doubleRightLid = right.m_171324_("lid");
        doubleRightLock = right.m_171324_("lock");
        doubleRightBottom = right.m_171324_("bottom");
    }

    /**
     * Draws a flying weapon that floats above its cell, bobbing and spinning. Time comes from the
     * level's game time plus partialTick. With no level it comes from the clock in milliseconds
     * modulo 20000, divided by 50, which gives a 0 to 400 value rising 20 per second.
     */
    private void renderFlyingWeapon(GuiGraphics graphics, PoseStack pose, ItemStack stack,
                                    int x, int y, int z, float partialTick, int seed) {
        float time = f_96541_.f_91073_ == null ? (Util.m_137550_() % 20000L) / 50f
                : f_96541_.f_91073_.m_46467_() + partialTick;
        // bob ranges from 0.02 to 0.18 blocks; adding seed, which is the cell id, gives each cell
        // its own phase.
        float bob = 0.10f + Mth.m_14031_(time * 0.18f + seed) * 0.08f;
        pose.m_85836_();
        pose.m_252880_(x + 0.5f, y + 0.72f + bob, z + 0.5f);
        // Spins 2.4 degrees per time unit, offset by seed times 31 degrees, then tilts by -18
        // degrees and scales up by 1.18.
        pose.m_252781_(Axis.f_252436_.m_252977_(time * 2.4f + seed * 31f));
        pose.m_252781_(Axis.f_252403_.m_252977_(-18f));
        pose.m_85841_(1.18f, 1.18f, 1.18f);
        f_96541_.m_91291_().m_269128_(stack, ItemDisplayContext.FIXED, 15728880,
                OverlayTexture.f_118083_, pose, graphics.m_280091_(), f_96541_.f_91073_, seed);
        pose.m_85849_();
    }

    /**
     * Uses the same timing as renderFlyingWeapon with a gentler motion: a 0.035 bob around 0.55
     * above the cell's base and 0.8 degrees of spin per time unit, with no tilt or scaling.
     */
    private void renderGeoArtifact(GuiGraphics graphics, PoseStack pose, ItemStack stack,
                                   int x, int y, int z, float partialTick, int seed) {
        float time = f_96541_.f_91073_ == null ? (Util.m_137550_() % 20000L) / 50f
                : f_96541_.f_91073_.m_46467_() + partialTick;
        float bob = Mth.m_14031_(time * 0.12f + seed) * 0.035f;
        pose.m_85836_();
        pose.m_252880_(x + 0.5f, y + 0.55f + bob, z + 0.5f);
        pose.m_252781_(Axis.f_252436_.m_252977_(time * 0.8f + seed * 31f));
        f_96541_.m_91291_().m_269128_(stack, ItemDisplayContext.FIXED, 15728880,
                OverlayTexture.f_118083_, pose, graphics.m_280091_(), f_96541_.f_91073_, seed);
        pose.m_85849_();
    }

    /**
     * Draws a coloured quad projected from a plane 0.015 above the hovered surface. When the hand
     * is empty and the cell is occupied, it also draws an edge box around that cell.
     */
    private void renderCellHighlight(GuiGraphics graphics, HoverTarget target) {
        float surfaceY = target.surfaceY() + 0.015f;
        float[] p00 = projectedPoint(target.column(), surfaceY, target.row());
        float[] p10 = projectedPoint(target.column() + 1f, surfaceY, target.row());
        float[] p11 = projectedPoint(target.column() + 1f, surfaceY, target.row() + 1f);
        float[] p01 = projectedPoint(target.column(), surfaceY, target.row() + 1f);
        ItemStack carried = f_97732_.m_142621_();
        // Carrying a stack gives green only when there is a placement cell and
        // QiPouchStorage.isFloorItem accepts the stack, and red otherwise. An empty hand gives
        // yellow on an occupied cell and a fainter green on an empty floor cell.
        int color;
        if (!carried.m_41619_()) {
            color = target.placementCell() >= 0 && QiPouchStorage.isFloorItem(carried)
                    ? 0x8849e789 : 0x88e05252;
        } else if (target.occupiedCell() >= 0) {
            color = 0x88f0ce67;
        } else {
            color = 0x5549a970;
        }
        // The projected points are already screen coordinates, so the quad uses the GUI's current
        // matrix rather than the scene's rotated pose.
        Matrix4f pose = graphics.m_280168_().m_85850_().m_252922_();
        VertexConsumer buffer = graphics.m_280091_()
                .m_6299_(RenderType.m_234338_(WHITE_TEXTURE));
        highlightVertex(buffer, pose, p00, color, 0f, 0f);
        highlightVertex(buffer, pose, p10, color, 1f, 0f);
        highlightVertex(buffer, pose, p11, color, 1f, 1f);
        highlightVertex(buffer, pose, p01, color, 0f, 1f);
        if (target.occupiedCell() >= 0 && carried.m_41619_()) {
            renderOccupiedSelectionBox(buffer, pose, target, 0xddf6d77a);
        }
        graphics.m_280262_();
    }

    /**
     * Draws the 12 edges of the occupied cell's box, inset by 0.01 on every side; the height comes
     * from the cell's layer, not from surfaceY.
     */
    private void renderOccupiedSelectionBox(VertexConsumer buffer, Matrix4f pose,
                                            HoverTarget target, int color) {
        float y0 = QiPouchMenu.layerOf(target.occupiedCell()) + 0.01f;
        float y1 = y0 + 0.98f;
        float x0 = target.column() + 0.01f;
        float x1 = target.column() + 0.99f;
        float z0 = target.row() + 0.01f;
        float z1 = target.row() + 0.99f;
        float[][] points = {
                projectedPoint(x0, y0, z0), projectedPoint(x1, y0, z0),
                projectedPoint(x1, y0, z1), projectedPoint(x0, y0, z1),
                projectedPoint(x0, y1, z0), projectedPoint(x1, y1, z0),
                projectedPoint(x1, y1, z1), projectedPoint(x0, y1, z1)
        };
        // Each pass draws one bottom edge, one top edge and one vertical edge; (i + 1) & 3 wraps
        // corner 3 back to corner 0, which closes both rings.
        for (int i = 0; i < 4; i++) {
            int next = (i + 1) & 3;
            gridLine(buffer, pose, points[i], points[next], color);
            gridLine(buffer, pose, points[i + 4], points[next + 4], color);
            gridLine(buffer, pose, points[i], points[i + 4], color);
        }
    }

    /**
     * Overlays the volume's wireframe in screen space: floor grid lines at height 0.005, then the
     * four vertical edges and the top rim at height 5.
     */
    private void renderVolumeGuide(GuiGraphics graphics) {
        graphics.m_280588_(f_97735_ + SCENE_LEFT + 1, f_97736_ + SCENE_TOP + 1,
                f_97735_ + SCENE_RIGHT - 1, f_97736_ + SCENE_BOTTOM - 1);
        Matrix4f pose = graphics.m_280168_().m_85850_().m_252922_();
        VertexConsumer buffer = graphics.m_280091_()
                .m_6299_(RenderType.m_234338_(WHITE_TEXTURE));
        int side = f_97732_.side();
        // side + 1 lines in each direction cover every cell boundary; the first and last of them
        // also form the bottom rim, so bottom is used only as the start of the vertical edges.
        for (int i = 0; i <= side; i++) {
            gridLine(buffer, pose, projectedPoint(i, 0.005f, 0), projectedPoint(i, 0.005f, side), 0x3859b77c);
            gridLine(buffer, pose, projectedPoint(0, 0.005f, i), projectedPoint(side, 0.005f, i), 0x3859b77c);
        }

        float height = 5f;
        float[][] bottom = {
                projectedPoint(0, 0, 0), projectedPoint(side, 0, 0),
                projectedPoint(side, 0, side), projectedPoint(0, 0, side)
        };
        float[][] top = {
                projectedPoint(0, height, 0), projectedPoint(side, height, 0),
                projectedPoint(side, height, side), projectedPoint(0, height, side)
        };
        for (int i = 0; i < 4; i++) {
            gridLine(buffer, pose, bottom[i], top[i], 0x4e77d9a2);
            gridLine(buffer, pose, top[i], top[(i + 1) & 3], 0x4e77d9a2);
        }
        graphics.m_280262_();
        graphics.m_280618_();
    }

    /**
     * Draws a line as a screen-space quad: both endpoints are pushed 0.34 pixels either way along
     * the perpendicular, which gives a 0.68-pixel strip at depth 405.
     */
    private static void gridLine(VertexConsumer buffer, Matrix4f pose, float[] a, float[] b, int color) {
        float dx = b[0] - a[0];
        float dy = b[1] - a[1];
        // The 0.001 floor keeps equal endpoints from dividing by zero; such a line turns into a
        // degenerate quad with no area.
        float length = Math.max(0.001f, Mth.m_14116_(dx * dx + dy * dy));
        float px = -dy / length * 0.34f;
        float py = dx / length * 0.34f;
        VertexCompat.normal(VertexCompat.vertex(buffer, pose, a[0] + px, a[1] + py, 405f).m_193479_(color)
                        .m_7421_(0f, 0f).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880),
                0f, 0f, 1f).m_5752_();
        VertexCompat.normal(VertexCompat.vertex(buffer, pose, b[0] + px, b[1] + py, 405f).m_193479_(color)
                        .m_7421_(1f, 0f).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880),
                0f, 0f, 1f).m_5752_();
        VertexCompat.normal(VertexCompat.vertex(buffer, pose, b[0] - px, b[1] - py, 405f).m_193479_(color)
                        .m_7421_(1f, 1f).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880),
                0f, 0f, 1f).m_5752_();
        VertexCompat.normal(VertexCompat.vertex(buffer, pose, a[0] - px, a[1] - py, 405f).m_193479_(color)
                        .m_7421_(0f, 1f).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880),
                0f, 0f, 1f).m_5752_();
    }

    /**
     * Emits one corner of a highlight quad at depth 410, apart from the grid lines at 405.
     */
    private static void highlightVertex(VertexConsumer buffer, Matrix4f pose, float[] point, int color,
                                        float u, float v) {
        VertexCompat.normal(VertexCompat.vertex(buffer, pose, point[0], point[1], 410f).m_193479_(color)
                        .m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880),
                0f, 0f, 1f).m_5752_();
    }
    /**
     * Delegates to the menu's isFloorSlot for the given slot.
     */
    public boolean cultivationSkipSlot(Slot slot) {
        return f_97732_.isFloorSlot(slot);
    }

    /**
     * Runs every tick: it refreshes the controls, drops any waiting click while the chest tab is
     * shown, and otherwise releases a single click once it has expired.
     */
    @Override
    protected void m_181908_() {
        super.m_181908_();
        updateControls();
        if (f_97732_.isChestTab()) {
            pendingCell = -1;
            return;
        }
        // A single click is only sent once the double-click window has passed.
        if (pendingCell >= 0 && Util.m_137550_() - pendingClickTime >= DOUBLE_CLICK_WINDOW_MS) {
            // A single click is sent as the bare cell id, unlike the offset ids used for double
            // clicks, right clicks and placement.
            sendCellButton(pendingCell);
            pendingCell = -1;
        }
    }

    /**
     * On the build tab, a left or right press inside the scene only starts tracking; the drag and
     * release handlers decide whether it becomes a rotation, a pan or a click. Any other press
     * cancels a waiting click and goes to the superclass.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!f_97732_.isChestTab() && (button == 0 || button == 1) && insideScene(mouseX, mouseY)) {
            dragButton = button;
            pressX = lastDragX = mouseX;
            pressY = lastDragY = mouseY;
            dragged = false;
            return true;
        }
        pendingCell = -1;
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Left drag rotates and right drag pans, both only after the mouse is more than 2 pixels from
     * the press point, so small jitter still counts as a click. Any real drag cancels a waiting
     * click.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (!f_97732_.isChestTab() && button == dragButton && dragButton >= 0) {
            double deltaX = mouseX - lastDragX;
            double deltaY = mouseY - lastDragY;
            if (Math.hypot(mouseX - pressX, mouseY - pressY) > 2.0) dragged = true;
            if (dragged && button == 0) {
                // Yaw turns 0.65 degrees per pixel of horizontal movement and pitch 0.45 per pixel
                // of vertical movement, with 28 and 82 given as the pitch limits.
                cameraYaw = Mth.m_14177_(cameraYaw + (float) deltaX * 0.65f);
                cameraPitch = Mth.m_14036_(cameraPitch + (float) deltaY * 0.45f, 28f, 82f);
                pendingCell = -1;
            } else if (dragged && button == 1) {
                // Panning moves the scene origin one pixel for each pixel of mouse movement.
                cameraPanX += (float) deltaX;
                cameraPanY += (float) deltaY;
                pendingCell = -1;
            }
            lastDragX = mouseX;
            lastDragY = mouseY;
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Releasing the tracked button ends the gesture, and it counts as a click only if no drag
     * happened. Releasing an untracked button over the scene while a stack is carried also places
     * it, for example after a press that began outside the scene.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (!f_97732_.isChestTab() && button == dragButton && dragButton >= 0) {
            boolean rotated = dragged;
            dragButton = -1;
            dragged = false;
            if (!rotated) handleSceneClick(mouseX, mouseY, button);
            return true;
        }
        if (!f_97732_.isChestTab() && (button == 0 || button == 1) && insideScene(mouseX, mouseY) && !f_97732_.m_142621_().m_41619_()) {
            handleSceneClick(mouseX, mouseY, button);
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * Turns a scene click into an action. A carried stack can only be placed. With an empty hand,
     * a right click on an occupied cell sends 30000 + cell, and left clicks go through
     * double-click detection.
     */
    private void handleSceneClick(double mouseX, double mouseY, int button) {
        HoverTarget hover = hoverTarget(mouseX, mouseY);
        if (hover == null) return;
        if (!f_97732_.m_142621_().m_41619_()) {
            if (hover.placementCell() >= 0) placeCarriedInCell(hover.placementCell());
            pendingCell = -1;
            return;
        }
        int cell = hover.occupiedCell();
        if (cell < 0 || !f_97732_.m_38853_(cell).m_6657_()) {
            pendingCell = -1;
            return;
        }
        if (button == 1) {
            sendCellButton(30000 + cell);
            pendingCell = -1;
            return;
        }
        if (button != 0) {
            pendingCell = -1;
            return;
        }
        // A second left click on the same cell within 250 ms sends 5000 + cell and clears the
        // pending click. Otherwise this click becomes the pending one, replacing any earlier cell.
        // For cell 12, clicks at 0 and 180 ms send 5012.
        long now = Util.m_137550_();
        if (pendingCell == cell && now - pendingClickTime < DOUBLE_CLICK_WINDOW_MS) {
            sendCellButton(5000 + cell);
            pendingCell = -1;
        } else {
            pendingCell = cell;
            pendingClickTime = now;
        }
    }

    /**
     * Inside the scene on the chest tab, scrolling up sends 40002 and scrolling down sends 40003.
     * On the build tab each step multiplies the zoom by 1.12 or 0.89, with 0.45 and 3.2 as limits;
     * from 1, two steps up give about 1.254.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollY) {
        if (f_97732_.isChestTab() && insideScene(mouseX, mouseY) && scrollY != 0) {
            sendCellButton(scrollY > 0 ? 40002 : 40003);
            return true;
        }
        if (insideScene(mouseX, mouseY) && scrollY != 0) {
            cameraZoom = Mth.m_14036_(cameraZoom * (scrollY > 0 ? 1.12f : 0.89f), 0.45f, 3.2f);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, scrollY);
    }

    /**
     * Sends a placement only when f_91072_ and f_91074_ are set, the menu reports the cell as
     * active and the cell's slot is empty; the id packs facing and cell as 10000 + direction *
     * 4500 + cell.
     */
    private void placeCarriedInCell(int cell) {
        if (f_96541_.f_91072_ != null && f_96541_.f_91074_ != null
                && f_97732_.isActiveCell(cell) && f_97732_.m_38853_(cell).m_7993_().m_41619_()) {
            // The placement facing follows the camera yaw, in quarter turns.
            int direction = Math.floorMod(Mth.m_14143_((cameraYaw + 180f) / 90f + 0.5f), 4);
            // At the default yaw of 45, (225 / 90) + 0.5 = 3.0 floors to direction 3, which gives
            // 23500 + cell; at yaw -90 the value is 1.5, which gives direction 1 and 14500 + cell.
            sendCellButton(10000 + direction * 4500 + cell);
        }
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // While the search box has focus, keys go to it rather than to the container shortcuts.
        if (chestSearchBox != null && chestSearchBox.f_93624_ && chestSearchBox.m_93696_()
                && keyCode != GLFW.GLFW_KEY_ESCAPE) {
            // The key is consumed whatever the box returns, and Escape is always left to the
            // superclass.
            chestSearchBox.m_7933_(keyCode, scanCode, modifiers);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Clears the waiting click and the tracked drag before handing over to the superclass, so no
     * stale click state is kept.
     */
    @Override
    public void m_7379_() {
        pendingCell = -1;
        dragButton = -1;
        super.m_7379_();
    }

    /**
     * Finds the cell under the mouse on the build tab, or returns null. An empty floor cell hit on
     * the plane y = 0 is the first candidate. With an empty hand it competes with the nearest
     * occupied box from occupiedSurfaceHit, and the larger depth wins because depth grows toward
     * the viewer. With a carried stack, the top faces of occupied cells on the planes y = 1 to 5
     * are tested instead, and the nearest valid face wins.
     */
    @Nullable
    private HoverTarget hoverTarget(double mouseX, double mouseY) {
        if (f_97732_.isChestTab() || !insideScene(mouseX, mouseY)) return null;
        @Nullable SurfaceHit best = null;

        GridPoint floor = pointOnPlane(mouseX, mouseY, 0f);
        if (floor != null) {
            int floorCell = QiPouchMenu.volumeCell(0, floor.row(), floor.column());
            if (!f_97732_.m_38853_(floorCell).m_6657_()) {
                best = new SurfaceHit(-1, floorCell,
                        floor.column(), floor.row(), 0f, floor.depth());
            }
        }

        if (f_97732_.m_142621_().m_41619_()) {
            SurfaceHit occupied = occupiedSurfaceHit(mouseX, mouseY);
            if (occupied != null
                    && (best == null || occupied.depth() > best.depth())) {
                best = occupied;
            }
            return best == null ? null
                    : new HoverTarget(best.occupiedCell(), best.placementCell(),
                    best.column(), best.row(), best.surfaceY());
        }

        for (int layer = 0; layer < 5; layer++) {
            float surfaceY = layer + 1f;
            GridPoint point = pointOnPlane(mouseX, mouseY, surfaceY);
            if (point == null) continue;
            int cell = QiPouchMenu.volumeCell(layer, point.row(), point.column());
            if (!f_97732_.m_38853_(cell).m_6657_()) continue;
            int placement = -1;
            // A face qualifies only if the cell above is empty, and that cell becomes the
            // placement cell. The top layer has nothing above, so its face is hovered with
            // placement -1 and the highlight shows red.
            if (layer + 1 < 5) {
                int above = QiPouchMenu.volumeCell(layer + 1, point.row(), point.column());
                if (!f_97732_.m_38853_(above).m_7993_().m_41619_()) continue;
                placement = above;
            }
            SurfaceHit candidate = new SurfaceHit(cell, placement, point.column(), point.row(),
                    surfaceY, point.depth());
            if (best == null || candidate.depth() > best.depth()) best = candidate;
        }
        return best == null ? null : new HoverTarget(best.occupiedCell(), best.placementCell(),
                best.column(), best.row(), best.surfaceY());
    }

    /**
     * Tests the mouse ray against the unit box of every occupied cell, so a cell can be picked by
     * a side face as well as its top, and returns the hit with the largest depth.
     */
    @Nullable
    private SurfaceHit occupiedSurfaceHit(double mouseX, double mouseY) {
        float scale = worldScale();
        float yaw = cameraYaw * 0.017453292f;
        float pitch = cameraPitch * 0.017453292f;
        float cosY = Mth.m_14089_(yaw);
        float sinY = Mth.m_14031_(yaw);
        float cosP = Mth.m_14089_(pitch);
        float sinP = Mth.m_14031_(pitch);
        // sx and sy are the mouse's offsets from the scene origin, in block units.
        float sx = ((float) mouseX - sceneOriginX()) / scale;
        float sy = ((float) mouseY - sceneOriginY()) / scale;

        // Casts a ray from the mouse position into the grid and keeps the nearest occupied box.
        float rotatedZ = sinP * sy;
        // The origin is the point at height -cosP * sy whose projection lands exactly on the
        // mouse, moved to grid coordinates by side * 0.5; projecting it back gives sx and sy again
        // because sinP² + cosP² = 1.
        float originX = cosY * sx - sinY * rotatedZ + f_97732_.side() * 0.5f;
        float originY = -cosP * sy;
        float originZ = sinY * sx + cosY * rotatedZ + f_97732_.side() * 0.5f;

        // Moving along this direction leaves the screen position unchanged and raises depth by
        // exactly 1 per unit, so the returned t uses the same scale as pointOnPlane's depth and
        // hoverTarget can compare the two.
        float directionX = -sinY * cosP;
        float directionY = sinP;
        float directionZ = cosY * cosP;
        @Nullable SurfaceHit best = null;
        int side = f_97732_.side();
        for (int layer = 0; layer < 5; layer++) {
            for (int row = 0; row < side; row++) {
                for (int column = 0; column < side; column++) {
                    int cell = QiPouchMenu.volumeCell(layer, row, column);
                    if (!f_97732_.m_38853_(cell).m_6657_()) continue;
                    float front = rayBoxFrontDepth(originX, originY, originZ,
                            directionX, directionY, directionZ,
                            column, layer, row, column + 1f, layer + 1f, row + 1f);
                    if (!Float.isFinite(front)) continue;
                    SurfaceHit candidate = new SurfaceHit(cell, -1, column, row, layer + 1f, front);
                    if (best == null || front > best.depth()) best = candidate;
                }
            }
        }
        return best;
    }

    /**
     * Slab test: each axis narrows the span [tMin, tMax] in which the ray is inside the box. A ray
     * parallel to an axis, within 0.000001, must already lie between that axis's bounds. An empty
     * span at any step returns NaN, which the caller skips through Float.isFinite.
     */
    private static float rayBoxFrontDepth(float originX, float originY, float originZ,
                                          float directionX, float directionY, float directionZ,
                                          float minX, float minY, float minZ,
                                          float maxX, float maxY, float maxZ) {
        // Example: for the box 0 to 1 on every axis and a ray from (0.5, -2, 0.5) going straight
        // up, X and Z are parallel and inside, and Y gives t from 2 to 3, so 3 is returned.
        double tMin = Double.NEGATIVE_INFINITY;
        double tMax = Double.POSITIVE_INFINITY;
        if (Math.abs(directionX) < 0.000001f) {
            if (originX < minX || originX > maxX) return Float.NaN;
        } else {
            double t1 = (minX - originX) / directionX;
            double t2 = (maxX - originX) / directionX;
            if (t1 > t2) { double swap = t1; t1 = t2; t2 = swap; }
            tMin = Math.max(tMin, t1);
            tMax = Math.min(tMax, t2);
            if (tMin > tMax) return Float.NaN;
        }
        if (Math.abs(directionY) < 0.000001f) {
            if (originY < minY || originY > maxY) return Float.NaN;
        } else {
            double t1 = (minY - originY) / directionY;
            double t2 = (maxY - originY) / directionY;
            if (t1 > t2) { double swap = t1; t1 = t2; t2 = swap; }
            tMin = Math.max(tMin, t1);
            tMax = Math.min(tMax, t2);
            if (tMin > tMax) return Float.NaN;
        }
        if (Math.abs(directionZ) < 0.000001f) {
            if (originZ < minZ || originZ > maxZ) return Float.NaN;
        } else {
            double t1 = (minZ - originZ) / directionZ;
            double t2 = (maxZ - originZ) / directionZ;
            if (t1 > t2) { double swap = t1; t1 = t2; t2 = swap; }
            tMin = Math.max(tMin, t1);
            tMax = Math.min(tMax, t2);
            if (tMin > tMax) return Float.NaN;
        }
        // Far end of the ray's span inside the box; NaN when the ray misses it.
        return (float) tMax;
    }

    /**
     * Inverts projectedPoint for a horizontal plane at height y: it solves screen Y for the
     * rotated depth coordinate, undoes the yaw rotation, and returns the containing cell, or null
     * when the point falls outside the grid.
     */
    @Nullable
    private GridPoint pointOnPlane(double mouseX, double mouseY, float y) {
        float scale = worldScale();
        float yaw = cameraYaw * 0.017453292f;
        float pitch = cameraPitch * 0.017453292f;
        float cosY = Mth.m_14089_(yaw);
        float sinY = Mth.m_14031_(yaw);
        float cosP = Mth.m_14089_(pitch);
        // sinP is kept at 0.01 or more so the division below never divides by zero.
        float sinP = Math.max(0.01f, Mth.m_14031_(pitch));
        float sx = ((float) mouseX - sceneOriginX()) / scale;
        float sy = ((float) mouseY - sceneOriginY()) / scale;
        float z = (sy + cosP * y) / sinP;
        float x = cosY * sx - sinY * z;
        float worldZ = sinY * sx + cosY * z;

        int column = Mth.m_14143_(x + f_97732_.side() * 0.5f);
        int row = Mth.m_14143_(worldZ + f_97732_.side() * 0.5f);
        if (column < 0 || column >= f_97732_.side() || row < 0 || row >= f_97732_.side()) return null;
        // Depth grows toward the viewer, so of two hits on the same mouse ray the larger depth is
        // the nearer one.
        float depth = sinP * y + cosP * z;
        return new GridPoint(column, row, depth);
    }

    /**
     * Maps a grid position to screen pixels: it centres the grid, rotates by yaw about the
     * vertical, then tilts by pitch so screen Y mixes the rotated depth times sinP with the height
     * times -cosP. At yaw 0 and pitch 90 this would be a top view, with x on screen X and z on
     * screen Y.
     */
    private float[] projectedPoint(float x, float y, float z) {
        float dx = x - f_97732_.side() * 0.5f;
        float dz = z - f_97732_.side() * 0.5f;
        float yaw = cameraYaw * 0.017453292f;
        float pitch = cameraPitch * 0.017453292f;
        float cosY = Mth.m_14089_(yaw);
        float sinY = Mth.m_14031_(yaw);
        float sinP = Mth.m_14031_(pitch);
        float cosP = Mth.m_14089_(pitch);
        float rx = cosY * dx + sinY * dz;
        float rz = -sinY * dx + cosY * dz;
        float scale = worldScale();
        return new float[] {
                sceneOriginX() + scale * rx,
                sceneOriginY() + scale * (sinP * rz - cosP * y)
        };
    }

    /**
     * Picks pixels per block so the rotated footprint fits 326 pixels across and the footprint
     * plus five layers fits 224 pixels down, with 3.2 and 42 as limits, then applies cameraZoom.
     * With side 9, yaw 45 and pitch 58: horizontal is 1.414 and limitX 25.6; the vertical span is
     * 10.79 + 2.65 = 13.44, so limitY is 16.7, and the scale is 16.7.
     */
    private float worldScale() {
        float yaw = cameraYaw * 0.017453292f;
        float pitch = cameraPitch * 0.017453292f;
        float horizontal = Math.abs(Mth.m_14089_(yaw)) + Math.abs(Mth.m_14031_(yaw));
        float limitX = 326f / Math.max(1f, f_97732_.side() * horizontal);
        float verticalSpan = f_97732_.side() * horizontal * Math.abs(Mth.m_14031_(pitch))
                + 5f * Math.abs(Mth.m_14089_(pitch));
        float limitY = 224f / Math.max(1f, verticalSpan);
        return Mth.m_14036_(Math.min(limitX, limitY), 3.2f, 42f) * cameraZoom;
    }

    /**
     * Horizontal origin is the scene centre plus the pan offset.
     */
    private float sceneOriginX() {
        return f_97735_ + SCENE_CENTER_X + cameraPanX;
    }

    /**
     * Moves the origin down by half the screen height of the five layers, worldScale * cosP * 5 /
     * 2, so the whole volume is centred vertically rather than just its floor.
     */
    private float sceneOriginY() {
        float pitch = cameraPitch * 0.017453292f;
        return f_97736_ + SCENE_CENTER_Y + cameraPanY + worldScale() * Mth.m_14089_(pitch) * 5f * 0.5f;
    }

    /**
     * Scene hit test with inclusive left and top edges and exclusive right and bottom edges.
     */
    private boolean insideScene(double mouseX, double mouseY) {
        return mouseX >= f_97735_ + SCENE_LEFT && mouseX < f_97735_ + SCENE_RIGHT
                && mouseY >= f_97736_ + SCENE_TOP && mouseY < f_97736_ + SCENE_BOTTOM;
    }

    /**
     * Forwards a button id with the menu's f_38840_ through f_91072_; when that field is null, the
     * id is dropped.
     */
    private void sendCellButton(int buttonId) {
        if (f_96541_.f_91072_ != null) {
            f_96541_.f_91072_.m_105208_(f_97732_.f_38840_, buttonId);
        }
    }

    /**
     * Renders through the superclass first, then the optional guidance outline, then one tooltip.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (!f_97732_.isChestTab() && (DaoGuidanceClient.isCurrentAction("pouch_place")
                || DaoGuidanceClient.isCurrentAction("pouch_remove"))) {
            // pulse swings 145 ± 65, that is 80 to 210, with a period of about 1.13 seconds; the
            // 0x46 to 0xe6 bounds are wider than that range, so they leave it unchanged.
            int pulse = 0x91 + (int) (Math.sin(System.currentTimeMillis() / 180.0) * 0x41);
            int alpha = Math.max(0x46, Math.min(0xe6, pulse));
            graphics.m_280637_(f_97735_ + SCENE_LEFT - 3, f_97736_ + SCENE_TOP - 3,
                    SCENE_RIGHT - SCENE_LEFT + 6,
                    SCENE_BOTTOM - SCENE_TOP + 6,
                    alpha << 24 | 0x00f0c66b);
        }
        // With an empty hand over an occupied cell, the cell's stack is drawn at the mouse;
        // otherwise the default m_280072_ call runs, so the two never draw together.
        HoverTarget hover = hoverTarget(mouseX, mouseY);
        if (hover != null && hover.occupiedCell() >= 0 && f_97732_.m_142621_().m_41619_()) {
            graphics.m_280153_(f_96547_, f_97732_.m_38853_(hover.occupiedCell()).m_7993_(), mouseX, mouseY);
        } else {
            m_280072_(graphics, mouseX, mouseY);
        }
    }

    /**
     * Cell hit on a horizontal plane plus its depth, where larger means nearer the viewer.
     */
    private record GridPoint(int column, int row, float depth) {
    }

    /**
     * Picking result: occupiedCell is -1 for an empty floor hit and placementCell is -1 when
     * nothing can be placed; surfaceY is the top of the hit cell, or 0 for floor hits.
     */
    private record SurfaceHit(int occupiedCell, int placementCell,
                              int column, int row, float surfaceY, float depth) {
    }

    /**
     * SurfaceHit without the depth; used to draw the highlight and to choose the click action.
     */
    private record HoverTarget(int occupiedCell, int placementCell,
                               int column, int row, float surfaceY) {
    }
}
