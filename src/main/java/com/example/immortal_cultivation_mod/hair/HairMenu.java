/*
 * Container menu for the styling table with no item slots; its only synced state is a 34-entry
 * data array that holds both color palettes. On the server it is built with the table position,
 * loads the owner's palettes, and takes edits through apply, which rechecks the player, the table
 * and every argument before replacing the hair stack. The client copy is built without a position
 * and reads the palettes back through colors.
 */
package com.example.immortal_cultivation_mod.hair;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/** Table coupling so distance and block removal invalidate editing. */
public final class HairMenu extends AbstractContainerMenu {
    /**
     * In palettes, index 0 holds the recent count and 1 the saved count; 2–17 hold recent colors
     * and 18–33 saved colors, two entries per color.
     */
    private final Player owner; private final BlockPos table; private final ContainerData palettes=new SimpleContainerData(34);
    public HairMenu(int id,Inventory inv){this(id,inv,null);} public HairMenu(int id,Inventory inv,BlockPos table){super(HairContent.MENU.get(),id);this.owner=inv.f_35978_;this.table=table;m_38884_(palettes);if(table != null)refreshColors();}
    /**
     * On the client this always passes for the owner; on the server the table block must still be
     * at the position and the owner must be within the limit of 64 measured from the block's
     * centre.
     */
    @Override public boolean m_6875_(Player p){return p==owner&&(p.m_9236_().f_46443_||table!=null&&p.m_9236_().m_8055_(table).m_60713_(HairContent.TABLE.get())&&p.m_20275_(table.m_123341_()+.5,table.m_123342_()+.5,table.m_123343_()+.5)<=64);}
    @Override public ItemStack m_7648_(Player p,int i){return ItemStack.f_41583_;}
    /**
     * Each color is rebuilt from two entries, the low 16 bits and then the high 8 bits, so the
     * pair 0x1713 and 0x24 gives 0x241713; the count is clamped to 0–8.
     */
    public int[] colors(boolean saved){int n=palettes.m_6413_(saved?1:0),base=saved?18:2;int[]r=new int[GameApi.clamp(n,0,8)];for(int i=0;i<r.length;i++)r[i]=(palettes.m_6413_(base+i*2)&0xFFFF)|((palettes.m_6413_(base+i*2+1)&0xFF)<<16);return r;}
    /**
     * Writes at most eight colors per palette, split the way colors reads them back, then sends
     * the new values.
     */
    private void refreshColors(){for(boolean saved:new boolean[]{false,true}){int[]v=HairData.colors(owner,saved);palettes.m_8050_(saved?1:0,Math.min(8,v.length));int base=saved?18:2;for(int i=0;i<Math.min(8,v.length);i++){palettes.m_8050_(base+i*2,v[i]&0xFFFF);palettes.m_8050_(base+i*2+1,v[i]>>>16);}}m_38946_();}
    /**
     * A style of -1 clears the slot. A slot holding a non-hair item fails the call and is left
     * unchanged. Every applied color goes into the recent palette, and into the saved palette as
     * well when save is set, before the palettes are refreshed.
     */
    public boolean apply(Player p,int style,int color,int helmet,boolean save){if(p.m_9236_().f_46443_||!m_6875_(p)||style<-1||style>=HairStyle.values().length||color<0||color>0xFFFFFF||helmet<0||helmet>2)return false;IDynamicStackHandler slot=HairData.slot(p,"hair");if(slot==null)return false;ItemStack old=slot.getStackInSlot(0);if(!old.m_41619_()&&HairData.style(old)<0)return false;slot.setStackInSlot(0,style<0?ItemStack.f_41583_:HairData.create(style,color,helmet));HairData.remember(p,color,false);if(save)HairData.remember(p,color,true);refreshColors();p.m_150109_().m_6596_();p.f_36095_.m_38946_();return true;}
}
