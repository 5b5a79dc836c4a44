package com.example.immortal_cultivation_mod.effect;

import java.util.Set;

import net.minecraft.world.phys.Vec3;

/**
 * The ribbon shapes of spell visuals. Coordinates are in units of the spell's size along its
 * right, up and forward axes; the base ribbon is a three-strand helix running forward, and
 * SpellRibbonDetails adds each spell's own ornaments on top.
 */
public final class SpellRibbonShapes {
    /**
     * Set.of throws on a duplicate element, so a repeated id fails when the class loads.
     */
    public static final Set<String> SPELLS = Set.of(
            "jinhuo_xinliao", "jinfeng_zhi", "wanren_chuanxin", "pokong_jianhen", "sanjian_zhuiming",
            "dingshen", "yihen_ci", "tianyun_fencheng", "chiyan_longjuan", "wulei_hongding", "yinlei_jue",
            "wulei_zhengfa", "muling_shengxi", "xue_guiyuan_shu", "shengxi_baofa", "duanliu_kongdun",
            "ignite_flare", "yanbao_dan", "leishan", "sifang_jie", "yaoguang_shan", "wind_blade",
            "lingzhi_bullet", "tianguang_guansha", "shixu_chiliu", "light_beam_attack", "suigui_xingyun",
            "yuangang_hujie", "tianfeng_zhui", "jinmang_chuansha");
    private static final int STRANDS = 3;

    private SpellRibbonShapes() {
    }

    /** Receives the pieces of a shape. */
    public interface Sink {
        void segment(Vec3 a, Vec3 b, double width, float alpha);

        void accent(Vec3 a, Vec3 b, double width, float alpha, int color);

        void patch(Vec3 a, Vec3 b, Vec3 c, Vec3 d, int tone, float alpha);

        void mote(Vec3 position, double size, int tone, float alpha);
    }

    /** The main colour of a spell's ribbon, by its element. */
    public static int color(String id) {
        // A null id gets the same purple as an unknown one.
        if (id == null) return 0xd898ff;
        // The checks run in order and the first match wins. "jinhuo_xinliao" is fire rather than
        // gold because the "huo" test comes before the "jin" one. "wulei_hongding" is lightning
        // through "lei".
        if (id.contains("lei") || id.equals("leishan") || id.equals("tianfeng_zhui")) return 0x91e9ff;
        if (id.contains("huo") || id.contains("yan") || id.equals("ignite_flare") || id.equals("fire_burst")
                || id.equals("tianyun_fencheng")) return 0xff703c;
        if (id.startsWith("jin") || id.contains("jian") || id.equals("wanren_chuanxin")
                || id.equals("sanjian_zhuiming") || id.equals("yaoguang_shan") || id.equals("tianguang_guansha")
                || id.equals("light_beam_attack")) return 0xffe19a;
        if (id.equals("muling_shengxi") || id.equals("shengxi_baofa") || id.equals("wind_blade")) return 0x8aff77;
        if (id.equals("xue_guiyuan_shu")) return 0xff4a4a;
        if (id.equals("yuangang_hujie") || id.equals("sifang_jie") || id.equals("duanliu_kongdun")) return 0xeffff0;
        return 0xd898ff;
    }

    /**
     * Emits the base helix for this age, cut into the given number of segments per strand, and
     * then the spell's details. The helix turns with age and fades toward its tail.
     */
    public static void emit(String id, double age, Sink sink, int segments) {
        // At least 4 segments per strand, whatever is asked.
        int steps = Math.max(4, segments);
        // The angle moves by t * 2, which is 0.15 radians per tick, so one full turn takes about
        // 42 ticks.
        double t = age * 0.075;
        for (int strand = 0; strand < STRANDS; strand++) {
            // Three strands spaced 120° apart.
            double phase = strand * Math.PI * 2.0 / STRANDS;
            Vec3 previous = helix(t, phase, 0);
            for (int step = 1; step <= steps; step++) {
                Vec3 next = helix(t, phase, step / (double) steps);
                // Fades from the head but never reaches 0. With 4 steps the last segment has 0.85
                // × (1 - 4/5) = 0.17.
                float alpha = (float) (0.85 * (1.0 - (double) step / (steps + 1)));
                // Width narrows from 0.045 toward half of that at the tail.
                sink.segment(previous, next, 0.045 * (1.0 - step / (double) (steps * 2)), alpha);
                previous = next;
            }
        }
        // Details are sent after the helix, so they reach the sink last.
        SpellRibbonDetails.emit(id, age, sink);
    }

    /** A point of one strand; along runs from 0 at the head to 1 at the tail, two units back. */
    private static Vec3 helix(double t, double phase, double along) {
        // Over the full length the strand turns a further 7.2 radians, about 1.15 turns.
        double angle = t * 2.0 + phase + along * 7.2;
        // The helix widens from a radius of 0.28 at the head to 0.44 at the tail.
        double radius = 0.28 + along * 0.16;
        // A negative forward value puts the tail behind the head.
        return new Vec3(Math.cos(angle) * radius, Math.sin(angle) * radius, -along * 2.0);
    }
}
