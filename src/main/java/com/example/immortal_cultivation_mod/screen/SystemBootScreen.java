/*
 * Shows a full-screen boot sequence that types out a list of localized status lines one character
 * per call and then lets the player dismiss it. The constructor builds the lines once from the
 * client language and the given system id. The reset method zeroes the cursor, and the advance
 * method moves lineIndex, characterIndex and pauseTicks forward. The draw method reads that same
 * state to show the finished lines, the partial line with a trailing underscore, or the continue
 * prompt. Mouse and key input is swallowed until complete becomes true, after which the close
 * control or one of three keys closes the screen.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.system.OuterSystemType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SystemBootScreen extends Screen {
    private static final int WINDOW_W = 460;
    private static final int WINDOW_H = 290;
    private static final int TITLE_HEIGHT = 35;
    /**
     * Characters revealed per advance call; after a line finishes, LINE_PAUSE_TICKS calls are
     * skipped before the next line starts.
     */
    private static final int CHARACTER_TICKS = 1;
    private static final int LINE_PAUSE_TICKS = 6;

    private final String systemType;
    private final List<String> lines;

    /**
     * Typing cursor: lineIndex is the line being typed (equal to lines.size() once all are done),
     * characterIndex is how many of its characters show, and pauseTicks is the number of calls
     * still to skip; complete latches true and stops all further advancing.
     */
    private int lineIndex;
    private int characterIndex;
    private int pauseTicks;
    private boolean complete;

    public SystemBootScreen(String systemType) {
        super(Component.m_237115_("screen.immortal_cultivation_mod.system.boot_title"));
        this.systemType = systemType;
        this.lines = bootLines(systemType);
    }

    @Override
    protected void m_7856_() {
        // Restarts the animation from the first line every time this runs, discarding any progress
        // already made.
        this.lineIndex = 0;
        this.characterIndex = 0;
        this.pauseTicks = 0;
        this.complete = false;
    }

    @Override
    public void m_86600_() {
        if (complete) {
            return;
        }

        if (pauseTicks > 0) {
            pauseTicks--;
            return;
        }

        // Guards an empty line list, which finishes at once without typing anything.
        if (lineIndex >= lines.size()) {
            complete = true;
            return;
        }

        String line = lines.get(lineIndex);
        // For "[OK] Host accepted." (19 characters) it takes 19 calls to reveal the line, then
        // lineIndex moves on and 6 calls are skipped; an empty spacer line has length 0, so it
        // finishes on its first call and only adds the pause.
        characterIndex = Math.min(line.length(), characterIndex + CHARACTER_TICKS);
        if (characterIndex >= line.length()) {
            lineIndex++;
            characterIndex = 0;
            pauseTicks = LINE_PAUSE_TICKS;
            // Completion is marked as soon as the last line is typed, without waiting out the
            // pause, so the prompt and the close input become available immediately.
            if (lineIndex >= lines.size()) {
                complete = true;
            }
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dims the whole screen with a mostly opaque dark fill before the window is drawn over it.
        graphics.m_280509_(0, 0, this.f_96543_, this.f_96544_, 0xEE020711);
        // On small screens the window shrinks to keep at least 12 pixels of margin on each side,
        // and it is always centered.
        int windowW = Math.min(WINDOW_W, this.f_96543_ - 24);
        int windowH = Math.min(WINDOW_H, this.f_96544_ - 24);
        int x = (this.f_96543_ - windowW) / 2;
        int y = (this.f_96544_ - windowH) / 2;

        SystemGuiTextures.drawWindow(graphics, x, y, windowW, windowH);
        SystemGuiTextures.drawInsetPanel(graphics, x + 7, y + TITLE_HEIGHT, windowW - 14, windowH - TITLE_HEIGHT - 8, 0xFF010713);
        graphics.m_280509_(x + 9, y + TITLE_HEIGHT + 2, x + windowW - 9, y + windowH - 10, 0xFF010713);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.immortal_cultivation_mod.system.boot_header"),
                x + 13, y + 13, 0xFFFFFFFF, true);

        int textX = x + 18;
        int textTop = y + TITLE_HEIGHT + 14;
        int textBottom = y + windowH - 28;
        // At full size textTop is y+49 and textBottom is y+262, so 213 / 11 gives 19 rows of 11
        // pixels; at least one row is kept even when the window is very short.
        int maxVisible = Math.max(1, (textBottom - textTop) / 11);
        int finishedLines = Math.min(lineIndex, lines.size());
        // Scroll so the newest finished lines stay visible, leaving room for the line being typed
        int first = Math.max(0, finishedLines - maxVisible + 1);
        int drawY = textTop;

        for (int index = first; index < finishedLines; index++) {
            graphics.m_280056_(this.f_96547_, lines.get(index), textX, drawY, colorFor(lines.get(index)), false);
            drawY += 11;
        }

        // The partial line is drawn only while typing and only if a row remains below the finished
        // lines; once complete, the prompt is drawn near the bottom of the window instead.
        if (!complete && lineIndex < lines.size() && drawY <= textBottom) {
            String line = lines.get(lineIndex);
            String visible = line.substring(0, Math.min(characterIndex, line.length()));
            graphics.m_280056_(this.f_96547_, visible + "_", textX, drawY, colorFor(line), false);
        } else if (complete) {
            graphics.m_280614_(this.f_96547_, Component.m_237115_("screen.immortal_cultivation_mod.system.continue"),
                    textX, y + windowH - 23, 0xFF78D6FF, false);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Recomputes the same centered window geometry as the draw method, so the close hit test
        // lines up with the drawn window.
        int windowW = Math.min(WINDOW_W, this.f_96543_ - 24);
        int windowH = Math.min(WINDOW_H, this.f_96544_ - 24);
        int x = (this.f_96543_ - windowW) / 2;
        int y = (this.f_96544_ - windowH) / 2;

        // Every click is consumed; only a left click (button 0) on the close control after
        // completion closes the screen.
        if (complete && button == 0 && SystemGuiTextures.isOverClose(mouseX, mouseY, x, y, windowW)) {
            m_7379_();
            return true;
        }
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Before completion every key is consumed, so nothing can close or interact with the
        // screen; afterwards only these three key codes close it.
        if (complete && (keyCode == 256 || keyCode == 257 || keyCode == 32)) {
            m_7379_();
            return true;
        }
        return true;
    }

    @Override
    public boolean m_6913_() {
        return complete;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private static int colorFor(String line) {
        // The checks are case-sensitive substring tests, and the warning test runs first, so a
        // line holding both a warning and a success tag is yellow. The Chinese tags are matched
        // alongside the English ones, and anything else, including blank lines, gets the default
        // blue.
        if (line.contains("WARN") || line.contains("警告")) {
            return 0xFFFFCF54;
        }
        if (line.contains("SUCCESS") || line.contains("绑定完成")
                || line.contains("OK") || line.contains("通过")) {
            return 0xFF64FF91;
        }
        return 0xFF72CFFF;
    }

    private static List<String> bootLines(String typeId) {
        Minecraft minecraft = Minecraft.m_91087_();
        // The Chinese script is picked when the selected language code starts with "zh"; every
        // other language gets the English lines.
        boolean chinese = minecraft.m_91102_().m_264236_().startsWith("zh");
        // The translated system name is resolved once here and baked into the final line of either
        // script.
        String typeName = Component.m_237115_(OuterSystemType.byId(typeId).translationKey()).getString();
        List<String> result = new ArrayList<>();

        if (chinese) {
            // Empty strings act as spacer rows; each one still costs one advance call plus the
            // line pause.
            result.addAll(List.of(
                    "【未知协议】检测到可承载个体。",
                    "【未知协议】开始建立天外连接……",
                    "",
                    "【检定中】扫描神魂波动……",
                    "【检定中】扫描命格结构……",
                    "【检定中】扫描肉身承载……",
                    "【检定中】扫描灵气回路……",
                    "",
                    "【通过】宿主满足最低适配要求。",
                    "【通过】允许接入外序列。",
                    "",
                    "【连接中】正在开启天外检索……",
                    "【连接中】正在读取无主系统库……",
                    "【连接中】正在提取可适配模块……",
                    "",
                    "【警告】当前位面法则出现轻微排斥。",
                    "【警告】检测到异常因果扰动。",
                    "【警告】检测到未知高维注视。",
                    "",
                    "【抽取中】开始随机抽取系统……",
                    "【抽取中】正在演算命格分支……",
                    "【抽取中】正在移除冲突系统……",
                    "【抽取中】正在稳定最终结果……",
                    "",
                    "【锁定中】结果即将确定……",
                    "【锁定中】宿主唯一识别完成……",
                    "【锁定中】系统权限写入中……",
                    "",
                    "【绑定完成】系统接入成功。",
                    "【绑定完成】你已获得：" + typeName));
        } else {
            result.addAll(List.of(
                    "[BOOT] Unknown protocol detected...",
                    "[BOOT] Establishing outer-link...",
                    "",
                    "[SCAN] Host soul signature detected.",
                    "[SCAN] Verifying body compatibility...",
                    "[SCAN] Verifying fate deviation...",
                    "[SCAN] Verifying spiritual vessel...",
                    "",
                    "[OK] Minimum conditions satisfied.",
                    "[OK] Host accepted.",
                    "",
                    "[LINK] Accessing outer sequence...",
                    "[LINK] Reading unbound system archive...",
                    "[LINK] Extracting candidate modules...",
                    "",
                    "[WARN] Local reality instability detected.",
                    "[WARN] Non-native authority entering current world.",
                    "",
                    "[ROLL] Beginning system randomization...",
                    "[ROLL] Locking host identity...",
                    "[ROLL] Calculating destiny branch...",
                    "[ROLL] Filtering incompatible modules...",
                    "[ROLL] Stabilizing sequence...",
                    "",
                    "[......]",
                    "[......]",
                    "[......]",
                    "",
                    "[RESULT] Candidate selected.",
                    "[RESULT] Preparing final bind...",
                    "[BIND] Writing system authority into host...",
                    "[BIND] Sealing connection...",
                    "[BIND] Preventing manual removal...",
                    "[BIND] Finalizing...",
                    "",
                    "[SUCCESS] System bound successfully.",
                    "[SUCCESS] Granted system: " + typeName));
        }
        return result;
    }
}
