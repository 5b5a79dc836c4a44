/*
 * A harmful effect that drains Qi from players and cultivation NPCs at most once per 20 game
 * ticks. It stores the time of the last drain in the entity's persistent data. Each drain removes
 * 2% of maximum Qi, rounded up. Amplifier 0 drains nothing.
 */
package com.example.immortal_cultivation_mod.effect;

import com.example.immortal_cultivation_mod.attachment.CultivationLevels;
import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.client.flame.FlameBurnIcons;
import com.example.immortal_cultivation_mod.entity.CultivationNpc;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.event.ServerEvents;
import com.example.immortal_cultivation_mod.forgecompat.BackportedEffectTick;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraftforge.client.extensions.common.IClientMobEffectExtensions;

public class QiFireBurnEffect extends MobEffect implements BackportedEffectTick {
    @Override
    public void initializeClient(Consumer<IClientMobEffectExtensions> consumer) {
        consumer.accept(new FlameBurnIcons());
    }

    public QiFireBurnEffect() {
        super(MobEffectCategory.HARMFUL, 0x1B4DFF);
    }

    /**
     * Ticks run only when the amplifier is above zero.
     */
    @Override
    public boolean m_6584_(int duration, int amplifier) {
        return amplifier > 0;
    }

    // One-second Qi consumption. Qi is never converted into health damage.
    @Override
    public boolean cultivation$applyEffectTick(LivingEntity entity, int amplifier) {
        // Client-side calls do nothing, so the drain and the marker happen only on the server.
        if (entity.m_9236_().f_46443_ || amplifier <= 0) return true;
        long time = entity.m_9236_().m_46467_();
        CompoundTag persistent = entity.getPersistentData();
        String marker = "icmDragonQiBurnTick";
        long lastTick = persistent.m_128454_(marker);
        // With a last drain at 100, time 115 skips and time 120 drains. If world time has gone
        // below the marker, the drain runs and the marker resets.
        if (persistent.m_128441_(marker) && time >= lastTick && time - lastTick < 20) return true;
        persistent.m_128356_(marker, time);

        if (entity instanceof ServerPlayer player) {
            // Creative and spectator players lose no Qi, though the marker was already updated.
            if (player.m_7500_() || player.m_5833_()) return true;
            var data = ModAttachments.getData(player);
            long source = CultivationLevels.getLevelDef(data.cultivationLevel()).maxQi();
            long maximum = Math.max(1, source + data.maxQiBonus());
            // Max Qi 1000 gives a cost of 20 and 1001 gives 21; the minimum cost is 1. Qi never
            // goes below 0.
            int cost = (int) Math.min(Integer.MAX_VALUE, Math.max(1, (maximum + 49) / 50));
            ModAttachments.setData(player, data.withQi(Math.max(0, data.qi() - cost)));
            // Sends the updated data to the client after it is stored.
            ServerEvents.syncPlayerData(player);
        } else if (entity instanceof PathfinderMob mob && entity instanceof CultivationNpc npc) {
            int maximum = NpcProfile.maxQi(mob, npc.npcArchetype());
            int cost = (int) Math.min(Integer.MAX_VALUE, Math.max(1, (maximum + 49L) / 50L));
            NpcProfile.drainQi(mob, npc.npcArchetype(), cost);
        }
        return true;
    }
}
