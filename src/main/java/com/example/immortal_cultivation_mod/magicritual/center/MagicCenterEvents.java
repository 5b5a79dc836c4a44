/*
 * Connects center blocks to the Forge event bus. It registers CenterRitualManager as a reload
 * listener and turns dagger left-clicks on center blocks into activation calls. Healing, damage,
 * explosion, lightning, projectile and entity-tick events are forwarded to
 * ForcefieldCenterBehavior and CenterEffectSupport. The left-click, incoming-damage and lightning
 * handlers run at HIGHEST priority. The explosion handler runs at LOWEST, after other listeners
 * have had the affected-block list.
 */
package com.example.immortal_cultivation_mod.magicritual.center;

import com.example.immortal_cultivation_mod.forgecompat.EntityTickEvent;
import com.example.immortal_cultivation_mod.forgecompat.LivingIncomingDamageEvent;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlockEntity;
import com.example.immortal_cultivation_mod.magicritual.center.behavior.ForcefieldCenterBehavior;
import com.example.immortal_cultivation_mod.magicritual.item.ModItems;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.entity.EntityStruckByLightningEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class MagicCenterEvents {
    private MagicCenterEvents() {}

    @SubscribeEvent
    public static void onReload(AddReloadListenerEvent event) {
        // Keeps the definitions that activate reads from CenterRitualManager.INSTANCE in step with
        // data reloads.
        event.addListener(CenterRitualManager.INSTANCE);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLeftClickCenter(PlayerInteractEvent.LeftClickBlock event) {
        // Only clicks holding RITUAL_DAGGER on a MagicCenterBlockEntity are handled; the event is
        // canceled on both sides before the client check, so normal left-click handling of the
        // center does not go ahead.
        if (!event.getEntity().m_21205_().m_150930_(ModItems.RITUAL_DAGGER.get())
                || !(event.getLevel().m_7702_(event.getPos()) instanceof MagicCenterBlockEntity)) {
            return;
        }
        event.setCanceled(true);
        if (event.getLevel().f_46443_) {
            return;
        }
        Player clicker = event.getEntity();
        // Activation runs only for the START action, so a single click starts at most one attempt.
        if (clicker instanceof ServerPlayer player && event.getAction() == PlayerInteractEvent.LeftClickBlock.Action.START) {
            CenterTransformationService.activate(player, event.getPos(), player.m_21205_());
        }
    }

    @SubscribeEvent
    public static void onLivingHeal(LivingHealEvent event) {
        // Every heal amount is passed through adjustHealing, and the returned value replaces it.
        event.setAmount(CenterEffectSupport.adjustHealing(event.getEntity(), event.getAmount()));
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        // A forcefield interception cancels the damage outright and skips adjustIncomingDamage;
        // only damage that gets through is adjusted.
        if (ForcefieldCenterBehavior.interceptDamage(event.getEntity(), event.getSource(), event.getAmount())) {
            event.setCanceled(true);
        } else {
            event.setAmount(CenterEffectSupport.adjustIncomingDamage(event.getEntity(), event.getSource(), event.getAmount()));
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        // Only server levels are handled; the event's own affected-block list is handed over as it
        // is.
        if (event.getLevel() instanceof ServerLevel level) {
            ForcefieldCenterBehavior.protectBlocksFromExplosion(
                    level, event.getExplosion().getPosition(), event.getAffectedBlocks());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityStruckByLightning(EntityStruckByLightningEvent event) {
        if (ForcefieldCenterBehavior.interceptLightningStrike(event.getEntity(), event.getLightning())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onEntityTickPre(EntityTickEvent.Pre event) {
        // A true result cancels the pre-tick event; the post-tick hook below is called on every
        // post-tick event with no check of any result.
        if (ForcefieldCenterBehavior.enforceEntityPreTick(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        if (ForcefieldCenterBehavior.interceptProjectileImpact(
                event.getProjectile(), event.getRayTraceResult().m_82450_())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onEntityTickPost(EntityTickEvent.Post event) {
        ForcefieldCenterBehavior.enforceEntityPostTick(event.getEntity());
    }

}
