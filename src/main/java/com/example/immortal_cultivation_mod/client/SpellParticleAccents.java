/*
 * Spawns small decorative particles around spell trails and impacts on the client. Both trail and
 * burst feed emit, which drops the request when there is no level or player, when size is not
 * finite, or when the point is over 48 blocks from the player. It also drops it under the minimal
 * particle setting and one further client check. A budget shared by all calls and reset each level
 * tick caps the spawn count. The spell's element and id pick the particle type and tint.
 */
package com.example.immortal_cultivation_mod.client;

import com.example.immortal_cultivation_mod.particle.ModParticles;
import com.example.immortal_cultivation_mod.spell.ModSpells;

import java.lang.ref.WeakReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/** Small client-side particle accents for spell trails and impacts, capped per tick. */
final class SpellParticleAccents {
    /**
     * Held weakly so the budget state never keeps an unloaded level alive; switching to another
     * level resets the budget just as a new tick does.
     */
    private static WeakReference<ClientLevel> world = new WeakReference<>(null);
    private static long tick = Long.MIN_VALUE;
    private static int remaining;
    private SpellParticleAccents() {}

    static void trail(String id, Vec3 at, Vec3 velocity, long salt, double size) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Trails spawn only on every third tick; salt shifts the phase so that separate trails do
        // not all fire on the same tick.
        if (level != null && Math.floorMod(level.m_46467_() + salt, 3) == 0) {
            // Trail particles drift backward at 7% of the trail velocity, and size is clamped to
            // 0.1–1.8.
            emit(id, at, velocity.m_82490_(-0.07), 2, Math.min(1.8, Math.max(0.1, size)));
        }
    }

    static void burst(String id, Vec3 at, Vec3 direction, double size) {
        // Bursts request ten particles drifting along direction, and size is clamped to 0.2–2.5.
        emit(id, at, direction.m_82490_(0.035), 10, Math.min(2.5, Math.max(0.2, size)));
    }

    private static void emit(String id, Vec3 at, Vec3 drift, int count, double size) {
        Minecraft client = Minecraft.m_91087_();
        ClientLevel level = client.f_91073_;
        LocalPlayer player = client.f_91074_;
        if (level == null || player == null || client.m_91104_() || !Double.isFinite(size)
                || at.m_82557_(player.m_20182_()) > 48.0 * 48.0
                || client.f_91066_.m_231929_().m_231551_() == ParticleStatus.MINIMAL) {
            return;
        }
        // The particle budget resets once per level tick.
        if (world.get() != level || tick != level.m_46467_()) {
            world = new WeakReference<>(level);
            tick = level.m_46467_();
            // Decreased particle settings allow 10 particles per tick, otherwise 32, shared by
            // every trail and burst.
            remaining = client.f_91066_.m_231929_().m_231551_() == ParticleStatus.DECREASED ? 10 : 32;
        }
        // Projectile ids are mapped to spell ids so that ModSpells.get can find their element.
        // Unknown ids are looked up unchanged, and a missing definition leaves elements empty, so
        // only the id tests apply.
        String spell = switch (id) {
            case "beam" -> "beam";
            case "ball" -> "light_beam_attack";
            case "flying_sword" -> "liuguang_jianying";
            case "water1", "water2", "water3", "puddle" -> "sliding_water";
            case "ice1", "ice2" -> "bingzhui_yu";
            default -> id;
        };
        ModSpells.SpellDef definition = ModSpells.get(spell);
        String elements = definition == null ? "" : definition.element();
        boolean blood = elements.contains("血") || spell.startsWith("xue");
        boolean lightning = elements.contains("雷") || spell.contains("lei");
        SimpleParticleType accent;
        // The tests run in order and the first match wins, so a spell that passes both the void
        // test and the fire test gets the void accent.
        if (spell.contains("kong") || elements.contains("阴")) {
            accent = ModParticles.SPELL_VOID.get();
        } else if (elements.contains("火") || spell.equals("fireball")) {
            accent = ModParticles.AMBIENT_EMBER.get();
        } else if (elements.contains("冰") || elements.contains("水") || id.startsWith("ice") || id.startsWith("water") || id.equals("puddle")) {
            accent = ModParticles.AMBIENT_FROST.get();
        } else if (elements.contains("木")) {
            accent = ModParticles.AMBIENT_LEAF.get();
        } else if (elements.contains("土") || spell.equals("zhenshan_palm")) {
            accent = ModParticles.AMBIENT_ASH.get();
        } else if (lightning || spell.contains("jian") || spell.equals("lingbeng")) {
            accent = ModParticles.SPELL_SPARK.get();
        } else {
            accent = ModParticles.AMBIENT_SPIRIT.get();
        }
        // Budget is spent per attempt even when no particle is created; a burst of 10 with 4 left
        // spawns at most 4 and leaves later calls this tick with none.
        for (int i = 0; i < count && remaining > 0; i++) {
            RandomSource random = level.f_46441_;
            // Scatter lies in a cube of side size centred on at; 4% of it is added to the drift
            // together with a small upward push.
            Vec3 scatter = new Vec3(random.m_188500_() - 0.5, random.m_188500_() - 0.5, random.m_188500_() - 0.5).m_82490_(size);
            Vec3 spawn = at.m_82549_(scatter);
            Vec3 velocity = drift.m_82549_(scatter.m_82490_(0.04)).m_82520_(0.0, 0.008, 0.0);
            Particle particle = client.f_91061_.m_107370_(accent, spawn.f_82479_, spawn.f_82480_, spawn.f_82481_,
                    velocity.f_82479_, velocity.f_82480_, velocity.f_82481_);
            if (particle != null) {
                // Lifetime is 18 to 32, since the random bound of 15 yields 0 to 14.
                particle.m_107257_(18 + random.m_188503_(15));
                // The blood tint takes precedence over the lightning tint; every other accent
                // keeps its own colour.
                if (blood) particle.m_107253_(1.0F, 0.10F, 0.18F);
                else if (lightning) particle.m_107253_(0.8F, 0.5F, 1.0F);
            }
            remaining--;
        }
    }
}
