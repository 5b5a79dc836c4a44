/*
 * Builds a per-world, per-account storage key and the client config directory where world spell
 * lists are kept under that key.
 */
package com.example.immortal_cultivation_mod.client;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.storage.LevelResource;

final class ClientWorldSpellStorage {
    private ClientWorldSpellStorage() {
    }

    /**
     * The world identity is taken from the first non-null of three client sources, each given its
     * own prefix, with "disconnected" when none is present; the player's UUID, or "unknown", is
     * appended after a '|'.
     */
    static String storageKey() {
        Minecraft minecraft = Minecraft.m_91087_();
        String worldIdentity;
        // Keep save paths and server addresses out of the player-editable config namespace.
        if (minecraft.m_91092_() != null) {
            worldIdentity = "local:" + minecraft.m_91092_().m_129843_(LevelResource.f_78182_)
                    .toAbsolutePath().normalize();
        } else if (minecraft.m_91089_() != null) {
            worldIdentity = "server:" + minecraft.m_91089_().f_105363_;
        } else if (minecraft.m_91403_() != null) {
            worldIdentity = "remote:" + minecraft.m_91403_().m_104910_().m_129523_();
        } else {
            worldIdentity = "disconnected";
        }
        // Spell lists are scoped to the active account too, so separate logins don't share them.
        String playerIdentity = minecraft.f_91074_ == null
                ? "unknown" : minecraft.f_91074_.m_20148_().toString();
        // A name-based UUID of the combined string always gives the same key for the same world
        // and account, and produces a fixed-form name that is usable as a single directory name.
        return UUID.nameUUIDFromBytes((worldIdentity + '|' + playerIdentity)
                .getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * The key is recomputed on every call, so the resolved directory follows the current
     * connection and player rather than a cached value.
     */
    static Path directory() {
        return Minecraft.m_91087_().f_91069_.toPath()
                .resolve("config")
                .resolve("immortal_cultivation_mod")
                .resolve("world_spell_lists")
                .resolve(storageKey());
    }
}
