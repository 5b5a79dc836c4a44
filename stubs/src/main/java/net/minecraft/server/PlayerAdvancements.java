// Stand-in for Minecraft 1.20.1's net.minecraft.server.PlayerAdvancements (not the real class).
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class PlayerAdvancements {
    private final Map<Advancement, AdvancementProgress> progress = new HashMap<>();
    private ServerPlayer player;

    public PlayerAdvancements(ServerPlayer player) {
        this.player = player;
    }

    public void setPlayer(ServerPlayer player) {
        this.player = player;
    }

    public AdvancementProgress m_135996_(Advancement advancement) {
        return progress.computeIfAbsent(advancement, a -> new AdvancementProgress(a.criteria()));
    }

    // Grants one criterion; completing the advancement tells the player.
    public boolean m_135988_(Advancement advancement, String criterion) {
        AdvancementProgress current = m_135996_(advancement);
        boolean wasDone = current.m_8193_();
        boolean granted = current.grant(criterion);
        // Only this player gets a plain message; the real class announces in every player's chat
        // when the display and the announceAdvancements game rule allow it.
        if (granted && !wasDone && current.m_8193_() && player != null) {
            player.m_213846_(Component.m_237113_("Advancement made: " + advancement.id()));
        }
        return granted;
    }
}
