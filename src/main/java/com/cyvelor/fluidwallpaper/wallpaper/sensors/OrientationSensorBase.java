package com.cyvelor.fluidwallpaper.wallpaper.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Base class for an orientation sensor, which converts a sensor event to a pair of angles
 * corresponding to the device's new orientation.
 */
public abstract class OrientationSensorBase {
  private final Display display;
  private final SensorManager sensorManager;

  OrientationSensorBase(Context context) {
    // The display is captured once, but its rotation is read on every remap, so rotation changes
    // are picked up.
    display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    // Runs before subclass field initializers and constructor bodies. A subclass reset must not
    // depend on them, and initializers run afterwards may overwrite what reset set.
    reset();
  }

  /**
   * Resets the state of this OrientationSensorBase.
   */
  protected abstract void reset();

  /**
   * Computes the new angles of the device based on the given sensor event.
   *
   * @param event the sensor event returned by the sensor listener
   * @return the new angles of the device, in degrees
   */
  public abstract double[] getAngles(SensorEvent event);

  /** Returns the sensors whose events getAngles() takes. */
  public abstract Sensor[] getSensors();

  /**
   * Remaps a sensor's x-y-z values to account for the screen rotation in {@link #display}.
   */
  void remapForDisplayRotation(float[] sourceValues, float[] targetValues) {
    // Fix axes to be oriented based on portrait orientation.
    switch (display.getRotation()) {
      // Rotates x and y back to portrait axes; z is the screen normal and stays unchanged.
      // Example: at ROTATION_90, source (1, 2) becomes (-2, 1). An unknown rotation leaves
      // targetValues[0] and [1] untouched.
      case Surface.ROTATION_0:
        targetValues[0] = sourceValues[0];
        targetValues[1] = sourceValues[1];
        break;
      case Surface.ROTATION_90:
        targetValues[0] = -sourceValues[1];
        targetValues[1] = sourceValues[0];
        break;
      case Surface.ROTATION_180:
        targetValues[0] = -sourceValues[0];
        targetValues[1] = -sourceValues[1];
        break;
      case Surface.ROTATION_270:
        targetValues[0] = sourceValues[1];
        targetValues[1] = -sourceValues[0];
        break;
    }
    targetValues[2] = sourceValues[2];
    // Copies a fourth value when present, as the rotation vector has. Then the target must have
    // length 4 or more.
    if (sourceValues.length > 3) {
      targetValues[3] = sourceValues[3];
    }
  }

  SensorManager getSensorManager() {
    return sensorManager;
  }
}
