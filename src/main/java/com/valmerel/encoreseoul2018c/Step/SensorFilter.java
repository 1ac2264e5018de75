/*
 * Static vector math on float arrays for three-axis readings; sum, norm and normalize work on any
 * length, while cross and dot read only indices 0 to 2.
 */
package com.valmerel.encoreseoul2018c.Step;

/***
 Vector helpers for three-axis sensor readings.
 */
public class SensorFilter {


    private SensorFilter() {

    }

    public static float sum(float[] array) {
        float retval = 0;
        for (int i = 0; i < array.length; i++) {
            retval += array[i];
        }
        return retval;
    }

    /**
     * Right-handed cross product, e.g. (1,0,0) x (0,1,0): index 2 is 1*1 - 0*0 = 1, giving
     * (0,0,1).
     */
    public static float[] cross(float[] arrayA, float[] arrayB) {
        float[] retArray = new float[3];
        retArray[0] = arrayA[1] * arrayB[2] - arrayA[2] * arrayB[1];
        retArray[1] = arrayA[2] * arrayB[0] - arrayA[0] * arrayB[2];
        retArray[2] = arrayA[0] * arrayB[1] - arrayA[1] * arrayB[0];
        return retArray;
    }

    public static float norm(float[] array) {
        float retval = 0;
        for (int i = 0; i < array.length; i++) {
            retval += array[i] * array[i];
        }
        return (float) Math.sqrt(retval);
    }

    public static float dot(float[] a, float[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    /**
     * Divides each component by the Euclidean length, e.g. (3,4) has norm 5 and becomes (0.6,0.8);
     * a zero vector divides by zero and gives NaN entries.
     */
    public static float[] normalize(float[] a) {
        float[] retval = new float[a.length];
        float norm = norm(a);
        for (int i = 0; i < a.length; i++) {
            retval[i] = a[i] / norm;
        }
        return retval;
    }


}
