/*
 * Supplies the client-side icon behaviour for the qi fire burn and spirit flame burn effects:
 * whether each shows in the inventory and on the HUD, and which texture is drawn. The static block
 * fills a table with each special FlameKind's flame seed texture at its modelIndex. draw picks
 * from that table using the effect's amplifier, and otherwise uses the qi fire texture.
 */
package com.example.immortal_cultivation_mod.client.flame;

import com.example.immortal_cultivation_mod.effect.ModEffects;
import com.example.immortal_cultivation_mod.flame.FlameKind;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientMobEffectExtensions;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FlameBurnIcons implements IClientMobEffectExtensions {
    /**
     * Indexed by FlameKind.modelIndex; slots for kinds that are not special stay null.
     */
    private static final ResourceLocation[] FLAMES = new ResourceLocation[9];
    private static final ResourceLocation QI_FIRE = new ResourceLocation("immortal_cultivation_mod", "textures/mob_effect/qi_fire_burn.png");
    static {
        for (FlameKind kind : FlameKind.values()) {
            if (kind.special()) FLAMES[kind.modelIndex()] = new ResourceLocation("immortal_cultivation_mod", "textures/item/flame_seed_" + kind.name().toLowerCase(Locale.ROOT) + ".png");
        }
    }

    @Override public boolean isVisibleInInventory(MobEffectInstance effect) { return visible(effect); }
    @Override public boolean isVisibleInGui(MobEffectInstance effect) { return visible(effect); }

    private static boolean visible(MobEffectInstance effect) {
        // Qi fire burn is hidden whenever m_19575_ reports false; every other effect passes this
        // check.
        if (effect.m_19544_() == ModEffects.QI_FIRE_BURN.get() && !effect.m_19575_()) return false;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // A plain qi fire burn is hidden while a spirit flame burn is active
        return effect.m_19544_() != ModEffects.QI_FIRE_BURN.get() || effect.m_19564_() > 0 || player == null || !player.m_21023_(ModEffects.SPIRIT_FLAME_BURN.get());
    }

    @Override public boolean renderInventoryIcon(MobEffectInstance effect, EffectRenderingInventoryScreen<?> screen, GuiGraphics graphics, int x, int y, int blitOffset) {
        // Both icon paths draw the same 18-pixel texture, offset to fit each slot, and return true
        // to report that the icon was drawn.
        draw(effect, graphics, x, y + 7, 1.0F);
        return true;
    }

    @Override public boolean renderGuiIcon(MobEffectInstance effect, Gui gui, GuiGraphics graphics, int x, int y, float z, float alpha) {
        draw(effect, graphics, x + 3, y + 3, alpha);
        return true;
    }

    private static void draw(MobEffectInstance effect, GuiGraphics graphics, int x, int y, float alpha) {
        ResourceLocation texture = QI_FIRE;
        if (effect.m_19544_() == ModEffects.SPIRIT_FLAME_BURN.get()) {
            // The amplifier serves as a kind index: amplifier 3 picks FLAMES[3], while 0 or
            // anything from 9 upward falls back to FLAMES[1].
            int index = effect.m_19564_();
            texture = index > 0 && index < FLAMES.length ? FLAMES[index] : FLAMES[1];
        } else if (effect.m_19564_() > 0) {
            texture = FLAMES[FlameKind.DRAGON.modelIndex()];
        }
        // The passed alpha is applied only for this blit and reset to opaque afterwards so later
        // GUI drawing is not faded; the blit scales the whole 128×128 texture into 18×18.
        graphics.m_280246_(1.0f, 1.0f, 1.0f, alpha);
        graphics.m_280411_(texture, x, y, 18, 18, 0.0F, 0.0F, 128, 128, 128, 128);
        graphics.m_280246_(1.0f, 1.0f, 1.0f, 1.0f);
    }
}
