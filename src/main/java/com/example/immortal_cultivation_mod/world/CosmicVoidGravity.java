/*
 * Scales gravity and fall damage for entities in the cosmic void dimension. gravityScale makes
 * every decision: it returns one sixth for dropped items and for living entities that pass
 * isYuanyingOrLower, and 1.0 for anything else or anywhere else. adjustGravity and isAffected pass
 * that factor on to callers, and onLivingFall applies the same factor to fall damage, so slower
 * falls and lighter landings stay in step.
 */
package com.example.immortal_cultivation_mod.world;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class CosmicVoidGravity {
    public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(
            Registries.f_256858_,
            new ResourceLocation("immortal_cultivation_mod", "cosmic_void")
    );
    public static final double GRAVITY_SCALE = 1.0 / 6.0;

    private CosmicVoidGravity() {}

    public static double adjustGravity(Entity entity, double normalGravity) {
        if (normalGravity == 0.0) {
            return normalGravity;
        }
        // A nonzero gravity is multiplied by the factor; for example, 0.08 becomes about 0.0133
        // inside the void.
        return normalGravity * gravityScale(entity);
    }

    public static boolean isAffected(Entity entity) {
        return gravityScale(entity) != 1.0;
    }

    private static double gravityScale(Entity entity) {
        // A null entity or an entity in any other dimension gets 1.0, so callers can pass any
        // entity without checking it first.
        if (entity == null || !entity.m_9236_().m_46472_().equals(DIMENSION)) {
            return 1.0;
        }
        if (entity instanceof ItemEntity) {
            return GRAVITY_SCALE;
        }
        if (entity instanceof LivingEntity living) {
            return isYuanyingOrLower(living) ? GRAVITY_SCALE : 1.0;
        }
        return 1.0;
    }

    public static boolean isYuanyingOrLower(LivingEntity living) {
        if (living instanceof Player player) {
            // Players are compared by realm index: a realm at or below the index of the escaped
            // realm name gets reduced gravity.
            String realm = ModAttachments.getData(player).cultivationLevel();
            return CultivationLevels.getRealmIndex(realm)
                    <= CultivationLevels.getRealmIndex("\u5143\u5a74");
        }
        if (living instanceof CultivationNpc) {
            return true;
        }
        // Every non-player living entity counts as eligible, NPC or not.
        return true;
    }

    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        double scale = gravityScale(event.getEntity());
        if (scale != 1.0) {
            // The damage multiplier is multiplied rather than replaced, so a multiplier of 1.0
            // becomes about 0.167.
            event.setDamageMultiplier((float) (event.getDamageMultiplier() * scale));
        }
    }
}
