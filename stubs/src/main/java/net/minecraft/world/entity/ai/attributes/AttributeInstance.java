// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.AttributeInstance (not the real class).
package net.minecraft.world.entity.ai.attributes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class AttributeInstance {
    private final Attribute attribute;
    private final Consumer<AttributeInstance> onDirty;
    private final Map<AttributeModifier.Operation, Map<UUID, AttributeModifier>> byOperation = new EnumMap<>(AttributeModifier.Operation.class);
    private final Map<UUID, AttributeModifier> byId = new LinkedHashMap<>();
    private final Set<AttributeModifier> permanent = new LinkedHashSet<>();
    private double baseValue;
    private boolean dirty = true;
    private double cachedValue;

    public AttributeInstance(Attribute attribute, Consumer<AttributeInstance> onDirty) {
        this.attribute = attribute;
        this.onDirty = onDirty;
        this.baseValue = attribute.m_22082_();
    }

    public Attribute m_22099_() {
        return attribute;
    }

    public double m_22115_() {
        return baseValue;
    }

    public void m_22100_(double value) {
        if (value == baseValue) return;
        baseValue = value;
        setDirty();
    }

    public Set<AttributeModifier> m_22116_(AttributeModifier.Operation operation) {
        Map<UUID, AttributeModifier> map = byOperation.get(operation);
        return map == null ? Set.of() : Set.copyOf(map.values());
    }

    public Set<AttributeModifier> m_22122_() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(byId.values()));
    }

    public AttributeModifier m_22111_(UUID id) {
        return byId.get(id);
    }

    public boolean m_22109_(AttributeModifier modifier) {
        return byId.get(modifier.m_22209_()) != null;
    }

    private void addModifier(AttributeModifier modifier) {
        if (byId.putIfAbsent(modifier.m_22209_(), modifier) != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
        byOperation.computeIfAbsent(modifier.m_22217_(), k -> new LinkedHashMap<>()).put(modifier.m_22209_(), modifier);
        setDirty();
    }

    public void m_22118_(AttributeModifier modifier) {
        addModifier(modifier);
    }

    public void m_22125_(AttributeModifier modifier) {
        addModifier(modifier);
        permanent.add(modifier);
    }

    protected void setDirty() {
        dirty = true;
        if (onDirty != null) onDirty.accept(this);
    }

    public void m_22130_(AttributeModifier modifier) {
        Map<UUID, AttributeModifier> map = byOperation.get(modifier.m_22217_());
        if (map != null) map.remove(modifier.m_22209_());
        byId.remove(modifier.m_22209_());
        permanent.remove(modifier);
        setDirty();
    }

    public void m_22120_(UUID id) {
        AttributeModifier modifier = byId.get(id);
        if (modifier != null) m_22130_(modifier);
    }

    public boolean m_22127_(UUID id) {
        AttributeModifier modifier = byId.get(id);
        if (modifier != null && permanent.contains(modifier)) {
            m_22130_(modifier);
            return true;
        }
        return false;
    }

    public void m_22132_() {
        for (AttributeModifier modifier : new ArrayList<>(byId.values())) m_22130_(modifier);
    }

    public double m_22135_() {
        if (dirty) {
            cachedValue = calculateValue();
            dirty = false;
        }
        return cachedValue;
    }

    private double calculateValue() {
        double base = baseValue;
        for (AttributeModifier m : m_22116_(AttributeModifier.Operation.ADDITION)) base += m.m_22218_();
        double value = base;
        for (AttributeModifier m : m_22116_(AttributeModifier.Operation.MULTIPLY_BASE)) value += base * m.m_22218_();
        for (AttributeModifier m : m_22116_(AttributeModifier.Operation.MULTIPLY_TOTAL)) value *= 1.0D + m.m_22218_();
        return attribute.m_6740_(value);
    }

    public void m_22102_(AttributeInstance other) {
        baseValue = other.baseValue;
        byId.clear();
        byOperation.clear();
        permanent.clear();
        for (AttributeModifier m : other.byId.values()) addModifier(m);
        permanent.addAll(other.permanent);
        setDirty();
    }

    Collection<AttributeModifier> permanentModifiers() {
        return permanent;
    }

    public CompoundTag m_22136_() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", nameOf(attribute));
        tag.m_128347_("Base", baseValue);
        if (!permanent.isEmpty()) {
            ListTag list = new ListTag();
            for (AttributeModifier m : permanent) list.add(m.m_22219_());
            tag.m_128365_("Modifiers", list);
        }
        return tag;
    }

    static String nameOf(Attribute attribute) {
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.f_256951_.m_7981_(attribute);
        return id != null ? id.toString() : attribute.m_22087_();
    }

    public void m_22113_(CompoundTag tag) {
        baseValue = tag.m_128459_("Base");
        if (tag.m_128425_("Modifiers", 9)) {
            ListTag list = tag.m_128437_("Modifiers", 10);
            for (int i = 0; i < list.size(); i++) {
                AttributeModifier m = AttributeModifier.m_22212_(list.m_128728_(i));
                if (m == null) continue;
                AttributeModifier old = byId.get(m.m_22209_());
                if (old != null) m_22130_(old);
                m_22125_(m);
            }
        }
        setDirty();
    }
}
