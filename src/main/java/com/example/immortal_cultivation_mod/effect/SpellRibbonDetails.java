/*
 * Builds animated geometry for named spell effects as calls on a SpellRibbonShapes.Sink. emit
 * picks a branch by id and turns age into a phase t. Each branch lays out patches, accents and
 * motes from trigonometric formulas, often through small helpers for blades, runes, rings, spark
 * spirals, shard fields and spherical shells, which rest on pure point functions. Nothing is
 * stored between calls, so a given id and age always yield the same sequence of sink calls, and
 * callers animate an effect by raising age.
 */
package com.example.immortal_cultivation_mod.effect;

import net.minecraft.world.phys.Vec3;

public final class SpellRibbonDetails {
	private static final int GOLD = 0xffe19a, SILVER = 0xeffff0, FIRE = 0xff703c,
			GREEN = 0x8aff77, CYAN = 0x91e9ff, VIOLET = 0xd898ff;

	private SpellRibbonDetails() {
	}

	/**
	 * t is age * 0.075, so age 40 gives t = 3; branches use age for wrapping cycles and visibility
	 * windows and t for rotation and sway. An unknown id reaches the empty default and emits
	 * nothing, while a null id throws NullPointerException from the string switch.
	 */
	public static void emit(String id, double age, SpellRibbonShapes.Sink s) {
		double t = age * 0.075;
		switch (id) {
			case "jinhuo_xinliao" -> {
				var core = new Vec3(0, 1.15, 0);
				// The pulsing core radius stays within 0.255 to 0.305.
				double pulse = 0.28 + Math.sin(t * 2.5) * 0.025;
				// Twelve wedges of π/6 close the full circle around the core, and only the six
				// even wedges get an accent edge.
				for (int i = 0; i < 12; i++) {
					double a = i * Math.PI / 6, b = (i + 1) * Math.PI / 6;
					var p = core.m_82520_(Math.cos(a) * pulse, Math.sin(a) * pulse, -0.2);
					var q = core.m_82520_(Math.cos(b) * pulse, Math.sin(b) * pulse, -0.2);
					s.patch(core.m_82520_(0, 0, -0.25), p, q, core.m_82520_(0, 0, -0.25), 0x160909, 0.94f);
					if (i % 2 == 0)
						s.accent(p, q, 0.018, 0.65f, 0xff4520);
				}
				for (int i = 0; i < 9; i++) {
					// Nine flame tongues sit 40° apart; lean sways each tip by up to 0.4 rad with
					// its own phase i, and i % 3 staggers tip heights at 1.3, 1.5 and 1.7.
					double a = i * Math.PI * 2 / 9, lean = Math.sin(t + i) * 0.4;
					var base = core.m_82520_(Math.cos(a) * 0.22, 0, Math.sin(a) * 0.22);
					var edge = core.m_82520_(Math.cos(a - 0.3) * 0.8, 0.5, Math.sin(a - 0.3) * 0.8);
					var tip = core.m_82520_(Math.cos(a + lean) * 0.7, 1.3 + (i % 3) * 0.2,
							Math.sin(a + lean) * 0.7);
					var other = core.m_82520_(Math.cos(a + 0.3) * 0.8, 0.5, Math.sin(a + 0.3) * 0.8);
					s.patch(base, edge, tip, other, 0x29101a, 0.72f);
					s.accent(edge, tip, 0.027, 0.62f, 0xff632b);
				}
				for (int i = 0; i < 22; i++) {
					// u climbs with t and wraps back to 0, so each particle spirals outward and
					// upward and then restarts; its alpha 1 - u fades it as it rises, and every
					// third one is a mote instead of an ash patch.
					double u = (i / 22.0 + t * 0.12) % 1, a = i * 2.4 + t * 0.2;
					var p = core.m_82520_(Math.cos(a) * u * 1.4, u * 2.0, Math.sin(a) * u * 1.4);
					if (i % 3 == 0)
						s.mote(p, 0.025, 0xff6b27, (float) (1 - u));
					else
						s.patch(p, p.m_82520_(0.06, 0.02, 0), p.m_82520_(0.08, 0.07, 0.02), p.m_82520_(0.01, 0.05, 0.02),
								0x504443, (float) ((1 - u) * 0.6));
				}
			}
			case "jinfeng_zhi" -> {
				blade(s, new Vec3(0, 0, .15), .07, .85, 0xffe19a);
				for (int i = 0; i < 5; i++) {
					double a = i * 1.256 + t;
					var p = new Vec3(Math.cos(a) * .2, Math.sin(a) * .2,
							-((age * .12 + i * .4) % 2));
					s.accent(p, p.m_82520_(0, 0, -.35), .018, .7f, 0xffe19a);
				}
			}
			case "wanren_chuanxin" -> {
				for (int i = 0; i < 28; i++) {
					// u cycles over 1 / 0.035 ≈ 28.6 age units, so r shrinks from 2.58 to 0.08 and
					// z moves from 1 to -0.6 while the accent alpha rises from 0.3 to 1, drawing
					// blades in toward the centre.
					double a = i * 2.399963, u = (age * .035 + i / 28.0) % 1, r = 2.5 * (1 - u) + .08;
					var p = new Vec3(Math.cos(a) * r, Math.sin(a) * r, 1 - 1.6 * u);
					blade(s, p, .045, .32, 0xffe19a);
					s.accent(p, p.m_82520_(Math.cos(a) * .35, Math.sin(a) * .35, -.18), .025, (float) (.3 + .7 * u), 0xffe19a);
				}
			}
			case "pokong_jianhen" -> {
				for (int i = 0; i < 24; i++) {
					// a and b are neighbouring samples from -2 to 2 rad, so consecutive quads
					// share edges and the scar forms one continuous strip.
					double a = ((i / 24.0) - .5) * 4, b = (((i + 1) / 24.0) - .5) * 4;
					var p = scar(a, t);
					var q = scar(b, t);
					// The half-thickness follows a sine over the strip: about 0.018 at both ends
					// and near 0.27 in the middle, giving a lens-shaped tear.
					var d = new Vec3(0, .27 * Math.sin((i + .5) * Math.PI / 24), 0);
					s.patch(p.m_82549_(d), q.m_82549_(d), q.m_82546_(d), p.m_82546_(d), 0x05020f, .94f);
					s.accent(p.m_82549_(d), q.m_82549_(d), .024, .85f, 0xeffff0);
					s.accent(p.m_82546_(d), q.m_82546_(d), .018, .55f, 0xd898ff);
				}
			}
			case "sanjian_zhuiming" -> {
				blade(s, new Vec3(0, 0, .1), .12, 1.3, 0xeffff0);
				ring(s, Vec3.f_82478_, .65, -t, 2, 0xffe19a, .025);
			}
			case "dingshen" -> {
				for (int i = 0; i < 8; i++) {
					double a = i * Math.PI / 4 + t * .15;
					var p = new Vec3(Math.cos(a) * .8, .45 + (i % 3) * .5, Math.sin(a) * .8);
					rune(s, p, .16, 0xffe19a);
				}
				for (int i = 0; i < 3; i++)
					ring(s, new Vec3(0, .35 + i * .65, 0), .78, t + i, 0, 0xffe19a, .04);
			}
			case "yihen_ci" -> {
				blade(s, new Vec3(0, 0, .2), .16, 1.5, 0xd898ff);
				for (int i = 0; i < 3; i++)
					ring(s, new Vec3(0, 0, -i * .7), .3 + i * .2, -t + i, 2, 0xd898ff, .025);
			}
			case "tianyun_fencheng" -> {
				sparks(s, t, 32, 2, 5, 0xff703c);
				shards(s, t, 10, 1.5, 0x492b20);
			}
			case "chiyan_longjuan" -> {
				for (int i = 0; i < 30; i++) {
					double u = (i / 30.0 + age * .011) % 1, a = i * 2.4 + t * 2, r = .5 + 3 * u;
					s.mote(new Vec3(Math.cos(a) * r, 8 * u, Math.sin(a) * r), .025 + .035 * u, 0xff703c, .8f);
				}
				for (int i = 0; i < 8; i++) {
					double a = i * Math.PI / 4 + t;
					var p = new Vec3(Math.cos(a) * 1.4, 2, Math.sin(a) * 1.4);
					var q = new Vec3(Math.cos(a + .65) * 2.8, 6.5, Math.sin(a + .65) * 2.8);
					s.patch(p, p.m_82520_(.25, 0, .1), q.m_82520_(.2, 0, .1), q, 0xff341b, .07f);
				}
			}
			case "wulei_hongding", "yinlei_jue" -> {
				// yinlei_jue uses a single strike at radius 0 in the centre, while wulei_hongding
				// spreads five strikes 72° apart on a 2.8 circle.
				int count = id.equals("yinlei_jue") ? 1 : 5;
				for (int i = 0; i < count; i++) {
					double a = i * Math.PI * 2 / count, r = count == 1 ? 0 : 2.8;
					var base = new Vec3(Math.cos(a) * r, 0, Math.sin(a) * r);
					// For wulei_hongding, strike i only shows for ages 16 + 11i up to but not
					// including 21 + 11i, so strike 0 shows at 16–20 and strike 4 at 60–64, one
					// after another.
					if (id.equals("wulei_hongding") && (age < 16 + i * 11 || age >= 21 + i * 11))
						continue;
					for (int k = 0; k < 3; k++) {
						var p = base.m_82520_(Math.sin(k + t) * .2, 2 + k * 1.5, 0);
						var q = p.m_82520_(Math.sin(i + k + 1) * 1.1, -.8, Math.cos(i + k) * .5);
						s.accent(p, p.m_165921_(q, .5).m_82520_(.15, .1, 0), .035, .8f, 0xd898ff);
						s.accent(p.m_165921_(q, .5).m_82520_(.15, .1, 0), q, .022, .65f, 0xeffff0);
					}
					rune(s, base.m_82520_(0, .15, 0), .3, 0xffe19a);
				}
				if (id.equals("yinlei_jue"))
					ring(s, new Vec3(0, 2.6, 0), 1.3, t, 0, 0xd898ff, .075);
			}
			case "wulei_zhengfa" -> {
				ring(s, new Vec3(0, .12, 0), 3.05, 0, 0, 0xffe19a, .045);
				ring(s, new Vec3(0, .13, 0), 2.45, 0, 0, 0xd898ff, .035);
				for (int i = 0; i < 8; i++) {
					double a = i * Math.PI / 4;
					var normal = new Vec3(Math.cos(a), 0, Math.sin(a));
					var tangent = new Vec3(-Math.sin(a), 0, Math.cos(a));
					for (int bar = 0; bar < 3; bar++) {
						var c = normal.m_82490_(2.65 + bar * .15).m_82520_(0, .16, 0);
						// Bit bar of i chooses a solid bar (bit clear) or a bar split by a gap
						// (bit set). For example, i = 5 is binary 101, so bars 0 and 2 are split
						// and bar 1 is solid, giving each of the eight directions its own pattern.
						int gap = (i & (1 << bar)) == 0 ? 1 : 2;
						if (gap == 1) {
							s.accent(c.m_82546_(tangent.m_82490_(.22)), c.m_82549_(tangent.m_82490_(.22)), .024, .8f, 0xffe19a);
						} else {
							s.accent(c.m_82546_(tangent.m_82490_(.22)), c.m_82546_(tangent.m_82490_(.07)), .024, .8f, 0xffe19a);
							s.accent(c.m_82549_(tangent.m_82490_(.07)), c.m_82549_(tangent.m_82490_(.22)), .024, .8f, 0xffe19a);
						}
					}
				}
				for (int i = 0; i < 5; i++) {
					// The two switches place pillar 0 at the centre and pillars 1–4 at
					// (-1.8,-1.8), (1.8,-1.8), (1.8,1.8) and (-1.8,1.8).
					double x = switch (i) { case 0 -> 0; case 1, 4 -> -1.8; default -> 1.8; };
					double z = switch (i) { case 0 -> 0; case 1, 2 -> -1.8; default -> 1.8; };
					var base = new Vec3(x, 0, z);
					rune(s, base.m_82520_(0, .7, 0), .22, 0xffe19a);
					// Lightning repeats every 22 age units and is drawn only while the phase is
					// strictly between 3 and 20; the runes stay visible throughout.
					double phase = age % 22;
					if (phase > 3 && phase < 20) {
						for (int j = 0; j < 3; j++) {
							var p = base.m_82520_(0, 2 + j * 1.5, 0);
							var q = p.m_82520_(Math.sin(i + j + t) * 1.25, -.65, Math.cos(i + j + t) * .75);
							var mid = p.m_165921_(q, .5).m_82520_(.2, .15, 0);
							s.accent(p, mid, .055, .9f, 0xd898ff);
							s.accent(mid, q, .032, .65f, 0xeffff0);
						}
					}
				}
			}
			case "muling_shengxi" -> {
				for (int i = 0; i < 12; i++) {
					double u = (i / 12.0 + age * .009) % 1, a = t + i * 2.4;
					var p = new Vec3(Math.cos(a) * (.7 + .3 * u), 2.8 * u, Math.sin(a) * (.7 + .3 * u));
					s.patch(p.m_82520_(-.13, 0, 0), p.m_82520_(0, .24, .05), p.m_82520_(.13, 0, 0), p.m_82520_(0, -.05, 0),
							0x50ce68, .7f);
					s.accent(p, p.m_82520_(0, .2, .05), .015, .8f, 0x8aff77);
				}
				sparks(s, t, 14, 1.3, 1, 0x8aff77);
			}
			case "xue_guiyuan_shu" -> {
				s.mote(new Vec3(0, 1.25, 0), .18, 0xff4264, .8f);
				ring(s, new Vec3(0, 1.2, 0), .45, -t, 1, 0xff4264, .045);
			}
			case "shengxi_baofa" -> {
				// Each ring's radius grows 0.14 per age unit from 0.7 and wraps every 30 units,
				// and the i * 8 offset staggers the three rings; the colours alternate green,
				// gold, green.
				for (int i = 0; i < 3; i++)
					ring(s, new Vec3(0, .15 + i * .22, 0), .7 + ((age + i * 8) % 30) * .14, t, 0,
							i % 2 == 0 ? 0x8aff77 : 0xffe19a, .095);
				sparks(s, t, 24, 2.5, 1.6, 0xffe19a);
			}
			case "duanliu_kongdun" -> {
				shell(s, 10, 0x677aaf, .035f, 8, 4);
				for (int i = 0; i < 7; i++) {
					double a = i * .9 + t * .1;
					var p = new Vec3(Math.cos(a) * 9, 2.7, Math.sin(a) * 9);
					s.accent(p, p.m_82520_(Math.sin(a), 1, -Math.cos(a)), .095, .75f, 0xeffff0);
				}
				ring(s, new Vec3(0, .2, 0), 9.9, -t * .25, 0, 0x91e9ff, .1);
			}
			case "ignite_flare", "fire_burst" -> {
				boolean blueFire = id.equals("ignite_flare");
				// force ramps from 0.6 at age 0 to 2.2 at age 8 and stays there, so age 4 gives
				// 1.4; it widens the petals and the spark spread.
				double force = .6 + Math.min(age / 8.0, 1) * 1.6;
				for (int i = 0; i < 14; i++) {
					double a = i * Math.PI / 7 + t * .12, lean = Math.sin(t * 1.8 + i) * .35;
					var p = new Vec3(Math.cos(a) * .12, .12, Math.sin(a) * .12);
					var left = new Vec3(Math.cos(a - .3) * force * .65, 1.0, Math.sin(a - .3) * force * .65);
					var tip = new Vec3(Math.cos(a + lean) * force * .5, 2.1 + (i % 4) * .25,
							Math.sin(a + lean) * force * .5);
					var right = new Vec3(Math.cos(a + .3) * force * .65, 1.0, Math.sin(a + .3) * force * .65);
					// Even and odd petals alternate between a deeper and a lighter shade, taken
					// from the blue set for ignite_flare and the orange set otherwise.
					s.patch(p, left, tip, right, i % 2 == 0 ? blueFire ? 0x185cff : 0xff5418 : blueFire ? 0x32c5ff : 0xffaa32,
							.3f);
					s.accent(p, tip, .035, .45f, blueFire ? 0xa8e8ff : 0xffe19a);
				}
				sparks(s, t * 1.7, 34, force * 1.2, 3.6, blueFire ? 0x4daaff : 0xff703c);
				s.mote(new Vec3(0, .35, 0), .23, blueFire ? 0xd8f6ff : 0xffe8a8, .8f);
			}
			case "yanbao_dan" -> {
				shell(s, .42, 0xfe5420, .2f, 8, 4);
				s.mote(Vec3.f_82478_, .19, 0xfff3c4, 1);
				sparks(s, t, 8, .7, .8, 0xff703c);
			}
			case "leishan" -> {
				var head = new Vec3(0, .65, 0);
				var hips = new Vec3(0, -.3, 0);
				ring(s, head, .18, t, 2, 0x91e9ff, .035);
				s.accent(head.m_82520_(0, -.2, 0), hips, .07, .55f, 0x91e9ff);
				for (int side : new int[] { -1, 1 }) {
					s.accent(new Vec3(0, .3, 0), new Vec3(side * .45, -.1, -.2), .04, .5f, 0x91e9ff);
					s.accent(hips, new Vec3(side * .24, -1, -.2), .05, .45f, 0x91e9ff);
				}
			}
			case "sifang_jie" -> {
				for (int i = 0; i < 4; i++) {
					double a = i * Math.PI / 2;
					// Rotating the offset (5.5, 5.5) by a quarter turn each step gives the corners
					// of an 11-wide square. For a = 0, p is (5.5, 0, 5.5) and q is (5.5, 0, -5.5),
					// so the four iterations build the four walls.
					var p = new Vec3(Math.cos(a) * 5.5 - Math.sin(a) * 5.5, 0, Math.sin(a) * 5.5 + Math.cos(a) * 5.5);
					var q = new Vec3(Math.cos(a) * 5.5 + Math.sin(a) * 5.5, 0, Math.sin(a) * 5.5 - Math.cos(a) * 5.5);
					s.patch(p, q, q.m_82520_(0, 4, 0), p.m_82520_(0, 4, 0), 0x7adef4, .075f);
					s.accent(p, p.m_82520_(0, 4, 0), .1, .9f, 0x91e9ff);
					s.accent(p.m_82520_(0, 4, 0), q.m_82520_(0, 4, 0), .07, .75f, 0x91e9ff);
					// The scan line climbs 0.06 per age unit and wraps at the wall height of 4.
					double y = (age * .06) % 4;
					s.accent(p.m_82520_(0, y, 0), q.m_82520_(0, y, 0), .045, .5f, 0x91e9ff);
				}
			}
			case "yaoguang_shan" -> {
				s.mote(Vec3.f_82478_, .55, 0xeffff0, 1);
				sparks(s, t, 32, 3, 1.6, 0xffe19a);
			}
			case "wind_blade" -> {
				for (int i = 0; i < 20; i++) {
					// The arc spans -2 to 2 rad on a 1.6 radius, and the 0.82 scale gives the
					// strip its inner edge.
					double a = ((i / 20.0) - .5) * 4, b = (((i + 1) / 20.0) - .5) * 4, r = 1.6;
					var p = new Vec3(Math.sin(a) * r, 0, Math.cos(a) * r);
					var q = new Vec3(Math.sin(b) * r, 0, Math.cos(b) * r);
					s.patch(p, q, q.m_82490_(.82), p.m_82490_(.82), 0x9be7de, .14f);
				}
				sparks(s, t, 9, 1, .5, 0x91e9ff);
			}
			case "lingzhi_bullet" -> {
				s.mote(Vec3.f_82478_, .16, 0x8aff77, 1);
				ring(s, Vec3.f_82478_, .18, t, 2, 0xeffff0, .025);
			}
			case "tianguang_guansha" -> {
				// Nothing is drawn before age 20; from then on the beam and its sparks appear.
				if (age < 20)
					return;
				s.accent(Vec3.f_82478_, new Vec3(0, 16, 0), .23, 1, 0xeffff0);
				sparks(s, t, 20, 1.4, 8, 0xffe19a);
			}
			case "shixu_chiliu" -> {
				for (int i = 0; i < 12; i++) {
					double a = i * Math.PI / 6;
					var p = new Vec3(Math.cos(a) * 1.6, 1 + Math.sin(a) * 1.6, 0);
					s.accent(p, p.m_82490_(.88).m_82520_(0, .12, 0), .032, .8f, 0xffe19a);
				}
				var c = new Vec3(0, 1, 0);
				s.accent(c, c.m_82520_(Math.cos(t * .12) * 1.1, Math.sin(t * .12) * 1.1, 0), .05, .8f, 0xeffff0);
				s.accent(c, c.m_82520_(Math.cos(t * .5) * .75, Math.sin(t * .5) * .75, 0), .035, .65f, 0xd898ff);
				sparks(s, t * .08, 16, 1.8, 1.5, 0xd898ff);
			}
			case "light_beam_attack" -> {
				// The sphere breathes slightly, with radius between 0.445 and 0.475.
				double radius = .46 + Math.sin(age * .136) * .015;
				for (int latitude = 0; latitude < 10; latitude++) {
					for (int longitude = 0; longitude < 20; longitude++) {
						double su0 = longitude * Math.PI / 10, su1 = (longitude + 1) * Math.PI / 10;
						double sv0 = latitude * Math.PI / 10, sv1 = (latitude + 1) * Math.PI / 10;
						var normal = sphere((su0 + su1) / 2, (sv0 + sv1) / 2, 1);
						// Because of the max with 0, light never drops below 0.55, so the side
						// facing away from the fixed direction stays dimly lit instead of black.
						double light = .55 + .45 * Math.max(0, normal.m_82526_(new Vec3(-.4, .7, .5).m_82541_()));
						// Each channel scales a base of 255, 238 and 160 by light and packs them
						// into 0xRRGGBB. At light 1 this gives 0xffeea0; at 0.55 it gives 140, 130
						// and 88.
						var shade = (int) (255 * light) << 16 | (int) (238 * light) << 8 | (int) (160 * light);
						s.patch(sphere(su0, sv0, radius), sphere(su1, sv0, radius),
								sphere(su1, sv1, radius), sphere(su0, sv1, radius), shade, .9f);
					}
				}
				s.mote(Vec3.f_82478_, .15, 0xffe19a, .4f);
			}
			case "suigui_xingyun" -> {
				shards(s, t, 18, 2.2, 0xffe19a);
				sparks(s, t, 28, 2.5, 4, 0xeffff0);
			}
			case "yuangang_hujie" -> {
				shell(s, 1, 0xc2edc9, .05f, 12, 5);
				for (int i = 0; i < 3; i++)
					ring(s, new Vec3(0, .1 * i, 0), 1 - .05 * i, t + i, 0, 0xeffff0, .025);
			}
			case "tianfeng_zhui" -> {
				// The effect ends at age 44: ages below 20 show the falling cone and ages 20–43
				// show the spreading gust.
				if (age >= 44)
					return;
				if (age < 20) {
					// fall stays 0 until age 12 and then reaches 1 at age 20. At age 16 fall is
					// 0.5, so height is 8 * (1 - 0.25) = 6 and radius is 2.8 - 0.45 = 2.35.
					double fall = Math.max(0, (age - 12) / 8);
					double height = 8 * (1 - fall * fall), radius = 2.8 - fall * .9;
					for (int i = 0; i < 16; i++) {
						double a = i * Math.PI / 8, b = (i + 1) * Math.PI / 8;
						s.patch(new Vec3(0, height - .45, 0), new Vec3(Math.cos(a) * radius, height, Math.sin(a) * radius),
								new Vec3(0, height + .65, 0), new Vec3(Math.cos(b) * radius, height, Math.sin(b) * radius),
								0x91e9ff, .1f);
					}
				} else {
					// progress runs from 0 at age 20 toward 1 at age 44, pushing streaks outward
					// by 3 to 6 units times progress while their alpha falls from 0.6 to 0.
					double progress = (age - 20) / 24;
					for (int i = 0; i < 24; i++) {
						double a = i * 2.4, r = .8 + progress * (3 + i % 4);
						var p = new Vec3(Math.cos(a) * r, .15 + (1 - progress) * (i % 3) * .18, Math.sin(a) * r);
						s.accent(p, p.m_82520_(Math.cos(a) * .65, .05, Math.sin(a) * .65), .025,
								(float) (1 - progress) * .6f, 0xeffff0);
					}
				}
			}
			default -> {
			}
		}
	}

	/**
	 * Returns a point on the scar curve for angle a: x = 1.9 sin a, y = 0.45 cos a, and t wobbles
	 * z by up to ±0.08.
	 */
	private static Vec3 scar(double a, double t) {
		return new Vec3(Math.sin(a) * 1.9, Math.cos(a) * .45, Math.cos(a) * 1.1 + Math.sin(t) * .08);
	}

	/**
	 * Emits one four-point diamond with width w and length l around p, plus a centre accent from
	 * its first point to its third point, both in colour c.
	 */
	private static void blade(SpellRibbonShapes.Sink s, Vec3 p, double w, double l, int c) {
		var a = p.m_82520_(0, 0, l * .5); var b = p.m_82520_(w, 0, -l * .25); var d = p.m_82520_(0, 0, -l * .5);
		var e = p.m_82520_(-w, 0, -l * .25);
		s.patch(a, b, d, e, c, .55f); s.accent(a, d, .035, .9f, c);
	}

	/**
	 * Draws a glyph of size r around p: a long stroke from the points at r * 1.7 and -r, three
	 * equal strokes at steps of 0.6r, and one slanted stroke from the top.
	 */
	private static void rune(SpellRibbonShapes.Sink s, Vec3 p, double r, int c) {
		var top = p.m_82520_(0, r * 1.7, 0);
		var bot = p.m_82520_(0, -r, 0);
		s.accent(top, bot, .022, .8f, c);
		for (int j = 0; j < 3; j++)
			s.accent(p.m_82520_(-r, j * r * .6, 0), p.m_82520_(r, j * r * .6, 0), .02, .75f, c);
		s.accent(top, p.m_82520_(r * .65, r, 0), .02, .7f, c);
	}

	/**
	 * Emits 32 accents of π/16 each, closing a full circle of radius r about c; t turns the
	 * starting angle, so feeding it a time value spins the ring.
	 */
	private static void ring(SpellRibbonShapes.Sink s, Vec3 c, double r, double t, int axis, int color, double width) {
		for (int i = 0; i < 32; i++) {
			double a = t + i * Math.PI / 16, b = t + (i + 1) * Math.PI / 16;
			var p = circle(a, r, axis); var q = circle(b, r, axis);
			s.accent(c.m_82549_(p), c.m_82549_(q), width, .65f, color);
		}
	}

	/**
	 * Axis 0 lies in the XZ plane, axis 1 in the YZ plane, and any other value in the XY plane.
	 */
	private static Vec3 circle(double a, double r, int axis) {
		return axis == 0 ? new Vec3(Math.cos(a) * r, 0, Math.sin(a) * r)
				: axis == 1 ? new Vec3(0, Math.cos(a) * r, Math.sin(a) * r) : new Vec3(Math.cos(a) * r, Math.sin(a) * r, 0);
	}

	/**
	 * Each spark has a fixed angle step plus a drift of 0.6t, and u cycles from 0 to 1. u scales
	 * the spread radius r, moves height from -0.15h to 0.85h and sets alpha 1 - u; sizes repeat as
	 * 0.025, 0.037 and 0.049.
	 */
	private static void sparks(SpellRibbonShapes.Sink s, double t, int count, double r, double h, int color) {
		for (int i = 0; i < count; i++) {
			double a = i * 2.399963 + t * .6, u = ((double) i / count + t * .13) % 1;
			s.mote(new Vec3(Math.cos(a) * r * u, (u - .15) * h, Math.sin(a) * r * u), .025 + (i % 3) * .012,
					color, (float) (1 - u));
		}
	}

	/**
	 * Shard radii repeat at 0.5, 0.66, 0.82 and 0.98 of radius, and depths step from -0.4 to -2.8.
	 * The cycles of 3, 4 and 5 in size and depth keep neighbouring shards from matching.
	 */
	private static void shards(SpellRibbonShapes.Sink s, double t, int count, double radius, int color) {
		for (int i = 0; i < count; i++) {
			double a = t + i * 2.4, r = radius * (.5 + (i % 4) * .16);
			var p = new Vec3(Math.cos(a) * r, Math.sin(a) * r, -.4 - (i % 5) * .6);
			blade(s, p, .08 + (i % 3) * .045, .35 + (i % 4) * .15, color);
			s.accent(p, p.m_82520_(0, .15, -.75), .035, .5f, 0xeffff0);
		}
	}

	/**
	 * Tiles a sphere of radius r with rows bands from pole to pole and n slices around, so rows *
	 * n patches in total, for example 8 × 4 = 32, all with colour c and the given float a.
	 */
	private static void shell(SpellRibbonShapes.Sink s, double r, int c, float a, int n, int rows) {
		for (int lat = 0; lat < rows; lat++) {
			for (int lon = 0; lon < n; lon++) {
				double u0 = lon * Math.PI * 2 / n, u1 = (lon + 1) * Math.PI * 2 / n;
				double v0 = lat * Math.PI / rows, v1 = (lat + 1) * Math.PI / rows;
				s.patch(sphere(u0, v0, r), sphere(u1, v0, r), sphere(u1, v1, r), sphere(u0, v1, r), c, a);
			}
		}
	}

	/**
	 * v is measured from +Y, so v = 0 gives (0, r, 0) and v = π gives (0, -r, 0), while u turns
	 * around the Y axis.
	 */
	private static Vec3 sphere(double u, double v, double r) {
		return new Vec3(Math.cos(u) * Math.sin(v) * r, Math.cos(v) * r, Math.sin(u) * Math.sin(v) * r);
	}
}
