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
    private boolean wasShiftKeyDown;
    private boolean wasSprinting;
    private int jumpTriggerTime;
    private boolean wasJumping;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.f_108619_ = minecraft;
        this.f_108617_ = connection;
        this.f_108618_ = new KeyboardInput(minecraft.f_91066_);
    }

    public ClientPacketListener connection() {
        return f_108617_;
    }

    /** isShiftKeyDown: the local player's shift key is its input's. */
    @Override
    public boolean m_6144_() {
        return f_108618_ != null && f_108618_.f_108573_;
    }

    /**
     * aiStep's sprint: the sprint key with forward input starts it while the food level is above 6 (or flight is
     * allowed); without forward input or that food it stops. A player that may fly starts or stops flying when
     * the jump key is pressed twice within 7 ticks (the input was read before this step, so the jump key of the
     * previous step is kept).
     */
    @Override
    public void m_8107_() {
        if (jumpTriggerTime > 0) {
            jumpTriggerTime--;
        }
        if (f_108618_.f_108572_ && !wasJumping && m_150110_().f_35936_) {
            if (jumpTriggerTime == 0) {
                jumpTriggerTime = 7;
            } else {
                m_150110_().f_35935_ = !m_150110_().f_35935_;
                m_6885_();
                jumpTriggerTime = 0;
            }
        }
        wasJumping = f_108618_.f_108572_;
        boolean enoughFood = m_36324_().m_38702_() > 6 || m_150110_().f_35936_;
        // Using an item or being blind does not stop sprinting here, unlike the game.
        if (!m_20142_() && f_108618_.f_108567_ >= 0.8F && enoughFood && f_108619_.f_91066_.f_92091_.m_90857_()) {
            m_6858_(true);
        }
        if (m_20142_() && (!f_108618_.m_108577_() || !enoughFood)) {
            m_6858_(false);
        }
        super.m_8107_();
    }

    /**
     * tick: a rider sends its movement input to the server (the player-input packet); otherwise a change of
     * sprinting or of the shift key is sent (the player-command packet), as sendPosition does.
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        net.minecraft.server.level.ServerPlayer server = net.minecraftforge.network.LocalConnection.clientPlayer();
        if (server == null || server.f_8906_ == null) {
            return;
        }
        // Unlike the game, no position or rotation is ever sent; only input, commands and flight
        // reach the server.
        if (m_20159_()) {
            server.f_8906_.handlePlayerInput(f_108618_.f_108566_, f_108618_.f_108567_, f_108618_.f_108572_, f_108618_.f_108573_);
            return;
        }
        if (m_20142_() != wasSprinting) {
            wasSprinting = m_20142_();
            server.f_8906_.handleSprinting(wasSprinting);
        }
        if (m_6144_() != wasShiftKeyDown) {
            wasShiftKeyDown = m_6144_();
            server.f_8906_.handleShiftKey(wasShiftKeyDown);
        }
    }

    /** onUpdateAbilities: the server is told whether the player flies (the player-abilities packet). */
    @Override
    public void m_6885_() {
        net.minecraft.server.level.ServerPlayer server = net.minecraftforge.network.LocalConnection.clientPlayer();
        if (server != null && server.f_8906_ != null) {
            server.f_8906_.handlePlayerAbilities(m_150110_().f_35935_);
        }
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
