package dev.galvimex.whitecap.field;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.Arrays;

import net.minecraft.util.Mth;

/**
 * The shore field for one 80x80 solve area (the centre chunk plus MARGIN
 * blocks on every side): resolves the columns ColumnChunk left undecided and
 * derives shore distance, run-up, and the weights wave amplitude and surf
 * energy are built from.
 *
 * <p>One instance is reused between solves; every work array is allocated
 * once and filled fresh each time.
 */
public final class ShoreSolver {

	/** Blocks of neighbourhood around the centre chunk on every side. */
	public static final int MARGIN = 32;
	/** Width of the solve area in blocks. */
	public static final int W = 80;
	/**
	 * 16 + 2 * MARGIN = 80 blocks across, 6400 cells per array.
	 */
	private static final int CELLS = W * W;
	/** Tiles per side of the 4-block grid oceanness is measured on. */
	private static final int DEC = W / 4;
	/** Reach of the oceanness max filter, in tiles. */
	private static final int DEC_RADIUS = 28 / 4;
	/** The longest run-up inland, in 5/7 cost units. */
	private static final int RUNUP_MAX_I = 40;
	/** A water body narrower than this on both axes that touches neither
	 *  the area's edge nor an unseen cell is enclosed. */
	private static final int ENCLOSED_EXTENT = 30;
	/** Depths over which surf energy fades out. */
	private static final float SURF_SHALLOW = 10f;
	private static final float SURF_DEEP = 22f;
	/** Half-width of the window the river share is taken over. */
	private static final int RIVER_REACH = 6;
	/** Half-width of the window the ocean share is taken over. */
	private static final int SEA_REACH = 8;
	/** Land or other-level cells a 5x5 window needs for its water to count
	 *  as shore. */
	private static final int SIG_MIN = 7;
	/** Half-width of the shelter window. */
	private static final int SHELTER_R = 20;
	/** Reach of the low rock search. */
	private static final int LOW_R = 3;
	/** Blocks from a stream or spill at which waves are back to full. */
	private static final int STREAM_R = 11;
	/** The widest patch awash() turns into water. */
	private static final int AWASH_EXTENT = 8;
	private static final boolean BLOCKS_AWASH = false;
	/** Blocks from a stream or spill within which waves stay calm. */
	private static final float STREAM_CALM = 7.5f;
	private static final float STREAM_LOOK = 6.0f;

	/** Column classification codes. */
	private static final byte DRY = 0, IN_WATER = 1, IN_SOFT = 2, UNKNOWN = 3, ROCK = 4, SPILL = 5, HIDDEN = 6,
			HEAD = 7, CRUST = 8;

	// The 8 neighbours, axis neighbours first, with their 5/7 chamfer costs.
	private static final int[] NX = { 1, -1, 0, 0, 1, 1, -1, -1 };
	/**
	 * Axis neighbours come first, so loops with n < 4 visit only the four axis neighbours.
	 */
	private static final int[] NZ = { 0, 0, 1, -1, 1, -1, 1, -1 };
	private static final int[] NW = { 5, 5, 5, 5, 7, 7, 7, 7 };

	private final byte[] flags = new byte[CELLS];
	private final int[] sy = new int[CELLS];
	private final float[] surfH = new float[CELLS];
	private final byte[] depth = new byte[CELLS];
	private final short[] light = new short[CELLS];
	private final int[] topLandY = new int[CELLS];
	private final byte[] landFull = new byte[CELLS];
	private final int[] tint = new int[CELLS];
	private final byte[] clearance = new byte[CELLS];
	private final float[] coverRaw = new float[CELLS];
	private final float[] cover = new float[CELLS];
	private final int[] dist = new int[CELLS];
	private final boolean[] coast = new boolean[CELLS];
	/** Shore distance in blocks. */
	private final float[] dOut = new float[CELLS];
	private final float[] dLand = new float[CELLS];
	private final float[] blurSrc = new float[CELLS];
	private final float[] energy = new float[CELLS];
	/** The run-up distance inland from the waterline. */
	private final int[] runUp = new int[CELLS];
	private final float[] runUpRef = new float[CELLS];
	/** The water cell that gave each run-up cell its level. */
	private final int[] runUpWater = new int[CELLS];
	private final float[] open = new float[CELLS];
	private final byte[] river = new byte[CELLS];
	private final float[] riverRow = new float[CELLS];
	private final float[] still = new float[CELLS];
	private final byte[] ocean = new byte[CELLS];
	private final float[] sea = new float[CELLS];
	private final float[] shelter = new float[CELLS];
	private final float[] lowGate = new float[CELLS];
	private final byte[] current = new byte[CELLS];
	private final boolean[] heldHead = new boolean[CELLS];
	private final boolean[] crust = new boolean[CELLS];
	private final int[] streamDist = new int[CELLS];
	private final int[] spillDist = new int[CELLS];
	private boolean anyStream, anySpill, anyUndecided;
	private final int[] comp = new int[CELLS];
	private final int[] fill = new int[CELLS];
	private final int[] decRaw = new int[DEC * DEC];
	private final int[] decRow = new int[DEC * DEC];
	/** The deepest water within DEC_RADIUS tiles of each tile. */
	private final int[] decMax = new int[DEC * DEC];
	/**
	 * Shared by chamfer() and runUp(); each clears all eight before seeding.
	 */
	private final IntArrayList[] buckets;

	public ShoreSolver() {
		buckets = new IntArrayList[8];
		for (int i = 0; i < 8; i++)
			buckets[i] = new IntArrayList(256);
	}

	/** The wind heading as a unit direction, and whether waves are kept
	 *  to the ocean. */
	public record Settings(float dirX, float dirZ, boolean oceanOnly) {
		public static Settings of(float headingDegrees, boolean oceanOnly) {
			double h = Math.toRadians(headingDegrees);
			// Heading 0 points along +x and 90 along +z.
			return new Settings((float) Math.cos(h), (float) Math.sin(h), oceanOnly);
		}
	}

	/** Row-major index into the solve area. */
	public static int index(int wx, int wz) {
		return wz * W + wx;
	}

	/** Solves the area covered by a 5x5 row-major chunk neighbourhood. */
	public void solve(ColumnChunk[] neighbourhood, Settings settings) {
		load(neighbourhood);
		if (anyUndecided) { // only needed when undecided codes were loaded
			heads();
			hidden();
			crusts();
		}
		// streams() measures from SPILL cells, so every step that marks them must run before it.
		spills();
		streams();
		erodeCover();
		enclosure();
		rivers();
		seas(settings.oceanOnly());
		shelter();
		lowRocks();
		chamfer();
		// Must follow chamfer(), because washSource() only accepts water whose shore distance is
		// already 0.
		runUp();
		// Must follow runUp(), since land cells take their value from the run-up distance.
		toBlocks();
		// Three passes widen the smoothing to reach about three cells.
		for (int p = 0; p < 3; p++) blur();
		oceanness();
		// Needs decMax from oceanness() and the blurred dOut for its gradient, so it must run
		// last.
		surfEnergy(settings);
	}

	/** Anything ColumnChunk counts passable. */
	public boolean passable(int i) {
		return ColumnChunk.passable(flags[i]);
	}

	/** No data was loaded for this column. */
	public boolean unknown(int i) {
		return flags[i] == UNKNOWN;
	}

	private boolean blank(int i) {
		byte f = flags[i];
		return f == UNKNOWN || f == SPILL;
	}

	/** Soft water; its amplitude is halved. */
	public boolean soft(int i) {
		return flags[i] == IN_SOFT;
	}

	/** A former crust column that lies within two blocks of level water. */
	public boolean crust(int i) {
		return crust[i];
	}

	public int surfaceY(int i) {
		return sy[i];
	}

	/** The water surface height. */
	public float surfH(int i) {
		return surfH[i];
	}

	/** The water column's depth in blocks. */
	public int depth(int i) {
		// Stored as a byte and read unsigned, 0 to 255.
		return depth[i] & 0xff;
	}

	public short light(int i) {
		return light[i];
	}

	/** Top height of the land in the column. */
	public int topLandY(int i) {
		return topLandY[i];
	}

	public int tint(int i) {
		return tint[i];
	}

	public int current(int i) {
		return current[i] & 0xff;
	}

	public int clearance(int i) {
		return clearance[i];
	}

	/** Smoothed shore distance in blocks. */
	public float d(int i) {
		return dOut[i];
	}

	/** Surf energy of a water cell; 0 on land. */
	public float surfEnergy(int i) {
		return energy[i];
	}

	/** The wave amplitude weight: the product of every mask. */
	public float amp(int i) {
		return (soft(i) ? 0.5f : 1.0f) * oceanness(i) * cover[i] * open[i] * still[i] * sea[i] * shelter[i] * lowGate[i]
				* streamGate(i);
	}

	/** Whether the cell's water body is not enclosed. */
	public boolean open(int i) {
		return open[i] > 0f;
	}

	/** How deep the deepest water near the cell is, eased in from 4 to 10
	 *  blocks. */
	public float oceanness(int i) {
		int wx = i % W, wz = i / W;
		// For example, a deepest depth of 7 gives t = 0.5 and a weight of 0.5.
		return smoothstep(4f, 10f, decMax[(wz >> 2) * DEC + (wx >> 2)]);
	}

	public boolean hasRunUp(int i) {
		return runUp[i] != Integer.MAX_VALUE;
	}

	/** The run-up distance in shore-distance units: 0.5 at the waterline,
	 *  falling inland. */
	public float runUpD(int i) {
		// Seeds start at 5 or 7, giving -0.5 or -0.9; the cap RUNUP_MAX_I = 40 gives 0.5 - 8 =
		// -7.5.
		return 0.5f - runUp[i] / 5f;
	}

	/** The waterline height a run-up cell takes its level from. */
	public float runUpWaterH(int i) {
		return runUpRef[i];
	}

	/** The water cell that set [runUpWaterH]. */
	public int runUpWaterCell(int i) {
		return runUpWater[i];
	}

	private void load(ColumnChunk[] neighbourhood) {
		anyStream = anySpill = anyUndecided = false;
		for (ColumnChunk c : neighbourhood)
			anyStream |= c.anyStream;
		// Each cell reads from the chunk of the neighbourhood that holds it.
		for (int wz = 0; wz < W; wz++) {
			for (int wx = 0; wx < W; wx++) {
				// The area is 5 chunks of 16 on each axis, so the array must hold 25 chunks
				// ordered by z, then x.
				ColumnChunk c = neighbourhood[(wz >> 4) * 5 + (wx >> 4)];
				int ci = ColumnChunk.index(wx & 0xf, wz & 0xf);
				int i = index(wx, wz);
				byte f = c.flags[ci];
				flags[i] = f;
				// Relies on HIDDEN, HEAD and CRUST being the highest codes; any code from HIDDEN
				// up counts as undecided.
				anyUndecided |= f >= HIDDEN;
				// crusts() writes this only for CRUST cells and runs only when undecided codes
				// exist, so every cell is cleared here first.
				crust[i] = false;
				sy[i] = c.surfaceY[ci];
				surfH[i] = c.surfH[ci];
				depth[i] = c.depth[ci];
				light[i] = c.light[ci];
				topLandY[i] = c.topLandY[ci];
				landFull[i] = c.landFull[ci];
				tint[i] = c.tint[ci];
				clearance[i] = c.clearance[ci];
				river[i] = c.river[ci];
				ocean[i] = c.ocean[ci];
				current[i] = c.current[ci];
				coverRaw[i] = ColumnChunk.coverFactor(c.clearance[ci]);
			}
		}
	}

	/** Turns small flush patches of land, ringed only by shallow water at
	 *  their own level, into water taking the mean depth of that ring. */
	private void awash() {
		Arrays.fill(comp, -1);
		for (int s0 = 0; s0 < CELLS; s0++) {
			if (comp[s0] >= 0 || !flushBlock(s0))
				continue;
			int level = topLandY[s0];
			int head = 0, tail = 0;
			fill[tail++] = s0;
			comp[s0] = s0;
			int minX = W, maxX = -1, minZ = W, maxZ = -1;
			boolean ok = true;
			int ref = -1;
			int waters = 0, depths = 0;
			while (head < tail) {
				int i = fill[head++];
				int x = i % W, z = i / W;
				if (x < minX) minX = x;
				if (x > maxX) maxX = x;
				if (z < minZ) minZ = z;
				if (z > maxZ) maxZ = z;
				for (int n = 0; n < 4; n++) {
					int jx = x + NX[n], jz = z + NZ[n];
					if (jx < 0 || jx >= W || jz < 0 || jz >= W) {
						ok = false; continue;
					}
					int j = index(jx, jz);
					if (flushBlock(j) && topLandY[j] == level) {
						if (comp[j] < 0) { comp[j] = s0; fill[tail++] = j; }
					} else if ((flags[j] == IN_WATER || flags[j] == IN_SOFT) && sy[j] == level && surfH[j] - sy[j] < 0.95f) {
						if (ref < 0) ref = j;
						waters++;
						depths += depth[j] & 0xff;
					} else ok = false;
				}
			}
			if (!ok || ref < 0 || maxX - minX >= AWASH_EXTENT || maxZ - minZ >= AWASH_EXTENT || depths < 2 * waters)
				continue;
			byte deep = (byte) Math.min(32, Math.round(depths / (float) waters));
			for (int k = 0; k < tail; k++) {
				int i = fill[k];
				flags[i] = IN_WATER;
				sy[i] = level;
				surfH[i] = surfH[ref];
				depth[i] = deep;
				light[i] = light[ref];
				tint[i] = tint[ref];
				clearance[i] = ColumnChunk.CLEAR_SKY;
				coverRaw[i] = 1.0f;
				landFull[i] = 0;
				river[i] = river[ref];
				ocean[i] = ocean[ref];
			}
		}
	}

	/** Head cells become water when they border level water and no lower
	 *  neighbour lets it run off; otherwise they become dry land. */
	private void heads() {
		for (int wz = 0; wz < W; wz++) {
			for (int wx = 0; wx < W; wx++) {
				int i = index(wx, wz);
				if (flags[i] != HEAD) continue;
				boolean water = false, held = true;
				for (int n = 0; n < 4 && held; n++) {
					int jx = wx + NX[n], jz = wz + NZ[n];
					if (jx < 0 || jx >= W || jz < 0 || jz >= W) continue;
					int j = index(jx, jz);
					if (flags[j] == UNKNOWN) continue;
					// A neighbouring head at the same level counts as water; unseen and
					// out-of-area neighbours are ignored.
					if ((ColumnChunk.passable(flags[j]) || flags[j] == HEAD) && sy[j] == sy[i])
						water = true;
					else if (Math.max(sy[j], topLandY[j]) < sy[i]) held = false;
				}
				heldHead[i] = water && held;
			}
		}
		// Decisions are applied in a second pass so that a head already turned to water cannot
		// sway neighbouring heads scanned later.
		for (int i = 0; i < CELLS; i++)
			if (flags[i] == HEAD) {
				if (heldHead[i]) {
					flags[i] = IN_WATER;
					clearance[i] = ColumnChunk.CLEAR_SKY;
					coverRaw[i] = 1.0f;
				} else
					flags[i] = DRY;
			}
	}

	/** Hidden cells next to level water become spill cells; the rest become
	 *  dry land at their land height. */
	private void hidden() {
		for (int wz = 0; wz < W; wz++) {
			for (int wx = 0; wx < W; wx++) {
				int i = index(wx, wz);
				if (flags[i] != HIDDEN) continue;
				boolean beside = false;
				for (int n = 0; n < 8 && !beside; n++) {
					int jx = wx + NX[n], jz = wz + NZ[n];
					if (jx >= 0 && jx < W && jz >= 0 && jz < W) {
						int j = index(jx, jz);
						beside = ColumnChunk.passable(flags[j]) && sy[j] == sy[i];
					}
				}
				if (beside) {
					flags[i] = SPILL;
					anySpill = true;
				} else {
					flags[i] = DRY;
					sy[i] = topLandY[i];
				}
			}
		}
	}

	/** Crust cells become dry land, keeping a crust mark when level water
	 *  lies within two blocks. */
	private void crusts() {
		for (int wz = 0; wz < W; wz++) {
			for (int wx = 0; wx < W; wx++) {
				int i = index(wx, wz);
				if (flags[i] != CRUST) continue;
				boolean near = false;
				for (int jz = Math.max(0, wz - 2); jz <= Math.min(W - 1, wz + 2) && !near; jz++)
					for (int jx = Math.max(0, wx - 2); jx <= Math.min(W - 1, wx + 2) && !near; jx++) {
						int j = index(jx, jz);
						near = ColumnChunk.passable(flags[j]) && sy[j] == sy[i];
					}
				flags[i] = DRY;
				crust[i] = near;
			}
		}
	}

	/** Marks water beside a dry column of clearance -2, whose bottom reaches
	 *  no more than one block above the water, as spill. */
	private void spills() {
		// The border ring is skipped because all 8 neighbours are read without bounds checks.
		// runUp() seeds skip it for the same reason.
		for (int wz = 1; wz < W - 1; wz++) {
			for (int wx = 1; wx < W - 1; wx++) {
				int i = index(wx, wz);
				if (!passable(i)) continue;
				for (int n = 0; n < 8; n++) {
					int j = index(wx + NX[n], wz + NZ[n]);
					// For example, water at 64 beside dry land topped at 66 with depth 1 has a
					// bottom at 65, one block up, so it becomes spill.
					if (flags[j] == DRY && clearance[j] == ColumnChunk.FLOWING && topLandY[j] - (depth[j] & 0xff) <= sy[i] + 1) {
						flags[i] = SPILL;
						anySpill = true;
						break;
					}
				}
			}
		}
	}

	/** Dry land with clearance, or rock whose top sits one block over its
	 *  water surface with no clearance. */
	private boolean flushBlock(int i) {
		if (flags[i] == DRY) return clearance[i] >= 0;
		return flags[i] == ROCK && clearance[i] == 0 && topLandY[i] == sy[i] + 1;
	}

	/** 5/7 distances, capped at 55: to the nearest stream or spill cell,
	 *  and to the nearest spill cell. */
	private void streams() {
		// With neither flag set, both distance arrays keep the previous solve's values.
		// streamGate() and handOver() check the same flags and never read them then.
		if (!anyStream && !anySpill) return;
		// 55 in 5/7 units is 11 blocks, equal to STREAM_R, so a capped cell gets a stream gate of
		// exactly 1 and a hand-over of 0.
		final int cap = 55;
		for (int i = 0; i < CELLS; i++)
			streamDist[i] = flags[i] == SPILL || current[i] != 0 ? 0 : cap;
		chamferCapped(streamDist);
		// spillDist is likewise left stale when there are no spills; handOver() returns 0 before
		// reading it.
		if (!anySpill) return;
		for (int i = 0; i < CELLS; i++)
			spillDist[i] = flags[i] == SPILL ? 0 : cap;
		chamferCapped(spillDist);
	}

	/** The two-pass 5/7 grid chamfer; zero cells are the sources. */
	private static void chamferCapped(int[] dist) {
		for (int wz = 0; wz < W; wz++)
			for (int wx = 0; wx < W; wx++) {
				int i = index(wx, wz), d = dist[i];
				if (d == 0) continue;
				if (wx > 0) d = Math.min(d, dist[i - 1] + 5);
				if (wz > 0) {
					d = Math.min(d, dist[i - W] + 5);
					if (wx > 0) d = Math.min(d, dist[i - W - 1] + 7);
					if (wx < W - 1) d = Math.min(d, dist[i - W + 1] + 7);
				}
				dist[i] = d;
			}
		for (int wz = W - 1; wz >= 0; wz--)
			for (int wx = W - 1; wx >= 0; wx--) {
				int i = index(wx, wz), d = dist[i];
				if (d == 0) continue;
				if (wx < W - 1) d = Math.min(d, dist[i + 1] + 5);
				if (wz < W - 1) {
					d = Math.min(d, dist[i + W] + 5);
					if (wx < W - 1) d = Math.min(d, dist[i + W + 1] + 7);
					if (wx > 0) d = Math.min(d, dist[i + W - 1] + 7);
				}
				dist[i] = d;
			}
	}

	/** Calms waves near streams and spills, easing back to full by
	 *  STREAM_R blocks. */
	private float streamGate(int i) {
		if (!anyStream && !anySpill) return 1;
		// Within 7.5 blocks of a stream or spill the gate is 0; it reaches 1 at 11 blocks.
		return smoothstep(STREAM_CALM, STREAM_R, streamDist[i] / 5f);
	}

	/** How much of a spill is handed over: all of it within 1.5 blocks of
	 *  a spill cell, none from 6 blocks out. */
	public float handOver(int i) {
		if (!anySpill) return 0;
		// At 0 blocks this gives 1.33, clamped to 1; at 1.5 blocks it is exactly 1, and from 6
		// blocks it is 0.
		return Mth.clamp((6f - spillDist[i] / 5f) / 4.5f, 0, 1);
	}

	/** A water cell takes the smallest cover of the level water in its
	 *  3x3. */
	private void erodeCover() {
		for (int wz = 0; wz < W; wz++) {
			for (int wx = 0; wx < W; wx++) {
				int i = index(wx, wz);
				float f = coverRaw[i];
				if (passable(i)) {
					for (int jz = Math.max(0, wz - 1); jz <= Math.min(W - 1, wz + 1); jz++)
						for (int jx = Math.max(0, wx - 1); jx <= Math.min(W - 1, wx + 1); jx++) {
							int j = index(jx, jz);
							// The 3x3 includes the cell itself, so a water cell's cover never
							// rises above its own.
							if (passable(j) && sy[j] == sy[i]) f = Math.min(f, coverRaw[j]);
						}
				}
				cover[i] = f;
			}
		}
	}

	/** Flood-fills each level water body; a body that touches neither the
	 *  area's edge nor a blank cell and is narrower than ENCLOSED_EXTENT on
	 *  both axes is enclosed and gets no waves. */
	private void enclosure() {
		Arrays.fill(comp, -1);
		int label = 0;
		for (int s0 = 0; s0 < CELLS; s0++) {
			if (comp[s0] >= 0) continue;
			if (!passable(s0)) {
				open[s0] = 0f;
				continue;
			}
			int head = 0, tail = 0;
			fill[tail++] = s0;
			comp[s0] = label;
			int minX = W, maxX = -1, minZ = W, maxZ = -1;
			boolean escapes = false;
			while (head < tail) {
				int i = fill[head++];
				int x = i % W, z = i / W;
				if (x < minX) minX = x;
				if (x > maxX) maxX = x;
				if (z < minZ) minZ = z;
				if (z > maxZ) maxZ = z;
				// A body reaching the area's edge or an unseen cell may go on
				// beyond it.
				if (x == 0 || z == 0 || x == W - 1 || z == W - 1) escapes = true;
				for (int n = 0; n < 4; n++) {
					int jx = x + NX[n], jz = z + NZ[n];
					if (jx < 0 || jx >= W || jz < 0 || jz >= W) continue;
					int j = index(jx, jz);
					// A blank neighbour means the body may continue past what was loaded.
					if (blank(j)) {
						escapes = true;
						continue;
					}
					if (comp[j] < 0 && passable(j) && sy[j] == sy[i]) {
						comp[j] = label;
						fill[tail++] = j;
					}
				}
			}
			// The extents are spans minus one, so a body up to 30 cells across on both axes can
			// still be enclosed.
			boolean enclosed = !escapes && maxX - minX < ENCLOSED_EXTENT && maxZ - minZ < ENCLOSED_EXTENT;
			float f = enclosed ? 0f : 1f;
			for (int k = 0; k < tail; k++)
				open[fill[k]] = f;
			label++;
		}
	}

	/** The river share of the water within RIVER_REACH on each axis; water
	 *  that is mostly river is calmed. */
	private void rivers() {
		for (int wz = 0; wz < W; wz++)
			for (int wx = 0; wx < W; wx++) {
				float sum = 0f;
				int n = 0;
				for (int k = Math.max(0, wx - RIVER_REACH); k <= Math.min(W - 1, wx + RIVER_REACH); k++) {
					int j = index(k, wz);
					if (!passable(j)) continue;
					sum += river[j];
					n++;
				}
				// Rows with no water store -1, so they cast no vote in the column pass.
				riverRow[index(wx, wz)] = n == 0 ? -1f : sum / n;
			}
		for (int wz = 0; wz < W; wz++)
			for (int wx = 0; wx < W; wx++) {
				float sum = 0f;
				int n = 0;
				for (int k = Math.max(0, wz - RIVER_REACH); k <= Math.min(W - 1, wz + RIVER_REACH); k++) {
					float r = riverRow[index(wx, k)];
					if (r < 0f) continue;
					sum += r;
					n++;
				}
				// The column pass averages row shares, so every water row weighs the same however
				// many water cells it holds.
				float share = n == 0 ? 0f : sum / n;
				// A river share of 0.5 gives a weight of 0.5; at 0.75 or more the water is fully
				// calmed.
				still[index(wx, wz)] = 1f - smoothstep(0.25f, 0.75f, share);
			}
	}

	/** In ocean-only mode, the ocean share of the water within SEA_REACH
	 *  on each axis; otherwise full everywhere. */
	private void seas(boolean oceanOnly) {
		if (!oceanOnly) {
			Arrays.fill(sea, 1f);
			return;
		}
		for (int wz = 0; wz < W; wz++)
			for (int wx = 0; wx < W; wx++) {
				float sum = 0f;
				int n = 0;
				for (int k = Math.max(0, wx - SEA_REACH); k <= Math.min(W - 1, wx + SEA_REACH); k++) {
					int j = index(k, wz);
					if (!passable(j)) continue;
					sum += ocean[j];
					n++;
				}
				// riverRow is scratch shared by rivers(), seas() and shelter(); each fills it
				// completely before reading it.
				riverRow[index(wx, wz)] = n == 0 ? -1f : sum / n;
			}
		for (int wz = 0; wz < W; wz++)
			for (int wx = 0; wx < W; wx++) {
				float sum = 0f;
				int n = 0;
				for (int k = Math.max(0, wz - SEA_REACH); k <= Math.min(W - 1, wz + SEA_REACH); k++) {
					float r = riverRow[index(wx, k)];
					if (r < 0f) continue; // no water along that row — no vote
					sum += r;
					n++;
				}
				float share = n == 0 ? 0f : sum / n;
				sea[index(wx, wz)] = smoothstep(0.12f, 0.45f, share);
			}
	}

	/** The share of water or unseen cells in the (2*SHELTER_R+1) square
	 *  around the cell; waves need enough open water around them. */
	private void shelter() {
		for (int wz = 0; wz < W; wz++)
			for (int wx = 0; wx < W; wx++) {
				float sum = 0f;
				for (int k = Math.max(0, wx - SHELTER_R); k <= Math.min(W - 1, wx + SHELTER_R); k++) {
					int j = index(k, wz);
					if (passable(j) || blank(j))
						sum += 1f; // water and unseen cells count as open
				}
				riverRow[index(wx, wz)] = sum;
			}
		// Dividing by the full window area, even where the window is clipped, counts cells beyond
		// the area's edge as closed, so shelter drops near the edge.
		float inv = 1f / ((2 * SHELTER_R + 1) * (2 * SHELTER_R + 1));
		for (int wz = 0; wz < W; wz++)
			for (int wx = 0; wx < W; wx++) {
				float sum = 0f;
				for (int k = Math.max(0, wz - SHELTER_R); k <= Math.min(W - 1, wz + SHELTER_R); k++)
					sum += riverRow[index(wx, k)];
				// A share of 0.25 gives t = 0.5 and a weight of 0.5; a share of 0.1 or less gives
				// 0, and 0.4 or more gives 1.
				shelter[index(wx, wz)] = smoothstep(0.1f, 0.4f, sum * inv);
			}
	}

	/** Waves fade near low land, or rock under lower water, within LOW_R
	 *  blocks of a water cell. */
	private void lowRocks() {
		for (int wz = 0; wz < W; wz++)
			for (int wx = 0; wx < W; wx++) {
				int i = index(wx, wz);
				if (!passable(i)) {
					lowGate[i] = 1f;
					continue;
				}
				// 3.5 lies past every axis offset of the 7x7 window, so with no low cell the gate
				// is 1. A low cell 1 block away gives about 0.02, and one 2 blocks away gives 0.5.
				float best = 3.5f;
				for (int jz = Math.max(0, wz - LOW_R); jz <= Math.min(W - 1, wz + LOW_R); jz++)
					for (int jx = Math.max(0, wx - LOW_R); jx <= Math.min(W - 1, wx + LOW_R); jx++) {
						int j = index(jx, jz);
						if (blank(j) || topLandY[j] > sy[i] + 1)
							continue;
						// land at most a block above the water, or rock under lower water
						if (!passable(j) || flags[j] == ROCK && sy[j] < sy[i]) {
							float dx = jx - wx, dz = jz - wz;
							best = Math.min(best, (float) Math.sqrt(dx * dx + dz * dz));
						}
					}
				lowGate[i] = smoothstep(0.8f, 3.2f, best);
			}
	}

	/** Whether enough of the 5x5 around the cell is land or water at
	 *  another level for it to count as shore. */
	private boolean significant(int wx, int wz, int i) {
		int n = 0;
		for (int jz = Math.max(0, wz - 2); jz <= Math.min(W - 1, wz + 2); jz++)
			for (int jx = Math.max(0, wx - 2); jx <= Math.min(W - 1, wx + 2); jx++) {
				int j = index(jx, jz);
				if (blank(j))
					continue; // unseen cells do not count
				if (!passable(j) || sy[j] != sy[i])
					n++;
			}
		return n >= SIG_MIN;
	}

	/** Marks the 8 land neighbours a coastal water cell is a shore
	 *  for, skipping blank ground rather than counting it for or
	 *  against the cell. */
	private void markCoast(int wx, int wz, int i) {
		for (int n = 0; n < 8; n++) {
			int jx = wx + NX[n], jz = wz + NZ[n];
			if (jx < 0 || jx >= W || jz < 0 || jz >= W)
				continue;
			int j = index(jx, jz);
			if (blank(j))
				continue;
			if (!passable(j) || sy[j] != sy[i])
				coast[j] = true;
		}
	}

	/** Bucket-queue 5/7 distance from the shore water cells across level
	 *  water, up to 125. */
	private void chamfer() {
		Arrays.fill(dist, Integer.MAX_VALUE);
		Arrays.fill(coast, false);
		for (IntArrayList b : buckets)
			b.clear();
		for (int wz = 0; wz < W; wz++)
			for (int wx = 0; wx < W; wx++) {
				int i = index(wx, wz);
				if (!passable(i))
					continue;
				for (int n = 0; n < 8; n++) {
					int jx = wx + NX[n], jz = wz + NZ[n];
					if (jx < 0 || jx >= W || jz < 0 || jz >= W)
						continue;
					int j = index(jx, jz);
					if (blank(j))
						continue;
					if (!passable(j) || sy[j] != sy[i]) {
						// Seeds only where at least SIG_MIN cells of the 5x5 differ, so a single
						// odd column makes no shore. The window is clipped at the area edge, which
						// makes edge cells harder to qualify.
						if (significant(wx, wz, i)) {
							dist[i] = 0;
							buckets[0].add(i);
							markCoast(wx, wz, i);
						}
						// Stops at the first differing neighbour, so a cell is tested, seeded and
						// marks its coast at most once.
						break;
					}
				}
			}
		for (int d = 0; d <= 125; d++) {
			// Eight buckets, indexed by distance mod 8, are enough because a step adds at most 7.
			// Every queued distance lies between d and d + 7, so no two live distances share a
			// bucket, and a step of 5 or 7 never lands back in the bucket being drained.
			IntArrayList b = buckets[d & 7];
			while (!b.isEmpty()) {
				int i = b.removeInt(b.size() - 1);
				if (dist[i] != d)
					continue; // stale bucket entry
				int wx = i % W, wz = i / W;
				for (int n = 0; n < 8; n++) {
					int jx = wx + NX[n], jz = wz + NZ[n];
					if (jx < 0 || jx >= W || jz < 0 || jz >= W)
						continue;
					int j = index(jx, jz);
					if (!passable(j) || sy[j] != sy[i])
						continue;
					int nd = d + NW[n];
					if (nd <= 125 && nd < dist[j]) {
						dist[j] = nd;
						buckets[nd & 7].add(j);
					}
				}
			}
		}
	}

	/** Shore distances in blocks, 25 where no shore was reached; land takes
	 *  its run-up value, or -0.5 without one. */
	private void toBlocks() {
		for (int i = 0; i < CELLS; i++) {
			// A capped distance of 125 gives 25.5, clamped to 25. For example, dist 12 gives 12 /
			// 5 + 0.5 = 2.9 blocks.
			dOut[i] = dist[i] == Integer.MAX_VALUE ? 25f : Math.min(dist[i] / 5f + 0.5f, 25f);
			// -0.5 matches the constant blurValue() gives coast cells without a run-up.
			dLand[i] = hasRunUp(i) ? runUpD(i) : -0.5f;
		}
	}

	/** The blur's single-path sample rule — never values averaged over
	 *  water and land at once: a usable value from the OWN water body,
	 *  else the run-up value when the run-up comes from it, else the
	 *  shore constant, else nothing. */
	private float blurValue(int j, int i, float[] src) {
		if (passable(j) && sy[j] == sy[i])
			return src[j];
		// runUpWater is set whenever runUp is, so this index is valid here.
		if (hasRunUp(j) && sy[runUpWater[j]] == sy[i])
			return dLand[j];
		return coast[j] ? -0.5f : Float.NaN;
	}

	/** A 3x3 box blur of the shore distance over water cells. */
	private void blur() {
		// Blurring from a copy keeps cells updated earlier in the scan from feeding their
		// neighbours within the same pass.
		System.arraycopy(dOut, 0, blurSrc, 0, CELLS);
		for (int wz = 0; wz < W; wz++) {
			for (int wx = 0; wx < W; wx++) {
				int i = index(wx, wz);
				if (!passable(i))
					continue;
				float sum = 0f;
				int n = 0;
				for (int dz = -1; dz <= 1; dz++) {
					int jz = wz + dz;
					if (jz < 0 || jz >= W)
						continue;
					for (int dx = -1; dx <= 1; dx++) {
						int jx = wx + dx;
						if (jx < 0 || jx >= W)
							continue;
						int j = index(jx, jz);
						if (blank(j))
							continue;
						float v = blurValue(j, i, blurSrc);
						if (v == v) { // skips NaN
							sum += v;
							n++;
						}
					}
				}
				dOut[i] = sum / n;
			}
		}
	}

	/** The deepest water per 4x4 tile, then spread by a max filter
	 *  DEC_RADIUS tiles wide on each axis. */
	private void oceanness() {
		for (int dz = 0; dz < DEC; dz++)
			for (int dx = 0; dx < DEC; dx++) {
				int mx = 0;
				for (int oz = 0; oz < 4; oz++)
					for (int ox = 0; ox < 4; ox++) {
						int i = index(dx * 4 + ox, dz * 4 + oz);
						if (passable(i))
							mx = Math.max(mx, depth[i] & 0xff);
					}
				decRaw[dz * DEC + dx] = mx;
			}
		for (int dz = 0; dz < DEC; dz++)
			for (int dx = 0; dx < DEC; dx++) {
				int mx = 0;
				// Rows then columns give the maximum over a square 15 tiles (60 blocks) wide,
				// clipped at the edge.
				for (int k = Math.max(0, dx - DEC_RADIUS); k <= Math.min(DEC - 1, dx + DEC_RADIUS); k++)
					mx = Math.max(mx, decRaw[dz * DEC + k]);
				decRow[dz * DEC + dx] = mx;
			}
		for (int dz = 0; dz < DEC; dz++)
			for (int dx = 0; dx < DEC; dx++) {
				int mx = 0;
				for (int k = Math.max(0, dz - DEC_RADIUS); k <= Math.min(DEC - 1, dz + DEC_RADIUS); k++)
					mx = Math.max(mx, decRow[k * DEC + dx]);
				decMax[dz * DEC + dx] = mx;
			}
	}

	/** Surf energy of each water cell: the amplitude masks, scaled by how
	 *  squarely the shore faces the wind and faded out over deep water. */
	private void surfEnergy(Settings settings) {
		for (int wz = 0; wz < W; wz++)
			for (int wx = 0; wx < W; wx++) {
				int i = index(wx, wz);
				if (!passable(i)) {
					energy[i] = 0f;
					continue;
				}
				float ocean = smoothstep(4f, 10f, decMax[(wz >> 2) * DEC + (wx >> 2)]);
				float exposure = 1f;
				// Edge cells keep full exposure, since the central difference needs both
				// neighbours on each axis.
				if (wx > 0 && wx < W - 1 && wz > 0 && wz < W - 1) {
					// the shore distance gradient points away from the shore
					float gx = (gradValue(i + 1, i) - gradValue(i - 1, i)) * 0.5f;
					float gz = (gradValue(i + W, i) - gradValue(i - W, i)) * 0.5f;
					float len2 = gx * gx + gz * gz;
					// A flat distance field has no facing and keeps exposure 1.
					if (len2 >= 1e-6f) {
						float inv = (float) (1.0 / Math.sqrt(len2));
						float dot = settings.dirX() * gx * inv + settings.dirZ() * gz * inv;
						// Wind blowing straight toward the shore gives dot = -1 and exposure 1;
						// wind along the shore or away from it leaves 0.35.
						exposure = 0.35f + 0.65f * Math.max(0f, -dot);
					}
				}
				// Depth 16 lies midway between SURF_SHALLOW and SURF_DEEP and gives 0.5.
				float breaks = 1f - smoothstep(SURF_SHALLOW, SURF_DEEP, depth[i] & 0xff);
				energy[i] = ocean * exposure * cover[i] * open[i] * still[i] * breaks * sea[i] * shelter[i]
						* streamGate(i);
			}
	}

	/** A neighbour's shore distance for the gradient, falling back to the
	 *  cell's own where the neighbour has none. */
	private float gradValue(int j, int i) {
		if (blank(j))
			return dOut[i];
		float v = blurValue(j, i, dOut);
		return v == v ? v : dOut[i];
	}

	/** 5/7 distance inland over full land at one height, starting beside
	 *  shallow shore water at that height, up to RUNUP_MAX_I. */
	private void runUp() {
		Arrays.fill(runUp, Integer.MAX_VALUE);
		Arrays.fill(runUpWater, -1);
		for (IntArrayList b : buckets)
			b.clear();
		for (int wz = 1; wz < W - 1; wz++)
			for (int wx = 1; wx < W - 1; wx++) {
				int i = index(wx, wz);
				if (passable(i) || blank(i) || landFull[i] == 0)
					continue;
				int best = Integer.MAX_VALUE, src = -1;
				for (int n = 0; n < 8; n++) {
					int j = index(wx + NX[n], wz + NZ[n]);
					// The strict < keeps the first axis neighbour over any diagonal, and the first
					// of equal costs in NX order.
					if (washSource(j, topLandY[i]) && NW[n] < best) {
						best = NW[n];
						src = j;
					}
				}
				if (src >= 0) {
					runUp[i] = best;
					runUpRef[i] = surfH[src];
					runUpWater[i] = src;
					buckets[best & 7].add(i);
				}
			}
		for (int d = 0; d <= RUNUP_MAX_I; d++) {
			IntArrayList b = buckets[d & 7];
			while (!b.isEmpty()) {
				int i = b.removeInt(b.size() - 1);
				if (runUp[i] != d)
					continue; // stale bucket entry
				int wx = i % W, wz = i / W;
				for (int n = 0; n < 8; n++) {
					int jx = wx + NX[n], jz = wz + NZ[n];
					if (jx < 0 || jx >= W || jz < 0 || jz >= W)
						continue;
					int j = index(jx, jz);
					// Run-up only spreads across full land at exactly the current cell's top
					// height, so it stays at the seed's height.
					if (passable(j) || blank(j) || landFull[j] == 0 || topLandY[j] != topLandY[i])
						continue;
					int nd = d + NW[n];
					if (nd <= RUNUP_MAX_I && nd < runUp[j]) {
						runUp[j] = nd;
						// Every spread cell inherits the seed's waterline and source cell.
						runUpRef[j] = runUpRef[i];
						runUpWater[j] = runUpWater[i];
						buckets[nd & 7].add(j);
					}
				}
			}
		}
	}

	/** Shallow shore water, not over rock, level with the land beside it. */
	private boolean washSource(int j, int landY) {
		// The surface must sit less than 0.95 above its block height, and the cell must be a shore
		// seed from chamfer().
		return passable(j) && flags[j] != ROCK && sy[j] == landY && surfH[j] - sy[j] < 0.95f && dist[j] == 0;
	}

	private static float smoothstep(float edge0, float edge1, float x) {
		float t = Mth.clamp((x - edge0) / (edge1 - edge0), 0f, 1f);
		return t * t * (3f - 2f * t);
	}

}
