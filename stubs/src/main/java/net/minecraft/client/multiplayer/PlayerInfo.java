// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.PlayerInfo (not the real class).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.GameType;

public class PlayerInfo {
    private final GameProfile profile;
    private GameType gameMode = GameType.SURVIVAL;
    private int latency;
    private Component tabListDisplayName;
    private ResourceLocation skin;
    private ResourceLocation cape;
    private String skinModel;

    /**
     * enforceSecureChat is ignored; Minecraft uses it to set up chat message checks.
     */
    public PlayerInfo(GameProfile profile, boolean enforceSecureChat) {
        this.profile = profile;
    }

    public GameProfile m_105312_() {
        return profile;
    }

    public GameType m_105325_() {
        return gameMode;
    }

    public void m_105317_(GameType gameMode) {
        this.gameMode = gameMode;
    }

    public int m_105330_() {
        return latency;
    }

    public void m_105313_(int latency) {
        this.latency = latency;
    }

    public Component m_105342_() {
        return tabListDisplayName;
    }

    public void m_105323_(Component name) {
        this.tabListDisplayName = name;
    }

    public String m_105336_() {
        return skinModel != null ? skinModel : AbstractClientPlayerSkins.model(profile);
    }

    public ResourceLocation m_105337_() {
        return skin != null ? skin : AbstractClientPlayerSkins.texture(profile);
    }

    public ResourceLocation m_105338_() {
        return cape;
    }

    public void setSkin(ResourceLocation skin, String model, ResourceLocation cape) {
        this.skin = skin;
        this.skinModel = model;
        this.cape = cape;
    }

    private static final class AbstractClientPlayerSkins {
        static String model(GameProfile profile) {
            // Minecraft picks among several default skins by the id's hash; this stub picks only
            // Alex for an odd hash, else Steve.
            return profile.getId() != null && (profile.getId().hashCode() & 1) == 1 ? "slim" : "default";
        }

        static ResourceLocation texture(GameProfile profile) {
            return "slim".equals(model(profile)) ? new ResourceLocation("textures/entity/player/slim/alex.png")
                    : new ResourceLocation("textures/entity/player/wide/steve.png");
        }
    }
}
