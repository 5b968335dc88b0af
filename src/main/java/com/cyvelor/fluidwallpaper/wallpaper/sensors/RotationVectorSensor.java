package com.cyvelor.fluidwallpaper.wallpaper.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

/**
 * A sensor that uses the rotation vector sensor to determine an orientation consisting of a pitch
 * and a yaw, in degrees.
 */
public class RotationVectorSensor extends OrientationSensorBase {
  /**
   * lastYaw is not cleared by reset(), so yaw wrapping continues across resets.
   */
  private double lastYaw;
  private double lastPitch;
  private double lastOutput;
  private double offset;
  private double wrapOffset;

  /**
   * Resets the last output, the last pitch and both offsets to zero.
   */
  @Override
  public void reset() {
    lastOutput = 0;
    lastPitch = 0;
    offset = 0;
    wrapOffset = 0;
  }

  /**
   * Computes the new pitch and yaw of the device based on the given rotation vector event.
   *
   * @param event the sensor event returned by the sensor listener
   * @return the new pitch and yaw of the device, in degrees
   */
  @Override
  public double[] getAngles(SensorEvent event) {
    float[] sourceValues = event.values;
    // Length 4 so the remap can copy the fourth rotation-vector value.
    float[] targetValues = new float[4];
    remapForDisplayRotation(sourceValues, targetValues);

    // Convert rotation to a 3x3 matrix.
    float[] rotationMatrix = new float[9]; // 3x3
    SensorManager.getRotationMatrixFromVector(rotationMatrix, targetValues);
    return computeOrientation(rotationMatrix);
  }

  /** Returns an array of the sensors used by this class. */
  @Override
  public Sensor[] getSensors() {
    return new Sensor[] {
        getSensorManager().getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    };
  }

  /**
   * Computes pitch and yaw in degrees from a 3x3 rotation matrix. The yaw is kept continuous where
   * it jumps across ±180° and is re-based whenever the pitch crosses 70°.
   */
  double[] computeOrientation(float[] rotationMatrix) {
    SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Y, rotationMatrix);
    // asin keeps the pitch within -90° to 90°.
    double pitch = Math.asin(rotationMatrix[7]);
    pitch = Math.toDegrees(pitch);

    float[] outAngles = new float[3]; // azimuth, pitch, roll
    double yaw;
    // Below 70° of pitch, abs() keeps the atan2 denominator non-negative, so yaw stays within -90°
    // to 90°.
    if (pitch < 70.0) {
      yaw = Math.atan2(-rotationMatrix[6], Math.abs(rotationMatrix[8]));
      yaw = Math.toDegrees(yaw);
    } else {
      // At steep pitch, take the yaw from the azimuth of the remapped matrix instead.
      SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_Z, rotationMatrix);
      SensorManager.getOrientation(rotationMatrix, outAngles);
      yaw = -Math.toDegrees(outAngles[0]);
    }

    // Keep the yaw continuous when it jumps across ±180 degrees.
    if ((lastYaw > 150.0) && (yaw < -150.0)) {
      wrapOffset += 360.0;
    } else if ((lastYaw < -150.0) && (yaw > 150.0)) {
      wrapOffset -= 360.0;
    }
    lastYaw = yaw;
    yaw += wrapOffset;

    // Compute a (potentially new) offset whenever pitch crosses 70 degrees.
    if ((lastPitch < 70.0) && (pitch >= 70.0) || (pitch < 70.0) && (lastPitch >= 70.0)) {
      offset = yaw - lastOutput;
    }
    double output = yaw - offset;
    lastOutput = output; // output may not be in the range [0,360]
    lastPitch = pitch;

    // Order is pitch then yaw.
    return new double[] {pitch, output};
  }


  public RotationVectorSensor(Context context) {
    super(context);
  }
}
