// Stand-in for Minecraft 1.20.1's net.minecraft.network.syncher.SynchedEntityData (not the real class).
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;

/** An entity's synced values by id; changes are marked dirty and reported to the entity. */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_ID_BY_CLASS = new HashMap<>();
    private static final int MAX_ID = 254;

    private final Entity entity;
    private final Map<Integer, DataItem<?>> items = new TreeMap<>();
    private boolean dirty;

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    /** defineId: the next free id for the class (after its superclasses' ids). */
    public static <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> type, EntityDataSerializer<T> serializer) {
        synchronized (LAST_ID_BY_CLASS) {
            int id;
            if (LAST_ID_BY_CLASS.containsKey(type)) {
                id = LAST_ID_BY_CLASS.get(type) + 1;
            } else {
                id = 0;
                for (Class<?> c = type.getSuperclass(); c != null; c = c.getSuperclass()) {
                    if (LAST_ID_BY_CLASS.containsKey(c)) {
                        id = LAST_ID_BY_CLASS.get(c) + 1;
                        break;
                    }
                }
            }
            if (id > MAX_ID) {
                throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is " + MAX_ID + ")");
            }
            LAST_ID_BY_CLASS.put(type, id);
            return serializer.m_135021_(id);
        }
    }

    /** define */
    public <T> void m_135372_(EntityDataAccessor<T> accessor, T value) {
        int id = accessor.m_135015_();
        if (id > MAX_ID) {
            throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is " + MAX_ID + ")");
        }
        if (items.containsKey(id)) {
            throw new IllegalArgumentException("Duplicate id value for " + id + "!");
        }
        if (EntityDataSerializers.m_135052_(accessor.m_135016_()) < 0) {
            throw new IllegalArgumentException("Unregistered serializer " + accessor.m_135016_() + " for " + id + "!");
        }
        items.put(id, new DataItem<>(accessor, value));
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> accessor) {
        DataItem<?> item = items.get(accessor.m_135015_());
        if (item == null) {
            throw new IllegalArgumentException("Unknown data item " + accessor.m_135015_() + " for " + entity);
        }
        return (DataItem<T>) item;
    }

    /** get */
    public <T> T m_135370_(EntityDataAccessor<T> accessor) {
        return item(accessor).value;
    }

    /** set */
    public <T> void m_135381_(EntityDataAccessor<T> accessor, T value) {
        m_276349_(accessor, value, false);
    }

    /** set(accessor, value, force) */
    public <T> void m_276349_(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = item(accessor);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            dirty = true;
            entity.m_7350_(accessor);
        }
    }

    /** isDirty */
    public boolean m_135352_() {
        return dirty;
    }

    /** packDirty: the changed values, clearing their dirty marks; null when nothing changed. */
    public List<DataValue<?>> m_135378_() {
        if (!dirty) {
            return null;
        }
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> item : items.values()) {
            if (item.dirty) {
                item.dirty = false;
                out.add(item.value());
            }
        }
        dirty = false;
        return out;
    }

    /** getNonDefaultValues */
    public List<DataValue<?>> m_252804_() {
        List<DataValue<?>> out = null;
        for (DataItem<?> item : items.values()) {
            if (!Objects.equals(item.value, item.initial)) {
                if (out == null) {
                    out = new ArrayList<>();
                }
                out.add(item.value());
            }
        }
        return out;
    }

    /** assignValues: values received from the other side. */
    public void m_135356_(List<DataValue<?>> values) {
        // Minecraft also passes the whole list to the entity's list-wide update hook once every
        // value is assigned; this stub does not.
        for (DataValue<?> value : values) {
            assign(value);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> void assign(DataValue<T> value) {
        DataItem<?> item = items.get(value.f_252469_());
        // A value whose serializer differs from the item's is skipped here, while Minecraft throws
        // IllegalStateException.
        if (item != null && item.accessor.m_135016_() == value.f_252511_()) {
            DataItem<T> typed = (DataItem<T>) item;
            typed.value = value.f_252525_();
            entity.m_7350_(typed.accessor);
        }
    }

    public static class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        final T initial;
        T value;
        boolean dirty;

        public DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initial = value;
            this.value = value;
        }

        /** value */
        public DataValue<T> value() {
            return DataValue.m_252847_(accessor, value);
        }
    }

    /** One value on the network: id, serializer and value. */
    public record DataValue<T>(int f_252469_, EntityDataSerializer<T> f_252511_, T f_252525_) {
        /** create */
        public static <T> DataValue<T> m_252847_(EntityDataAccessor<T> accessor, T value) {
            EntityDataSerializer<T> serializer = accessor.m_135016_();
            return new DataValue<>(accessor.m_135015_(), serializer, serializer.m_7020_(value));
        }

        /** write */
        public void m_252897_(FriendlyByteBuf buf) {
            int type = EntityDataSerializers.m_135052_(f_252511_);
            if (type < 0) {
                throw new IllegalStateException("Unknown serializer type " + f_252511_);
            }
            buf.writeByte(f_252469_);
            buf.m_130130_(type);
            f_252511_.m_6856_(buf, f_252525_);
        }

        /** read */
        @SuppressWarnings("unchecked")
        public static DataValue<?> m_252860_(FriendlyByteBuf buf, int id) {
            int type = buf.m_130242_();
            EntityDataSerializer<Object> serializer = (EntityDataSerializer<Object>) EntityDataSerializers.m_135048_(type);
            if (serializer == null) {
                // Minecraft throws Netty's DecoderException here, not IllegalStateException.
                throw new IllegalStateException("Unknown serializer type " + type);
            }
            return new DataValue<>(id, serializer, serializer.m_6709_(buf));
        }
    }
}
