/*
 * Checks that Stat reads values written into its array after construction, including tied and
 * end-position local minima.
 */
package com.vellerex.myapplication;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StatTest {

    @Test
    public void meanAndMeanOfLocalMinimaUseValuesFilledAfterConstruction() {
        double[] values = new double[6];
        Stat stat = new Stat(values);
        double[] filled = {1, 5, 2, 2, 6, 0};
        // The values are copied into the very array Stat holds; replacing the variable would leave
        // Stat reading zeros.
        System.arraycopy(filled, 0, values, 0, values.length);

        assertEquals(16.0 / 6, stat.getMean(), 1e-9);
        // Minima: 1 (first, one neighbour), 2 and 2 (ties count), 0 (last, one neighbour).
        assertEquals(5.0 / 4, stat.getMeanOfMins(), 1e-9);
    }
}
