/*
 * Client screen that shows a simulated life held in a copied NBT compound and turns game actions
 * into text commands sent to the server, which replies with a fresh state through updateState.
 * Everything is laid out in a fixed 620×390 design space, drawn inside one main window and
 * optionally a second window holding one detached tab. Each window's content layout maps that
 * space to the window's current position and size. Buttons are rebuilt from the state on every
 * init, filed under a window layer, and shown only while that layer draws or takes a click. A
 * stacking flag keeps drawing order and hit testing in agreement.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.OuterSystemPayloads;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.example.immortal_cultivation_mod.system.LifeSimulationWorldMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class LifeSimulationScreen extends Screen {
    /**
     * Design size of each window in UI units. Every layout offset below is measured from a
     * window's top-left corner inside this 620×390 space, and contentLayout passes the same pair
     * for both windows.
     */
    private static final int WINDOW_W = 620;
    private static final int WINDOW_H = 390;
    /**
     * Subtracted from the screen size before fitting the window in uiScale, so a border stays
     * around it; DEFAULT_SCALE caps that fit, so a large screen still draws at 0.82.
     */
    private static final int MARGIN = 12;
    private static final float DEFAULT_SCALE = 0.82F;
    /**
     * Top and height of the content panel most tabs draw. 68 clears the title bar and the tab row
     * at y+42 (19 high), and 68+274=342 ends above the bottom action buttons at WINDOW_H-40.
     */
    private static final int CONTENT_Y = 68;
    private static final int CONTENT_H = 274;
    /**
     * Rows the record tab shows at once. clampScrolls and the scroll handler also bound
     * historyScroll with this value, so all three must agree.
     */
    private static final int HISTORY_VISIBLE_LINES = 15;
    /**
     * Tab buttons are 80 wide and placed every 83 units, leaving a 3-unit gap. tabAt uses both
     * values, so a click in that gap matches no tab.
     */
    private static final int TAB_WIDTH = 80;
    private static final int TAB_STEP = 83;

    /**
     * Private copy of the last state from the server; only the LifeSimulation compound inside it
     * is read, through life().
     */
    private CompoundTag state;

    /**
     * Tab shown in the main window. toggleDetached moves it off a tab that gets detached, and
     * redockTab sets it back to the returning tab.
     */
    private Tab selectedTab = Tab.LIFE;
    /**
     * Index into the Relationships list, clamped on each state update and widget build. The talk,
     * gift and help buttons read this field at click time, not a copy taken when they were built.
     */
    private int selectedRelationship;
    /**
     * Row offsets for the record, relationship, cultivation spell and inventory lists. Each is
     * clamped to the list size minus the visible rows, so the last page stays full.
     */
    private int historyScroll;
    private int relationshipScroll;
    private int cultivationScroll;
    private int assetScroll;
    /**
     * Map overlay picked on the client only; in the shown drawing only TRADE changes anything, by
     * tinting trade routes.
     */
    private MapLayer mapLayer = MapLayer.TERRAIN;
    /**
     * Travel method chosen on the client only. It is passed to the route preview and sent as part
     * of the travel command; it starts as foot.
     */
    private String travelMethod = "foot";
    /**
     * Position, size and minimize/maximize state of the main window, in UI units.
     */
    private final SystemWindowState windowState =
        new SystemWindowState(WINDOW_W, WINDOW_H);
    /**
     * Every button goes into exactly one of these lists, chosen by widgetLayer when it is created.
     * The lists drive the per-layer visibility swaps in render, click and scroll handling.
     */
    private final List<SystemGuiButton> mainWindowButtons = new ArrayList<>();
    private final List<SystemGuiButton> detachedWindowButtons = new ArrayList<>();
    /**
     * Layer that addWindowButton files new buttons under. It is switched to DETACHED only while
     * the detached tab's buttons are built, and a finally block resets it.
     */
    private WindowLayer widgetLayer = WindowLayer.MAIN;
    /**
     * The detached tab and its window are set together by toggleDetached and cleared together by
     * redockTab; code that uses them checks both for null.
     */
    private Tab detachedTab;
    private SystemWindowState detachedWindow;
    /**
     * True when the detached window is drawn above the main one and gets clicks first. A click on
     * either window brings that window to the front.
     */
    private boolean detachedOnTop = true;
    /**
     * Tab and time of the last left click on a tab button, used to detect the double click that
     * detaches or redocks a tab.
     */
    private Tab lastClickedTab;
    private long lastTabClickMillis;

    /**
     * Keeps a copy of the initial state, so later edits to the caller's tag do not reach this
     * screen.
     */
    public LifeSimulationScreen(CompoundTag state) {
        super(Component.m_237115_("screen.immortal_cultivation_mod.life.title"));
        this.state = state.m_6426_();
    }

    /**
     * Replaces the state with a copy of the server's update and pulls the scroll offsets and
     * relationship selection back inside the new list sizes. It then rebuilds every widget, so
     * button labels and enabled flags match the new state.
     */
    public void updateState(CompoundTag updated) {
        state = updated.m_6426_();
        clampScrolls();
        m_232761_();
    }

    /**
     * Builds all widgets for the current state. It clears both button lists, places the main
     * window against the desktop size, and adds main-window buttons unless that window is
     * minimized. It then adds the detached tab's buttons when that window is not minimized and a
     * generated life is active, alive and not finished. The screen framework calls this on open
     * and on resize, and every rebuild in this class calls it too.
     */
    @Override
    protected void m_7856_() {
        mainWindowButtons.clear();
        detachedWindowButtons.clear();
        widgetLayer = WindowLayer.MAIN;
        windowState.initializeCentered(desktopWidth(), desktopHeight());
        final CompoundTag life = life();
        if (!windowState.isMinimized()) {
            initMainWindowWidgets(left(), top(), life);
        }
        if (detachedTab != null && detachedWindow != null
                && hasGeneratedLife(life) && life.m_128471_("Active")
                && life.m_128471_("Alive") && !life.m_128471_("Finished")) {
            detachedWindow.initializeCentered(desktopWidth(), desktopHeight());
            if (!detachedWindow.isMinimized()) {
                // Buttons created here belong to the detached window
                widgetLayer = WindowLayer.DETACHED;
                // The finally block puts widgetLayer back to MAIN even if building throws, so
                // later buttons are never filed under the detached window.
                try {
                    initTabWidgets(detachedTab, detachedWindow.x(), detachedWindow.y(), life);
                } finally {
                    widgetLayer = WindowLayer.MAIN;
                }
            }
        }
    }

    /**
     * Adds the tab row, then one of four button sets chosen from the life's flags. With no
     * generated life there is a start button; when Finished, the inheritance or new-life controls;
     * when Active and Alive, the selected tab's controls plus a settle button; otherwise a
     * new-life button. Start and new-life are enabled only while Attempts is above zero.
     */
    private void initMainWindowWidgets(final int x, final int y, final CompoundTag life) {
        for (int i = 0; i < Tab.values().length; i++) {
            final Tab tab = Tab.values()[i];
            // Tab i sits at x+19+i*83, matching tabAt. For example, the seventh tab (i=6) starts
            // at x+517 and ends at x+597. The selected tab's label is wrapped in square brackets.
            final SystemGuiButton tabButton = addWindowButton(new SystemGuiButton(x + 19 + i * TAB_STEP, y + 42, 80, 19,
                tab == selectedTab ? Component.m_237113_("[").m_7220_(tab.label()).m_130946_("]") : tab.label(),
                () -> {
                    selectedTab = tab;
                    // A rebuild is needed so the brackets move and the new tab's buttons replace
                    // the old tab's.
                    m_232761_();
                }));
            // The tab shown in the detached window is disabled here, so the main window cannot
            // select it as well.
            tabButton.f_93623_ = tab != detachedTab;
        }

        if (!hasGeneratedLife(life)) {
            addActionButton(x + 310 - 78, y + 234, 156, "screen.immortal_cultivation_mod.life.start",
                "start", life.m_128451_("Attempts") > 0);
        } else if (life.m_128471_("Finished")) {
            initFinishedWidgets(x, y, life);
        } else if (life.m_128471_("Active") && life.m_128471_("Alive")) {
            initTabWidgets(selectedTab, x, y, life);
            addActionButton(x + WINDOW_W - 145, y + WINDOW_H - 40, 126,
                "screen.immortal_cultivation_mod.life.settle", "settle", true);
        } else {
            addActionButton(x + 310 - 78, y + 234, 156, "screen.immortal_cultivation_mod.life.new_life",
                "start", life.m_128451_("Attempts") > 0);
        }
    }

    /**
     * Runs the button builder of one tab for either window. RECORD has no branch, so it adds
     * nothing.
     */
    private void initTabWidgets(Tab tab, int x, int y, CompoundTag life) {
        if (tab == Tab.LIFE) {
            initLifeWidgets(x, y, life);
        } else if (tab == Tab.RELATIONSHIPS) {
            initRelationshipWidgets(x, y, life);
        } else if (tab == Tab.CULTIVATION) {
            initCultivationWidgets(x, y, life);
        } else if (tab == Tab.ACTIVITIES) {
            initActivityWidgets(x, y, life);
        } else if (tab == Tab.MAP) {
            initMapWidgets(x, y, life);
        } else if (tab == Tab.ASSETS) {
            initUpgradeWidgets(x, y, life);
        }
    }

    /**
     * Adds map buttons in a fixed order: layer selectors, one button per discovered location on
     * its map node, travel method selectors, then the action buttons. A pending arrival shows only
     * the three arrival choices, and an active journey shows no actions, because both cases return
     * before the normal actions.
     */
    private void initMapWidgets(final int x, final int y, final CompoundTag life) {
        final CompoundTag map = LifeSimulationWorldMap.state(life);
        for (int i = 0; i < MapLayer.values().length; i++) {
            final MapLayer layer = MapLayer.values()[i];
            // Six layer buttons spaced 61 apart from x+21, so the last one starts at x+326 and
            // ends at x+382, inside the 380-wide map panel drawn from x+18.
            addWindowButton(new SystemGuiButton(x + 21 + i * 61, y + 70, 56, 16,
                layer == mapLayer ? Component.m_237113_("[").m_7220_(layer.label()).m_130946_("]") : layer.label(),
                () -> { mapLayer = layer; m_232761_(); }));
        }

        final String selected = map.m_128461_("SelectedDestination");
        for (LifeSimulationWorldMap.LocationDefinition location : LifeSimulationWorldMap.locations()) {
            if (!LifeSimulationWorldMap.discovered(map, location.id())) {
                continue;
            }
            // Centres the 62×15 button on the node position from mapNodeX and mapNodeY, so buttons
            // and the route lines drawn by renderMap meet at the same points.
            final int buttonX = mapNodeX(x, location) - 31;
            final int buttonY = mapNodeY(y, location) - 7;
            Component name = Component.m_237115_(location.nameKey());
            if (location.id().equals(selected)) {
                name = Component.m_237113_("[").m_7220_(name).m_130946_("]");
            }
            final String destinationId = location.id();
            // Selecting a destination is sent to the server. The bracket on the label appears once
            // SelectedDestination comes back in the next state update.
            addWindowButton(new SystemGuiButton(buttonX, buttonY, 62, 15, name,
                () -> send("map:select:" + destinationId)));
        }

        for (int i = 0; i < LifeSimulationWorldMap.travelMethods().size(); i++) {
            final LifeSimulationWorldMap.TravelMethodDefinition method =
                LifeSimulationWorldMap.travelMethods().get(i);
            // Two columns of 86-wide buttons 91 apart, with rows 21 apart from y+214. For example,
            // method index 3 is column 1, row 1, which puts it at x+502, y+235.
            final int column = i % 2;
            final int row = i / 2;
            Component name = Component.m_237115_(method.nameKey());
            if (method.id().equals(travelMethod)) {
                name = Component.m_237113_("[").m_7220_(name).m_130946_("]");
            }
            final String methodId = method.id();
            // Picking a method only changes the local field and rebuilds, so the preview and the
            // travel button use it without a round trip to the server.
            SystemGuiButton button = addWindowButton(new SystemGuiButton(x + 411 + column * 91,
                y + 214 + row * 21, 86, 18, name, () -> { travelMethod = methodId; m_232761_(); }));
            // Method choice is locked while a journey is under way or an arrival decision is
            // pending.
            button.f_93623_ = !LifeSimulationWorldMap.hasActiveJourney(life)
                && !LifeSimulationWorldMap.hasPendingArrival(life);
        }

        if (LifeSimulationWorldMap.hasPendingArrival(life)) {
            addMapActionButton(x + 411, y + 284, 58, "arrival.stay", "arrival:stay", true);
            // Settling is enabled only with at least 100 wealth.
            addMapActionButton(x + 472, y + 284, 58, "arrival.settle", "arrival:settle",
                life.m_128454_("Wealth") >= 100L);
            // The cave option also needs Realm 7 or higher, 5000 wealth and LocalReputation 20,
            // read from the current location's own state rather than the life.
            final CompoundTag currentState = LifeSimulationWorldMap.locationState(
                map, map.m_128461_("CurrentLocation"));
            addMapActionButton(x + 533, y + 284, 58, "arrival.cave", "arrival:cave",
                life.m_128451_("Realm") >= 7 && life.m_128454_("Wealth") >= 5000L
                && currentState.m_128451_("LocalReputation") >= 20);
            return;
        }

        // During a journey no action buttons are added; the travel method buttons above remain but
        // are disabled.
        if (LifeSimulationWorldMap.hasActiveJourney(life)) {
            return;
        }

        final CompoundTag local = LifeSimulationWorldMap.locationState(
            map, map.m_128461_("CurrentLocation"));
        addMapActionButton(x + 411, y + 279, 86, "local_activity", "local_activity", canAct(life));
        // The main quest button needs no open event and a current location whose quest is not
        // completed. Unlike local_activity it does not go through canAct, so action points are not
        // checked here.
        addMapActionButton(x + 502, y + 279, 89, "main_quest", "quest",
            !life.m_128425_("CurrentEvent", 10) && !local.m_128471_("MainQuestCompleted"));

        // The preview combines the life, the selected destination and the local travel method. Its
        // available flag enables the travel button, whose command carries the method, e.g.
        // map:travel:foot.
        LifeSimulationWorldMap.TravelPreview preview = LifeSimulationWorldMap.preview(
            life, map.m_128461_("SelectedDestination"), travelMethod);
        addMapActionButton(x + 411, y + 304, 180, "travel", "travel:" + travelMethod,
            preview.available());

        final ListTag teleports = map.m_128437_("RegisteredTeleports", 8);
        final String current = map.m_128461_("CurrentLocation");
        // A teleport point can be registered only where the location has TeleportationActive, the
        // current location is not already in RegisteredTeleports, and wealth is at least 500.
        addMapActionButton(x + 411, y + 329, 86, "register_teleport", "register_teleport",
            local.m_128471_("TeleportationActive") && !containsString(teleports, current)
            && life.m_128454_("Wealth") >= 500L);
        addMapActionButton(x + 502, y + 329, 89, "buy_mount", "buy_mount",
            !map.m_128471_("HasMount") && life.m_128454_("Wealth") >= 800L);
    }

    /**
     * Builds a 20-high map button whose label key and command share the map prefix. For example,
     * suffix travel with action travel:foot gives the label key ending in life.map.travel and
     * sends map:travel:foot.
     */
    private void addMapActionButton(final int x, final int y, final int width,
        final String translationSuffix, final String action, final boolean active) {
        SystemGuiButton button = addWindowButton(new SystemGuiButton(x, y, width, 20,
            Component.m_237115_("screen.immortal_cultivation_mod.life.map." + translationSuffix),
            () -> send("map:" + action)));
        button.f_93623_ = active;
    }

    /**
     * When an event is pending, its choices fill a two-column grid 184 apart with rows 25 apart,
     * starting at x+224, y+190; the third choice goes to column 0, row 1. The advance buttons
     * appear only when there are no choices, so time cannot pass over an open event.
     */
    private void initLifeWidgets(int x, int y, CompoundTag life) {
        final CompoundTag event = life.m_128469_("CurrentEvent");
        final ListTag choices = event.m_128437_("Choices", 10);
        for (int i = 0; i < choices.size(); i++) {
            final CompoundTag choice = choices.m_128728_(i);
            final int column = i % 2;
            final int row = i / 2;
            addWindowButton(new SystemGuiButton(x + 224 + column * 184, y + 190 + row * 25, 176, 20,
                choiceLabel(choice), () -> send("choice:" + choice.m_128461_("Id"))));
        }
        if (choices.isEmpty()) {
            addActionButton(x + 211, y + WINDOW_H - 40, 126,
                "screen.immortal_cultivation_mod.life.advance", "advance", true);
            boolean fast = hasUpgrade(life, "continuous_memory");
            // Advancing five years is enabled only once the continuous_memory upgrade is owned.
            addActionButton(x + 343, y + WINDOW_H - 40, 126,
                "screen.immortal_cultivation_mod.life.advance_five", "advance_5", fast);
        }
        // Rerolling is offered only at age 0. It needs 30 Insight and is allowed once per life,
        // which BirthRerolled tracks.
        if (life.m_128451_("Age") == 0) {
            addActionButton(x + 22, y + WINDOW_H - 40, 164,
                "screen.immortal_cultivation_mod.life.reroll", "reroll",
                !life.m_128471_("BirthRerolled") && life.m_128451_("Insight") >= 30);
        }
    }

    /**
     * Clamps the selection to the current list before reading it, so a shrunk list never yields an
     * out-of-range index; an empty list adds no buttons. All three buttons need canAct and a
     * living person, and gift also needs 50 wealth.
     */
    private void initRelationshipWidgets(int x, int y, CompoundTag life) {
        final ListTag relationships = life.m_128437_("Relationships", 10);
        if (!relationships.isEmpty()) {
            selectedRelationship = Mth.m_14045_(selectedRelationship, 0, relationships.size() - 1);
            final int baseX = x + WINDOW_W - 211;
            final CompoundTag person = relationships.m_128728_(selectedRelationship);
            final boolean canInteract = canAct(life) && person.m_128471_("Alive");
            addRelationshipButton(baseX, y + 240, "talk", canInteract);
            addRelationshipButton(baseX, y + 265, "gift", canInteract && life.m_128454_("Wealth") >= 50L);
            addRelationshipButton(baseX, y + 290, "help", canInteract);
        }
    }

    /**
     * The command is built when the button is pressed, so it carries whichever row is selected at
     * that moment, e.g. relationship:2:gift.
     */
    private void addRelationshipButton(int x, int y, String action, boolean active) {
        SystemGuiButton button = addWindowButton(new SystemGuiButton(x, y, 172, 20,
            Component.m_237115_("screen.immortal_cultivation_mod.life.relationship." + action),
            () -> send("relationship:" + selectedRelationship + ":" + action)));
        button.f_93623_ = active;
    }

    /**
     * Lays the cultivation actions out in one row across 376 units with 6-unit gaps. Three actions
     * make buttons (376-12)/3 = 121 wide. When Sect is not none, a fourth sect_mission button
     * narrows each to (376-18)/4 = 89 after integer division.
     */
    private void initCultivationWidgets(int x, int y, CompoundTag life) {
        List<String> actions = new ArrayList<>(List.of("cultivate", "practice", "seclusion"));
        if (!"none".equals(life.m_128461_("Sect"))) {
            actions.add("sect_mission");
        }
        int buttonY = y + WINDOW_H - 75;
        int buttonX = x + 218;
        int gap = 6;
        int availableWidth = WINDOW_W - 244;
        int buttonWidth = (availableWidth - gap * (actions.size() - 1)) / actions.size();
        for (int i = 0; i < actions.size(); i++) {
            addActivityButton(buttonX + i * (buttonWidth + gap), buttonY, buttonWidth, actions.get(i), life);
        }
    }

    /**
     * Eleven activities fill a three-column grid, 184 apart with rows 43 apart. Index 10
     * (seclusion) lands at column 1, row 3, which is x+220, y+236. Activities repeated from the
     * cultivation tab send the same command.
     */
    private void initActivityWidgets(int x, int y, CompoundTag life) {
        String[] activities = {
            "study", "exercise", "family", "explore", "work", "socialize",
            "rest", "cultivate", "practice", "sect_mission", "seclusion"
        };
        for (int i = 0; i < activities.length; i++) {
            final int column = i % 3;
            final int row = i / 3;
            addActivityButton(x + 36 + column * 184, y + 107 + row * 43, 164,
                activities[i], life);
        }
    }

    /**
     * Sends activity:<id>; the button is enabled exactly when activityAvailable allows that id.
     */
    private void addActivityButton(int x, int y, int width, String activity, CompoundTag life) {
        SystemGuiButton button = addWindowButton(new SystemGuiButton(x, y, width, 22,
            Component.m_237115_("screen.immortal_cultivation_mod.life.activity." + activity),
            () -> send("activity:" + activity)));
        button.f_93623_ = activityAvailable(life, activity);
    }

    /**
     * Upgrade ids and costs are parallel arrays and must stay the same length and order.
     * renderAssets draws each id just above its button (y+28+i*35 against the buttons' y+107+i*35,
     * offset by CONTENT_Y+11).
     */
    private void initUpgradeWidgets(int x, int y, CompoundTag life) {
        String[] upgrades = {
            "danger_sense", "previous_luck", "family_blessing", "continuous_memory",
            "inheritance_expansion", "fate_not_end", "fate_retention"
        };
        int[] costs = {40, 60, 50, 80, 100, 120, 140};
        for (int i = 0; i < upgrades.length; i++) {
            final String id = upgrades[i];
            final int cost = costs[i];
            boolean owned = hasUpgrade(life, id);
            SystemGuiButton button = addWindowButton(new SystemGuiButton(x + 394, y + 107 + i * 35, 188, 22,
                owned ? Component.m_237115_("screen.immortal_cultivation_mod.life.upgrade.owned")
                    : Component.m_237110_("screen.immortal_cultivation_mod.life.upgrade.buy", cost),
                () -> send("upgrade:" + id)));
            // Enabled only while the upgrade is not owned and Insight covers its cost; for
            // example, fate_retention at 140 stays disabled with 139 Insight.
            button.f_93623_ = !owned && life.m_128451_("Insight") >= cost;
        }
    }

    /**
     * Before the reward is claimed, each inheritance reward gets a button, 142 apart from x+48,
     * that sends inherit:<id>. Once claimed, only the new-life button remains, enabled while
     * Attempts is above zero.
     */
    private void initFinishedWidgets(int x, int y, CompoundTag life) {
        if (!life.m_128471_("RewardClaimed")) {
            final ListTag rewards = life.m_128437_("InheritanceRewards", 10);
            for (int i = 0; i < rewards.size(); i++) {
                final CompoundTag reward = rewards.m_128728_(i);
                addWindowButton(new SystemGuiButton(x + 48 + i * 142, y + 300, 132, 24,
                    rewardLabel(reward), () -> send("inherit:" + reward.m_128461_("Id"))));
            }
        } else {
            addActionButton(x + 310 - 82, y + 306, 164,
                "screen.immortal_cultivation_mod.life.new_life", "start",
                life.m_128451_("Attempts") > 0);
        }
    }

    /**
     * Picks a label per reward id; any id other than progress, spell or blessing is labelled as
     * materials. A spell id that ModSpells does not know shows as a question mark.
     */
    private Component rewardLabel(CompoundTag reward) {
        return switch (reward.m_128461_("Id")) {
            case "progress" -> Component.m_237110_("screen.immortal_cultivation_mod.life.inherit.progress",
                reward.m_128451_("Percent"));
            case "spell" -> {
                ModSpells.SpellDef spell = ModSpells.get(reward.m_128461_("Spell"));
                yield Component.m_237110_("screen.immortal_cultivation_mod.life.inherit.spell",
                    spell == null ? Component.m_237113_("?") : spell.name());
            }
            case "blessing" -> Component.m_237115_("screen.immortal_cultivation_mod.life.inherit.blessing");
            default -> Component.m_237115_("screen.immortal_cultivation_mod.life.inherit.materials");
        };
    }

    /**
     * General-purpose 22-high button labelled from a translation key; it sends its action string
     * unchanged.
     */
    private void addActionButton(int x, int y, int width, String translationKey, String action, boolean active) {
        SystemGuiButton button = addWindowButton(new SystemGuiButton(x, y, width, 22,
            Component.m_237115_(translationKey), () -> send(action)));
        button.f_93623_ = active;
    }

    /**
     * Every server request from this screen passes through here as one action string in a
     * ServerboundLifeAction payload. Sending changes nothing locally; the visible result arrives
     * through updateState.
     */
    private void send(String action) {
        PacketDistributor.sendToServer(new OuterSystemPayloads.ServerboundLifeAction(action));
    }

    /**
     * Registers a button built in design coordinates. It maps the button's position and size
     * through the owning window's content layout, adds it to the screen, and files it under the
     * current widgetLayer. The owner is the detached window only while widgetLayer is DETACHED.
     */
    private SystemGuiButton addWindowButton(SystemGuiButton button) {
        SystemWindowState owner = widgetLayer == WindowLayer.DETACHED
            ? detachedWindow : windowState;
        if (owner != null) {
            SystemWindowState.ContentLayout layout = contentLayout(owner);
            button.setScaledBounds(layout.mapX(button.m_252754_()),
                layout.mapY(button.m_252907_()), layout.mapWidth(button.m_5711_()),
                layout.mapHeight(button.m_93694_()), layout.scale());
        }
        m_142416_(button);
        if (widgetLayer == WindowLayer.DETACHED) {
            detachedWindowButtons.add(button);
        } else {
            mainWindowButtons.add(button);
        }
        return button;
    }

    /**
     * Dims the whole screen, then scales all drawing by uiScale and converts the mouse to UI
     * units. The lower window is drawn first: the detached one goes before the main one unless
     * detachedOnTop, matching the priority windowAt uses for clicks. Button visibility is reset at
     * the end so no layer stays hidden between frames.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xB4000711);
        float scale = uiScale();
        // Flooring after the division keeps the mouse on the same integer grid as the scaled
        // drawing; for example, mouse x 410 at scale 0.82 gives 500.
        int uiMouseX = (int)Math.floor(mouseX / scale);
        int uiMouseY = (int)Math.floor(mouseY / scale);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);

        final CompoundTag life = life();
        boolean showDetached = hasVisibleDetachedWindow();
        if (showDetached && !detachedOnTop) {
            renderDetachedWindowLayer(graphics, life, uiMouseX, uiMouseY, partialTick);
        }
        renderMainWindowLayer(graphics, life, uiMouseX, uiMouseY, partialTick);
        if (showDetached && detachedOnTop) {
            renderDetachedWindowLayer(graphics, life, uiMouseX, uiMouseY, partialTick);
        }
        restoreButtonVisibility();
        graphics.m_280168_().m_85849_();
    }

    /**
     * Clips to the main window and draws its frame and title; when minimized, only its buttons
     * follow. Otherwise it draws the resize grip unless maximized, then the attempts and insight
     * header. The body is drawn inside a pose translated and scaled by the content layout, and the
     * main-layer buttons are drawn last.
     */
    private void renderMainWindowLayer(GuiGraphics graphics, CompoundTag life,
        int mouseX, int mouseY, float partialTick) {
        final int x = left();
        final int y = top();
        enableWindowScissor(graphics, windowState);
        SystemGuiTextures.drawWindow(graphics, x, y, windowState.width(), windowState.renderedHeight());
        drawWindowTitle(graphics, Component.m_237115_("system.immortal_cultivation_mod.life_simulation"),
            x, y, windowState.width());

        if (windowState.isMinimized()) {
            renderButtonLayer(WindowLayer.MAIN, graphics, mouseX, mouseY, partialTick);
            graphics.m_280618_();
        } else {
            if (!windowState.isMaximized()) {
                SystemGuiTextures.drawResizeGrip(graphics, x, y, windowState.width(), windowState.height());
            }
            drawMainTitleDetails(graphics, life, x, y);
            final SystemWindowState.ContentLayout layout = contentLayout(windowState);
            // Hover checks in the tab code compare against design coordinates, so the mouse is
            // mapped back through the layout.
            final int contentMouseX = (int)Math.floor(layout.virtualX(mouseX));
            final int contentMouseY = (int)Math.floor(layout.virtualY(mouseY));
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(layout.translationX(), layout.translationY(), 0.0F);
            graphics.m_280168_().m_85841_(layout.scale(), layout.scale(), 1.0F);
            // The body choice follows the button choice in initMainWindowWidgets, except that an
            // active life that is no longer alive still renders its tab here.
            if (!hasGeneratedLife(life)) {
                renderEmpty(graphics, x, y, life);
            } else if (life.m_128471_("Finished")) {
                renderFinished(graphics, x, y, life);
            } else if (!life.m_128471_("Active")) {
                renderEmpty(graphics, x, y, life);
            } else {
                renderTab(graphics, selectedTab, x, y, life, contentMouseX, contentMouseY);
            }
            // The layout pose is popped before the buttons are drawn. addWindowButton already gave
            // them layout-mapped bounds, so they are drawn outside this transform.
            graphics.m_280168_().m_85849_();
            renderButtonLayer(WindowLayer.MAIN, graphics, mouseX, mouseY, partialTick);
            graphics.m_280618_();
        }
    }

    /**
     * Draws one tab's body in design coordinates. x and y are the owning window's corner, so the
     * same code serves both windows.
     */
    private void renderTab(GuiGraphics graphics, Tab tab, int x, int y, CompoundTag life,
        int mouseX, int mouseY) {
        switch (tab) {
            case LIFE -> renderLife(graphics, x, y, life);
            case RELATIONSHIPS -> renderRelationships(graphics, x, y, life, mouseX, mouseY);
            case CULTIVATION -> renderCultivation(graphics, x, y, life);
            case ACTIVITIES -> renderActivities(graphics, x, y, life);
            case MAP -> renderMap(graphics, x, y, life);
            case ASSETS -> renderAssets(graphics, x, y, life);
            case RECORD -> renderRecord(graphics, x, y, life);
        }
    }

    /**
     * Draws the map and side panels, then dotted lines for unlocked routes whose two ends exist
     * and are discovered. The side panel shows the current location and selected destination, that
     * destination's terrain, faction, qi, danger and reputation, and the travel preview when
     * reachable. One status message and the active layer's caption follow.
     */
    private void renderMap(GuiGraphics graphics, int x, int y, CompoundTag life) {
        CompoundTag map = LifeSimulationWorldMap.state(life);
        final int mapX = x + 18;
        final int mapY = y + 89;
        final int mapW = 380;
        final int mapH = 253;
        final int sideX = x + 405;
        final int sideW = 197;
        SystemGuiTextures.drawInsetPanel(graphics, mapX, mapY, mapW, mapH);
        SystemGuiTextures.drawInsetPanel(graphics, sideX, y + CONTENT_Y, sideW, CONTENT_H);

        for (LifeSimulationWorldMap.RouteDefinition route : LifeSimulationWorldMap.routes()) {
            if (!LifeSimulationWorldMap.routeUnlocked(map, route)) {
                continue;
            }
            LifeSimulationWorldMap.LocationDefinition first = LifeSimulationWorldMap.location(route.first());
            LifeSimulationWorldMap.LocationDefinition second = LifeSimulationWorldMap.location(route.second());
            if (first == null || second == null || !LifeSimulationWorldMap.discovered(map, first.id())
                    || !LifeSimulationWorldMap.discovered(map, second.id())) {
                continue;
            }
            // Only the TRADE layer recolours routes flagged as trade routes; every other route and
            // layer uses the grey colour.
            int color = mapLayer == MapLayer.TRADE && route.tradeRoute()
                ? 0xFFD49B32 : 0xFF8C8B82;
            drawMapLine(graphics, mapNodeX(x, first), mapNodeY(y, first),
                mapNodeX(x, second), mapNodeY(y, second), color);
        }

        String current = map.m_128461_("CurrentLocation");
        String selected = map.m_128461_("SelectedDestination");
        LifeSimulationWorldMap.LocationDefinition destination =
            LifeSimulationWorldMap.location(selected);
        // With no known destination an empty compound is used as the location state, so the detail
        // lines are skipped and the quest-complete check below reads false.
        CompoundTag local = destination == null ? new CompoundTag()
            : LifeSimulationWorldMap.locationState(map, selected);
        drawMapDetailLine(graphics, sideX + 10, y + CONTENT_Y + 10, "current", locationName(current));
        drawMapDetailLine(graphics, sideX + 10, y + CONTENT_Y + 26, "destination",
            locationName(selected));
        if (destination != null) {
            drawMapDetailLine(graphics, sideX + 10, y + CONTENT_Y + 42, "terrain",
                Component.m_237115_(destination.typeKey()));
            drawMapDetailLine(graphics, sideX + 10, y + CONTENT_Y + 58, "faction",
                Component.m_237115_("screen.immortal_cultivation_mod.life.map.faction."
                    + local.m_128461_("ControllingFaction")));
            drawMapDetailLine(graphics, sideX + 10, y + CONTENT_Y + 74, "qi",
                Component.m_237113_(String.valueOf(local.m_128451_("SpiritualDensity"))));
            drawMapDetailLine(graphics, sideX + 10, y + CONTENT_Y + 90, "danger",
                Component.m_237113_(String.valueOf(local.m_128451_("Danger"))));
            drawMapDetailLine(graphics, sideX + 10, y + CONTENT_Y + 106, "reputation",
                Component.m_237113_(String.valueOf(local.m_128451_("LocalReputation"))));
        }
        // A reachable preview passes action points, danger, wealth, spirit stones and qi, in that
        // order, as arguments of one translated line trimmed to the side panel width.
        LifeSimulationWorldMap.TravelPreview preview = destination == null
            ? null : LifeSimulationWorldMap.preview(life, selected, travelMethod);
        if (preview != null && preview.reachable()) {
            Component cost = Component.m_237110_(
                "screen.immortal_cultivation_mod.life.map.preview",
                preview.actionPointCost(), preview.danger(), preview.wealthCost(),
                preview.spiritStoneCost(), preview.qiCost());
            drawTrimmed(graphics, cost, sideX + 10, y + CONTENT_Y + 125,
                sideW - 20, 0xFF303030);
        }
        // Only one status message shows. An active journey takes precedence over a pending
        // arrival, which takes precedence over a completed quest at the selected destination.
        if (LifeSimulationWorldMap.hasActiveJourney(life)) {
            CompoundTag journey = map.m_128469_("ActiveJourney");
            drawCenteredWrapped(graphics, Component.m_237110_(
                "screen.immortal_cultivation_mod.life.map.journey",
                locationName(journey.m_128461_("Destination")),
                journey.m_128451_("RemainingSegments")), sideX + sideW / 2, y + 260,
                sideW - 20, 0xFF17325E);
        } else if (LifeSimulationWorldMap.hasPendingArrival(life)) {
            drawCenteredWrapped(graphics, Component.m_237115_(
                "screen.immortal_cultivation_mod.life.map.arrival_prompt"),
                sideX + sideW / 2, y + 258, sideW - 20, 0xFF17325E);
        } else if (local.m_128471_("MainQuestCompleted")) {
            drawCenteredWrapped(graphics, Component.m_237110_(
                "screen.immortal_cultivation_mod.life.map.quest_complete",
                local.m_128461_("MainQuestEnding")), sideX + sideW / 2, y + 258,
                sideW - 20, 0xFF31533A);
        }
        graphics.m_280614_(f_96547_,
            Component.m_237115_("screen.immortal_cultivation_mod.life.map.layer."
                + mapLayer.id), mapX + 9, mapY + mapH - 14, 0xFF4B4A45, false);
    }

    private void drawMapDetailLine(GuiGraphics graphics, int x, int y, String id, Component value) {
        drawTrimmed(graphics, Component.m_237110_(
            "screen.immortal_cultivation_mod.life.map.detail." + id, value),
            x, y, 177, 0xFF202020);
    }

    private Component locationName(String id) {
        LifeSimulationWorldMap.LocationDefinition location = LifeSimulationWorldMap.location(id);
        return location == null ? Component.m_237115_("screen.immortal_cultivation_mod.life.none")
            : Component.m_237115_(location.nameKey());
    }

    /**
     * Maps a location's stored map X into window space with a 1.04 stretch and a 39-unit offset; a
     * location at mapX 100 sits at windowX+143.
     */
    private static int mapNodeX(final int windowX,
        final LifeSimulationWorldMap.LocationDefinition location) {
        return windowX + 39 + Math.round(location.mapX() * 1.04F);
    }

    /**
     * Same for Y, with a 0.66 squash from windowY+105; mapY 200 gives windowY+237.
     */
    private static int mapNodeY(final int windowY,
        final LifeSimulationWorldMap.LocationDefinition location) {
        return windowY + 105 + Math.round(location.mapY() * 0.66F);
    }

    /**
     * Draws a dotted line as 2×2 squares stepped along the longer axis, one every second unit.
     * From (0,0) to (10,4), steps is 10, so squares go at i=0,2,…,10, six in all. A zero-length
     * line returns early, which also avoids dividing by zero.
     */
    private static void drawMapLine(final GuiGraphics graphics, final int x1, final int y1,
        final int x2, final int y2, final int color) {
        final int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        if (steps <= 0) {
            return;
        }
        for (int i = 0; i <= steps; i += 2) {
            int x = Mth.m_269140_(i / (float)steps, x1, x2);
            int y = Mth.m_269140_(i / (float)steps, y1, y2);
            graphics.m_280509_(x, y, x + 2, y + 2, color);
        }
    }

    /**
     * Linear search for an exact string match among the list's entries.
     */
    private static boolean containsString(final ListTag list, final String value) {
        for (int i = 0; i < list.size(); i++) {
            if (value.equals(list.m_128778_(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the detached window like the main one, but titled with its tab, with no header details
     * and always the same tab body. Its button layer is drawn even when minimized; init adds no
     * detached buttons in that state.
     */
    private void renderDetachedWindowLayer(GuiGraphics graphics, CompoundTag life,
        int mouseX, int mouseY, float partialTick) {
        if (detachedTab == null || detachedWindow == null) {
            return;
        }
        final int x = detachedWindow.x();
        final int y = detachedWindow.y();
        enableWindowScissor(graphics, detachedWindow);
        SystemGuiTextures.drawWindow(graphics, x, y, detachedWindow.width(), detachedWindow.renderedHeight());
        drawWindowTitle(graphics, detachedTab.label(), x, y, detachedWindow.width());
        if (!detachedWindow.isMinimized()) {
            if (!detachedWindow.isMaximized()) {
                SystemGuiTextures.drawResizeGrip(graphics, x, y, detachedWindow.width(), detachedWindow.height());
            }
            final SystemWindowState.ContentLayout layout = contentLayout(detachedWindow);
            final int contentMouseX = (int)Math.floor(layout.virtualX(mouseX));
            final int contentMouseY = (int)Math.floor(layout.virtualY(mouseY));
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(layout.translationX(), layout.translationY(), 0.0F);
            graphics.m_280168_().m_85841_(layout.scale(), layout.scale(), 1.0F);
            renderTab(graphics, detachedTab, x, y, life, contentMouseX, contentMouseY);
            graphics.m_280168_().m_85849_();
        }
        renderButtonLayer(WindowLayer.DETACHED, graphics, mouseX, mouseY, partialTick);
        graphics.m_280618_();
    }

    /**
     * Draws the screen's widgets with only one layer visible, so each window's buttons are painted
     * inside that window's clip and in its stacking order.
     */
    private void renderButtonLayer(WindowLayer layer, GuiGraphics graphics,
        int mouseX, int mouseY, float partialTick) {
        setButtonLayerVisibility(layer);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Hides the other layer's buttons through their visible flag. The base screen neither draws
     * nor clicks hidden buttons, which lets one shared widget list serve two windows.
     */
    private void setButtonLayerVisibility(WindowLayer layer) {
        final boolean showMain = layer == WindowLayer.MAIN;
        for (SystemGuiButton button : mainWindowButtons) {
            button.f_93624_ = showMain;
        }
        for (SystemGuiButton button : detachedWindowButtons) {
            button.f_93624_ = !showMain;
        }
    }

    /**
     * Makes every button visible again after a layer pass; render, clickButtonLayer and the scroll
     * handler all call this afterwards.
     */
    private void restoreButtonVisibility() {
        for (SystemGuiButton button : mainWindowButtons) {
            button.f_93624_ = true;
        }
        for (SystemGuiButton button : detachedWindowButtons) {
            button.f_93624_ = true;
        }
    }

    /**
     * Shown before the first life and for an inactive one; the second line reports
     * DaysUntilAttempt.
     */
    private void renderEmpty(GuiGraphics graphics, int x, int y, CompoundTag life) {
        SystemGuiTextures.drawInsetPanel(graphics, x + 72, y + 92, WINDOW_W - 144, 128);
        drawCenteredWrapped(graphics, Component.m_237115_("screen.immortal_cultivation_mod.life.empty"),
            x + WINDOW_W / 2, y + 119, 370, 0xFF202020);
        graphics.m_280653_(f_96547_, Component.m_237110_(
            "screen.immortal_cultivation_mod.life.next_attempt", life.m_128454_("DaysUntilAttempt")),
            x + WINDOW_W / 2, y + 188, 0xFF3B3B3B);
    }

    /**
     * Puts the profile on the left. On the right it shows the pending event's text, wrapped to at
     * most 8 lines, or the newest diary entries when no event is pending.
     */
    private void renderLife(GuiGraphics graphics, int x, int y, CompoundTag life) {
        renderProfile(graphics, x + 18, y + CONTENT_Y, 184, CONTENT_H, life);
        final int panelX = x + 210;
        final int panelW = 392;
        SystemGuiTextures.drawInsetPanel(graphics, panelX, y + CONTENT_Y, panelW, CONTENT_H);
        final CompoundTag event = life.m_128469_("CurrentEvent");
        if (!event.m_128456_()) {
            drawLabel(graphics, "screen.immortal_cultivation_mod.life.current_event",
                panelX + 12, y + CONTENT_Y + 12, 0xFF17325E);
            drawWrapped(graphics, Component.m_237115_(event.m_128461_("TextKey")),
                panelX + 12, y + CONTENT_Y + 34, panelW - 24, 0xFF202020, 8);
        } else {
            drawLabel(graphics, "screen.immortal_cultivation_mod.life.diary",
                panelX + 12, y + CONTENT_Y + 12, 0xFF17325E);
            // Newest mode ignores historyScroll and shows the last 17 entries, e.g. entries 3 to
            // 19 of a 20-entry history.
            renderHistory(graphics, life, panelX + 12, y + CONTENT_Y + 33,
                panelW - 24, 17, true);
        }
    }

    /**
     * Draws name, age, gender, birthplace and five attributes 22 units apart, each with its value
     * and a bar filled at value/100, so 75 fills three quarters. Luck shows ??? and no bar until
     * LuckRevealed; action points sit at the panel bottom.
     */
    private void renderProfile(GuiGraphics graphics, int x, int y, int width, int height, CompoundTag life) {
        SystemGuiTextures.drawInsetPanel(graphics, x, y, width, height);
        graphics.m_280653_(f_96547_, Component.m_237113_(life.m_128461_("Name")),
            x + width / 2, y + 11, 0xFF17325E);
        int lineY = y + 30;
        drawValue(graphics, "age", life.m_128451_("Age"), x + 10, lineY);
        lineY += 15;
        graphics.m_280614_(f_96547_, Component.m_237110_(
            "screen.immortal_cultivation_mod.life.gender_value",
            Component.m_237115_("screen.immortal_cultivation_mod.life.gender." + life.m_128461_("Gender"))),
            x + 10, lineY, 0xFF202020, false);
        lineY += 15;
        drawTrimmed(graphics, Component.m_237110_(
            "screen.immortal_cultivation_mod.life.birthplace_value",
            Component.m_237115_("screen.immortal_cultivation_mod.life.birthplace."
                + life.m_128461_("Birthplace"))), x + 10, lineY, width - 20, 0xFF202020);
        lineY += 20;
        String[] keys = {"Health", "Mentality", "Comprehension", "Charisma", "Luck"};
        String[] ids = {"health", "mentality", "comprehension", "charisma", "luck"};
        for (int i = 0; i < keys.length; i++) {
            String value = "Luck".equals(keys[i]) && !life.m_128471_("LuckRevealed")
                ? "???" : Integer.toString(life.m_128451_(keys[i]));
            graphics.m_280614_(f_96547_,
                Component.m_237115_("screen.immortal_cultivation_mod.life.attribute." + ids[i]),
                x + 10, lineY, 0xFF303030, false);
            graphics.m_280056_(f_96547_, value, x + 145, lineY, 0xFF202020, false);
            if (!"???".equals(value)) {
                SystemGuiTextures.drawProgressBar(graphics, x + 61, lineY + 1, 76, 8,
                    life.m_128451_(keys[i]) / 100.0F);
            }
            lineY += 22;
        }
        graphics.m_280614_(f_96547_, Component.m_237110_(
            "screen.immortal_cultivation_mod.life.actions", life.m_128451_("AnnualActionPoints")),
            x + 10, y + height - 22, 0xFF17325E, false);
    }

    /**
     * Draws up to nine rows 28 apart, starting from relationshipScroll. The selected row is
     * highlighted with white shadowed text, and the row under the mouse is marked as hovered. A
     * scrollbar and a detail panel for the selected person follow. selectRelationshipAt relies on
     * the same row geometry to map clicks back to rows.
     */
    private void renderRelationships(GuiGraphics graphics, int x, int y, CompoundTag life,
        int mouseX, int mouseY) {
        final int listX = x + 18;
        final int listY = y + CONTENT_Y;
        final int listW = 372;
        SystemGuiTextures.drawInsetPanel(graphics, listX, listY, listW, CONTENT_H);
        final ListTag relationships = life.m_128437_("Relationships", 10);
        final int visible = 9;
        for (int row = 0; row < visible; row++) {
            final int index = relationshipScroll + row;
            if (index >= relationships.size()) {
                break;
            }
            final CompoundTag person = relationships.m_128728_(index);
            final int rowY = listY + 8 + row * 28;
            final boolean hovered = mouseX >= listX + 6 && mouseX < listX + listW - 18
                && mouseY >= rowY && mouseY < rowY + 25;
            SystemGuiTextures.drawListRow(graphics, listX + 6, rowY, listW - 28, 25,
                index == selectedRelationship, hovered);
            final int color = index == selectedRelationship ? 0xFFFFFFFF : 0xFF202020;
            graphics.m_280614_(f_96547_, Component.m_237113_(person.m_128461_("Name")),
                listX + 12, rowY + 4, color, index == selectedRelationship);
            drawTrimmed(graphics, Component.m_237110_(
                "screen.immortal_cultivation_mod.life.relationship.row",
                relationName(person.m_128461_("Relation")), person.m_128451_("Age"),
                person.m_128451_("Affinity")), listX + 139, rowY + 4, listW - 162,
                color, index == selectedRelationship);
            graphics.m_280614_(f_96547_, Component.m_237115_(person.m_128471_("Alive")
                ? "screen.immortal_cultivation_mod.life.alive"
                : "screen.immortal_cultivation_mod.life.deceased"), listX + 12, rowY + 14,
                color, index == selectedRelationship);
        }
        SystemGuiTextures.drawVerticalScrollbar(graphics, listX + listW - 17, listY + 5,
            12, 264, relationshipScroll, visible, relationships.size());

        final int detailX = x + 400;
        final int detailW = 202;
        SystemGuiTextures.drawInsetPanel(graphics, detailX, listY, detailW, CONTENT_H);
        if (!relationships.isEmpty()) {
            // Clamped again here, so a selection made against an older, longer list cannot index
            // past the end.
            final CompoundTag person = relationships.m_128728_(Mth.m_14045_(selectedRelationship, 0,
                relationships.size() - 1));
            graphics.m_280653_(f_96547_, Component.m_237113_(person.m_128461_("Name")),
                detailX + detailW / 2, listY + 15, 0xFF17325E);
            drawWrapped(graphics, Component.m_237110_(
                "screen.immortal_cultivation_mod.life.relationship.detail",
                Component.m_237115_("screen.immortal_cultivation_mod.life.personality."
                    + person.m_128461_("Personality")),
                Component.m_237115_("screen.immortal_cultivation_mod.life.occupation."
                    + person.m_128461_("Occupation")),
                person.m_128451_("Health"), person.m_128451_("Affinity")),
                detailX + 12, listY + 41, detailW - 24, 0xFF202020, 10);
        }
    }

    /**
     * Draws the profile, realm name, progress bar, detail lines, and the spell and method lists.
     */
    private void renderCultivation(GuiGraphics graphics, int x, int y, CompoundTag life) {
        renderProfile(graphics, x + 18, y + CONTENT_Y, 184, CONTENT_H, life);
        final int panelX = x + 210;
        final int panelW = 392;
        SystemGuiTextures.drawInsetPanel(graphics, panelX, y + CONTENT_Y, panelW, CONTENT_H);
        graphics.m_280653_(f_96547_, realmName(life.m_128451_("Realm")), panelX + panelW / 2,
            y + CONTENT_Y + 18, 0xFF17325E);
        drawLabel(graphics, "screen.immortal_cultivation_mod.life.cultivation_progress",
            panelX + 22, y + CONTENT_Y + 54, 0xFF202020);
        // Progress is floored at 0 and the requirement at 1, so the division never divides by
        // zero. The fill is capped at 1: 1500 of 1000 fills the bar while the text still reads
        // 1,500 / 1,000.
        final long progress = Math.max(0L, life.m_128454_("CultivationProgress"));
        final long required = Math.max(1L, life.m_128454_("CultivationProgressRequired"));
        SystemGuiTextures.drawProgressBar(graphics, panelX + 22, y + CONTENT_Y + 72,
            panelW - 44, 18, (float)Math.min(1.0, (double)progress / required));
        graphics.m_280137_(f_96547_, String.format(Locale.ROOT, "%,d / %,d",
            progress, required), panelX + panelW / 2, y + CONTENT_Y + 77, 0xFFFFFFFF);

        final int detailY = y + CONTENT_Y + 105;
        final int leftDetailX = panelX + 18;
        drawDetailLine(graphics, leftDetailX, detailY, "root", Component.m_237115_(
            "screen.immortal_cultivation_mod.life.root."
                + life.m_128461_("SpiritualRoot")));
        drawDetailLine(graphics, leftDetailX, detailY + 18, "stability",
            Component.m_237113_(Integer.toString(life.m_128451_("CultivationStability"))));
        drawDetailLine(graphics, leftDetailX, detailY + 36, "combat",
            Component.m_237113_(Integer.toString(life.m_128451_("Combat"))));
        drawDetailLine(graphics, leftDetailX, detailY + 54, "lifespan", Component.m_237113_(life.m_128451_("Age")
            + " / " + life.m_128451_("MaximumLifespan")));
        drawDetailLine(graphics, leftDetailX, detailY + 72, "realm_hp", Component.m_237113_(
            String.format(Locale.ROOT, "%,d", life.m_128451_("RealmMaxHp"))));
        drawDetailLine(graphics, leftDetailX, detailY + 90, "realm_qi", Component.m_237113_(
            String.format(Locale.ROOT, "%,d", life.m_128451_("RealmMaxQi"))));
        CultivationMethods.MethodDef method = CultivationMethods.get(life.m_128461_("ActiveMethod"));
        Component methodName = method == null
            ? Component.m_237115_("screen.immortal_cultivation_mod.life.none")
            : Component.m_237115_(method.nameKey());
        drawTrimmed(graphics, Component.m_237110_(
            "screen.immortal_cultivation_mod.life.detail.method", methodName),
            leftDetailX, detailY + 108, 172, 0xFF202020);

        final int spellX = panelX + 209;
        graphics.m_280614_(f_96547_, Component.m_237115_(
            "screen.immortal_cultivation_mod.life.learned_spells"), spellX, detailY,
            0xFF17325E, false);
        final ListTag spells = life.m_128437_("DiscoveredSpells", 8);
        // The spell list shows four rows. The scroll is clamped here as well because the list can
        // shrink between scroll events; six spells allow offsets 0 to 2.
        cultivationScroll = Mth.m_14045_(cultivationScroll, 0, Math.max(0, spells.size() - 4));
        for (int row = 0; row < 4; row++) {
            int index = cultivationScroll + row;
            if (index >= spells.size()) {
                break;
            }
            ModSpells.SpellDef spell = ModSpells.get(spells.m_128778_(index));
            Component name = spell == null ? Component.m_237113_(spells.m_128778_(index)) : spell.name();
            drawTrimmed(graphics, name, spellX + 6, detailY + 18 + row * 15,
                145, 0xFF202020);
        }
        SystemGuiTextures.drawVerticalScrollbar(graphics, panelX + panelW - 17, detailY + 15,
            12, 65, cultivationScroll, 4, spells.size());
        graphics.m_280614_(f_96547_, Component.m_237115_(
            "screen.immortal_cultivation_mod.life.learned_methods"), spellX, detailY + 82,
            0xFF17325E, false);
        ListTag methods = life.m_128437_("LearnedMethods", 8);
        // Learned methods show only the first three, with no scrolling; an unknown id is shown as
        // its raw string.
        for (int row = 0; row < Math.min(3, methods.size()); row++) {
            String methodId = methods.m_128778_(row);
            CultivationMethods.MethodDef learned = CultivationMethods.get(methodId);
            Component name = learned == null ? Component.m_237113_(methodId)
                : Component.m_237115_(learned.nameKey());
            drawTrimmed(graphics, name, spellX + 6, detailY + 100 + row * 15, 157, 0xFF202020);
        }
    }

    /**
     * Draws only the panel, the action-point header and help text; the activity buttons come from
     * initActivityWidgets.
     */
    private void renderActivities(GuiGraphics graphics, int x, int y, CompoundTag life) {
        SystemGuiTextures.drawInsetPanel(graphics, x + 18, y + CONTENT_Y, WINDOW_W - 36, CONTENT_H);
        graphics.m_280653_(f_96547_, Component.m_237110_(
            "screen.immortal_cultivation_mod.life.activities_header",
            life.m_128451_("AnnualActionPoints")), x + WINDOW_W / 2, y + CONTENT_Y + 15,
            0xFF17325E);
        drawCenteredWrapped(graphics, Component.m_237115_(
            "screen.immortal_cultivation_mod.life.activities_help"), x + WINDOW_W / 2,
            y + CONTENT_Y + 205, WINDOW_W - 120, 0xFF4A4A4A);
    }

    /**
     * The left panel lists wealth and other stats, then six inventory rows from assetScroll, each
     * with icon, name and count. The right panel shows Insight and the upgrade names, green when
     * owned, lined up with the buy buttons from initUpgradeWidgets.
     */
    private void renderAssets(GuiGraphics graphics, int x, int y, CompoundTag life) {
        final int panelY = y + CONTENT_Y;
        SystemGuiTextures.drawInsetPanel(graphics, x + 18, panelY, 350, CONTENT_H);
        SystemGuiTextures.drawInsetPanel(graphics, x + 378, panelY, 224, CONTENT_H);
        final int lineY = panelY + 12;
        drawDetailLine(graphics, x + 35, lineY, "wealth", Component.m_237113_(
            String.format(Locale.ROOT, "%,d", life.m_128454_("Wealth"))));
        drawDetailLine(graphics, x + 35, lineY + 17, "occupation", Component.m_237115_(
            "screen.immortal_cultivation_mod.life.occupation." + life.m_128461_("Occupation")));
        drawDetailLine(graphics, x + 35, lineY + 34, "sect", Component.m_237115_(
            "screen.immortal_cultivation_mod.life.sect." + life.m_128461_("Sect")));
        drawDetailLine(graphics, x + 35, lineY + 51, "morality",
            Component.m_237113_(Integer.toString(life.m_128451_("Morality"))));
        drawDetailLine(graphics, x + 35, lineY + 68, "reputation",
            Component.m_237113_(Integer.toString(life.m_128451_("Reputation"))));
        drawDetailLine(graphics, x + 35, lineY + 85, "medical",
            Component.m_237113_(Integer.toString(life.m_128451_("Medical"))));
        drawDetailLine(graphics, x + 35, lineY + 102, "alchemy",
            Component.m_237113_(Integer.toString(life.m_128451_("Alchemy"))));
        drawDetailLine(graphics, x + 35, lineY + 119, "family", Component.m_237115_(
            "screen.immortal_cultivation_mod.life.family." + life.m_128461_("Family")));

        ListTag inventory = life.m_128437_("Inventory", 10);
        graphics.m_280614_(f_96547_, Component.m_237115_(
            "screen.immortal_cultivation_mod.life.carried_items"), x + 35, lineY + 143,
            0xFF17325E, false);
        assetScroll = Mth.m_14045_(assetScroll, 0, Math.max(0, inventory.size() - 6));
        for (int row = 0; row < 6; row++) {
            int index = assetScroll + row;
            if (index >= inventory.size()) {
                break;
            }
            CompoundTag entry = inventory.m_128728_(index);
            // An id that fails to parse or names no registered item resolves to air. The raw id
            // string is then shown without an icon, so unknown ids still appear in the list.
            ResourceLocation id = ResourceLocation.m_135820_(entry.m_128461_("Id"));
            Item item = id == null ? Items.f_41852_
                : BuiltInRegistries.f_257033_.m_7745_(id);
            Component itemName = item == Items.f_41852_ ? Component.m_237113_(entry.m_128461_("Id"))
                : Component.m_237115_(item.m_5524_());
            int itemY = lineY + 160 + row * 18;
            if (item != Items.f_41852_) {
                graphics.m_280480_(new ItemStack(item), x + 36, itemY - 4);
            }
            drawTrimmed(graphics, itemName.m_6881_().m_130946_(" x" + entry.m_128451_("Count")),
                x + 56, itemY, 278, 0xFF202020);
        }
        SystemGuiTextures.drawVerticalScrollbar(graphics, x + 346, lineY + 156,
            12, 109, assetScroll, 6, inventory.size());

        graphics.m_280653_(f_96547_, Component.m_237110_(
            "screen.immortal_cultivation_mod.life.insight_shop", life.m_128451_("Insight")),
            x + 490, panelY + 14, 0xFF17325E);
        String[] upgrades = {
            "danger_sense", "previous_luck", "family_blessing", "continuous_memory",
            "inheritance_expansion", "fate_not_end", "fate_retention"
        };
        for (int i = 0; i < upgrades.length; i++) {
            drawTrimmed(graphics, Component.m_237115_(
                "screen.immortal_cultivation_mod.life.upgrade." + upgrades[i]),
                x + 394, panelY + 28 + i * 35, 188,
                hasUpgrade(life, upgrades[i]) ? 0xFF1F6A2D : 0xFF202020);
        }
    }

    /**
     * Shows the full history with a scrollbar; renderHistory runs in scroll mode here, so 15 lines
     * show from historyScroll.
     */
    private void renderRecord(GuiGraphics graphics, int x, int y, CompoundTag life) {
        final int panelX = x + 18;
        final int panelY = y + CONTENT_Y;
        SystemGuiTextures.drawInsetPanel(graphics, panelX, panelY, WINDOW_W - 36, CONTENT_H);
        renderHistory(graphics, life, panelX + 15, panelY + 14, WINDOW_W - 66,
            HISTORY_VISIBLE_LINES, false);
        final ListTag history = life.m_128437_("History", 10);
        SystemGuiTextures.drawVerticalScrollbar(graphics, panelX + WINDOW_W - 57, panelY + 7,
            12, 260, historyScroll, HISTORY_VISIBLE_LINES, history.size());
    }

    /**
     * Draws up to visible entries 14 apart, each as age plus translated key, trimmed to one line.
     * Newest mode pins the view to the end. Otherwise it starts at historyScroll clamped to
     * 0..size-visible, so 30 entries with scroll 20 start at 15.
     */
    private void renderHistory(GuiGraphics graphics, CompoundTag life, int x, int y, int width,
        int visible, boolean newest) {
        ListTag history = life.m_128437_("History", 10);
        int start = newest ? Math.max(0, history.size() - visible)
            : Mth.m_14045_(historyScroll, 0, Math.max(0, history.size() - visible));
        int end = Math.min(history.size(), start + visible);
        int lineY = y;
        for (int i = start; i < end; i++) {
            CompoundTag entry = history.m_128728_(i);
            Component line = Component.m_237110_("screen.immortal_cultivation_mod.life.log_line",
                entry.m_128451_("Age"), Component.m_237115_(entry.m_128461_("Key")));
            drawTrimmed(graphics, line, x, lineY, width, 0xFF202020);
            lineY += 14;
        }
    }

    /**
     * Ending screen: the ending name, age, highest realm, wealth, score and insight earned, then a
     * line saying whether the inheritance reward has been claimed.
     */
    private void renderFinished(GuiGraphics graphics, int x, int y, CompoundTag life) {
        final int panelX = x + 54;
        final int panelY = y + 76;
        final int panelW = WINDOW_W - 108;
        SystemGuiTextures.drawInsetPanel(graphics, panelX, panelY, panelW, 210);
        graphics.m_280653_(f_96547_, Component.m_237115_("screen.immortal_cultivation_mod.life.ending_title"),
            x + WINDOW_W / 2, panelY + 15, 0xFF17325E);
        graphics.m_280653_(f_96547_, Component.m_237115_("screen.immortal_cultivation_mod.life.ending."
            + life.m_128461_("Ending")), x + WINDOW_W / 2, panelY + 39, 0xFF7A201D);
        int leftX = panelX + 42;
        int valueY = panelY + 69;
        drawSummary(graphics, leftX, valueY, "age", life.m_128451_("Age"));
        drawSummaryComponent(graphics, leftX, valueY + 22, "highest_realm",
            realmName(life.m_128451_("HighestRealm")));
        drawSummary(graphics, leftX, valueY + 44, "wealth", life.m_128454_("Wealth"));
        drawSummary(graphics, leftX, valueY + 66, "score", life.m_128454_("Score"));
        drawSummary(graphics, leftX, valueY + 88, "insight_earned", life.m_128451_("InsightEarned"));
        graphics.m_280653_(f_96547_, Component.m_237115_(life.m_128471_("RewardClaimed")
            ? "screen.immortal_cultivation_mod.life.reward_claimed"
            : "screen.immortal_cultivation_mod.life.choose_inheritance"),
            x + WINDOW_W / 2, panelY + 181, 0xFF3B3B3B);
    }

    /**
     * Formats the number with grouping separators in the root locale, e.g. 1234567 as 1,234,567,
     * before it becomes the summary line's argument.
     */
    private void drawSummary(GuiGraphics graphics, int x, int y, String key, long value) {
        drawSummaryComponent(graphics, x, y, key,
            Component.m_237113_(String.format(Locale.ROOT, "%,d", value)));
    }

    /**
     * Appends a danger label when the choice carries a Danger value of the type checked; the level
     * becomes part of the key, e.g. one ending in life.danger.2.
     */
    private Component choiceLabel(CompoundTag choice) {
        Component label = Component.m_237115_(choice.m_128461_("TextKey"));
        if (choice.m_128425_("Danger", 3)) {
            label = label.m_6881_().m_130946_(" ").m_7220_(
                Component.m_237115_("screen.immortal_cultivation_mod.life.danger."
                    + choice.m_128451_("Danger")));
        }
        return label;
    }

    private void drawSummaryComponent(GuiGraphics graphics, int x, int y, String key, Component value) {
        graphics.m_280614_(f_96547_, Component.m_237110_(
            "screen.immortal_cultivation_mod.life.summary." + key, value), x, y,
            0xFF202020, false);
    }

    private void drawValue(GuiGraphics graphics, String key, int value, int x, int y) {
        graphics.m_280614_(f_96547_, Component.m_237110_(
            "screen.immortal_cultivation_mod.life." + key, value), x, y, 0xFF202020, false);
    }

    private void drawDetailLine(GuiGraphics graphics, int x, int y, String key, Component value) {
        graphics.m_280614_(f_96547_, Component.m_237110_(
            "screen.immortal_cultivation_mod.life.detail." + key, value), x, y, 0xFF202020, false);
    }

    private void drawLabel(GuiGraphics graphics, String key, int x, int y, int color) {
        graphics.m_280614_(f_96547_, Component.m_237115_(key), x, y, color, false);
    }

    private void drawWrapped(GuiGraphics graphics, Component text, int x, int y, int width,
        int color, int maximumLines) {
        List<FormattedCharSequence> lines = f_96547_.m_92923_(text, width);
        for (int i = 0; i < Math.min(maximumLines, lines.size()); i++) {
            graphics.m_280649_(f_96547_, lines.get(i), x, y + i * 13, color, false);
        }
    }

    /**
     * Centred variant with no line cap and 14-unit spacing.
     */
    private void drawCenteredWrapped(GuiGraphics graphics, Component text, int centerX, int y,
        int width, int color) {
        List<FormattedCharSequence> lines = f_96547_.m_92923_(text, width);
        for (int i = 0; i < lines.size(); i++) {
            graphics.m_280364_(f_96547_, lines.get(i), centerX, y + i * 14, color);
        }
    }

    private void drawTrimmed(GuiGraphics graphics, Component text, int x, int y, int width, int color) {
        drawTrimmed(graphics, text, x, y, width, color, false);
    }

    /**
     * Wraps to the width but draws only the first line, so overflow is cut at the wrap point with
     * no ellipsis; text that yields no lines draws nothing.
     */
    private void drawTrimmed(GuiGraphics graphics, Component text, int x, int y, int width,
        int color, boolean shadow) {
        List<FormattedCharSequence> lines = f_96547_.m_92923_(text, width);
        if (!lines.isEmpty()) {
            graphics.m_280649_(f_96547_, GameApi.getFirst(lines), x, y, color, shadow);
        }
    }

    /**
     * Uses the translation when the key exists. Otherwise it shows the raw relation with
     * underscores turned into spaces, e.g. elder_brother becomes elder brother, and Unknown when
     * nothing is left.
     */
    private Component relationName(String relation) {
        String key = "screen.immortal_cultivation_mod.life.relation." + relation;
        if (I18n.m_118936_(key)) {
            return Component.m_237115_(key);
        }
        String readable = relation.replace('_', ' ').trim();
        if (readable.isEmpty()) {
            readable = "Unknown";
        }
        return Component.m_237113_(readable);
    }

    /**
     * Three stages per major realm: realm 1 is major 1 stage 0, realm 4 is major 2 stage 0, and
     * realm 6 is major 2 stage 2. Major is capped at 9, so realm 30 reads major 9 stage 2; zero or
     * below is mortal.
     */
    private Component realmName(int realm) {
        if (realm <= 0) {
            return Component.m_237115_("screen.immortal_cultivation_mod.life.realm.mortal");
        }
        int major = Math.min(9, ((realm - 1) / 3) + 1);
        int stage = Math.floorMod(realm - 1, 3);
        return Component.m_237115_("screen.immortal_cultivation_mod.life.realm." + major)
            .m_130946_(" ").m_7220_(Component.m_237115_("screen.immortal_cultivation_mod.life.stage."
                + stage));
    }

    /**
     * All reads of the life go through here. When the state has no LifeSimulation compound an
     * empty one comes back, which hasGeneratedLife treats as no life yet.
     */
    private CompoundTag life() {
        return state.m_128469_("LifeSimulation");
    }

    /**
     * A life counts as generated once it has a Name string.
     */
    private boolean hasGeneratedLife(CompoundTag life) {
        return life.m_128425_("Name", 8);
    }

    private boolean hasUpgrade(CompoundTag life, String id) {
        ListTag upgrades = life.m_128437_("Upgrades", 8);
        for (int i = 0; i < upgrades.size(); i++) {
            if (id.equals(upgrades.m_128778_(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Acting needs an active, living life with no open event and at least one action point left.
     * activityAvailable and several button builders depend on this.
     */
    private boolean canAct(CompoundTag life) {
        return life.m_128471_("Active") && life.m_128471_("Alive")
            && !life.m_128425_("CurrentEvent", 10)
            && life.m_128451_("AnnualActionPoints") > 0;
    }

    /**
     * Adds per-activity rules on top of canAct. Cultivate and seclusion need a realm above 0 and a
     * non-blank active method, practice needs a realm, work needs age 12, and sect missions need a
     * sect; anything else needs only canAct.
     */
    private boolean activityAvailable(CompoundTag life, String activity) {
        if (!canAct(life)) {
            return false;
        }
        return switch (activity) {
            case "cultivate", "seclusion" -> life.m_128451_("Realm") > 0
                && !life.m_128461_("ActiveMethod").isBlank();
            case "practice" -> life.m_128451_("Realm") > 0;
            case "work" -> life.m_128451_("Age") >= 12;
            case "sect_mission" -> !"none".equals(life.m_128461_("Sect"));
            default -> true;
        };
    }

    /**
     * Keeps offsets inside the new list sizes after an update; for example, 12 relationships allow
     * relationshipScroll 0 to 3. The cultivation and asset scrolls are clamped when drawn instead.
     */
    private void clampScrolls() {
        CompoundTag life = life();
        ListTag history = life.m_128437_("History", 10);
        historyScroll = Mth.m_14045_(historyScroll, 0, Math.max(0, history.size() - HISTORY_VISIBLE_LINES));
        ListTag relationships = life.m_128437_("Relationships", 10);
        relationshipScroll = Mth.m_14045_(relationshipScroll, 0, Math.max(0, relationships.size() - 9));
        selectedRelationship = Mth.m_14045_(selectedRelationship, 0, Math.max(0, relationships.size() - 1));
    }

    /**
     * Fits the 620×390 window into the screen minus the margin, never above 0.82 and never below
     * 0.1. An 854×480 screen gives fits of 1.36 and 1.2, so 0.82 is used; a 500×300 screen gives
     * 0.787 and 0.738, so 0.738 is used.
     */
    private float uiScale() {
        final float fit = Math.min(
            Math.max(1.0F, f_96543_ - MARGIN) / WINDOW_W,
            Math.max(1.0F, f_96544_ - MARGIN) / WINDOW_H);
        return Math.max(0.1F, Math.min(DEFAULT_SCALE, fit));
    }

    /**
     * Both windows share the same design size, so one layout call serves either.
     */
    private SystemWindowState.ContentLayout contentLayout(final SystemWindowState window) {
        return window.contentLayout(WINDOW_W, WINDOW_H);
    }

    /**
     * Window bounds are in UI units but the clip works in unscaled screen units, so they are
     * multiplied by the scale. The start is floored and the end ceiled so the rectangle covers
     * partial pixels.
     */
    private void enableWindowScissor(final GuiGraphics graphics, final SystemWindowState window) {
        final float scale = uiScale();
        graphics.m_280588_(
            (int)Math.floor(window.x() * scale),
            (int)Math.floor(window.y() * scale),
            (int)Math.ceil((window.x() + window.width()) * scale),
            (int)Math.ceil((window.y() + window.renderedHeight()) * scale));
    }

    /**
     * Cuts the title to the space left of the title bar's right-hand limit. When the title does
     * not fit and there is room for the dots, it is cut shorter by their width and ... is
     * appended.
     */
    private void drawWindowTitle(final GuiGraphics graphics, final Component title,
        final int windowX, final int windowY, final int windowWidth) {
        final int textX = windowX + 13;
        final int maximumWidth = Math.max(0,
            SystemGuiTextures.titleTextRight(windowX, windowWidth) - textX);
        String value = title.getString();
        String visible = f_96547_.m_92834_(value, maximumWidth);
        if (!visible.equals(value) && maximumWidth > f_96547_.m_92895_("...")) {
            visible = f_96547_.m_92834_(value,
                maximumWidth - f_96547_.m_92895_("...")) + "...";
        }
        graphics.m_280056_(f_96547_, visible, textX, windowY + 13, 0xFFFFFFFF, true);
    }

    /**
     * Right-aligns insight, and attempts 12 units to its left with the constant 3 as its second
     * argument, but only where both clear the title plus a 10-unit gap. If they do not, attempts
     * alone is tried at the right edge, and if that still overlaps nothing is drawn.
     */
    private void drawMainTitleDetails(final GuiGraphics graphics, final CompoundTag life,
        final int x, final int y) {
        final Component title = Component.m_237115_(
            "system.immortal_cultivation_mod.life_simulation");
        final Component attempts = Component.m_237110_(
            "screen.immortal_cultivation_mod.life.attempts",
            life.m_128451_("Attempts"), 3);
        final Component insight = Component.m_237110_(
            "screen.immortal_cultivation_mod.life.insight", life.m_128451_("Insight"));
        final int right = SystemGuiTextures.titleTextRight(x, windowState.width()) - 4;
        final int titleWidth = Math.min(f_96547_.m_92852_(title),
            Math.max(0, right - (x + 13)));
        final int titleRight = x + 13 + titleWidth + 10;
        final int insightX = right - f_96547_.m_92852_(insight);
        final int attemptsX = insightX - 12 - f_96547_.m_92852_(attempts);
        if (attemptsX >= titleRight) {
            graphics.m_280614_(f_96547_, attempts, attemptsX, y + 14, 0xFFFFFFFF, true);
            graphics.m_280614_(f_96547_, insight, insightX, y + 14, 0xFFFFFFFF, true);
        } else {
            final int compactX = right - f_96547_.m_92852_(attempts);
            if (compactX >= titleRight) {
                graphics.m_280614_(f_96547_, attempts, compactX, y + 14, 0xFFFFFFFF, true);
            }
        }
    }

    /**
     * Desktop width in UI units, never smaller than one window; at scale 0.82 an 854-wide screen
     * gives 1041.
     */
    private int desktopWidth() {
        return Math.max(WINDOW_W, (int)Math.floor(f_96543_ / uiScale()));
    }

    private int desktopHeight() {
        return Math.max(WINDOW_H, (int)Math.floor(f_96544_ / uiScale()));
    }

    /**
     * Undoes uiScale so raw mouse positions are in UI units; every input handler does this first.
     */
    private double uiMouseX(final double mouseX) {
        return mouseX / uiScale();
    }

    private double uiMouseY(final double mouseY) {
        return mouseY / uiScale();
    }

    /**
     * Corner of the main window, from which all main-window layout offsets start.
     */
    private int left() {
        return windowState.x();
    }

    private int top() {
        return windowState.y();
    }

    /**
     * Finds the window under the mouse by stacking order and brings it to the front. A detached
     * hit sets detachedOnTop, and a main hit clears it when a detached window exists. Clicks on
     * neither window are ignored.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        mouseX = uiMouseX(mouseX);
        mouseY = uiMouseY(mouseY);
        final WindowLayer clickedWindow = windowAt(mouseX, mouseY);
        if (clickedWindow == null) {
            return false;
        }
        if (clickedWindow == WindowLayer.DETACHED) {
            detachedOnTop = true;
            return mouseClickedDetached(mouseX, mouseY, button);
        }
        if (detachedWindow != null) {
            detachedOnTop = false;
        }
        return mouseClickedMain(mouseX, mouseY, button);
    }

    /**
     * The close, minimize and maximize controls are checked first, then dragging, and only after
     * those the tabs and buttons. Anything taken by the earlier checks never reaches tab or button
     * handling. Minimize and maximize rebuild widgets because button bounds depend on the window
     * size.
     */
    private boolean mouseClickedMain(final double mouseX, final double mouseY, final int button) {
        if (button == 0 && SystemGuiTextures.isOverClose(mouseX, mouseY, left(), top(), windowState.width())) {
            m_7379_();
            return true;
        }
        if (button == 0 && SystemGuiTextures.isOverMinimize(mouseX, mouseY, left(), top(), windowState.width())) {
            windowState.toggleMinimize();
            m_232761_();
            return true;
        }
        if (button == 0 && SystemGuiTextures.isOverMaximize(mouseX, mouseY, left(), top(), windowState.width())) {
            windowState.toggleMaximize(desktopWidth(), desktopHeight());
            m_232761_();
            return true;
        }
        if (windowState.beginDrag(mouseX, mouseY, button, desktopWidth(), desktopHeight())) {
            return true;
        }
        if (windowState.isMinimized()) {
            return false;
        }
        if (button == 0) {
            // A second click on the same tab within 350 ms detaches or redocks it
            final Tab clickedTab = tabAt(mouseX, mouseY);
            if (clickedTab != null) {
                final long now = System.currentTimeMillis();
                if (clickedTab == lastClickedTab && now - lastTabClickMillis <= 350L) {
                    toggleDetached(clickedTab);
                    // Clearing the record means a third quick click starts a new pair instead of
                    // toggling again.
                    lastClickedTab = null;
                    lastTabClickMillis = 0L;
                    return true;
                }
                lastClickedTab = clickedTab;
                lastTabClickMillis = now;
            }
        }
        // Buttons get the first chance. A left click that no button takes on the relationships tab
        // may select a row.
        return clickButtonLayer(WindowLayer.MAIN, mouseX, mouseY, button)
            || button == 0 && selectedTab == Tab.RELATIONSHIPS
                && selectRelationshipAt(mouseX, mouseY, windowState);
    }

    /**
     * Same order as the main window, but the close control redocks the tab instead of closing the
     * screen.
     */
    private boolean mouseClickedDetached(final double mouseX, final double mouseY,
        final int button) {
        if (detachedWindow == null || detachedTab == null) {
            return false;
        }
        if (button == 0 && SystemGuiTextures.isOverClose(mouseX, mouseY,
                detachedWindow.x(), detachedWindow.y(), detachedWindow.width())) {
            redockTab();
            return true;
        }
        if (button == 0 && SystemGuiTextures.isOverMinimize(mouseX, mouseY,
                detachedWindow.x(), detachedWindow.y(), detachedWindow.width())) {
            detachedWindow.toggleMinimize();
            m_232761_();
            return true;
        }
        if (button == 0 && SystemGuiTextures.isOverMaximize(mouseX, mouseY,
                detachedWindow.x(), detachedWindow.y(), detachedWindow.width())) {
            detachedWindow.toggleMaximize(desktopWidth(), desktopHeight());
            m_232761_();
            return true;
        }
        if (detachedWindow.beginDrag(mouseX, mouseY, button, desktopWidth(), desktopHeight())) {
            return true;
        }
        if (detachedWindow.isMinimized()) {
            return false;
        }
        return clickButtonLayer(WindowLayer.DETACHED, mouseX, mouseY, button)
            || button == 0 && detachedTab == Tab.RELATIONSHIPS
                && selectRelationshipAt(mouseX, mouseY, detachedWindow);
    }

    /**
     * Passes the click to the base screen with only this layer's buttons visible, so a hidden
     * button of the other window at the same point cannot take it. Visibility is restored even if
     * the handler throws.
     */
    private boolean clickButtonLayer(final WindowLayer layer, final double mouseX,
        final double mouseY, final int button) {
        setButtonLayerVisibility(layer);
        try {
            return super.m_6375_(mouseX, mouseY, button);
        } finally {
            restoreButtonVisibility();
        }
    }

    /**
     * Returns the topmost window containing the point: the detached one is checked first when
     * detachedOnTop, the main one otherwise. Returns null when neither window contains the point.
     */
    private WindowLayer windowAt(final double mouseX, final double mouseY) {
        final boolean overMain = windowState.contains(mouseX, mouseY);
        final boolean overDetached = hasVisibleDetachedWindow() && detachedWindow.contains(mouseX, mouseY);
        if (detachedOnTop) {
            if (overDetached) {
                return WindowLayer.DETACHED;
            }
            return overMain ? WindowLayer.MAIN : null;
        }
        if (overMain) {
            return WindowLayer.MAIN;
        }
        return overDetached ? WindowLayer.DETACHED : null;
    }

    /**
     * The detached window counts as shown when both its fields are set and the life is generated,
     * active and not finished; render and windowAt both use this.
     */
    private boolean hasVisibleDetachedWindow() {
        final CompoundTag life = life();
        return detachedWindow != null && detachedTab != null && hasGeneratedLife(life)
            && life.m_128471_("Active") && !life.m_128471_("Finished");
    }

    /**
     * Maps the mouse into the main window's design space and tests the tab row at top+42, 19 high.
     * Each tab spans 80 units from left+19+i*83, so design x left+100 falls in the gap after the
     * first tab and returns null.
     */
    private Tab tabAt(double mouseX, double mouseY) {
        final SystemWindowState.ContentLayout layout = contentLayout(windowState);
        mouseX = layout.virtualX(mouseX);
        mouseY = layout.virtualY(mouseY);
        final int firstX = left() + 19;
        final int tabY = top() + 42;
        if (mouseY < tabY || mouseY >= tabY + 19) {
            return null;
        }
        for (int i = 0; i < Tab.values().length; i++) {
            final int tabX = firstX + i * TAB_STEP;
            if (mouseX >= tabX && mouseX < tabX + TAB_WIDTH) {
                return Tab.values()[i];
            }
        }
        return null;
    }

    /**
     * Double-clicking the tab that is already detached redocks it. Any other tab replaces it in a
     * fresh window placed beside the main window and on top. If the main window was showing that
     * tab, it moves to the first other tab in enum order: LIFE, or RELATIONSHIPS when LIFE itself
     * was detached.
     */
    private void toggleDetached(final Tab tab) {
        if (detachedTab == tab) {
            redockTab();
            return;
        }
        detachedTab = tab;
        detachedWindow = new SystemWindowState(WINDOW_W, WINDOW_H);
        detachedOnTop = true;
        detachedWindow.placeNextTo(windowState, desktopWidth(), desktopHeight());
        if (selectedTab == tab) {
            for (Tab candidate : Tab.values()) {
                if (candidate != tab) {
                    selectedTab = candidate;
                    break;
                }
            }
        }
        m_232761_();
    }

    /**
     * Returns the detached tab to the main window and selects it there, so its content stays in
     * view.
     */
    private void redockTab() {
        if (detachedTab != null) {
            selectedTab = detachedTab;
        }
        detachedTab = null;
        detachedWindow = null;
        m_232761_();
    }

    /**
     * Follows renderRelationships' geometry: the list starts at window x+24 and y+CONTENT_Y+8 and
     * is 344 wide, with 9 rows of 28. A design y 60 below the list top gives row 2 and index
     * relationshipScroll+2. Clicks past the last person return false, so the click is not
     * consumed.
     */
    private boolean selectRelationshipAt(double mouseX, double mouseY,
        final SystemWindowState window) {
        final SystemWindowState.ContentLayout layout = contentLayout(window);
        mouseX = layout.virtualX(mouseX);
        mouseY = layout.virtualY(mouseY);
        final int x = window.x();
        final int y = window.y();
        final int listX = x + 24;
        final int listY = y + CONTENT_Y + 8;
        if (mouseX < listX || mouseX >= listX + 372 - 28 || mouseY < listY || mouseY >= listY + 252) {
            return false;
        }
        final int row = (int)((mouseY - listY) / 28.0);
        final int index = relationshipScroll + row;
        if (index >= life().m_128437_("Relationships", 10).size()) {
            return false;
        }
        selectedRelationship = index;
        m_232761_();
        return true;
    }

    /**
     * Scrolls the list of the tab under the mouse by one row per event, using only the sign of
     * scrollY, so scrolling up lowers the offset. Tabs without a list pass the scroll to the base
     * screen with only the hovered window's buttons visible.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double scrollY) {
        mouseX = uiMouseX(mouseX);
        mouseY = uiMouseY(mouseY);
        final WindowLayer scrollWindow = windowAt(mouseX, mouseY);
        if (scrollWindow == null) {
            return false;
        }
        final Tab scrollTab = scrollWindow == WindowLayer.DETACHED
            ? detachedTab : selectedTab;
        if (scrollTab == Tab.RECORD) {
            int maximum = Math.max(0, life().m_128437_("History", 10).size() - HISTORY_VISIBLE_LINES);
            historyScroll = Mth.m_14045_(historyScroll - (int)Math.signum(scrollY), 0, maximum);
            return true;
        }
        if (scrollTab == Tab.RELATIONSHIPS) {
            int maximum = Math.max(0, life().m_128437_("Relationships", 10).size() - 9);
            relationshipScroll = Mth.m_14045_(relationshipScroll - (int)Math.signum(scrollY), 0, maximum);
            return true;
        }
        if (scrollTab == Tab.CULTIVATION) {
            int maximum = Math.max(0, life().m_128437_("DiscoveredSpells", 8).size() - 4);
            cultivationScroll = Mth.m_14045_(cultivationScroll - (int)Math.signum(scrollY), 0, maximum);
            return true;
        }
        if (scrollTab == Tab.ASSETS) {
            int maximum = Math.max(0, life().m_128437_("Inventory", 10).size() - 6);
            assetScroll = Mth.m_14045_(assetScroll - (int)Math.signum(scrollY), 0, maximum);
            return true;
        }
        setButtonLayerVisibility(scrollWindow);
        try {
            return super.m_6050_(mouseX, mouseY, scrollY);
        } finally {
            restoreButtonVisibility();
        }
    }

    /**
     * Ends whichever window drag is under way, checking the detached window first, and consumes
     * the release; otherwise it forwards the release in UI units.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (detachedWindow != null && detachedWindow.isDragging()) {
            detachedWindow.endDrag();
            return true;
        }
        if (windowState.isDragging()) {
            windowState.endDrag();
            return true;
        }
        return super.m_6348_(uiMouseX(mouseX), uiMouseY(mouseY), button);
    }

    /**
     * Offers the drag to the detached window first, then to the main one; a move rebuilds widgets
     * so buttons follow the window. Any other drag has its deltas divided by the scale too,
     * keeping them in the same units as the position.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        final double scaledMouseX = uiMouseX(mouseX);
        final double scaledMouseY = uiMouseY(mouseY);
        if (detachedWindow != null && button == 0
                && detachedWindow.dragTo(scaledMouseX, scaledMouseY, desktopWidth(), desktopHeight())) {
            m_232761_();
            return true;
        }
        if (button == 0 && windowState.dragTo(scaledMouseX, scaledMouseY, desktopWidth(), desktopHeight())) {
            m_232761_();
            return true;
        }
        final float scale = uiScale();
        return super.m_7979_(scaledMouseX, scaledMouseY, button, dragX / scale, dragY / scale);
    }

    /**
     * Forwards mouse moves in UI units so widget hover matches the scaled drawing.
     */
    @Override
    public void m_94757_(double mouseX, double mouseY) {
        super.m_94757_(uiMouseX(mouseX), uiMouseY(mouseY));
    }

    /**
     * Tells the server the screen closed, but only while the client and its player exist.
     */
    @Override
    public void m_7861_() {
        if (f_96541_ != null && f_96541_.f_91074_ != null) {
            PacketDistributor.sendToServer(new OuterSystemPayloads.ServerboundClose());
        }
        super.m_7861_();
    }

    /**
     * Left empty because render paints its own dimming fill over the whole screen.
     */
    @Override
    public void m_280273_(GuiGraphics graphics) {
    }

    /**
     * The game keeps running while this screen is open.
     */
    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Declaration order sets tab button positions, tabAt hit testing and the fallback tab in
     * toggleDetached; id forms the label key.
     */
    private enum Tab {
        LIFE("life"),
        RELATIONSHIPS("relationships"),
        CULTIVATION("cultivation"),
        ACTIVITIES("activities"),
        MAP("map"),
        ASSETS("assets"),
        RECORD("record");

        private final String id;

        Tab(final String id) {
            this.id = id;
        }

        private Component label() {
            return Component.m_237115_("screen.immortal_cultivation_mod.life.tab." + id);
        }
    }

    /**
     * Which window a button belongs to, and which window the mouse is over.
     */
    private enum WindowLayer {
        MAIN,
        DETACHED
    }

    /**
     * Declaration order sets the layer buttons left to right; id builds both the button label and
     * the caption key shown in the map's corner.
     */
    private enum MapLayer {
        TERRAIN("terrain"),
        FACTION("faction"),
        QI("qi"),
        DANGER("danger"),
        TRADE("trade"),
        RUMOR("rumor");

        private final String id;

        MapLayer(final String id) {
            this.id = id;
        }

        private Component label() {
            return Component.m_237115_(
                "screen.immortal_cultivation_mod.life.map.layer." + id);
        }
    }
}
