/*
 * Builds and draws one sub-page of an NPC dialog, chosen by the Page given at construction, on top
 * of AbstractNpcScreen. buildContent lays out the page's buttons from the NpcClientData snapshot,
 * and most of them send a named action string, sometimes with an index, through sendAction.
 * renderContent and renderForeground then draw text, item stacks and guidance outlines at the same
 * x/y offsets the buttons use. Selection and scroll positions are kept in fields that outlive a
 * rebuild and are clamped each time buildContent runs, so the arrow buttons and the mouse-wheel
 * handler only change a field and then call m_6575_. Both the Back button and m_7379_ open
 * NpcInteractionScreen with data.withoutStatus().
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.attachment.BodyTypes;
import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.attachment.SpiritRoots;
import com.example.immortal_cultivation_mod.client.ClientData;
import com.example.immortal_cultivation_mod.client.DaoGuidanceClient;
import com.example.immortal_cultivation_mod.client.NpcClientData;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class NpcOptionScreen extends AbstractNpcScreen {
    private static final int INVENTORY_COLUMNS = 5;
    private static final int INVENTORY_VISIBLE_ROWS = 3;
    /**
     * Fifteen slots are visible at once, five columns by three rows.
     */
    private static final int INVENTORY_VISIBLE_SLOTS = INVENTORY_COLUMNS * INVENTORY_VISIBLE_ROWS;
    private static final int INVENTORY_SLOT_SIZE = 30;
    /**
     * Slot pitch is 34 pixels (30 + 4), so the grid is 5 * 30 + 4 * 4 = 166 pixels wide.
     */
    private static final int INVENTORY_SLOT_GAP = 4;

    /**
     * The key is used for the screen title and for the section title key "npc.action." + key, so
     * it must match the translation entries.
     */
    public enum Page {
        TALK("talk"), INTERACT("interact"), TRADE("trade"), QUEST("quest"),
        TEACH("teach"), INVENTORY("inventory"), ABOUT("about");
        private final String key;
        Page(String key) { this.key = key; }
    }

    private final Page page;
    /**
     * Index into data.spells(). It is clamped in buildTeachingButtons before use, so a stale value
     * left after the list shrinks is pulled back into range.
     */
    private int npcSpellIndex;
    private int playerSpellIndex;
    private int playerMethodIndex;
    /**
     * Index of the first trade offer shown. At most four offers are shown, so this stays in
     * 0..size-4.
     */
    private int tradeScroll;
    /**
     * Index of the first visible inventory slot. It starts at 0, moves in steps of
     * INVENTORY_COLUMNS and is clamped to maxInventoryScroll(), which is itself a multiple of
     * five, so it always begins a row.
     */
    private int inventoryScroll;
    /**
     * Buttons that renderForeground outlines when the page's guided action is current. It is
     * refilled on every buildContent call.
     */
    private final List<NpcButton> guidanceButtons = new ArrayList<>();

    public NpcOptionScreen(NpcClientData data, Page page) {
        super(data, Component.m_237115_("screen.immortal_cultivation_mod.npc.action." + page.key));
        this.page = page;
    }

    @Override
    protected void buildContent() {
        // buildContent can run many times on one instance, so without clearing, buttons from
        // earlier layouts would stay in the list and be outlined.
        guidanceButtons.clear();
        addNpcButton(panelX() + panelWidth() - 78, panelY() + 8, 48, 17,
                Component.m_237115_("screen.immortal_cultivation_mod.npc.back"),
                () -> f_96541_.m_91152_(new NpcInteractionScreen(data.withoutStatus())));
        int x = contentX();
        // The 31-pixel offset below the section title is repeated in renderContent and
        // renderForeground. All three must change together or text and items stop lining up with
        // the buttons.
        int y = contentY() + 31;
        int w = contentWidth();
        switch (page) {
            case TALK -> {
                // Hatred of 50 or more sets f_93623_ to false on all three talk buttons.
                boolean canTalk = data.hatred() < 50;
                NpcButton greet = addAction(x, y + 22, w, "talk.greet", "TALK_GREET");
                NpcButton realm = addAction(x, y + 55, w, "talk.realm", "TALK_REALM");
                NpcButton world = addAction(x, y + 88, w, "talk.world", "TALK_WORLD");
                greet.f_93623_ = canTalk;
                realm.f_93623_ = canTalk;
                world.f_93623_ = canTalk;
                guidanceButtons.add(greet);
                guidanceButtons.add(realm);
                guidanceButtons.add(world);
            }
            case INTERACT -> {
                int gap = 8;
                // Two columns split the width around an 8-pixel gap. For example, w = 200 gives
                // half = 96, so the columns are 96 + 8 + 96 = 200.
                int half = (w - gap) / 2;
                addCompactAction(x, y + 12, w, "interact.gift", "INTERACT_GIFT");
                addCompactAction(x, y + 35, half, "interact.praise", "INTERACT_PRAISE");
                addCompactAction(x + half + gap, y + 35, half, "interact.joke", "INTERACT_JOKE");
                addCompactAction(x, y + 58, half, "interact.insult", "INTERACT_INSULT");
                addCompactAction(x + half + gap, y + 58, half, "interact.threaten", "INTERACT_THREATEN");
                NpcButton spar = addNpcButton(x, y + 81, half, 21,
                        tr("npc.interact.spar"),
                        () -> {
                            // The action is sent first, and then null is passed to m_91152_, so
                            // this page does not stay open during the spar.
                            sendAction("INTERACT_SPAR");
                            f_96541_.m_91152_(null);
                        });
                guidanceButtons.add(spar);
                NpcButton sect = addCompactAction(x + half + gap, y + 81, half, "interact.invite_sect", "INTERACT_INVITE_SECT");
                NpcButton master = addCompactAction(x, y + 104, half, "interact.master", "INTERACT_MASTER");
                NpcButton disciple = addCompactAction(x + half + gap, y + 104, half, "interact.disciple",
                        "INTERACT_DISCIPLE");
                NpcButton daoCompanion = addCompactAction(x, y + 127, w, "interact.dao_companion",
                        "INTERACT_DAO_COMPANION");
                // Gift, praise, joke, insult, threaten and spar have no gate here. Sect needs
                // trust 50, master and disciple need trust 75, and the companion button needs
                // affection 50.
                sect.f_93623_ = data.trust() >= 50;
                master.f_93623_ = data.trust() >= 75;
                disciple.f_93623_ = data.trust() >= 75;
                daoCompanion.f_93623_ = data.affection() >= 50;
            }
            case TRADE -> {
                // Clamping here also repairs a scroll value left over from a larger list. With 6
                // offers the range is 0..2, and with 4 or fewer it is just 0.
                tradeScroll = Mth.m_14045_(tradeScroll, 0, Math.max(0, data.tradeOffers().size() - 4));
                // With 6 offers and tradeScroll 2, this gives min(4, 4) = 4 rows, showing offers 2
                // to 5.
                int visible = Math.min(4, data.tradeOffers().size() - tradeScroll);
                for (int i = 0; i < visible; i++) {
                    // The offer is captured per row, so the lambda sends that offer's own
                    // offerIndex rather than the row number.
                    NpcClientData.NpcTradeOffer offer = data.tradeOffers().get(tradeScroll + i);
                    // Rows are 40 pixels apart, matching rowY in renderTrade, and the buy button
                    // sits at the right edge of each row.
                    NpcButton buy = addNpcButton(x + w - 66, y + 6 + i * 40, 62, 22, tr("npc.trade.buy"),
                            () -> sendAction("TRADE_EXCHANGE", offer.offerIndex()));
                    buy.f_93623_ = data.hatred() < 50;
                    guidanceButtons.add(buy);
                }
            }
            case QUEST -> {
                // Quest state 0 shows accept and any other value shows complete. The button gets
                // f_93623_ false once the state reaches 2.
                String key = data.questState() == 0 ? "npc.quest.accept" : "npc.quest.complete";
                NpcButton button = addNpcButton(x, y + 139, w, 27, tr(key),
                        () -> sendAction(data.questState() == 0 ? "QUEST_ACCEPT" : "QUEST_COMPLETE"));
                button.f_93623_ = data.questState() < 2;
                // Only the accept button joins the guidance list, matching the "accept_quest"
                // action checked in renderForeground.
                if (data.questState() == 0) guidanceButtons.add(button);
            }
            case TEACH -> buildTeachingButtons(x, y, w);
            case INVENTORY -> buildInventoryButtons(x, y, w);
            default -> {
            }
        }
    }

    private NpcButton addAction(int x, int y, int width, String key, String action) {
        // Full-size action rows are 27 pixels tall, while addCompactAction makes 21-pixel rows for
        // the denser INTERACT grid.
        return addNpcButton(x, y, width, 27, tr("npc." + key), () -> sendAction(action));
    }

    private NpcButton addCompactAction(int x, int y, int width, String key, String action) {
        return addNpcButton(x, y, width, 21, tr("npc." + key), () -> sendAction(action));
    }

    private void buildTeachingButtons(int x, int y, int w) {
        // Indices are clamped before any button reads them, so an empty list gives 0 and a shrunk
        // list gives its last index.
        npcSpellIndex = clampIndex(npcSpellIndex, data.spells());
        playerSpellIndex = clampIndex(playerSpellIndex, data.playerSpells());
        playerMethodIndex = clampIndex(playerMethodIndex, data.playerMethods());

        int arrowWidth = 25;

        // The arrows wrap around through previousIndex and nextIndex, then m_6575_ is called so
        // the layout is rebuilt using the new index.
        NpcButton npcPrev = addNpcButton(x, y + 30, arrowWidth, 21, Component.m_237113_("<"), () -> {
            npcSpellIndex = previousIndex(npcSpellIndex, data.spells());
            m_6575_(f_96541_, f_96543_, f_96544_);
        });
        NpcButton npcNext = addNpcButton(x + w - arrowWidth, y + 30, arrowWidth, 21, Component.m_237113_(">"), () -> {
            npcSpellIndex = nextIndex(npcSpellIndex, data.spells());
            m_6575_(f_96541_, f_96543_, f_96544_);
        });
        // The centre button fills the width between the two 25-pixel arrows with a 5-pixel margin
        // on each side, w - 60 in total. It sends npcSpellIndex as it is at click time.
        NpcButton learnSpell = addNpcButton(x + arrowWidth + 5, y + 30, w - arrowWidth * 2 - 10, 21,
                tr("npc.teach.learn_spell"), () -> sendAction("LEARN_SPELL", npcSpellIndex));
        npcPrev.f_93623_ = !data.spells().isEmpty();
        npcNext.f_93623_ = !data.spells().isEmpty();
        // The trust threshold comes from selectedSpellTrustRequired, which falls back to 100 when
        // the spell has no entry.
        learnSpell.f_93623_ = !data.spells().isEmpty() && data.trust() >= selectedSpellTrustRequired();

        NpcButton learnMethod = addNpcButton(x, y + 63, w, 22, tr("npc.teach.learn_method"),
                () -> sendAction("LEARN_METHOD"));
        // Learning a method needs the NPC to have a non-blank method id and the player's trust to
        // meet methodLearningTrustRequired.
        learnMethod.f_93623_ = data.method() != null && !data.method().isBlank()
                && data.trust() >= data.methodLearningTrustRequired();

        NpcButton playerPrev = addNpcButton(x, y + 112, arrowWidth, 21, Component.m_237113_("<"), () -> {
            playerSpellIndex = previousIndex(playerSpellIndex, data.playerSpells());
            m_6575_(f_96541_, f_96543_, f_96544_);
        });
        NpcButton playerNext = addNpcButton(x + w - arrowWidth, y + 112, arrowWidth, 21, Component.m_237113_(">"), () -> {
            playerSpellIndex = nextIndex(playerSpellIndex, data.playerSpells());
            m_6575_(f_96541_, f_96543_, f_96544_);
        });
        NpcButton teachSpell = addNpcButton(x + arrowWidth + 5, y + 112, w - arrowWidth * 2 - 10, 21,
                tr("npc.teach.teach_spell"), () -> sendAction("TEACH_NPC_SPELL", playerSpellIndex));
        playerPrev.f_93623_ = !data.playerSpells().isEmpty();
        playerNext.f_93623_ = !data.playerSpells().isEmpty();
        // Teaching a spell to the NPC only needs a non-empty player list. No trust check is made
        // here.
        teachSpell.f_93623_ = !data.playerSpells().isEmpty();

        NpcButton methodPrev = addNpcButton(x, y + 142, arrowWidth, 22, Component.m_237113_("<"), () -> {
            playerMethodIndex = previousIndex(playerMethodIndex, data.playerMethods());
            m_6575_(f_96541_, f_96543_, f_96544_);
        });
        NpcButton methodNext = addNpcButton(x + w - arrowWidth, y + 142, arrowWidth, 22, Component.m_237113_(">"), () -> {
            playerMethodIndex = nextIndex(playerMethodIndex, data.playerMethods());
            m_6575_(f_96541_, f_96543_, f_96544_);
        });
        NpcButton teachMethod = addNpcButton(x + arrowWidth + 5, y + 142, w - arrowWidth * 2 - 10, 22,
                tr("npc.teach.teach_method"), () -> sendAction("TEACH_NPC_METHOD", playerMethodIndex));
        boolean hasPlayerMethods = !data.playerMethods().isEmpty();
        methodPrev.f_93623_ = hasPlayerMethods;
        methodNext.f_93623_ = hasPlayerMethods;
        teachMethod.f_93623_ = hasPlayerMethods;
    }

    private void buildInventoryButtons(int x, int y, int w) {
        // Clamping keeps the window valid after the inventory shrinks between rebuilds.
        inventoryScroll = Mth.m_14045_(inventoryScroll, 0, maxInventoryScroll());
        int gridWidth = INVENTORY_COLUMNS * INVENTORY_SLOT_SIZE + (INVENTORY_COLUMNS - 1) * INVENTORY_SLOT_GAP;
        // The grid is centred in the content area. For example, w = 200 gives gridX = x + 17.
        int gridX = x + (w - gridWidth) / 2;
        // With 20 slots and inventoryScroll 5, min(15, 15) gives 15 buttons. With 12 slots and
        // scroll 0, it gives 12.
        int visibleSlots = Math.min(INVENTORY_VISIBLE_SLOTS, data.inventory().size() - inventoryScroll);
        for (int i = 0; i < visibleSlots; i++) {
            // The absolute slot index is captured so the withdraw action names the inventory slot,
            // not the grid cell.
            final int slot = inventoryScroll + i;
            // Column is i % 5 and row is i / 5. For example, i = 7 lands in column 2, row 1, at
            // gridX + 68, y + 54.
            int slotX = gridX + (i % INVENTORY_COLUMNS) * (INVENTORY_SLOT_SIZE + INVENTORY_SLOT_GAP);
            int slotY = y + 20 + (i / INVENTORY_COLUMNS) * (INVENTORY_SLOT_SIZE + INVENTORY_SLOT_GAP);
            NpcButton button = addNpcButton(slotX, slotY, INVENTORY_SLOT_SIZE, INVENTORY_SLOT_SIZE,
                    Component.m_237119_(), () -> sendAction("INVENTORY_WITHDRAW", slot));
            // Withdraw needs inventory rights and an item in the slot.
            button.f_93623_ = data.canManageInventory() && !data.inventory().get(slot).empty();
        }
        NpcButton deposit = addNpcButton(x, y + 145, w, 23, tr("npc.inventory.deposit"),
                () -> sendAction("INVENTORY_DEPOSIT"));
        deposit.f_93623_ = data.canManageInventory();
    }

    @Override
    protected void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        drawSectionTitle(graphics, tr("npc.action." + page.key), contentY());
        int x = contentX();
        int y = contentY() + 31;
        int w = contentWidth();
        switch (page) {
            case TALK -> drawWrapped(graphics, tr("npc.talk.description"), x, y, w, 0xFF69706A, 3);
            case INTERACT -> {
                graphics.m_280614_(f_96547_, tr("npc.interact.social"), x, y + 2, 0xFF69706A, false);
                // The debug line is shown only when both chances are non-negative, so a negative
                // value from the data hides it.
                boolean showDebug = ClientData.debugEyeEnabled()
                        && data.praiseChance() >= 0 && data.jokeChance() >= 0;
                if (showDebug) {
                    drawCenteredNoShadow(graphics, tr("npc.debug_eye.social_chances", data.praiseChance(),
                            data.jokeChance()), x + w / 2, y + 153, 0xFFC6A867);
                }
                // The relation line moves down 10 pixels when the debug line takes its place.
                drawRelationLine(graphics, x, showDebug ? y + 168 : y + 158);
            }
            case TRADE -> renderTrade(graphics, x, y, w);
            case QUEST -> renderQuest(graphics, x, y, w);
            case TEACH -> renderTeaching(graphics, x, y, w);
            case INVENTORY -> renderInventoryText(graphics, x, y, w);
            case ABOUT -> renderAbout(graphics, x, y, w);
        }
    }

    private void renderTrade(GuiGraphics graphics, int x, int y, int w) {
        if (data.tradeOffers().isEmpty()) {
            drawCenteredNoShadow(graphics, tr("npc.trade.empty"), x + w / 2, y + 74, 0xFF69706A);
            return;
        }
        // This uses the same window formula as buildContent and relies on tradeScroll having been
        // clamped there.
        int visible = Math.min(4, data.tradeOffers().size() - tradeScroll);
        for (int i = 0; i < visible; i++) {
            NpcClientData.NpcTradeOffer offer = data.tradeOffers().get(tradeScroll + i);
            int rowY = y + i * 40;
            graphics.m_280509_(x, rowY, x + w, rowY + 34, 0xFFE5DDC6);
            graphics.m_280637_(x, rowY, w, 34, 0xFFB8A985);
            // The price becomes the stack count of the currency item, so the count overlay shows
            // how much is paid.
            ItemStack cost = stack(offer.currencyItemId(), offer.price());
            ItemStack result = stack(offer.resultItemId(), offer.resultCount());
            graphics.m_280480_(cost, x + 6, rowY + 9);
            graphics.m_280370_(f_96547_, cost, x + 6, rowY + 9);
            graphics.m_280614_(f_96547_, Component.m_237113_("->"), x + 27, rowY + 13, 0xFF69706A, false);
            graphics.m_280480_(result, x + 42, rowY + 9);
            graphics.m_280370_(f_96547_, result, x + 42, rowY + 9);
            // The bracketed number is the offer's availableCount.
            String tradeText = result.m_41786_().getString() + "  [" + offer.availableCount() + "]";
            // The text is passed through m_92834_ with a limit of w - 133 before drawing at x +
            // 63, the limit set by the item icons on the left and the buy button on the right.
            graphics.m_280056_(f_96547_, f_96547_.m_92834_(tradeText, w - 133), x + 63, rowY + 13, 0xFF2C312D, false);
        }
        // The scroll hint appears only when there are more offers than the four rows can hold,
        // which is the same condition m_6050_ checks.
        if (data.tradeOffers().size() > 4) {
            drawCenteredNoShadow(graphics, tr("npc.trade.scroll"), x + w / 2, y + 164, 0xFF69706A);
        }
    }

    private void renderQuest(GuiGraphics graphics, int x, int y, int w) {
        drawWrapped(graphics,
                Component.m_237115_("screen.immortal_cultivation_mod.npc.quest." + data.questId()),
                x, y, w, 0xFF2C312D, 3);
        drawWrapped(graphics,
                Component.m_237115_("screen.immortal_cultivation_mod.npc.quest_dialogue." + data.questId()),
                x, y + 34, w, 0xFF69706A, 2);
        // The required item's stack count is questRequired, and the reward's stack count is
        // questRewardCount.
        ItemStack required = stack(data.questRequiredItem(), data.questRequired());
        ItemStack reward = stack(data.questRewardItem(), data.questRewardCount());
        int itemY = y + 66;
        graphics.m_280480_(required, x + 4, itemY);
        graphics.m_280370_(f_96547_, required, x + 4, itemY);
        graphics.m_280614_(f_96547_, tr("npc.quest.progress", data.questProgress(), data.questRequired()),
                x + 27, itemY + 5, 0xFF2C312D, false);
        graphics.m_280480_(reward, x + w - 90, itemY);
        graphics.m_280370_(f_96547_, reward, x + w - 90, itemY);
        graphics.m_280614_(f_96547_, tr("npc.quest.reward"), x + w - 67, itemY + 5, 0xFF69706A, false);
        int barY = y + 98;
        graphics.m_280509_(x, barY, x + w, barY + 9, 0xFFB7AD94);
        // A required count of 0 or less gives a ratio of 0 and avoids dividing by zero. The ratio
        // is then clamped to 0..1. For example, 3 of 4 with w = 200 fills Math.round(198 * 0.75) =
        // 149 pixels.
        float ratio = data.questRequired() <= 0 ? 0F : data.questProgress() / (float) data.questRequired();
        graphics.m_280509_(x + 1, barY + 1,
                x + 1 + Math.round((w - 2) * Mth.m_14036_(ratio, 0F, 1F)), barY + 8, 0xFF315B50);
        graphics.m_280637_(x, barY, w, 9, 0xFF8E8062);
        // The status line uses a translation key per numeric quest state, "npc.quest.state."
        // followed by the number.
        graphics.m_280614_(f_96547_, tr("npc.quest.state." + data.questState()), x, barY + 17, 0xFF315B50, false);
        if (!data.questRewardAvailable()) {
            graphics.m_280614_(f_96547_, tr("npc.quest.reward_missing"), x, barY + 31, 0xFF9A493E, false);
        }
    }

    private void renderCommandPage(GuiGraphics graphics, int x, int y, int w, String type) {
        drawWrapped(graphics, tr("npc." + type + ".description"), x, y, w, 0xFF2C312D, 5);
        drawCenteredNoShadow(graphics, tr("npc.command." + data.commandMode()), x + w / 2, y + 65, 0xFF315B50);
    }

    private void renderTeaching(GuiGraphics graphics, int x, int y, int w) {
        graphics.m_280614_(f_96547_, tr("npc.teach.npc_spell"), x, y + 6, 0xFF69706A, false);
        // The y offsets place each name just below its row of arrows and buttons from
        // buildTeachingButtons (rows at +30, +112 and +142).
        drawCenteredNoShadow(graphics, spellName(selected(data.spells(), npcSpellIndex)), x + w / 2, y + 54, 0xFF2C312D);
        graphics.m_280614_(f_96547_, tr("npc.teach.method", methodName(data.method())), x, y + 88, 0xFF2C312D, false);
        graphics.m_280614_(f_96547_, tr("npc.teach.your_spell"), x, y + 99, 0xFF69706A, false);
        drawCenteredNoShadow(graphics, spellName(selected(data.playerSpells(), playerSpellIndex)), x + w / 2, y + 136, 0xFF2C312D);
        drawCenteredNoShadow(graphics, tr("npc.teach.your_method", methodName(selected(data.playerMethods(), playerMethodIndex))),
                x + w / 2, y + 167, 0xFF2C312D);
        int selectedSpellTrust = selectedSpellTrustRequired();
        // 0xFF315B50 marks a trust requirement that is met, and 0xFF9A493E marks one that is not.
        // The same pair is used on the inventory and quest lines.
        int spellTrustColor = data.trust() >= selectedSpellTrust ? 0xFF315B50 : 0xFF9A493E;
        int methodTrustColor = data.trust() >= data.methodLearningTrustRequired()
                ? 0xFF315B50 : 0xFF9A493E;
        graphics.m_280614_(f_96547_, tr("npc.teach.spell_trust", selectedSpellTrust),
                x, y + 178, spellTrustColor, false);
        graphics.m_280614_(f_96547_, tr("npc.teach.method_trust", data.methodLearningTrustRequired()),
                x, y + 189, methodTrustColor, false);
    }

    private void renderInventoryText(GuiGraphics graphics, int x, int y, int w) {
        if (data.canManageInventory()) {
            drawCenteredNoShadow(graphics, tr("npc.inventory.hint"), x + w / 2, y + 5, 0xFF69706A);
        } else {
            // The threshold of 50 shown here is a fixed number and is not read from the data.
            drawCenteredNoShadow(graphics, tr("npc.inventory.require_trust", 50), x + w / 2, y + 5, 0xFF9A493E);
        }
        // The range shown is 1-based. For example, 20 slots with scroll 5 read "6-20 / 20", and an
        // empty inventory reads "0-0 / 0".
        int firstSlot = data.inventory().isEmpty() ? 0 : inventoryScroll + 1;
        int lastSlot = Math.min(data.inventory().size(), inventoryScroll + INVENTORY_VISIBLE_SLOTS);
        drawCenteredNoShadow(graphics, Component.m_237113_(firstSlot + "-" + lastSlot + " / "
                + data.inventory().size()), x + w / 2, y + 128, 0xFF69706A);
    }

    @Override
    protected void renderForeground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Pages without a guided action map to an empty string, which skips the outline block.
        String action = switch (page) {
            case TALK -> "talk_npc";
            case INTERACT -> "weapon_attack";
            case TRADE -> "trade_npc";
            case QUEST -> "accept_quest";
            default -> "";
        };
        if (!action.isBlank() && DaoGuidanceClient.isCurrentAction(action)) {
            // The sine has a period of about 1131 ms (2π × 180) and swings the value between 80
            // and 210. The clamp to 70..230 keeps it a valid alpha byte.
            int pulse = 145 + (int) (Math.sin(System.currentTimeMillis() / 180.0) * 65);
            // The pulse becomes the alpha byte over a fixed RGB. For example, a pulse of 210 gives
            // 0xD2F0C66B.
            int color = (Math.max(70, Math.min(230, pulse)) << 24) | 0x00F0C66B;
            for (NpcButton button : guidanceButtons) {
                // Only buttons with f_93623_ set to true get the outline, drawn 3 pixels outside
                // their bounds.
                if (button.f_93623_) {
                    graphics.m_280637_(button.m_252754_() - 3, button.m_252907_() - 3,
                            button.m_5711_() + 6, button.m_93694_() + 6, color);
                }
            }
        }
        // Only the INVENTORY page draws items here. The grid math repeats buildInventoryButtons
        // and must stay in step with it.
        if (page != Page.INVENTORY) return;
        int x = contentX();
        int y = contentY() + 31;
        int w = contentWidth();
        int gridWidth = INVENTORY_COLUMNS * INVENTORY_SLOT_SIZE + (INVENTORY_COLUMNS - 1) * INVENTORY_SLOT_GAP;
        int gridX = x + (w - gridWidth) / 2;
        int visibleSlots = Math.min(INVENTORY_VISIBLE_SLOTS, data.inventory().size() - inventoryScroll);
        for (int i = 0; i < visibleSlots; i++) {
            NpcClientData.NpcInventorySlot slot = data.inventory().get(inventoryScroll + i);
            if (slot.empty()) continue;
            ItemStack stack = stack(slot.itemId(), slot.count());
            // The offset of 7 centres a 16-pixel item in a 30-pixel slot: (30 - 16) / 2 = 7.
            int itemX = gridX + (i % INVENTORY_COLUMNS)
                    * (INVENTORY_SLOT_SIZE + INVENTORY_SLOT_GAP) + 7;
            int itemY = y + 20 + (i / INVENTORY_COLUMNS)
                    * (INVENTORY_SLOT_SIZE + INVENTORY_SLOT_GAP) + 7;
            graphics.m_280480_(stack, itemX, itemY);
            graphics.m_280370_(f_96547_, stack, itemX, itemY);
        }
    }

    private int maxInventoryScroll() {
        // Rows are counted with ceiling division. For example, 23 slots give 5 rows, so the
        // maximum scroll is (5 - 3) * 5 = 10. Fifteen or fewer slots give 0.
        int rows = (data.inventory().size() + INVENTORY_COLUMNS - 1) / INVENTORY_COLUMNS;
        return Math.max(0, (rows - INVENTORY_VISIBLE_ROWS) * INVENTORY_COLUMNS);
    }

    private void renderAbout(GuiGraphics graphics, int x, int y, int w) {
        int left = x;
        // The right column starts 6 pixels past the middle of the content width.
        int right = x + w / 2 + 6;
        graphics.m_280614_(f_96547_, tr("npc.about.age", data.age()), left, y, 0xFF2C312D, false);
        graphics.m_280614_(f_96547_, tr("npc.about.reputation", data.reputation()), right, y, 0xFF2C312D, false);
        Component gender = Component.m_237115_("screen.immortal_cultivation_mod.npc.gender." + data.gender());
        graphics.m_280614_(f_96547_, tr("npc.about.gender", gender), left, y + 15, 0xFF2C312D, false);
        graphics.m_280614_(f_96547_, tr("npc.about.body", BodyTypes.displayName(data.bodyType())), right, y + 15, 0xFF2C312D, false);
        graphics.m_280614_(f_96547_, tr("npc.about.roots", data.spiritRoots().isEmpty() ? Component.m_237113_("-")
                : SpiritRoots.elementsDisplayName(data.spiritRoots())), left, y + 30, 0xFF2C312D, false);
        graphics.m_280614_(f_96547_, tr("npc.about.health", Math.round(data.health()), Math.round(data.maxHealth())),
                left, y + 45, 0xFF2C312D, false);
        graphics.m_280614_(f_96547_, tr("npc.about.qi", data.qi(), data.maxQi()), right, y + 45, 0xFF2C312D, false);
        graphics.m_280614_(f_96547_, tr("npc.about.attack", trim(data.attack())), left, y + 60, 0xFF2C312D, false);
        graphics.m_280614_(f_96547_, tr("npc.about.armor", trim(data.armor())), right, y + 60, 0xFF2C312D, false);
        graphics.m_280614_(f_96547_, tr("npc.about.progress", data.cultivationProgress()), left, y + 75, 0xFF2C312D, false);
        graphics.m_280614_(f_96547_, tr("npc.about.method", methodName(data.method())), left, y + 90, 0xFF2C312D, false);
        String spells = data.spells().isEmpty() ? "-"
                : String.join(", ", data.spells().stream().map(this::spellNameString).toList());
        drawWrapped(graphics, tr("npc.about.spells", spells), left, y + 106, w, 0xFF2C312D, 3);
        int relationY = y + 142;
        drawRelationLine(graphics, left, relationY);
        Component family = Component.m_237119_();
        for (String relative : data.family()) {
            // The two-space separator is added only once an entry has already been appended, so it
            // falls between entries.
            if (!family.m_7360_().isEmpty()) family = family.m_6881_().m_130946_("  ");
            // Entries are "role·name"; known roles get a translated label
            String[] parts = relative.split("·", 2);
            // The role is the text before the first separator. The three recognised prefixes map
            // to the father, mother and sibling translation keys.
            String role = switch (parts[0]) {
                case "父亲" -> "father";
                case "母亲" -> "mother";
                case "同辈" -> "sibling";
                default -> null;
            };
            // An unknown role, or an entry with no separator, is shown as the raw entry text.
            family = family.m_6881_().m_7220_(role != null && parts.length >= 2
                    ? tr("npc.family." + role, parts[1]) : Component.m_237113_(relative));
        }
        // An empty family list shows "-" instead of an empty component.
        if (data.family().isEmpty()) family = Component.m_237113_("-");
        drawWrapped(graphics, tr("npc.about.family", family), left, relationY + 19, w, 0xFF2C312D, 3);
    }

    private void drawRelationLine(GuiGraphics graphics, int x, int y) {
        graphics.m_280614_(f_96547_,
                tr("npc.relation_summary", data.friendship(), data.trust(), data.affection(), data.hatred()),
                x, y, 0xFF315B50, false);
    }

    private Component spellName(String id) {
        // A null or blank id shows the "none" text. An id that ModSpells does not know shows as
        // the raw id.
        if (id == null || id.isBlank()) return tr("npc.none");
        ModSpells.SpellDef spell = ModSpells.get(id);
        return spell == null ? Component.m_237113_(id) : spell.name();
    }

    private String spellNameString(String id) {
        return spellName(id).getString();
    }

    private Component methodName(String id) {
        if (id == null || id.isBlank()) return tr("npc.none");
        CultivationMethods.MethodDef method = CultivationMethods.get(id);
        // This uses the same fallback as spellName, except that a known method is shown through
        // its nameKey translation.
        return method == null ? Component.m_237113_(id) : Component.m_237115_(method.nameKey());
    }

    private static String selected(List<String> values, int index) {
        // An empty list gives an empty string, and any other index is clamped, so this never
        // throws on a stale index.
        return values.isEmpty() ? "" : values.get(clampIndex(index, values));
    }

    private static int clampIndex(int index, List<String> values) {
        return values.isEmpty() ? 0 : Mth.m_14045_(index, 0, values.size() - 1);
    }

    private static int previousIndex(int index, List<String> values) {
        // floorMod wraps backwards. For example, index 0 in a list of 3 gives 2.
        return values.isEmpty() ? 0 : Math.floorMod(index - 1, values.size());
    }

    private static int nextIndex(int index, List<String> values) {
        // This wraps forwards. For example, index 2 in a list of 3 gives 0.
        return values.isEmpty() ? 0 : (index + 1) % values.size();
    }

    private int selectedSpellTrustRequired() {
        String spellId = selected(data.spells(), npcSpellIndex);
        // A missing selection or a spell without an entry in the requirement map needs trust 100.
        return spellId.isBlank() ? 100 : data.spellLearningTrustRequirements().getOrDefault(spellId, 100);
    }

    private static ItemStack stack(String itemId, int count) {
        // A null key, or a registry result equal to Items.f_41852_, both give ItemStack.f_41583_.
        ResourceLocation key = ResourceLocation.m_135820_(itemId);
        if (key == null) return ItemStack.f_41583_;
        Item item = BuiltInRegistries.f_257033_.m_7745_(key);
        // The count is raised to at least 1, so a zero or negative count still shows the item.
        return item == Items.f_41852_ ? ItemStack.f_41583_ : new ItemStack(item, Math.max(1, count));
    }

    private static String trim(float value) {
        // Whole values print without a decimal point, and others print with one decimal in the
        // root locale. For example, 4.0 gives "4" and 2.5 gives "2.5".
        return value == Math.round(value) ? Integer.toString(Math.round(value))
                : String.format(Locale.ROOT, "%.1f", value);
    }

    private static Component tr(String key, Object... args) {
        // Every key passed in is prefixed with the mod's screen namespace, and the args fill the
        // translation's placeholders.
        return Component.m_237110_("screen.immortal_cultivation_mod." + key, args);
    }

    @Override
    protected boolean shouldRenderStatus(String statusKey) {
        // Each page shows only the status keys that belong to its own actions. The hatred refusal
        // appears on the talk, trade and inventory pages, and the ABOUT page shows none.
        return switch (page) {
            case TALK -> statusKey.startsWith("npc.dialogue.")
                    || statusKey.equals("npc.status.hatred_refusal");
            case INTERACT -> statusKey.startsWith("npc.status.gift_")
                    || statusKey.startsWith("npc.status.praise")
                    || statusKey.startsWith("npc.status.joke_")
                    || statusKey.startsWith("npc.status.insult")
                    || statusKey.startsWith("npc.status.threat")
                    || statusKey.startsWith("npc.status.spar_")
                    || statusKey.startsWith("npc.status.sect_")
                    || statusKey.startsWith("npc.status.master_")
                    || statusKey.startsWith("npc.status.disciple_")
                    || statusKey.startsWith("npc.status.dao_companion_")
                    || statusKey.equals("npc.status.no_held_item")
                    || statusKey.equals("npc.status.inventory_full");
            case TRADE -> statusKey.startsWith("npc.status.trade_")
                    || statusKey.equals("npc.status.hatred_refusal");
            case QUEST -> statusKey.startsWith("npc.status.quest_");
            case TEACH -> statusKey.startsWith("npc.status.teaching_")
                    || statusKey.startsWith("npc.status.spell_")
                    || statusKey.startsWith("npc.status.method_")
                    || statusKey.startsWith("npc.status.npc_")
                    || statusKey.startsWith("npc.status.player_")
                    || statusKey.equals("npc.status.realm_too_low")
                    || statusKey.equals("npc.status.no_method");
            case INVENTORY -> statusKey.startsWith("npc.status.inventory_")
                    || statusKey.startsWith("npc.status.item_")
                    || statusKey.equals("npc.status.hatred_refusal")
                    || statusKey.equals("npc.status.no_held_item");
            case ABOUT -> false;
        };
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollY) {
        // The sign of scrollY decides the step, so any upward wheel delta moves one offer towards
        // the start, whatever its size.
        if (page == Page.TRADE && data.tradeOffers().size() > 4) {
            int next = Mth.m_14045_(tradeScroll - (int) Math.signum(scrollY), 0,
                    data.tradeOffers().size() - 4);
            // The event is consumed only when the position actually changes. At either end it
            // falls through to the inventory check and then to super.
            if (next != tradeScroll) {
                tradeScroll = next;
                m_6575_(f_96541_, f_96543_, f_96544_);
                return true;
            }
        }
        if (page == Page.INVENTORY && maxInventoryScroll() > 0) {
            // Inventory scrolling moves one whole row (five slots) per wheel step, which keeps
            // inventoryScroll on a row boundary.
            int next = Mth.m_14045_(inventoryScroll - (int) Math.signum(scrollY) * INVENTORY_COLUMNS,
                    0, maxInventoryScroll());
            if (next != inventoryScroll) {
                inventoryScroll = next;
                m_6575_(f_96541_, f_96543_, f_96544_);
                return true;
            }
        }
        return super.m_6050_(mouseX, mouseY, scrollY);
    }

    @Override
    public void m_7379_() {
        // Closing goes back to the main interaction screen instead of closing everything, the same
        // as the Back button.
        f_96541_.m_91152_(new NpcInteractionScreen(data.withoutStatus()));
    }
}
