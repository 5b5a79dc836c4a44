/*
 * Tells clients whether a player is forging and at which forge block; each decoded payload goes to
 * ForgingVisualState on the client game thread. The payload holds the player's UUID, a dimension,
 * the forge's own dimension and position, and an active flag. The nested registration class
 * subscribes on the mod event bus under protocol version "1". Its dist check means
 * ForgingVisualState is only called when running on a client.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.client.ForgingVisualState;
import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

public record ForgingVisualPayload(
        UUID player,
        ResourceLocation dimension,
        ResourceLocation forgeDimension,
        BlockPos forge,
        boolean active) implements CustomPacketPayload {
    public static final Type<ForgingVisualPayload> TYPE =
            new Type<>(new ResourceLocation("immortal_cultivation_mod", "forging_visual"));
    public static final StreamCodec<FriendlyByteBuf, ForgingVisualPayload> CODEC =
            StreamCodec.of((b, p) -> {
                b.m_130077_(p.player);
                b.m_130085_(p.dimension);
                b.m_130085_(p.forgeDimension);
                b.m_130064_(p.forge);
                b.writeBoolean(p.active);
            }, b -> new ForgingVisualPayload(
                    b.m_130259_(),
                    b.m_130281_(),
                    b.m_130281_(),
                    b.m_130135_(),
                    b.readBoolean()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    @Mod.EventBusSubscriber(
            modid = "immortal_cultivation_mod",
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ForgingVisualPayloadRegistration {
        @SubscribeEvent
        public static void register(RegisterPayloadHandlersEvent event) {
            event.registrar("1").playToClient(TYPE, CODEC,
                    (payload, context) -> {
                        if (FMLEnvironment.dist == Dist.CLIENT) {
                            context.enqueueWork(
                                    () -> ForgingVisualState.receive(payload));
                        }
                    });
        }
    }
}
