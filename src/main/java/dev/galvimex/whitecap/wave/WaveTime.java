package dev.galvimex.whitecap.wave;

import dev.galvimex.whitecap.WaveConstants;

import net.minecraft.world.level.Level;

/**
 * Wave clock helpers. Time comes from the world's game time; phases are folded in double precision
 * before they are narrowed to float.
 */
public final class WaveTime {

  public static final double TICK = 0.05;

  private WaveTime() {
  }

  public static double secondsAt(long gameTime, float partialTick) {
    return ((double) gameTime + partialTick) * TICK;
  }

  /** Continuous world seconds at a partial tick. */
  public static double seconds(Level level, float partialTick) {
    return secondsAt(level.getGameTime(), partialTick);
  }

  /** Current instant: the end of the tick on the client, its start on the server. */
  public static double tickSeconds(Level level) {
    // The client runs a full tick ahead, so both sides reach the same instant when a tick
    // completes.
    return seconds(level, level.isClientSide() ? 1f : 0f);
  }

  /**
   * Phase of a wave train in turns. The division and fold stay in double, so the float phase stays exact
   * however long the world has run.
   */
  public static float trainPhase(double omega, double seconds) {
    // Dividing and folding before the narrowing cast keeps float precision independent of how
    // large seconds is.
    return (float) frac(omega * seconds / (2.0 * Math.PI));
  }

  /**
   * The break clock in bands, wrapped to the 256-band period of the band strengths.
   */
  public static float surfClock(double seconds, float interval) {
    // The 0.001 floor stops a zero interval from dividing by zero.
    double bands = seconds / Math.max(interval, 0.001);
    // Wrapping to 256 bands matches the period of bandStrength and the warp, so the wrap causes no
    // jump.
    return (float) (frac(bands / 256.0) * 256.0);
  }

  /**
   * Drift of the regional fields in blocks, wrapped to their 16384-block period.
   */
  public static float drift(double seconds, double speed) {
    double p = WaveConstants.REGION_PERIOD;
    // Wrapping at 16384 matches the region fields' period, so the wrap is seamless.
    return (float) (frac(seconds * speed / p) * p);
  }

  static double frac(double v) {
    return v - Math.floor(v);
  }
}
