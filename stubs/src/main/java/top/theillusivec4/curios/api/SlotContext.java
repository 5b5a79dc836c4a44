// Stand-in for Curios' top.theillusivec4.curios.api.SlotContext (not the real class).
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;

/** Which slot an equipped stack is in: slot type id, wearer, index, cosmetic row, rendered or not. */
public record SlotContext(String identifier, LivingEntity entity, int index, boolean cosmetic, boolean visible) {
}
