/*
 * Keeps the latest samples in a ring buffer and a running sum of every sample; add updates both,
 * and the two averages only read them.
 */
package com.torvodor;

/**
 * Mean of the last samples (the window) and of all samples added so far.
 */
final class MovingAverage {
  private final float[] window;
  private int count = 0;
  private double total = 0.0;

  public MovingAverage(int size) {
    window = new float[size];
  }

  public final void add(float value) {
    // count modulo the size picks the slot, so in a size-3 window the fourth sample overwrites
    // slot 0.
    window[count % window.length] = value;
    count++;
    total += value;
  }

  public final float windowAverage() {
    // Until the window fills, only the first count slots hold samples.
    int n = Math.min(count, window.length);
    if (n == 0) return 0.0f;
    float sum = 0.0f;
    for (int i = 0; i < n; i++) sum += window[i];
    return sum / n;
  }

  public final float totalAverage() {
    return count == 0 ? 0.0f : (float)(total / count);
  }

  public final boolean hasSamples() {
    return count > 0;
  }

  public final int getCount() {
    return count;
  }
}
