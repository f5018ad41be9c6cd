/*
 * Holds paired labels and values for a chart. The constructor rejects arrays of different lengths,
 * so every value has a label at the same index.
 */
package com.cytaza.base.stats;

/**
 * The data of a chart: a value for each label.
 */
public class Histogram {

    private final String[] labels;
    private final double[] values;

    public Histogram(String[] labels, double[] values) {
        if (labels.length != values.length) {
            throw new IllegalArgumentException("Each value needs a label.");
        }
        this.labels = labels;
        this.values = values;
    }

    public String[] getLabels() {
        return labels;
    }

    public double[] getValues() {
        return values;
    }
}
