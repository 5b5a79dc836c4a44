/*
 * Writes and reads the versioned record kept on pill stacks, and builds their tooltips. create
 * stores formula, quality, stability, conflict, elements and effect doses under KEY. raw reads
 * that record back and renames old element keys. effects turns it into checked doses, rescaling
 * records from older dose versions. tooltip lists the effect, element, quality and stability
 * lines, and uses a separate fixed-text path for LegacyPillItem stacks.
 */
package com.example.immortal_cultivation_mod.alchemy;

import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.item.ModItems;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class PillData {
    /**
     * The record sits under this name inside the stack's custom data, so create and raw must use
     * the same key.
     */
    public static final String KEY = "CultivationPill";

    public static ItemStack create(AlchemyChemistry.Batch batch) {
        // A failed batch yields ashes in the same count with no record; otherwise the formula
        // picks which pill item receives it.
        if (batch.failed()) return new ItemStack(ModItems.ASHES.get(), batch.count());

        ItemStack pill = new ItemStack(AlchemyContent.pill(batch.formula()), batch.count());
        CompoundTag data = new CompoundTag();
        // Version 3 marks doses already on the current scale, so effects applies neither
        // percentAmount nor the rebalance to them.
        data.m_128405_("DoseVersion", 3);
        data.m_128359_("Formula", batch.formula());
        data.m_128359_("Quality", batch.quality());
        data.m_128347_("Stability", batch.stability());
        data.m_128347_("Conflict", batch.conflict());

        CompoundTag elements = new CompoundTag();
        CompoundTag effects = new CompoundTag();
        batch.elements().forEach((element, amount) -> {
            // Only positive element amounts and effect doses are written, so zeros never appear as
            // stored keys.
            if (amount > 0) elements.m_128347_(element.name(), amount);
        });
        batch.effects().forEach((effect, dose) -> {
            if (dose.amount() <= 0) return;
            CompoundTag doseTag = new CompoundTag();
            doseTag.m_128347_("Amount", dose.amount());
            doseTag.m_128405_("Ticks", dose.ticks());
            effects.m_128365_(effect.name(), doseTag);
        });
        data.m_128365_("Elements", elements);
        data.m_128365_("Effects", effects);

        CompoundTag customData = new CompoundTag();
        customData.m_128365_(KEY, data);
        StackData.set(pill, DataComponents.CUSTOM_DATA, CustomData.of(customData));
        return pill;
    }

    /**
     * Returns the record under KEY after merging the LIGHT and DARK element keys into YANG and
     * YIN, so callers only meet current element names.
     */
    public static CompoundTag raw(ItemStack pill) {
        CompoundTag data = StackData.getOrDefault(pill, DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().m_128469_(KEY);
        CompoundTag elements = data.m_128469_("Elements");
        migrateElement(elements, "LIGHT", "YANG");
        migrateElement(elements, "DARK", "YIN");
        return data;
    }

    private static void migrateElement(CompoundTag elements, String oldName, String newName) {
        if (!elements.m_128441_(oldName)) return;
        // Sums the two values, e.g. LIGHT 3 and YANG 2 give YANG 5, before m_128473_ is applied to
        // the old key; a tag without the old key is left as it is.
        elements.m_128347_(newName, elements.m_128459_(newName) + elements.m_128459_(oldName));
        elements.m_128473_(oldName);
    }

    public static Map<AlchemyChemistry.Effect, AlchemyChemistry.Dose> effects(ItemStack pill) {
        // Only AlchemyPillItem stacks have doses, and any other item gives an empty map; a record
        // flagged by m_128456_ falls back to the formula's default effects.
        if (!(pill.m_41720_() instanceof AlchemyPillItem pillItem)) return Map.of();
        CompoundTag data = raw(pill);
        if (data.m_128456_()) return AlchemyChemistry.formula(pillItem.formula).effects();

        EnumMap<AlchemyChemistry.Effect, AlchemyChemistry.Dose> result =
                new EnumMap<>(AlchemyChemistry.Effect.class);
        CompoundTag values = data.m_128469_("Effects");
        for (AlchemyChemistry.Effect effect : AlchemyChemistry.Effect.values()) {
            CompoundTag entry = values.m_128469_(effect.name());
            double amount = entry.m_128459_("Amount");
            int ticks = entry.m_128451_("Ticks");
            // Records below version 2 go through percentAmount first and then the rebalance, while
            // version 2 records get only the rebalance.
            if (data.m_128451_("DoseVersion") < 2) amount = AlchemyChemistry.percentAmount(effect, amount);
            // Doses stored before version 3 are rescaled from the formula's old base amount.
            if (data.m_128451_("DoseVersion") < 3) amount = rebalanceOldDose(pillItem.formula, effect, amount);
            // Amounts must be finite and in (0, 100000] and ticks in [0, 72000]; any effect
            // outside these bounds is dropped, not clamped.
            if (Double.isFinite(amount) && amount > 0 && amount <= 100000
                    && ticks >= 0 && ticks <= 72000) {
                result.put(effect, new AlchemyChemistry.Dose(amount, ticks));
            }
        }
        return result;
    }

    /**
     * Scales a pre-version-3 dose by the current formula amount over the old base, e.g. juling QI
     * has an old base of 20, so with a current amount of 30 a stored 10 becomes 15.
     */
    private static double rebalanceOldDose(String formulaId, AlchemyChemistry.Effect effect, double amount) {
        double oldBase = switch (formulaId) {
            case "huiling" -> effect == AlchemyChemistry.Effect.QI ? 50 : 0;
            case "juling" -> effect == AlchemyChemistry.Effect.CULTIVATION_GAIN
                    || effect == AlchemyChemistry.Effect.QI ? 20 : 0;
            case "xumai" -> effect == AlchemyChemistry.Effect.EMERGENCY_REGEN ? 90 : 0;
            case "yangshen" -> effect == AlchemyChemistry.Effect.SENSE ? 30 : 0;
            case "ningqi" -> effect == AlchemyChemistry.Effect.NEXT_QI_SPELL ? 20 : 0;
            case "qingling" -> effect == AlchemyChemistry.Effect.QI ? 10
                    : effect == AlchemyChemistry.Effect.CULTIVATION ? 1 : 0;
            case "guyuan" -> effect == AlchemyChemistry.Effect.DEFENSE ? 10 : 0;
            case "chiyan" -> effect == AlchemyChemistry.Effect.FIRE_DAMAGE ? 15
                    : effect == AlchemyChemistry.Effect.COLD_RESIST ? 20 : 0;
            case "huichun" -> effect == AlchemyChemistry.Effect.HEALTH ? 60 : 0;
            case "bingxin" -> effect == AlchemyChemistry.Effect.FIRE_RESIST ? 25 : 0;
            default -> 0;
        };
        // Formula and effect pairs with no old base keep their amount, which also keeps the
        // division below from using zero.
        if (oldBase <= 0) return amount;
        return amount * (AlchemyChemistry.formula(formulaId).effects().get(effect).amount() / oldBase);
    }

    public static String number(double value) {
        // Whole values print with no decimals and others with two, e.g. 3.0 gives 3 and 2.5 gives
        // 2.50; Locale.ROOT keeps a dot as the separator.
        return value == (long) value ? Long.toString((long) value) : String.format(Locale.ROOT, "%.2f", value);
    }

    public static Component effectLine(AlchemyChemistry.Effect effect, AlchemyChemistry.Dose dose) {
        // Activation effects show their amount as a trigger chance; both forms add a duration only
        // for positive ticks, divided by 20, so 600 ticks prints 30s.
        if (AlchemyChemistry.activation(effect)) {
            return Component.m_237115_("alchemy.effect." + effect.name()).m_130946_(": ")
                    .m_7220_(Component.m_237110_("alchemy.trigger_chance", number(dose.amount())))
                    .m_130946_(dose.ticks() > 0 ? " / " + number(dose.ticks() / 20.0) + "s" : "");
        }
        return Component.m_237115_("alchemy.effect." + effect.name())
                .m_130946_(": " + number(dose.amount()))
                .m_130946_(percent(effect) ? "%" : "")
                .m_130946_(dose.ticks() > 0 ? " / " + number(dose.ticks() / 20.0) + "s" : "");
    }

    public static boolean percent(AlchemyChemistry.Effect effect) {
        // Returns true for every effect, so each non-activation line ends in a percent sign.
        return true;
    }

    public static void tooltip(ItemStack pill, List<Component> lines) {
        // Legacy stacks skip the stored record and get only the fixed lines for their registry id
        // plus common quality.
        if (pill.m_41720_() instanceof LegacyPillItem) {
            legacyTooltip(pill, lines);
            qualityLine("common", lines);
            return;
        }

        CompoundTag data = raw(pill);
        effects(pill).forEach((effect, dose) -> lines.add(effectLine(effect, dose)
                .m_6881_().m_130940_(effectColor(effect))));
        // The hint is added once, after all dose lines, if any listed effect counts as recovery.
        if (effects(pill).keySet().stream().anyMatch(AlchemyChemistry::recovery)) {
            lines.add(Component.m_237115_("alchemy.percent_max_hint").m_130940_(ChatFormatting.GRAY));
        }

        CompoundTag elements = data.m_128469_("Elements");
        // Elements appear in enum order and only when their stored amount is positive.
        for (AlchemyChemistry.Element element : AlchemyChemistry.Element.values()) {
            if (elements.m_128459_(element.name()) > 0) {
                lines.add(Component.m_237115_("alchemy.element." + element.name())
                        .m_130946_(": " + number(elements.m_128459_(element.name())))
                        .m_130940_(elementColor(element)));
            }
        }
        // A record flagged by m_128456_ shows common quality and no stability line.
        qualityLine(data.m_128456_() ? "common" : data.m_128461_("Quality"), lines);
        if (!data.m_128456_()) {
            lines.add(Component.m_237115_("alchemy.stability")
                    .m_130946_(": " + number(data.m_128459_("Stability")))
                    .m_130940_(ChatFormatting.AQUA));
        }
    }

    /**
     * Used by both tooltip paths; the quality string becomes a translation key suffix, so a stored
     * Quality needs a matching alchemy.quality entry.
     */
    private static void qualityLine(String quality, List<Component> lines) {
        lines.add(Component.m_237115_("alchemy.quality").m_130946_(": ")
                .m_7220_(Component.m_237115_("alchemy.quality." + quality))
                .m_130940_(ChatFormatting.GOLD));
    }

    private static void legacyTooltip(ItemStack pill, List<Component> lines) {
        String id = BuiltInRegistries.f_257033_.m_7981_(pill.m_41720_()).m_135815_();
        // Legacy text depends on the item's registry id; an id not listed adds nothing, which
        // leaves only the quality line.
        switch (id) {
            case "enlightenment_pill" -> {
                legacyLine(lines, "enlightenment", ChatFormatting.AQUA);
                legacyLine(lines, "enlightenment_hint", ChatFormatting.GRAY);
                legacyLine(lines, "enlightenment_ring", ChatFormatting.DARK_PURPLE);
            }
            case "breakthrough_pill" -> {
                legacyLine(lines, "breakthrough", ChatFormatting.GOLD);
                legacyLine(lines, "breakthrough_hint", ChatFormatting.GRAY);
            }
            case "body_tempering_pill" -> {
                // The trailing numbers are translation arguments, e.g. body_tempering receives 1
                // and its limit line receives 10.
                legacyLine(lines, "body_tempering", ChatFormatting.GREEN, 1);
                legacyLine(lines, "body_tempering_limit", ChatFormatting.GRAY, 10);
            }
            case "blood_qi_pill" -> {
                legacyLine(lines, "blood_qi", ChatFormatting.GREEN, 5);
                legacyLine(lines, "blood_qi_hint", ChatFormatting.GRAY);
            }
            case "bigu_pill" -> {
                legacyLine(lines, "hunger", ChatFormatting.GREEN, 100);
                legacyLine(lines, "saturation", ChatFormatting.GREEN, 100);
            }
            default -> {
            }
        }
    }

    private static void legacyLine(List<Component> lines, String key, ChatFormatting color, Object... values) {
        lines.add(Component.m_237110_("alchemy.legacy." + key, values).m_130940_(color));
    }

    private static ChatFormatting effectColor(AlchemyChemistry.Effect effect) {
        return switch (effect) {
            // Qi and mind effects are aqua, cultivation effects gold, toxicity red, and all the
            // rest green.
            case QI, QI_MULTIPLIER, NEXT_QI_SPELL, SENSE, CLEAR_MIND, MIND_SHIELD -> ChatFormatting.AQUA;
            case CULTIVATION, CULTIVATION_GAIN, BREAKTHROUGH -> ChatFormatting.GOLD;
            case TOXICITY -> ChatFormatting.RED;
            default -> ChatFormatting.GREEN;
        };
    }

    private static ChatFormatting elementColor(AlchemyChemistry.Element element) {
        // The switch has no default, so a new Element constant will not compile until it gets a
        // case here.
        return switch (element) {
            case WOOD, WIND -> ChatFormatting.GREEN;
            case FIRE -> ChatFormatting.RED;
            case EARTH, METAL -> ChatFormatting.GOLD;
            case WATER, ICE -> ChatFormatting.AQUA;
            case THUNDER, YIN -> ChatFormatting.LIGHT_PURPLE;
            case YANG -> ChatFormatting.YELLOW;
        };
    }
}
