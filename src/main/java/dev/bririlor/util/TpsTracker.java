package dev.bririlor.util;

public final class TpsTracker {
  // Ring buffer of recent tick timestamps in nanoseconds.
  private static final long[] TIMES = new long[120];
  private static int next = 0;
  private static int count = 0;
  private TpsTracker() {}

  public static synchronized void onTick() {
    TIMES[next] = System.nanoTime();
    next = (next + 1) % TIMES.length;
    if (count < TIMES.length) count++;
  }

  // Average tick rate over the buffered window, capped at 20 and rounded to two decimals;
  // reports 20 until at least 20 ticks have been recorded.
  public static synchronized double tps() {
    if (count < 20) return 20.0;
    int newest = (next - 1 + TIMES.length) % TIMES.length;
    // With a full buffer this equals next, the slot about to be overwritten.
    int oldest = (next - count + TIMES.length) % TIMES.length;
    long elapsed = TIMES[newest] - TIMES[oldest];
    // Guards against division by zero when timestamps coincide.
    if (elapsed <= 0) return 20.0;
    // N timestamps span N-1 intervals, e.g. 120 samples over 5.95 seconds gives 119/5.95 = 20.0.
    double ticksPerSec = (count - 1) / (elapsed / 1_000_000_000.0);
    return Math.round(Math.min(20.0, ticksPerSec) * 100.0) / 100.0;
  }
}
