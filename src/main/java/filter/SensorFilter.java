package filter;

/**
 * Moving average of the last samples of a sensor, each sample holding the same number of
 * components. Until the window is full, the average is over the samples added so far.
 */
public class SensorFilter {
  private final float[][] samples;
  private int next;
  private int count;

  public SensorFilter(int components, int window) {
    samples = new float[window][components];
  }

  /** Adds a sample; the oldest one leaves the window once it is full. */
  public void add(float[] values) {
    System.arraycopy(values, 0, samples[next], 0, samples[next].length);
    next = (next + 1) % samples.length;
    if (count < samples.length)
      count++;
  }

  /** Returns the average of each component over the samples in the window. */
  public float[] getValues() {
    float[] avg = new float[samples[0].length];
    for (int i = 0; i < count; i++) {
      for (int c = 0; c < avg.length; c++) {
        avg[c] += samples[i][c] / count;
      }
    }
    return avg;
  }
}
