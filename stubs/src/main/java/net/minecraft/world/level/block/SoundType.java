// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.SoundType (not the real class).
package net.minecraft.world.level.block;

public class SoundType {
    /**
     * These constants carry only a volume and pitch of 1.0 and no sounds, unlike Minecraft's.
     */
    public static final SoundType f_56736_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56740_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56742_ = new SoundType(1.0F, 1.0F);

    public final float f_56731_;
    public final float f_56732_;

    public SoundType(float volume, float pitch) {
        this.f_56731_ = volume;
        this.f_56732_ = pitch;
    }

    public float m_56773_() {
        return this.f_56731_;
    }

    public float m_56774_() {
        return this.f_56732_;
    }
}
