// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.MultiBufferSource (not the real class).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.HashMap;
import java.util.Map;

public interface MultiBufferSource {
    static BufferSource m_109898_(BufferBuilder builder) {
        return m_109900_(Map.of(), builder);
    }

    static BufferSource m_109900_(Map<RenderType, BufferBuilder> fixedBuffers, BufferBuilder builder) {
        return new BufferSource(builder, fixedBuffers);
    }

    VertexConsumer m_6299_(RenderType type);

    class BufferSource implements MultiBufferSource {
        protected final BufferBuilder f_109904_;
        protected final Map<RenderType, BufferBuilder> f_109905_;
        private final Map<RenderType, BufferBuilder> active = new HashMap<>();

        protected BufferSource(BufferBuilder builder, Map<RenderType, BufferBuilder> fixedBuffers) {
            this.f_109904_ = builder;
            this.f_109905_ = fixedBuffers;
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            BufferBuilder buffer = active.get(type);
            if (buffer == null) {
                // Each type without a fixed buffer gets a new builder and the shared builder goes
                // unused; the real source shares that builder and ends the previous type's batch
                // on a switch.
                buffer = f_109905_.getOrDefault(type, new BufferBuilder(256));
                buffer.m_166779_(type.m_173186_(), type.m_110508_());
                active.put(type, buffer);
            }
            return buffer;
        }

        public void m_173043_() {
            active.keySet().forEach(this::m_109912_);
        }

        public void m_109911_() {
            for (RenderType type : java.util.List.copyOf(active.keySet())) {
                m_109912_(type);
            }
        }

        public void m_109912_(RenderType type) {
            BufferBuilder buffer = active.remove(type);
            if (buffer != null && buffer.m_85732_()) {
                type.m_110185_();
                buffer.m_231175_().m_231201_();
                type.m_110188_();
            }
        }
    }
}
