// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.loot.LootParams (not the real class).
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

public class LootParams {
    private final ServerLevel level;
    private final Map<LootContextParam<?>, Object> params;
    private final float luck;

    public LootParams(ServerLevel level, Map<LootContextParam<?>, Object> params, float luck) {
        this.level = level;
        this.params = params;
        this.luck = luck;
    }

    public ServerLevel m_287182_() {
        return this.level;
    }

    @SuppressWarnings("unchecked")
    public <T> T m_287159_(LootContextParam<T> param) {
        return (T) this.params.get(param);
    }

    public float m_287214_() {
        return this.luck;
    }

    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();
        private float luck;

        public Builder(ServerLevel level) {
            this.level = level;
        }

        public ServerLevel m_287258_() {
            return this.level;
        }

        public <T> LootParams.Builder m_287286_(LootContextParam<T> param, T value) {
            this.params.put(param, value);
            return this;
        }

        public <T> LootParams.Builder m_287289_(LootContextParam<T> param, T value) {
            if (value == null) {
                this.params.remove(param);
            } else {
                this.params.put(param, value);
            }
            return this;
        }

        @SuppressWarnings("unchecked")
        public <T> T m_287159_(LootContextParam<T> param) {
            return (T) this.params.get(param);
        }

        public LootParams.Builder m_287239_(float luck) {
            this.luck = luck;
            return this;
        }

        /**
         * Takes no parameter set and checks nothing; Minecraft's build needs a set and throws on a
         * missing required parameter.
         */
        public LootParams build() {
            return new LootParams(this.level, this.params, this.luck);
        }
    }
}
