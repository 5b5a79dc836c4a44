// Stand-in for Curios' top.theillusivec4.curios.api.CuriosApi (not the real class).
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.util.LazyOptional;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.common.capability.CurioInventory;

public final class CuriosApi {
    private CuriosApi() {
    }

    /** The wearer's Curios inventory; players have one (with the slot types of the Curios data), others none. */
    public static LazyOptional<ICuriosItemHandler> getCuriosInventory(LivingEntity livingEntity) {
        // Only players get one here, unlike Curios.
        if (livingEntity instanceof Player) {
            return LazyOptional.of(() -> CurioInventory.of(livingEntity));
        }
        return LazyOptional.empty();
    }
}
