/*
 * Reads and writes hair state: the single stack in a named Curios slot, the style or accessory
 * index held by HairItem, and color and helmet mode kept in a stack's custom data tag. It also
 * keeps two palettes per player, recent and saved, in a nested compound of the player's persistent
 * data, each capped at eight entries with the newest first. HairMenu and HairPayload use these
 * helpers to check and apply edits.
 */
package com.example.immortal_cultivation_mod.hair;

import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.StackData;

import java.util.ArrayList;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/** Data/component helpers for hair selection and persisted palettes. */
public final class HairData {
    public static final int DEFAULT_COLOR = 0x241713;

    /**
     * Returns null, not an empty handler, when there is no Curios inventory, no handler for the
     * id, or a handler with zero slots, so callers must check for null.
     */
    public static IDynamicStackHandler slot(LivingEntity e,String id){return CuriosApi.getCuriosInventory(e).resolve().flatMap(i->i.getStacksHandler(id)).map(ICurioStacksHandler::getStacks).filter(s->s.getSlots()>0).orElse(null);}
    public static ItemStack equipped(LivingEntity e,String id){IDynamicStackHandler s=slot(e,id);return s==null?ItemStack.f_41583_:s.getStackInSlot(0);}
    /**
     * Only the first render flag counts; a missing handler or an empty flag list reads as hidden.
     */
    public static boolean visible(LivingEntity e,String id){return CuriosApi.getCuriosInventory(e).resolve().flatMap(i->i.getStacksHandler(id)).map(h->!h.getRenders().isEmpty()&&Boolean.TRUE.equals(h.getRenders().get(0))).orElse(false);}
    /**
     * Returns -1 for anything that is not a non-accessory HairItem, so -1 also means no hair.
     */
    public static int style(ItemStack s){return s.m_41720_() instanceof HairItem h&&!h.accessory?h.style:-1;}
    public static int accessory(ItemStack s){return s.m_41720_() instanceof HairItem h&&h.accessory?h.style:-1;}

    /**
     * The mask keeps 24 bits, so 0xFF241713 reads back as 0x241713; without the key, DEFAULT_COLOR
     * is used.
     */
    public static int color(ItemStack s){CompoundTag t=StackData.getOrDefault(s,DataComponents.CUSTOM_DATA,CustomData.EMPTY).copyTag();return t.m_128441_("HairColor")?t.m_128451_("HairColor")&0xFFFFFF:DEFAULT_COLOR;}
    /**
     * With no stored mode the result is 1, and stored values are clamped, so 5 reads as 2.
     */
    public static int helmet(ItemStack s){CompoundTag t=StackData.getOrDefault(s,DataComponents.CUSTOM_DATA,CustomData.EMPTY).copyTag();return t.m_128441_("HairHelmetMode")?GameApi.clamp(t.m_128451_("HairHelmetMode"),0,2):1;}
    /**
     * style must be a valid HairStyle ordinal, since it indexes both HAIR and HairStyle.values().
     */
    public static ItemStack create(int style,int color,int helmet){ItemStack s=new ItemStack(HairContent.HAIR.get(style).get());CustomData.update(DataComponents.CUSTOM_DATA,s,t->{t.m_128359_("HairStyle",HairStyle.values()[style].id());t.m_128405_("HairColor",color&0xFFFFFF);t.m_128405_("HairHelmetMode",GameApi.clamp(helmet,0,2));});return s;}

    private static CompoundTag preferences(Player p){CompoundTag root=p.getPersistentData();if(!root.m_128441_("PlayerPersisted"))root.m_128365_("PlayerPersisted",new CompoundTag());return root.m_128469_("PlayerPersisted");}
    public static int[] colors(Player p,boolean saved){return preferences(p).m_128465_(saved?"HairSavedColors":"HairRecentColors");}
    /**
     * The new color goes first, followed by older entries that differ from it, up to eight in
     * total, so remembering an existing color moves it to the front: old [A,B,C] plus B gives
     * [B,A,C].
     */
    public static void remember(Player p,int color,boolean saved){int[]old=colors(p,saved);ArrayList<Integer>v=new ArrayList<>();v.add(color&0xFFFFFF);for(int c:old){if(c!=color&&v.size()<8)v.add(c&0xFFFFFF);}preferences(p).m_128385_(saved?"HairSavedColors":"HairRecentColors",v.stream().mapToInt(i->i).toArray());}
}
