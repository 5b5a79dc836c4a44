/*
 * Runs whole in-world jobs on the shared integrated game: a ritual circle that fuels regeneration,
 * an NPC's profile and quest, a beast's realm scaling and loot, a spawn egg's realm, the
 * scorpion's armour plates, and the tortoise's shell stance and the rat's bite stack surviving
 * save and reload. Each test builds what it needs next to the player, drives it with direct calls,
 * events or ticks, checks the outcome, and undoes its changes in a finally block. Before each test
 * any open client screen is closed and the mouse released. Two helpers give the spirit stone item
 * and count an item over the player's inventory.
 */
package com.example.immortal_cultivation_mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.example.immortal_cultivation_mod.attachment.ModAttachments;
import com.example.immortal_cultivation_mod.entity.CultivationBestiaryBeastEntity;
import com.example.immortal_cultivation_mod.entity.LianqiCultivatorEntity;
import com.example.immortal_cultivation_mod.entity.ModEntities;
import com.example.immortal_cultivation_mod.entity.NpcProfile;
import com.example.immortal_cultivation_mod.item.BeastSpawnEggItem;
import com.example.immortal_cultivation_mod.item.ModItems;
import com.example.immortal_cultivation_mod.magicritual.block.ModBlocks;
import com.example.immortal_cultivation_mod.magicritual.block.custom.CircleType;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCenterBlockEntity;
import com.example.immortal_cultivation_mod.magicritual.block.custom.MagicCircleBlock;
import com.example.immortal_cultivation_mod.magicritual.center.MagicCenterTypeRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.IntegratedGame;

class WorldJobsTest {
    /**
     * The stand-in has no GLFW window: once a screen closes the mouse is grabbed and the client's
     * thought-input guard would poll GLFW on the next tick, so each test starts with no screen
     * and a released mouse.
     */
    @BeforeEach
    void releaseClientMouse() {
        // Called here and at the start of each test; the game it returns is the one the tests run
        // on.
        IntegratedGame.start();
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ != null) {
            minecraft.m_91152_(null);
        }
        // Releasing the mouse clears the grab a closed screen leaves behind, which this setup
        // would otherwise poll on the next tick.
        minecraft.f_91067_.m_91602_();
    }

    @Test
    void aSanctuaryCircleActivatedWithTheDaggerBurnsFuelAndRegeneratesItsOwner() {
        IntegratedGame game = IntegratedGame.start();
        ServerPlayer player = game.player();
        ServerLevel level = game.overworld();
        ModAttachments.CultivationData savedData = ModAttachments.getData(player);
        ItemStack savedHand = player.m_21205_();
        // Positions are taken from the player's current feet, so the layout follows wherever the
        // player stands.
        BlockPos feet = player.m_20183_();
        BlockPos center = feet.m_7918_(3, 0, 0);
        try {
            // The player places the center (becoming its owner), then the four regeneration circles
            // of the sanctuary pattern are laid in a cross around it.
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModBlocks.MAGIC_CENTER_BLOCK.get()));
            // Using the block item on the top face of the block below the center places it at the
            // center, and the placing player becomes owner.
            player.f_8941_.m_7179_(player, level, player.m_21205_(), InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.m_82512_(center.m_7495_()), Direction.UP, center.m_7495_(), false));
            MagicCenterBlockEntity centerEntity = (MagicCenterBlockEntity) level.m_7702_(center);
            assertNotNull(centerEntity);
            assertTrue(centerEntity.isOwner(player));
            // The four circles sit two blocks out from the center along each horizontal axis.
            List<BlockPos> circles = List.of(center.m_7918_(2, 0, 0), center.m_7918_(-2, 0, 0),
                    center.m_7918_(0, 0, 2), center.m_7918_(0, 0, -2));
            for (BlockPos circle : circles) {
                // Flag 3 sends the change to clients and updates neighbours.
                level.m_7731_(circle, ModBlocks.MAGIC_CIRCLE_BLOCK.get().m_49966_()
                        .m_61124_(MagicCircleBlock.CIRCLE_TYPE, CircleType.REGENERATION), 3);
            }

            // A left-click with the ritual dagger matches the pattern against the center_rituals data.
            player.m_21008_(InteractionHand.MAIN_HAND,
                    new ItemStack(com.example.immortal_cultivation_mod.magicritual.item.ModItems.RITUAL_DAGGER.get()));
            // Posts the left-click start event on the Forge bus, the same route a real click on
            // the center takes.
            MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, center, Direction.UP,
                    PlayerInteractEvent.LeftClickBlock.Action.START));

            // Matching the pattern turns the center into a sanctuary and removes the four circles,
            // which become air.
            assertEquals(MagicCenterTypeRegistry.SANCTUARY, centerEntity.getCenterTypeId());
            for (BlockPos circle : circles) {
                assertTrue(level.m_8055_(circle).m_60795_(), "consumed circle " + circle);
            }

            // Fuelled with one stone, radius 5 sanctuary costs 32 per minute: the stone is burned
            // within 40 ticks and the owner inside gets Regeneration II.
            centerEntity.getFuelSlot().insertItem(0, new ItemStack(spiritStone()), false);
            player.m_21195_(MobEffects.f_19605_);
            game.tick(40);
            // An empty slot after 40 ticks shows the stone was burned.
            assertTrue(centerEntity.getFuelSlot().getStackInSlot(0).m_41619_());
            MobEffectInstance regeneration = player.m_21124_(MobEffects.f_19605_);
            assertNotNull(regeneration);
            // Amplifier 1 is Regeneration II.
            assertEquals(1, regeneration.m_19564_());
        } finally {
            player.m_21195_(MobEffects.f_19605_);
            player.m_21008_(InteractionHand.MAIN_HAND, savedHand);
            // Resets the center block; the circles need no reset since activation consumed them.
            level.m_7731_(center, Blocks.f_50016_.m_49966_(), 3);
            ModAttachments.setData(player, savedData);
        }
    }

    @Test
    void aLianqiCultivatorGetsItsProfileAndTheQuestPaysOutTrust() {
        IntegratedGame game = IntegratedGame.start();
        ServerPlayer player = game.player();
        ServerLevel level = game.overworld();
        LianqiCultivatorEntity npc = ModEntities.LIANQI_CULTIVATOR.get().m_20615_(level);
        // A fixed UUID, so the same identity is used on every run.
        npc.m_20084_(UUID.fromString("00000000-0000-0000-0000-00000000a001"));
        npc.m_6034_(player.m_20185_() + 2, player.m_20186_(), player.m_20189_());
        level.m_7967_(npc);
        try {
            // Twenty ticks give the NPC time to receive its profile after joining the level.
            game.tick(20);
            assertTrue(npc.m_6084_());
            CompoundTag profile = NpcProfile.cultivationProfile(npc);
            assertEquals("lianqi", profile.m_128461_("Archetype"));
            assertTrue(npc.npcRealm().startsWith("练气"), npc.npcRealm());
            assertTrue(npc.npcMaxQi() > 0);
            assertFalse(NpcProfile.learnedSpellIds(npc, "lianqi").isEmpty());

            // Right-click: the NPC opens its screen for this player.
            npc.m_6096_(player, InteractionHand.MAIN_HAND);
            // The profile records who opened the screen; this is read from the same tag object
            // fetched before the click.
            assertEquals(player.m_20148_(), profile.m_128342_("InteractingPlayer"));

            // The screen's quest buttons: accept, then complete with eight spirit stones.
            ItemStack reward = NpcProfile.inventory(npc).stream().filter(s -> !s.m_41619_()).findFirst().orElseThrow();
            int stonesBefore = count(player, spiritStone());
            int rewardBefore = count(player, reward.m_41720_());
            NpcProfile.handleAction(player, npc.m_19879_(), "QUEST_ACCEPT", 0);
            // The eight stones are added after accepting, so the unchanged stone count afterwards
            // shows exactly those eight were taken on completion.
            player.m_150109_().m_36054_(new ItemStack(spiritStone(), 8));
            NpcProfile.handleAction(player, npc.m_19879_(), "QUEST_COMPLETE", 0);

            assertEquals(stonesBefore, count(player, spiritStone()));
            assertEquals(rewardBefore + 1, count(player, reward.m_41720_()));
            // Relations are keyed by the player's UUID as a string.
            CompoundTag relation = profile.m_128469_("Relations").m_128469_(player.m_20148_().toString());
            assertEquals(10, relation.m_128451_("Trust"));
            assertEquals(5, relation.m_128451_("Friendship"));
        } finally {
            // Ends the interaction and, through releaseClientMouse, closes the screen it may have
            // opened.
            NpcProfile.handleAction(player, npc.m_19879_(), "END", 0);
            npc.m_146870_();
            releaseClientMouse();
        }
    }

    @Test
    void aZhujiRealmRatIsScaledFromItsRegisteredAttributesAndDropsZhujiLoot() {
        IntegratedGame game = IntegratedGame.start();
        ServerPlayer player = game.player();
        ServerLevel level = game.overworld();
        CultivationBestiaryBeastEntity rat = ModEntities.GREEN_PATTERNED_SPIRIT_DEVOURING_RAT.get().m_20615_(level);
        rat.m_6034_(player.m_20185_() + 4, player.m_20186_(), player.m_20189_());
        // Finishing the spawn as a command spawn rolls the rat's realm.
        rat.m_6518_(level, null, MobSpawnType.COMMAND, null, null);
        level.m_7967_(rat);

        // A spawned rat rolls a realm among its variants 0..2; its base realm (1) keeps the
        // registered 85 health.
        assertTrue(List.of(0, 1, 2).contains(rat.beastRealm()));
        // Reads the base value of the max-health attribute, so realm scaling on top of it is
        // excluded.
        assertEquals(85.0D, rat.m_21051_(Attributes.f_22276_).m_22115_(), 1.0E-6);
        // Loaded as a zhuji-realm rat: health scales by 筑基中期 / 练气中期 max HP = 48 / 28.
        CompoundTag saved = new CompoundTag();
        saved.m_128405_("BeastRealm", 2);
        // Reading a saved tag with BeastRealm 2 rescales the rat: 85 * 48 / 28 is about 145.71 max
        // health.
        rat.m_7378_(saved);
        assertEquals(2, rat.beastRealm());
        assertEquals(85.0D * 48.0D / 28.0D, rat.m_21233_(), 1.0E-3);

        // The player strikes it each tick (the rat may dash away from a blow) until it dies.
        float playerHealth = player.m_21223_();
        for (int i = 0; i < 200 && rat.m_6084_(); i++) {
            // Clearing the hurt cooldown lets a new 50-point blow land every tick instead of being
            // ignored.
            rat.f_19802_ = 0;
            rat.m_6469_(player.m_269291_().m_269075_(player), 50.0F);
            game.tick();
        }
        // Puts back the player's health in case the rat struck back during the fight.
        player.m_21153_(playerHealth);
        assertFalse(rat.m_6084_());
        // Collects item drops within three blocks of where the rat died.
        List<ItemEntity> drops = level.m_6443_(ItemEntity.class, new AABB(rat.m_20183_()).m_82400_(3.0D), e -> true);
        int cores = 0;
        int meat = 0;
        for (ItemEntity drop : drops) {
            ItemStack stack = drop.m_32055_();
            if (stack.m_150930_(com.example.immortal_cultivation_mod.item.ModItems.ZHUJI_YAODAN.get())) cores += stack.m_41613_();
            else if (stack.m_150930_(com.example.immortal_cultivation_mod.item.ModItems.ZHUJI_BEAST_MEAT.get())) meat += stack.m_41613_();
            else throw new AssertionError("unexpected drop " + stack);
            drop.m_146870_();
        }
        // Exactly one core and one to three meat.
        assertEquals(1, cores);
        assertTrue(meat >= 1 && meat <= 3, "meat " + meat);
    }

    @Test
    void aBeastSpawnEggUsedOnTheGroundSpawnsItsBeastAtTheEggsRealm() {
        IntegratedGame game = IntegratedGame.start();
        ServerPlayer player = game.player();
        ServerLevel level = game.overworld();
        // The block three east and one below the player's feet becomes stone, with the block above
        // cleared for the spawn.
        BlockPos ground = player.m_20183_().m_7918_(3, -1, 0);
        level.m_46597_(ground, Blocks.f_50069_.m_49966_());
        level.m_46597_(ground.m_7494_(), Blocks.f_50016_.m_49966_());
        ItemStack egg = new ItemStack(ModItems.GREEN_PATTERNED_SPIRIT_DEVOURING_RAT_SPAWN_EGG.get(), 2);
        // Stores realm 2 on the two-egg stack.
        BeastSpawnEggItem.selectRealm(egg, 2);
        player.m_21008_(InteractionHand.MAIN_HAND, egg);
        AABB above = new AABB(ground.m_7494_()).m_82400_(1.0D);
        try {
            game.useItemOn(ground, Direction.UP, InteractionHand.MAIN_HAND);

            // Exactly one rat in the box over the ground, at realm 2, and one egg used from the
            // stack.
            List<CultivationBestiaryBeastEntity> rats = level.m_45976_(CultivationBestiaryBeastEntity.class, above);
            assertEquals(1, rats.size());
            assertEquals(2, rats.get(0).beastRealm());
            assertEquals(1, player.m_21205_().m_41613_());
        } finally {
            level.m_45976_(CultivationBestiaryBeastEntity.class, above).forEach(rat -> rat.m_146870_());
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }

    @Test
    void aHardBlowFromStraightAheadShedsTheScorpionsFrontPlate() {
        IntegratedGame game = IntegratedGame.start();
        ServerPlayer player = game.player();
        ServerLevel level = game.overworld();
        CultivationBestiaryBeastEntity scorpion = ModEntities.RED_BACKED_IRON_SCALE_SCORPION.get().m_20615_(level);
        // Two blocks north of the player, facing south towards it.
        scorpion.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_() - 2);
        // Yaw 0 faces south, towards the player; AI is off so the scorpion does not turn before
        // the hit.
        scorpion.m_146922_(0.0F);
        scorpion.m_21557_(true);
        level.m_7967_(scorpion);
        float playerHealth = player.m_21223_();
        try {
            // A 40-point blow from the player, coming from straight ahead.
            scorpion.m_6469_(player.m_269291_().m_269075_(player), 40.0F);
            // Section 0 is the front plate; sections 1 and 2 are the flanks and must remain.
            assertFalse(scorpion.hasArmorSection(0), "the front plate is still on");
            assertTrue(scorpion.hasArmorSection(1) && scorpion.hasArmorSection(2), "a flank plate was shed");
        } finally {
            scorpion.m_146870_();
            player.m_21153_(playerHealth);
        }
    }

    @Test
    void aTortoiseSavedInTheShellItDrewAtAnArrowBitesAgainOnceLoaded() {
        IntegratedGame game = IntegratedGame.start();
        ServerPlayer player = game.player();
        ServerLevel level = game.overworld();
        CultivationBestiaryBeastEntity tortoise = ModEntities.INK_ARMORED_STONE_DEVOURING_TORTOISE.get().m_20615_(level);
        // The tortoise stands six blocks east and targets the player.
        tortoise.m_6034_(player.m_20185_() + 6, player.m_20186_(), player.m_20189_());
        level.m_7967_(tortoise);
        tortoise.m_6710_(player);
        Arrow arrow = new Arrow(level, player);
        // The arrow starts 1.5 blocks east of the player, half a block above the tortoise's base,
        // flying east towards it.
        arrow.m_6034_(player.m_20185_() + 1.5, tortoise.m_20186_() + 0.5, player.m_20189_());
        arrow.m_20256_(new Vec3(1.0, 0, 0));
        level.m_7967_(arrow);
        // The entity to load into is created here so the finally block can always remove it.
        CultivationBestiaryBeastEntity loaded = ModEntities.INK_ARMORED_STONE_DEVOURING_TORTOISE.get().m_20615_(level);
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        try {
            // The shell stance's flag is 2.
            for (int i = 0; i < 10 && !tortoise.hasVisualFlag(2); i++) game.tick();
            assertTrue(tortoise.hasVisualFlag(2), "the tortoise did not draw into its shell");

            // Saves the tortoise while in its shell, then removes it and ticks before loading the
            // tag into a fresh entity.
            CompoundTag saved = tortoise.m_20240_(new CompoundTag());
            tortoise.m_146870_();
            game.tick();
            loaded.m_20258_(saved);
            level.m_7967_(loaded);
            // A zombie one block east with AI off, as a fixed target for the loaded tortoise's
            // attack.
            zombie.m_6034_(loaded.m_20185_() + 1, loaded.m_20186_(), loaded.m_20189_());
            zombie.m_21557_(true);
            level.m_7967_(zombie);
            // The attack call must succeed for the loaded tortoise.
            assertTrue(loaded.m_7327_(zombie), "the loaded tortoise stays in its shell");
        } finally {
            tortoise.m_146870_();
            loaded.m_146870_();
            arrow.m_146870_();
            zombie.m_146870_();
        }
    }

    @Test
    void aRatsBiteStackRunsOutAfterTheRatIsSavedAndLoaded() {
        IntegratedGame game = IntegratedGame.start();
        ServerPlayer player = game.player();
        ServerLevel level = game.overworld();
        CultivationBestiaryBeastEntity rat = ModEntities.GREEN_PATTERNED_SPIRIT_DEVOURING_RAT.get().m_20615_(level);
        // Placed 40 blocks east of the player, with the zombie right next to it with AI off as its
        // target.
        rat.m_6034_(player.m_20185_() + 40, player.m_20186_(), player.m_20189_());
        level.m_7967_(rat);
        Zombie zombie = EntityType.f_20501_.m_20615_(level);
        zombie.m_6034_(rat.m_20185_() + 1, rat.m_20186_(), rat.m_20189_());
        zombie.m_21557_(true);
        level.m_7967_(zombie);
        rat.m_6710_(zombie);
        CultivationBestiaryBeastEntity loaded = ModEntities.GREEN_PATTERNED_SPIRIT_DEVOURING_RAT.get().m_20615_(level);
        try {
            // Waits up to 20 ticks for the first bite, which sets the stack to 1.
            for (int i = 0; i < 20 && rat.resource() == 0; i++) game.tick();
            assertEquals(1, rat.resource(), "the rat did not bite");
            // Removes the zombie before saving, so no new bite can refresh the stack.
            zombie.m_146870_();

            CompoundTag saved = rat.m_20240_(new CompoundTag());
            rat.m_146870_();
            game.tick();
            loaded.m_20258_(saved);
            level.m_7967_(loaded);
            // The stack lasts 12 seconds after a bite.
            game.tick(20 * 12 + 1);
            assertEquals(0, loaded.resource(), "the loaded rat keeps its bite stack");
        } finally {
            rat.m_146870_();
            loaded.m_146870_();
            zombie.m_146870_();
        }
    }

    private static Item spiritStone() {
        return com.example.immortal_cultivation_mod.magicritual.item.ModItems.SPIRIT_STONE.get();
    }

    /**
     * Sums the stack sizes of every inventory slot holding the item; 0 if none do.
     */
    private static int count(ServerPlayer player, Item item) {
        int total = 0;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_150930_(item)) total += stack.m_41613_();
        }
        return total;
    }
}
