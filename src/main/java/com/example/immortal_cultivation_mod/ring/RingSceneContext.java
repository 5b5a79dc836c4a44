/*
 * Gathers a one-call JSON snapshot of the player's situation: world and weather, health and
 * cultivation stats, held and worn items, active effects, nearby visible living entities, the
 * block being looked at and any recent attacker. The ring's own state is delegated to
 * MysteriousRingItem.elderLiveRingFacts, and cultivation data to ModAttachments. Registry ids are
 * written as strings, and entity names pass through shortText before they are stored.
 */
package com.example.immortal_cultivation_mod.ring;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.combat.CombatStateManager;
import com.example.immortal_cultivation_mod.item.MysteriousRingItem;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Comparator;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class RingSceneContext {
    private RingSceneContext() {}

    public static JsonObject snapshot(ServerPlayer player, ItemStack ring) {
        ServerLevel level = player.m_284548_();
        com.example.immortal_cultivation_mod.attachment.ModAttachments.CultivationData stats = ModAttachments.getData(player);
        JsonObject scene = new JsonObject();
        scene.addProperty("observedAtGameTick", level.m_46467_());
        scene.addProperty("dimension", level.m_46472_().m_135782_().toString());
        scene.addProperty("biome", level.m_204166_(player.m_20183_()).m_203543_()
                .map(key -> key.m_135782_().toString()).orElse("unknown"));
        // Wraps the running day time into one 24000-tick day, so 50000 becomes 2000.
        scene.addProperty("dayTime", Math.floorMod(level.m_46468_(), 24000));
        // Thunder is tested before rain, so a storm is reported as "thunderstorm" and not "rain".
        scene.addProperty("weather", level.m_46470_() ? "thunderstorm" : level.m_46471_() ? "rain" : "clear");
        scene.addProperty("rainAtPlayer", level.m_46758_(player.m_20183_()));
        scene.addProperty("skyVisible", level.m_45527_(player.m_20183_()));
        scene.addProperty("realm", stats.cultivationLevel());
        scene.addProperty("health", player.m_21223_());
        scene.addProperty("maxHealth", player.m_21233_());
        scene.addProperty("qi", stats.qi());
        scene.addProperty("food", player.m_36324_().m_38702_());
        scene.addProperty("air", player.m_20146_());
        scene.addProperty("onFire", player.m_6060_());
        scene.addProperty("inWater", player.m_20069_());
        scene.addProperty("inLava", player.m_20077_());
        scene.addProperty("onGround", player.m_20096_());
        scene.addProperty("fallDistance", player.f_19789_);
        scene.addProperty("dead", !player.m_6084_());
        scene.addProperty("combatActive", CombatStateManager.isInCombat(player));
        scene.addProperty("mainHand", item(player.m_21205_()));
        scene.addProperty("offHand", item(player.m_21206_()));
        scene.addProperty("groundBlock", BuiltInRegistries.f_256975_.m_7981_(
                level.m_8055_(player.m_20183_().m_7495_()).m_60734_()).toString());
        scene.addProperty("ring", MysteriousRingItem.elderLiveRingFacts(player, ring));
        scene.addProperty("knownSpells", stats.knownSpells().toString());

        JsonArray effects = new JsonArray();
        // At most 12 effects are listed, in the order the collection yields them.
        player.m_21220_().stream().limit(12).forEach(effect -> {
            JsonObject row = new JsonObject();
            row.addProperty("effect", BuiltInRegistries.f_256974_.m_7981_(effect.m_19544_()).toString());
            row.addProperty("amplifier", effect.m_19564_());
            row.addProperty("remainingTicks", effect.m_19557_());
            effects.add(row);
        });
        scene.add("effects", effects);

        JsonArray armor = new JsonArray();
        for (ItemStack stack : player.m_6168_()) armor.add(item(stack));
        scene.add("armor", armor);

        JsonArray nearby = new JsonArray();
        // The box query is grown by 24 in each direction and then filtered by squared distance
        // 576, so only living entities within a 24-block sphere that the player can see are kept,
        // excluding the player.
        level.m_6443_(LivingEntity.class,
                        player.m_20191_().m_82400_(24.0),
                        entity -> entity != player && entity.m_6084_()
                                && player.m_20280_(entity) <= 24.0 * 24.0 && player.m_142582_(entity)).stream()
                .sorted(Comparator.comparingDouble(player::m_20280_))
                .limit(8)
                .forEach(entity -> {
                    JsonObject row = new JsonObject();
                    row.addProperty("type", BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).toString());
                    row.addProperty("name", shortText(entity.m_7755_().getString()));
                    // Rounds to one decimal: 7.36 becomes 73.6, rounds to 74, and is divided back
                    // to 7.4.
                    row.addProperty("distanceBlocks", Math.round(player.m_20270_(entity) * 10.0f) / 10.0);
                    row.addProperty("health", entity.m_21223_());
                    row.addProperty("maxHealth", entity.m_21233_());
                    row.addProperty("potentiallyHostile", entity instanceof Enemy);
                    row.addProperty("targetingPlayer", entity instanceof Mob mob && mob.m_5448_() == player);
                    nearby.add(row);
                });
        scene.add("visibleEntitiesWithin24Blocks", nearby);

        // Block lookups reach 16 blocks, and the property is added only when the hit is a block,
        // so a miss or an entity hit leaves lookedAtBlock absent.
        HitResult looked = player.m_19907_(16.0, 0f, false);
        if (looked.m_6662_() == HitResult.Type.BLOCK && looked instanceof BlockHitResult block) {
            scene.addProperty("lookedAtBlock", BuiltInRegistries.f_256975_.m_7981_(
                    level.m_8055_(block.m_82425_()).m_60734_()).toString());
        }
        LivingEntity attacker = player.m_21188_();
        // The attacker is reported only when the gap between the two tick counters is at most 200.
        if (attacker != null && player.f_19797_ - player.m_21213_() <= 200) {
            scene.addProperty("recentAttacker", BuiltInRegistries.f_256780_.m_7981_(attacker.m_6095_()).toString());
        }
        return scene;
    }

    private static String item(ItemStack stack) {
        // Empty stacks become the word "empty"; anything else is written as its item registry id.
        return stack.m_41619_() ? "empty" : BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
    }

    private static String shortText(String value) {
        // Removes control characters and the section sign, so "§cZombie" becomes "cZombie", and
        // then keeps at most the first 80 characters.
        String clean = value.replaceAll("[\\p{Cntrl}§]", "");
        return clean.substring(0, Math.min(80, clean.length()));
    }
}
