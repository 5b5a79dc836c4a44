// Stand-in for Minecraft 1.20.1's net.minecraft.network.Connection (not the real class).
package net.minecraft.network;

import java.net.SocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;

/** One end of a connection; in the stand-in packets are handed to a receiver in the same process. */
public class Connection {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final Consumer<Packet<?>> receiver;
    private final SocketAddress address;

    public Connection(Consumer<Packet<?>> receiver) {
        this.receiver = receiver;
        this.address = new LocalAddress("local:" + NEXT_ID.incrementAndGet());
    }

    /** send */
    public void m_129512_(Packet<?> packet) {
        // Delivers straight to the receiver; the real class writes to a netty channel.
        receiver.accept(packet);
    }

    /** getRemoteAddress: an in-process address, one per connection. */
    public SocketAddress m_129523_() {
        return address;
    }

    /** The address of an in-process connection. */
    private static final class LocalAddress extends SocketAddress {
        private final String name;

        LocalAddress(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
