/*
 * Keeps a fixed-capacity buffer of three-axis samples and derives window statistics from it. add
 * fills slots in order up to the capacity set at construction, and every compute method reads only
 * the first size() slots. Per-axis statistics go to HelperMethods on copied-out value arrays. The
 * correlation and ratio features map a value v through -ln(max(1 - v, 1e-10)), so they lie between
 * 0 and about 23.03. computeCrossCorr and computeFrequency read the first sample directly and need
 * at least one sample.
 */
package com.draradex.locationengine.lib.model;

import com.draradex.locationengine.lib.util.HelperMethods;

import java.io.Serializable;

public class ModelSensorDataArray implements Serializable {

    private static final long serialVersionUID = -6900407492655224864L;

    private final ModelSensorData[] m_array;
    /**
     * Count of filled slots; it only grows, through add, and never exceeds m_array.length.
     */
    private int m_arraySize;

    public ModelSensorDataArray(int arraySize) {
        m_array = new ModelSensorData[arraySize];
    }

    /**
     * Once the array is full, further samples are dropped silently, with no exception or return
     * value to signal it.
     */
    public synchronized void add(ModelSensorData obj) {
        if (m_arraySize < m_array.length) {
            m_array[m_arraySize++] = obj;
        }
    }

    /**
     * Builds one row per axis holding each sample's offset from the first sample, then sums the
     * absolute HelperMethods.vectorInnerProduct of the x-y, x-z and y-z rows, each divided by 3. A
     * sum of 0 returns -ln(1) = 0, and a sum of 1 or more is clamped and returns about 23.03. With
     * zero samples, setting entry 0 throws ArrayIndexOutOfBoundsException.
     */
    public double computeCrossCorr() {
        double[][] valDiff = new double[3][m_arraySize];
        double innerProduct, sum;
        valDiff[0][0] = 0;
        valDiff[1][0] = 0;
        valDiff[2][0] = 0;

        for (int i = 1; i < m_arraySize; i++) {

            valDiff[0][i] = m_array[i].getX() - m_array[0].getX();
            valDiff[1][i] = m_array[i].getY() - m_array[0].getY();
            valDiff[2][i] = m_array[i].getZ() - m_array[0].getZ();
        }

        sum = 0;
        innerProduct = Math.abs(HelperMethods.vectorInnerProduct(valDiff[0], valDiff[1])) / 3;
        sum += innerProduct;

        sum += Math.abs(HelperMethods.vectorInnerProduct(valDiff[0], valDiff[2])) / 3;
        innerProduct = Math.abs(HelperMethods.vectorInnerProduct(valDiff[1], valDiff[2])) / 3;
        sum += innerProduct;
        sum = Math.max(1.0 - sum, 1.e-10);

        return -Math.log(sum);
    }

    /**
     * Counts per axis how often samples cross the axis mean. A sample exactly on the mean has sign
     * 0 and is skipped without updating lastSigns, so x = 1, 2, 3 (mean 2) counts one change.
     * Likewise, if the first sample sits on the mean, the first off-mean sample counts as a
     * change. x = 1, 3, 1, 3 gives signs -1, +1, -1, +1 and three changes.
     */
    public int[] computeFrequency() {
        int[] changes = new int[3];
        double[] mean = computeMean();
        int[] lastSigns = new int[3];

        lastSigns[0] = m_array[0].getX() > mean[0] ? 1 : m_array[0].getX() < mean[0] ? -1 : 0;
        lastSigns[1] = m_array[0].getY() > mean[1] ? 1 : m_array[0].getY() < mean[1] ? -1 : 0;
        lastSigns[2] = m_array[0].getZ() > mean[2] ? 1 : m_array[0].getZ() < mean[2] ? -1 : 0;

        for (int i = 1; i < m_arraySize; i++) {
            int[] signs = new int[3];

            signs[0] = m_array[i].getX() > mean[0] ? 1 : m_array[i].getX() < mean[0] ? -1 : 0;
            signs[1] = m_array[i].getY() > mean[1] ? 1 : m_array[i].getY() < mean[1] ? -1 : 0;
            signs[2] = m_array[i].getZ() > mean[2] ? 1 : m_array[i].getZ() < mean[2] ? -1 : 0;

            if (signs[0] != 0 && signs[0] != lastSigns[0]) {

                changes[0]++;
                lastSigns[0] = signs[0];
            }

            if (signs[1] != 0 && signs[1] != lastSigns[1]) {

                changes[1]++;
                lastSigns[1] = signs[1];
            }

            if (signs[2] != 0 && signs[2] != lastSigns[2]) {

                changes[2]++;
                lastSigns[2] = signs[2];
            }
        }

        return changes;
    }

    /**
     * With no samples each component is 0.0 / 0, which is NaN.
     */
    public double[] computeMean() {
        double[] mean = new double[3];

        for (int i = 0; i < m_arraySize; i++) {
            mean[0] += m_array[i].getX();
            mean[1] += m_array[i].getY();
            mean[2] += m_array[i].getZ();
        }

        mean[0] /= m_arraySize;
        mean[1] /= m_arraySize;
        mean[2] /= m_arraySize;

        return mean;
    }

    /**
     * One Euclidean magnitude per filled sample, e.g. (3, 4, 0) gives 5.
     */
    public double[] computeNorm() {
        double[] norms = new double[m_arraySize];
        double x;
        for (int i = 0; i < m_arraySize; i++) {

            x = m_array[i].getX();
            double y = m_array[i].getY();
            double z = m_array[i].getZ();

            norms[i] = Math.sqrt(x * x + y * y + z * z);
        }
        return norms;
    }

    public double computeNormMax() {
        double[] norms = computeNorm();
        return HelperMethods.max(norms);
    }

    public double computeNormMean() {
        double[] norms = computeNorm();
        return HelperMethods.computeMean(norms);
    }

    public double computeNormMin() {
        double[] norms = computeNorm();
        return HelperMethods.min(norms);
    }

    /**
     * Fewer than two samples return 0.0 without reaching the helper.
     */
    public double computeNormStDev() {
        if (m_arraySize < 2)
            return 0.0;

        double[] norms = computeNorm();

        return HelperMethods.computeStDev(norms);
    }

    /**
     * Weights sample i by i + 1, divides each axis sum by the sample count rather than the weight
     * total, and returns the magnitude. For example, two samples with x = 1 and y = z = 0 give
     * (1·1 + 1·2) / 2 = 1.5.
     */
    public double computeNormVel() {
        double[] weightedMean = new double[3];

        for (int i = 0; i < m_arraySize; i++) {

            weightedMean[0] += m_array[i].getX() * (i + 1);

            weightedMean[1] += m_array[i].getY() * (i + 1);

            weightedMean[2] += m_array[i].getZ() * (i + 1);
        }

        weightedMean[0] /= m_arraySize;
        weightedMean[1] /= m_arraySize;
        weightedMean[2] /= m_arraySize;

        return Math.sqrt(weightedMean[0] * weightedMean[0] + weightedMean[1] * weightedMean[1]
                + weightedMean[2] * weightedMean[2]);
    }

    /**
     * Divides the magnitude of the mean vector by the mean magnitude, which keeps the ratio
     * between 0 and 1, then applies the -ln clamp. Repeated (0, 0, 9.8) gives a ratio just under 1
     * and returns about 23.03, while (1, 0, 0) and (-1, 0, 0) average to zero and return 0.
     */
    public double computeRm() {

        double[] mean = computeMean();
        double x = mean[0];
        double y = mean[1];
        double z = mean[2];
        double ratio = Math.sqrt(x * x + y * y + z * z);
        double normSum = 0.0;

        for (int i = 0; i < m_arraySize; i++) {
            x = m_array[i].getX();
            y = m_array[i].getY();
            z = m_array[i].getZ();

            normSum += Math.sqrt(x * x + y * y + z * z);
        }

        double normMean = normSum / m_arraySize;
        // The offset keeps the division finite when every sample is the zero vector, giving ratio
        // 0 instead of 0 / 0.
        normMean += 1.e-10;
        ratio /= normMean;
        ratio = Math.max(1.0 - ratio, 1.e-10);

        return -Math.log(ratio);
    }

    /**
     * Consecutive offset pairs number size() - 2, so fewer than three samples return 0.0.
     */
    public double computeTempCorr() {
        if (m_arraySize < 3)
            return 0.0;

        double sum = 0.0;
        // Row 0 stays zero and is never paired, because the pairing loop starts at 2.
        double[][] offsets = new double[m_arraySize][3];
        for (int i = 1; i < m_arraySize; i++) {
            offsets[i][0] = m_array[i].getX() - m_array[0].getX();
            offsets[i][1] = m_array[i].getY() - m_array[0].getY();
            offsets[i][2] = m_array[i].getZ() - m_array[0].getZ();
        }

        for (int i = 2; i < m_arraySize; i++) {
            // Dividing each term by the pair count makes the sum an average over pairs.
            sum += Math.abs(HelperMethods.vectorInnerProduct(offsets[i], offsets[i - 1]))
                    / (m_arraySize - 2);
        }

        double result = Math.max(1.0 - sum, 1.e-10);

        return -Math.log(result);
    }

    public double computeXRange() {
        double[] values = new double[m_arraySize];

        for (int i = 0; i < m_arraySize; i++) {
            values[i] = m_array[i].getX();
        }
        return HelperMethods.computeRange(values, values.length);
    }

    public double computeYRange() {
        double[] values = new double[m_arraySize];

        for (int i = 0; i < m_arraySize; i++) {
            values[i] = m_array[i].getY();
        }
        return HelperMethods.computeRange(values, values.length);
    }

    public double computeZRange() {
        double[] values = new double[m_arraySize];

        for (int i = 0; i < m_arraySize; i++) {
            values[i] = m_array[i].getZ();
        }
        return HelperMethods.computeRange(values, values.length);
    }

    public double computeXVar() {
        double[] values = new double[m_arraySize];

        for (int i = 0; i < m_arraySize; i++)
            values[i] = m_array[i].getX();

        return HelperMethods.computeVar(values);
    }

    public double computeYVar() {
        double[] values = new double[m_arraySize];

        for (int i = 0; i < m_arraySize; i++)
            values[i] = m_array[i].getY();

        return HelperMethods.computeVar(values);
    }

    public double computeZVar() {
        double[] values = new double[m_arraySize];

        for (int i = 0; i < m_arraySize; i++)
            values[i] = m_array[i].getZ();

        return HelperMethods.computeVar(values);
    }

    /**
     * Equal when both arrays hold the same number of samples and the samples are pairwise equal in
     * order; capacity is not compared.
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
     * A negative index, or one at or beyond size(), returns null instead of throwing, even when
     * the slot lies within capacity.
     */
    public ModelSensorData get(int aIndex) {
        if (aIndex > -1 && aIndex < m_arraySize)
            return m_array[aIndex];
        return null;
    }

    /**
     * Sums the element hash codes, so the result ignores order and capacity. It stays consistent
     * with equals as long as equal samples hash alike.
     */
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
     * Builds a new sample with the timestamp shifted back by the offset, e.g. 10000 with offset
     * 2500 gives 7500. An out-of-range index returns null.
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
