package com.draradex.locationengine.lib.util;

/**
 * Small working replacement for the missing rest of the Draradex location SDK (not served):
 * the vector and statistics helpers the sensor features use. Variance and standard deviation are
 * those of a sample (divided by n - 1).
 */
public class HelperMethods {
    public static double vectorInnerProduct(double[] a, double[] b) {
        double sum = 0;
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            sum += a[i] * b[i];
        }
        return sum;
    }

    public static double max(double[] a) {
        double max = Double.NEGATIVE_INFINITY;
        for (double v : a) {
            max = Math.max(max, v);
        }
        return max;
    }

    public static double min(double[] a) {
        double min = Double.POSITIVE_INFINITY;
        for (double v : a) {
            min = Math.min(min, v);
        }
        return min;
    }

    public static double computeMean(double[] a) {
        double sum = 0;
        for (double v : a) {
            sum += v;
        }
        return sum / a.length;
    }

    public static double computeVar(double[] a) {
        double mean = computeMean(a);
        double sum = 0;
        for (double v : a) {
            sum += (v - mean) * (v - mean);
        }
        return sum / (a.length - 1);
    }

    public static double computeStDev(double[] a) {
        return Math.sqrt(computeVar(a));
    }

    /**
     * Largest minus smallest of the first length values.
     */
    public static double computeRange(double[] a, int length) {
        double max = Double.NEGATIVE_INFINITY;
        double min = Double.POSITIVE_INFINITY;
        for (int i = 0; i < length; i++) {
            max = Math.max(max, a[i]);
            min = Math.min(min, a[i]);
        }
        return max - min;
    }
}
