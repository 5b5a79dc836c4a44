/*
 * Runs cloth motion for two garment variants, a cloak and a veil, chosen by the armor path given
 * to the constructor; any other path renders unchanged. Call prepare before each pass:
 * setCustomAnimations reads the stored wearer and partial tick to advance a per-wearer simulation,
 * and deform uses the stored posed model and the results. Per-wearer state lives in WeakHashMaps
 * keyed by entity, but the latest sway, hem, turn, time and cape motion are held in shared fields,
 * so interleaved passes for different wearers would read each other's values.
 */
package com.example.immortal_cultivation_mod.client.model;

import com.example.immortal_cultivation_mod.client.RealmPressureClient;
import com.example.immortal_cultivation_mod.item.CultivationGarmentItem;

import java.util.WeakHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.DefaultedItemGeoModel;

public final class CultivationGarmentGeoModel extends DefaultedItemGeoModel<CultivationGarmentItem> {
    /**
     * Holds the veil's damped spring state: angle drives forward sway, hem follows angle, and turn
     * follows body rotation, while time is the last simulated moment used to size each step.
     */
    private static final class Spring {
        double time;
        double angle;
        double velocity;
        double hem;
        double hemVelocity;
        double turn;
        double turnVelocity;

        Spring(double time) {
            this.time = time;
        }
    }

    private final boolean cloak;
    private final boolean veil;
    private final WeakHashMap<LivingEntity, Spring> springs = new WeakHashMap<>();
    private LivingEntity wearer;
    private float partial;
    private HumanoidModel<?> posedModel;
    private float clothSway;
    private float clothHem;
    private float clothTurn;
    private float clothTime;
    private final WeakHashMap<LivingEntity, FlowingCape.Motion> capes =
            new WeakHashMap<>();
    private FlowingCape.Motion capeMotion;

    public CultivationGarmentGeoModel(String path) {
        super(new ResourceLocation("immortal_cultivation_mod",
                "armor/" + path));
        this.cloak = path.equals("doupeng");
        this.veil = path.equals("veiled_douli");
    }

    /**
     * Stores the wearer, partial tick and posed armor model used by the next
     * animation and deformation pass.
     */
    public void prepare(LivingEntity entity, float partialTick,
            HumanoidModel<?> armorModel) {
        this.wearer = entity;
        this.partial = partialTick;
        this.posedModel = armorModel;
    }

    @Override
    public void setCustomAnimations(CultivationGarmentItem animatable,
            long instanceId,
            AnimationState<CultivationGarmentItem> animationState) {
        super.setCustomAnimations(animatable, instanceId, animationState);
        if ((!cloak && !veil) || wearer == null) {
            return;
        }

        // Time is wearer.f_19797_ plus the partial tick, and it feeds both simulations and the
        // cape's sampling time.
        double now = wearer.f_19797_ + partial;
        clothTime = (float) now;
        double horizontalSpeed = Math.hypot(
            wearer.m_20185_() - wearer.f_19854_,
            wearer.m_20189_() - wearer.f_19856_);
        // Motion is the larger of the hypot of the two position differences and m_165924_ of
        // m_20184_, capped at 0.8, and realm pressure then adds 0.18 per unit of strength under
        // the same cap.
        double motion = Math.min(0.8, Math.max(
            horizontalSpeed,
            wearer.m_20184_().m_165924_()));
        double realmPressure =
            com.example.immortal_cultivation_mod.client
                .RealmPressureClient.strengthAt(wearer.m_20182_());
        motion = Math.min(0.8, motion + realmPressure * 0.18);

        if (cloak) {
            // The cloak returns after advancing its cape motion, so the spring and the clothSway,
            // clothHem and clothTurn fields are updated only for the veil.
            capeMotion = capes.computeIfAbsent(
                wearer,
                ignored -> new FlowingCape.Motion(now));
            capeMotion.advance(
                now,
                (float) motion,
                Mth.m_14177_(wearer.f_20883_ - wearer.f_20884_));
            return;
        }

        Spring spring = springs.computeIfAbsent(
                wearer, ignored -> new Spring(now));
        // Elapsed time is divided by 20 and held between 0 and 0.1, so a long gap or a backwards
        // jump cannot produce a huge or negative step.
        double dt = Math.max(0.0, Math.min((now - spring.time) / 20.0, 0.1));
        spring.time = now;

        // For example, motion 0.2 gives a base of 0.22 plus a sine ripple of at most 0.024, and
        // with no motion both parts are zero.
        double target = Math.min(0.32, motion * 1.1)
                + Math.sin(now * 0.42) * Math.min(0.025, motion * 0.12);
        if (wearer.m_6047_()) {
            target += 0.05;
        }
        double turnTarget = Mth.m_14008_(
                Mth.m_14177_(wearer.f_20883_ - wearer.f_20884_)
                        * 0.009,
                -0.13,
                0.13);
        double verticalSpeed = wearer.m_20186_() - wearer.f_19855_;
        double verticalTarget =
                Mth.m_14008_(verticalSpeed * 0.16, -0.04, 0.07);
        // The step is split into slices of about 0.01, with at least one, which is about ten at
        // the 0.1 cap, keeping each integration step small against the stiff springs.
        int slices = Math.max(1, (int) Math.ceil(dt / 0.01));
        double sliceDt = dt / slices;
        for (int index = 0; index < slices; index++) {
            // Each spring updates velocity before position, so the position step uses the new
            // velocity; the stiffness and damping pairs are 48 and 10, 32 and 8, and 40 and 9.
            double acceleration =
                    (target + verticalTarget - spring.angle) * 48.0
                            - spring.velocity * 10.0;
            spring.velocity += acceleration * sliceDt;
            spring.angle = Mth.m_14008_(
                    spring.angle + spring.velocity * sliceDt, -0.05, 0.4);
            double hemTarget = spring.angle * 0.65;
            double hemAcceleration =
                    (hemTarget - spring.hem) * 32.0 - spring.hemVelocity * 8.0;
            spring.hemVelocity += hemAcceleration * sliceDt;
            spring.hem = Mth.m_14008_(
                    spring.hem + spring.hemVelocity * sliceDt, -0.08, 0.28);
            double turnAcceleration =
                    (turnTarget - spring.turn) * 40.0 - spring.turnVelocity * 9.0;
            spring.turnVelocity += turnAcceleration * sliceDt;
            spring.turn = Mth.m_14008_(
                    spring.turn + spring.turnVelocity * sliceDt, -0.15, 0.15);
        }
        clothSway = (float) spring.angle;
        clothHem = (float) spring.hem;
        clothTurn = (float) spring.turn;
    }

    public Vector3f deform(Vector3f vertex) {
        if ((!cloak && !veil) || posedModel == null) {
            return vertex;
        }
        float x = vertex.x * 16.0F;
        float y = vertex.y * 16.0F;
        float z = vertex.z * 16.0F;
        if (veil) {
            // Only vertices below y 32, in sixteenths, move, and they move quadratically: y 12
            // gives a lift of 20, so a sway of 0.2 shifts Z by 2.2, or 0.1375 after dividing by
            // 16.
            float hemInfluence = Math.max(0.0F, 32.0F - y);
            float veilLift = hemInfluence * hemInfluence / 20.0F;
            vertex.z += (veilLift * clothSway * 0.55F) / 16.0F;
            vertex.x += (veilLift * clothTurn * 0.65F) / 16.0F;
            return vertex;
        }
        if (capeMotion == null) {
            return vertex;
        }
        // sample receives only the scaled x and y, and its point, divided by 16, overwrites all
        // three coordinates of the vertex, which is changed in place and returned.
        FlowingCape.Point shaped = FlowingCape.sample(
            x,
            y,
            capeMotion.amount(),
            capeMotion.turn(),
            clothTime);
        vertex.set(shaped.x() / 16.0F, shaped.y() / 16.0F, shaped.z() / 16.0F);
        return vertex;
    }

    public boolean hasClothPhysics() {
        return cloak || veil;
    }
}
