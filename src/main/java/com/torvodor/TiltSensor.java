/*
 * Turns orientation sensor readings into tilt and level events for a TorvoDorClient. Each reading
 * is folded into roll and pitch offsets from an upright pose. If either offset stays beyond its
 * tolerance for the hold time, onDeviceTilted is sent on each further such reading. Once both are
 * back inside the tighter hysteresis limits, onDeviceLeveled is sent once. start must precede
 * stop, since stop uses the SensorManager set by start.
 */
package com.torvodor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reports device tilt and leveling from the orientation sensor.
 */
final class TiltSensor implements SensorEventListener {
  private TorvoDorClient listener;
  private SensorManager sensorManager;
  private long tiltStartTime;
  private boolean tilted;
  private final long holdDurationMs          = 3000L;
  private final float rollTolerance          =  7.0f;
  private final float rollHysteresis         =  5.0f;
  private final float pitchTolerance         = 10.0f;
  private final float pitchHysteresis        =  8.0f;
  
  public final void start(TorvoDorClient listener, Context context) {
    this.listener = listener;
    tilted = false;
    tiltStartTime = 0;
    sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_NORMAL);
  }

  @Override
  public final void onAccuracyChanged(Sensor sensor, int accuracy) { }
  
  public final void stop() {
    sensorManager.unregisterListener(this);
    listener = null;
  }
    
  @Override
  public final void onSensorChanged(SensorEvent event) { 
    if (event.sensor.getType() == Sensor.TYPE_ORIENTATION && listener != null) {
      float roll = event.values[1], pitch = event.values[2];
      // Folds roll into ±90: 120 becomes 60 and -120 becomes -60.
      if (roll > 90.0f) roll = 180.0f - roll; else if (roll < -90.0f) roll = -180.0f - roll;
      // Pitch is measured from 90, so a raw 85 gives -5; when the raw roll exceeds 90 in
      // magnitude, the offset is instead 90 minus the raw value.
      if (Math.abs(event.values[1]) > 90.0f) pitch = 90.0f - pitch; else pitch -= 90.0f;      
      if (Math.abs(roll) > 90.0f) roll = 0.0f;
      if (Math.abs(pitch) > 90.0f) pitch = 0.0f;
      // Once tilted, the limits drop from 7 and 10 to 5 and 8, so the device must return closer to
      // upright to be leveled than it had to leave to be tilted.
      float effectiveRollTolerance = (tilted ? rollHysteresis : rollTolerance);
      float effectivePitchTolerance = (tilted ? pitchHysteresis : pitchTolerance);
      if (Math.abs(roll) > effectiveRollTolerance || Math.abs(pitch) > effectivePitchTolerance) {
        long ms = System.nanoTime() / 1000000L;
        // Zero marks "no tilt in progress"; nanoTime in milliseconds gives a clock that wall-clock
        // changes do not move.
        if (tiltStartTime == 0) tiltStartTime = ms;
        else if (ms - tiltStartTime >= holdDurationMs) {
          tilted = true;
          // Errors are measured past the hysteresis limit, not the current tolerance: a roll of 12
          // gives 12 - 5 = 7, and -12 gives -7.
          float rollError = (Math.abs(roll) > effectiveRollTolerance ? roll - (roll > 0 ? rollHysteresis : -rollHysteresis) : 0.0f);
          float pitchError = (Math.abs(pitch) > effectivePitchTolerance ? pitch - (pitch > 0 ? pitchHysteresis : -pitchHysteresis) : 0.0f);
          listener.onDeviceTilted(rollError, pitchError);
        }
      } else {
        if (tilted) { 
          listener.onDeviceLeveled();
          tilted = false;
        }
        // Any in-tolerance reading restarts the hold timer, so a tilt must last 3000 ms without
        // interruption.
        tiltStartTime = 0;
      }
    }
  }
}
