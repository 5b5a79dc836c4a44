/*
 * Renders GeckoLib rock block entities with a placement transform chosen by block type and model
 * name. There are five cases: ding blocks, model-kit models (spell scrolls and the listed stones),
 * the dunwu stele, other blocks with a SCALE property, and plain blocks. Ding blocks also draw
 * their item pile when they have no lid or the lid is open. getFacing and getRenderBoundingBox
 * follow the same block and model distinctions as the render path.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.block.DingBlock;
import com.example.immortal_cultivation_mod.block.DingBlockEntity;
import com.example.immortal_cultivation_mod.block.DunwuSteleBlock;
import com.example.immortal_cultivation_mod.block.GeoRockBlock;
import com.example.immortal_cultivation_mod.block.GeoRockBlockEntity;
import com.example.immortal_cultivation_mod.block.RealmSpellScrollBlock;
import com.example.immortal_cultivation_mod.client.model.GeoRockModel;
import com.example.immortal_cultivation_mod.forgecompat.GeoBlockAdapter;
import com.example.immortal_cultivation_mod.forgecompat.RenderColors;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.cache.object.GeoBone;

public class GeoRockBlockRenderer extends GeoBlockAdapter<GeoRockBlockEntity> {
    private final DingItemPileRenderer dingItems;

    public GeoRockBlockRenderer(BlockEntityRendererProvider.Context context) {
        super(new GeoRockModel());
        // One item-pile renderer is built per block renderer and reused for every ding.
        dingItems = new DingItemPileRenderer(context.m_234448_());
    }

    @Override
    public void renderRecursively(PoseStack pose, GeoRockBlockEntity rock, GeoBone bone,
                                  RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                                  boolean isReRender, float partialTick, int light, int overlay,
                                  float red, float green, float blue, float alpha) {
        RenderColors.argb(red, green, blue, alpha);
        // Sun-glow bones of this ding are drawn at full brightness
        if ("chi_jin_sanyang_ding".equals(rock.modelName())
                && bone.getName().startsWith("sun_glow_")) {
            light = 0x00F000F0;
        }
        super.renderRecursively(pose, rock, bone, renderType, bufferSource, buffer, isReRender,
                partialTick, light, overlay, red, green, blue, alpha);
    }

    @Override
    public void m_6922_(GeoRockBlockEntity rock, float partialTick, PoseStack pose, MultiBufferSource bufferSource,
                        int light, int overlay) {
        if (rock.m_58900_().m_60734_() instanceof DingBlock) {
            // The 0.5 offset is applied before scaling and undone after it, so the model grows
            // about the block's centre column while its base stays at y 0.
            int scale = rock.m_58900_().m_61143_(GeoRockBlock.SCALE);
            pose.m_85836_();
            pose.m_85837_(0.5D, 0.0D, 0.5D);
            pose.m_85841_(scale, scale, scale);
            pose.m_85837_(-0.5D, 0.0D, -0.5D);
            super.m_6922_(rock, partialTick, pose, bufferSource, light, overlay);
            pose.m_85849_();
            // The item pile is drawn after the scaled pose is closed, so it ignores SCALE. The
            // return keeps ding blocks out of every branch below.
            if (rock instanceof DingBlockEntity ding && (!ding.hasLid() || ding.isLidOpen())) {
                dingItems.render(ding, pose, bufferSource, light, overlay);
            }
            return;
        }
        if (usesModelKitCoordinates(rock.modelName())) {
            pose.m_85836_();
            if (rock.modelName().endsWith("_spell_scroll_block")) {
                pose.m_85837_(0.5D, 0.0D, 0.5D);
                pose.m_252781_(Axis.f_252436_.m_252977_(modelKitRotationDegrees(
                        rock.m_58900_().m_61143_(RealmSpellScrollBlock.FACING))));
                // The -1 z offset is applied after the rotation, so it runs along the facing
                // direction. Spell scrolls are not scaled.
                pose.m_85837_(0.0D, 0.0D, -1.0D);
            } else {
                int scale = rock.m_58900_().m_61143_(GeoRockBlock.SCALE);
                pose.m_85837_(0.5D, 0.0D, 0.5D);
                pose.m_85841_(scale, scale, scale);
                // The offset comes after scaling, so SCALE 2 moves the model 2 blocks along -z.
                pose.m_85837_(0.0D, 0.0D, -1.0D);
            }
            super.m_6922_(rock, partialTick, pose, bufferSource, light, overlay);
            pose.m_85849_();
        } else if ("dunwu_stele".equals(rock.modelName())) {
            pose.m_85836_();
            pose.m_85837_(0.5D, 0.0D, 0.5D);
            pose.m_252781_(Axis.f_252436_.m_252977_(rotationDegrees(
                    rock.m_58900_().m_61143_(DunwuSteleBlock.FACING))));
            int scale = rock.m_58900_().m_61143_(GeoRockBlock.SCALE);
            // Worked: SCALE 2 gives a factor of 3.0 on all axes, applied after the facing
            // rotation.
            pose.m_85841_(scale * 1.5F, scale * 1.5F, scale * 1.5F);
            pose.m_85837_(0.0D, 0.0D, -1.0D);
            super.m_6922_(rock, partialTick, pose, bufferSource, light, overlay);
            pose.m_85849_();
        } else if (rock.m_58900_().m_61138_(GeoRockBlock.SCALE)) {
            int scale = rock.m_58900_().m_61143_(GeoRockBlock.SCALE);
            pose.m_85836_();
            pose.m_85837_(0.5D, 0.0D, 0.5D);
            pose.m_85841_(scale, scale, scale);
            pose.m_85837_(-0.5D, 0.0D, -0.5D);
            super.m_6922_(rock, partialTick, pose, bufferSource, light, overlay);
            pose.m_85849_();
        } else {
            super.m_6922_(rock, partialTick, pose, bufferSource, light, overlay);
        }
    }

    @Override
    protected Direction getFacing(GeoRockBlockEntity rock) {
        if (rock.m_58900_().m_60734_() instanceof DingBlock) {
            return rock.m_58900_().m_61143_(DingBlock.FACING);
        }
        // The stele and scrolls report NORTH because m_6922_ applies their facing rotation itself.
        if ("dunwu_stele".equals(rock.modelName())
                || rock.modelName().endsWith("_spell_scroll_block")) return Direction.NORTH;
        return super.getFacing(rock);
    }

    /**
     * Worked: SCALE 2 gives ±2 blocks around the centre and a height of 4. A ding with SCALE 2
     * gives ±2.6 and a height of 5. Blocks without SCALE get the single-block box.
     */
    public AABB getRenderBoundingBox(GeoRockBlockEntity rock) {
        if (rock.m_58900_().m_61138_(GeoRockBlock.SCALE)) {
            int scale = rock.m_58900_().m_61143_(GeoRockBlock.SCALE);
            double centerX = rock.m_58899_().m_123341_() + 0.5D;
            double centerZ = rock.m_58899_().m_123343_() + 0.5D;
            double baseY = rock.m_58899_().m_123342_();
            if (rock.m_58900_().m_60734_() instanceof DingBlock) {
                return new AABB(centerX - 1.3D * scale, baseY, centerZ - 1.3D * scale,
                        centerX + 1.3D * scale, baseY + 2.5D * scale, centerZ + 1.3D * scale);
            }
            return new AABB(centerX - scale, baseY, centerZ - scale,
                    centerX + scale, baseY + 2.0D * scale, centerZ + scale);
        }
        return new AABB(rock.m_58899_());
    }

    private static float rotationDegrees(Direction direction) {
        return switch (direction) {
            case EAST -> 90.0F;
            case SOUTH -> 180.0F;
            case WEST -> 270.0F;
            default -> 0.0F;
        };
    }

    /**
     * EAST and WEST are swapped relative to rotationDegrees. NORTH and the vertical directions
     * give 0.
     */
    private static float modelKitRotationDegrees(Direction direction) {
        return switch (direction) {
            case EAST -> 270.0F;
            case WEST -> 90.0F;
            case SOUTH -> 180.0F;
            default -> 0.0F;
        };
    }

    /**
     * Any name ending in _spell_scroll_block matches. Otherwise only the eight listed names use
     * these coordinates, so a new stone must be added to the list.
     */
    private static boolean usesModelKitCoordinates(String modelName) {
        if (modelName.endsWith("_spell_scroll_block")) return true;
        return switch (modelName) {
            case "jingtie_motherstone", "yunwen_silver_crystal", "qiannian_lingmu_heart", "chitong_sui",
                 "hanpo_jade", "bisui_stone", "star_dust_stone", "moxuan_iron" -> true;
            default -> false;
        };
    }
}
