/*
 * Registers five single-use fate spell scrolls and, for each player, remembers the scroll they
 * last used so that one copy can be consumed once its spell has been learned. When a scroll is
 * used on the server, it arms an entry in a shared map keyed by player UUID. It does not arm one
 * if ModSpells does not know the spell, or if the spell is already known, innate, or above the
 * player's cultivation level. At the end of each server player tick, the entry is checked: it
 * lapses after a fixed span of game time, and once the spell appears in the player's known spells,
 * one matching scroll is removed unless the player is in creative mode. Logging out drops the
 * entry, and register must attach ITEMS to the mod bus.
 */
package com.example.immortal_cultivation_mod.item;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.attachment.SpiritRoots;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class FateSpellScrollItems {
    /**
     * These ids are also the case labels in scrollItemForSpell, so they must equal what
     * ModSpells.normalizeId returns for these spells or no scroll will be consumed.
     */
    public static final String JIETIAN_DUOYUN_SHU = "jietian_duoyun_shu";
    public static final String BIJIE_SHU = "bijie_shu";
    public static final String GUANYUN_SHU = "guanyun_shu";
    public static final String YINFU_SHU = "yinfu_shu";
    public static final String BIHUO_JUE = "bihuo_jue";

    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "immortal_cultivation_mod");

    public static final RegistryObject<Item> JIETIAN_DUOYUN_SHU_SCROLL = ITEMS.register("jietian_duoyun_shu_scroll",
            () -> new FateSpellScrollItem(new Item.Properties().m_41487_(1), JIETIAN_DUOYUN_SHU));
    public static final RegistryObject<Item> BIJIE_SHU_SCROLL = ITEMS.register("bijie_shu_scroll",
            () -> new FateSpellScrollItem(new Item.Properties().m_41487_(1), BIJIE_SHU));
    public static final RegistryObject<Item> GUANYUN_SHU_SCROLL = ITEMS.register("guanyun_shu_scroll",
            () -> new FateSpellScrollItem(new Item.Properties().m_41487_(1), GUANYUN_SHU));
    public static final RegistryObject<Item> YINFU_SHU_SCROLL = ITEMS.register("yinfu_shu_scroll",
            () -> new FateSpellScrollItem(new Item.Properties().m_41487_(1), YINFU_SHU));
    public static final RegistryObject<Item> BIHUO_JUE_SCROLL = ITEMS.register("bihuo_jue_scroll",
            () -> new FateSpellScrollItem(new Item.Properties().m_41487_(1), BIHUO_JUE));

    /**
     * 300 × 60 = 18000 game ticks, which is 15 minutes at the normal 20 ticks per second.
     */
    private static final long LEARNING_TIMEOUT_TICKS = 300L * 60L;
    /**
     * Holds at most one entry per player: a newer arming replaces an older one.
     */
    private static final Map<UUID, PendingFateScroll> PENDING_SCROLLS = new HashMap<>();

    private FateSpellScrollItems() {
    }

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
    }

    /**
     * Arms the pending entry before delegating to the parent use, so the entry already exists by
     * the time the spell becomes known.
     */
    public static class FateSpellScrollItem extends ModItems.SpellScrollItem {
        public FateSpellScrollItem(Item.Properties properties, String spellId) {
            super(properties, spellId);
        }

        @Override
        public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            // Arming happens only on the logical server and only for a ServerPlayer; on the client
            // the use simply goes to the parent.
            if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
                armPendingScroll(serverPlayer, spellId());
            }
            return super.m_7203_(level, player, hand);
        }

        /**
         * The name shown is the translated spell name, coloured by the primary element of that
         * spell.
         */
        @Override
        public Component m_7626_(ItemStack stack) {
            return Component.m_237115_("spell.immortal_cultivation_mod." + spellId())
                    .m_130940_(elementNameColor(spellId()));
        }
    }

    /**
     * expiresAt is an absolute game time: the time of arming plus LEARNING_TIMEOUT_TICKS.
     */
    private record PendingFateScroll(String spellId, long expiresAt) {
    }

    /**
     * Every rejection branch also removes any earlier entry, so using a scroll whose spell is
     * already known cancels a pending entry for a different scroll.
     */
    private static void armPendingScroll(ServerPlayer player, String spellId) {
        String normalized = ModSpells.normalizeId(spellId);
        ModSpells.SpellDef spell = ModSpells.get(normalized);
        if (spell == null) {
            PENDING_SCROLLS.remove(player.m_20148_());
            return;
        }

        ModAttachments.CultivationData data = ModAttachments.getData(player);
        if (data.knownSpells().contains(normalized)) {
            PENDING_SCROLLS.remove(player.m_20148_());
            return;
        }
        if (ModSpells.isInnateKnown(normalized, data)) {
            PENDING_SCROLLS.remove(player.m_20148_());
            return;
        }
        if (!ModSpells.meetsRequirement(data.cultivationLevel(), spell)) {
            PENDING_SCROLLS.remove(player.m_20148_());
            return;
        }
        // Example: arming at game time 1000 gives expiresAt 19000.
        PENDING_SCROLLS.put(player.m_20148_(), new PendingFateScroll(normalized, player.m_9236_().m_46467_() + LEARNING_TIMEOUT_TICKS));
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // The tick event fires in two phases; checking only at END handles each tick once.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }

        UUID playerId = player.m_20148_();
        PendingFateScroll pending = PENDING_SCROLLS.get(playerId);
        if (pending == null) {
            return;
        }
        // The comparison is strict, so the entry is still valid at exactly expiresAt.
        if (player.m_9236_().m_46467_() > pending.expiresAt()) {
            PENDING_SCROLLS.remove(playerId);
            return;
        }

        ModAttachments.CultivationData data = ModAttachments.getData(player);
        // The spell is not learned yet, so the entry is kept and checked again next tick until it
        // is learned or expires.
        if (!data.knownSpells().contains(pending.spellId())) {
            return;
        }

        // Players in creative mode keep the scroll, but the entry is cleared below either way.
        if (!player.m_150110_().f_35937_) {
            consumeFateScroll(player, pending.spellId());
        }
        PENDING_SCROLLS.remove(playerId);
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        PENDING_SCROLLS.remove(event.getEntity().m_20148_());
    }

    /**
     * Searches the main hand, then the off hand, then the main inventory list, and shrinks only
     * the first matching stack by one. If the scroll is no longer held anywhere, nothing is
     * removed.
     */
    private static void consumeFateScroll(ServerPlayer player, String spellId) {
        Item target = scrollItemForSpell(spellId);
        if (target == null) {
            return;
        }

        ItemStack mainHand = player.m_21205_();
        if (mainHand.m_150930_(target)) {
            mainHand.m_41774_(1);
            return;
        }

        ItemStack offHand = player.m_21206_();
        if (offHand.m_150930_(target)) {
            offHand.m_41774_(1);
            return;
        }

        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(target)) {
                stack.m_41774_(1);
                return;
            }
        }
    }

    /**
     * Ids not listed give null, which consumeFateScroll treats as nothing to consume.
     */
    private static Item scrollItemForSpell(String spellId) {
        return switch (ModSpells.normalizeId(spellId)) {
            case JIETIAN_DUOYUN_SHU -> JIETIAN_DUOYUN_SHU_SCROLL.get();
            case BIJIE_SHU -> BIJIE_SHU_SCROLL.get();
            case GUANYUN_SHU -> GUANYUN_SHU_SCROLL.get();
            case YINFU_SHU -> YINFU_SHU_SCROLL.get();
            case BIHUO_JUE -> BIHUO_JUE_SCROLL.get();
            default -> null;
        };
    }

    /**
     * An unknown spell yields an empty element, which falls to GRAY, as does any element not
     * listed.
     */
    private static ChatFormatting elementNameColor(String spellId) {
        ModSpells.SpellDef spell = ModSpells.get(spellId);
        String element = spell == null ? "" : SpiritRoots.primaryElement(spell.element());
        return switch (element) {
            case "金" -> ChatFormatting.GOLD;
            case "木" -> ChatFormatting.GREEN;
            case "水" -> ChatFormatting.AQUA;
            case "火" -> ChatFormatting.RED;
            case "土" -> ChatFormatting.YELLOW;
            case "雷" -> ChatFormatting.LIGHT_PURPLE;
            case "冰" -> ChatFormatting.BLUE;
            case "风" -> ChatFormatting.DARK_AQUA;
            case "阳" -> ChatFormatting.WHITE;
            case "阴" -> ChatFormatting.DARK_PURPLE;
            default -> ChatFormatting.GRAY;
        };
    }

    /**
     * Runs on the mod bus and adds the five scrolls, in this order, to the mod's creative tab
     * only; other tabs are left untouched.
     */
    @Mod.EventBusSubscriber(modid = "immortal_cultivation_mod", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class ModBusEvents {
        private ModBusEvents() {
        }

        @SubscribeEvent
        public static void buildCreativeTab(BuildCreativeModeTabContentsEvent event) {
            ResourceLocation cultivationTab = new ResourceLocation("immortal_cultivation_mod", "immortal_cultivation_tab");
            if (event.getTabKey().m_135782_().equals(cultivationTab)) {
                event.m_246326_(GUANYUN_SHU_SCROLL.get());
                event.m_246326_(YINFU_SHU_SCROLL.get());
                event.m_246326_(BIHUO_JUE_SCROLL.get());
                event.m_246326_(BIJIE_SHU_SCROLL.get());
                event.m_246326_(JIETIAN_DUOYUN_SHU_SCROLL.get());
            }
        }
    }
}
