/*
 * Defines a configurable GeckoLib flag item whose texture name, tooltip key suffix and tooltip
 * color are fixed at construction. DurationFlagItemModel reads textureName() to build geometry and
 * texture paths. The tooltip method turns tooltipName into a translation key, and the client
 * extension lazily supplies a DurationFlagItemRenderer. The one-argument constructor gives the
 * gold duration_flag variant.
 */
package com.example.immortal_cultivation_mod.magicritual.item.custom;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public final class DurationFlagItem extends Item implements GeoItem {
    public static final int TEMPORARY_DURATION_BONUS_TICKS = 60;

    /**
     * This name goes verbatim into resource paths, so it must be a valid ResourceLocation path
     * segment. For example, duration_flag gives geo/item/duration_flag.geo.json and
     * textures/item/duration_flag.png.
     */
    private final String textureName;
    private final String tooltipName;
    private final ChatFormatting tooltipColor;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public DurationFlagItem(Properties properties) {
        this(properties, "duration_flag", "duration_flag", ChatFormatting.GOLD);
    }

    public DurationFlagItem(Properties properties, String textureName, String tooltipName, ChatFormatting tooltipColor) {
        super(properties);
        this.textureName = textureName;
        this.tooltipName = tooltipName;
        this.tooltipColor = tooltipColor;
    }

    public String textureName() {
        return this.textureName;
    }

    @Override
    public void m_7373_(ItemStack stack, Level context, List<Component> tooltip, TooltipFlag flag) {
        // The key is built on each call, so a tooltipName of duration_flag yields
        // tooltip.immortal_cultivation_mod.duration_flag. The line is colored with tooltipColor
        // and added before the inherited lines.
        tooltip.add(Component.m_237115_("tooltip.immortal_cultivation_mod." + this.tooltipName)
                .m_130940_(this.tooltipColor));
        super.m_7373_(stack, context, tooltip, flag);
    }

    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {}

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // Each extension keeps its own renderer, built on the first getCustomRenderer call and
        // returned on every later call.
        consumer.accept(new IClientItemExtensions() {
            private DurationFlagItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    renderer = new DurationFlagItemRenderer();
                }
                return renderer;
            }
        });
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
