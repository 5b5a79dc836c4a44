package com.example.immortal_cultivation_mod;

import net.minecraft.world.level.GameRules;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import standin.IntegratedGame;

/**
 * Before each test the shared game spawns no mobs on its own (SpawningJobsTest turns it on for its own tests):
 * a hostile cultivator spawned at random would otherwise shoot the player between tests.
 */
public class NoNaturalSpawning implements BeforeEachCallback {
    /**
     * Runs before every test that registers this extension.
     */
    @Override
    public void beforeEach(ExtensionContext context) {
        IntegratedGame game = IntegratedGame.current();
        // Before the first game starts there is no current game and nothing is changed.
        if (game != null) game.overworld().m_46469_().setBoolean(GameRules.f_46134_, false);
    }
}
