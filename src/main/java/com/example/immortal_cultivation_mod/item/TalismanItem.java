/*
 * Represents crafted talismans. Each stack carries a quality and, once drawn, a set of drawing
 * scores in its custom data, and the tooltip shows both next to the item's fixed tier. Crafting
 * code can roll a weighted quality with rollCraftedQuality or set one directly, and setDrawingData
 * records the clamped scores. Both read the existing custom data and write it back through
 * StackData, so other keys survive. Using a talisman whose registry name maps to an attack type
 * throws one talisman as a projectile at the nearest living entity along the player's line of
 * sight; other talismans fall back to plain item use.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.entity.FireballTalismanProjectileEntity;
import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.RenderText;
import com.example.immortal_cultivation_mod.forgecompat.StackData;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class TalismanItem extends Item {
    /**
     * Custom-data int key that holds Quality.id; when it is absent, the quality reads as MID.
     */
    private static final String QUALITY_TAG = "immortal_cultivation_mod:talisman_quality";
    private static final String DRAWING_DATA_TAG = "immortal_cultivation_mod:talisman_drawing";
    /**
     * The four weights sum to 100, so each one is the percent chance of that quality in
     * rollCraftedQuality.
     */
    public static final int LOW_QUALITY_WEIGHT = 40;
    public static final int MID_QUALITY_WEIGHT = 35;
    public static final int HIGH_QUALITY_WEIGHT = 20;
    public static final int SUPREME_QUALITY_WEIGHT = 5;
    /**
     * Maximum reach in blocks of the aiming ray cast when a talisman is thrown.
     */
    private static final double THROW_RANGE = 32.0D;
    private final Tier tier;

    public TalismanItem(Properties properties, Tier tier) {
        super(properties);
        this.tier = tier;
    }

    public Tier tier() {
        return tier;
    }

    /**
     * Tells an unrolled stack apart from one that really is MID, since quality() reports MID for
     * both.
     */
    public static boolean hasStoredQuality(ItemStack stack) {
        return StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().m_128441_(QUALITY_TAG);
    }

    public static Quality quality(ItemStack stack) {
        var tag = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // A stored id that matches no quality also reads as MID, through byId.
        return tag.m_128441_(QUALITY_TAG) ? Quality.byId(tag.m_128451_(QUALITY_TAG)) : Quality.MID;
    }

    /**
     * Only talisman stacks are changed; the other tags in the custom data are read first and
     * written back together with the new quality.
     */
    public static void setQuality(ItemStack stack, Quality quality) {
        if (!(stack.m_41720_() instanceof TalismanItem)) return;
        var tag = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.m_128405_(QUALITY_TAG, quality.id());
        StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public static void rollCraftedQuality(ItemStack stack, RandomSource random) {
        // The bound is kept at least 1, so the random call always gets a positive bound.
        int total = LOW_QUALITY_WEIGHT + MID_QUALITY_WEIGHT + HIGH_QUALITY_WEIGHT + SUPREME_QUALITY_WEIGHT;
        int roll = random.m_188503_(Math.max(1, total));
        Quality result;
        // The weights act as cumulative bands: rolls 0-39 give LOW, 40-74 MID, 75-94 HIGH and
        // 95-99 SUPREME. For example, roll 80 is not below 40, so it becomes 40; that is not below
        // 35, so it becomes 5; 5 is below 20, giving HIGH.
        if (roll < LOW_QUALITY_WEIGHT) {
            result = Quality.LOW;
        } else {
            roll -= LOW_QUALITY_WEIGHT;
            if (roll < MID_QUALITY_WEIGHT) {
                result = Quality.MID;
            } else {
                roll -= MID_QUALITY_WEIGHT;
                result = roll < HIGH_QUALITY_WEIGHT ? Quality.HIGH : Quality.SUPREME;
            }
        }
        setQuality(stack, result);
    }

    public static void setDrawingData(
            ItemStack stack,
            String formulaId,
            int paperQuality,
            int inkPurity,
            int drawingAccuracy,
            int qiControl,
            int finalScore
    ) {
        // Replaces any earlier drawing compound on the stack. Each score is clamped to 0-100, so
        // 130 is stored as 100 and -5 as 0, and a null formula id is stored as an empty string.
        if (!(stack.m_41720_() instanceof TalismanItem)) return;
        var root = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        var drawing = new CompoundTag();
        drawing.m_128359_("formula", formulaId == null ? "" : formulaId);
        drawing.m_128405_("paper_quality", clampPercent(paperQuality));
        drawing.m_128405_("ink_purity", clampPercent(inkPurity));
        drawing.m_128405_("drawing_accuracy", clampPercent(drawingAccuracy));
        drawing.m_128405_("qi_control", clampPercent(qiControl));
        drawing.m_128405_("final_score", clampPercent(finalScore));
        // The seal flag is always true when written here; the tooltip adds the seal line only when
        // this flag is true.
        drawing.m_128379_("law_seal", true);
        root.m_128365_(DRAWING_DATA_TAG, drawing);
        StackData.set(stack, DataComponents.CUSTOM_DATA, CustomData.of(root));
    }

    /**
     * A combat talisman is thrown at what the player looks at with the projectile NPCs throw; the
     * projectile carries one talisman of the stack, with its quality, and one is used up.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Talismans without an attack type use the default item behaviour and are not thrown.
        FireballTalismanProjectileEntity.AttackType type = attackType();
        if (type == null) return super.m_7203_(level, player, hand);
        // Only the server aims and spawns the projectile; on the client the method just returns a
        // client-side success.
        if (level instanceof ServerLevel serverLevel) {
            Vec3 eye = player.m_146892_();
            // Casts from the eyes along the look direction for 32 blocks, ignoring fluids and
            // stopping at the first solid block. The end point is therefore either the block hit
            // or the point at full range.
            Vec3 end = serverLevel.m_45547_(new ClipContext(eye, eye.m_82549_(player.m_20154_().m_82490_(THROW_RANGE)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_82450_();
            // Candidates are living entities other than the player, inside the box spanning the
            // ray widened by 1 block, whose hitbox grown by 0.3 crosses the ray segment. The one
            // nearest the player by squared distance is picked, or null if there is none.
            LivingEntity target = serverLevel.m_6443_(LivingEntity.class, new AABB(eye, end).m_82400_(1.0D),
                            entity -> entity != player && entity.m_6084_()
                                    && entity.m_20191_().m_82400_(0.3D).m_82371_(eye, end).isPresent())
                    .stream().min(Comparator.comparingDouble(player::m_20280_)).orElse(null);
            FireballTalismanProjectileEntity projectile = new FireballTalismanProjectileEntity(serverLevel, player);
            // The projectile holds a one-item copy of the stack, which keeps its custom data such
            // as quality.
            projectile.m_37446_(stack.m_255036_(1));
            // Spawns just below eye height.
            projectile.m_6034_(eye.f_82479_, eye.f_82480_ - 0.1D, eye.f_82481_);
            // Aims at the middle of the target's height, or at the ray's end point when no entity
            // was found.
            projectile.configure(target != null ? target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.5D, 0.0D) : end,
                    Vec3.f_82478_, 1.45D, 0, target, type);
            serverLevel.m_7967_(projectile);
            // Creative players keep the talisman; other players lose one from the stack once the
            // projectile is spawned.
            if (!player.m_150110_().f_35937_) stack.m_41774_(1);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    /** The attack a combat talisman throws; null for talismans that are not thrown. */
    private FireballTalismanProjectileEntity.AttackType attackType() {
        // The choice depends on the item's registry path, so one class serves every talisman item
        // and only these names are thrown. Two of the names share the spirit seal attack.
        return switch (BuiltInRegistries.f_257033_.m_7981_(this).m_135815_()) {
            case "fireball_talisman" -> FireballTalismanProjectileEntity.AttackType.FIREBALL;
            case "fengren_talisman" -> FireballTalismanProjectileEntity.AttackType.WIND_BLADE;
            case "xinghuo_talisman" -> FireballTalismanProjectileEntity.AttackType.SPARK;
            case "chansi_kun_talisman" -> FireballTalismanProjectileEntity.AttackType.BINDING_SILK;
            case "zhenshi_talisman", "fengling_talisman" -> FireballTalismanProjectileEntity.AttackType.SPIRIT_SEAL;
            case "wulei_xiaofa_talisman" -> FireballTalismanProjectileEntity.AttackType.FIVE_THUNDER;
            case "huoyu_fenxie_talisman" -> FireballTalismanProjectileEntity.AttackType.FIRE_PRISON;
            case "baofeng_talisman" -> FireballTalismanProjectileEntity.AttackType.BLAST_WIND;
            case "pozhang_kaishan_talisman" -> FireballTalismanProjectileEntity.AttackType.BARRIER_BREAKER;
            case "xuanyan_fenjie_talisman" -> FireballTalismanProjectileEntity.AttackType.BLACK_FLAME;
            default -> null;
        };
    }

    /**
     * Bounds a drawing score to the range 0-100.
     */
    private static int clampPercent(int value) {
        return Math.max(0, Math.min(100, value));
    }

    @Override
    public void m_7373_(ItemStack stack, Level context, List<Component> tooltip, TooltipFlag flag) {
        // Adds the tier and quality lines in their own colours, then the drawing scores only when
        // a drawing compound exists, so an undrawn talisman shows just tier and quality.
        tooltip.add(RenderText.withColor(Component.m_237110_(
                "tooltip.immortal_cultivation_mod.talisman.tier",
                Component.m_237115_(tier.translationKey())
        ), tier.color()));
        Quality quality = quality(stack);
        tooltip.add(RenderText.withColor(Component.m_237110_(
                "tooltip.immortal_cultivation_mod.talisman.quality",
                Component.m_237115_(quality.translationKey())
        ), quality.color()));
        var root = StackData.getOrDefault(stack, DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (root.m_128441_(DRAWING_DATA_TAG)) {
            var drawing = root.m_128469_(DRAWING_DATA_TAG);
            tooltip.add(RenderText.withColor(Component.m_237110_(
                    "tooltip.immortal_cultivation_mod.talisman.craft_score",
                    drawing.m_128451_("final_score")
            ), 0xB58A3E));
            tooltip.add(RenderText.withColor(Component.m_237110_(
                    "tooltip.immortal_cultivation_mod.talisman.craft_details",
                    drawing.m_128451_("paper_quality"),
                    drawing.m_128451_("ink_purity"),
                    drawing.m_128451_("drawing_accuracy"),
                    drawing.m_128451_("qi_control")
            ), 0x756F63));
            if (drawing.m_128471_("law_seal")) {
                tooltip.add(RenderText.withColor(
                        Component.m_237115_("tooltip.immortal_cultivation_mod.talisman.law_seal"),
                        0xA12A21
                ));
            }
        }
        super.m_7373_(stack, context, tooltip, flag);
    }

    /**
     * Fixed tier of a talisman item: id builds the translation key and color tints the tooltip's
     * tier line.
     */
    public enum Tier {
        ONE("one", 0xB7B7B7),
        TWO("two", 0x55C878),
        THREE("three", 0x58A8E8),
        FOUR("four", 0xB77AE8),
        FIVE("five", 0xE8B84F),
        SIX("six", 0xE8874F),
        SEVEN("seven", 0xE85D5D),
        EIGHT("eight", 0xF0E8C0),
        ANCIENT("ancient", 0xC89B53);

        private final String id;
        private final int color;

        Tier(String id, int color) {
            this.id = id;
            this.color = color;
        }

        public String translationKey() {
            return "talisman_tier.immortal_cultivation_mod." + id;
        }

        public int color() {
            return color;
        }
    }

    /**
     * Quality stored on a stack: id is the saved number, name is the translation-key suffix and
     * color is the tooltip tint.
     */
    public enum Quality {
        LOW(0, "low", 0xAAAAAA),
        MID(1, "mid", 0x55C878),
        HIGH(2, "high", 0x58A8E8),
        SUPREME(3, "supreme", 0xE8B84F);

        private final int id;
        private final String name;
        private final int color;

        Quality(int id, String name, int color) {
            this.id = id;
            this.name = name;
            this.color = color;
        }

        public int id() {
            return id;
        }

        public String translationKey() {
            return "talisman_quality.immortal_cultivation_mod." + name;
        }

        public int color() {
            return color;
        }

        /**
         * Linear search over the four values. Any id outside 0-3, such as 7, maps to MID.
         */
        public static Quality byId(int id) {
            for (Quality quality : values()) {
                if (quality.id == id) return quality;
            }
            return MID;
        }
    }
}
