/*
 * Smooths per-frame tracking results. Callers set the public fields to raw values, using -1 or 0
 * for "not found", and update replaces each found value with the windowAverage of its buffer. A
 * value that goes missing discards its buffer, so the next detection starts fresh instead of
 * mixing with old positions.
 */
package com.torvodor;

/**
 * Holds tracked values and smooths them with 5-sample moving averages.
 */
final class SmoothingState {
  private MovingAverage horizonXBuffer = new MovingAverage(5);
  private MovingAverage horizonYBuffer = new MovingAverage(5);
  private MovingAverage laneLeftXBuffer = new MovingAverage(5);
  private MovingAverage laneRightXBuffer = new MovingAverage(5);
  private MovingAverage carDistanceBuffer = new MovingAverage(5);
  
  public boolean nightMode = false;
  public float offsetB     = 0.0f;
  public float carDistance = 0.0f;
  public float impactTime  = 0.0f;
  public float offsetE     = 0.0f;
  public int carX          = -1;
  public int horizonX      = -1;
  public int horizonY      = -1;
  public int laneLeftX     = -1;
  public int laneRightX    = -1;
  public int bottomRow     = 0;
  public boolean stable    = false;
  public int laneDeparture = 0;
  
  public final void update() {
    if (horizonX >= 0) { horizonXBuffer.add(horizonX); horizonX = (int)horizonXBuffer.windowAverage(); }
    else if (horizonXBuffer.hasSamples()) { horizonXBuffer = new MovingAverage(5); }
    if (horizonY >= 0) { horizonYBuffer.add(horizonY); horizonY = (int)horizonYBuffer.windowAverage(); }
    else if (horizonYBuffer.hasSamples()) { horizonYBuffer = new MovingAverage(5); }
    // The left lane value is averaged and reset together with the right one, keyed only on
    // laneRightX, so laneLeftX is pushed even when it is -1.
    if (laneRightX >= 0) {
      laneRightXBuffer.add(laneRightX); 
      laneRightX = (int)laneRightXBuffer.windowAverage(); 
      laneLeftXBuffer.add(laneLeftX); 
      laneLeftX = (int)laneLeftXBuffer.windowAverage();
    } else {
      if (laneRightXBuffer.hasSamples()) {
        laneRightXBuffer = new MovingAverage(5); 
        laneLeftXBuffer = new MovingAverage(5);
      }
    }
    // Distance counts as present only when positive, while the positions also accept 0.
    if (carDistance > 0) { carDistanceBuffer.add(carDistance); carDistance = carDistanceBuffer.windowAverage(); }
    else if (carDistanceBuffer.hasSamples()) { carDistanceBuffer = new MovingAverage(5); }
  } 
}
