/*
 * Lets the user pick a target time of day on a 24-hour dial and a speed from 1 to 5, then sends a
 * ServerboundStartFastForward request with both values. Day ticks map to clock minutes at 1440 per
 * 24000 ticks plus a 360-minute shift, so tick 0 reads 06:00. drawHand, formatTime and
 * selectFromMouse all share this mapping. m_7856_ computes the window origin and dial centre, and
 * rendering, hit-testing and mouse selection read them. A left-click inside the dial starts a drag
 * that keeps updating the selection until any button is released.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.network.DebugTimePayloads;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class DebugTimeScreen extends Screen {
    private static final int WINDOW_WIDTH = 270;
    private static final int WINDOW_HEIGHT = 244;
    private static final int CLOCK_RADIUS = 71;
    private static final int DAY_TICKS = 24000;

    /**
     * Kept as received; every use reduces it modulo DAY_TICKS.
     */
    private final long openedDayTime;
    private int selectedTimeOfDay;
    private int left;
    private int top;
    private int clockX;
    private int clockY;
    private int speedMultiplier = 1;
    private SystemGuiButton speedButton;
    private boolean draggingClock;

    public DebugTimeScreen(long dayTime) {
        super(Component.m_237115_("screen.immortal_cultivation_mod.debug_time.title"));
        openedDayTime = dayTime;
        // The default target is 1000 ticks past the current time, wrapped into the day; 23500
        // gives 24500 mod 24000 = 500.
        selectedTimeOfDay = Math.floorMod((int) dayTime + 1000, DAY_TICKS);
    }

    public static void open(long dayTime) {
        Minecraft.m_91087_().m_91152_(new DebugTimeScreen(dayTime));
    }

    @Override
    protected void m_7856_() {
        // Centres the fixed-size window; the dial centre sits 92 px right and 124 px down from its
        // corner.
        left = (f_96543_ - WINDOW_WIDTH) / 2;
        top = (f_96544_ - WINDOW_HEIGHT) / 2;
        clockX = left + 92;
        clockY = top + 124;

        speedButton = m_142416_(new SystemGuiButton(left + 53, top + 207, 78, 20,
                speedLabel(), this::cycleSpeed));
        m_142416_(new SystemGuiButton(left + 174, top + 170, 78, 20,
                Component.m_237115_("screen.immortal_cultivation_mod.debug_time.confirm"), this::confirm));
        m_142416_(new SystemGuiButton(left + 174, top + 198, 78, 20,
                Component.m_237115_("screen.immortal_cultivation_mod.debug_time.cancel"), this::m_7379_));
    }

    private void confirm() {
        PacketDistributor.sendToServer(new DebugTimePayloads.ServerboundStartFastForward(selectedTimeOfDay, speedMultiplier));
        m_7379_();
    }

    private void cycleSpeed() {
        // Cycles 1 → 2 → 3 → 4 → 5 → 1, because 5 % 5 + 1 is 1; the button label is updated
        // immediately since it was built once in m_7856_.
        speedMultiplier = speedMultiplier % 5 + 1;
        speedButton.m_93666_(speedLabel());
    }

    private Component speedLabel() {
        return Component.m_237110_("screen.immortal_cultivation_mod.debug_time.speed", speedMultiplier);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xB0000000);
        SystemGuiTextures.drawWindow(graphics, left, top, WINDOW_WIDTH, WINDOW_HEIGHT);
        graphics.m_280653_(f_96547_, f_96539_, left + WINDOW_WIDTH / 2, top + 13, 0xFFFFFFFF);

        drawClock(graphics);

        int textX = left + 174;
        graphics.m_280614_(f_96547_,
                Component.m_237110_("screen.immortal_cultivation_mod.debug_time.current",
                        formatTime(Math.floorMod(openedDayTime, DAY_TICKS))),
                textX, top + 63, -13619152, false);
        graphics.m_280614_(f_96547_,
                Component.m_237110_("screen.immortal_cultivation_mod.debug_time.target",
                        formatTime(selectedTimeOfDay)),
                textX, top + 86, -7709944, false);
        graphics.m_280614_(f_96547_,
                Component.m_237110_("screen.immortal_cultivation_mod.debug_time.forward",
                        formatDuration(forwardDelta())),
                textX, top + 109, -13619152, false);
        graphics.m_280554_(f_96547_,
                Component.m_237115_("screen.immortal_cultivation_mod.debug_time.instructions"),
                textX, top + 133, 78, -11908534);

        for (Renderable renderable : f_169369_) {
            renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    private void drawClock(GuiGraphics graphics) {
        // Concentric discs drawn largest first, so each smaller one paints over the last and
        // leaves rings.
        fillCircle(graphics, clockX, clockY, CLOCK_RADIUS + 4, -11781339);
        fillCircle(graphics, clockX, clockY, CLOCK_RADIUS + 1, -2046845);
        fillCircle(graphics, clockX, clockY, CLOCK_RADIUS - 4, -15326150);
        fillCircle(graphics, clockX, clockY, CLOCK_RADIUS - 10, -16051164);

        // Twenty-four markers clockwise from the top (x uses sin, y uses −cos). Every sixth is a 3
        // px dot set 3 px further in, and hours 6 to 17 get a different colour from the rest.
        for (int hour = 0; hour < 24; hour++) {
            double angle = hour * Math.PI * 2.0 / 24.0;
            int inner = hour % 6 == 0 ? CLOCK_RADIUS - 16 : CLOCK_RADIUS - 13;
            int x = clockX + (int) Math.round(Math.sin(angle) * inner);
            int y = clockY - (int) Math.round(Math.cos(angle) * inner);
            int dot = hour % 6 == 0 ? 3 : 2;
            int daylight = hour >= 6 && hour < 18 ? -10645 : -8082968;
            // Centres a square of side dot on the marker point: a 3 px dot spans x−1 to x+2 and a
            // 2 px dot spans x−1 to x+1.
            graphics.m_280509_(x - dot / 2, y - dot / 2,
                    x + (dot + 1) / 2, y + (dot + 1) / 2, daylight);
        }
        graphics.m_280137_(f_96547_, "0", clockX, clockY - 52, 0xFFFFFFFF);
        graphics.m_280137_(f_96547_, "6", clockX + CLOCK_RADIUS - 18, clockY - 4, 0xFFFFFFFF);
        graphics.m_280137_(f_96547_, "12", clockX, clockY + CLOCK_RADIUS - 26, 0xFFFFFFFF);
        graphics.m_280137_(f_96547_, "18", clockX - CLOCK_RADIUS + 18, clockY - 4, 0xFFFFFFFF);

        // Current time is a shorter one-pixel hand and the selected target a longer two-pixel
        // hand; the two hub discs are drawn last so they cover where the hands meet.
        drawHand(graphics, Math.floorMod(openedDayTime, DAY_TICKS), CLOCK_RADIUS - 23, -7628371, 1);
        drawHand(graphics, selectedTimeOfDay, CLOCK_RADIUS - 18, -13486, 2);
        fillCircle(graphics, clockX, clockY, 5, -12965612);
        fillCircle(graphics, clockX, clockY, 3, -10123);
    }

    private void drawHand(GuiGraphics graphics, long dayTime, int length, int color, int thickness) {
        // For example, tick 6000 gives 360 minutes, plus 360 is 720, so the angle is π and the
        // hand points straight down at the "12" label; tick 0 points right at "6".
        int displayMinutes = Math.floorMod((int) (dayTime * 1440L / DAY_TICKS) + 360, 1440);
        double angle = displayMinutes * Math.PI * 2.0 / 1440.0;
        int endX = clockX + (int) Math.round(Math.sin(angle) * length);
        int endY = clockY - (int) Math.round(Math.cos(angle) * length);
        drawLine(graphics, clockX, clockY, endX, endY, color, thickness);
        fillCircle(graphics, endX, endY, thickness + 2, color);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only a left press within 7 px of the dial rim starts dragging; other presses go to the
        // default handling, which includes the buttons.
        if (button == 0 && isInsideClock(mouseX, mouseY)) {
            draggingClock = true;
            selectFromMouse(mouseX, mouseY);
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingClock && button == 0) {
            selectFromMouse(mouseX, mouseY);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // Any button release ends the drag, not only the left one.
        draggingClock = false;
        return super.m_6348_(mouseX, mouseY, button);
    }

    private boolean isInsideClock(double mouseX, double mouseY) {
        double dx = mouseX - clockX;
        double dy = mouseY - clockY;
        return dx * dx + dy * dy <= (CLOCK_RADIUS + 7) * (CLOCK_RADIUS + 7);
    }

    private void selectFromMouse(double mouseX, double mouseY) {
        // atan2(dx, −dy) measures the angle clockwise from the top, the same convention drawHand
        // uses, and it is then shifted into 0 to 2π.
        double angle = Math.atan2(mouseX - clockX, -(mouseY - clockY));
        if (angle < 0.0) {
            angle += Math.PI * 2.0;
        }
        int displayMinutes = (int) Math.round(angle * 1440.0 / (Math.PI * 2.0));
        // Rounds to the nearest 6 minutes, which is 100 ticks, then undoes the 360-minute display
        // shift. A click straight right (360 minutes) selects tick 0, a click straight down (720)
        // selects 6000, and a full 1440 wraps to 0, so results run from 0 to 23900 in steps of
        // 100.
        displayMinutes = Math.floorMod((int) Math.round(displayMinutes / 6.0) * 6, 1440);
        selectedTimeOfDay = Math.floorMod(displayMinutes - 360, 1440) / 6 * 100;
    }

    private long forwardDelta() {
        long current = Math.floorMod(openedDayTime, DAY_TICKS);
        long delta = Math.floorMod(selectedTimeOfDay - current, DAY_TICKS);
        // A target less than 500 ticks ahead, or equal to the current time, counts as a full day
        // later; from 5800 to 6000 gives 200 + 24000 = 24200.
        if (delta < 500L) {
            delta += DAY_TICKS;
        }
        return delta;
    }

    private static String formatTime(long dayTime) {
        // Uses the same display shift as the hands: 18000 ticks gives 1080 + 360 = 1440, which
        // wraps to "00:00".
        int minutes = Math.floorMod((int) (dayTime * 1440L / DAY_TICKS) + 360, 1440);
        return String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60);
    }

    private static String formatDuration(long ticks) {
        // Rounds ticks to clock minutes with a floor of one minute; 24200 ticks becomes 1452
        // minutes, shown as "24h 12m".
        int minutes = Math.max(1, (int) Math.round(ticks * 1440.0 / DAY_TICKS));
        return String.format(Locale.ROOT, "%dh %02dm", minutes / 60, minutes % 60);
    }

    private static void fillCircle(GuiGraphics graphics, int centerX, int centerY, int radius, int color) {
        for (int y = -radius; y <= radius; y++) {
            // Fills the circle as one-pixel rows, each running from centerX − halfWidth to centerX
            // + halfWidth + 1, where halfWidth = floor(sqrt(r² − y²)).
            int halfWidth = (int) Math.floor(Math.sqrt(radius * radius - y * y));
            graphics.m_280509_(centerX - halfWidth, centerY + y,
                    centerX + halfWidth + 1, centerY + y + 1, color);
        }
    }

    /**
     * An integer Bresenham walk from (x0, y0) to (x1, y1), stamping a thickness-sized square at
     * each step and stopping once the end point is stamped.
     */
    private static void drawLine(GuiGraphics graphics, int x0, int y0, int x1, int y1, int color, int thickness) {
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int stepX = x0 < x1 ? 1 : -1;
        int stepY = y0 < y1 ? 1 : -1;
        int error = dx - dy;
        while (true) {
            graphics.m_280509_(x0 - thickness / 2, y0 - thickness / 2,
                    x0 + (thickness + 1) / 2, y0 + (thickness + 1) / 2, color);
            if (x0 == x1 && y0 == y1) {
                return;
            }
            // The doubled error decides whether this step moves along x, y or both, so the line
            // stays within half a pixel of the true one in either octant.
            int doubled = error * 2;
            if (doubled > -dy) {
                error -= dy;
                x0 += stepX;
            }
            if (doubled < dx) {
                error += dx;
                y0 += stepY;
            }
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
