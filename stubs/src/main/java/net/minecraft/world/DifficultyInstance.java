// Stand-in for Minecraft 1.20.1's net.minecraft.world.DifficultyInstance (not the real class).
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;
    private final float effectiveDifficulty;

    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
        this.effectiveDifficulty = calculate(base, levelTime, chunkInhabitedTime, moonBrightness);
    }

    /** getDifficulty */
    public Difficulty m_19048_() {
        return base;
    }

    /** getEffectiveDifficulty */
    public float m_19056_() {
        return effectiveDifficulty;
    }

    /** isHarderThan */
    public boolean m_19049_(float value) {
        return effectiveDifficulty > value;
    }

    /** getSpecialMultiplier */
    public float m_19057_() {
        if (effectiveDifficulty < 2.0F) {
            return 0.0F;
        }
        return effectiveDifficulty > 4.0F ? 1.0F : (effectiveDifficulty - 2.0F) / 2.0F;
    }

    private static float calculate(Difficulty difficulty, long levelTime, long inhabited, float moon) {
        if (difficulty == Difficulty.PEACEFUL) {
            return 0.0F;
        }
        boolean hard = difficulty == Difficulty.HARD;
        float scale = 0.75F;
        float timeFactor = Math.max(0.0F, Math.min(1.0F, ((float) levelTime - 72000.0F) / 1440000.0F)) * 0.25F;
        scale += timeFactor;
        float local = 0.0F;
        local += Math.max(0.0F, Math.min(1.0F, (float) inhabited / 3600000.0F)) * (hard ? 1.0F : 0.75F);
        local += Math.max(0.0F, Math.min(timeFactor, moon * 0.25F));
        if (difficulty == Difficulty.EASY) {
            local *= 0.5F;
        }
        scale += local;
        return difficulty.m_19028_() * scale;
    }
}
