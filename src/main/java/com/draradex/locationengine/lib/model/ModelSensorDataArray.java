package com.draradex.locationengine.lib.model;

import com.draradex.locationengine.lib.util.HelperMethods;

import java.io.Serializable;

/**
 * Fixed-capacity buffer of three-axis samples. The capacity is set once at construction, and every
 * feature below reads only the first size() entries.
 */
public class ModelSensorDataArray implements Serializable {

    private static final long serialVersionUID = -6900407492655224864L;

    private final ModelSensorData[] m_array;
    private int m_arraySize;

    public ModelSensorDataArray(int arraySize) {
        m_array = new ModelSensorData[arraySize];
    }

    public synchronized void add(ModelSensorData obj) {
        if (m_arraySize < m_array.length) {
            m_array[m_arraySize++] = obj;
        }
    }

    /**
     * Correlation between the axes, taken on each sample's offset from the first sample. At least
     * one sample is needed, or the write to valDiff[0][0] throws ArrayIndexOutOfBoundsException.
     */
    public double computeCrossCorr() {
        double[][] valDiff = new double[3][m_arraySize];
        double d2, d3;
        valDiff[0][0] = 0;
        valDiff[1][0] = 0;
        valDiff[2][0] = 0;

        for (int i = 1; i < m_arraySize; i++) {

            valDiff[0][i] = m_array[i].getX() - m_array[0].getX();
            valDiff[1][i] = m_array[i].getY() - m_array[0].getY();
            valDiff[2][i] = m_array[i].getZ() - m_array[0].getZ();
        }

        d3 = 0;
        d2 = Math.abs(HelperMethods.vectorInnerProduct(valDiff[0], valDiff[1])) / 3;
        d3 += d2;

        d3 += Math.abs(HelperMethods.vectorInnerProduct(valDiff[0], valDiff[2])) / 3;
        d2 = Math.abs(HelperMethods.vectorInnerProduct(valDiff[1], valDiff[2])) / 3;
        d3 += d2;
        // The result is -ln(max(1 - sum/3, 1e-10)), so it is capped near 23.03. For example, a sum
        // of |inner products| of 1.5 gives -ln(0.5) ≈ 0.693.
        d3 = Math.max(1.0 - d3, 1.e-10);

        return -Math.log(d3);
    }

    /**
     * Counts per-axis sign changes of the samples about the mean. A sample exactly on the mean is
     * skipped and keeps the last sign. X values 1,3,1,3 (mean 2) give 3 changes. This needs at
     * least one sample.
     */
    public int[] computeFrequency() {
        int[] aInt = new int[3];
        double[] aDouble = computeMean();
        int[] aInt1 = new int[3];

        // If the first sample equals the mean, the starting sign is 0, so the first nonzero sign
        // already counts as a change.
        aInt1[0] = m_array[0].getX() > aDouble[0] ? 1 : m_array[0].getX() < aDouble[0] ? -1 : 0;
        aInt1[1] = m_array[0].getY() > aDouble[1] ? 1 : m_array[0].getY() < aDouble[1] ? -1 : 0;
        aInt1[2] = m_array[0].getZ() > aDouble[2] ? 1 : m_array[0].getZ() < aDouble[2] ? -1 : 0;

        for (int i = 1; i < m_arraySize; i++) {
            int[] aInt2 = new int[3];

            aInt2[0] = m_array[i].getX() > aDouble[0] ? 1 : m_array[i].getX() < aDouble[0] ? -1 : 0;
            aInt2[1] = m_array[i].getY() > aDouble[1] ? 1 : m_array[i].getY() < aDouble[1] ? -1 : 0;
            aInt2[2] = m_array[i].getZ() > aDouble[2] ? 1 : m_array[i].getZ() < aDouble[2] ? -1 : 0;

            if (aInt2[0] != 0 && aInt2[0] != aInt1[0]) {

                aInt[0]++;
                aInt1[0] = aInt2[0];
            }

            if (aInt2[1] != 0 && aInt2[1] != aInt1[1]) {

                aInt[1]++;
                aInt1[1] = aInt2[1];
            }

            if (aInt2[2] != 0 && aInt2[2] != aInt1[2]) {

                aInt[2]++;
                aInt1[2] = aInt2[2];
            }
        }

        return aInt;
    }

    public double[] computeMean() {
        double[] d = new double[3];

        for (int i = 0; i < m_arraySize; i++) {
            d[0] += m_array[i].getX();
            d[1] += m_array[i].getY();
            d[2] += m_array[i].getZ();
        }

        // With no samples this is 0.0/0, so every axis comes out NaN.
        d[0] /= m_arraySize;
        d[1] /= m_arraySize;
        d[2] /= m_arraySize;

        return d;
    }

    public double[] computeNorm() {
        double[] d = new double[m_arraySize];
        double d1;
        for (int i = 0; i < m_arraySize; i++) {

            d1 = m_array[i].getX();
            double d2 = m_array[i].getY();
            double d3 = m_array[i].getZ();

            d[i] = Math.sqrt(d1 * d1 + d2 * d2 + d3 * d3);
        }
        return d;
    }

    public double computeNormMax() {
        double[] a = computeNorm();
        return HelperMethods.max(a);
    }

    public double computeNormMean() {
        double[] a = computeNorm();
        return HelperMethods.computeMean(a);
    }

    public double computeNormMin() {
        double[] a = computeNorm();
        return HelperMethods.min(a);
    }

    public double computeNormStDev() {
        // Fewer than two samples give 0 rather than a spread.
        if (m_arraySize < 2)
            return 0.0;

        double[] a = computeNorm();

        return HelperMethods.computeStDev(a);
    }

    /**
     * Weights sample i by i + 1 before averaging. Two samples with x = 1 give (1·1 + 1·2) / 2 =
     * 1.5.
     */
    public double computeNormVel() {
        double[] aDouble = new double[3];

        for (int i = 0; i < m_arraySize; i++) {

            aDouble[0] += m_array[i].getX() * (i + 1);

            aDouble[1] += m_array[i].getY() * (i + 1);

            aDouble[2] += m_array[i].getZ() * (i + 1);
        }

        aDouble[0] /= m_arraySize;
        aDouble[1] /= m_arraySize;
        aDouble[2] /= m_arraySize;

        return Math.sqrt(aDouble[0] * aDouble[0] + aDouble[1] * aDouble[1]
                + aDouble[2] * aDouble[2]);
    }

    /**
     * Ratio of the mean vector's length to the mean of the lengths, 0 to 1 by the triangle
     * inequality, turned into -ln(max(1 - ratio, 1e-10)). Identical samples hit the cap near
     * 23.03. Samples that cancel out give 0.
     */
    public double computeRm() {

        double[] a = computeMean();
        double d1 = a[0];
        double d2 = a[1];
        double d3 = a[2];
        double d4 = Math.sqrt(d1 * d1 + d2 * d2 + d3 * d3);
        double d5 = 0.0;

        for (int i = 0; i < m_arraySize; i++) {
            d1 = m_array[i].getX();
            d2 = m_array[i].getY();
            d3 = m_array[i].getZ();

            d5 += Math.sqrt(d1 * d1 + d2 * d2 + d3 * d3);
        }

        double d6 = d5 / m_arraySize;
        // Keeps the division finite when every sample is the zero vector.
        d6 += 1.e-10;
        d4 /= d6;
        d4 = Math.max(1.0 - d4, 1.e-10);

        return -Math.log(d4);
    }

    public double computeTempCorr() {
        // Pairs consecutive offsets from index 2 on and divides by size - 2, so fewer than three
        // samples return 0.
        if (m_arraySize < 3)
            return 0.0;

        double d2 = 0.0;
        double[][] dArray = new double[m_arraySize][3];
        for (int i = 1; i < m_arraySize; i++) {
            dArray[i][0] = m_array[i].getX() - m_array[0].getX();
            dArray[i][1] = m_array[i].getY() - m_array[0].getY();
            dArray[i][2] = m_array[i].getZ() - m_array[0].getZ();
        }

        for (int i = 2; i < m_arraySize; i++) {
            d2 += Math.abs(HelperMethods.vectorInnerProduct(dArray[i], dArray[i - 1]))
                    / (m_arraySize - 2);
        }

        double d3 = Math.max(1.0 - d2, 1.e-10);

        return -Math.log(d3);
    }

    public double computeXRange() {
        double[] a = new double[m_arraySize];

        for (int i = 0; i < m_arraySize; i++) {
            a[i] = m_array[i].getX();
        }
        return HelperMethods.computeRange(a, a.length);
    }

    public double computeYRange() {
        double[] a = new double[m_arraySize];

        for (int i = 0; i < m_arraySize; i++) {
            a[i] = m_array[i].getY();
        }
        return HelperMethods.computeRange(a, a.length);
    }

    public double computeZRange() {
        double[] a = new double[m_arraySize];

        for (int i = 0; i < m_arraySize; i++) {
            a[i] = m_array[i].getZ();
        }
        return HelperMethods.computeRange(a, a.length);
    }

    public double computeXVar() {
        double[] aDouble = new double[m_arraySize];

        for (int i = 0; i < m_arraySize; i++)
            aDouble[i] = m_array[i].getX();

        return HelperMethods.computeVar(aDouble);
    }

    public double computeYVar() {
        double[] aDouble = new double[m_arraySize];

        for (int i = 0; i < m_arraySize; i++)
            aDouble[i] = m_array[i].getY();

        return HelperMethods.computeVar(aDouble);
    }

    public double computeZVar() {
        double[] aDouble = new double[m_arraySize];

        for (int i = 0; i < m_arraySize; i++)
            aDouble[i] = m_array[i].getZ();

        return HelperMethods.computeVar(aDouble);
    }

    /**
     * Compares only the filled entries, in order; unused capacity is ignored. hashCode is a plain
     * sum of element hashes, so equal arrays always hash equally.
     */
    public boolean equals(Object aObject) {
        if (this == aObject)
            return true;

        if (!(aObject instanceof ModelSensorDataArray)) {

            return false;
        }

        ModelSensorDataArray modelSensorDataArray = (ModelSensorDataArray) aObject;

        int i = size();

        if (i != modelSensorDataArray.size()) {

            return false;
        }

        for (int j = 0; j < i; j++) {

            if (!get(j).equals(modelSensorDataArray.get(j))) {

                return false;
            }
        }
        return true;
    }

    /**
     * An out-of-range index returns null rather than throwing.
     */
    public ModelSensorData get(int aIndex) {
        if (aIndex > -1 && aIndex < m_arraySize)
            return m_array[aIndex];
        return null;
    }

    public int hashCode() {
        int hashCode = 0;

        int size = size();
        for (int i = 0; i < size; i++) {

            ModelSensorData o = get(i);
            hashCode += o.hashCode();
        }

        return hashCode;
    }

    public int size() {
        return m_arraySize;
    }

    /**
     * New sample with the timestamp moved back by the offset, or null when the index is out of
     * range.
     */
    public ModelSensorData toSampleWithTimestampWithOffset(int aIndex, long aOffsetInMilliSeconds) {
        ModelSensorData result = null;

        ModelSensorData sample = get(aIndex);

        if (sample != null) {
            result = new ModelSensorData(sample.getTimestamp() - aOffsetInMilliSeconds,
                    sample.getX(), sample.getY(), sample.getZ());
        }
        return result;
    }

}
