// The stand-in host's playerAnimator driver: what playerAnimator's client-player hook does each tick.
// Not playerAnimator.
package standin;

import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;

public final class PlayerAnimatorHost {
    private PlayerAnimatorHost() {
    }

    /** Advances every client player's animations at the end of each client tick. */
    public static void register(IEventBus gameBus) {
        gameBus.addListener((TickEvent.ClientTickEvent event) -> {
            Minecraft minecraft = Minecraft.m_91087_();
            ClientLevel level = minecraft.f_91073_;
            if (event.phase != TickEvent.Phase.END || level == null) {
                return;
            }
            boolean localTicked = false;
            for (Entity entity : level.m_104735_()) {
                if (entity instanceof AbstractClientPlayer player) {
                    tick(player);
                    localTicked |= player == minecraft.f_91074_;
                }
            }
            if (!localTicked && minecraft.f_91074_ != null) {
                tick(minecraft.f_91074_);
            }
        });
    }

    /** Call once per client tick of a client player: advances its animation layers. */
    public static void tick(AbstractClientPlayer player) {
        PlayerAnimationAccess.getPlayerAnimLayer(player).tick();
    }
}
