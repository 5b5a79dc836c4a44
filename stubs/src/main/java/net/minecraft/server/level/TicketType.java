// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.TicketType (not the real class).
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;

/**
 * Unlike the game's TicketType, no comparator is kept here, only a name and a timeout.
 */
public class TicketType<T> {
    public static final TicketType<BlockPos> f_9447_ = new TicketType<>("f_9447_", 300);

    private final String name;
    private final long timeout;

    public TicketType(String name, long timeout) {
        this.name = name;
        this.timeout = timeout;
    }

    public long timeout() {
        return timeout;
    }

    @Override
    public String toString() {
        return name;
    }
}
