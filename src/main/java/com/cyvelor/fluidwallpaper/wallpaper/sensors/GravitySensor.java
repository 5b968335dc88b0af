/*
 * Turns a gravity vector, remapped for screen rotation and scaled to unit length, into a roll
 * angle and a pitch angle in degrees, returned in that order.
 */
package com.cyvelor.fluidwallpaper.wallpaper.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;

/**
 * Derives two tilt angles, in degrees, from the gravity sensor.
 */
public class GravitySensor extends OrientationSensorBase {
  @Override
  public double[] getAngles(SensorEvent event) {
    float[] sourceValues = event.values;
    float[] targetValues = new float[3];
    remapForDisplayRotation(sourceValues, targetValues);

    double pitch = 0;
    double roll = 0;
    double length = Math.sqrt(targetValues[0]*targetValues[0]+targetValues[1]*targetValues[1]+targetValues[2]*targetValues[2]);
    // A zero-length vector is left as it is; its z is then 0, so both angles come back as 0.
    if (length != 0) {
        targetValues[0] /= length;
        targetValues[1] /= length;
        targetValues[2] /= length;
    }
    // For example, the unit vector (0.6, 0, 0.8) gives pitch atan2(0.6, 0.8), about 36.87, and
    // roll atan2(0, 1), which is 0. When x is exactly 0, roll stays 0.
    if (targetValues[2] != 0) {
      final double k = 0.01;
      pitch = Math.toDegrees(Math.atan2(targetValues[0], Math.sqrt(targetValues[2] * targetValues[2] + targetValues[1] * k * targetValues[1])));
      if (targetValues[0] != 0) {
        roll = Math.toDegrees(Math.atan2(targetValues[1], Math.sqrt(targetValues[0] * targetValues[0] + targetValues[2] * targetValues[2])));
      }
    }
    return new double[] {roll, pitch};
  }

  public GravitySensor(Context context) { super(context);}

  /**
   * Nothing is stored between events, since each result depends only on the current event.
   */
  @Override
  public void reset() {
  }

  /** Returns an array of the sensors used by this class. */
  @Override
  public Sensor[] getSensors() {
    return new Sensor[]{getSensorManager().getDefaultSensor(Sensor.TYPE_GRAVITY)};
  }
}
