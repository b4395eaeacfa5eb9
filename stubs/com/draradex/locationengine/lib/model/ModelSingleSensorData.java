package com.draradex.locationengine.lib.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Small working replacement for the missing rest of the Draradex location SDK (not served):
 * one single-value sensor sample with its timestamp in milliseconds.
 */
public class ModelSingleSensorData implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long timestamp;
    private final double x;

    public ModelSingleSensorData(long timestamp, double x) {
        this.timestamp = timestamp;
        this.x = x;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public double getX() {
        return x;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ModelSingleSensorData)) {
            return false;
        }
        ModelSingleSensorData other = (ModelSingleSensorData) o;
        return timestamp == other.timestamp && x == other.x;
    }

    @Override
    public int hashCode() {
        return Objects.hash(timestamp, x);
    }
}
