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
      float r = event.values[1], p = event.values[2];
      if (r > 90.0f) r = 180.0f - r; else if (r < -90.0f) r = -180.0f - r;
      if (Math.abs(event.values[1]) > 90.0f) p = 90.0f - p; else p -= 90.0f;      
      if (Math.abs(r) > 90.0f) r = 0.0f;
      if (Math.abs(p) > 90.0f) p = 0.0f;
      float effectiveRollTolerance = (tilted ? rollHysteresis : rollTolerance);
      float effectivePitchTolerance = (tilted ? pitchHysteresis : pitchTolerance);
      if (Math.abs(r) > effectiveRollTolerance || Math.abs(p) > effectivePitchTolerance) {
        long ms = System.nanoTime() / 1000000L;
        if (tiltStartTime == 0) tiltStartTime = ms;
        else if (ms - tiltStartTime >= holdDurationMs) {
          tilted = true;
          float rollError = (Math.abs(r) > effectiveRollTolerance ? r - (r > 0 ? rollHysteresis : -rollHysteresis) : 0.0f);
          float pitchError = (Math.abs(p) > effectivePitchTolerance ? p - (p > 0 ? pitchHysteresis : -pitchHysteresis) : 0.0f);
          listener.onDeviceTilted(rollError, pitchError);
        }
      } else {
        if (tilted) { 
          listener.onDeviceLeveled();
          tilted = false;
        }
        tiltStartTime = 0;
      }
    }
  }
}
