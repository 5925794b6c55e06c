/*
 * Keeps the newest values up to a fixed capacity, newest first, and reports their sum, average and
 * largest value.
 */
package app.recorder;

import java.util.LinkedList;

public class SampleWindow {
    private LinkedList<Double> values = new LinkedList<>();
    private int capacity;

    public SampleWindow(int pCapacity) {
        capacity = pCapacity;
    }

    public void add(double value) {
        values.addFirst(value);

        // With capacity 3, adding 1, 2, 3, 4 leaves [4, 3, 2]; the oldest value, 1, is dropped.
        while (values.size() > capacity) {
            values.removeLast();
        }
    }

    public double average() {
        // On an empty window this is 0.0 / 0, which gives NaN.
        return sum() / size();
    }

    public double max() {
        double largest = 0.0;
        for (int i = 0; i < values.size(); i++) {
            // The i == 0 test seeds the result with the first value, so a window of only negative
            // values still returns its maximum; an empty window returns 0.0.
            if (values.get(i) > largest || i == 0) {
                largest = values.get(i);
            }
        }
        return largest;
    }

    public int size() {
        return values.size();
    }

    public double sum() {
        double value = 0.0;
        for (int i = 0; i < values.size(); i++) {
            value += values.get(i);
        }
        return value;
    }
}
