/*
 * Forge handlers that tie beast realms into combat and loot. damage multiplies damage dealt by
 * realm beasts, except the fox, by BeastRealms.powerScale. drops sends each drop of a RealmBeast
 * or escaped core through realmDrop, using the dying entity's realm. realmDrop swaps meat and
 * cores for the matching tier item, stamps the realm onto fur, and writes the realm into the
 * custom data of beast materials.
 */
package com.example.immortal_cultivation_mod.entity;

import com.example.immortal_cultivation_mod.forgecompat.CustomData;
import com.example.immortal_cultivation_mod.forgecompat.DataComponents;
import com.example.immortal_cultivation_mod.forgecompat.GameApi;
import com.example.immortal_cultivation_mod.forgecompat.LivingIncomingDamageEvent;
import com.example.immortal_cultivation_mod.forgecompat.Release152Compat;
import com.example.immortal_cultivation_mod.forgecompat.StackData;
import com.example.immortal_cultivation_mod.item.BeastMaterialItem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.item.PhantomVeilFurItem;

import java.util.Iterator;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "immortal_cultivation_mod")
public final class BeastRealmEvents {
	private BeastRealmEvents() {
	}

	@SubscribeEvent
	public static void damage(final LivingIncomingDamageEvent event) {
		// Runs only on the server and only when the source entity is a non-fox RealmBeast mob. A
		// powerScale of 2.0 turns 5 damage into 10.
		if (!(event.getEntity().m_9236_().f_46443_) && event.getSource().m_7639_()
				instanceof final Mob mob
				&& (mob instanceof RealmBeast && !(mob instanceof PhantomVeilFoxEntity))) {
			event.setAmount((float) (event.getAmount()
					* BeastRealms.powerScale(mob)));
		}
	}

	/**
	 * Items outside the mod namespace, or not matched below, come back unchanged. Otherwise the
	 * result is a modified copy, or an empty stack for a realm 0 core.
	 */
	public static ItemStack realmDrop(final ItemStack stack, final int realm) {
		final ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
		if (!id.m_135827_().equals("immortal_cultivation_mod")) {
			return stack;
		}
		final String path = id.m_135815_();
		// The tier list is picked by id suffix, and both lists hold nine items for realms 1 to 9.
		final List<Item> tiers =
				path.endsWith("_beast_meat") ? meat() : path.endsWith("_yaodan")
					? cores() : List.of();
		if (!tiers.isEmpty()) {
			// A realm 0 beast drops no core, and the empty stack makes drops remove the entry.
			if (realm == 0 && path.endsWith("_yaodan")) {
				return ItemStack.f_41583_;
			}
			// realm − 1 is clamped to 0..8, so realms 0 and 1 both get the first tier item and
			// realm 12 gets the last. The stack count is kept.
			final ItemStack replacement = Release152Compat.transmuteCopy(stack,
					tiers.get(GameApi.clamp(realm - 1, 0, 8)),
					stack.m_41613_());
			// The old name is cleared so the tier item shows its own name. Realm 0 meat reuses the
			// first tier item, so it gets a mortal name with the realm prefix instead.
			StackData.remove(replacement, DataComponents.CUSTOM_NAME);
			if (realm == 0) {
				StackData.set(replacement, DataComponents.CUSTOM_NAME,
						BeastRealms.prefix(0, Component.m_237115_(
								"item."
								+ "immortal_cultivation_mod."
								+ "mortal_beast_meat")));
			}
			return replacement;
		} else if (stack.m_150930_(ModItems.PHANTOM_VEIL_FUR.get())) {
			// The fur works on a copy and stores the realm's level string, not the raw number.
			final ItemStack copy = stack.m_41777_();
			PhantomVeilFurItem.setRealm(copy, BeastRealms.level(realm));
			return copy;
		} else if (stack.m_41720_() instanceof BeastMaterialItem
				|| stack.m_150930_(ModItems.YAOYUAN_FIST_BONE.get())) {
			final ItemStack copy = stack.m_41777_();
			// The realm is written under NBT_KEY into a copy of any existing custom tag, so other
			// keys are kept.
			final var custom = StackData.getOrDefault(copy, DataComponents.CUSTOM_DATA,
					CustomData.EMPTY);
			final CompoundTag tag = custom.copyTag();
			tag.m_128405_(BeastRealms.NBT_KEY, realm);
			StackData.set(copy, DataComponents.CUSTOM_DATA, CustomData.of(tag));
			return copy;
		} else {
			return stack;
		}
	}

	/**
	 * The order must run from realm 1 to 9, because realmDrop indexes this list by realm − 1.
	 */
	private static List<Item> cores() {
		return List.of(ModItems.LIANQI_YAODAN.get(), ModItems.ZHUJI_YAODAN.get(),
				ModItems.JINDAN_YAODAN.get(), ModItems.YUANYING_YAODAN.get(),
				ModItems.HUASHEN_YAODAN.get(), ModItems.LIANXU_YAODAN.get(),
				ModItems.HETI_YAODAN.get(), ModItems.DACHENG_YAODAN.get(),
				ModItems.DUJIE_YAODAN.get());
	}

	/**
	 * Same realm 1–9 order as cores, indexed by realm − 1.
	 */
	private static List<Item> meat() {
		return List.of(ModItems.LIANQI_BEAST_MEAT.get(),
				ModItems.ZHUJI_BEAST_MEAT.get(), ModItems.JINDAN_BEAST_MEAT.get(),
				ModItems.YUANYING_BEAST_MEAT.get(), ModItems.HUASHEN_BEAST_MEAT.get(),
				ModItems.LIANXU_BEAST_MEAT.get(), ModItems.HETI_BEAST_MEAT.get(),
				ModItems.DACHENG_BEAST_MEAT.get(), ModItems.DUJIE_BEAST_MEAT.get());
	}

	@SubscribeEvent
	public static void drops(final LivingDropsEvent event) {
		final int realm;
		// Only these two entity kinds have their loot rewritten; any other death returns early.
		if (event.getEntity() instanceof final RealmBeast beast) {
			realm = beast.beastRealm();
		} else if (event.getEntity() instanceof final EscapedYuanyingCoreEntity core) {
			realm = core.coreRealm();
		} else {
			return;
		}
		// An explicit iterator lets empty results be removed while iterating.
		final Iterator<ItemEntity> entries = event.getDrops().iterator();
		while (entries.hasNext()) {
			final ItemEntity entry = entries.next();
			final ItemStack transformed = realmDrop(entry.m_32055_(), realm);
			// An empty result deletes the drop entity; otherwise the entity is given the
			// transformed stack.
			if (transformed.m_41619_()) {
				entries.remove();
			} else {
				entry.m_32045_(transformed);
			}
		}
	}
}
