// Stand-in for Minecraft 1.20.1's net.minecraft.world.effect.MobEffects (not the real class).
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MobEffects {
    public static final MobEffect f_19596_ = register("speed", new MobEffect(MobEffectCategory.BENEFICIAL, 0x7CAFC6))
            .m_19472_(Attributes.f_22279_, id(), 0.2D, AttributeModifier.Operation.MULTIPLY_TOTAL);
    public static final MobEffect f_19597_ = register("slowness", new MobEffect(MobEffectCategory.HARMFUL, 0x5A6C81))
            .m_19472_(Attributes.f_22279_, id(), -0.15D, AttributeModifier.Operation.MULTIPLY_TOTAL);
    public static final MobEffect f_19598_ = register("haste", new MobEffect(MobEffectCategory.BENEFICIAL, 0xD9C043))
            .m_19472_(Attributes.f_22283_, id(), 0.1D, AttributeModifier.Operation.MULTIPLY_TOTAL);
    public static final MobEffect f_19599_ = register("mining_fatigue", new MobEffect(MobEffectCategory.HARMFUL, 0x4A4217))
            .m_19472_(Attributes.f_22283_, id(), -0.1D, AttributeModifier.Operation.MULTIPLY_TOTAL);
    public static final MobEffect f_19600_ = register("strength", new MobEffect(MobEffectCategory.BENEFICIAL, 0xFFC700))
            .m_19472_(Attributes.f_22281_, id(), 3.0D, AttributeModifier.Operation.ADDITION);
    public static final MobEffect f_19601_ = register("instant_health", new InstantEffect(MobEffectCategory.BENEFICIAL, 0xF82423, true));
    public static final MobEffect f_19603_ = register("jump_boost", new MobEffect(MobEffectCategory.BENEFICIAL, 0xFDFF84));
    public static final MobEffect f_19604_ = register("nausea", new MobEffect(MobEffectCategory.HARMFUL, 0x551D4A));
    public static final MobEffect f_19605_ = register("regeneration", new PeriodicEffect(MobEffectCategory.BENEFICIAL, 0xCD5CAB, 50, PeriodicEffect.Kind.HEAL));
    public static final MobEffect f_19606_ = register("resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 0x9146F0));
    public static final MobEffect f_19607_ = register("fire_resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 0xFF9900));
    public static final MobEffect f_19608_ = register("water_breathing", new MobEffect(MobEffectCategory.BENEFICIAL, 0x98DAC0));
    public static final MobEffect f_19609_ = register("invisibility", new MobEffect(MobEffectCategory.BENEFICIAL, 0xF6F6F6));
    public static final MobEffect f_19610_ = register("blindness", new MobEffect(MobEffectCategory.HARMFUL, 0x1F1F23));
    public static final MobEffect f_19611_ = register("night_vision", new MobEffect(MobEffectCategory.BENEFICIAL, 0xC2FF66));
    public static final MobEffect f_19613_ = register("weakness", new MobEffect(MobEffectCategory.HARMFUL, 0x484D48))
            .m_19472_(Attributes.f_22281_, id(), -4.0D, AttributeModifier.Operation.ADDITION);
    public static final MobEffect f_19614_ = register("poison", new PeriodicEffect(MobEffectCategory.HARMFUL, 0x87A363, 25, PeriodicEffect.Kind.POISON));
    public static final MobEffect f_19615_ = register("wither", new PeriodicEffect(MobEffectCategory.HARMFUL, 0x736156, 40, PeriodicEffect.Kind.WITHER));
    public static final MobEffect f_19619_ = register("glowing", new MobEffect(MobEffectCategory.NEUTRAL, 0x94A061));
    public static final MobEffect f_19620_ = register("levitation", new MobEffect(MobEffectCategory.HARMFUL, 0xCEFFFF));
    public static final MobEffect f_216964_ = register("darkness", new MobEffect(MobEffectCategory.HARMFUL, 0x292721));

    private static int next;

    private MobEffects() {
    }

    /**
     * Registers each effect under its name only, unlike Minecraft, which also gives every effect a
     * fixed numeric id when registering it.
     */
    private static MobEffect register(String name, MobEffect effect) {
        return net.minecraft.core.Registry.m_122965_(net.minecraft.core.registries.BuiltInRegistries.f_256974_,
                new net.minecraft.resources.ResourceLocation(name), effect);
    }

    /**
     * Modifier UUIDs come from a running counter, so they depend on the order the fields above run
     * in. Minecraft gives each effect's modifier a fixed UUID instead.
     */
    private static String id() {
        return java.util.UUID.nameUUIDFromBytes(("stand-in mob effect modifier " + (next++)).getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString();
    }

    static final class InstantEffect extends MobEffect {
        private final boolean heals;

        InstantEffect(MobEffectCategory category, int color, boolean heals) {
            super(category, color);
            this.heals = heals;
        }

        @Override
        public boolean m_8093_() {
            return true;
        }

        @Override
        public boolean m_6584_(int duration, int amplifier) {
            return duration >= 1;
        }

        @Override
        public void m_6742_(LivingEntity entity, int amplifier) {
            // Heals or harms by the constructor flag alone. Minecraft swaps healing and harm for
            // undead entities.
            if (heals) {
                entity.m_5634_((float) Math.max(4 << amplifier, 0));
            } else {
                entity.m_6469_(entity.m_269291_().m_269425_(), (float) (6 << amplifier));
            }
        }
    }

    static final class PeriodicEffect extends MobEffect {
        enum Kind { HEAL, POISON, WITHER }

        private final int period;
        private final Kind kind;

        PeriodicEffect(MobEffectCategory category, int color, int period, Kind kind) {
            super(category, color);
            this.period = period;
            this.kind = kind;
        }

        @Override
        public boolean m_6584_(int duration, int amplifier) {
            int interval = period >> amplifier;
            return interval <= 0 || duration % interval == 0;
        }

        @Override
        public void m_6742_(LivingEntity entity, int amplifier) {
            switch (kind) {
                case HEAL -> {
                    if (entity.m_21223_() < entity.m_21233_()) entity.m_5634_(1.0F);
                }
                case POISON -> {
                    if (entity.m_21223_() > 1.0F) entity.m_6469_(entity.m_269291_().m_269425_(), 1.0F);
                }
                case WITHER -> entity.m_6469_(entity.m_269291_().m_269251_(), 1.0F);
            }
        }
    }
}
