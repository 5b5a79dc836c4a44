/*
 * Routes the client's attack input into the mod's combat system while combat owns that input. A
 * pressed attack starts a heavy-attack charge that tick advances, and releasing it sends a light
 * or heavy attack with the current target. Holding both keys that isBlockInputDown checks switches
 * the player into blocking, which cancels any charge. All state is static, and every change to it
 * is mirrored to the server through packets. tick must be called once per client tick by its
 * caller, because register hooks only the key and screen events. While combat is active and
 * enabled, the pause screen's disconnect buttons are disabled.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.forgecompat.PacketDistributor;
import com.example.immortal_cultivation_mod.item.QiInfusedWeapon;
import com.example.immortal_cultivation_mod.item.XiujianItem;
import com.example.immortal_cultivation_mod.network.CombatPayloads;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public final class ClientCombatController
{
    private static boolean charging;
    private static int chargeTicks;
    /**
     * -1 and Long.MIN_VALUE mean no entity or block target, and they are also what the interrupt
     * packet sends.
     */
    private static int targetEntityId = -1;
    private static long targetBlockPos = Long.MIN_VALUE;
    private static boolean blocking;
    /**
     * Guards register so repeated calls do not add the listeners twice.
     */
    private static boolean registered;

    private ClientCombatController()
    {
    }

    public static void register()
    {
        if (registered)
        {
            return;
        }
        registered = true;
        MinecraftForge.EVENT_BUS.addListener(ClientCombatController::onInteractionKey);
        MinecraftForge.EVENT_BUS.addListener(ClientCombatController::onScreenInit);
    }

    private static void onInteractionKey(InputEvent.InteractionKeyMappingTriggered event)
    {
        Minecraft minecraft = Minecraft.m_91087_();
        // Ignores input while no player exists or any screen is open.
        if (minecraft.f_91074_ == null || minecraft.f_91080_ != null)
        {
            return;
        }

        // Checked before the attack test, so any interaction key held in the blocking combination
        // is cancelled and turns into blocking instead.
        if (CombatStateManager.isCombatWeapon(minecraft.f_91074_.m_21205_()) && ownsAttackInput(minecraft) && isBlockInputDown(minecraft))
        {
            event.setCanceled(true);
            ThoughtInputGuard.handled(event);
            event.setSwingHand(false);
            updateBlocking(true);
            return;
        }
        if (!event.isAttack()
                || (!CombatStateManager.isCombatWeapon(minecraft.f_91074_.m_21205_())
                        && !XiujianItem.canFire(minecraft.f_91074_)))
        {
            return;
        }
        // When combat does not own the input, the event is left uncancelled so the normal attack
        // still runs, and a qi slash is sent alongside it if outward release is on and the weapon
        // holds qi.
        if (!ownsAttackInput(minecraft))
        {
            if (ClientData.combatActive() && ClientData.outwardQiRelease()
                    && QiInfusedWeapon.hasQi(minecraft.f_91074_.m_21205_()))
            {
                PacketDistributor.sendToServer(new CombatPayloads.ServerboundWeaponQiSlashPayload());
            }
            return;
        }
        event.setCanceled(true);
        ThoughtInputGuard.handled(event);
        event.setSwingHand(false);
        // Repeated key triggers during a charge are swallowed without restarting it. The first one
        // sends type 0 with the target under the crosshair at press time.
        if (!charging)
        {
            charging = true;
            chargeTicks = 0;
            updateTarget(minecraft);
            ClientData.updateHeavyAttackCharge(0, 10);
            PacketDistributor.sendToServer(new CombatPayloads.ServerboundCombatAttackPayload(0, targetEntityId, targetBlockPos));
        }
    }

    private static void onScreenInit(ScreenEvent.Init.Post event)
    {
        updateDisconnectButtons(event.getScreen());
    }

    public static void tick(Minecraft minecraft)
    {
        // Refreshed every tick so the buttons follow combat state changes while the pause screen
        // stays open.
        if (minecraft.f_91080_ instanceof PauseScreen pauseScreen)
        {
            updateDisconnectButtons(pauseScreen);
        }

        boolean shouldBlock = minecraft.f_91074_ != null
                && minecraft.m_91403_() != null
                && minecraft.f_91074_.m_6084_()
                && minecraft.f_91080_ == null
                && CombatStateManager.isCombatWeapon(minecraft.f_91074_.m_21205_())
                && ownsAttackInput(minecraft)
                && isBlockInputDown(minecraft);
        updateBlocking(shouldBlock);
        // Blocking takes priority: a charge in progress is interrupted, and no charge logic runs.
        if (blocking)
        {
            if (charging)
            {
                interruptHeavyAttack();
            }
            return;
        }
        if (!charging)
        {
            return;
        }
        if (minecraft.f_91074_ == null || minecraft.m_91403_() == null || !minecraft.f_91074_.m_6084_())
        {
            interruptHeavyAttack();
            return;
        }

        boolean attackDown = minecraft.f_91066_.f_92096_.m_90857_();
        // Release sends type 2 if the charge reached 10 ticks and type 1 otherwise; e.g. holding
        // for 6 ticks sends 1, using the target at release time.
        if (!attackDown)
        {
            updateTarget(minecraft);
            PacketDistributor.sendToServer(new CombatPayloads.ServerboundCombatAttackPayload(
                    chargeTicks >= 10 ? 2 : 1,
                    targetEntityId,
                    targetBlockPos));
            resetCharge();
            return;
        }
        updateTarget(minecraft);
        // Charge is capped at 10, the same maximum reported to ClientData for display.
        chargeTicks = Math.min(10, chargeTicks + 1);
        ClientData.updateHeavyAttackCharge(chargeTicks, 10);
    }

    public static boolean ownsAttackInput(Minecraft minecraft)
    {
        return minecraft.f_91074_ != null
                && ClientData.combatActive()
                && ClientData.combatStateEnabled()
                && (CombatStateManager.isCombatWeapon(minecraft.f_91074_.m_21205_())
                        || XiujianItem.canFire(minecraft.f_91074_));
    }

    public static void onCombatStateUpdated(boolean active, boolean broken)
    {
        // Ending or breaking combat drops blocking and any charge, so no key state outlives the
        // mode.
        if (!active || broken)
        {
            updateBlocking(false);
            interruptHeavyAttack();
        }
    }

    public static void interruptHeavyAttack()
    {
        // Type 3 is sent only for an actual charge with a live connection, but local charge state
        // is always reset.
        if (charging && Minecraft.m_91087_().m_91403_() != null)
        {
            PacketDistributor.sendToServer(new CombatPayloads.ServerboundCombatAttackPayload(
                    3,
                    -1,
                    Long.MIN_VALUE));
        }
        resetCharge();
    }

    private static void resetCharge()
    {
        charging = false;
        chargeTicks = 0;
        targetEntityId = -1;
        targetBlockPos = Long.MIN_VALUE;
        ClientData.resetHeavyAttackCharge();
    }

    private static boolean isBlockInputDown(Minecraft minecraft)
    {
        return minecraft.f_91066_.f_92096_.m_90857_() && minecraft.f_91066_.f_92095_.m_90857_();
    }

    private static void updateBlocking(boolean nextBlocking)
    {
        // Sends only on a change; the local flag still changes when there is no connection, but
        // then no packet is sent.
        if (blocking == nextBlocking)
        {
            return;
        }
        if (nextBlocking && charging)
        {
            interruptHeavyAttack();
        }
        blocking = nextBlocking;
        if (Minecraft.m_91087_().m_91403_() != null)
        {
            PacketDistributor.sendToServer(new CombatPayloads.ServerboundSetBlockingPayload(blocking));
        }
    }

    private static void updateTarget(Minecraft minecraft)
    {
        // At most one target is set: a hit of the other kind, or no hit, leaves the sentinel.
        targetEntityId = minecraft.f_91077_ instanceof EntityHitResult entityHit ? entityHit.m_82443_().m_19879_() : -1;
        targetBlockPos = minecraft.f_91077_ instanceof BlockHitResult blockHit
                ? blockHit.m_82425_().m_121878_()
                : Long.MIN_VALUE;
    }

    private static void updateDisconnectButtons(Screen screen)
    {
        if (!(screen instanceof PauseScreen))
        {
            return;
        }
        // Buttons are matched by their translated label text, so this follows the client's current
        // language.
        String disconnect = Component.m_237115_("menu.disconnect").getString();
        String returnToMenu = Component.m_237115_("menu.returnToMenu").getString();
        // Disconnect stays allowed unless combat is both active and enabled, matching the
        // condition used in ownsAttackInput.
        boolean allowDisconnect = !ClientData.combatActive() || !ClientData.combatStateEnabled();
        for (GuiEventListener child : screen.m_6702_())
        {
            if (child instanceof AbstractButton button)
            {
                String label = button.m_6035_().getString();
                if (disconnect.equals(label) || returnToMenu.equals(label))
                {
                    button.f_93623_ = allowDisconnect;
                }
            }
        }
    }
}
