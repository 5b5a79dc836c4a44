// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.SkinManager (not the real class).
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/** Reads the skin textures a profile carries; nothing is downloaded. */
public class SkinManager {
    /**
     * Always empty, so the default-skin branch below is always taken; Minecraft reads the
     * profile's textures.
     */
    public Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> m_118815_(GameProfile profile) {
        return new HashMap<>();
    }

    public ResourceLocation m_240306_(GameProfile profile) {
        MinecraftProfileTexture skin = m_118815_(profile).get(MinecraftProfileTexture.Type.SKIN);
        if (skin != null) {
            return new ResourceLocation("skins/" + skin.getHash());
        }
        return (profile.getId() != null && (profile.getId().hashCode() & 1) == 1)
                ? new ResourceLocation("textures/entity/player/slim/alex.png")
                : new ResourceLocation("textures/entity/player/wide/steve.png");
    }
}
