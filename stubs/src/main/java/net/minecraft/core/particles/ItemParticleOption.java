// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.ItemParticleOption (not the real class).
package net.minecraft.core.particles;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

/** A particle showing an item stack. */
public class ItemParticleOption implements ParticleOptions {
    public static final ParticleOptions.Deserializer<ItemParticleOption> f_123700_ =
            (type, buf) -> new ItemParticleOption(type, buf.m_130267_());

    private final ParticleType<ItemParticleOption> type;
    private final ItemStack item;

    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack item) {
        this.type = type;
        this.item = item.m_41777_();
    }

    @Override
    public ParticleType<ItemParticleOption> m_6012_() {
        return type;
    }

    @Override
    public void m_7711_(FriendlyByteBuf buf) {
        buf.m_130055_(item);
    }

    @Override
    public String m_5942_() {
        // The stack's own string is joined on here, while the game writes the item in command
        // syntax.
        return type + " " + item;
    }
}
