// Stand-in for Minecraft 1.20.1's net.minecraft.client.player.AbstractClientPlayer (not the real class).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel f_108545_;
    private final GameProfile profile;
    private PlayerInfo playerInfo;

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        // The game uses the level's shared spawn position and angle here, not fixed ones.
        super(level, BlockPos.f_121853_, 0.0F, profile);
        this.f_108545_ = level;
        this.profile = profile;
    }

    protected PlayerInfo m_108558_() {
        if (playerInfo == null && Minecraft.m_91087_().m_91403_() != null) {
            playerInfo = Minecraft.m_91087_().m_91403_().m_104949_(profile.getId());
        }
        return playerInfo;
    }

    public boolean m_108555_() {
        return m_108558_() != null;
    }

    public ResourceLocation m_108560_() {
        PlayerInfo info = m_108558_();
        return info == null ? DefaultSkins.texture(profile.getId()) : info.m_105337_();
    }

    public ResourceLocation m_108561_() {
        PlayerInfo info = m_108558_();
        return info == null ? null : info.m_105338_();
    }

    public String m_108564_() {
        PlayerInfo info = m_108558_();
        return info == null ? DefaultSkins.model(profile.getId()) : info.m_105336_();
    }

    /**
     * Always 1 here; the game's varies with flying, speed and bow drawing.
     */
    public float m_108565_() {
        return 1.0F;
    }

    /** The two default skins, picked by the profile id as the game does. */
    static final class DefaultSkins {
        /**
         * The game picks among more default skins than these two.
         */
        static ResourceLocation texture(java.util.UUID id) {
            return "slim".equals(model(id)) ? new ResourceLocation("textures/entity/player/slim/alex.png")
                    : new ResourceLocation("textures/entity/player/wide/steve.png");
        }

        static String model(java.util.UUID id) {
            return (id.hashCode() & 1) == 1 ? "slim" : "default";
        }
    }
}
