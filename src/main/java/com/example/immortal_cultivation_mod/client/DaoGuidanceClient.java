/*
 * Holds the latest dao guidance sync from the server and the notice currently on display, as
 * static state for the UI to read. accept replaces the whole chapter map and the cave target each
 * time. notice restarts a 100-tick countdown that the client tick lowers. The query methods answer
 * from this state and give an undiscovered default for any chapter the server did not list.
 * caveTargetDirection and caveTargetDistance measure from a given position to the centre of the
 * cave target block.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.guidance.DaoGuidanceContent;
import com.example.immortal_cultivation_mod.network.DaoGuidancePayloads;

import java.util.HashMap;
import java.util.Map;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** The client's copy of the player's dao guidance progress and the notice currently shown. */
@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT)
public final class DaoGuidanceClient {
    private static final int NOTICE_TICKS = 100;
    /**
     * Eight labels, one per 45-degree sector, starting from south and running clockwise as
     * described in caveTargetDirection.
     */
    private static final String[] DIRECTIONS = {"南", "西南", "西", "西北", "北", "东北", "东", "东南"};

    private static String trackedChapter = "";
    private static final Map<String, DaoGuidancePayloads.ChapterState> CHAPTERS = new HashMap<>();
    private static String caveTargetDimension = "";
    private static int caveTargetX;
    private static int caveTargetZ;
    private static String noticeKind = "";
    private static String noticeId = "";
    private static String noticeNextId = "";
    private static int noticeTicks;

    private DaoGuidanceClient() {}

    public static void accept(DaoGuidancePayloads.ClientboundDaoGuidanceSyncPayload payload) {
        trackedChapter = payload.trackedChapter();
        // Cleared first, so a chapter missing from the newest sync reads as undiscovered again
        // rather than keeping its old state.
        CHAPTERS.clear();
        for (DaoGuidancePayloads.ChapterState chapter : payload.chapters()) {
            CHAPTERS.put(chapter.id(), chapter);
        }
        caveTargetDimension = payload.caveTargetDimension();
        caveTargetX = payload.caveTargetX();
        caveTargetZ = payload.caveTargetZ();
    }

    public static void notice(DaoGuidancePayloads.ClientboundDaoGuidanceNoticePayload payload) {
        noticeKind = payload.kind();
        noticeId = payload.id();
        noticeNextId = payload.nextId();
        noticeTicks = NOTICE_TICKS;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Counted down once per tick in the END phase and only while above zero, so a notice lasts
        // 100 client ticks and the counter stops at 0.
        if (event.phase == TickEvent.Phase.END && noticeTicks > 0) {
            noticeTicks--;
        }
    }

    public static String trackedChapter() {
        return trackedChapter;
    }

    public static DaoGuidancePayloads.ChapterState state(String chapterId) {
        DaoGuidancePayloads.ChapterState state = CHAPTERS.get(chapterId);
        // Never returns null: an unknown id gets an undiscovered, incomplete state at objective 0.
        return state != null ? state : new DaoGuidancePayloads.ChapterState(chapterId, false, false, 0, 0);
    }

    public static boolean discovered(String chapterId) {
        return state(chapterId).discovered();
    }

    public static boolean complete(String chapterId) {
        return state(chapterId).complete();
    }

    /** True when the tracked chapter's current objective asks for this action. */
    public static boolean isCurrentAction(String action) {
        DaoGuidanceContent.Chapter chapter = DaoGuidanceContent.chapter(trackedChapter);
        if (chapter == null) return false;
        DaoGuidancePayloads.ChapterState state = state(trackedChapter);
        // An objective index at or past the end of the chapter's objective list counts as having
        // no current objective, instead of reading past the list.
        if (!state.discovered() || state.complete() || state.objectiveIndex() >= chapter.objectives().size()) {
            return false;
        }
        return chapter.objectives().get(state.objectiveIndex()).action().equals(action);
    }

    public static boolean hasCaveTarget() {
        return !caveTargetDimension.isBlank();
    }

    public static String caveTargetDimension() {
        return caveTargetDimension;
    }

    public static int caveTargetX() {
        return caveTargetX;
    }

    public static int caveTargetZ() {
        return caveTargetZ;
    }

    public static String caveTargetDirection(double x, double z) {
        double dx = caveTargetX + 0.5D - x;
        double dz = caveTargetZ + 0.5D - z;
        // Facing south (+z) is 0 degrees and angles grow clockwise through west, north and east.
        double degrees = Math.toDegrees(Math.atan2(-dx, dz));
        // Example: target at (10, 0) and player at (0.5, 0.5) give dx 10 and dz 0. atan2(-10, 0)
        // is -90 degrees, -90 / 45 = -2, and floorMod(-2, 8) = 6, so DIRECTIONS[6] is returned.
        // floorMod keeps negative angles in 0 to 7, and exact halves round up, so 22.5 degrees
        // lands in sector 1.
        int sector = (int) Math.floorMod(Math.round(degrees / 45.0D), 8L);
        return DIRECTIONS[sector];
    }

    public static int caveTargetDistance(double x, double z) {
        double dx = caveTargetX + 0.5D - x;
        double dz = caveTargetZ + 0.5D - z;
        // Horizontal distance only, rounded to whole blocks; the same example gives sqrt(100) =
        // 10.
        return (int) Math.round(Math.sqrt(dx * dx + dz * dz));
    }

    public static int noticeTicks() {
        return noticeTicks;
    }

    public static String noticeKind() {
        return noticeKind;
    }

    public static String noticeId() {
        return noticeId;
    }

    public static String noticeNextId() {
        return noticeNextId;
    }
}
