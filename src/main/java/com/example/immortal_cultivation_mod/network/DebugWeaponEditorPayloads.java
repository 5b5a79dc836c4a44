/*
 * Defines the two client-to-server messages of the debug weapon editor and registers them on the
 * outer class itself. Open carries no data and opens a DebugWeaponEditorMenu, but only for a
 * sender that DebugWeaponEditorMenu.authorized accepts. Edit carries four ints. They are applied
 * to the sender's open editor menu, or, for action 3, used to switch to the stat editor through
 * ModPayloads.
 */
package com.example.immortal_cultivation_mod.network;

import com.example.immortal_cultivation_mod.forgecompat.CustomPacketPayload;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.PayloadRegistrar;
import com.example.immortal_cultivation_mod.forgecompat.RegisterPayloadHandlersEvent;
import com.example.immortal_cultivation_mod.forgecompat.StreamCodec;
import com.example.immortal_cultivation_mod.screen.DebugWeaponEditorMenu;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class DebugWeaponEditorPayloads {
    private DebugWeaponEditorPayloads() {
    }

    public record Open() implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Open> TYPE = new CustomPacketPayload.Type<>(
                new ResourceLocation("immortal_cultivation_mod", "debug_weapon_open")
        );
        /**
         * Open has no components, so its codec is StreamCodec.unit around one prebuilt instance.
         */
        public static final StreamCodec<FriendlyByteBuf, Open> CODEC = StreamCodec.unit(new Open());

        @Override
        public CustomPacketPayload.Type<Open> type() {
            return TYPE;
        }
    }

    public record Edit(int menuId, int action, int restriction, int value)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Edit> TYPE = new CustomPacketPayload.Type<>(
                new ResourceLocation("immortal_cultivation_mod", "debug_weapon_edit")
        );
        /**
         * The four ints go out and come back in the order menuId, action, restriction, value.
         */
        public static final StreamCodec<FriendlyByteBuf, Edit> CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.m_130130_(payload.menuId);
                    buf.m_130130_(payload.action);
                    buf.m_130130_(payload.restriction);
                    buf.m_130130_(payload.value);
                },
                buf -> new Edit(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_())
        );

        @Override
        public CustomPacketPayload.Type<Edit> type() {
            return TYPE;
        }
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("1");
        registrar.playToServer(Open.TYPE, Open.CODEC, (payload, context) -> context.enqueueWork(() -> {
            // Both the sender type and authorization are checked in the queued work before
            // anything opens. A rejected sender gets no reply.
            if (!(context.player() instanceof ServerPlayer player)
                    || !DebugWeaponEditorMenu.authorized(player)) {
                return;
            }
            player.m_5893_(new SimpleMenuProvider((id, inventory, ignored) ->
                    new DebugWeaponEditorMenu(id, inventory),
                    Component.m_237115_("screen.immortal_cultivation_mod.debug_tab_weapon")
            ));
        }));
        registrar.playToServer(Edit.TYPE, Edit.CODEC, (payload, context) -> context.enqueueWork(() -> {
            // The edit is dropped unless the sender's f_36096_ is a DebugWeaponEditorMenu whose
            // f_38840_ equals the sent menuId and whose m_6875_ accepts the player. An Edit
            // carrying any other menuId therefore has no effect.
            if (!(context.player() instanceof ServerPlayer player)
                    || !(player.f_36096_ instanceof DebugWeaponEditorMenu menu)
                    || menu.f_38840_ != payload.menuId()
                    || !menu.m_6875_(player)) {
                return;
            }
            // Action 3 closes this menu and opens the stat editor instead
            if (payload.action() == 3) {
                // For this action the restriction field carries an index ordinal. It is passed
                // through GameApi.clamp with bounds 0 and 6 before reaching
                // ModPayloads.openDebugStatEditor, which receives the player twice.
                int indexOrdinal = payload.restriction();
                player.m_6915_();
                ModPayloads.openDebugStatEditor(
                        player,
                        player,
                        GameApi.clamp(indexOrdinal, 0, 6)
                );
                return;
            }
            // Every other action value, including unrecognised ones, goes to menu.edit with
            // action, restriction and value unchanged.
            menu.edit(player, payload.action(), payload.restriction(), payload.value());
        }));
    }
}
