// Stand-in for Minecraft 1.20.1's net.minecraft.client.Options (not the real class).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Options {
    public final KeyMapping f_92085_ = new KeyMapping("key.forward", 87, "key.categories.movement");
    public final KeyMapping f_92086_ = new KeyMapping("key.left", 65, "key.categories.movement");
    public final KeyMapping f_92087_ = new KeyMapping("key.back", 83, "key.categories.movement");
    public final KeyMapping f_92088_ = new KeyMapping("key.right", 68, "key.categories.movement");
    public final KeyMapping f_92089_ = new KeyMapping("key.jump", 32, "key.categories.movement");
    /**
     * Toggle mode is fixed off here, so sneak and sprint always act as hold keys, unlike
     * Minecraft, where they follow the Toggle Sneak and Toggle Sprint options.
     */
    public final KeyMapping f_92090_ = new ToggleKeyMapping("key.sneak", 340, "key.categories.movement", () -> false);
    public final KeyMapping f_92091_ = new ToggleKeyMapping("key.sprint", 341, "key.categories.movement", () -> false);
    public final KeyMapping f_92092_ = new KeyMapping("key.inventory", 69, "key.categories.inventory");
    public final KeyMapping f_92095_ = new KeyMapping("key.use", InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    public final KeyMapping f_92096_ = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, "key.categories.gameplay");
    public final KeyMapping f_92097_ = new KeyMapping("key.pickItem", InputConstants.Type.MOUSE, 2, "key.categories.gameplay");
    public final KeyMapping f_92098_ = new KeyMapping("key.chat", 84, "key.categories.multiplayer");
    public final KeyMapping f_92094_ = new KeyMapping("key.drop", 81, "key.categories.inventory");
    public final KeyMapping[] f_92056_ = new KeyMapping[9];
    public KeyMapping[] f_92059_;
    public boolean f_92062_;
    public final File gameDirectory;
    private final OptionInstance<Double> screenEffectScale = new OptionInstance<>("options.screenEffectScale", 1.0D);
    private final OptionInstance<Double> fovEffectScale = new OptionInstance<>("options.fovEffectScale", 1.0D);
    private final OptionInstance<Double> darknessEffectScale = new OptionInstance<>("options.darknessEffectScale", 1.0D);
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>("options.particles", ParticleStatus.ALL);
    private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov", 70);
    /**
     * A Double defaulting to 2 here, unlike Minecraft's Integer option, which defaults to 0 for
     * automatic scale.
     */
    private final OptionInstance<Double> guiScale = new OptionInstance<>("options.guiScale", 2.0D);
    private final OptionInstance<Boolean> fabulousGraphics = new OptionInstance<>("options.graphics.fabulous", false);
    private final OptionInstance<Boolean> bobView = new OptionInstance<>("options.viewBobbing", true);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    /**
     * Reads no options file, unlike Minecraft, which loads options.txt from the game directory in
     * its constructor; the list holds far fewer key mappings than Minecraft's.
     */
    public Options(Minecraft minecraft, File gameDirectory) {
        this.gameDirectory = gameDirectory;
        for (int slot = 0; slot < 9; slot++) {
            f_92056_[slot] = new KeyMapping("key.hotbar." + (slot + 1), 49 + slot, "key.categories.inventory");
        }
        this.f_92059_ = new KeyMapping[] {f_92096_, f_92095_, f_92085_, f_92086_, f_92087_, f_92088_, f_92089_,
                f_92090_, f_92091_, f_92094_, f_92092_, f_92098_, f_92097_};
        addKeyMappings(f_92056_);
    }

    /** Adds key mappings to the list, as Forge's key-mapping registration does. */
    public void addKeyMappings(KeyMapping... mappings) {
        List<KeyMapping> all = new ArrayList<>(Arrays.asList(f_92059_));
        all.addAll(Arrays.asList(mappings));
        f_92059_ = all.toArray(new KeyMapping[0]);
    }

    public CameraType m_92176_() {
        return cameraType;
    }

    public void m_92157_(CameraType type) {
        this.cameraType = type;
    }

    public OptionInstance<Double> m_231924_() {
        return screenEffectScale;
    }

    public OptionInstance<Double> m_231925_() {
        return fovEffectScale;
    }

    public OptionInstance<Double> m_269326_() {
        return darknessEffectScale;
    }

    public OptionInstance<ParticleStatus> m_231929_() {
        return particles;
    }

    public OptionInstance<Integer> m_231837_() {
        return fov;
    }

    public OptionInstance<Boolean> fabulousGraphics() {
        return fabulousGraphics;
    }

    public OptionInstance<Boolean> m_231830_() {
        return bobView;
    }
}
