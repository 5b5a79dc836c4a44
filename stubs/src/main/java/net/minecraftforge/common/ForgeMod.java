// Stand-in for Forge 47's net.minecraftforge.common.ForgeMod (not the real class).
package net.minecraftforge.common;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Forge's own registrations: the attributes it adds to players. */
public class ForgeMod {
    private static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(ForgeRegistries.ATTRIBUTES, "forge");

    /** How far a player reaches to hit entities (blocks); players have it with base 3. */
    public static final RegistryObject<Attribute> ENTITY_REACH = ATTRIBUTES.register("entity_reach",
            () -> new RangedAttribute("forge.entity_reach", 3.0D, 0.0D, 1024.0D).m_22084_(true));
    /** How far a player reaches to use blocks; players have it with base 4.5. */
    public static final RegistryObject<Attribute> BLOCK_REACH = ATTRIBUTES.register("block_reach",
            () -> new RangedAttribute("forge.block_reach", 4.5D, 0.0D, 1024.0D).m_22084_(true));

    private static boolean registered;

    private ForgeMod() {
    }

    /**
     * Called by the launcher with the mod bus before the registry events are posted: registers the
     * attributes, and gives players both reach attributes when attributes are modified.
     */
    public static synchronized void register(IEventBus modBus) {
        if (!registered) {
            registered = true;
            ATTRIBUTES.register(modBus);
            modBus.addListener(EventPriority.HIGH, false, EntityAttributeModificationEvent.class, ForgeMod::addPlayerAttributes);
        }
    }

    private static void addPlayerAttributes(EntityAttributeModificationEvent event) {
        if (!event.has(EntityType.f_20532_, ENTITY_REACH.get())) {
            event.add(EntityType.f_20532_, ENTITY_REACH.get());
        }
        if (!event.has(EntityType.f_20532_, BLOCK_REACH.get())) {
            event.add(EntityType.f_20532_, BLOCK_REACH.get());
        }
    }
}
