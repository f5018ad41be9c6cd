package com.cytaza.base.stats;

import java.util.List;
import java.util.Map;

/**
 * A named report that can be given the list of available reports and rendered from a data map.
 */
public interface ReportTemplate {

    /**
     * Returns the name of this report.
     *
     * @return the name of this report.
     */
    public String getName();

    /**
     * Sets the list of the reports that are available.
     *
     * @param reports the list of available reports.
     */
    public void setReports(List reports);

    /**
     * Renders this report using the given data.
     *
     * @param data the data needed to render the report
     * @throws Exception if there is any problem rendering the report.
     */
    public void render(Map data) throws Exception;
}
