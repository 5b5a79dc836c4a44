/*
 * Renders asteroid entities from an OBJ model that the constructor reads once and scales so its
 * farthest vertex lies at radius 1. For each entity, the mesh positions are pushed in by crater
 * bowls and out by crater rims, and smoothed normals are rebuilt per weld group. The result is
 * cached per entity and reused while entity.craters() returns the same list instance. m_7392_
 * positions and spins that unit mesh, scales it to the entity's diameter, and emits every triangle
 * as a quad. If loading failed, only the super render runs.
 */
package com.example.immortal_cultivation_mod.client.renderer;

import com.example.immortal_cultivation_mod.entity.AsteroidEntity;
import com.example.immortal_cultivation_mod.forgecompat.VertexCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Vector2f;
import org.joml.Vector3f;
import org.slf4j.Logger;

public final class AsteroidRenderer extends EntityRenderer<AsteroidEntity> {

	private static final ResourceLocation TEXTURE = new ResourceLocation(
		"immortal_cultivation_mod",
		"textures/entity/asteroid.png"
	);
	private static final ResourceLocation MODEL = new ResourceLocation(
		"immortal_cultivation_mod",
		"models/entity/asteroid.obj"
	);
	private static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * Lower bound for the block light the asteroid model is rendered with, so it is
	 * never drawn completely dark.
	 */
	private static final int MINIMUM_BLOCK_LIGHT = 7;

	/**
	 * This is null when loadObj failed, and m_7392_ then goes straight to the super render.
	 */
	private final Mesh mesh;
	/**
	 * Weak keys let an entry go once its entity is no longer strongly referenced anywhere else.
	 */
	private final Map<AsteroidEntity, CachedGeometry> geometryCache = new WeakHashMap<>();

	public AsteroidRenderer(EntityRendererProvider.Context context) {
		super(context);
		this.f_114477_ = 0.0F;
		// The OBJ is read only once here, so every asteroid this renderer draws shares the same
		// base mesh.
		this.mesh = loadObj();
	}

	@Override
	public void m_7392_(
		AsteroidEntity entity,
		float entityYaw,
		float partialTick,
		PoseStack poseStack,
		MultiBufferSource buffer,
		int packedLight
	) {
		if (mesh == null) {
			super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
			return;
		}

		CachedGeometry geometry = geometry(entity);
		poseStack.m_85836_();

		// The mesh has radius 1, so the offset (0, diameter/2, 0) and a factor of diameter/2 on
		// all axes fit it to the diameter. For example, a 6-block asteroid gets an offset of 3 and
		// a scale of 3.
		float diameter = entity.diameterBlocks();
		poseStack.m_85837_(0.0D, diameter * 0.5D, 0.0D);
		poseStack.m_252781_(Axis.f_252436_.m_252977_(entity.spinYDegrees(partialTick)));
		poseStack.m_252781_(Axis.f_252529_.m_252977_(entity.spinXDegrees(partialTick)));
		poseStack.m_252781_(Axis.f_252403_.m_252977_(entity.spinZDegrees(partialTick)));
		poseStack.m_85841_(diameter * 0.5F, diameter * 0.5F, diameter * 0.5F);

		PoseStack.Pose pose = poseStack.m_85850_();
		Matrix4f poseMatrix = pose.m_252922_();
		// The first part of packedLight, read by LightTexture.m_109883_, is raised to at least
		// MINIMUM_BLOCK_LIGHT and then repacked with the second part. For example, 3 becomes 7 and
		// 12 stays 12.
		int modelLight = LightTexture.m_109885_(
			Math.max(MINIMUM_BLOCK_LIGHT, LightTexture.m_109883_(packedLight)),
			LightTexture.m_109894_(packedLight)
		);
		VertexConsumer vertices = buffer.m_6299_(RenderType.m_110446_(TEXTURE));

		for (Face face : mesh.faces()) {
			// Each triangle is emitted as a quad whose last corner repeats the third one.
			for (int emittedCorner = 0; emittedCorner < 4; emittedCorner++) {
				// Corners 0, 1, 2 and then 2 again are emitted.
				int corner = Math.min(emittedCorner, 2);
				ObjVertex reference = mesh.vertices().get(face.indices()[corner]);
				int positionIndex = reference.positionIndex();
				// Position and normal come from the per-entity arrays through positionIndex and
				// its weld group, while the UV belongs to the face corner. Corners on a UV seam
				// therefore keep separate UVs but share one normal.
				Vector3f position = geometry.positions()[positionIndex];
				Vector3f normal = geometry.normals()[mesh.weldIndices()[positionIndex]];

				// v is flipped as 1 - v because OBJ texture coordinates start at the bottom edge
				// of the image.
				VertexCompat.normal(
					VertexCompat.vertex(vertices, poseMatrix, position.x, position.y, position.z)
						.m_6122_(255, 255, 255, 255)
						.m_7421_(reference.uv().x, 1.0F - reference.uv().y)
						.m_86008_(OverlayTexture.f_118083_)
						.m_85969_(modelLight),
					pose,
					normal.x,
					normal.y,
					normal.z
				).m_5752_();
			}
		}

		// m_85849_ pairs with the m_85836_ before drawing, so the super render runs without the
		// asteroid transform.
		poseStack.m_85849_();
		super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
	}

	/**
	 * Returns deformed positions and normals for the entity's current craters, rebuilding them
	 * only on a cache miss.
	 */
	private CachedGeometry geometry(AsteroidEntity entity) {
		List<AsteroidEntity.Crater> craters = entity.craters();
		CachedGeometry cached = geometryCache.get(entity);
		// The comparison is by reference. A new list from craters() forces a rebuild even when its
		// contents are equal, and a list changed in place does not force one.
		if (cached != null && cached.craterState() == craters) {
			return cached;
		}

		float[] innerEdges = new float[craters.size()];
		float[] outerEdges = new float[craters.size()];
		for (int index = 0; index < craters.size(); index++) {
			// The radius is at least 0.24, which keeps innerEdge below 1 so deform never divides
			// by zero. For example, r = 0.5 gives innerEdge = cos 0.5 ≈ 0.878 and outerEdge = cos
			// 0.59 ≈ 0.831.
			float visualRadius = Math.max(0.24F, craters.get(index).angularRadius());
			innerEdges[index] = (float) Math.cos(visualRadius);
			outerEdges[index] = (float) Math.cos(visualRadius * 1.18F);
		}

		Vector3f[] positions = new Vector3f[mesh.positions().size()];
		for (int index = 0; index < positions.length; index++) {
			positions[index] = deform(mesh.positions().get(index), craters, innerEdges, outerEdges);
		}

		// There is one normal per weld group, not per position, so coinciding positions are shaded
		// alike.
		Vector3f[] normals = new Vector3f[mesh.weldCount()];
		for (int index = 0; index < normals.length; index++) {
			normals[index] = new Vector3f();
		}
		for (Face face : mesh.faces()) {
			int firstIndex = mesh.vertices().get(face.indices()[0]).positionIndex();
			int secondIndex = mesh.vertices().get(face.indices()[1]).positionIndex();
			int thirdIndex = mesh.vertices().get(face.indices()[2]).positionIndex();
			// The cross product's length is twice the triangle's area, so larger faces count more
			// in each summed normal.
			Vector3f faceNormal = new Vector3f(positions[secondIndex]).sub(positions[firstIndex])
				.cross(new Vector3f(positions[thirdIndex]).sub(positions[firstIndex]));
			// Near-zero faces are skipped so they add no direction to the sum.
			if (faceNormal.lengthSquared() < 1.0e-10F) {
				continue;
			}
			normals[mesh.weldIndices()[firstIndex]].add(faceNormal);
			normals[mesh.weldIndices()[secondIndex]].add(faceNormal);
			normals[mesh.weldIndices()[thirdIndex]].add(faceNormal);
		}
		// A group whose sum stays near zero falls back to straight up instead of being normalized.
		for (Vector3f normal : normals) {
			if (normal.lengthSquared() > 1.0e-10F) {
				normal.normalize();
			} else {
				normal.set(0.0F, 1.0F, 0.0F);
			}
		}

		// The exact crater list instance is kept so the next call can compare against it by
		// reference.
		CachedGeometry result = new CachedGeometry(craters, positions, normals);
		geometryCache.put(entity, result);
		return result;
	}

	/**
	 * Moves a point along its own direction from the center. The crater bowls add up, but only the
	 * strongest rim is used.
	 */
	private static Vector3f deform(
		Vector3f original,
		List<AsteroidEntity.Crater> craters,
		float[] innerEdges,
		float[] outerEdges
	) {
		float radius = original.length();
		float directionX = original.x / radius;
		float directionY = original.y / radius;
		float directionZ = original.z / radius;
		float depression = 0.0F;
		float rim = 0.0F;

		for (int index = 0; index < craters.size(); index++) {
			AsteroidEntity.Crater crater = craters.get(index);
			// This is compared with cosines, so it acts as the cosine of the angle to the crater
			// only when the crater vector has length 1.
			float alignment = directionX * crater.x()
				+ directionY * crater.y()
				+ directionZ * crater.z();
			float innerEdge = innerEdges[index];
			float outerEdge = outerEdges[index];
			if (alignment <= outerEdge) {
				continue;
			}
			if (alignment >= innerEdge) {
				// local is 0 at the inner edge and 1 at the crater center, and smoothstep turns
				// that into 3l² - 2l³. At the center, a depth of 0.3 removes 30% of the radius.
				float local = (alignment - innerEdge) / (1.0F - innerEdge);
				float smooth = local * local * (3.0F - 2.0F * local);
				depression += crater.depth() * smooth;
			} else {
				float edge = (alignment - outerEdge) / (innerEdge - outerEdge);
				// The sine peaks in the middle of the ring. With a depth of 0.3, edge = 0.5 gives
				// a rim of 0.3 × 0.14 = 0.042.
				rim = Math.max(rim, (float) Math.sin(edge * Math.PI) * crater.depth() * 0.14F);
			}
		}

		// The radius never drops below 52% of the original. Two overlapping craters of depth 0.3
		// give 1 - 0.6 = 0.4, which is raised to 0.52.
		float changedRadius = radius * Math.max(0.52F, 1.0F - depression + rim);
		return new Vector3f(
			directionX * changedRadius,
			directionY * changedRadius,
			directionZ * changedRadius
		);
	}

	/**
	 * Parses v, vt and f lines and ignores all other lines, including vn, because normals are
	 * rebuilt from the deformed positions.
	 */
	private static Mesh loadObj() {
		List<Vector3f> positions = new ArrayList<>();
		List<Vector2f> uvs = new ArrayList<>();
		List<ObjVertex> vertices = new ArrayList<>();
		List<Face> faces = new ArrayList<>();

		try (BufferedReader reader = new BufferedReader(
			new InputStreamReader(
				Minecraft.m_91087_().m_91098_().m_215593_(MODEL).m_215507_(),
				StandardCharsets.UTF_8
			)
		)) {
			String line;
			while ((line = reader.readLine()) != null) {
				// A v line needs three numbers, a vt line two, and an f line at least three
				// corners. Shorter lines are dropped without an error.
				String[] parts = line.trim().split("\\s+");
				if (parts.length < 2) {
					continue;
				}
				if (parts[0].equals("v") && parts.length >= 4) {
					positions.add(new Vector3f(
						Float.parseFloat(parts[1]),
						Float.parseFloat(parts[2]),
						Float.parseFloat(parts[3])
					));
				} else if (parts[0].equals("vt") && parts.length >= 3) {
					uvs.add(new Vector2f(
						Float.parseFloat(parts[1]),
						Float.parseFloat(parts[2])
					));
				} else if (parts[0].equals("f") && parts.length >= 4) {
					// Each face corner becomes its own ObjVertex with its own copy of the UV, even
					// when positions repeat.
					int[] faceVertices = new int[parts.length - 1];
					for (int index = 1; index < parts.length; index++) {
						String[] references = parts[index].split("/");
						int positionIndex = objIndex(references[0], positions.size());
						Vector2f uv = references.length > 1 && !references[1].isEmpty()
							? uvs.get(objIndex(references[1], uvs.size()))
							: new Vector2f();
						faceVertices[index - 1] = vertices.size();
						vertices.add(new ObjVertex(positionIndex, new Vector2f(uv)));
					}
					// Split polygons into a triangle fan.
					for (int index = 1; index < faceVertices.length - 1; index++) {
						// A polygon with n corners gives n - 2 triangles. For example, a quad a b
						// c d becomes (a b c) and (a c d).
						faces.add(new Face(new int[] {
							faceVertices[0],
							faceVertices[index],
							faceVertices[index + 1]
						}));
					}
				}
			}
		} catch (IOException | RuntimeException exception) {
			// Any read, parse or index failure ends up here, and null makes the renderer use only
			// the super render.
			LOGGER.error("Could not load asteroid OBJ", exception);
			return null;
		}

		float maximumRadius = 0.0F;
		for (Vector3f position : positions) {
			maximumRadius = Math.max(maximumRadius, position.length());
		}
		// This rejects a file with no faces, or one whose points all sit at the origin, where the
		// scale below would divide by about zero.
		if (maximumRadius < 1.0e-6F || faces.isEmpty()) {
			LOGGER.error("Asteroid OBJ did not contain a usable mesh");
			return null;
		}

		// Normalize the model once so one vertex set can be reused for every entity.
		float normalization = 1.0F / maximumRadius;
		for (Vector3f position : positions) {
			position.mul(normalization);
		}

		// Positions that coincide after rounding share one smoothed normal.
		Map<PositionKey, Integer> weldGroups = new HashMap<>();
		int[] weldIndices = new int[positions.size()];
		for (int index = 0; index < positions.size(); index++) {
			Vector3f position = positions.get(index);
			// The rounding uses a grid of 1e-5 on the already normalized model.
			PositionKey key = new PositionKey(
				Math.round(position.x * 100_000.0F),
				Math.round(position.y * 100_000.0F),
				Math.round(position.z * 100_000.0F)
			);
			// The lambda runs before the insert, so new groups get the ids 0, 1, 2 and so on in
			// the order they are first seen.
			weldIndices[index] = weldGroups.computeIfAbsent(key, ignored -> weldGroups.size());
		}

		// The lists become unmodifiable copies, while weldIndices is stored as the same array.
		return new Mesh(
			List.copyOf(positions),
			List.copyOf(vertices),
			List.copyOf(faces),
			weldIndices,
			weldGroups.size()
		);
	}

	// Converts a 1-based or negative (relative) OBJ index to a 0-based list index.
	private static int objIndex(String value, int size) {
		// For example, "3" gives 2, and "-1" with 10 elements already read gives 9. That is why
		// callers pass the size at the moment the line is parsed.
		int parsed = Integer.parseInt(value);
		return parsed > 0 ? parsed - 1 : size + parsed;
	}

	@Override
	public ResourceLocation m_5478_(AsteroidEntity entity) {
		return TEXTURE;
	}

	/**
	 * weldIndices maps each position index to its weld group, and weldCount sets the size of the
	 * normals array.
	 */
	private record Mesh(
		List<Vector3f> positions,
		List<ObjVertex> vertices,
		List<Face> faces,
		int[] weldIndices,
		int weldCount
	) {
	}

	/**
	 * craterState is the list instance the arrays were built from, and the cache hit test compares
	 * against it.
	 */
	private record CachedGeometry(
		List<AsteroidEntity.Crater> craterState,
		Vector3f[] positions,
		Vector3f[] normals
	) {
	}

	/**
	 * One face corner: an index into positions plus the UV given for that corner.
	 */
	private record ObjVertex(int positionIndex, Vector2f uv) {
	}

	/**
	 * Always three indices into vertices, because loadObj splits every polygon into triangles.
	 */
	private record Face(int[] indices) {
	}

	/**
	 * Rounded coordinates used as a key, so positions on the same grid point fall into one weld
	 * group.
	 */
	private record PositionKey(int x, int y, int z) {
	}
}
