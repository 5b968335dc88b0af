package filter;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class SensorFilterTest {
    @Test
    public void averagesTheLastSamplesOfTheWindow() {
        SensorFilter filter = new SensorFilter(3, 2);
        filter.add(new float[]{2f, 4f, 6f});
        assertArrayEquals(new float[]{2f, 4f, 6f}, filter.getValues(), 1e-6f);
        filter.add(new float[]{4f, 0f, 6f});
        assertArrayEquals(new float[]{3f, 2f, 6f}, filter.getValues(), 1e-6f);
        // the first sample leaves the window
        filter.add(new float[]{8f, 0f, 0f});
        assertArrayEquals(new float[]{6f, 0f, 3f}, filter.getValues(), 1e-6f);
    }
}
