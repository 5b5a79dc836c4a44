/*
 * Holds fixed guide shapes for talisman recipes and scores a player's drawing against them. score
 * decodes the flat int trace into strokes and picks the guide via forRecipe. It then resamples
 * each guide stroke and the drawn stroke of the same index to 32 evenly spaced points, so strokes
 * with any number of points compare point by point. Each pair's mean distance, taking the better
 * drawing direction, maps linearly from 100 at 0 units to 0 at 250. The stroke scores are averaged
 * over the guide's stroke count and reduced for extra strokes; nothing is kept between calls.
 */
package com.example.immortal_cultivation_mod.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Guide patterns drawn on the talisman table, on a 0..1000 grid, and the accuracy score of a
 * player's trace against them.
 */
public final class TalismanDrawingPatterns {
    /** Points each stroke is resampled to before comparing. */
    private static final int SAMPLES = 32;
    /** Average distance (grid units) at which a stroke scores 0. */
    private static final double ZERO_SCORE_DISTANCE = 250.0;

    public record Point(int x, int y) {
    }

    public record Stroke(List<Point> points) {
    }

    public record Pattern(String name, List<Stroke> strokes) {
    }

    /**
     * The fallback guide; like every pattern, its stroke order matters because drawn strokes are
     * matched by index.
     */
    private static final Pattern SEAL = new Pattern("seal", List.of(
            stroke(500, 80, 500, 920), stroke(220, 300, 780, 300), stroke(260, 620, 740, 620)));
    private static final Pattern FLAME = new Pattern("flame", List.of(
            stroke(500, 920, 380, 640, 560, 480, 420, 260, 500, 80), stroke(300, 900, 700, 900)));
    private static final Pattern WIND = new Pattern("wind", List.of(
            stroke(150, 300, 350, 200, 550, 300, 750, 200, 850, 300),
            stroke(150, 650, 350, 550, 550, 650, 750, 550, 850, 650)));
    private static final Pattern THUNDER = new Pattern("thunder", List.of(
            stroke(600, 80, 380, 460, 620, 540, 400, 920), stroke(200, 200, 800, 200)));
    private static final Pattern WARD = new Pattern("ward", List.of(
            stroke(200, 200, 800, 200, 800, 800, 200, 800, 200, 200), stroke(500, 320, 500, 680)));
    private static final Pattern MESSAGE = new Pattern("message", List.of(
            stroke(500, 500, 620, 420, 640, 600, 440, 680, 320, 480, 420, 260, 720, 240, 860, 520)));
    private static final Pattern MOUNTAIN = new Pattern("mountain", List.of(
            stroke(100, 850, 300, 350, 420, 650, 550, 150, 700, 650, 800, 400, 900, 850), stroke(100, 900, 900, 900)));

    /**
     * Recipe ids missing here fall back to SEAL; Map.ofEntries throws at class initialisation if a
     * key is repeated.
     */
    private static final Map<String, Pattern> BY_RECIPE = Map.ofEntries(
            Map.entry("fireball_talisman", FLAME), Map.entry("xinghuo_talisman", FLAME),
            Map.entry("huoyu_fenxie_talisman", FLAME), Map.entry("xuanyan_fenjie_talisman", FLAME),
            Map.entry("fengren_talisman", WIND), Map.entry("baofeng_talisman", WIND), Map.entry("fengling_talisman", WIND),
            Map.entry("duantu_shenxing_talisman", WIND),
            Map.entry("wulei_xiaofa_talisman", THUNDER),
            Map.entry("bojin_hufu", WARD), Map.entry("jinguang_huti_talisman", WARD), Map.entry("zhenrao_talisman", WARD),
            Map.entry("bixie_anhun_talisman", WARD), Map.entry("jinkong_talisman", WARD),
            Map.entry("chuanyin_talisman", MESSAGE), Map.entry("qianli_chuanxun_talisman", MESSAGE),
            Map.entry("biaoji_talisman", MESSAGE), Map.entry("dunkong_talisman", MESSAGE),
            Map.entry("pozhang_kaishan_talisman", MOUNTAIN), Map.entry("wuyue_bie_talisman", MOUNTAIN));

    private TalismanDrawingPatterns() {
    }

    private static Stroke stroke(int... xy) {
        List<Point> points = new ArrayList<>();
        // Reads coordinates as x,y pairs; an odd trailing value is dropped.
        for (int i = 0; i + 1 < xy.length; i += 2) points.add(new Point(xy[i], xy[i + 1]));
        return new Stroke(List.copyOf(points));
    }

    /** The guide for a recipe; recipes without their own shape use the plain seal. */
    public static Pattern forRecipe(String recipeId) {
        return BY_RECIPE.getOrDefault(recipeId, SEAL);
    }

    /**
     * Accuracy 0..100 of a trace (x,y pairs, each stroke closed by -1,-1). Each guide stroke is
     * matched with the drawn stroke of the same index, in either direction; missing strokes score 0
     * and every extra stroke costs 10.
     */
    public static int score(String recipeId, List<Integer> encoded) {
        List<List<Point>> drawn = decode(encoded);
        List<Stroke> guide = forRecipe(recipeId).strokes();
        // Returning early on an empty drawing skips the loop; the guide always has at least one
        // stroke, so the later division never divides by zero.
        if (drawn.isEmpty()) return 0;
        double total = 0;
        for (int i = 0; i < guide.size(); i++) {
            // A missing stroke adds nothing but still counts in the divisor: three perfect guide
            // strokes with only two drawn give round(200 / 3) = 67.
            if (i >= drawn.size()) continue;
            List<Point> expected = resample(guide.get(i).points());
            List<Point> actual = resample(drawn.get(i));
            double forward = averageDistance(expected, actual, false);
            double backward = averageDistance(expected, actual, true);
            // Example: a mean distance of 50 gives 100 * (1 - 50 / 250) = 80, while any distance
            // of 250 or more clamps to 0.
            total += Math.max(0.0, 100.0 * (1.0 - Math.min(forward, backward) / ZERO_SCORE_DISTANCE));
        }
        int extra = Math.max(0, drawn.size() - guide.size());
        // Example: four drawn strokes against a three-stroke guide averaging 90 give 90 - 1 * 10 =
        // 80; the result is then clamped to 0..100.
        return (int) Math.max(0, Math.min(100, Math.round(total / guide.size()) - extra * 10L));
    }

    private static List<List<Point>> decode(List<Integer> encoded) {
        List<List<Point>> strokes = new ArrayList<>();
        List<Point> current = new ArrayList<>();
        // Pairs are read two at a time, so an odd final value is ignored.
        for (int i = 0; i + 1 < encoded.size(); i += 2) {
            int x = encoded.get(i);
            int y = encoded.get(i + 1);
            // Any negative coordinate ends a stroke, not only -1,-1, and repeated separators never
            // produce empty strokes.
            if (x < 0 || y < 0) {
                if (!current.isEmpty()) strokes.add(current);
                current = new ArrayList<>();
            } else {
                // Only the upper bound needs capping because negative values never reach this
                // branch, so every point lies within 0..1000.
                current.add(new Point(Math.min(1000, x), Math.min(1000, y)));
            }
        }
        if (!current.isEmpty()) strokes.add(current);
        return strokes;
    }

    /** Evenly spaced points along the polyline's length; a single point is repeated. */
    private static List<Point> resample(List<Point> points) {
        List<Point> result = new ArrayList<>(SAMPLES);
        double length = 0;
        for (int i = 0; i + 1 < points.size(); i++) length += distance(points.get(i), points.get(i + 1));
        // Inputs are never empty here, since decode drops empty strokes and every guide stroke has
        // points; a single point or zero-length stroke becomes 32 copies of its first point.
        if (points.size() < 2 || length == 0) {
            for (int i = 0; i < SAMPLES; i++) result.add(points.get(0));
            return result;
        }
        // Dividing by SAMPLES - 1 puts the first sample at distance 0 and the last exactly at the
        // full length.
        double step = length / (SAMPLES - 1);
        int segment = 0;
        double walked = 0;
        for (int i = 0; i < SAMPLES; i++) {
            double target = Math.min(length, i * step);
            // Capping segment at size - 2 keeps segment + 1 in bounds, and because targets only
            // grow, the walk moves forward only.
            while (segment < points.size() - 2 && walked + distance(points.get(segment), points.get(segment + 1)) < target) {
                walked += distance(points.get(segment), points.get(segment + 1));
                segment++;
            }
            Point a = points.get(segment);
            Point b = points.get(segment + 1);
            double span = distance(a, b);
            // The cap at 1 guards against rounding pushing the last sample just past the end of
            // its segment.
            double t = span == 0 ? 0 : Math.min(1.0, (target - walked) / span);
            result.add(new Point((int) Math.round(a.x() + (b.x() - a.x()) * t), (int) Math.round(a.y() + (b.y() - a.y()) * t)));
        }
        return result;
    }

    private static double averageDistance(List<Point> expected, List<Point> actual, boolean reversed) {
        double sum = 0;
        for (int i = 0; i < SAMPLES; i++) {
            // With reversed set, expected point i is paired with actual point 31 - i, so a stroke
            // drawn from end to start scores as well as one drawn forwards.
            sum += distance(expected.get(i), actual.get(reversed ? SAMPLES - 1 - i : i));
        }
        return sum / SAMPLES;
    }

    private static double distance(Point a, Point b) {
        return Math.hypot(a.x() - b.x(), a.y() - b.y());
    }
}
