// The stand-in host's GeckoLib driver: runs the animation controllers of what the client has, once per
// client tick (GeckoLib does this while rendering). Not GeckoLib.
package standin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class GeckoLibHost {
    private GeckoLibHost() {
    }

    /** Ticks the client's animatables at the end of each client tick. */
    public static void register(IEventBus gameBus) {
        gameBus.addListener((TickEvent.ClientTickEvent event) -> {
            if (event.phase == TickEvent.Phase.END) {
                tickClient(Minecraft.m_91087_().f_91073_);
            }
        });
    }

    /**
     * One client tick: every GeckoLib entity of the client level runs its controllers (moving when it
     * has horizontal motion), and GeckoLib items held by living entities run theirs for their stack.
     */
    public static void tickClient(ClientLevel level) {
        if (level == null) {
            return;
        }
        LivingEntity local = Minecraft.m_91087_().f_91074_;
        boolean localTicked = false;
        for (Entity entity : level.m_104735_()) {
            localTicked |= entity == local;
            // Motion here is the squared horizontal velocity above 1e-6, whereas GeckoLib's entity
            // renderer judges it from the limb swing amount.
            boolean moving = entity.m_20184_().m_165925_() > 1.0E-6;
            if (entity instanceof GeoAnimatable animatable) {
                GeckoLibUtil.tickAnimatable(animatable, entity.m_19879_(), 0, moving ? 1 : 0, moving);
            }
            if (entity instanceof LivingEntity living) {
                tickHeld(living.m_21205_(), living, moving);
                tickHeld(living.m_21206_(), living, moving);
            }
        }
        if (!localTicked && local != null) {
            boolean moving = local.m_20184_().m_165925_() > 1.0E-6;
            tickHeld(local.m_21205_(), local, moving);
            tickHeld(local.m_21206_(), local, moving);
        }
    }

    private static void tickHeld(ItemStack stack, LivingEntity holder, boolean moving) {
        if (!stack.m_41619_() && stack.m_41720_() instanceof GeoItem item && GeoItem.getId(stack) != Long.MAX_VALUE) {
            GeckoLibUtil.tickItem(item, stack, holder, moving);
        }
    }
}
