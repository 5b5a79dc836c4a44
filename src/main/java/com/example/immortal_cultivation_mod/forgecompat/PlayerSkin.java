/*
 * Holds a skin texture, a url, cape and elytra textures, a model and a secure flag, built from
 * either a PlayerInfo or a GameProfile; both factories leave the url, cape and elytra null.
 */
package com.example.immortal_cultivation_mod.forgecompat;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture, String textureUrl,
                         ResourceLocation capeTexture, ResourceLocation elytraTexture,
                         PlayerSkin.Model model, boolean secure) {
    public enum Model { SLIM, WIDE }

    public static PlayerSkin from(PlayerInfo info) {
        // The model is SLIM only when m_105336_ equals "slim", and WIDE otherwise; skins built
        // this way are marked secure.
        return new PlayerSkin(info.m_105337_(), null, null, null,
                "slim".equals(info.m_105336_()) ? Model.SLIM : Model.WIDE, true);
    }

    /** Builds an insecure skin from the profile's textures; the model comes from the skin metadata. */
    public static PlayerSkin from(GameProfile profile) {
        var manager = Minecraft.m_91087_().m_91109_();
        var textures = manager.m_118815_(profile);
        // When the texture map has no SKIN entry, or its model metadata is anything but "slim",
        // the model falls back to WIDE.
        var skin = textures.get(MinecraftProfileTexture.Type.SKIN);
        return new PlayerSkin(
                manager.m_240306_(profile), null, null, null,
                skin != null && "slim".equals(skin.getMetadata("model"))
                        ? Model.SLIM : Model.WIDE, false);
    }
}
