/*
 * Keeps a world-saved map from teleport codes to the dimension, position, center UUID and label of
 * teleport-type centers, held as SavedData under DATA_NAME. Codes come from the center UUID via
 * codeFor, and every raw input passes through normalize before lookup. register and unregister
 * keep entries in step with center block entities. resolve loads the target chunk, checks the
 * block entity again and drops entries that no longer match. Changes are flagged through m_77762_
 * so that m_7176_ writes the map as an Entries list.
 */
package com.example.immortal_cultivation_mod.magicritual.center;

import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlockEntity;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * Teleport-code index.
 *
 * <p>The code is a deterministic displayable representation of the center UUID, not a parallel
 * source of truth. Resolving a code still verifies that the referenced block actually has the same
 * center UUID and teleport type.
 */
public final class TeleportCodeRegistry extends SavedData {
    private static final String DATA_NAME = "immortal_cultivation_teleport_codes";
    private static final String PREFIX = "TP-";
    private static final int HEX_LENGTH = 32;

    /**
     * Keys are always in canonical form: register and resolve derive them from codeFor or
     * normalize, and load skips codes that fail isValid.
     */
    private final Map<String, TargetRef> targets = new HashMap<>();

    private static TeleportCodeRegistry get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(TeleportCodeRegistry::load, TeleportCodeRegistry::new, DATA_NAME);
    }

    /**
     * Entries with an invalid code, an unparsable dimension, a missing long Pos or a missing
     * CenterId are skipped without error.
     */
    private static TeleportCodeRegistry load(CompoundTag tag) {
        TeleportCodeRegistry registry = new TeleportCodeRegistry();
        ListTag entries = tag.m_128437_("Entries", Tag.TAG_COMPOUND);
        for (int index = 0; index < entries.size(); index++) {
            CompoundTag entry = entries.m_128728_(index);
            String code = normalize(entry.m_128461_("Code"));
            ResourceLocation dimension = ResourceLocation.m_135820_(entry.m_128461_("Dimension"));
            if (!isValid(code) || dimension == null || !entry.m_128425_("Pos", Tag.TAG_LONG)
                    || !entry.m_128403_("CenterId")) {
                continue;
            }
            registry.targets.put(code, new TargetRef(dimension, BlockPos.m_122022_(entry.m_128454_("Pos")),
                    entry.m_128342_("CenterId"), entry.m_128461_("Label")));
        }
        return registry;
    }

    /**
     * For example, UUID 123e4567-e89b-12d3-a456-426614174000 becomes
     * TP-123E4567-E89B12D3-A4564266-14174000: the 32 hex digits uppercased and regrouped into four
     * blocks of eight.
     */
    public static String codeFor(UUID centerId) {
        String hex = centerId.toString().replace("-", "").toUpperCase(Locale.ROOT);
        return PREFIX + hex.substring(0, 8) + "-" + hex.substring(8, 16) + "-"
                + hex.substring(16, 24) + "-" + hex.substring(24, 32);
    }

    /** Accepts a full UUID, a `TP-` code in any dash grouping, or compact 32 hexadecimal digits. */
    public static String normalize(String rawCode) {
        // Null, or anything that does not reduce to exactly 32 hex digits, yields "", which lookup
        // and resolve treat as no match; spaces are dropped anywhere. A plain UUID, a TP- string
        // with any dashes, or a bare 32-digit string all end in the same canonical form.
        if (rawCode == null) return "";
        String value = rawCode.trim().toUpperCase(Locale.ROOT).replace(" ", "");
        if (value.matches("[0-9A-F]{8}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{12}")) {
            value = value.replace("-", "");
        } else if (value.startsWith(PREFIX)) {
            value = value.substring(PREFIX.length()).replace("-", "");
        }
        if (!value.matches("[0-9A-F]{32}")) return "";
        return PREFIX + value.substring(0, 8) + "-" + value.substring(8, 16) + "-"
                + value.substring(16, 24) + "-" + value.substring(24, 32);
    }

    public static boolean isValid(String code) {
        String normalized = normalize(code);
        // True only for input already in canonical form, so lowercase or compact input fails here
        // even though normalize accepts it.
        return code != null && !code.isEmpty() && code.equals(normalized);
    }

    public static void register(MagicCenterBlockEntity center) {
        // Centers that are not teleport-type and centers whose level is not a ServerLevel are
        // ignored.
        if (!(center.m_58904_() instanceof ServerLevel level)
                || !MagicCenterTypeRegistry.TELEPORT.equals(center.getCenterTypeId())) {
            return;
        }
        String code = codeFor(center.getCenterId());
        TargetRef next = new TargetRef(level.m_46472_().m_135782_(), center.m_58899_().m_7949_(),
                center.getCenterId(), center.m_5446_().getString());
        TeleportCodeRegistry registry = get(level.m_7654_());
        // put returns the previous entry, so the data is marked changed only when the stored entry
        // actually differs.
        if (!next.equals(registry.targets.put(code, next))) registry.m_77762_();
    }

    /**
     * Removal does not check the center type. It happens only when the stored entry still names
     * this center's UUID, dimension and position, so an entry for the same UUID at another
     * position is kept.
     */
    public static void unregister(MagicCenterBlockEntity center) {
        if (!(center.m_58904_() instanceof ServerLevel level)) return;
        String code = codeFor(center.getCenterId());
        TeleportCodeRegistry registry = get(level.m_7654_());
        TargetRef current = registry.targets.get(code);
        if (current != null && current.centerId().equals(center.getCenterId())
                && current.dimension().equals(level.m_46472_().m_135782_())
                && current.pos().equals(center.m_58899_())) {
            registry.targets.remove(code);
            registry.m_77762_();
        }
    }

    @Nullable
    public static TargetRef lookup(MinecraftServer server, String rawCode) {
        String code = normalize(rawCode);
        // Returns the stored entry without checking the block, unlike resolve.
        return code.isEmpty() ? null : get(server).targets.get(code);
    }

    @Nullable
    public static ResolvedTarget resolve(MinecraftServer server, String rawCode) {
        String code = normalize(rawCode);
        if (code.isEmpty()) return null;
        TeleportCodeRegistry registry = get(server);
        TargetRef ref = registry.targets.get(code);
        if (ref == null) return null;

        // If the stored dimension gives no level, this returns null and the entry stays in the
        // map.
        ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, ref.dimension()));
        if (level == null) return null;
        // Loads the target chunk so the block entity can be checked.
        level.m_46745_(ref.pos());
        BlockEntity blockEntity = level.m_7702_(ref.pos());
        // The block must still be a teleport center with the same UUID whose codeFor equals the
        // lookup code; on success register rewrites the entry with the current position and label.
        if (blockEntity instanceof MagicCenterBlockEntity center
                && MagicCenterTypeRegistry.TELEPORT.equals(center.getCenterTypeId())
                && ref.centerId().equals(center.getCenterId()) && code.equals(codeFor(center.getCenterId()))) {
            register(center);
            return new ResolvedTarget(level, center);
        }
        // A stale entry is removed, and the data is marked changed only if the removed value is
        // the reference just checked.
        if (ref.equals(registry.targets.remove(code))) registry.m_77762_();
        return null;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag entries = new ListTag();
        targets.forEach((code, ref) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("Code", code);
            entry.m_128359_("Dimension", ref.dimension().toString());
            entry.m_128356_("Pos", ref.pos().m_121878_());
            entry.m_128362_("CenterId", ref.centerId());
            entry.m_128359_("Label", ref.label());
            entries.add(entry);
        });
        tag.m_128365_("Entries", entries);
        return tag;
    }

    /**
     * register compares TargetRef values by record equality to decide whether anything changed.
     */
    public record TargetRef(ResourceLocation dimension, BlockPos pos, UUID centerId, String label) {}
    public record ResolvedTarget(ServerLevel level, MagicCenterBlockEntity center) {}
}
