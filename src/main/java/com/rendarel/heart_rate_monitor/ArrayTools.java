package com.rendarel.heart_rate_monitor;

//tool-Functions class
public class ArrayTools {
    //find max int in int[] range, and return its index counted from start
    public static int indexOfMax(int[] d, int start, int end) {
        // Index is relative to start, so it stays 0 when d[start] is the maximum; ties keep the
        // earliest position, and end is exclusive.
        int index = 0;
        int max = d[start];
        for (int i = start + 1; i < end; i++) {
            if (max < d[i]) {
                max = d[i];
                index = i - start;
            }
        }
        return index;
    }

    //find Max double value from double[] in range
    public static double maxInRange(double[] a, int compStart, int compEnd) {
        double max = a[compStart];
        for (int i = (compStart + 1); i < compEnd; i++) {
            if (a[i] > max) {
                max = a[i];
            }
        }
        return max;
    }

    //find min double in double[]
    public static double min(double[] a) {
        // An empty array throws ArrayIndexOutOfBoundsException here.
        double min = a[0];
        int n = a.length;
        for (int i = 1; i < n; i++) {
            if (a[i] < min) {
                min = a[i];
            }
        }
        return min;
    }

    //create double[NewLength], and copy elements, return double[NewLength]
    //return double[]{1.0} if the range is empty
    public static double[] copyRange(double[] a, int CopyStart, int CopyEnd)
    {
        // CopyEnd past the array is clamped to its length before the empty check.
        if (CopyEnd > a.length) CopyEnd = a.length;
        if (CopyEnd <= CopyStart) return new double[]{1};
        double[] n = new double[CopyEnd - CopyStart];
        for (int i = CopyStart; i < CopyEnd; i++) {
            n[i - CopyStart] = a[i];
        }
        return n;
    }

}
