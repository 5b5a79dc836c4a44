// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.Resource (not the real class).
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Each open asks the supplier anew; unlike Minecraft's Resource, this one carries no pack
 * metadata.
 */
public class Resource {
    @FunctionalInterface
    public interface IoSupplier {
        InputStream get() throws IOException;
    }

    private final String sourceName;
    private final IoSupplier streamSupplier;

    public Resource(String sourceName, IoSupplier streamSupplier) {
        this.sourceName = sourceName;
        this.streamSupplier = streamSupplier;
    }

    public String sourcePackId() {
        return sourceName;
    }

    public InputStream m_215507_() throws IOException {
        return streamSupplier.get();
    }

    public BufferedReader m_215508_() throws IOException {
        return new BufferedReader(new InputStreamReader(m_215507_(), StandardCharsets.UTF_8));
    }
}
