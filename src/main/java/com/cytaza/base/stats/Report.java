package com.cytaza.base.stats;

import com.cytaza.base.stats.model.DataTable;

import java.util.List;
import java.util.Map;

/**
 * A statistics report. Implementations are public beans with a no-argument constructor; their
 * read-write bean properties are saved with the report configuration.
 */
public interface Report {

    /**
     * ChartWriter puts the name in its error messages. Name, descriptions and display name have
     * both getter and setter, so they are saved with the configuration when not null.
     */
    public String getName();

    public void setName(String name);

    public String getShortDescription();

    public void setShortDescription(String shortDescription);

    public String getDescription();

    public void setDescription(String description);

    public String getDisplayName();

    public void setDisplayName(String displayName);

    /**
     * Returns the report's extra attributes; the caller may add to it.
     */
    public Map getProperties();

    /**
     * Sets the objects the report is run over.
     */
    public void setObjects(List objects);

    /**
     * Runs the report.
     */
    public void execute() throws Exception;

    /**
     * Returns the tables behind the charts, written to icsv_ files.
     */
    public DataTable[] getImageCSV();

    /**
     * Returns the data tables of the report, written to dcsv_ files.
     */
    public DataTable[] getDataTableCSVs();

    /**
     * Returns the data of each chart, in the order of getCharts().
     */
    public Histogram[] getHistograms();

    /**
     * Lines up with getHistograms(): chart i is drawn from histogram i, so both arrays need the
     * same length.
     */
    public Chart[] getCharts();
}
