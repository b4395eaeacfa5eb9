package com.draradex.locationengine.lib.model;

import java.io.Serializable;

/**
 * Small working replacement for the missing rest of the Draradex location SDK (not served):
 * one location fix; its age is how old it was when it was taken in.
 */
public class ModelLocationData implements Serializable {
    private static final long serialVersionUID = 1L;

    private long timestamp;
    private String provider;
    private double latitude;
    private double longitude;
    private double altitude;
    private double speed;
    private double bearing;
    private double accuracy;
    private long age;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getProviderString() {
        return provider;
    }

    public void setProviderString(String provider) {
        this.provider = provider;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public double getBearing() {
        return bearing;
    }

    public void setBearing(double bearing) {
        this.bearing = bearing;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public long getAge() {
        return age;
    }

    public void setAge(long age) {
        this.age = age;
    }
}
