/*
 * Computes the mean and the mean of local minima over a caller-owned array, reading it afresh on
 * each call and never changing it.
 */
package com.vellerex.myapplication;

/**
 * Statistics over the array it is given; the caller may fill the array after construction, since
 * each value is worked out at call time.
 */
public class Stat {
    private double[] data;

    public Stat(double[] data) {
        this.data = data;
    }

    public double getMean() {
        double sum = 0;
        for (double d : data) {
            sum += d;
        }
        // An empty array gives 0.0/0, which is NaN.
        return sum / data.length;
    }

    /**
     * The noise floor: the mean of the local minima, the values no greater than their neighbours
     * (an end value has one neighbour).
     */
    public double getMeanOfMins() {
        double sum = 0;
        int count = 0;
        for (int i = 0; i < data.length; i++) {
            if ((i == 0 || data[i] <= data[i - 1]) && (i == data.length - 1 || data[i] <= data[i + 1])) {
                sum += data[i];
                count += 1;
            }
        }
        // In a non-empty array the smallest value is always a local minimum, so count is at least
        // one; for example, {3, 1, 4} keeps only 1, and {2, 2, 2} keeps all three.
        return sum / count;
    }
}
