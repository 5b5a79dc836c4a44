// Stand-in for Forge 47's net.minecraftforge.network.NetworkDirection (not the real class).
package net.minecraftforge.network;

public enum NetworkDirection {
    PLAY_TO_SERVER, PLAY_TO_CLIENT, LOGIN_TO_SERVER, LOGIN_TO_CLIENT;

    /** True when the receiving side is the server. */
    public boolean toServer() {
        return this == PLAY_TO_SERVER || this == LOGIN_TO_SERVER;
    }
}
