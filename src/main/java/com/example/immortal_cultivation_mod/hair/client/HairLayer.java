/*
 * Render layer, added to each player renderer, that draws the equipped hair and hair accessory on
 * the model's f_102808_ part. It gathers style, color, visibility and helmet state from HairData
 * and the head slot. It also takes a chest pose from the already-posed player model and realm
 * pressure at the player's position. All of these go to HairGeometry.render inside one pushed
 * pose.
 */
package com.example.immortal_cultivation_mod.hair.client;

import com.example.immortal_cultivation_mod.client.RealmPressureClient;
import com.example.immortal_cultivation_mod.hair.HairData;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public final class HairLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public HairLayer(PlayerRenderer renderer) { super(renderer); }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffer, int light, AbstractClientPlayer player,
            float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float yaw, float pitch) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Nothing draws for a player for whom m_20145_ is true, or for the camera player while the
        // camera is in first person.
        if (player.m_20145_() || player == minecraft.m_91288_() && minecraft.f_91066_.m_92176_().m_90612_()) return;
        ItemStack hair = HairData.equipped(player, "hair");
        ItemStack accessory = HairData.equipped(player, "hair_accessory");
        // When only one of the two items is equipped, rendering continues. A slot hidden by
        // HairData.visible passes -1, which HairGeometry.render reads as nothing to draw for that
        // slot.
        if (hair.m_41619_() && accessory.m_41619_()) return;
        var chestMotion = HairChestPose.of(player, m_117386_());
        // Strength of realm pressure at the player; it bends the moving hair.
        float pressure = RealmPressureClient.strengthAt(player.m_20182_());
        pose.m_85836_();
        // The part's transform is applied first, so hair coordinates are in that part's space. The
        // pop afterwards undoes it for later layers.
        m_117386_().f_102808_.m_104299_(pose);
        // limbSwingAmount is passed as the speed argument, and the presence of a head-slot item
        // decides hasHelmet.
        HairGeometry.render(pose, buffer, light,
                HairData.visible(player, "hair") ? HairData.style(hair) : -1, HairData.color(hair),
                HairData.visible(player, "hair_accessory") ? HairData.accessory(accessory) : -1,
                HairData.helmet(hair), !player.m_6844_(EquipmentSlot.HEAD).m_41619_(),
                ageInTicks, limbSwingAmount, pitch, chestMotion, pressure);
        pose.m_85849_();
    }
}
