/*
 * Reads named lists of particle emitter settings from JSON and turns one setting into per-tick
 * particle counts, start positions, velocities and colours. `read` maps each top-level key to its
 * array, and Gson fills `Definition`, `Physics` and `Trail` by matching field names. A caller then
 * uses a `Definition` to get an emission count and a `Spawn`. The static helpers scale, rotate and
 * convert ARGB ints or colour-function JSON into RGBA vectors.
 */
package com.example.immortal_cultivation_mod.effect;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class SpellEmitterPresets {
	private SpellEmitterPresets() {
	}

	/**
	 * Keys keep their JSON order through the LinkedHashMap. The root must be an object and each
	 * value an array, or the Gson `getAs` calls throw.
	 */
	public static Map<String, List<Definition>> read(Reader reader) {
		var result = new LinkedHashMap<String, List<Definition>>();
		var gson = new Gson();
		JsonParser.parseReader(reader).getAsJsonObject().entrySet()
				.forEach(entry -> result.put(entry.getKey(), entry.getValue().getAsJsonArray().asList().stream()
						.map(value -> gson.fromJson(value, Definition.class)).toList()));
		return result;
	}

	/**
	 * Keys absent from the JSON leave fields at zero, false or null. The helpers index `position`
	 * and `shapeScale` as 3 items, `rotation` as 4, and `speed` and `color` as 2.
	 */
	public static final class Definition {
		public String kind;
		public String shape;
		public float[] position;
		public float[] rotation;
		public float[] scale;
		public float[] shapeScale;
		public float[] size;
		public float[] speed;
		public float[] lifetime;
		public float[] end;
		public int[] color;
		public boolean local;
		public boolean looping;
		public boolean builtinCircle;
		public boolean exactEmission;
		public float rate;
		public float distanceInterval;
		public float radius;
		public float radiusThickness;
		public float arc;
		public float angle;
		public float width;
		public int duration;
		public int maxParticles;
		public Physics physics;
		public Trail trail;

		public boolean beam() {
			return "beam_emitter".equals(kind);
		}

		/**
		 * Items are read as the x, y, z, w order of JOML's Quaternionf constructor.
		 */
		public Quaternionf rotation() {
			return new Quaternionf(rotation[0], rotation[1], rotation[2], rotation[3]);
		}

		public Vec3 offset() {
			return new Vec3(position[0], position[1], position[2]);
		}

		/**
		 * The whole part of `rate` is always emitted, and the fraction adds one extra particle.
		 * For rate 2.25 the fraction is 0.25. With `exactEmission`, 1/0.25 = 4, so ages divisible
		 * by 4 emit 3 and other ages emit 2. Without it, the extra particle comes with chance
		 * 0.25.
		 */
		public int emissionCount(int age, RandomSource random) {
			int whole = (int) rate;
			float fraction = rate - whole;
			if (fraction > 0 && (exactEmission ? age % Math.max(1, (int) (1 / fraction)) == 0
					: random.m_188501_() < fraction))
				whole++;
			return whole;
		}

		public Spawn spawn(RandomSource random) {
			// Thickness 1 gives inner 0, a full disc or ball; thickness 0 keeps only the rim. For
			// example, radius 2 and thickness 0.25 give inner 1.5.
			double inner = radius * (1 - radiusThickness);
			// Radius sampled so points are spread evenly over the shell's volume (sphere) or area (flat shapes)
			double r = "sphere".equals(shape)
					? Math.cbrt(inner * inner * inner + random.m_188500_() * (radius * radius * radius - inner * inner * inner))
					: Math.sqrt(inner * inner + random.m_188500_() * (radius * radius - inner * inner));
			// A uniform height in [-1, 1] on a sphere gives uniformly spread directions. Flat
			// shapes stay at height 0.
			double polarY = "sphere".equals(shape) ? random.m_188500_() * 2 - 1 : 0;
			// `arc` is in degrees, limiting the azimuth to [0, arc).
			double azimuth = random.m_188500_() * Math.toRadians(arc);
			double x = Math.cos(azimuth), z = Math.sin(azimuth);
			Vec3 point;
			Vec3 direction;
			switch (shape) {
				case "sphere" -> {
					double planar = Math.sqrt(Math.max(0, 1 - polarY * polarY));
					point = multiply(new Vec3(r * planar * x, r * polarY, r * planar * z), shapeScale);
					direction = point.m_82541_();
				}
				case "cone" -> {
					point = multiply(new Vec3(r * x, 0, r * z), shapeScale);
					// Tilt grows linearly from 0 at the centre to `angle` degrees at the rim. The
					// radius-0 check avoids dividing by zero.
					double tilt = radius == 0 ? 0 : r / radius * Math.toRadians(angle);
					direction = new Vec3(Math.sin(tilt) * x, Math.cos(tilt), Math.sin(tilt) * z);
				}
				case "circle" -> {
					point = multiply(new Vec3(r * x, 0, r * z), shapeScale);
					direction = point.m_82541_();
				}
				case "cylinder" -> {
					// Height is drawn from [-0.5, 0.5) before `shapeScale[1]` stretches it.
					point = multiply(new Vec3(r * x, random.m_188501_() - .5, r * z), shapeScale);
					direction = new Vec3(x, 0, z);
				}
				default -> throw new IllegalArgumentException("Unsupported emitter shape: " + shape);
			}
			// Each direction is of unit length, so speed comes only from `range`. Speed [4, 8]
			// with draw 0.5 gives a length of 6 × 0.05 = 0.3.
			return new Spawn(point, direction.m_82490_(range(speed, random.m_188501_()) * 0.05));
		}
	}

	public static final class Physics {
		public float gravity;
		public float friction;
		public float bounce;
		public float chance;
		public float spread;
		public float collidedFriction;
		public boolean collision;
		public boolean remove;
	}

	public static final class Trail {
		public float lifetime;
		public float width;
		public float minDistance;
		public boolean sizeAffectsWidth;
		public boolean inheritColor;
		public boolean dieWithParticle;
		public JsonObject color;
		public JsonObject lifetimeColor;
	}

	public record Spawn(Vec3 position, Vec3 velocity) {
	}

	/**
	 * Linear interpolation: values [2, 6] with t 0.25 gives 3.
	 */
	public static float range(float[] values, float t) {
		return values[0] + (values[1] - values[0]) * t;
	}

	public static Vec3 multiply(Vec3 value, float[] scale) {
		return value.m_82542_(scale[0], scale[1], scale[2]);
	}

	public static Vec3 rotate(Vec3 value, Quaternionf rotation) {
		Vector3f result = rotation.transform(value.m_252839_());
		return new Vec3(result.x, result.y, result.z);
	}

	/**
	 * Alpha is moved from the top byte to w, giving RGBA in 0..1. For example, 0x80FF0000 becomes
	 * (1, 0, 0, 128/255).
	 */
	public static Vector4f color(int argb) {
		return new Vector4f((argb >>> 16 & 255) / 255F, (argb >>> 8 & 255) / 255F, (argb & 255) / 255F,
				(argb >>> 24 & 255) / 255F);
	}

	public static Vector4f color(int[] colors, float random) {
		// Each channel is blended between the two colours by `random`, where 0 gives `colors[0]`.
		return color(colors[0]).lerp(color(colors[1]), random);
	}

	public static Vector4f gradient(JsonObject function, float age, float random) {
		JsonObject data = function.getAsJsonObject("data");
		return switch (function.get("type").getAsString()) {
			case "color" -> color(data.get("number").getAsInt());
			case "random_color" -> color(new int[] { data.get("a").getAsInt(), data.get("b").getAsInt() }, random);
			case "gradient" -> {
				JsonObject gradient = data.getAsJsonObject("gradientColor");
				// rgb stops are laid out as [time, r, g, b, ...], alpha stops as [time, a, ...]
				JsonArray rgb = gradient.getAsJsonArray("rgb"), alpha = gradient.getAsJsonArray("a");
				float[] channels = new float[4];
				for (int channel = 0; channel < 4; channel++) {
					JsonArray stops = channel == 3 ? alpha : rgb;
					int stride = channel == 3 ? 2 : 4;
					int component = channel == 3 ? 1 : channel + 1;
					float value = stops.get(component).getAsFloat();
					for (int i = 0; i < stops.size(); i += stride) {
						value = stops.get(i + component).getAsFloat();
						// The loop stops at the last stop or once `age` is at or before this
						// stop's time. Ages outside the stop range therefore keep the end value.
						// Example: rgb [0,1,0,0, 1,0,0,1] at age 0.5 gives red 1 + (0 − 1) × 0.5 =
						// 0.5.
						if (i + stride == stops.size() || age <= stops.get(i).getAsFloat())
							break;
						float nextTime = stops.get(i + stride).getAsFloat();
						if (age < nextTime) {
							float t = (age - stops.get(i).getAsFloat()) / (nextTime - stops.get(i).getAsFloat());
							value += (stops.get(i + stride + component).getAsFloat() - value) * t;
							break;
						}
					}
					channels[channel] = value;
				}
				yield new Vector4f(channels);
			}
			default -> throw new IllegalArgumentException("Unsupported emitter color function");
		};
	}
}
