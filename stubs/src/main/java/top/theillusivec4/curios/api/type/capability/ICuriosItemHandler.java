// Stand-in for Curios' top.theillusivec4.curios.api.type.capability.ICuriosItemHandler (not the real class).
package top.theillusivec4.curios.api.type.capability;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;
import com.google.common.collect.Multimap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

/** A wearer's Curios inventory: slot types by id. */
public interface ICuriosItemHandler {
    Map<String, ICurioStacksHandler> getCurios();

    Optional<ICurioStacksHandler> getStacksHandler(String identifier);

    LivingEntity getWearer();

    int getSlots();

    void setEquippedCurio(String identifier, int index, ItemStack stack);

    Optional<SlotResult> findFirstCurio(Item item);

    Optional<SlotResult> findFirstCurio(Predicate<ItemStack> filter);

    List<SlotResult> findCurios(Item item);

    List<SlotResult> findCurios(Predicate<ItemStack> filter);

    boolean isEquipped(Item item);

    boolean isEquipped(Predicate<ItemStack> filter);

    /** Slot-count modifiers by slot type id (permanent and temporary). */
    Multimap<String, AttributeModifier> getModifiers();

    void addPermanentSlotModifier(String slot, UUID uuid, String name, double amount,
                                  AttributeModifier.Operation operation);

    void addTransientSlotModifier(String slot, UUID uuid, String name, double amount,
                                  AttributeModifier.Operation operation);

    void removeSlotModifier(String slot, UUID uuid);

    /** Recomputes every slot type's size from its base size and modifiers. */
    void processSlots();
}
