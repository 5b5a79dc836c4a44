// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.player.Player (not the real class).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.stats.Stat;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    protected FoodData f_36097_ = new FoodData();
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final GameProfile gameProfile;
    public int f_36078_;
    public int f_36079_;
    public float f_36080_;
    protected int f_36085_;
    private int lastLevelUpTime;
    private ItemStack lastItemInMainHand = ItemStack.f_41583_;
    private int attackStrengthTicker;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.f_20532_, level);
        // With no profile id the random UUID stays; the real constructor derives an offline UUID
        // from the name.
        this.m_20084_(profile.getId() != null ? profile.getId() : m_20148_());
        this.gameProfile = profile;
        this.f_36095_ = new InventoryMenu(inventory, level == null || !level.f_46443_, this);
        this.f_36096_ = this.f_36095_;
        this.m_7678_((double) pos.m_123341_() + 0.5D, (double) (pos.m_123342_() + 1), (double) pos.m_123343_() + 0.5D, yRot, 0.0F);
    }

    public static AttributeSupplier.Builder m_36340_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22281_, 1.0D).m_22268_(Attributes.f_22279_, 0.1D)
                .m_22266_(Attributes.f_22283_).m_22266_(Attributes.f_22286_);
    }

    // ---- identity ----

    public GameProfile m_36316_() {
        return gameProfile;
    }

    @Override
    public Component m_7755_() {
        return Component.m_237113_(gameProfile.getName());
    }

    @Override
    public String m_6302_() {
        return gameProfile.getName();
    }

    // ---- inventory, food, abilities ----

    public Inventory m_150109_() {
        return inventory;
    }

    public Abilities m_150110_() {
        return abilities;
    }

    public FoodData m_36324_() {
        return f_36097_;
    }

    public ItemCooldowns m_36335_() {
        return cooldowns;
    }

    public boolean m_36391_(boolean ignoreHunger) {
        return abilities.f_35934_ || ignoreHunger || f_36097_.m_38721_();
    }

    /** getLuck */
    public float m_36336_() {
        return (float) m_21133_(Attributes.f_22286_);
    }

    public boolean m_36325_() {
        return m_21223_() > 0.0F && m_21223_() < m_21233_();
    }

    public void m_36399_(float exhaustion) {
        if (!abilities.f_35934_ && m_9236_() != null && !m_9236_().f_46443_) f_36097_.m_38703_(exhaustion);
    }

    public void m_6885_() {
    }

    /**
     * Abstract in the real Player; here it reads the instabuild flag.
     */
    public boolean m_7500_() {
        return abilities.f_35937_;
    }

    @Override
    public boolean m_5833_() {
        return false;
    }

    public boolean m_36326_() {
        return abilities.f_35938_;
    }

    /** interactOn: right-clicking an entity. Forge's EntityInteract first, then the entity's own use, then the held item's. */
    public net.minecraft.world.InteractionResult m_36157_(Entity target, InteractionHand hand) {
        if (m_5833_()) {
            return net.minecraft.world.InteractionResult.PASS;
        }
        net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteract event =
                new net.minecraftforge.event.entity.player.PlayerInteractEvent.EntityInteract(this, hand, target);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event)) {
            return event.getCancellationResult();
        }
        // On the entity's success a creative stack is not refilled; the real method restores its
        // count.
        net.minecraft.world.InteractionResult result = target.m_6096_(this, hand);
        if (result.m_19077_()) {
            return result;
        }
        ItemStack stack = m_21120_(hand);
        if (!stack.m_41619_() && target instanceof LivingEntity living) {
            ItemStack used = abilities.f_35937_ ? stack.m_41777_() : stack;
            net.minecraft.world.InteractionResult itemResult = used.m_41647_(this, living, hand);
            if (itemResult.m_19077_()) {
                if (used.m_41619_() && !abilities.f_35937_) {
                    m_21008_(hand, ItemStack.f_41583_);
                }
                return itemResult;
            }
        }
        return net.minecraft.world.InteractionResult.PASS;
    }

    public boolean m_36204_(BlockPos pos, Direction face, ItemStack stack) {
        if (abilities.f_35938_) return true;
        // Without build rights any non-empty stack passes; the real check reads the stack's
        // adventure-mode CanPlaceOn list.
        return !stack.m_41619_() && stack.m_41720_() != null;
    }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        if (slot == EquipmentSlot.MAINHAND) return inventory.m_36056_();
        if (slot == EquipmentSlot.OFFHAND) return inventory.f_35976_.get(0);
        return inventory.f_35975_.get(slot.m_20749_());
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        if (stack == null) stack = ItemStack.f_41583_;
        if (slot == EquipmentSlot.MAINHAND) {
            inventory.f_35974_.set(inventory.f_35977_, stack);
        } else if (slot == EquipmentSlot.OFFHAND) {
            inventory.f_35976_.set(0, stack);
        } else {
            inventory.f_35975_.set(slot.m_20749_(), stack);
        }
    }

    public boolean m_36356_(ItemStack stack) {
        return inventory.m_36054_(stack);
    }

    public ItemEntity m_36176_(ItemStack stack, boolean includeThrower) {
        // Posts no ItemTossEvent; in Forge this call goes through the toss event, which can cancel
        // the drop.
        return m_7197_(stack, false, includeThrower);
    }

    public ItemEntity m_7197_(ItemStack stack, boolean randomly, boolean includeThrower) {
        if (stack.m_41619_()) return null;
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3D, m_20189_(), stack);
        item.m_32010_(40);
        if (includeThrower) item.m_32052_(m_20148_());
        float pitch = m_146909_() * ((float) Math.PI / 180F);
        float yaw = m_146908_() * ((float) Math.PI / 180F);
        if (randomly) {
            float speed = f_19796_.m_188501_() * 0.5F;
            float angle = f_19796_.m_188501_() * ((float) Math.PI * 2F);
            item.m_20334_((double) (-Mth.m_14031_(angle) * speed), 0.2D, (double) (Mth.m_14089_(angle) * speed));
        } else {
            item.m_20334_((double) (-Mth.m_14031_(yaw) * Mth.m_14089_(pitch) * 0.3F), (double) (-Mth.m_14031_(pitch) * 0.3F + 0.1F),
                    (double) (Mth.m_14089_(yaw) * Mth.m_14089_(pitch) * 0.3F));
        }
        // Spawning here mirrors the real ServerPlayer override; the real Player method only
        // returns the entity.
        if (captureDrops() != null) {
            captureDrops().add(item);
        } else if (m_9236_() != null && !m_9236_().f_46443_) {
            m_9236_().m_7967_(item);
        }
        return item;
    }

    public boolean m_36319_(boolean fullStack) {
        ItemStack removed = inventory.m_7407_(inventory.f_35977_, fullStack ? inventory.m_36056_().m_41613_() : 1);
        return m_7197_(removed, false, true) != null;
    }

    // ---- menus and messages ----

    public OptionalInt m_5893_(MenuProvider provider) {
        return OptionalInt.empty();
    }

    public void m_6915_() {
        f_36096_ = f_36095_;
    }

    public void m_5661_(Component message, boolean actionBar) {
    }

    public void m_6278_(Stat<?> stat) {
        m_6278_(stat, 1);
    }

    public void m_6278_(Stat<?> stat, int amount) {
    }

    public void m_36220_(ResourceLocation stat) {
    }

    public void m_36222_(ResourceLocation stat, int amount) {
    }

    public void m_36246_(Stat<?> stat) {
        m_6278_(stat);
    }

    // ---- experience ----

    public void m_6756_(int points) {
        // Posts no PlayerXpEvent.XpChange; Forge posts it first and may cancel or change the gain.
        f_36085_ += points;
        f_36080_ += (float) points / (float) m_36323_();
        f_36079_ = Mth.m_14045_(f_36079_ + points, 0, Integer.MAX_VALUE);
        while (f_36080_ < 0.0F) {
            float f = f_36080_ * (float) m_36323_();
            if (f_36078_ > 0) {
                m_6749_(-1);
                f_36080_ = 1.0F + f / (float) m_36323_();
            } else {
                m_6749_(-1);
                f_36080_ = 0.0F;
            }
        }
        while (f_36080_ >= 1.0F) {
            f_36080_ = (f_36080_ - 1.0F) * (float) m_36323_();
            m_6749_(1);
            f_36080_ /= (float) m_36323_();
        }
    }

    public void m_6749_(int levels) {
        f_36078_ += levels;
        if (f_36078_ < 0) {
            f_36078_ = 0;
            f_36080_ = 0.0F;
            f_36079_ = 0;
        }
        // Only records the tick; the real method also plays the level-up sound, at most every 100
        // ticks.
        if (levels > 0 && f_36078_ % 5 == 0) lastLevelUpTime = f_19797_;
    }

    public int m_36323_() {
        if (f_36078_ >= 30) return 112 + (f_36078_ - 30) * 9;
        return f_36078_ >= 15 ? 37 + (f_36078_ - 15) * 5 : 7 + f_36078_ * 2;
    }

    public int m_36344_() {
        return f_36085_;
    }

    // ---- combat ----

    public float m_36403_(float partialTick) {
        return Mth.m_14036_(((float) attackStrengthTicker + partialTick) / m_36333_(), 0.0F, 1.0F);
    }

    public float m_36333_() {
        return (float) (1.0D / m_21133_(Attributes.f_22283_) * 20.0D);
    }

    public void m_36334_() {
        attackStrengthTicker = 0;
    }

    public void m_5700_(Entity target) {
    }

    public void m_5704_(Entity target) {
    }

    public boolean m_7099_(Player other) {
        // Always true; the real check refuses when both share a team that has friendly fire off.
        return true;
    }

    public void m_36384_(boolean sprinting) {
        if (m_6117_()) m_5810_();
    }

    /**
     * attack: Forge's AttackEntityEvent, then the attack damage attribute scaled by the attack strength,
     * a critical hit when falling, a sprint knockback, a sword's sweep on the mobs beside the target,
     * the held item's hurtEnemy. Enchantments add nothing here.
     */
    public void m_5706_(Entity target) {
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.AttackEntityEvent(this, target))) return;
        if (!target.m_6097_() || target.m_7313_(this)) return;
        float damage = (float) m_21133_(Attributes.f_22281_);
        float strength = m_36403_(0.5F);
        damage *= 0.2F + strength * strength * 0.8F;
        m_36334_();
        if (damage <= 0.0F) return;
        boolean strong = strength > 0.9F;
        int knockback = 0;
        boolean sprintHit = false;
        if (m_20142_() && strong) {
            knockback++;
            sprintHit = true;
        }
        // Leaves out the real climbing check and Forge's CriticalHitEvent, which can force or
        // cancel the 1.5 multiplier.
        boolean critical = strong && f_19789_ > 0.0F && !m_20096_() && !m_20069_() && !m_21023_(net.minecraft.world.effect.MobEffects.f_19610_)
                && !m_20159_() && target instanceof LivingEntity && !m_20142_();
        if (critical) damage *= 1.5F;
        ItemStack weapon = m_21205_();
        // The real sweep also needs the distance walked this tick below its speed and the
        // sword-sweep tool action, not the item class.
        boolean sweep = strong && !critical && !sprintHit && m_20096_() && weapon.m_41720_() instanceof net.minecraft.world.item.SwordItem;
        float yaw = m_146908_() * ((float) Math.PI / 180F);
        if (!target.m_6469_(m_269291_().m_269075_(this), damage)) return;
        if (knockback > 0) {
            if (target instanceof LivingEntity living) {
                living.m_147240_((double) ((float) knockback * 0.5F), (double) Mth.m_14031_(yaw), (double) (-Mth.m_14089_(yaw)));
            } else {
                target.m_5997_((double) (-Mth.m_14031_(yaw) * (float) knockback * 0.5F), 0.1D, (double) (Mth.m_14089_(yaw) * (float) knockback * 0.5F));
            }
            m_20256_(m_20184_().m_82542_(0.6D, 1.0D, 0.6D));
            m_6858_(false);
        }
        if (sweep) {
            double reach = getEntityReach();
            for (LivingEntity near : m_9236_().m_45976_(LivingEntity.class, target.m_20191_().m_82377_(1.0D, 0.25D, 1.0D))) {
                if (near != this && near != target && !m_7307_(near) && m_20280_(near) < reach * reach) {
                    near.m_147240_(0.4D, (double) Mth.m_14031_(yaw), (double) (-Mth.m_14089_(yaw)));
                    near.m_6469_(m_269291_().m_269075_(this), 1.0F);
                }
            }
        }
        m_21335_(target);
        Entity hurt = target instanceof net.minecraftforge.entity.PartEntity<?> part ? part.getParent() : target;
        if (!m_9236_().f_46443_ && !weapon.m_41619_() && hurt instanceof LivingEntity living) {
            weapon.m_41640_(living, this);
            if (weapon.m_41619_()) m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
        m_36399_(0.1F);
    }

    @Override
    public HumanoidArm m_5737_() {
        // Always right; the real player reads its main arm from synched entity data.
        return HumanoidArm.RIGHT;
    }

    @Override
    protected void m_6475_(DamageSource source, float amount) {
        super.m_6475_(source, amount);
        if (!m_6673_(source)) m_36399_(source.m_19377_());
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        if (super.m_6673_(source)) return true;
        // Ignores the drowning, fall, fire and freeze game rules the real check consults.
        return abilities.f_35934_ && !source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_);
    }

    @Override
    public boolean m_6779_(LivingEntity target) {
        return true;
    }

    // Forge: reach distances from Forge's reach attributes.
    public double getBlockReach() {
        double base = reachAttribute(net.minecraftforge.common.ForgeMod.BLOCK_REACH, 4.5D);
        return m_7500_() ? base + 0.5D : base;
    }

    public double getEntityReach() {
        double base = reachAttribute(net.minecraftforge.common.ForgeMod.ENTITY_REACH, 3.0D);
        return m_7500_() ? base + 2.0D : base;
    }

    private double reachAttribute(net.minecraftforge.registries.RegistryObject<net.minecraft.world.entity.ai.attributes.Attribute> attribute, double fallback) {
        if (!attribute.isPresent()) return fallback;
        var instance = m_21051_(attribute.get());
        return instance != null ? instance.m_22135_() : fallback;
    }

    public boolean m_36341_() {
        return m_6144_();
    }

    public boolean m_150108_() {
        return abilities.f_35935_;
    }

    // ---- ticking ----

    /** A rider holding the shift key gets off its vehicle on the server, as vanilla's rider tick does. */
    @Override
    public void m_6083_() {
        if (m_9236_() != null && !m_9236_().f_46443_ && m_6144_() && m_20159_()) {
            m_8127_();
            m_20260_(false);
            return;
        }
        super.m_6083_();
    }

    @Override
    public void m_8119_() {
        // Forge posts PlayerTickEvent START and END around the player's tick (added by the server stand-in).
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.PlayerTickEvent(net.minecraftforge.event.TickEvent.Phase.START, this));
        f_19794_ = m_5833_();
        super.m_8119_();
        ++attackStrengthTicker;
        ItemStack main = m_21205_();
        if (!ItemStack.m_41728_(lastItemInMainHand, main)) {
            if (!ItemStack.m_41656_(lastItemInMainHand, main)) m_36334_();
            lastItemInMainHand = main.m_41777_();
        }
        cooldowns.m_41518_();
        if (m_9236_() != null && !m_9236_().f_46443_) {
            f_36097_.m_38710_(this);
            if (f_36096_ != null && f_36096_ != f_36095_ && !f_36096_.m_6875_(this)) {
                m_6915_();
                f_36096_ = f_36095_;
            }
        }
        inventory.m_36068_();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.PlayerTickEvent(net.minecraftforge.event.TickEvent.Phase.END, this));
    }

    @Override
    public void m_7023_(net.minecraft.world.phys.Vec3 travel) {
        // Input is ignored and all axes scale by 0.6; the real method moves by the input and sets
        // vertical speed to 0.6 of its pre-move value.
        if (abilities.f_35935_) {
            m_6478_(net.minecraft.world.entity.MoverType.SELF, m_20184_());
            m_20256_(m_20184_().m_82490_(0.6D));
            return;
        }
        super.m_7023_(travel);
    }

    @Override
    public void m_8107_() {
        m_7910_((float) m_21133_(Attributes.f_22279_));
        super.m_8107_();
        if (m_6084_() && !m_5833_() && m_9236_() != null) {
            // Touches every entity; the real method touches one random experience orb per tick and
            // widens the box around a vehicle.
            for (Entity entity : m_9236_().m_6249_(this, m_20191_().m_82377_(1.0D, 0.5D, 1.0D), e -> !e.m_213877_())) {
                entity.m_6123_(this);
            }
        }
    }

    /** dropEquipment: the inventory drops with the death loot unless keepInventory is on. */
    @Override
    protected void m_5907_() {
        super.m_5907_();
        // Skips the real step that first destroys items cursed with vanishing.
        if (!m_9236_().m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46133_)) {
            inventory.m_36071_();
        }
    }

    /** hurtArmor: the worn armour pieces take the blow. */
    @Override
    protected void m_6472_(DamageSource source, float amount) {
        inventory.m_150072_(source, amount, Inventory.f_150068_);
    }

    @Override
    protected float m_6380_(Pose pose, EntityDimensions dims) {
        return switch (pose) {
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> 0.4F;
            case CROUCHING -> 1.27F;
            default -> 1.62F;
        };
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return switch (pose) {
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> EntityDimensions.m_20395_(0.6F, 0.6F);
            case CROUCHING -> EntityDimensions.m_20395_(0.6F, 1.5F);
            case SLEEPING, DYING -> EntityDimensions.m_20398_(0.2F, 0.2F);
            default -> EntityDimensions.m_20395_(0.6F, 1.8F);
        };
    }

    // ---- saving ----

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Leaves out the real save's ender chest, sleep timer, XP seed, shoulder entities and
        // death location.
        tag.m_128365_("Inventory", inventory.m_36026_(new net.minecraft.nbt.ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        tag.m_128350_("XpP", f_36080_);
        tag.m_128405_("XpLevel", f_36078_);
        tag.m_128405_("XpTotal", f_36079_);
        tag.m_128405_("Score", f_36085_);
        f_36097_.m_38719_(tag);
        abilities.m_35945_(tag);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        inventory.m_36035_(tag.m_128437_("Inventory", 10));
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        f_36080_ = tag.m_128457_("XpP");
        f_36078_ = tag.m_128451_("XpLevel");
        f_36079_ = tag.m_128451_("XpTotal");
        f_36085_ = tag.m_128451_("Score");
        f_36097_.m_38715_(tag);
        // The real load also sets base movement speed from the walking speed and reads the ender
        // chest.
        abilities.m_35950_(tag);
    }

    @Override
    public boolean m_6094_() {
        return !abilities.f_35935_;
    }
}
