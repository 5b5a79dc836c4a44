// The stand-in host's Java agent: boots the real Mixin and MixinExtras and applies the mod's mixin
// configs to classes as they load, as Forge's ModLauncher does in the game. Not Forge or ModLauncher.
package standin.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Runs as a Java agent: premain boots Mixin, takes the transformer factory that
 * StandinMixinService.offer stored, boots MixinExtras, adds every mixin config named in a
 * mods.toml on the system class path, and forces the DEFAULT phase by reflection. After that, each
 * class as it first loads through a non-null loader passes through the transformer, except the
 * library and test packages that skipped lists.
 */
public final class MixinAgent {
    private static final List<String> CONFIGS = new ArrayList<>();
    private static final List<Throwable> FAILURES = Collections.synchronizedList(new ArrayList<>());
    private static volatile boolean active;

    private MixinAgent() {
    }

    /** True when the agent runs: the mod's mixins are applied as their targets load. */
    public static boolean isActive() {
        return active;
    }

    public static List<String> configs() {
        return List.copyOf(CONFIGS);
    }

    /** Every error a mixin raised while being applied. */
    public static List<Throwable> failures() {
        return List.copyOf(FAILURES);
    }

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        MixinBootstrap.init();
        IMixinTransformer transformer = StandinMixinService.transformerFactory.createTransformer();
        MixinExtrasBootstrap.init();
        for (String config : findConfigs()) {
            Mixins.addConfiguration(config);
            CONFIGS.add(config);
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (className == null || redefined != null || loader == null || skipped(className)) {
                    return null;
                }
                String name = className.replace('/', '.');
                try {
                    byte[] out = transformer.transformClassBytes(name, name, bytes);
                    return out == bytes ? null : out;
                } catch (Throwable t) {
                    // A failing transform is stored in FAILURES and the class loads unchanged; the
                    // error does not reach the class loader.
                    FAILURES.add(t);
                    return null;
                }
            }
        });
        active = true;
    }

    private static boolean skipped(String className) {
        return className.startsWith("java/") || className.startsWith("jdk/") || className.startsWith("sun/")
                || className.startsWith("org/spongepowered/") || className.startsWith("org/objectweb/")
                || className.startsWith("com/llamalad7/") || className.startsWith("standin/mixin/")
                || className.startsWith("org/junit/") || className.startsWith("org/apache/maven/");
    }

    /** The mixin configs that each mod's META-INF/mods.toml names in its [[mixins]] entries. */
    private static List<String> findConfigs() throws IOException {
        List<String> out = new ArrayList<>();
        Pattern entry = Pattern.compile("(?m)^\\s*config\\s*=\\s*\"([^\"]+)\"");
        for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("META-INF/mods.toml"))) {
            try (InputStream in = url.openStream()) {
                Matcher m = entry.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                while (m.find()) {
                    out.add(m.group(1));
                }
            }
        }
        return out;
    }
}
