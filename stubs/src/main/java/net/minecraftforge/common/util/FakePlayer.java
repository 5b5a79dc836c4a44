// Stand-in for Forge 47's net.minecraftforge.common.util.FakePlayer (not the real class).
package net.minecraftforge.common.util;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

/** A server player with no client behind it, used by machines acting as players. It takes no damage. */
public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile name) {
        // Leaves the connection unset, unlike Forge's, which gives the player a fake network
        // handler.
        super(level.m_7654_(), level, name);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }
}
