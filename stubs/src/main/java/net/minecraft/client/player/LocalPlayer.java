// Stand-in for Minecraft 1.20.1's net.minecraft.client.player.LocalPlayer (not the real class).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener f_108617_;
    public Input f_108618_;
    protected final Minecraft f_108619_;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.f_108619_ = minecraft;
        this.f_108617_ = connection;
        this.f_108618_ = new KeyboardInput(minecraft.f_91066_);
    }

    public ClientPacketListener connection() {
        return f_108617_;
    }

    /** swing: the hand swings here, and the server is told (the player swings there too). */
    @Override
    public void m_6674_(net.minecraft.world.InteractionHand hand) {
        super.m_6674_(hand);
        net.minecraft.server.level.ServerPlayer server = net.minecraftforge.network.LocalConnection.clientPlayer();
        if (server != null && server.f_8906_ != null) {
            server.f_8906_.handleAnimate(hand);
        }
    }

    /** closeContainer: the server is told (it closes its menu), then the client's menu and screen close. */
    @Override
    public void m_6915_() {
        net.minecraft.server.level.ServerPlayer server = net.minecraftforge.network.LocalConnection.clientPlayer();
        if (server != null && server.f_8906_ != null) {
            server.f_8906_.handleContainerClose(f_36096_.f_38840_);
        }
        clientSideCloseContainer();
    }

    /** The menu closes on the client alone (the server closed it): back to the inventory, no screen. */
    public void clientSideCloseContainer() {
        super.m_6915_();
        f_108619_.m_91152_(null);
    }

    public boolean m_108635_() {
        return f_108618_ != null && f_108618_.f_108573_;
    }
}
