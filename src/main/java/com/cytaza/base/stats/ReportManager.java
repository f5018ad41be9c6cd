/*
 * Declares how the report registry is managed: the report and template classes that can be chosen,
 * the configured reports addressed by index, a global start and end date, a list of excluded
 * object IDs, the user-report switch and the output folder. Many of the changing methods declare
 * UnauthorizedException.
 */
package com.cytaza.base.stats;

import com.cytaza.base.UnauthorizedException;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the report classes, the configured reports, their dates and the output folder.
 */
public interface ReportManager {

    public Report[] getAvailableReports();

    public int getReportCount();

    public void addReport(Report report) throws UnauthorizedException;

    public Report getReport(int index);

    public Iterator getReports();

    public void removeReport(int index) throws UnauthorizedException;

    public void removeReports(int[] indexes) throws UnauthorizedException;

    public void saveReports();

    public Date getGlobalStartDate();

    public void setGlobalStartDate(Date date) throws UnauthorizedException;

    public Date getGlobalEndDate();

    public void setGlobalEndDate(Date date) throws UnauthorizedException;

    public List getExcludedObjectIDs();

    public void addExcludedObjectID(long objectID);

    public void removeExcludeObjectID(long objectID);

    public boolean isEnableUserReports();

    public void setEnableUserReports(boolean enableUserReports);

    public File getOutputDir();

    public void setOutputDir(File outputDir);

    /**
     * Takes a class name rather than a Class, so a name that cannot be loaded is reported as
     * ClassNotFoundException.
     */
    public void addReportClass(String className) throws UnauthorizedException, ClassNotFoundException;

    public ReportTemplate[] getAvailableTemplates();

    public int getTemplateCount();

    public ReportTemplate getTemplate(int index);

    public void removeTemplate(int index) throws UnauthorizedException;

    public void addTemplateClass(String className) throws UnauthorizedException, ClassNotFoundException;

    public void save() throws UnauthorizedException;
}
