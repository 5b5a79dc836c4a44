// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.item.ItemEntity (not the real class).
package net.minecraft.world.entity.item;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.f_41583_;
    private int age;
    private int pickupDelay;
    private float health = 5.0F;
    private UUID thrower;
    private UUID target;
    public int lifespan = 6000;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.f_46441_.m_188500_() * 0.2D - 0.1D, 0.2D, level.f_46441_.m_188500_() * 0.2D - 0.1D);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.f_20461_, level);
        m_6034_(x, y, z);
        m_20334_(dx, dy, dz);
        // Lifespan stays 6000 whatever the stack; Forge's constructor sets it from the stack's
        // entity lifespan.
        m_32045_(stack);
    }

    @Override
    protected void m_8097_() {
    }

    public ItemStack m_32055_() {
        return item;
    }

    public void m_32045_(ItemStack stack) {
        this.item = stack == null ? ItemStack.f_41583_ : stack;
    }

    public void m_32060_() {
        pickupDelay = 10;
    }

    public void m_32061_() {
        pickupDelay = 0;
    }

    public void m_32062_() {
        pickupDelay = 32767;
    }

    public void m_32010_(int delay) {
        pickupDelay = delay;
    }

    public boolean m_32063_() {
        return pickupDelay > 0;
    }

    public void m_149678_() {
        age = -32768;
    }

    public void m_32064_() {
        age = -6000;
    }

    public int m_32059_() {
        return age;
    }

    public void m_32052_(UUID thrower) {
        this.thrower = thrower;
    }

    public void m_266426_(UUID target) {
        this.target = target;
    }

    public ItemEntity m_32066_() {
        ItemEntity copy = new ItemEntity(EntityType.f_20461_, m_9236_());
        copy.m_20361_(this);
        copy.m_32045_(m_32055_().m_41777_());
        return copy;
    }

    @Override
    public void m_8119_() {
        if (m_32055_().m_41619_()) {
            m_146870_();
            return;
        }
        super.m_8119_();
        if (pickupDelay > 0 && pickupDelay != 32767) --pickupDelay;
        if (!m_20068_()) m_20256_(m_20184_().m_82520_(0.0D, -0.04D, 0.0D));
        // Does not merge with nearby stacks or float in water, as the real tick does.
        m_6478_(MoverType.SELF, m_20184_());
        // Ground friction is fixed; the real entity uses the slipperiness of the block below times
        // 0.98.
        float friction = m_20096_() ? 0.588F : 0.98F;
        m_20256_(m_20184_().m_82542_(friction, 0.98D, friction));
        if (m_20096_() && m_20184_().f_82480_ < 0.0D) m_20256_(m_20184_().m_82542_(1.0D, -0.5D, 1.0D));
        if (age != -32768) ++age;
        // Removes at once; Forge first posts ItemExpireEvent, which can extend the lifespan.
        if (!m_9236_().f_46443_ && age >= lifespan) m_146870_();
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source)) return false;
        // Nether stars are not spared from explosions here, unlike the real entity.
        if (!m_32055_().m_41619_() && m_32055_().m_41720_() != null && !m_32055_().m_41720_().m_41386_(source)) return false;
        if (m_9236_().f_46443_) return true;
        health -= amount;
        // Removes without calling the item's onDestroyed hook, which the real entity calls first.
        if (health <= 0.0F) m_146870_();
        return true;
    }

    @Override
    public void m_6123_(Player player) {
        if (m_9236_().f_46443_) return;
        ItemStack stack = m_32055_();
        int count = stack.m_41613_();
        if (pickupDelay == 0 && (target == null || target.equals(player.m_20148_()))) {
            var event = new net.minecraftforge.event.entity.player.EntityItemPickupEvent(player, this);
            if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event)) return;
            if (player.m_150109_().m_36054_(stack)) {
                player.m_7938_(this, count);
                if (stack.m_41619_()) {
                    m_146870_();
                    stack.m_41764_(count);
                }
            }
        }
    }

    @Override
    public Component m_7755_() {
        Component name = m_7770_();
        return name != null ? name : Component.m_237115_(m_32055_().m_41778_());
    }

    @Override
    public boolean m_6097_() {
        return false;
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128376_("Health", (short) health);
        tag.m_128376_("Age", (short) age);
        tag.m_128376_("PickupDelay", (short) pickupDelay);
        tag.m_128405_("Lifespan", lifespan);
        if (thrower != null) tag.m_128362_("Thrower", thrower);
        if (target != null) tag.m_128362_("Owner", target);
        if (!m_32055_().m_41619_()) tag.m_128365_("Item", m_32055_().m_41739_(new CompoundTag()));
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        health = tag.m_128448_("Health");
        age = tag.m_128448_("Age");
        if (tag.m_128441_("PickupDelay")) pickupDelay = tag.m_128448_("PickupDelay");
        if (tag.m_128441_("Lifespan")) lifespan = tag.m_128451_("Lifespan");
        if (tag.m_128403_("Thrower")) thrower = tag.m_128342_("Thrower");
        if (tag.m_128403_("Owner")) target = tag.m_128342_("Owner");
        m_32045_(ItemStack.m_41712_(tag.m_128469_("Item")));
        if (m_32055_().m_41619_()) m_146870_();
    }

    public Vec3 m_32067_() {
        return m_20182_();
    }
}
