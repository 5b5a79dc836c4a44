/*
 * Checks that the mod's mixins load and that the events they raise reach listeners on the Forge
 * event bus. The configured mixin count is read from the JSON mixin configs and compared with what
 * the launcher reports as applied. It then starts a game and registers listeners that record the
 * player's entity tick events and halve incoming damage. A single tick must produce pre then post,
 * and a 6-point hit must take away only 3.
 */
package com.example.immortal_cultivation_mod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.example.immortal_cultivation_mod.forgecompat.EntityTickEvent;
import com.example.immortal_cultivation_mod.forgecompat.LivingIncomingDamageEvent;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import org.junit.jupiter.api.Test;
import standin.IntegratedGame;
import standin.Launcher;
import standin.mixin.MixinAgent;

class MixinJobsTest {
    @Test
    void everyConfiguredMixinAppliesAndTheForgecompatEventsReachTheirSubscribers() throws Exception {
        Launcher launcher = Launcher.load();
        // Two configs are expected: the common one and the client one.
        assertEquals(2, MixinAgent.configs().size());
        // Every mixin listed in the configs must be applied: none skipped and none extra.
        assertEquals(configuredMixins(), launcher.appliedMixins());

        // Starts after the launcher has loaded, so the game's classes already carry the mixins.
        IntegratedGame game = IntegratedGame.start();
        ServerPlayer player = game.player();
        List<String> seen = new ArrayList<>();
        // EntityTickMixin wraps Level.guardEntityTick: each entity tick is bracketed by Pre and Post.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, EntityTickEvent.Pre.class,
                event -> { if (event.getEntity() == player) seen.add("pre"); });
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, EntityTickEvent.Post.class,
                event -> { if (event.getEntity() == player) seen.add("post"); });
        // DamageMixin wraps LivingEntity.hurt: a subscriber halves what reaches the player.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, LivingIncomingDamageEvent.class,
                event -> { if (event.getEntity() == player) event.setAmount(event.getAmount() / 2.0F); });

        game.tick();
        // One tick gives exactly one pre and one post for the player, in that order.
        assertEquals(List.of("pre", "post"), seen);

        float before = player.m_21223_();
        player.m_6469_(player.m_269291_().m_269264_(), 6.0F);
        // The listener halves 6 to 3, so health drops by 3, within 1e-4.
        assertEquals(before - 3.0F, player.m_21223_(), 1.0E-4F);
    }

    /** How many mixins the mod's mixin configs (named in mods.toml) list, common and client. */
    private static int configuredMixins() throws Exception {
        int count = 0;
        for (String config : MixinAgent.configs()) {
            // Each config is read from the test classpath by its resource name.
            try (InputStream in = MixinJobsTest.class.getClassLoader().getResourceAsStream(config)) {
                JsonObject json = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                // Both the `mixins` and `client` arrays are counted, so client-only mixins are
                // included in the total.
                count += json.getAsJsonArray("mixins").size() + json.getAsJsonArray("client").size();
            }
        }
        return count;
    }
}
