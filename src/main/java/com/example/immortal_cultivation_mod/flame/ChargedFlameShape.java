/*
 * Computes the procedural shape of a charged flame both while it is held and in flight, emitting
 * lines, cores and leaves into a caller's Sink. emit derives a radius, alpha, colour and animation
 * time from the held ticks or the charge, then draws two cores and spiralling filaments. While
 * held it adds inward suction streaks and rings; in flight it adds a short launch ring. It then
 * hands off to accents for per-kind decorations. Nothing is stored between calls, so the caller
 * supplies the tick value for every frame.
 */
package com.example.immortal_cultivation_mod.flame;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Procedural geometry of a charged spirit flame, emitted as lines, cores and
 * leaves into a {@link Sink}, both while it is held and while it is flying.
 */
public final class ChargedFlameShape {
	/**
	 * Held-tick phase boundaries. radius hardcodes 40 (GROW_END minus GATHER_END) and 17
	 * (EXPOSE_CORE minus GROW_END), so changing a constant needs those divisors updated too.
	 */
	public static final int GATHER_END = 30;
	public static final int GROW_END = 70;
	public static final int EXPOSE_CORE = 87;
	public static final int LAUNCH = 90;

	private static final double TAU = Math.PI * 2.0D;

	private ChargedFlameShape() {}

	/**
	 * Piecewise, continuous growth: 0.125 at tick 0, 0.2 at 30, 1.4 at 70, then a shrink to 1.148
	 * by 87. For example, tick 50 gives t = 0.5, smooth = 0.5, and radius 0.8.
	 */
	public static float radius(float heldTicks) {
		if (heldTicks <= GATHER_END) return 0.125f + 0.075f * smooth(heldTicks / GATHER_END);
		if (heldTicks <= GROW_END) return 0.200f + 1.200f * smooth((heldTicks - GATHER_END) / 40f);
		return 1.400f * (1f - 0.18f * smooth((heldTicks - GROW_END) / 17f));
	}

	public static float shell(float heldTicks) {
		// From EXPOSE_CORE on, shell lines drop to 6.5% opacity so the hot core shows through.
		return heldTicks >= EXPOSE_CORE ? 0.065f : 1f;
	}

	/**
	 * Clamped smoothstep 3t² − 2t³: 0 and 1 at the ends with flat slopes there, and 0.5 at t =
	 * 0.5.
	 */
	private static float smooth(float t) {
		t = Mth.m_14036_(t, 0f, 1f);
		return t * t * (3f - 2f * t);
	}

	/**
	 * Acceleration eases from 0 at tick 0 to 1 at tick 14 and weights the two speeds; charge 1
	 * gives endpoints of 0.50 and 1.80.
	 */
	public static float flightSpeed(float charge, int ticks) {
		float acceleration = smooth(ticks / 14f);
		return Mth.m_14179_(acceleration, 0.38f + charge * 0.12f, 1.40f + charge * 0.40f);
	}

	public static int coreColor(FlameKind kind, float strength) {
		int base = switch (kind) {
			case EARTH -> 0xFF962E;
			case WOOD -> 0xBCFFCD;
			case SOLAR -> 0xFFF5C5;
			case NETHER -> 0x11031F;
			case THUNDER -> 0xDAEAFF;
			case DRAGON -> 0xFFE089;
			case HEAVENLY -> 0xF1CFFF;
			default -> 0xFFD2A0;
		};
		// NETHER ignores its base and moves from 0x341044 toward 0x06020C as strength rises; other
		// kinds move up to 75% of the way to white. Kinds with no case, such as CRIMSON, use
		// 0xFFD2A0.
		return kind == FlameKind.NETHER ? mix(0x341044, 0x06020C, strength) : mix(base, 0xFFFFFF, strength * 0.75f);
	}

	public static void emit(FlameKind kind, float heldTicks, float charge, boolean flying, int detail, Sink out) {
		// In flight the held value is pinned at LAUNCH and pressure comes from charge; held,
		// pressure is the clamped ticks over 90, so tick 45 gives 0.5.
		float held = flying ? LAUNCH : Mth.m_14036_(heldTicks, 0f, LAUNCH);
		float pressure = flying ? charge : held / LAUNCH;
		// In flight the radius comes from charge with a ±8% wobble driven by heldTicks.
		float baseRadius = flying ? (0.22f + 0.93f * charge) * (1f + 0.08f * Mth.m_14031_(heldTicks * 0.65f)) : radius(held);
		float alpha = flying ? 1f : shell(held);
		// Held HEAVENLY flames freeze animation time at 74 for ticks 74 up to 78.
		double time = kind == FlameKind.HEAVENLY && !flying && held >= 74f && held < 78f ? 74f : heldTicks;
		int color = kind.color();
		int hot = coreColor(kind, pressure);
		// Non-NETHER cores flash 80% toward white once exposed, or during the first 3 ticks of
		// flight.
		if (kind != FlameKind.NETHER && (!flying && held >= EXPOSE_CORE || flying && heldTicks < 3f)) hot = mix(hot, 0xFFFFFF, 0.80f);

		// The core shrinks as pressure rises and reaches 34% of the radius once pressure passes
		// 1/1.7. For example, pressure 0.3 gives 0.34 + 0.66 × 0.49 ≈ 0.663 of the radius.
		float coreSize = baseRadius * (0.34f + 0.66f * (1f - Mth.m_14036_(pressure * 1.7f, 0f, 1f)));
		out.core(Vec3.f_82478_, coreSize, hot, 1f);
		out.core(Vec3.f_82478_, baseRadius * 0.46f, kind == FlameKind.NETHER ? 0x4B1573 : hot, 0.14f);
		int filaments = detail >= 2 ? 24 : 12;
		double spin = time * (kind == FlameKind.EARTH ? 0.045D : kind == FlameKind.WOOD || kind == FlameKind.NETHER ? 0.070D : kind == FlameKind.THUNDER ? 0.310D : 0.170D);
		for (int i = 0; i < filaments; i++) {
			// The step of 2.39996 (the golden angle in radians) spreads the filaments evenly, and
			// i % 9 cycles them through nine latitude bands from −0.95 to 0.95.
			double offset = i * 2.39996D;
			double plane = -0.95D + (i % 9) * (1.9D / 8D);
			Vec3 previous = null;
			int nodes = 9;
			for (int node = 0; node <= nodes; node++) {
				double f = node / (double) nodes;
				double angle = offset + spin + f * 2.6D;
				// The envelope peaks mid-filament, with a small time-driven ripple, so each strand
				// bulges out from the core.
				double envelope = 0.56D + 0.37D * Math.sin(Math.PI * f) + 0.08D * Math.sin(time * 0.70D + offset + f * 12D);
				double latitude = plane + Math.sin(angle + offset) * 0.22D;
				Vec3 point = polar(angle, latitude, baseRadius * envelope);
				// In flight, strand tails trail back along −z, growing with f², up to 1.4 radii;
				// held NETHER strands droop downward instead.
				if (flying) point = point.m_82520_(0, 0, -f * f * baseRadius * 1.4D);
				else if (kind == FlameKind.NETHER) point = point.m_82520_(Math.sin(offset) * f * 0.20D, -f * baseRadius * 0.50D, 0);
				if (previous != null) {
					// sin(f·π) fades both ends of the strand. alpha scales it, so the strands
					// nearly vanish once the core is exposed.
					float faint = (float) Math.sin(f * Math.PI) * 0.65f * alpha;
					out.line(previous, point, baseRadius * 0.075f * (1f - (float) f * 0.70f), mix(color, hot, (float) f * 0.30f), faint);
					out.line(previous, point, baseRadius * 0.013f, hot, faint * 0.70f);
				}
				previous = point;
			}
		}

		if (!flying) {
			int suction = detail >= 2 ? 18 : 9;
			// Sweep speeds up past time 70, so suction visibly quickens during release.
			double sweep = time * 0.023D + Math.max(0, time - 70D) * 0.047D;
			for (int i = 0; i < suction; i++) {
				double lane = fraction(sweep + i * 0.61803D);
				for (int tail = 0; tail < 5; tail++) {
					double trailing = Math.max(0, lane - tail * 0.022D);
					// Distance runs from the radius × 0.3 plus 3 to 5 blocks at lane 0 down to the
					// radius × 0.3 at lane 1. Each streak therefore moves inward as its lane
					// advances, and the five tails lag by 0.022 each.
					double distance = baseRadius * 0.30D + (3 + i % 3) * (1D - trailing);
					double angle = i * 2.39996D + trailing * 5.5D + spin * 0.2D;
					Vec3 p = polar(angle, Math.sin(i * 1.7D) * 0.85D, distance);
					float streak = (float) Math.sin(trailing * Math.PI) * (1f - tail / 6f) * 0.80f;
					if (kind == FlameKind.WOOD || kind == FlameKind.DRAGON) {
						// The normal −p normalised points the leaf toward the flame centre.
						out.leaf(p, p.m_82490_(-1D).m_82541_(), 0.05f + pressure * 0.08f, color, streak);
					} else {
						out.line(p, p.m_82490_(0.97D), 0.018f + pressure * 0.015f, tail == 0 ? hot : color, streak);
					}
				}
			}
			ring(out, baseRadius * 1.08D, spin, 0.60D, hot, 0.015f, 0.50f * alpha);
			if (held >= GROW_END) {
				// The release ring expands 4 blocks over the 20 ticks after GROW_END and reaches
				// zero alpha at LAUNCH.
				float release = (held - GROW_END) / 20f;
				ring(out, baseRadius + release * 4f, 0, 0, color, 0.035f, 0.50f * (1f - release));
			} else if (held > GATHER_END) {
				// During growth, a pulse ring repeats every 20 time units, expanding 1.5 blocks as
				// it fades.
				float pulse = (float) fraction(time / 20D);
				ring(out, baseRadius + pulse * 1.5D, 0, 0.10D, color, 0.025f, 0.18f * (1f - pulse));
			}
		} else if (heldTicks < 7f) {
			// Launch ring: expands 0.3 per tick and is gone by tick 7.
			ring(out, baseRadius + heldTicks * 0.30D, spin, Math.PI * 0.5D, hot, 0.055f, 0.65f * (1f - heldTicks / 7f));
		}

		accents(kind, out, time, spin, baseRadius, pressure, alpha, flying, detail, color, hot);
	}

	private static void accents(FlameKind kind, Sink out, double time, double spin, float r, float pressure, float alpha, boolean flying, int detail, int color, int hot) {
		// Detail level 2 or more doubles most accent counts, from 6 to 12.
		int count = detail >= 2 ? 12 : 6;
		switch (kind) {
			case EARTH -> {
				for (int i = 0; i < count; i++) {
					double angle = TAU * i / count + spin * 0.6D;
					double rise = fraction(time * 0.015D + i * 0.37D);
					// Stones cycle inward as rise goes from 0 to 1, and orbit much closer in
					// flight (0.30 instead of 1.70 extra).
					double distance = r * 1.25D + (1D - rise) * (flying ? 0.30D : 1.70D);
					Vec3 stone = polar(angle, Math.sin(i * 2D) * 0.55D, distance);
					out.core(stone, 0.07f + pressure * 0.05f, 0x591D12, 0.90f * alpha);
					out.line(stone.m_82520_(-0.05D, 0, 0), stone.m_82520_(0.06D, 0.05D, 0.02D), 0.015f, 0xFFAA39, alpha);
					Vec3 crack = polar(angle, 0.30D * Math.sin(i), r * 0.71D);
					out.line(crack, crack.m_82520_(0.13D * Math.sin(i), 0.20D, 0.09D), 0.018f, 0xFF701C, 0.75f * alpha);
					Vec3 smoke = stone.m_82520_(0, rise * 1.2D, 0);
					out.core(smoke, 0.11f + (float) rise * 0.14f, 0x312725, 0.10f * alpha);
				}
			}
			case WOOD -> {
				for (int i = 0; i < count; i++) {
					double angle = TAU * i / count + spin;
					double rise = fraction(time * 0.018D + i * 0.27D);
					Vec3 leaf = polar(angle, Math.sin(angle * 0.7D) * 0.70D, r * (1.05D + 0.30D * rise));
					out.leaf(leaf, new Vec3(-Math.sin(angle), 0.30D, Math.cos(angle)), r * 0.23f, i % 2 == 0 ? color : hot, 0.55f * alpha);
				}
				for (int i = 0; i < 3; i++) ring(out, r * (1.05D + i * 0.12D), spin + i, 0.60D + i, color, 0.025f, 0.35f * alpha);
			}
			case THUNDER -> {
				for (int i = 0; i < 3; i++) ring(out, r * (1.15D + i * 0.13D), spin, i * 0.90D, color, 0.012f, 0.70f * alpha);
				// Arc count rises with pressure: 3 at 0, 10 at 1. Every third arc reaches 2.1
				// radii instead of 1.05.
				int arcs = 3 + (int)(pressure * 7f);
				for (int i = 0; i < arcs; i++) {
					Vec3 a = polar(i * 2.4D + spin, Math.sin(i) * 0.6D, r * 0.45D);
					Vec3 b = polar(i * 2.4D + spin + 0.8D, Math.cos(i) * 0.8D, r * (i % 3 == 0 ? 2.1D : 1.05D));
					bolt(out, a, b, time + i, hot, 0.65f * alpha + 0.20f);
				}
			}
			case CRIMSON -> {
				for (int i = 0; i < count; i++) {
					double progress = fraction(time * 0.090D + i * 0.618D);
					double angle = i * 2.399D + spin;
					Vec3 start = polar(angle, Math.sin(i) * 0.90D, r * (1.0D + progress * 0.90D));
					// Sparks climb and fade as progress approaches 1, and lean back along −z in
					// flight.
					out.line(start, start.m_82520_(0, 0.10D + progress * 0.30D, flying ? -0.30D : 0D), 0.025f, hot, (float)(1D - progress) * alpha);
				}
			}
			case SOLAR -> {
				for (int i = 0; i < 3; i++) ring(out, r * (1.10D + i * 0.12D), spin * (i % 2 == 0 ? 1D : -1D), 0.50D + i * 0.90D, 0xFFECA2, 0.025f, 0.80f * alpha);
				for (int i = 0; i < count; i++) {
					Vec3 center = polar(i * TAU / count + spin, Math.sin(i) * 0.40D, r * 0.80D);
					Vec3 tip = center.m_82490_(1.8D + 0.3D * Math.sin(time * 0.5D));
					out.line(center, tip, 0.015f, hot, (0.20f + pressure * 0.30f) * alpha);
				}
			}
			case NETHER -> {
				// This ring's alpha is fixed at 0.90, not scaled by alpha, so it stays bright
				// after the core is exposed.
				ring(out, r * 0.48D, spin, 1.20D, 0xD18BFF, 0.028f, 0.90f);
				for (int i = 0; i < count; i++) {
					double angle = TAU * i / count - spin;
					double rise = fraction(time * 0.017D + i * 0.33D);
					Vec3 head = polar(angle, -0.30D - rise * 0.60D, r * (1.5D - rise * 0.8D));
					out.core(head, 0.045f + pressure * 0.06f, 0xB58FE5, 0.25f * alpha);
					out.line(head, head.m_82520_(0.15D * Math.sin(angle), -0.30D, -0.20D), 0.035f, 0x6642BC, 0.45f * alpha);
					out.core(head.m_82490_(1.1D), r * 0.12f, 0x140621, 0.20f * alpha);
				}
			}
			case DRAGON -> {
				// Three dragons circle below pressure 0.78 and merge into one above it.
				int dragons = pressure < 0.78f ? 3 : 1;
				for (int creature = 0; creature < dragons; creature++) {
					Vec3 previous = null;
					Vec3 head = null;
					for (int i = 0; i <= 40; i++) {
						double f = i / 40D;
						// Each body is 41 points spiralling 1.4 turns. The last point becomes the
						// head, which carries horns and whiskers.
						double angle = f * TAU * 1.4D + spin + creature * TAU / dragons;
						Vec3 point = new Vec3(Math.cos(angle) * r * 1.20D, Math.sin(f * TAU) * r * 0.60D, Math.sin(angle) * r * 1.20D);
						if (previous != null) out.line(previous, point, r * 0.075f * (float)(0.25D + f), i % 3 == 0 ? 0xFFD27A : color, 0.70f * alpha);
						if (i % 5 == 0) out.leaf(point, point.m_82541_(), r * 0.09f, 0xFFD27A, 0.55f * alpha);
						previous = point;
						head = point;
					}
					if (head != null) {
						out.core(head, r * 0.13f, 0xFFBC4A, 0.65f * alpha);
						for (int side : new int[] {-1, 1}) {
							Vec3 horn = head.m_82520_(side * r * 0.11D, r * 0.08D, -r * 0.03D);
							out.line(horn, horn.m_82520_(side * r * 0.08D, r * 0.20D, -r * 0.12D), r * 0.018f, hot, 0.80f * alpha);
							out.line(head.m_82520_(side * r * 0.09D, 0, r * 0.08D), head.m_82520_(side * r * 0.29D, r * 0.03D, r * 0.20D), r * 0.009f, hot, 0.65f * alpha);
						}
					}
					// Open jaws appear only while held at pressure above 0.86.
					if (head != null && !flying && pressure > 0.86f) {
						out.line(head, head.m_82520_(0, r * 0.16D, r * 0.35D), r * 0.07f, hot, alpha);
						out.line(head, head.m_82520_(0, -r * 0.16D, r * 0.35D), r * 0.07f, color, alpha);
					}
				}
			}
			case HEAVENLY -> {
				for (int i = 0; i < 4; i++) {
					ring(out, r * (1.0D + i * 0.14D), spin * (i % 2 == 0 ? 1D : -1D) * (1.0D + i * 0.3D), i * 0.72D, i % 2 == 0 ? color : 0xF9D58A, 0.013f, 0.65f * alpha);
					if (i > 0) bolt(out, polar(spin + i, 0.20D, r), polar(spin + i + 0.3D, 0.50D, r * 1.4D), time + i, 0xDEB3FF, 0.55f * alpha);
				}
				// The vertical pillar shows for the first 7 of every 24 time units; the frozen
				// time of 74 gives 74 mod 24 = 2, so it shows throughout the freeze.
				if (time % 24D < 7D) {
					out.line(new Vec3(0, -r * 2.5D, 0), new Vec3(0, r * 2.5D, 0), 0.024f, hot, 0.55f);
				}
				for (int i = 0; i < count; i++) {
					Vec3 center = polar(i * 2.4D + spin * 0.4D, Math.sin(i) * 0.8D, r * 1.65D);
					out.line(center.m_82520_(-0.065D, 0, 0), center.m_82520_(0.065D, 0, 0), 0.010f, i % 2 == 0 ? 0xFFE199 : color, 0.75f * alpha);
					out.line(center.m_82520_(0, -0.065D, 0), center.m_82520_(0, 0.065D, 0), 0.010f, hot, 0.75f * alpha);
				}
			}
			default -> {}
		}
	}

	private static void bolt(Sink out, Vec3 from, Vec3 to, double time, int color, float alpha) {
		Vec3 previous = from;
		for (int i = 1; i <= 7; i++) {
			double f = i / 7D;
			// Jitter is zero at both ends, so endpoints stay fixed. Flooring time makes the zigzag
			// jump in steps rather than drift, and only x and y are displaced.
			double jitter = Math.sin(f * Math.PI) * 0.15D;
			Vec3 point = from.m_165921_(to, f).m_82520_(Math.sin(i * 37D + Math.floor(time * 1.7D)) * jitter, Math.cos(i * 19D + Math.floor(time * 1.3D)) * jitter, 0);
			out.line(previous, point, 0.015f, color, alpha);
			previous = point;
		}
	}

	private static void ring(Sink out, double radius, double spin, double tilt, int color, float width, float alpha) {
		int samples = 40;
		Vec3 previous = null;
		// 41 points for 40 samples close the loop, since the last angle equals the first plus TAU.
		for (int i = 0; i <= samples; i++) {
			double angle = i * TAU / samples + spin;
			// tilt rotates the circle about the x axis: 0 lies in the x–z plane, and π/2 in the
			// x–y plane.
			Vec3 point = new Vec3(Math.cos(angle) * radius, Math.sin(angle) * radius * Math.sin(tilt), Math.sin(angle) * radius * Math.cos(tilt));
			// Brilliance ranges from 0.5 to 1 with three bright spots per lap.
			float brilliance = 0.5f + 0.5f * (float) Math.pow(Math.sin(i * TAU / samples * 3D + spin), 2);
			if (previous != null) out.line(previous, point, width, color, alpha * brilliance);
			previous = point;
		}
	}

	private static Vec3 polar(double angle, double latitude, double radius) {
		// latitude is measured from the x–z plane around the origin, so every shape is built
		// around the flame's own centre.
		return new Vec3(Math.cos(angle) * Math.cos(latitude) * radius, Math.sin(latitude) * radius, Math.sin(angle) * Math.cos(latitude) * radius);
	}

	private static double fraction(double value) {
		// Keeps a value in [0, 1), including negatives: −0.25 gives 0.75.
		return value - Math.floor(value);
	}

	/**
	 * Blends each RGB channel separately with a clamped amount; any alpha byte is dropped.
	 * mix(0xFF0000, 0x0000FF, 0.5) truncates 127.5 to 127 per channel, giving 0x7F007F.
	 */
	public static int mix(int from, int to, float amount) {
		amount = Mth.m_14036_(amount, 0f, 1f);
		int red = (int)Mth.m_14179_(amount, from >> 16 & 255, to >> 16 & 255);
		int green = (int)Mth.m_14179_(amount, from >> 8 & 255, to >> 8 & 255);
		int blue = (int)Mth.m_14179_(amount, from & 255, to & 255);
		return red << 16 | green << 8 | blue;
	}

	/**
	 * Receives every primitive emit produces, in coordinates relative to the flame centre; the
	 * implementer decides how each is drawn.
	 */
	public interface Sink {
		void line(Vec3 from, Vec3 to, float width, int color, float alpha);
		void core(Vec3 center, float radius, int color, float alpha);
		void leaf(Vec3 center, Vec3 normal, float size, int color, float alpha);
	}
}
