// Stand-in for Minecraft 1.20.1's net.minecraft.world.effect.MobEffectInstance (not the real class).
package net.minecraft.world.effect;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance implements Comparable<MobEffectInstance> {
    public static final int f_267444_ = -1;

    private final MobEffect effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;
    private MobEffectInstance hiddenEffect;

    public MobEffectInstance(MobEffect effect) {
        this(effect, 0, 0);
    }

    public MobEffectInstance(MobEffect effect, int duration) {
        this(effect, duration, 0);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this(effect, duration, amplifier, ambient, visible, showIcon, null);
    }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon,
            MobEffectInstance hiddenEffect) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
        this.hiddenEffect = hiddenEffect;
    }

    public MobEffectInstance(MobEffectInstance other) {
        this.effect = other.effect;
        setDetailsFrom(other);
    }

    private void setDetailsFrom(MobEffectInstance other) {
        this.duration = other.duration;
        this.amplifier = other.amplifier;
        this.ambient = other.ambient;
        this.visible = other.visible;
        this.showIcon = other.showIcon;
    }

    public boolean m_19558_(MobEffectInstance other) {
        // A different effect returns false untouched here; Minecraft logs a warning and merges
        // anyway.
        if (effect != other.effect) return false;
        boolean changed = false;
        if (other.amplifier > amplifier) {
            if (other.isShorterDurationThan(this)) {
                MobEffectInstance previous = hiddenEffect;
                hiddenEffect = new MobEffectInstance(this);
                hiddenEffect.hiddenEffect = previous;
            }
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (isShorterDurationThan(other)) {
            if (other.amplifier == amplifier) {
                duration = other.duration;
                changed = true;
            } else if (hiddenEffect == null) {
                hiddenEffect = new MobEffectInstance(other);
            } else {
                hiddenEffect.m_19558_(other);
            }
        }
        if ((!other.ambient && ambient) || changed) {
            ambient = other.ambient;
            changed = true;
        }
        if (other.visible != visible) {
            visible = other.visible;
            changed = true;
        }
        if (other.showIcon != showIcon) {
            showIcon = other.showIcon;
            changed = true;
        }
        return changed;
    }

    private boolean isShorterDurationThan(MobEffectInstance other) {
        return !m_267577_() && (duration < other.duration || other.m_267577_());
    }

    public boolean m_267577_() {
        return duration == f_267444_;
    }

    public boolean m_267633_(int ticks) {
        return !m_267577_() && duration <= ticks;
    }

    public MobEffect m_19544_() {
        return effect;
    }

    public int m_19557_() {
        return duration;
    }

    public int m_19564_() {
        return amplifier;
    }

    public boolean m_19571_() {
        return ambient;
    }

    public boolean m_19572_() {
        return visible;
    }

    public boolean m_19575_() {
        return showIcon;
    }

    public boolean m_19552_(LivingEntity entity, Runnable onHiddenExpired) {
        if (hasRemainingDuration()) {
            int remaining = m_267577_() ? entity.f_19797_ : duration;
            if (effect.m_6584_(remaining, amplifier)) {
                m_19550_(entity);
            }
            tickDownDuration();
            if (duration == 0 && hiddenEffect != null) {
                setDetailsFrom(hiddenEffect);
                hiddenEffect = hiddenEffect.hiddenEffect;
                onHiddenExpired.run();
            }
        }
        return hasRemainingDuration();
    }

    private boolean hasRemainingDuration() {
        return m_267577_() || duration > 0;
    }

    private void tickDownDuration() {
        if (hiddenEffect != null) hiddenEffect.tickDownDuration();
        if (!m_267577_() && duration > 0) duration--;
    }

    public void m_19550_(LivingEntity entity) {
        if (hasRemainingDuration()) {
            effect.m_6742_(entity, amplifier);
        }
    }

    public String m_19576_() {
        return effect.m_19481_();
    }

    public CompoundTag m_19555_(CompoundTag tag) {
        tag.m_128359_("forge:id", effectKey(effect));
        tag.m_128344_("Amplifier", (byte) amplifier);
        tag.m_128405_("Duration", duration);
        tag.m_128379_("Ambient", ambient);
        tag.m_128379_("ShowParticles", visible);
        tag.m_128379_("ShowIcon", showIcon);
        if (hiddenEffect != null) tag.m_128365_("HiddenEffect", hiddenEffect.m_19555_(new CompoundTag()));
        return tag;
    }

    public static MobEffectInstance m_19560_(CompoundTag tag) {
        MobEffect effect = effectByKey(tag.m_128461_("forge:id"));
        if (effect == null) return null;
        MobEffectInstance hidden = tag.m_128425_("HiddenEffect", 10) ? m_19560_(tag.m_128469_("HiddenEffect")) : null;
        boolean visible = !tag.m_128425_("ShowParticles", 1) || tag.m_128471_("ShowParticles");
        boolean showIcon = tag.m_128425_("ShowIcon", 1) ? tag.m_128471_("ShowIcon") : visible;
        return new MobEffectInstance(effect, tag.m_128451_("Duration"), Math.max(0, tag.m_128445_("Amplifier")),
                tag.m_128471_("Ambient"), visible, showIcon, hidden);
    }

    private static String effectKey(MobEffect effect) {
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.f_256974_.m_7981_(effect);
        return id == null ? effect.m_19481_() : id.toString();
    }

    private static MobEffect effectByKey(String key) {
        net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.m_135820_(key);
        MobEffect effect = id == null ? null : net.minecraft.core.registries.BuiltInRegistries.f_256974_.m_7745_(id);
        if (effect != null) return effect;
        // Matching MobEffects constants by description id is this stub's own fallback; Minecraft
        // resolves effects only through its registry and saved ids.
        for (java.lang.reflect.Field f : MobEffects.class.getFields()) {
            try {
                if (f.get(null) instanceof MobEffect e && e.m_19481_().equals(key)) return e;
            } catch (IllegalAccessException ignored) {
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof MobEffectInstance other && duration == other.duration && amplifier == other.amplifier
                && ambient == other.ambient && effect.equals(other.effect));
    }

    @Override
    public int hashCode() {
        int h = effect.hashCode();
        h = 31 * h + duration;
        h = 31 * h + amplifier;
        return 31 * h + (ambient ? 1 : 0);
    }

    @Override
    public String toString() {
        // Always prints " x " with the level and never the particle or icon flags. Minecraft omits
        // the level at amplifier 0 and appends ", Particles: false" or ", Show Icon: false" when
        // those are off.
        return m_19576_() + " x " + (amplifier + 1) + ", Duration: " + (m_267577_() ? "infinite" : String.valueOf(duration));
    }

    @Override
    public int compareTo(MobEffectInstance other) {
        if ((duration <= 32147 && other.duration <= 32147) || (ambient && other.ambient)) {
            int c = Boolean.compare(ambient, other.ambient);
            if (c != 0) return c;
            c = Integer.compare(duration, other.duration);
            if (c != 0) return c;
        }
        return Integer.compare(effect.m_19484_(), other.effect.m_19484_());
    }
}
