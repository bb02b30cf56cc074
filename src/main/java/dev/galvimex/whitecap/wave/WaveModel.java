package dev.galvimex.whitecap.wave;

import dev.galvimex.whitecap.WaveConstants;

/**
 * CPU-side wave displacement model: regional channels, the swell spectrum sum and the breaker bands,
 * sampled per column by {@link Sampler}.
 */
public final class WaveModel {

  private WaveModel() {
  }

  // —— Regional weights ————————————————————————————————————————————————————

  /** Regional weight swing of the first swell system against the second. */
  public static final float REGION_MAIN = 0.55f;
  /** Regional weight swing of the second swell system. */
  public static final float REGION_CROSS = 1.0f;
  /** Regional weight swing of the third swell system. */
  public static final float REGION_WIND = 1.0f;
  /** Regional swing of the overall swell height. */
  public static final float REGION_HEIGHT = 0.30f;

  /** Regional swing of the surf strength. */
  public static final float SURF_REGION = 0.25f;
  /** Per-band strength jitter, scaled by {@code irregularity}. */
  public static final float BAND_JITTER = 0.30f;

  /** Largest break-phase warp, scaled by {@code irregularity}. */
  public static final float WARP_MAX = 0.55f;
  /** Largest regional offset of the surf clock, in bands. */
  public static final float SURF_OFFSET = 2.0f;

  // —— Break warp waves: cycles per 256-band period ————————————————————————————
  // The shares sum to 1, so the warp stays monotonic for any irregularity in [0, 1].

  private static final int[] WARP_CYCLES = {37, 59, 83};
  private static final float[] WARP_SHARE = {0.5f, 0.3f, 0.2f};

  // —— Hash seeds ——————————————————————————————————————————————————————————

  /** Regional channels driving the swell weights and surf strength. */
  public static final int SEED_SEA = 0x5EED01;

  /** Regional channels driving the surf clock offset. */
  public static final int SEED_SURF = 0x5EED02;

  /** Per-band strength jitter. */
  public static final int SEED_BAND = 0x5EED03;

  /** Depth of the per-component amplitude modulation. */
  public static final float MOD_DEPTH = 0.6f;
  /** First of the four amplitude modulation seeds. */
  public static final int SEED_MOD = 0x5EED05;

  /** Spread of the per-component phase offsets, in turns. */
  public static final float PHASE_TURNS = 1.2f;

  /** First of the four phase offset seeds. */
  public static final int SEED_PHASE = 0x5EED09;

  // ————————————————————————————————————————————————————————————————————— seed hash

  /** Integer lattice seed hash. */
  public static int hash(int x, int y, int seed) {
    int h = x * 0x8DA6B343 + y * 0xD8163841 + seed * 0xCB1AB31F;
    h ^= h >>> 16;
    h *= 0x7FEB352D;
    h ^= h >>> 15;
    h *= 0x846CA68B;
    h ^= h >>> 16;
    return h;
  }

  public static float mix(float a, float b, float t) {
    return a + (b - a) * t;
  }

  /** GLSL {@code smoothstep}: clamped Hermite between two edges. */
  public static float smoothstep(float edge0, float edge1, float x) {
    float t = (x - edge0) / (edge1 - edge0);
    t = t < 0f ? 0f : (Math.min(t, 1f));
    return t * t * (3f - 2f * t);
  }

  // ——————————————————————————————————————————————————————— regional channels

  /**
   * Four bilinear regional channels (r,g,b,a) at a position, each in [0,1]: lattice seed hash with a
   * smoothstep fade over 512-block cells, folded to a 32-cell period.
   *
   * @param px,pz    region coordinates
   * @param seed     the family's {@code SEED_*} hash channel
   * @param out      length-4 array to fill
   */
  public static void region(float px, float pz, int seed, float[] out) {
    float qx = px * (1f / 512f);
    float qz = pz * (1f / 512f);
    float cx = (float) Math.floor(qx);
    float cz = (float) Math.floor(qz);
    float fx = qx - cx;
    float fz = qz - cz;
    // Smoothstep fade on the cell fraction gives zero slope at cell edges, so the field has no
    // visible creases along the 512-block grid.
    fx = fx * fx * (3f - 2f * fx);
    fz = fz * fz * (3f - 2f * fz);
    int mask = 31;
    // Corner cells wrap every 32 cells, so the region field repeats every 32 * 512 = 16384 blocks,
    // matching regionCoord and the drift period.
    int x0 = ((int) cx) & mask, z0 = ((int) cz) & mask;
    int x1 = (x0 + 1) & mask, z1 = (z0 + 1) & mask;
    // The four corner hashes do not depend on the channel — hash once per corner, slice four bytes.
    int h00 = hash(x0, z0, seed), h10 = hash(x1, z0, seed), h01 = hash(x0, z1, seed), h11 = hash(x1, z1, seed);
    for (int b = 0; b < 4; b++) {
      int sh = b * 8;
      // Each byte maps to [0, 1], for example 255 gives 1 and 128 gives about 0.502, so bilinear
      // mixes of them stay in [0, 1].
      float v00 = ((h00 >>> sh) & 255) * (1f / 255f);
      float v10 = ((h10 >>> sh) & 255) * (1f / 255f);
      float v01 = ((h01 >>> sh) & 255) * (1f / 255f);
      float v11 = ((h11 >>> sh) & 255) * (1f / 255f);
      out[b] = mix(mix(v00, v10, fx), mix(v01, v11, fx), fz);
    }
  }

  // ——————————————————————————————————————————————————— spectrum modulation ——

  /**
   * Slow per-component modulation, bilinear over cells of the spectrum's modulation size: an amplitude
   * multiplier and a phase offset for each of the 16 components.
   *
   * @param px,pz    region coordinates
   * @param modCell  the spectrum's modulation cell size
   * @param out      length-16 array for the amplitude multipliers
   * @param phase    length-16 array for the phase offsets, in turns
   */
  public static void modulation(float px, float pz, int modCell, float[] out, float[] phase) {
    float qx = px / modCell, qz = pz / modCell;
    float cx = (float) Math.floor(qx), cz = (float) Math.floor(qz);
    float fx = qx - cx, fz = qz - cz;
    fx = fx * fx * (3f - 2f * fx);
    fz = fz * fz * (3f - 2f * fz);
    // The mask keeps the modulation lattice periodic over 16384 blocks; it is a valid mask only
    // when modCell is a power of two dividing 16384, for example 1024 gives 16 cells and mask 15.
    int mm = WaveConstants.REGION_PERIOD / modCell - 1;
    int x0 = ((int) cx) & mm, z0 = ((int) cz) & mm;
    int x1 = (x0 + 1) & mm, z1 = (z0 + 1) & mm;
    for (int w = 0; w < 4; w++) {
      int seed = SEED_MOD + w;
      int h00 = hash(x0, z0, seed), h10 = hash(x1, z0, seed), h01 = hash(x0, z1, seed), h11 = hash(x1, z1, seed);
      for (int b = 0; b < 4; b++) {
        int sh = b * 8;
        float v00 = ((h00 >>> sh) & 255) * (1f / 255f);
        float v10 = ((h10 >>> sh) & 255) * (1f / 255f);
        float v01 = ((h01 >>> sh) & 255) * (1f / 255f);
        float v11 = ((h11 >>> sh) & 255) * (1f / 255f);
        // Smoothstep over [0.2, 0.8] pushes mid-range noise toward the ends, so n stays in [0, 1]
        // and the multiplier below stays in [1 - 0.6, 1 + 0.6] = [0.4, 1.6].
        float n = smoothstep(0.2f, 0.8f, mix(mix(v00, v10, fx), mix(v01, v11, fx), fz));
        out[w * 4 + b] = 1f + MOD_DEPTH * (2f * n - 1f);
      }
      // Second pass: the phase offsets from their own seeds.
      seed = SEED_PHASE + w;
      h00 = hash(x0, z0, seed);
      h10 = hash(x1, z0, seed);
      h01 = hash(x0, z1, seed);
      h11 = hash(x1, z1, seed);
      for (int b = 0; b < 4; b++) {
        int sh = b * 8;
        float v00 = ((h00 >>> sh) & 255) * (1f / 255f);
        float v10 = ((h10 >>> sh) & 255) * (1f / 255f);
        float v01 = ((h01 >>> sh) & 255) * (1f / 255f);
        float v11 = ((h11 >>> sh) & 255) * (1f / 255f);
        float n = mix(mix(v00, v10, fx), mix(v01, v11, fx), fz);
        // Offsets span plus or minus 0.6 turns around zero; a mid value of 0.5 gives no shift.
        phase[w * 4 + b] = PHASE_TURNS * (n - 0.5f);
      }
    }
  }

  // ————————————————————————————————————————————————— the two-frequency sum ——

  /** Region-field coordinate of a column: wrapped to the 16384-block period, plus the drift. */
  public static float regionCoord(int corner, float drift) {
    // floorMod keeps negative coordinates on the same 16384-block period, for example -1 maps to
    // 16383; the drift is already wrapped to that period.
    return Math.floorMod(corner, WaveConstants.REGION_PERIOD) + drift;
  }

  /** Per-system weights from the regional channels: channel 0 scales the overall height, channel 1 trades
   *  the first two systems against each other, channel 2 scales the third.
   *
   * @param ch  the {@link #region} channels (r,g,b,a)
   * @param w   length-3 output array, one weight per swell system
   */
  public static void weights(float[] ch, float variety, float[] w) {
    float mix = 2f * ch[1] - 1f;
    float height = 1f + REGION_HEIGHT * variety * (2f * ch[0] - 1f);
    // The first system swings by REGION_MAIN * variety; the second swings the opposite way. Both
    // are floored at zero so a weight never flips a train's sign.
    w[0] = Math.max(0f, 1f - REGION_MAIN * variety * mix) * height;
    w[1] = Math.max(0f, 1f + REGION_CROSS * variety * mix) * height;
    w[2] = Math.max(0f, 1f + REGION_WIND * variety * (2f * ch[2] - 1f)) * height;
  }

  // ——————————————————————————————————————————————— spectrum model (swell) ——

  /** Soft clip: identity up to a knee of 0.6, then an exponential approach to 1. */
  public static float softclip(float u) {
    float a = Math.abs(u);
    if (a <= 0.6f) {
      // Beyond the knee the curve stays continuous with slope 1 at 0.6 and never exceeds 1 in
      // magnitude, so the result is in [-1, 1].
      return u; // untouched below the knee — the everyday swell keeps its exact peaks
    }
    float k = 0.6f;
    float r = k + (1f - k) * (1f - (float) Math.exp(-(a - k) / (1f - k)));
    return u < 0f ? -r : r;
  }

  /**
   * Normalised swell height in [0, 1] at a column: the spectrum's wave trains, each with a second
   * harmonic, weighted, modulated and soft-clipped.
   */
  public static float swell(SeaSpectrum sp, Instant t, int x, int z, float[] w, float[] mod, float[] phase) {
    // Positions wrap at 1024 blocks, and with integer wave numbers m and n the phase q below also
    // repeats every 1024 blocks, so the field tiles without seams.
    int xm = Math.floorMod(x, WaveConstants.SPEC_PERIOD);
    int zm = Math.floorMod(z, WaveConstants.SPEC_PERIOD);
    float sum = 0f;
    for (int i = 0; i < sp.count; i++) {
      float a = sp.amp[i] * w[sp.system[i]] * mod[i];
      if (a != 0f) {
        // Integer phase arithmetic is folded before it reaches float, so large world coordinates
        // lose no precision.
        int q = Math.floorMod(sp.m[i] * xm + sp.n[i] * zm, 1024);
        float turns = q * (1f / 1024f) - t.tau[i] + phase[i];
        double theta = 2.0 * Math.PI * turns;
        // The 0.22 second harmonic sharpens crests and flattens troughs.
        sum += a * (float) (Math.cos(theta) + 0.22f * Math.cos(2.0 * theta));
      }
    }
    // Scaling by the inverse sigma normalises the sum; the 0.41666666 (1/2.4) factor keeps typical
    // peaks below the soft-clip knee, and the final map takes [-1, 1] to [0, 1].
    float u = sum * sp.invSigma * 0.41666666f;
    return 0.5f + 0.5f * softclip(u);
  }

  /**
   * Clocks for one instant: per-component train phases, the surf clock and the regional drift. They are
   * recomputed only when the time, the spectrum or the surf interval changes.
   */
  public static final class Instant {

    /** Per-component train phases, in turns. */
    public final float[] tau = new float[SeaSpectrum.MAX];
    /** Surf clock, in bands. */
    public float surfClock;
    /** Regional drift, in blocks. */
    public float driftX;
    public float driftZ;
    /** The instant these were computed for — {@code NaN} until the first call — and the spectrum and
     *  interval they were computed against. */
    private double seconds = Double.NaN;
    private SeaSpectrum spectrum;
    private float interval;

    /** Computes the clocks for {@code seconds}; returns this unchanged when nothing changed. */
    public Instant at(WaveParams p, double seconds) {
      // Cache check: the spectrum is compared by reference, so a new spectrum instance with equal
      // content still forces a recompute. The NaN initial time never equals any time, so the first
      // call always computes.
      if (seconds == this.seconds && p.spectrum() == spectrum && p.surfInterval() == interval) {
        return this;
      }
      this.seconds = seconds;
      this.spectrum = p.spectrum();
      this.interval = p.surfInterval();
      SeaSpectrum sp = p.spectrum();
      // Only the first count entries of tau are refreshed; entries past count keep stale values
      // and must not be read.
      for (int i = 0; i < sp.count; i++) {
        tau[i] = WaveTime.trainPhase(sp.omega[i], seconds);
      }
      surfClock = WaveTime.surfClock(seconds, p.surfInterval());
      // The drift follows the swell direction, so the regional pattern moves with the waves.
      driftX = WaveTime.drift(seconds, REGION_DRIFT * sp.dirX);
      driftZ = WaveTime.drift(seconds, REGION_DRIFT * sp.dirZ);
      return this;
    }

    public double seconds() {
      return seconds;
    }
  }

  /** Drift speed of the regional fields along the swell direction, in blocks per second. */
  public static final double REGION_DRIFT = 0.12;

  // —————————————————————————————————————————————————————— in-world sampling ——

  /** One column corner's swell and surf heights at an instant. */
  public static final class Corner {

    public float swell;
    public float surf;
    public float surfU;
    final float[] sea = new float[4];
    final float[] surfCh = new float[4];
    final float[] w = new float[3];
    final float[] mod = new float[SeaSpectrum.MAX];
    final float[] phase = new float[SeaSpectrum.MAX];

    public void eval(WaveParams p, Instant t, int x, int z, float d, float depth, float amp, float energy) {
      float rx = regionCoord(x, t.driftX);
      float rz = regionCoord(z, t.driftZ);
      region(rx, rz, SEED_SEA, sea);
      region(rx, rz, SEED_SURF, surfCh);
      // The surf clock offset comes from the surf channel, so breaker timing varies by region
      // independently of the swell weights.
      surfU = t.surfClock + surfOffset(surfCh[0]);

      // Swell: faded out in shallow water and near the shore.
      float shoal = smoothstep(1.5f, 6f, depth);
      float swellAmp = p.swellHeight() * shoal * shoreGate(d, depth) * amp;
      // The zero check skips the regional weights, modulation and spectrum sum for columns where
      // the swell would vanish anyway.
      if (swellAmp == 0f) {
        swell = 0f;
      } else {
        weights(sea, p.variety(), w);
        modulation(rx, rz, p.spectrum().modCell, mod, phase);
        swell = swellAmp * WaveModel.swell(p.spectrum(), t, x, z, w, mod, phase);
      }

      // Surf: breaker bands travelling toward the shore.
      float ridge = p.surfStrength() * 0.55f * ridgeEnv(d) * energy * surfRegion(sea[0], p.variety());
      if (ridge == 0f) {
        surf = 0f;
      } else {
        float spacing = p.surfSpacing();
        // Adding shore distance in band units makes bands travel shoreward as the clock advances.
        float u = surfU + d / spacing;
        float psi = warp(u, p.surfIrregularity());
        float nf = (float) Math.floor(psi);
        // Dividing the spacing by the warp slope gives the band's local width in blocks, so the
        // band profile's end taper lines up with where the warped band actually ends.
        float local = spacing / warpSlope(u, p.surfIrregularity());
        surf = ridge * bandStrength((int) nf, p.surfSets(), p.surfIrregularity())
            * band((psi - nf) * local, local);
      }
    }
  }

  /**
   * Position within the current breaker band in blocks ({@code out[0]}) and that band's strength
   * ({@code out[1]}).
   */
  public static void surfAt(WaveParams p, float surfU, float d, float[] out) {
    float spacing = p.surfSpacing();
    float u = surfU + d / spacing;
    float psi = warp(u, p.surfIrregularity()); // shaped lane coordinate: integer part = band #
    float nf = (float) Math.floor(psi);
    float local = spacing / warpSlope(u, p.surfIrregularity()); // local band spacing
    out[0] = (psi - nf) * local;
    out[1] = bandStrength((int) nf, p.surfSets(), p.surfIrregularity());
  }

  /**
   * warp is the integral of warpSlope. With shares summing to 1 the slope stays at least 1 - 0.55
   * = 0.45 > 0, so band indices never run backward.
   */
  public static float warp(float u, float irregularity) {
    float j = WARP_MAX * irregularity;
    if (j == 0f) {
      return u;
    }
    float w = u;
    for (int k = 0; k < WARP_CYCLES.length; k++) {
      // Frequencies are whole cycles per 256 bands, so the warp repeats on the same period as the
      // band strengths and the surf clock.
      float f = (float) (2.0 * Math.PI * WARP_CYCLES[k] / 256.0);
      w += j * WARP_SHARE[k] / f * (float) Math.sin(f * u);
    }
    return w;
  }

  public static float warpSlope(float u, float irregularity) {
    float j = WARP_MAX * irregularity;
    if (j == 0f) {
      return 1f;
    }
    float s = 1f;
    for (int k = 0; k < WARP_CYCLES.length; k++) {
      float f = (float) (2.0 * Math.PI * WARP_CYCLES[k] / 256.0);
      s += j * WARP_SHARE[k] * (float) Math.cos(f * u);
    }
    return s;
  }

  /** Strength of band {@code n}: an envelope over sets of 8 bands plus hashed jitter. */
  public static float bandStrength(int n, float sets, float irregularity) {
    // Folding to 256 matches the surf clock's wrap; the envelope cycles every 8 bands. At pos 0 e
    // is 0, so with sets 1 the first band of each set drops to 0.25.
    int k = Math.floorMod(n, 256);
    float pos = (k % 8) * 0.125f;
    float e = 0.5f - 0.5f * (float) Math.cos(2.0 * Math.PI * pos);
    float env = mix(1f, 0.25f + 0.75f * e * (float) Math.sqrt(e), sets);
    // The low 16 bits give r in [0, 1], so the jitter factor stays in 1 plus or minus 0.3 *
    // irregularity, the bound used by bandMax.
    float r = (hash(k, 0, SEED_BAND) & 0xFFFF) * (1f / 65535f);
    return env * (1f + BAND_JITTER * irregularity * (2f * r - 1f));
  }

  /** Breaker band profile at {@code x} blocks into a band of the given spacing: a quick rise, a decay,
   *  and a taper to zero at the band's end. */
  public static float band(float x, float spacing) {
    float rise = smoothstep(0f, 0.9f, x);
    float fall = 0.28f + 0.72f * (1f - smoothstep(0.9f, 4.8f, x));
    // The end taper covers the band's last 4 blocks, so the profile reaches zero at the band
    // boundary and neighbouring bands join without a step.
    float end = 1f - smoothstep(spacing - 4f, spacing, x);
    return rise * fall * (float) Math.exp(-0.1375f * x) * end;
  }

  /** Breaker envelope over shore distance: rises from 0.3 to full over the first 8 blocks and fades out
   *  between 13 and 25. */
  public static float ridgeEnv(float d) {
    float near = smoothstep(0f, 8f, d);
    return (1f - smoothstep(13f, 25f, d)) * (0.3f + 0.7f * near);
  }

  /** Swell gate near the shore: closed at the shoreline unless the water is already deep. */
  public static float shoreGate(float d, float depth) {
    float g = smoothstep(1f, 9f, d);
    return g + (1f - g) * smoothstep(6f, 14f, depth);
  }

  /** Regional surf strength scale. */
  public static float surfRegion(float channel, float variety) {
    return 1f + SURF_REGION * variety * (2f * channel - 1f);
  }

  /** Regional surf clock offset, in bands. */
  public static float surfOffset(float channel) {
    return SURF_OFFSET * channel;
  }

  /** Fade to flat water at the edge of the wave field. */
  public static float fieldFade(float dist2D, float fieldRadius) {
    // The taper is 10% of the radius, kept between 4 and 64 blocks, for example radius 200 gives a
    // 20-block fade from 180 to 200.
    float taper = Math.max(4f, Math.min(64f, fieldRadius * 0.1f));
    return 1f - smoothstep(fieldRadius - taper, fieldRadius, dist2D);
  }

  /** Share of the full displacement that fits under the clearance above the water, in [0, 1]. */
  public static float coverRoom(float clearance, float maxDisplacement) {
    float headroom = clearance + 0.111111104f - 0.1f;
    // The 0.0001 floor avoids division by zero when the displacement is zero; then any positive
    // headroom gives full share.
    float room = headroom / Math.max(maxDisplacement, 0.0001f);
    return room < 0f ? 0f : (Math.min(room, 1f));
  }

  /**
   * Samples the displaced water height at a point: evaluates the four corners of the surrounding cell
   * from the neighbouring columns and interpolates over the cell's two triangles.
   */
  public static final class Sampler {

    private static final int[] CORNER_X = {0, 0, 1, 1};
    private static final int[] CORNER_Z = {0, 1, 1, 0};

    /** One column: (base, distance to shore, depth, amplitude, energy, clearance). */
    private final float[] col = new float[WaveColumns.SIZE];

    /** Scratch for the 3x3 columns around the sample; {@code ok} flags the ones that exist and share the
     *  sample column's base height. */
    private final boolean[] ok = new boolean[9];
    private final float[] base = new float[9], d = new float[9], depth = new float[9],
        amp = new float[9], energy = new float[9], clear = new float[9];

    private final float[] cSwell = new float[4];
    private final float[] cSurf = new float[4];
    private final float[] cD = new float[4];
    private final float[] cU = new float[4];
    private final Corner corner = new Corner();
    private final Instant instant = new Instant();
    private final float[] band = new float[2]; // bandBlocks(): (position, strength) from surfAt
    private float lastBase = Float.NaN;
    private float lastSwell;
    private float lastSurf;
    private float lastD;
    private float lastGradDX;
    private float lastGradDZ;
    private float lastU;
    private WaveParams lastParams;

    public float sample(WaveColumns cols, WaveParams p, double seconds, double x, double z) {
      return sample(cols, p, seconds, x, z, 0.0, 0.0, Float.POSITIVE_INFINITY);
    }

    /** Water height at {@code (x, z)}, or {@code NaN} where there is no water column. */
    public float sample(WaveColumns cols, WaveParams p, double seconds, double x, double z, double camX,
        double camZ, float fieldRadius) {
      lastBase = Float.NaN;
      int ix = (int) Math.floor(x);
      int iz = (int) Math.floor(z);
      if (!cols.column(ix, iz, col)) {
        return Float.NaN;
      }
      float h = col[WaveColumns.BASE];
      if (Float.isNaN(h)) {
        return Float.NaN;
      }
      for (int dz = -1; dz <= 1; dz++) {
        for (int dx = -1; dx <= 1; dx++) {
          int j = (dz + 1) * 3 + (dx + 1);
          // A neighbour counts only if it has the same base height as the sample column, so water
          // at other levels does not feed into the corner averages.
          ok[j] = cols.column(ix + dx, iz + dz, col) && col[WaveColumns.BASE] == h;
          if (ok[j]) {
            base[j] = col[WaveColumns.BASE];
            d[j] = col[WaveColumns.D];
            depth[j] = col[WaveColumns.DEPTH];
            amp[j] = col[WaveColumns.AMP];
            energy[j] = col[WaveColumns.ENERGY];
            clear[j] = col[WaveColumns.CLEARANCE];
          }
        }
      }
      Instant t = instant.at(p, seconds);
      float maxDisp = p.maxDisplacement();
      for (int k = 0; k < 4; k++) {
        int cx = CORNER_X[k];
        int cz = CORNER_Z[k];
        // Average the up to four columns sharing this corner.
        float sD = 0f;
        float sDepth = 0f;
        float sEnergy = 0f;
        float sAmp = 0f;
        float minClear = Float.POSITIVE_INFINITY;
        int n = 0;
        for (int v = 0; v < 2; v++) {
          for (int u = 0; u < 2; u++) {
            int j = (cz + v) * 3 + (cx + u);
            if (ok[j]) {
              sD += d[j];
              sDepth += depth[j];
              sEnergy += energy[j];
              sAmp += amp[j];
              minClear = Math.min(minClear, clear[j]);
              n++;
            }
          }
        }
        // n is at least 1 here, because the centre column is always ok and every corner touches
        // it.
        float inv = 1f / n;
        float vD = sD * inv;
        float vDepth = sDepth * inv;
        // Energy quantised to 8 bits, amplitude to steps of 1/4096.
        float vEnergy = Math.round(sEnergy * inv * 255f) / 255f;
        float vAmp = Math.round(sAmp * inv * 4096f) * (1f / 4096f);
        cD[k] = vD;
        float share = coverRoom(minClear, maxDisp);
        // An infinite radius disables the field fade, as the short overload does.
        if (fieldRadius != Float.POSITIVE_INFINITY) {
          double ex = ix + cx - camX;
          double ez = iz + cz - camZ;
          share *= fieldFade((float) Math.sqrt(ex * ex + ez * ez), fieldRadius);
        }
        corner.eval(p, t, ix + cx, iz + cz, vD, vDepth, vAmp, vEnergy);
        cU[k] = corner.surfU;
        if (!p.flat() && share != 0f) {
          cSwell[k] = share * corner.swell;
          cSurf[k] = share * corner.surf;
        } else {
          cSwell[k] = 0f;
          cSurf[k] = 0f;
        }
      }
      float fx = (float) (x - ix);
      float fz = (float) (z - iz);
      lastSwell = tri(cSwell, fx, fz);
      lastSurf = tri(cSurf, fx, fz);
      lastD = tri(cD, fx, fz);
      lastU = tri(cU, fx, fz);
      // The cell is split along its diagonal; the gradient is the shore distance slope of the
      // triangle containing the point, using the same split as tri.
      if (fz >= fx) {
        lastGradDX = cD[2] - cD[1];
        lastGradDZ = cD[1] - cD[0];
      } else {
        lastGradDX = cD[3] - cD[0];
        lastGradDZ = cD[2] - cD[3];
      }
      lastBase = h;
      lastParams = p;
      return h + lastSwell + lastSurf;
    }

    /** Interpolates corner values over the cell's triangle containing {@code (fx, fz)}. */
    private static float tri(float[] c, float fx, float fz) {
      // Barycentric blend over one triangle. Corners are indexed (0,0), (0,1), (1,1), (1,0), so
      // the upper triangle uses c0, c1, c2 and the lower one c0, c3, c2.
      return fz >= fx ? c[0] * (1f - fz) + c[1] * (fz - fx) + c[2] * fx
          : c[0] * (1f - fx) + c[3] * (fx - fz) + c[2] * fz;
    }

    public float base() {
      return lastBase;
    }

    public float swellPart() {
      return lastSwell;
    }

    public float surfPart() {
      return lastSurf;
    }

    public float shoreDistance() {
      return lastD;
    }

    /** Position within the current breaker band at the last sample, in blocks. */
    public float bandBlocks() {
      // Before the first successful sample there are no parameters, so NaN is returned.
      if (lastParams == null) {
        return Float.NaN;
      }
      surfAt(lastParams, lastU, lastD, band);
      return band[0];
    }

    public float shoreGradX() {
      return lastGradDX;
    }

    public float shoreGradZ() {
      return lastGradDZ;
    }
  }
}
