/*
 * Reads skin images into SkinPixels in one of two ways. The local player's skin is read at once.
 * Another player's skin is read on a background task after resolving the name in the client's
 * server profile cache. Every failure ends as a LookupException carrying a message key or as an
 * IOException. errorMessage unwraps either kind from CompletionException layers and returns a
 * translatable hair.ui.skin component.
 */
package com.example.immortal_cultivation_mod.hair.client;

import com.example.immortal_cultivation_mod.hair.SkinPixels;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

/**
 * Finds skins for the hair screen: the player's own, or another player's by name through the
 * server's profile cache. Nothing is fetched from outside; a profile's skin must be a texture the
 * game already has.
 */
public final class SkinReference {
    private SkinReference() {
    }

    /** A failed lookup with a message key under hair.ui.skin. */
    public static final class LookupException extends RuntimeException {
        /**
         * Suffix under hair.ui.skin; the detail passed to the constructor becomes both the
         * exception message and the translation argument.
         */
        private final String key;

        public LookupException(String key, String detail) {
            super(detail);
            this.key = key;
        }

        public String key() {
            return key;
        }
    }

    public static ResourceLocation ownTexture() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Without a local player there is no profile to resolve a skin texture for.
        if (minecraft.f_91074_ == null) {
            throw new LookupException("no_player", "No player");
        }
        return minecraft.m_91109_().m_240306_(minecraft.f_91074_.m_36316_());
    }

    public static SkinPixels own() throws IOException {
        return read(ownTexture());
    }

    public static CompletableFuture<SkinPixels> search(String name) {
        // These early checks return already failed futures instead of throwing, so a caller
        // handles every failure through the future.
        if (name == null || name.isBlank()) {
            return CompletableFuture.failedFuture(new LookupException("empty_name", "No name"));
        }
        MinecraftServer server = Minecraft.m_91087_().m_91092_();
        // With no server handle there is no profile cache to search by name.
        if (server == null) {
            return CompletableFuture.failedFuture(new LookupException("no_server", "No profile cache"));
        }
        // supplyAsync runs the profile lookup and the image read off the calling thread; a
        // LookupException thrown inside reaches the caller wrapped in a CompletionException.
        return CompletableFuture.supplyAsync(() -> {
            // The name is trimmed only here, after the blank check, so " Steve " is looked up as
            // "Steve".
            GameProfile profile = server.m_129927_().m_10996_(name.trim())
                    .orElseThrow(() -> new LookupException("not_found", name));
            try {
                return read(Minecraft.m_91087_().m_91109_().m_240306_(profile));
            } catch (IOException error) {
                // IOException is checked and cannot leave the lambda, so it is wrapped for
                // errorMessage to unwrap later.
                throw new CompletionException(error);
            }
        });
    }

    public static Component errorMessage(Throwable error) {
        Throwable cause = error;
        // Peels off any number of CompletionException layers, stopping at one whose cause is null.
        while (cause instanceof CompletionException && cause.getCause() != null) {
            cause = cause.getCause();
        }
        // The key picks the translation and the detail fills its argument; for example, not_found
        // shows the searched name.
        if (cause instanceof LookupException lookup) {
            return Component.m_237110_("hair.ui.skin." + lookup.key(), lookup.getMessage());
        }
        // Any other failure uses the unreadable key; String.valueOf turns a null message into the
        // text "null" instead of failing.
        return Component.m_237110_("hair.ui.skin.unreadable", String.valueOf(cause.getMessage()));
    }

    /**
     * Try-with-resources closes both the stream and the image even when reading throws.
     */
    private static SkinPixels read(ResourceLocation texture) throws IOException {
        try (InputStream input = Minecraft.m_91087_().m_91098_().m_215593_(texture).m_215507_();
             NativeImage image = NativeImage.m_85058_(input)) {
            int width = image.m_84982_();
            int height = image.m_85084_();
            // Row-major copying puts pixel (x, y) at y * width + x, the layout SkinPixels indexes;
            // SkinPixels itself rejects images smaller than 64 by 16.
            int[] argb = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    argb[y * width + x] = image.m_84985_(x, y);
                }
            }
            return new SkinPixels(width, height, argb);
        }
    }
}
