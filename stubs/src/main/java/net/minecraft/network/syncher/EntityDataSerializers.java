// Stand-in for Minecraft 1.20.1's net.minecraft.network.syncher.EntityDataSerializers (not the real class).
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Pose;

/** The serializers of synced entity values, each with a network id. */
public class EntityDataSerializers {
    /**
     * Ids follow registration order, as in Minecraft, but this stub registers nine serializers
     * where Minecraft has many more, so most of these ids differ from Minecraft's.
     */
    private static final List<EntityDataSerializer<?>> SERIALIZERS = new ArrayList<>();

    /** byte */
    public static final EntityDataSerializer<Byte> f_135027_ =
            register(EntityDataSerializer.m_238095_((buf, v) -> buf.writeByte(v), FriendlyByteBuf::readByte));
    /** int (var-int) */
    public static final EntityDataSerializer<Integer> f_135028_ =
            register(EntityDataSerializer.m_238095_(FriendlyByteBuf::m_130130_, FriendlyByteBuf::m_130242_));
    /** long (var-long) */
    public static final EntityDataSerializer<Long> f_244073_ =
            register(EntityDataSerializer.m_238095_(FriendlyByteBuf::m_130103_, FriendlyByteBuf::m_130258_));
    /** float */
    public static final EntityDataSerializer<Float> f_135029_ =
            register(EntityDataSerializer.m_238095_(FriendlyByteBuf::writeFloat, FriendlyByteBuf::readFloat));
    /** string */
    public static final EntityDataSerializer<String> f_135030_ =
            register(EntityDataSerializer.m_238095_(FriendlyByteBuf::m_130070_, FriendlyByteBuf::m_130277_));
    /** boolean */
    public static final EntityDataSerializer<Boolean> f_135035_ =
            register(EntityDataSerializer.m_238095_(FriendlyByteBuf::writeBoolean, FriendlyByteBuf::readBoolean));
    /** pose */
    public static final EntityDataSerializer<Pose> f_135033_ =
            register(EntityDataSerializer.m_238095_(FriendlyByteBuf::m_130068_, buf -> buf.m_130066_(Pose.class)));
    /** optional UUID */
    public static final EntityDataSerializer<Optional<UUID>> f_135041_ = register(EntityDataSerializer.m_238095_((buf, v) -> {
        buf.writeBoolean(v.isPresent());
        v.ifPresent(buf::m_130077_);
    }, buf -> buf.readBoolean() ? Optional.of(buf.m_130259_()) : Optional.empty()));
    /** compound tag (copied on read and write) */
    public static final EntityDataSerializer<CompoundTag> f_135042_ =
            register(EntityDataSerializer.of(FriendlyByteBuf::m_130079_, FriendlyByteBuf::m_130260_, CompoundTag::m_6426_));

    private EntityDataSerializers() {
    }

    /** registerSerializer */
    public static <T> EntityDataSerializer<T> register(EntityDataSerializer<T> serializer) {
        synchronized (SERIALIZERS) {
            SERIALIZERS.add(serializer);
        }
        return serializer;
    }

    /** getSerializer */
    public static EntityDataSerializer<?> m_135048_(int id) {
        synchronized (SERIALIZERS) {
            return id >= 0 && id < SERIALIZERS.size() ? SERIALIZERS.get(id) : null;
        }
    }

    /** getSerializedId */
    public static int m_135052_(EntityDataSerializer<?> serializer) {
        synchronized (SERIALIZERS) {
            return SERIALIZERS.indexOf(serializer);
        }
    }
}
