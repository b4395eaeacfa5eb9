package com.draradex.locationengine.lib.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Small working replacement for the missing rest of the Draradex location SDK (not served):
 * one three-axis sensor sample with its timestamp in milliseconds.
 */
public class ModelSensorData implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long timestamp;
    private final double x;
    private final double y;
    private final double z;

    public ModelSensorData(long timestamp, double x, double y, double z) {
        this.timestamp = timestamp;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ModelSensorData)) {
            return false;
        }
        ModelSensorData other = (ModelSensorData) o;
        return timestamp == other.timestamp && x == other.x && y == other.y && z == other.z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(timestamp, x, y, z);
    }
}
