/*
 * Combines accelerometer and magnetic field readings into pitch and yaw in degrees. Each event
 * updates only the filtered reading for its own sensor. Once both sensors have reported, the
 * filtered values build a rotation matrix, which the inherited computeOrientation turns into
 * angles.
 */
package com.cyvelor.fluidwallpaper.wallpaper.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import filter.SensorFilter;

/**
 * A sensor that uses the accelerometer and the device's geomagnetic field, similar to a compass.
 */
public class CompassSensor extends RotationVectorSensor {
  private float[] magneticValues;
  private float[] accelerometerValues;
  /**
   * Starts at {0, 0} and is returned unchanged until a rotation matrix can be built, so early
   * calls repeat this value.
   */
  private double[] angles = {0.0,0.0};
  private final SensorFilter accelFilter = new SensorFilter(3, 5);
  private final SensorFilter magnetFilter = new SensorFilter(3, 5);

  public CompassSensor(Context context) {
    super(context);
  }

  @Override
  public Sensor[] getSensors() {
    return new Sensor[] {
      getSensorManager().getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
      getSensorManager().getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
    };
  }

  @Override
  public double[] getAngles(SensorEvent event) {
    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
      accelerometerValues = new float[3];
      remapForDisplayRotation(event.values, accelerometerValues);
      accelFilter.add(accelerometerValues);
    }

    if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
      magneticValues = new float[3];
      remapForDisplayRotation(event.values, magneticValues);
      magnetFilter.add(magneticValues);
    }

    if (magneticValues != null && accelerometerValues != null) {
      float[] r = new float[9];
      // getRotationMatrix returns false when it cannot build a matrix from the two vectors; angles
      // then keep their previous value.
      if (SensorManager.getRotationMatrix(r, null, accelFilter.getValues(), magnetFilter.getValues())) {
        angles = computeOrientation(r);
      }
    }
    return angles;
  }
}
