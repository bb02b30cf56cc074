package dev.galvimex.whitecap.wave;

/**
 * The wave parameters for the current settings and weather, shared by the renderer and the CPU sampler.
 *
 * @param spectrum the active swell spectrum
 * @param surfStrength the breaking band's height scale
 * @param surfIrregularity the irregularity driving the break warp and the band strength jitter
 */
public record WaveParams(float swellHeight, float surfStrength, int quality, boolean flat,
                         SeaSpectrum spectrum, float variety, float surfInterval, float surfSets,
                         float surfIrregularity) {

  /** Peak of {@link WaveModel#band} over its first five blocks. */
  public static final float BAND_PEAK = bandPeak();

  /** Peak ridge height per unit of surf strength. */
  public static final float RIDGE_PEAK = 0.55f * BAND_PEAK;

  /** Share of the storm swell factor applied to the surf. */
  private static final float STORM_SURF_SHARE = 0.5f;

  /** Wind-sea added by rain and thunder. */
  private static final float RAIN_WIND = 0.3f;

  private static final float THUNDER_WIND = 0.45f;

  public static WaveParams of(SeaSettings s, float rainLevel, float thunderLevel, boolean flat) {
    float f = weatherFactor(rainLevel, thunderLevel, s.rainSwell(), s.thunderSwell());
    // Only half of the storm factor's excess reaches the surf, for example a factor of 1.6 gives
    // 1.3.
    float surfFactor = 1f + (f - 1f) * STORM_SURF_SHARE;
    // Storm sea: the local wind rises with rain/thunder, capped at 1.3.
    float wind = Math.min(1.3f,
        s.windSea() + RAIN_WIND * clamp01(rainLevel) + THUNDER_WIND * clamp01(thunderLevel));
    // SeaSettings is rebuilt only when the wind changes, and the spectrum is then built from the
    // rougher settings.
    SeaSettings rough = wind == s.windSea() ? s
        : new SeaSettings(s.swellHeight(), s.surfStrength(), s.quality(),
            s.rainSwell(), s.thunderSwell(), s.swellPeriod(), s.swellDirection(), s.swellSpread(),
            s.crossSwell(), wind, s.variety(), s.surfInterval(), s.surfSets(), s.surfIrregularity());
    return new WaveParams(s.swellHeight() * f, s.surfStrength() * surfFactor, s.quality(), flat,
        SeaSpectrum.of(rough), s.variety(), s.surfInterval(), s.surfSets(), s.surfIrregularity());
  }

  /** Swell factor under rain and thunder: the rain factor, then thunder scaled relative to it. */
  public static float weatherFactor(float rainLevel, float thunderLevel, float rainSwell, float thunderSwell) {
    rainLevel = clamp01(rainLevel);
    thunderLevel = clamp01(thunderLevel);
    float r = Math.max(rainSwell, 0.001f);
    // Thunder's share is relative to the rain factor, so at full rain and full thunder the product
    // is exactly thunderSwell. The 0.001 floor on r avoids division by zero.
    return (1f + (r - 1f) * rainLevel) * (1f + (thunderSwell / r - 1f) * thunderLevel);
  }

  /** Upper bound of the band strength jitter. */
  public float bandMax() {
    return 1f + WaveModel.BAND_JITTER * surfIrregularity;
  }

  /** Upper bound of the regional surf strength scale. */
  public float surfRegionMax() {
    return 1f + WaveModel.SURF_REGION * variety;
  }

  /** Worst-case vertical displacement of the water surface, in blocks. */
  public float maxDisplacement() {
    // Every factor is taken at its upper bound, so the sampled displacement never exceeds this
    // value, and coverRoom uses it as its denominator.
    return swellHeight + surfStrength * RIDGE_PEAK * bandMax() * surfRegionMax();
  }

  /** Spacing between breaker bands, in blocks. */
  public float surfSpacing() {
    // For example an interval of 2 gives bands 6.8 blocks apart.
    return 3.4f * surfInterval;
  }

  private static float clamp01(float v) {
    return v < 0f ? 0f : (Math.min(v, 1f));
  }

  private static float bandPeak() {
    float peak = 0f;
    for (int i = 0; i <= 4096; i++) {
      // The large spacing keeps the end taper out of the 0 to 5 block window; 4097 samples resolve
      // the peak to about 0.0012 blocks.
      peak = Math.max(peak, WaveModel.band(5f * i / 4096f, 1000f));
    }
    return peak;
  }
}
