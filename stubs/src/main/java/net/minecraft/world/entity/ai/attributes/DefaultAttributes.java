// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.DefaultAttributes (not the real class).
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;

public class DefaultAttributes {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    static {
        SUPPLIERS.put(EntityType.f_20532_, Player.m_36340_().m_22265_());
        AttributeSupplier zombie = Zombie.m_34328_().m_22265_();
        SUPPLIERS.put(EntityType.f_20501_, zombie);
        SUPPLIERS.put(EntityType.f_20452_, net.minecraft.world.entity.Mob.m_21552_().m_22268_(Attributes.f_22279_, 0.3D)
                .m_22268_(Attributes.f_22276_, 10.0D).m_22268_(Attributes.f_22277_, 32.0D).m_22268_(Attributes.f_22281_, 2.0D).m_22265_());
        SUPPLIERS.put(EntityType.f_20494_, zombie);
        SUPPLIERS.put(EntityType.f_20524_, Monster.m_33035_().m_22268_(Attributes.f_22279_, 0.25D).m_22265_());
        SUPPLIERS.put(EntityType.f_20530_, zombie);
        SUPPLIERS.put(EntityType.f_20458_, zombie);
        SUPPLIERS.put(EntityType.f_20562_, zombie);
    }

    private DefaultAttributes() {
    }

    public static AttributeSupplier m_22297_(EntityType<? extends LivingEntity> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        // Minecraft's lookup returns null for an entity type with no supplier; this stub throws
        // instead.
        if (supplier == null) throw new IllegalStateException("No attribute supplier for " + type);
        return supplier;
    }

    public static boolean m_22301_(EntityType<?> type) {
        return SUPPLIERS.containsKey(type);
    }

    /** The map Forge's EntityAttributeCreationEvent / EntityAttributeModificationEvent fill (handed over by the launcher). */
    public static Map<EntityType<? extends LivingEntity>, AttributeSupplier> suppliers() {
        return SUPPLIERS;
    }
}
