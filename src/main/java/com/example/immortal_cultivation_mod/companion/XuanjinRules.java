/*
 * Gathers the companion's balance numbers and formulas and keeps no state: possession length, claw
 * range, roar cone shape and timing, per-seal stage stats, unlock thresholds, cooldowns, aura,
 * refusal, element resistance and damage absorption. Seal-indexed lookups clamp their input, so no
 * seal value can index outside `STAGES`.
 */
package com.example.immortal_cultivation_mod.companion;

import com.example.immortal_cultivation_mod.forgecompat.GameApi;

import net.minecraft.world.phys.Vec3;

public final class XuanjinRules {
    public static final int POSSESSION_TICKS = 6_000;
    public static final double CLAW_RANGE = 12;

    // Roar cone geometry and wave timing.
    public static final double ROAR_RANGE = 32, ROAR_SPREAD = 0.5;
    public static final int ROAR_TRAVEL_TICKS = 32, ROAR_RINGS = 10;
    public static final int ROAR_RING_DELAY = 2, ROAR_FADE_TICKS = 6;
    public static final int ROAR_EFFECT_TICKS = 56;

    /** Cone radius at the given distance along its axis. */
    public static double roarRadius(double forward) {
        // The radius grows linearly from 0.5 with the axial distance clamped to 0..32. At 10
        // blocks it is 0.5 + 5 = 5.5, and at 32 or more it is 16.5.
        return ROAR_SPREAD + GameApi.clamp(forward, 0, ROAR_RANGE) * ROAR_SPREAD;
    }

    /** Whether a sphere of the given radius touches the bounded roar cone. */
    public static boolean inRoarCone(Vec3 eye, Vec3 forward, Vec3 target, double targetRadius) {
        // Projects the eye-to-target offset onto the unit forward vector to get the distance along
        // the axis.
        Vec3 tip = target.m_82546_(eye); double axis = tip.m_82526_(forward.m_82541_());
        if (axis < 0 || axis > ROAR_RANGE) return false;
        double radius = roarRadius(axis) + targetRadius;
        // Squared offset length minus squared axial distance gives the squared distance from the
        // axis. The clamp at 0 absorbs rounding, and comparing squares avoids a square root.
        return Math.max(0, tip.m_82556_() - axis * axis) <= radius * radius;
    }

    public record Stage(int realmStage, float health, float attack, double armor, int energy, float scale){}
    /**
     * Indexed by seal 0–6; for example, seal 0 has 120 health and 100 energy.
     */
    public static final Stage[] STAGES = {
            new Stage(3,120,20,8,      100,  .23F), new Stage(4,250,40,15,     250,  .32F),
            new Stage(6,700,100,30,    500,  .42F), new Stage(8,2_500,300,60,  1_000,.53F),
            new Stage(9,4_000,500,90,  1_600,.65F), new Stage(12,22_000,1_800,180,4_000,.82F),
            new Stage(13,50_000,4_500,350,10_000,1F) };

    private XuanjinRules() {}

    public static Stage stage(int seal){return STAGES[GameApi.clamp(seal,0,6)];}

    /**
     * The trust needed to reach `nextSeal`; values below 1 use 40 and values above 6 use 100.
     */
    public static int unlockTrust(int nextSeal) {
        return switch (GameApi.clamp(nextSeal, 1, 6)) {
            case 1 -> 40; case 2 -> 55; case 3 -> 70; case 4 -> 80; case 5 -> 90; default -> 100;
        };
    }
    /**
     * Energy cost equals the current stage's capacity. For example, nextSeal 3 costs `STAGES[2]`'s
     * 500.
     */
    public static int unlockEnergy(int nextSeal){return stage(GameApi.clamp(nextSeal,1,6)-1).energy();}
    /**
     * One hundredth of stage energy, at least 1: seal 0 gives 1 and seal 6 gives 100.
     */
    public static int regeneration(int seal){return Math.max(1,stage(seal).energy()/100);}

    public static int cooldownTicks(String action){return switch(action){
        case "manifest" -> 300; case "possess", "vortex" -> 600; case "eyes", "claw" -> 100;
        case "reach" -> 20; case "voice", "devour" -> 150; case "tails" -> 60;
        case "dash" -> 30; case "feed" -> 1_200; default -> 0;
    };}

    /** Cooldown in seconds, written as a whole number when it divides evenly. */
    public static String cooldownSeconds(String action) {
        // "reach" (20) gives "1", "dash" (30) gives "1.5", and unknown actions (0) give "0".
        int t = cooldownTicks(action); return t % 20 == 0 ? Integer.toString(t/20) : Float.toString(t/20F);
    }

    /**
     * Realm 6 and above is immune. Realms 0, 1 and others not listed use 0.4, and familiarity adds
     * 0.15, so realm 3 familiar gives 0.4.
     */
    public static float auraDamage(int realm,boolean familiar){
        if(realm>=6)return 0;
        float b=switch(realm){case 2->.35F;case 3->.25F;case 4->.15F;case 5->.05F;default->.4F;};
        return b+(familiar?.15F:0);
    }
    public static float auraSpeed(int realm){return switch(realm){case 0,1->.3F;case 2->.25F;case 3->.2F;case 4->.1F;default->0F;};}
    /**
     * Applies only at freedom ≥ 70 with trust < 70. Freedom 100 with trust 30 gives 70/140 = 0.5,
     * capped at 0.65.
     */
    public static float refusal(int trust,int freedom){return freedom>=70&&trust<70?Math.min(.65F,(freedom-trust)/140F):0;}
    // Once full, energy stays counted as full until it drops below 7,500.
    public static boolean fullEnergy(boolean previous,int energy){return previous?energy>=7_500:energy>=10_000;}
    /**
     * A multiplier per element: unlisted names give 1, and poison and fall give 0.
     */
    public static float resistance(String s){return switch(s){case"fire"->.7F;case"water","ice"->1.1F;case"metal"->.9F;case"earth","wind"->.85F;case"lightning"->.3F;case"yang","light"->1.2F;case"yin","dark"->.6F;case"soul"->.5F;case"poison","fall"->0F;default->1F;};}
    /**
     * Half the prevented amount, capped at 2,000. For example, 5,000 prevented gives 2,000.
     */
    public static int lightningEnergy(float prevented){return Math.min(2_000,(int)(prevented*.5F));}
    /**
     * Realm 6 and above caps absorption at 0.5, so lightning drops from 1 to 0.5.
     */
    public static float absorbFraction(String kind,int realm){float b=switch(kind){case"lightning"->1F;case"projectile"->.8F;case"aoe"->.6F;default->0F;};return realm>=6?Math.min(.5F,b):b;}
}
