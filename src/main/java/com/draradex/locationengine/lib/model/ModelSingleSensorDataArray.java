/*
 * Buffers single-value samples in a fixed-capacity array filled in order by add. Equality and
 * hashing cover only the filled part, and one sample can be copied with a shifted timestamp.
 */
package com.draradex.locationengine.lib.model;

import java.io.Serializable;

public class ModelSingleSensorDataArray implements Serializable {

    private static final long serialVersionUID = -884620754535797263L;

    private final ModelSingleSensorData[] m_array;
    private int m_arraySize;

    public ModelSingleSensorDataArray(int arraySize) {
        m_array = new ModelSingleSensorData[arraySize];
    }

    /**
     * Samples beyond capacity are dropped silently.
     */
    public synchronized void add(ModelSingleSensorData obj) {
        if (m_arraySize < m_array.length) {
            m_array[m_arraySize++] = obj;
        }
    }

    /**
     * Compares the sizes, then the samples pairwise in order; capacity is ignored.
     */
    public boolean equals(Object aObject) {
        if (this == aObject)
            return true;

        if (!(aObject instanceof ModelSingleSensorDataArray)) {

            return false;
        }

        ModelSingleSensorDataArray modelSingleSensorDataArray = (ModelSingleSensorDataArray) aObject;

        int i = size();

        if (i != modelSingleSensorDataArray.size()) {

            return false;
        }

        for (int j = 0; j < i; j++) {

            if (!get(j).equals(modelSingleSensorDataArray.get(j))) {

                return false;
            }
        }
        return true;
    }

    /**
     * Returns null rather than throwing for an index outside 0 to size() - 1, including unfilled
     * slots.
     */
    public ModelSingleSensorData get(int aIndex) {
        if (aIndex > -1 && aIndex < m_arraySize)
            return m_array[aIndex];
        return null;
    }

    /**
     * The order-independent sum of element hashes matches equals when equal samples hash alike.
     */
    public int hashCode() {
        int hashCode = 0;

        int size = size();
        for (int i = 0; i < size; i++) {

            ModelSingleSensorData o = get(i);
            hashCode += o.hashCode();
        }

        return hashCode;
    }

    public int size() {
        return m_arraySize;
    }

    /**
     * Returns a copy whose timestamp is reduced by the offset, or null for an out-of-range index.
     */
    public ModelSingleSensorData toSampleWithTimestampWithOffset(int aIndex, long aOffsetInMilliSeconds) {
        ModelSingleSensorData result = null;

        ModelSingleSensorData sample = get(aIndex);

        if (sample != null) {
            result = new ModelSingleSensorData(sample.getTimestamp() - aOffsetInMilliSeconds,
                    sample.getX());
        }
        return result;
    }

}
