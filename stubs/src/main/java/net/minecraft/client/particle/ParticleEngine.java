// Stand-in for Minecraft 1.20.1's net.minecraft.client.particle.ParticleEngine (not the real class).
package net.minecraft.client.particle;

import com.google.common.collect.EvictingQueue;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/** Keeps particles by render type, adds new ones at the next tick and ticks them until they are removed. */
public class ParticleEngine {
    private static final int MAX_PARTICLES_PER_LAYER = 16384;
    private final Minecraft minecraft;
    private ClientLevel level;
    private final Map<ParticleRenderType, Queue<Particle>> particles = new IdentityHashMap<>();
    private final Queue<Particle> particlesToAdd = new ArrayDeque<>();
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final Map<ParticleType<?>, MutableSpriteSet> spriteSets = new HashMap<>();
    private final TextureAtlas textureAtlas = new TextureAtlas(TextureAtlas.f_118260_);

    public ParticleEngine(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void m_107342_(ClientLevel level) {
        this.level = level;
        m_107301_();
    }

    public <T extends ParticleOptions> void m_107381_(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
    }

    public <T extends ParticleOptions> void m_272137_(ParticleType<T> type, ParticleProvider.Sprite<T> sprite) {
        m_107378_(type, sprites -> (options, level, x, y, z, xSpeed, ySpeed, zSpeed) -> {
            TextureSheetParticle particle = sprite.m_272232_(options, level, x, y, z, xSpeed, ySpeed, zSpeed);
            if (particle != null) {
                particle.m_108339_(sprites);
            }
            return particle;
        });
    }

    public <T extends ParticleOptions> void m_107378_(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        MutableSpriteSet sprites = new MutableSpriteSet(textureAtlas, type);
        spriteSets.put(type, sprites);
        providers.put(type, registration.m_107419_(sprites));
    }

    /** Takes the sprite-set registrations collected by Forge's RegisterParticleProvidersEvent. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void registerAll(Map<ParticleType<?>, SpriteParticleRegistration<?>> registrations) {
        registrations.forEach((type, registration) -> m_107378_((ParticleType) type, (SpriteParticleRegistration) registration));
    }

    /**
     * Unlike Minecraft, which queues a particle that has a group only while that group's limit has
     * room, this stub queues every non-null particle.
     */
    public void m_107344_(Particle particle) {
        if (particle != null) {
            particlesToAdd.add(particle);
        }
    }

    public Particle m_107370_(ParticleOptions options, double x, double y, double z, double xSpeed, double ySpeed,
            double zSpeed) {
        Particle particle = m_107395_(options, x, y, z, xSpeed, ySpeed, zSpeed);
        if (particle != null) {
            m_107344_(particle);
        }
        return particle;
    }

    @SuppressWarnings("unchecked")
    private <T extends ParticleOptions> Particle m_107395_(T options, double x, double y, double z, double xSpeed,
            double ySpeed, double zSpeed) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.m_6012_());
        // Falls back to the game's level when none was set; Minecraft passes the engine's own
        // level as it is.
        ClientLevel target = level != null ? level : minecraft.f_91073_;
        return provider == null ? null : provider.m_6966_(options, target, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    public void m_107388_() {
        particles.forEach((type, queue) -> m_107384_(queue));
        if (!particlesToAdd.isEmpty()) {
            Particle particle;
            while ((particle = particlesToAdd.poll()) != null) {
                particles.computeIfAbsent(particle.m_7556_(), t -> EvictingQueue.create(MAX_PARTICLES_PER_LAYER))
                        .add(particle);
            }
        }
    }

    private void m_107384_(Queue<Particle> queue) {
        Iterator<Particle> iterator = queue.iterator();
        while (iterator.hasNext()) {
            Particle particle = iterator.next();
            m_107393_(particle);
            if (!particle.m_107276_()) {
                iterator.remove();
            }
        }
    }

    /**
     * Minecraft wraps this tick in a crash report; here an exception leaves as thrown.
     */
    private void m_107393_(Particle particle) {
        particle.m_5989_();
    }

    public void m_107301_() {
        particles.clear();
        particlesToAdd.clear();
    }

    public String m_107403_() {
        return String.valueOf(particles.values().stream().mapToInt(Queue::size).sum());
    }

    /** Every live particle, in render-type order (for tests and the launcher). */
    public List<Particle> allParticles() {
        List<Particle> all = new ArrayList<>();
        particles.values().forEach(all::addAll);
        return all;
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> m_107419_(SpriteSet sprites);
    }

    static class MutableSpriteSet implements SpriteSet {
        private final List<TextureAtlasSprite> sprites = new ArrayList<>();

        /**
         * Holds one sprite named from the type's identity hash, unlike Minecraft, which fills the
         * set from the type's particle description on resource reload.
         */
        MutableSpriteSet(TextureAtlas atlas, ParticleType<?> type) {
            sprites.add(atlas.m_118316_(new ResourceLocation("particle/" + Integer.toHexString(System.identityHashCode(type)))));
        }

        @Override
        public TextureAtlasSprite m_5819_(int age, int lifetime) {
            return sprites.get(age * (sprites.size() - 1) / Math.max(1, lifetime));
        }

        @Override
        public TextureAtlasSprite m_213979_(RandomSource random) {
            return sprites.get(random.m_188503_(sprites.size()));
        }
    }
}
