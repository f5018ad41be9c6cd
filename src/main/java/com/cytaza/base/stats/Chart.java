package com.cytaza.base.stats;

/**
 * How a chart is labelled: its title and the labels of its axes.
 */
public class Chart {

    /**
     * Any of the three may be null; ChartWriter then draws nothing in its place.
     */
    private final String title;
    private final String xAxisLabel;
    private final String yAxisLabel;

    public Chart(String title, String xAxisLabel, String yAxisLabel) {
        this.title = title;
        this.xAxisLabel = xAxisLabel;
        this.yAxisLabel = yAxisLabel;
    }

    public String getTitle() {
        return title;
    }

    public String getXAxisLabel() {
        return xAxisLabel;
    }

    public String getYAxisLabel() {
        return yAxisLabel;
    }
}
