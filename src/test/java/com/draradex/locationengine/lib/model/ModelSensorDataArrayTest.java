/*
 * Checks sensor-sample arrays against hand-computed feature values and against their storage
 * rules. The samples helper fills an array sized to its arguments, with timestamps 1000, 1001 and
 * so on, so each test array is exactly full. The second test relies on that to show that an add
 * past capacity is dropped, that equality and hash codes follow the stored samples rather than the
 * capacity, and how an offset shifts timestamps.
 */
package com.draradex.locationengine.lib.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ModelSensorDataArrayTest {
    private static ModelSensorDataArray samples(double[]... xyz) {
        ModelSensorDataArray array = new ModelSensorDataArray(xyz.length);
        for (int i = 0; i < xyz.length; i++) {
            array.add(new ModelSensorData(1000 + i, xyz[i][0], xyz[i][1], xyz[i][2]));
        }
        return array;
    }

    @Test
    public void featuresGiveTheirKnownAnswers() {
        ModelSensorDataArray swinging = samples(new double[]{1, 0, 0}, new double[]{3, 0, 0}, new double[]{1, 0, 0}, new double[]{3, 0, 0});
        assertArrayEquals(new int[]{3, 0, 0}, swinging.computeFrequency());
        assertArrayEquals(new double[]{2, 0, 0}, swinging.computeMean(), 1e-12);
        assertEquals(2.0, swinging.computeXRange(), 1e-12);
        // The x values 1, 3, 1, 3 each deviate from the mean 2 by 1, so the squared sum 4 is
        // divided by n - 1 = 3.
        assertEquals(4.0 / 3, swinging.computeXVar(), 1e-12);
        assertEquals(3.0, swinging.computeNormMax(), 1e-12);
        assertEquals(1.0, swinging.computeNormMin(), 1e-12);
        assertEquals(Math.sqrt(4.0 / 3), swinging.computeNormStDev(), 1e-12);

        assertEquals(1.5, samples(new double[]{1, 0, 0}, new double[]{1, 0, 0}).computeNormVel(), 1e-12);
        // Two identical samples of norm 3 are expected to give -ln(1e-10), about 23.03.
        assertEquals(-Math.log(1e-10), samples(new double[]{1, 2, 2}, new double[]{1, 2, 2}).computeRm(), 1e-6);
        assertEquals(0.0, samples(new double[]{1, 0, 0}, new double[]{-1, 0, 0}).computeRm(), 1e-9);
        assertEquals(-Math.log(0.5), samples(new double[]{0, 0, 0}, new double[]{1, 1, 0.25}).computeCrossCorr(), 1e-12);
        assertEquals(0.0, samples(new double[]{1, 0, 0}, new double[]{5, 0, 0}).computeTempCorr(), 0);
        // With one sample, where n - 1 is 0, the standard deviation must be exactly zero, with no
        // tolerance.
        assertEquals(0.0, samples(new double[]{3, 4, 0}).computeNormStDev(), 0);
    }

    @Test
    public void arraysKeepTheirCapacityAndCompareTheirSamples() {
        ModelSensorDataArray full = samples(new double[]{1, 2, 3});
        full.add(new ModelSensorData(9, 9, 9, 9));
        assertEquals(1, full.size());
        // An index past the stored samples gives null rather than an exception.
        assertNull(full.get(1));
        assertEquals(samples(new double[]{1, 2, 3}), full);
        assertEquals(samples(new double[]{1, 2, 3}).hashCode(), full.hashCode());
        assertNotEquals(samples(new double[]{1, 2, 4}), full);
        // The offset is subtracted from the timestamp, 1000 - 100 = 900, and the axes are kept.
        assertEquals(new ModelSensorData(900, 1, 2, 3), full.toSampleWithTimestampWithOffset(0, 100));
        assertNull(full.toSampleWithTimestampWithOffset(1, 100));

        ModelSingleSensorDataArray single = new ModelSingleSensorDataArray(2);
        single.add(new ModelSingleSensorData(50, 7));
        single.add(new ModelSingleSensorData(60, 8));
        // This third add exceeds capacity 2 and is dropped.
        single.add(new ModelSingleSensorData(70, 9));
        assertEquals(2, single.size());
        // Index 1 holds (60, 8); offset 20 gives timestamp 40.
        assertEquals(new ModelSingleSensorData(40, 8), single.toSampleWithTimestampWithOffset(1, 20));
        assertNull(single.get(-1));
        ModelSingleSensorDataArray other = new ModelSingleSensorDataArray(5);
        other.add(new ModelSingleSensorData(50, 7));
        assertNotEquals(single, other);
        other.add(new ModelSingleSensorData(60, 8));
        // The capacities 2 and 5 differ, yet the arrays compare equal once their samples match.
        assertEquals(single, other);
        assertEquals(single.hashCode(), other.hashCode());
    }
}
