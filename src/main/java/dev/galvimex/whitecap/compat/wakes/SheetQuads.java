package dev.galvimex.whitecap.compat.wakes;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.galvimex.whitecap.render.SheetCorners;

import net.minecraft.world.phys.Vec3;

/** Passes vertices on, re-laying flat rectangular quads over the sheet's corner heights. */
public final class SheetQuads implements VertexConsumer {
	private static final float SOURCE_HEIGHT = 0.8888889f;
	/** Widest quad side, in blocks, that is laid onto the sheet. */
	private static final int MAX_DIM = 16;
	/** Tolerance for a coordinate to count as level or whole. */
	private static final float WHOLE = 1.0e-3f;

	/**
	 * A single shared instance: over() resets it, so only one wrapping may be in progress at a
	 * time.
	 */
	private static final SheetQuads INSTANCE = new SheetQuads();

	private VertexConsumer out;
	private double camX, camY, camZ;

	private int count;
	private final float[] px = new float[4], py = new float[4], pz = new float[4];
	private final float[] u = new float[4], v = new float[4];
	private final int[] color = new int[4], overlayU = new int[4], overlayV = new int[4];
	private final int[] lightU = new int[4], lightV = new int[4];
	private final float[] nx = new float[4], ny = new float[4], nz = new float[4];
	/**
	 * Bits for the attributes set since the quad's first vertex; only those attributes are written
	 * out again.
	 */
	private int seen;
	private static final int UV = 1, COLOR = 2, OVERLAY = 4, LIGHT = 8, NORMAL = 16;

	/** The corner heights for the quad in flight: up to 17x17, row by row. */
	private float[] lift = new float[289];
	private boolean patch;

	private SheetQuads() {}

	static SheetQuads over(VertexConsumer out, Vec3 cam) {
		// Returns null when the sheet has no corners for this camera, and the caller draws
		// directly.
		if (!SheetCorners.begin(cam)) return null;
		var q = INSTANCE;
		q.out = out;
		q.camX = cam.x;
		q.camY = cam.y;
		q.camZ = cam.z;
		q.count = 0;
		return q;
	}

	void finish() {
		// Only a complete quad can be laid; any leftover vertices pass through unchanged.
		if (count == 4) quad();
		else for (int i = 0; i < count; i++) passOn(i);
		count = 0;
		out = null;
	}

	/** How far the heightfield floats off the geometry, by distance from the camera. */
	static float bias(float dist) {
		// With a dist of 100, this gives 0.004 + 0.02 = 0.024 blocks.
		return 0.004f + 0.0002f * dist + 0.0f * dist * dist;
	}

	@Override
	public VertexConsumer addVertex(float x, float y, float z) {
		// Queued up to a fourth vertex, a quad is flushed only once the next one arrives or
		// finish() is called.
		if (count == 4) quad(); // a fifth vertex starts the next quad
		int i = count++;
		px[i] = x; py[i] = y; pz[i] = z;
		if (i == 0) seen = 0;
		return this;
	}

	@Override
	public VertexConsumer setColor(int r, int g, int b, int a) {
		return setColor((a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF));
	}

	@Override public VertexConsumer setColor(int argb) {
		// Attributes arriving before any vertex are dropped.
		if (count > 0) { color[count - 1] = argb; seen |= COLOR; }
		return this;
	}
	@Override public VertexConsumer setUv(float u, float v) {
		if (count > 0) { this.u[count - 1] = u; this.v[count - 1] = v; seen |= UV; }
		return this;
	}
	@Override public VertexConsumer setUv1(int u, int v) {
		if (count > 0) { overlayU[count - 1] = u; overlayV[count - 1] = v; seen |= OVERLAY; }
		return this;
	}
	@Override public VertexConsumer setUv2(int u, int v) {
		if (count > 0) { lightU[count - 1] = u; lightV[count - 1] = v; seen |= LIGHT; }
		return this;
	}
	@Override public VertexConsumer setNormal(float x, float y, float z) {
		if (count > 0) { nx[count - 1] = x; ny[count - 1] = y; nz[count - 1] = z; seen |= NORMAL; }
		return this;
	}

	private void quad() {
		count = 0;
		patch = false;
		if (lay()) WakeDecals.onSheet++;
		else {
			for (int i = 0; i < 4; i++) passOn(i);
			if (patch) WakeDecals.handedBack++;
		}
	}

	/** True when the quad was laid onto the sheet; otherwise it is passed on unchanged. */
	private boolean lay() {
		if (WakesProbe.bypass) return false;
		float y = py[0];
		// Every corner must lie within WHOLE of py[0], so sloped quads pass on untouched.
		if (Math.abs(py[1] - y) > WHOLE || Math.abs(py[2] - y) > WHOLE || Math.abs(py[3] - y) > WHOLE) return false;
		// the quad must be an axis-aligned rectangle
		if (Math.abs(px[1] - px[0]) > WHOLE || Math.abs(px[3] - px[2]) > WHOLE
			|| Math.abs(pz[3] - pz[0]) > WHOLE || Math.abs(pz[2] - pz[1]) > WHOLE) return false;

		double wx = camX + px[0], wz = camZ + pz[0];
		long x0 = Math.round(wx);
		long z0 = Math.round(wz);
		int dimX = Math.round(px[2] - px[0]);
		int dimZ = Math.round(pz[2] - pz[0]);
		// The origin must be block-aligned in world space, since corner heights are looked up per
		// whole block.
		if (Math.abs(wx - x0) > WHOLE || Math.abs(wz - z0) > WHOLE) return false;
		if (dimX < 1 || dimZ < 1 || dimX > MAX_DIM || dimZ > MAX_DIM) return false;
		if (Math.abs(px[2] - px[0] - dimX) > WHOLE || Math.abs(pz[2] - pz[0] - dimZ) > WHOLE) return false;
		// From here on the quad has the right shape; if it still passes on, it is counted as
		// handedBack.
		patch = true;

		int surfaceY = (int) Math.floor(camY + y);
		float base = surfaceY + SOURCE_HEIGHT;
		int nxc = dimX + 1;

		// A corner with no height from the sheet takes a small epsilon instead.
		boolean any = false;
		float sum = 0;
		for (int j = 0; j <= dimZ; j++) {
			for (int i = 0; i <= dimX; i++) {
				int cx = (int) x0 + i;
				int cz = (int) z0 + j;
				float l = SheetCorners.lift(cx, cz, surfaceY, base);
				if (Float.isNaN(l)) l = SheetCorners.epsilon(cx, base, cz);
				else any = true;
				lift[j * nxc + i] = l;
				sum += l;
			}
		}
		// If no corner touches the sheet, there is nothing to lay, and the quad goes through
		// unchanged.
		if (!any) return false;

		// Lift the heightfield so it lies over the geometry: the surface's
		// average height seats it, and the bias pushes it toward the camera.
		double middle = base + sum / (nxc * (dimZ + 1));
		float dist = SheetCorners.distance(x0 + 0.5 * dimX, middle, z0 + 0.5 * dimZ);
		// The sign follows which side of the surface the camera is on, so the offset always points
		// toward the viewer.
		float bias = camY >= middle ? bias(dist) : -bias(dist);
		double oy = base - camY + bias;
		float invX = 1.0f / dimX;
		float invZ = 1.0f / dimZ;
		// The quad is split into dimX*dimZ unit quads, each with the original corner order
		// 0,1,2,3.
		for (int j = 0; j < dimZ; j++) {
			for (int i = 0; i < dimX; i++) {
				corner(i, j, nxc, oy, invX, invZ);
				corner(i, j + 1, nxc, oy, invX, invZ);
				corner(i + 1, j + 1, nxc, oy, invX, invZ);
				corner(i + 1, j, nxc, oy, invX, invZ);
			}
		}
		return true;
	}

	/** One corner of one block quad, interpolated from the original quad's four corners. */
	private void corner(int i, int j, int nxc, double oy, float invX, float invZ) {
		float fx = i * invX;
		float fz = j * invZ;
		// Heights are camera-relative: oy already takes camY away.
		var c = out.addVertex(px[0] + i, (float) (oy + lift[j * nxc + i]), pz[0] + j);
		// Color, overlay and normal come from vertex 0 alone, while UV and light are
		// interpolated.
		if ((seen & COLOR) != 0) c.setColor(color[0]);
		if ((seen & UV) != 0) c.setUv(bilinear(u, fx, fz), bilinear(v, fx, fz));
		if ((seen & OVERLAY) != 0) c.setUv1(overlayU[0], overlayV[0]);
		if ((seen & LIGHT) != 0) c.setUv2(Math.round(bilinear(lightU, fx, fz)), Math.round(bilinear(lightV, fx, fz)));
		if ((seen & NORMAL) != 0) c.setNormal(nx[0], ny[0], nz[0]);
	}

	private static float bilinear(float[] a, float fx, float fz) {
		// Corners are 0 near-left, 3 near-right, 1 far-left and 2 far-right, the layout that lay()
		// checks.
		float near = a[0] + (a[3] - a[0]) * fx;
		float far = a[1] + (a[2] - a[1]) * fx;
		return near + (far - near) * fz;
	}

	private static float bilinear(int[] a, float fx, float fz) {
		float near = a[0] + (a[3] - a[0]) * fx;
		float far = a[1] + (a[2] - a[1]) * fx;
		return near + (far - near) * fz;
	}

	private void passOn(int i) {
		var c = out.addVertex(px[i], py[i], pz[i]);
		if ((seen & COLOR) != 0) c.setColor(color[i]);
		if ((seen & UV) != 0) c.setUv(u[i], v[i]);
		if ((seen & OVERLAY) != 0) c.setUv1(overlayU[i], overlayV[i]);
		if ((seen & LIGHT) != 0) c.setUv2(lightU[i], lightV[i]);
		if ((seen & NORMAL) != 0) c.setNormal(nx[i], ny[i], nz[i]);
	}
}
