// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ServerData (not the real class).
package net.minecraft.client.multiplayer;

public class ServerData {
    public String f_105362_;
    public String f_105363_;

    /**
     * The lan flag is ignored, unlike the game's.
     */
    public ServerData(String name, String ip, boolean lan) {
        this.f_105362_ = name;
        this.f_105363_ = ip;
    }
}
