/*
 * Brews pills with static functions over two tables built once in the static initializer: PLANTS
 * maps herb ids to stats, and FORMULAS lists the recipes. A caller gets a Formula through
 * formula(id) and passes it to brew with a map from herb id to count. brew sums the herbs' stats,
 * derives conflict, stability and potency, and scales the formula's base doses. It then adds
 * leftover herb essences as extra doses, and matches plus a stability floor decide failure.
 * Nothing in this class changes the tables after class load, although PLANTS is a public mutable
 * map.
 */
package com.example.immortal_cultivation_mod.alchemy;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The pill chemistry. Every herb carries elements, effect essences, a strength and a stability;
 * brewing sums the herbs, lets opposed elements clash, and scales the formula's doses by the
 * potency and stability of the mix. Doses are percentages: of the relevant maximum for recovery
 * effects, a trigger chance for activation effects, a bonus for everything else.
 */
public final class AlchemyChemistry {
    /**
     * WIND is in no OPPOSED pair, so it adds to a batch's element mass but never to its clash.
     */
    public enum Element {
        METAL, WOOD, WATER, FIRE, EARTH, WIND, THUNDER, ICE, YIN, YANG
    }

    /**
     * brew treats each effect according to activation() and recovery() below. An effect in neither
     * set is handled as a timed bonus.
     */
    public enum Effect {
        QI, QI_MULTIPLIER, NEXT_QI_SPELL, SENSE, CULTIVATION, CULTIVATION_GAIN, BREAKTHROUGH, HEALTH,
        EMERGENCY_REGEN, DEFENSE, ATTACK, SPEED, FIRE_DAMAGE, FIRE_RESIST, COLD_RESIST,
        KNOCKBACK_RESIST, NEXT_MELEE, CLEAR_FIRE, DETOX, CLEAR_MIND, NIGHT_VISION, WATER_BREATHING,
        IRON_BONES, MIND_SHIELD, WITHER_SHIELD, TOXICITY
    }

    public enum Trait {
        /** Softens element clashes and steadies the mix. */
        HARMONIZING,
        /** Raises the potency of the whole batch. */
        CATALYST,
        /** Lengthens every timed dose. */
        PRESERVING,
        /** Makes the batch less stable. */
        VOLATILE,
        /** Carries poison into the pill. */
        TOXIC
    }

    /**
     * amount is a percent and ticks is a duration in game ticks, where 0 means instant. In brewed
     * batches, amount is rounded to two decimals and ticks is capped at 72000.
     */
    public record Dose(double amount, int ticks) {
    }

    /**
     * brew multiplies elements and effects by the herb count. Strength and stability are averaged
     * per herb: strength feeds potency, and stability feeds the batch stability.
     */
    public record Plant(Map<Element, Double> elements, Map<Effect, Double> effects, double strength,
                        double stability, Set<Trait> traits) {
    }

    /** A formula: the herbs it needs, its doses at full potency, and how many pills it yields. */
    public record Formula(String id, Map<String, Integer> required, Map<Effect, Dose> effects, int yield_2) {
    }

    /**
     * count is the number of pills. conflict is the clash fraction. quality is one of "excellent",
     * "fine", "good" or "common".
     */
    public record Batch(String formula, int count, Map<Element, Double> elements, Map<Effect, Dose> effects,
                        double stability, double conflict, String quality, boolean failed) {
    }

    /**
     * LinkedHashMap, so herbs iterate in the order plant() adds them.
     */
    public static final Map<String, Plant> PLANTS = new LinkedHashMap<>();
    public static final List<Formula> FORMULAS;
    /**
     * A batch whose rounded stability falls below this fails even when its herbs match the
     * formula.
     */
    private static final double FAIL_STABILITY = 35.0D;
    /**
     * For each pair, brew adds the smaller of the two element totals to the clash.
     */
    private static final Element[][] OPPOSED = {
            {Element.FIRE, Element.WATER}, {Element.FIRE, Element.ICE}, {Element.YIN, Element.YANG},
            {Element.WOOD, Element.METAL}, {Element.THUNDER, Element.EARTH}
    };

    static {
        // The arguments are id, strength, stability, element pairs, essence pairs, then traits.
        // Essences are fractions, which percentAmount later turns into percents (0.02 becomes 2).
        plant("qingling_grass", 1.0D, 0.8D, elements(Element.WOOD, 2, Element.WIND, 1), effects(Effect.QI, 0.02D));
        plant("chiyan_flower", 1.2D, 0.6D, elements(Element.FIRE, 3, Element.YANG, 1),
                effects(Effect.FIRE_DAMAGE, 0.03D), Trait.VOLATILE);
        plant("ninglu_zhi", 1.0D, 0.85D, elements(Element.WATER, 2, Element.WOOD, 1), effects(Effect.HEALTH, 0.03D));
        plant("xuanbing_lotus", 1.1D, 0.7D, elements(Element.ICE, 3, Element.YIN, 1, Element.WATER, 1),
                effects(Effect.FIRE_RESIST, 0.03D));
        plant("ziyun_vine", 1.0D, 0.8D, elements(Element.WOOD, 2, Element.EARTH, 1),
                effects(Effect.DEFENSE, 0.02D), Trait.PRESERVING);
        plant("shihun_grass", 1.3D, 0.5D, elements(Element.YIN, 3, Element.EARTH, 1),
                effects(Effect.SENSE, 0.02D, Effect.TOXICITY, 0.05D), Trait.TOXIC);
        plant("jiuye_xianlan", 1.4D, 0.75D, elements(Element.WOOD, 1, Element.YANG, 1, Element.WIND, 1),
                effects(Effect.CULTIVATION_GAIN, 0.03D));
        plant("lingquan_leaf", 0.9D, 0.9D, elements(Element.WATER, 2, Element.WOOD, 1), effects(Effect.QI, 0.03D));
        plant("ningling_flower", 1.0D, 0.85D, elements(Element.WOOD, 1, Element.YIN, 1, Element.WATER, 1),
                effects(Effect.SENSE, 0.03D));
        plant("harmonizing_herb", 0.6D, 1.0D, elements(Element.EARTH, 1, Element.WOOD, 1), effects(),
                Trait.HARMONIZING);
        plant("catalyst_blossom", 1.5D, 0.5D, elements(Element.FIRE, 1, Element.THUNDER, 2), effects(),
                Trait.CATALYST);

        // Each entry reads formula(id, yield, herbs, doses). Dose amounts are percents at full
        // potency, and a tick count of 0 marks an instant effect.
        FORMULAS = List.of(
                formula("huiling", 3, herbs("qingling_grass", 2, "lingquan_leaf", 1), doses(Effect.QI, 30, 0)),
                formula("qingling", 3, herbs("qingling_grass", 3), doses(Effect.QI, 10, 0, Effect.CULTIVATION, 1, 0)),
                formula("juling", 2, herbs("qingling_grass", 2, "ningling_flower", 1, "catalyst_blossom", 1),
                        doses(Effect.CULTIVATION_GAIN, 20, 6000, Effect.QI, 10, 0)),
                formula("xumai", 2, herbs("ninglu_zhi", 2, "ziyun_vine", 1), doses(Effect.EMERGENCY_REGEN, 40, 900)),
                formula("yangshen", 2, herbs("ningling_flower", 2, "jiuye_xianlan", 1),
                        doses(Effect.SENSE, 30, 0, Effect.CLEAR_MIND, 100, 0)),
                formula("ningqi", 3, herbs("lingquan_leaf", 2, "qingling_grass", 1), doses(Effect.NEXT_QI_SPELL, 20, 1200)),
                formula("guyuan", 2, herbs("ziyun_vine", 2, "harmonizing_herb", 1),
                        doses(Effect.DEFENSE, 10, 3600, Effect.KNOCKBACK_RESIST, 20, 3600)),
                formula("chiyan", 2, herbs("chiyan_flower", 2, "catalyst_blossom", 1),
                        doses(Effect.FIRE_DAMAGE, 15, 3600, Effect.COLD_RESIST, 20, 3600)),
                formula("huichun", 3, herbs("ninglu_zhi", 2, "lingquan_leaf", 1), doses(Effect.HEALTH, 40, 200)),
                formula("bingxin", 2, herbs("xuanbing_lotus", 2, "ningling_flower", 1),
                        doses(Effect.FIRE_RESIST, 25, 3600, Effect.CLEAR_FIRE, 100, 0)),
                formula("qingdu", 2, herbs("harmonizing_herb", 2, "lingquan_leaf", 1),
                        doses(Effect.DETOX, 100, 0, Effect.WITHER_SHIELD, 100, 1200)),
                formula("yeshi", 2, herbs("jiuye_xianlan", 1, "xuanbing_lotus", 1),
                        doses(Effect.NIGHT_VISION, 100, 3600, Effect.WATER_BREATHING, 100, 3600)),
                formula("jifeng", 2, herbs("chiyan_flower", 1, "ziyun_vine", 1, "catalyst_blossom", 1),
                        doses(Effect.SPEED, 20, 2400, Effect.ATTACK, 10, 2400, Effect.NEXT_MELEE, 50, 1200)),
                formula("tiegu", 2, herbs("ziyun_vine", 2, "chiyan_flower", 1), doses(Effect.IRON_BONES, 100, 1200)),
                formula("zhenhun", 2, herbs("shihun_grass", 1, "ningling_flower", 2), doses(Effect.MIND_SHIELD, 100, 2400)),
                formula("tianyuan", 1, herbs("jiuye_xianlan", 2, "xuanbing_lotus", 1, "catalyst_blossom", 1),
                        doses(Effect.BREAKTHROUGH, 10, 6000, Effect.QI_MULTIPLIER, 20, 6000)));
    }

    private AlchemyChemistry() {
    }

    private static void plant(String id, double strength, double stability, Map<Element, Double> elements,
            Map<Effect, Double> effects, Trait... traits) {
        // EnumSet.of(E, E...) needs a first element, so empty varargs take the noneOf branch.
        // Passing traits[0] again inside the array is harmless, because the set drops the
        // duplicate.
        Set<Trait> set = traits.length == 0 ? EnumSet.noneOf(Trait.class) : EnumSet.of(traits[0], traits);
        // The Plant fields are wrapped in unmodifiable views. The builder maps are locals, so no
        // other reference to them remains.
        PLANTS.put(id, new Plant(Collections.unmodifiableMap(elements), Collections.unmodifiableMap(effects),
                strength, stability, Collections.unmodifiableSet(set)));
    }

    private static Map<Element, Double> elements(Object... pairs) {
        Map<Element, Double> map = new EnumMap<>(Element.class);
        // Reads alternating element/number pairs. A trailing unpaired argument is skipped by the i
        // + 1 bound, and a wrong type throws ClassCastException.
        for (int i = 0; i + 1 < pairs.length; i += 2) map.put((Element) pairs[i], ((Number) pairs[i + 1]).doubleValue());
        return map;
    }

    private static Map<Effect, Double> effects(Object... pairs) {
        Map<Effect, Double> map = new EnumMap<>(Effect.class);
        for (int i = 0; i + 1 < pairs.length; i += 2) map.put((Effect) pairs[i], ((Number) pairs[i + 1]).doubleValue());
        return map;
    }

    private static Map<String, Integer> herbs(Object... pairs) {
        Map<String, Integer> map = new LinkedHashMap<>();
        // Counts are cast to Integer, so int literals autobox and work, while a long literal would
        // throw.
        for (int i = 0; i + 1 < pairs.length; i += 2) map.put((String) pairs[i], (Integer) pairs[i + 1]);
        return Collections.unmodifiableMap(map);
    }

    /** Triples of effect, amount and ticks. */
    private static Map<Effect, Dose> doses(Object... triples) {
        Map<Effect, Dose> map = new EnumMap<>(Effect.class);
        // A trailing incomplete triple is skipped. Ticks must be an Integer for the cast to
        // succeed.
        for (int i = 0; i + 2 < triples.length; i += 3) {
            map.put((Effect) triples[i], new Dose(((Number) triples[i + 1]).doubleValue(), (Integer) triples[i + 2]));
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * Takes yield before the herbs but stores it last, as yield_2, to match the record's component
     * order.
     */
    private static Formula formula(String id, int yield, Map<String, Integer> required, Map<Effect, Dose> effects) {
        return new Formula(id, required, effects, yield);
    }

    /** The formula with this id; an unknown id throws. */
    public static Formula formula(String id) {
        // Linear scan in table order; the first formula with an equal id wins.
        for (Formula formula : FORMULAS) {
            if (formula.id().equals(id)) return formula;
        }
        throw new IllegalArgumentException("Unknown alchemy formula: " + id);
    }

    /** True when every herb is a known plant and each required herb is there in full. */
    public static boolean matches(Formula formula, Map<String, Integer> herbs) {
        // A null or empty herb map never matches.
        if (herbs == null || herbs.isEmpty()) return false;
        for (Map.Entry<String, Integer> entry : herbs.entrySet()) {
            // A single unknown herb, or a null or negative count, rejects the whole mix even when
            // every required herb is present. Extra known herbs and zero counts are accepted.
            if (!PLANTS.containsKey(entry.getKey()) || entry.getValue() == null || entry.getValue() < 0) return false;
        }
        for (Map.Entry<String, Integer> entry : formula.required().entrySet()) {
            // A required herb absent from the map counts as 0.
            if (herbs.getOrDefault(entry.getKey(), 0) < entry.getValue()) return false;
        }
        return true;
    }

    /**
     * herbs must not be null, because entrySet() is called on it directly. Unknown herbs are
     * skipped in the sums here, but matches still marks the batch failed.
     */
    public static Batch brew(Formula formula, Map<String, Integer> herbs) {
        Map<Element, Double> elements = new EnumMap<>(Element.class);
        Map<Effect, Double> essences = new EnumMap<>(Effect.class);
        double count = 0.0D;
        double strength = 0.0D;
        double steadiness = 0.0D;
        Map<Trait, Integer> traits = new EnumMap<>(Trait.class);
        for (Map.Entry<String, Integer> entry : herbs.entrySet()) {
            Plant plant = PLANTS.get(entry.getKey());
            int amount = entry.getValue() == null ? 0 : entry.getValue();
            if (plant == null || amount <= 0) continue;
            count += amount;
            strength += plant.strength() * amount;
            steadiness += plant.stability() * amount;
            plant.elements().forEach((element, value) -> elements.merge(element, value * amount, Double::sum));
            plant.effects().forEach((effect, value) -> essences.merge(effect, value * amount, Double::sum));
            for (Trait trait : plant.traits()) traits.merge(trait, amount, Integer::sum);
        }
        // When no herb counted, the result is a failed batch with empty maps that still reports
        // the formula's base yield.
        if (count <= 0.0D) {
            return new Batch(formula.id(), formula.yield_2(), Map.of(), Map.of(), 0.0D, 0.0D, "common", true);
        }
        int harmonizers = traits.getOrDefault(Trait.HARMONIZING, 0);
        // Catalyst and preserving counts are capped at 5 herbs' worth. Harmonizing and volatile
        // counts have no cap.
        int catalysts = Math.min(5, traits.getOrDefault(Trait.CATALYST, 0));
        int preservers = Math.min(5, traits.getOrDefault(Trait.PRESERVING, 0));
        int volatiles = traits.getOrDefault(Trait.VOLATILE, 0);

        double mass = elements.values().stream().mapToDouble(Double::doubleValue).sum();
        double clash = 0.0D;
        for (Element[] pair : OPPOSED) {
            clash += Math.min(elements.getOrDefault(pair[0], 0.0D), elements.getOrDefault(pair[1], 0.0D));
        }
        // conflict = clash / mass × 0.85^harmonizers. Worked example for jifeng with one each of
        // chiyan_flower, ziyun_vine and catalyst_blossom: FIRE 4, YANG 1, WOOD 2, EARTH 1, THUNDER
        // 2, so mass is 10. Only THUNDER/EARTH clash, giving min(2, 1) = 1, so conflict is 0.1.
        double conflict = round(mass <= 0.0D ? 0.0D : clash / mass * Math.pow(0.85D, harmonizers));
        // Average steadiness × (1 − conflict), +5 per harmonizer, −4 per volatile herb, clamped to
        // 0..100. jifeng: average 1.9/3 = 0.6333, so 100 × 0.6333 × 0.9 = 57, and one volatile
        // chiyan_flower brings it to 53.
        double stability = round(clamp(100.0D * (steadiness / count) * (1.0D - conflict)
                + 5.0D * harmonizers - 4.0D * volatiles, 0.0D, 100.0D));
        int requiredTotal = formula.required().values().stream().mapToInt(Integer::intValue).sum();
        // Herbs beyond the formula's total add 25% per full extra multiple, up to 1.5. For
        // example, 6 herbs for a 3-herb formula gives 1.25. A required total of 0 yields 1,
        // avoiding division by zero, and Math.max below keeps a short mix from lowering potency.
        double excess = requiredTotal <= 0 ? 1.0D : Math.min(1.5D, 1.0D + 0.25D * (count / requiredTotal - 1.0D));
        // jifeng: average strength 3.7/3 = 1.2333, times 1.1 for one catalyst, gives potency
        // 1.3567.
        double potency = (strength / count) * (1.0D + 0.1D * catalysts) * Math.max(1.0D, excess);

        Map<Element, Double> roundedElements = new EnumMap<>(Element.class);
        elements.forEach((element, value) -> roundedElements.put(element, round(value)));
        boolean failed = !matches(formula, herbs) || stability < FAIL_STABILITY;

        Map<Effect, Dose> doses = new EnumMap<>(Effect.class);
        // steadyFactor runs from 0.75 at stability 0 to 1.0 at 100. jifeng: 0.75 + 53/400 =
        // 0.8825.
        double steadyFactor = 0.75D + stability / 400.0D;
        formula.effects().forEach((effect, base) -> {
            // Activation chances ignore potency and scale only with stability, from half the base
            // at 0 to the full base at 100, capped at 100. Other doses scale by potency ×
            // steadyFactor; jifeng ATTACK is 10 × 1.3567 × 0.8825 = 11.97.
            double amount = activation(effect)
                    ? Math.min(100.0D, base.amount() * (0.5D + stability / 200.0D))
                    : base.amount() * potency * steadyFactor;
            // Each preserving herb adds 10%, so at most 50%; jifeng SPEED becomes 2400 × 1.1 =
            // 2640. Instant doses stay at 0 ticks.
            int ticks = (int) Math.round(base.ticks() * (1.0D + 0.1D * preservers));
            doses.put(effect, new Dose(round(amount), Math.min(72000, ticks)));
        });
        essences.forEach((effect, value) -> {
            // Formula doses take precedence, so a herb essence for an effect the formula already
            // doses is dropped.
            if (doses.containsKey(effect)) return;
            // Toxicity ignores potency and shrinks 20% per harmonizer: one shihun_grass with one
            // harmonizing_herb gives 5 × 0.8 = 4. Other essences are half-strength at batch
            // potency; jifeng DEFENSE is 2 × 1.3567 × 0.5 = 1.36.
            double amount = effect == Effect.TOXICITY
                    ? percentAmount(effect, value) * Math.pow(0.8D, harmonizers)
                    : percentAmount(effect, value) * potency * 0.5D;
            amount = round(amount);
            // Essence doses that round below 1% are left out.
            if (amount < 1.0D) return;
            // Toxicity lasts 40 ticks per percent, clamped to 100..72000, so 4% gives 160 ticks.
            // Recovery essences are instant, and everything else lasts 1200 ticks.
            int ticks = effect == Effect.TOXICITY ? (int) Math.min(72000, Math.max(100, amount * 40))
                    : recovery(effect) ? 0 : 1200;
            doses.put(effect, new Dose(amount, ticks));
        });

        // The potency factor reaches its cap of 1 once potency is at least 1.05. From then on the
        // score equals stability, so jifeng scores 53 and is "good".
        double score = stability * Math.min(1.0D, potency / 1.5D + 0.3D);
        String quality = score >= 85.0D ? "excellent" : score >= 70.0D ? "fine" : score >= 50.0D ? "good" : "common";
        // A failed batch still reports the base yield, and only an "excellent" batch gets one
        // extra pill.
        int pills = failed ? formula.yield_2() : formula.yield_2() + ("excellent".equals(quality) ? 1 : 0);
        return new Batch(formula.id(), pills, roundedElements, doses, stability, conflict, quality, failed);
    }

    /** Effects whose amount is the chance of taking hold at all. */
    public static boolean activation(Effect effect) {
        // For these effects a dose amount is a trigger chance in percent. brew caps them at 100
        // and scales them by stability alone.
        return switch (effect) {
            case CLEAR_FIRE, DETOX, CLEAR_MIND, NIGHT_VISION, WATER_BREATHING, IRON_BONES, MIND_SHIELD,
                 WITHER_SHIELD -> true;
            default -> false;
        };
    }

    /** Effects that restore a share of a maximum: health, qi, divine sense or cultivation. */
    public static boolean recovery(Effect effect) {
        // When brew turns a herb essence into a dose, these effects get 0 ticks, so they apply
        // instantly.
        return switch (effect) {
            case QI, SENSE, CULTIVATION, HEALTH, EMERGENCY_REGEN -> true;
            default -> false;
        };
    }

    /** Converts a fraction (a herb essence or an old dose) to percent. */
    public static double percentAmount(Effect effect, double amount) {
        // Multiplies by 100 and rounds to two decimals, for example 0.035 becomes 3.5.
        return round(amount * 100.0D);
    }

    /** Rounds to two decimals. */
    public static double round(double value) {
        // Math.round rounds halves toward positive infinity, for example 1.356667 becomes 1.36.
        return Math.round(value * 100.0D) / 100.0D;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
