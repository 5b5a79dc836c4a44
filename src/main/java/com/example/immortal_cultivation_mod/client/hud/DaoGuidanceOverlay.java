/*
 * Draws the guidance HUD: a panel for the tracked chapter's current objective, plus a timed notice
 * banner. Both read their state from DaoGuidanceClient. render exits when minecraft.f_91074_ is
 * null or the f_92062_ flag of f_91066_ is set. Otherwise it calls renderTracked and then
 * renderNotice, so the notice is drawn over the panel where they overlap. All text comes from
 * translation keys built with DaoGuidanceContent.chapterKey and objectiveKey or fixed prefixes,
 * and some messages include the open-guidance key binding name. The private constructor leaves
 * INSTANCE as the single layer, registered under HUD_ID.
 */
package com.example.immortal_cultivation_mod.client.hud;

import com.example.immortal_cultivation_mod.client.DaoGuidanceClient;
import com.example.immortal_cultivation_mod.client.ModKeyMappings;
import com.example.immortal_cultivation_mod.forgecompat.DeltaTracker;
import com.example.immortal_cultivation_mod.forgecompat.LayeredDraw;
import com.example.immortal_cultivation_mod.guidance.DaoGuidanceContent;
import com.example.immortal_cultivation_mod.network.DaoGuidancePayloads;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class DaoGuidanceOverlay implements LayeredDraw.Layer {
    public static final ResourceLocation HUD_ID = new ResourceLocation("immortal_cultivation_mod", "dao_guidance");
    public static final DaoGuidanceOverlay INSTANCE = new DaoGuidanceOverlay();

    /**
     * Panel width in pixels. The progress bar width and the right-aligned count are both laid out
     * from it.
     */
    private static final int WIDTH = 224;

    private DaoGuidanceOverlay() {}

    @Override
    public void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91066_.f_92062_) {
            return;
        }
        renderTracked(graphics, minecraft);
        renderNotice(graphics, minecraft);
    }

    private static void renderTracked(GuiGraphics graphics, Minecraft minecraft) {
        // Nothing is drawn in any of these cases: no chapter exists for the tracked id, the
        // chapter is undiscovered or complete, or objectiveIndex has run past the last objective.
        // The last check also keeps the get below in range.
        String chapterId = DaoGuidanceClient.trackedChapter();
        DaoGuidanceContent.Chapter chapter = DaoGuidanceContent.chapter(chapterId);
        if (chapter == null) {
            return;
        }
        DaoGuidancePayloads.ChapterState state = DaoGuidanceClient.state(chapterId);
        if (!state.discovered() || state.complete() || state.objectiveIndex() >= chapter.objectives().size()) {
            return;
        }
        DaoGuidanceContent.Objective objective = chapter.objectives().get(state.objectiveIndex());

        int x = 10;
        int y = 34;
        boolean cavePrompt = "find_enlightenment_pill".equals(objective.action());
        // The 61-pixel panel makes room for a third row at y+36, holding the progress bar or the
        // cave line. Because the bar wins in the else-if, a cave objective with a target above 1
        // shows the bar instead. The bottom prompt sits at y+height-11, which is y+50 in the tall
        // panel and y+38 in the short one.
        int height = objective.target() > 1 || cavePrompt ? 61 : 49;
        graphics.m_280509_(x, y, x + WIDTH, y + height, 0xA0181E1B);
        graphics.m_280637_(x, y, WIDTH, height, 0xBB9B7C43);

        Component title = Component.m_237110_(
            "hud.immortal_cultivation_mod.dao_guidance.title",
            Component.m_237115_(DaoGuidanceContent.chapterKey(chapterId, "name")));
        graphics.m_280614_(minecraft.f_91062_, title, x + 8, y + 7, 0xFFE8D6A1, true);

        Component objectiveName = Component.m_237115_(DaoGuidanceContent.objectiveKey(
            chapterId, objective.id(), "name"));
        graphics.m_280614_(minecraft.f_91062_, objectiveName, x + 8, y + 22, 0xFFF1ECE0, true);

        if (objective.target() > 1) {
            // progress is capped at target so the fill never passes its track. With target 5 and
            // progress 3 the fill is 208*3/5 = 124 pixels. Multiplying before the integer division
            // keeps small fills from rounding down to zero.
            int progress = Math.min(objective.target(), state.progress());
            int barX = x + 8;
            int barY = y + 36;
            int barWidth = WIDTH - 16;
            graphics.m_280509_(barX, barY, barX + barWidth, barY + 7, 0xAA323A34);
            graphics.m_280509_(barX, barY, barX + barWidth * progress / objective.target(), barY + 7, 0xDD668670);
            Component count = Component.m_237113_(progress + " / " + objective.target());
            // The count is right-aligned by subtracting its text width from the panel's inner
            // right edge at x+WIDTH-8.
            graphics.m_280614_(minecraft.f_91062_, count, x + WIDTH - 8 - minecraft.f_91062_.m_92852_(count), y + 47,
                0xFFD8D2C5, false);
        } else if (cavePrompt) {
            graphics.m_280614_(minecraft.f_91062_, caveGuidance(minecraft), x + 8, y + 36, 0xFFBBD6C5, false);
        }

        Component keyName = ModKeyMappings.OPEN_DAO_GUIDANCE.get().m_90863_();
        Component prompt = Component.m_237110_("hud.immortal_cultivation_mod.dao_guidance.open", keyName);
        graphics.m_280614_(minecraft.f_91062_, prompt, x + 8, y + height - 11, 0xFFAAA497, false);
    }

    private static Component caveGuidance(Minecraft minecraft) {
        String key = "hud.immortal_cultivation_mod.dao_guidance.cave_";
        // Three outcomes are tried in order. cave_searching is used when no target is known.
        // cave_overworld is used when the client level is null or its dimension id string differs
        // from caveTargetDimension. Otherwise cave_target is filled with a direction and a
        // whole-number distance.
        if (!DaoGuidanceClient.hasCaveTarget()) {
            return Component.m_237115_(key + "searching");
        }
        boolean sameDimension = minecraft.f_91073_ != null
            && DaoGuidanceClient.caveTargetDimension().equals(minecraft.f_91073_.m_46472_().m_135782_().toString());
        if (!sameDimension) {
            return Component.m_237115_(key + "overworld");
        }
        // Direction and distance both come from DaoGuidanceClient, given the player's m_20185_ and
        // m_20189_ values.
        String direction = DaoGuidanceClient.caveTargetDirection(
            minecraft.f_91074_.m_20185_(), minecraft.f_91074_.m_20189_());
        int distance = DaoGuidanceClient.caveTargetDistance(
            minecraft.f_91074_.m_20185_(), minecraft.f_91074_.m_20189_());
        return Component.m_237110_(key + "target", direction, distance);
    }

    private static void renderNotice(GuiGraphics graphics, Minecraft minecraft) {
        int ticks = DaoGuidanceClient.noticeTicks();
        if (ticks <= 0) {
            return;
        }
        String kind = DaoGuidanceClient.noticeKind();
        // The notice stays at alpha 220 until its last 20 ticks, then fades linearly: 10 ticks
        // left gives fade 0.5 and alpha 110. The alpha is shifted into the top byte and ORed with
        // each 24-bit colour. With 220 as the ceiling, the banner is never fully opaque.
        float fade = Mth.m_14036_(ticks / 20.0F, 0.0f, 1.0f);
        int alpha = Mth.m_14045_(Math.round(fade * 220.0f), 0, 220);
        if ("complete".equals(kind)) {
            // Anchored high so the centre of the player's view stays clear.
            String id = DaoGuidanceClient.noticeId();
            // The completion box is 308 pixels wide and centred horizontally. Its first line sits
            // a quarter of the way down the screen, but never above y 48; a 240-pixel-high screen
            // puts it at 60.
            int centerX = graphics.m_280182_() / 2;
            int y = Math.max(48, graphics.m_280206_() / 4);
            graphics.m_280509_(centerX - 154, y - 9, centerX + 154, y + 44, (alpha << 24) | 0x172019);
            Component title = Component.m_237115_("hud.immortal_cultivation_mod.dao_guidance.complete");
            graphics.m_280653_(minecraft.f_91062_, title, centerX, y, (alpha << 24) | 0xF4D985);
            Component name = Component.m_237110_(
                "hud.immortal_cultivation_mod.dao_guidance.learned",
                Component.m_237115_(DaoGuidanceContent.chapterKey(id, "name")));
            graphics.m_280653_(minecraft.f_91062_, name, centerX, y + 17, (alpha << 24) | 0xF1ECE0);
            String nextId = DaoGuidanceClient.noticeNextId();
            // A blank next id leaves out the third line. The box keeps the same size either way.
            if (!nextId.isBlank()) {
                Component nextName = Component.m_237110_(
                    "hud.immortal_cultivation_mod.dao_guidance.next",
                    Component.m_237115_(DaoGuidanceContent.chapterKey(nextId, "name")));
                graphics.m_280653_(minecraft.f_91062_, nextName, centerX, y + 30, (alpha << 24) | 0xC6C0B2);
            }
            return;
        }
        String id = DaoGuidanceClient.noticeId();
        // Every kind other than hint, including unrecognised ones, is looked up under the unlock.
        // prefix.
        String messagePrefix = "hint".equals(kind) ? "hint." : "unlock.";
        String key = "guidance.immortal_cultivation_mod." + messagePrefix + id;
        Component message;
        // Only the qi_insufficient hint takes an argument: the current open-guidance key name.
        if ("hint".equals(kind) && "qi_insufficient".equals(id)) {
            Component keyName = ModKeyMappings.OPEN_DAO_GUIDANCE.get().m_90863_();
            message = Component.m_237110_(key, keyName);
        } else {
            message = Component.m_237115_(key);
        }
        // The banner is the message width plus 12 pixels of padding per side, capped at 300
        // pixels. It is centred horizontally and placed 78 pixels above the bottom edge.
        int width = Math.min(300, minecraft.f_91062_.m_92852_(message) + 24);
        int x = (graphics.m_280182_() - width) / 2;
        int y = graphics.m_280206_() - 78;
        graphics.m_280509_(x, y, x + width, y + 27, (alpha << 24) | 0x172019);
        graphics.m_280637_(x, y, width, 27, (alpha << 24) | 0x9B7C43);
        graphics.m_280653_(minecraft.f_91062_, message, graphics.m_280182_() / 2, y + 9, (alpha << 24) | 0xF1ECE0);
    }
}
