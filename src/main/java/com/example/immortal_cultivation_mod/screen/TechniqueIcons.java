/*
 * Resolves the icon texture for a spell or a cultivation method and draws any icon scaled to fit a
 * square slot. Spell icons are tried in order: a dedicated spell texture, then a mob effect
 * texture (mapped or same-named), then the unknown icon. Method icons come from the first element
 * character found. Drawing reads each icon's real pixel size once and caches it, so non-square or
 * high-resolution textures keep their aspect ratio when shrunk or enlarged.
 */
package com.example.immortal_cultivation_mod.screen;

import com.example.immortal_cultivation_mod.attachment.CultivationMethods;
import com.example.immortal_cultivation_mod.spell.ModSpells;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class TechniqueIcons {
    public static final ResourceLocation UNKNOWN_ICON = texture("textures/mob_effect/unknown.png");

    private static final Map<ResourceLocation, IconSize> ICON_SIZES = new HashMap<>();
    /**
     * Spell ids whose mob effect icon has a different name; any id not listed looks for a mob
     * effect texture named after the id itself.
     */
    private static final Map<String, String> SPELL_EFFECT_ICONS = Map.ofEntries(
            Map.entry("jietian_duoyun_shu", "spirit_seal"),
            Map.entry("bijie_shu", "stabilized"),
            Map.entry("guanyun_shu", "spirit_sight"),
            Map.entry("dingshen", "dishen"),
            Map.entry("suishuang_lingxiao", "frost_flight"),
            Map.entry("hanjing_suozhua", "frozen_qi"),
            Map.entry("shuangtian_qi", "frozen"),
            Map.entry("light_beam_attack", "unknown")
    );

    private TechniqueIcons() {
    }

    public static ResourceLocation spell(ModSpells.SpellDef spell) {
        ResourceLocation dedicated = texture("textures/spell/" + spell.id() + ".png");
        // The dedicated texture is used only when the resource lookup finds it; otherwise the mob
        // effect path is tried.
        if (Minecraft.m_91087_().m_91098_().m_213713_(dedicated).isPresent()) {
            return dedicated;
        }

        String iconName = SPELL_EFFECT_ICONS.getOrDefault(spell.id(), spell.id());
        ResourceLocation icon = texture("textures/mob_effect/" + iconName + ".png");
        return Minecraft.m_91087_().m_91098_().m_213713_(icon).isPresent() ? icon : UNKNOWN_ICON;
    }

    public static ResourceLocation method(CultivationMethods.MethodDef method) {
        String element = method.element();
        String textureName;
        // The checks run in this order and the first character found wins, so an element string
        // holding several of these characters gets the earliest one's scroll. An element with none
        // of them gets the cultivation_manual texture.
        if (element.contains("金")) {
            textureName = "scroll_metal";
        } else if (element.contains("木")) {
            textureName = "scroll_wood";
        } else if (element.contains("水")) {
            textureName = "scroll_water";
        } else if (element.contains("火")) {
            textureName = "scroll_fire";
        } else if (element.contains("土")) {
            textureName = "scroll_earth";
        } else if (element.contains("雷")) {
            textureName = "scroll_thunder";
        } else if (element.contains("冰")) {
            textureName = "scroll_ice";
        } else if (element.contains("风")) {
            textureName = "scroll_wind";
        } else if (element.contains("阳")) {
            textureName = "scroll_yang";
        } else if (element.contains("阴")) {
            textureName = "scroll_yin";
        } else {
            textureName = "cultivation_manual";
        }
        return texture("textures/item/" + textureName + ".png");
    }

    public static void blitCentered(GuiGraphics graphics, ResourceLocation icon, int slotX, int slotY, int slotSize, int maxSize) {
        IconSize source = iconSize(icon);
        // The scale fits the longer side to maxSize and may enlarge small icons. Example: a 32x16
        // icon with maxSize 16 gets scale 0.5 and draws at 16x8; in an 18-pixel slot it sits at
        // offset (1, 5).
        float scale = Math.min((float) maxSize / source.width(), (float) maxSize / source.height());
        // Rounding a very thin side could give 0, so each drawn side is at least one pixel.
        int drawWidth = Math.max(1, Math.round(source.width() * scale));
        int drawHeight = Math.max(1, Math.round(source.height() * scale));
        int drawX = slotX + (slotSize - drawWidth) / 2;
        int drawY = slotY + (slotSize - drawHeight) / 2;
        // The source region and texture size both equal the full image, so the whole texture is
        // stretched into the computed draw box.
        graphics.m_280411_(icon, drawX, drawY, drawWidth, drawHeight, 0, 0, source.width(), source.height(), source.width(), source.height());
    }

    private static ResourceLocation texture(String path) {
        return new ResourceLocation("immortal_cultivation_mod", path);
    }

    private static IconSize iconSize(ResourceLocation icon) {
        // Sizes are cached per location, so each image is decoded only on the first draw. A
        // missing resource or a failed read is cached as 16x16, and later draws do not retry it.
        return ICON_SIZES.computeIfAbsent(icon, location -> Minecraft.m_91087_().m_91098_().m_213713_(location).map(resource -> {
            try (InputStream input = resource.m_215507_()) {
                try (NativeImage image = NativeImage.m_85058_(input)) {
                    return new IconSize(image.m_84982_(), image.m_85084_());
                }
            } catch (Exception ignored) {
                return new IconSize(16, 16);
            }
        }).orElse(new IconSize(16, 16)));
    }

    private record IconSize(int width, int height) {
    }
}
