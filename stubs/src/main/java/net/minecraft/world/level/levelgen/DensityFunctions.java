// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.DensityFunctions (not the real class).
package net.minecraft.world.level.levelgen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.function.Function;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/** The density function types the stand-in reads from data: a number (constant), add, y_clamped_gradient and noise. */
public final class DensityFunctions {
    private DensityFunctions() {
    }

    /** A density function written in place; noises name worldgen/noise entries, looked up with noises. */
    public static DensityFunction read(JsonElement json, Function<ResourceLocation, NormalNoise.NoiseParameters> noises) {
        if (json.isJsonPrimitive()) {
            double value = json.getAsDouble();
            return (x, y, z, random) -> value;
        }
        JsonObject object = json.getAsJsonObject();
        String type = new ResourceLocation(object.get("type").getAsString()).m_135815_();
        switch (type) {
            case "constant":
                // The argument is read as any density function here, where Minecraft takes only a
                // number.
                return read(object.get("argument"), noises);
            case "add": {
                DensityFunction first = read(object.get("argument1"), noises);
                DensityFunction second = read(object.get("argument2"), noises);
                return (x, y, z, random) -> first.compute(x, y, z, random) + second.compute(x, y, z, random);
            }
            case "y_clamped_gradient": {
                int fromY = object.get("from_y").getAsInt();
                int toY = object.get("to_y").getAsInt();
                double fromValue = object.get("from_value").getAsDouble();
                double toValue = object.get("to_value").getAsDouble();
                return (x, y, z, random) -> Mth.m_14139_(Mth.m_14008_((y - fromY) / (double) (toY - fromY), 0.0D, 1.0D), fromValue, toValue);
            }
            case "noise": {
                // Only an id is read; Minecraft also accepts noise parameters written in place.
                ResourceLocation id = new ResourceLocation(object.get("noise").getAsString());
                NormalNoise.NoiseParameters parameters = noises.apply(id);
                if (parameters == null) {
                    throw new IllegalArgumentException("Unknown noise " + id);
                }
                double xzScale = object.get("xz_scale").getAsDouble();
                double yScale = object.get("y_scale").getAsDouble();
                return (x, y, z, random) -> random.getOrCreateNoise(id, parameters).getValue(x * xzScale, y * yScale, z * xzScale);
            }
            // Every other type Minecraft defines, such as mul or interpolated, throws here.
            default:
                throw new IllegalArgumentException("Unsupported density function " + type);
        }
    }
}
