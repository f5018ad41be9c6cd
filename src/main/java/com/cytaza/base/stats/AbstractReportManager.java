/*
 * Keeps the stats module's report catalogue, its configured report instances and its report
 * templates in the global property store, turning flat dot-separated properties into objects and
 * back. The constructor fixes the property prefix and loads the available report and template
 * classes, seeding the store with predefined class names when a list is empty. It then loads the
 * stored templates and settles the output directory. Configured reports are stored as numbered
 * property groups plus a count. loadReports rebuilds the reports array from those groups, and
 * saveReports deletes and rewrites the whole group from the array, so each mutator loads, edits
 * the array, then saves. Global start and end dates, excluded object IDs and the user-report flag
 * are single properties under the same prefix.
 */
package com.cytaza.base.stats;

import com.cytaza.base.JiveGlobals;
import com.cytaza.base.Log;
import com.cytaza.base.UnauthorizedException;
import com.cytaza.util.BeanUtils;
import com.cytaza.util.ClassUtils;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * <p>Generic report management for Jive enterprise-class software.</p>
 */
public abstract class AbstractReportManager implements ReportManager {

    /**
     * Fully qualified Report class names supplied by the subclass; they are written to the store
     * under reportClasses only when that stored list is empty.
     */
    private String[] predefinedReportClasses = null;
    private String[] predefinedTemplateClasses = null;
    /**
     * Holds a property key (the prefix plus "excludedObjectIDs"), not the IDs themselves; the IDs
     * live in that property as a comma-separated string.
     */
    private String excludedObjectIDs = null;
    private String reportPropPrefix = null;

    /**
     * Both global dates are stored and parsed in this pattern, so only the day is kept and any
     * time of day is lost on a save and reload.
     */
    private SimpleDateFormat dateFormatter = new SimpleDateFormat("MM/dd/yyyy");

    /**
     * One instance of each report class named under reportClasses, used as the catalogue; distinct
     * from reports, which holds the configured report instances with their properties.
     */
    private List availableReports = null;
    private List availableTemplates = null;
    /**
     * Configured reports in stored order; position i matches stored group i only when every
     * earlier group loaded, since failing groups are skipped.
     */
    private Report[] reports;
    private ReportTemplate[] templates;

    /**
     * Cached parse of the stored date; null means not yet read or not parseable, so the getter
     * reads the store again on the next call.
     */
    private Date globalStartDate;
    private Date globalEndDate;
    private boolean enableUserReports = true;
    private File outputDir;


    /**
     * Constructs a new report manager.
     */
    public AbstractReportManager() {
        // The abstract and overridable methods run here, before any subclass constructor body, so
        // overrides must not rely on subclass instance fields.
        predefinedReportClasses = getPredefinedReportClasses();
        predefinedTemplateClasses = new String[] {
            "com.cytaza.base.stats.HTMLReportTemplate"
        };
        // The prefix must be set before the load calls below because every property key they build
        // starts with it; with the default it is "stats.".
        reportPropPrefix = getReportProp();
        excludedObjectIDs = reportPropPrefix + "excludedObjectIDs";

        // Load reports classnames
        loadAvailableReports();

        // Load template class names
        loadAvailableTemplates();

        // Load templates
        loadTemplates();
        // Load the output directory property. Pick some reasonable default
        // if it isn't already set (or in case its invalid).
        String outDirStr = JiveGlobals.getJiveProperty(reportPropPrefix + "outputDir");
        try {
            if (outDirStr != null) {
                File outDir = new File(outDirStr);
                // An existing path that is not both readable and writable is logged and ignored,
                // leaving outputDir null so the default below is used.
                if (!outDir.exists() || !outDir.canRead() || !outDir.canWrite()) {
                    Log.error("Stats output dir doesn't exist or isn't readable and writeable. " +
                        "Dir specified is: " + outDir);
                }
                else {
                    this.outputDir = outDir;
                    Log.debug("Setting report output dir to: " + outDir);
                }
            }
        }
        catch (Exception e) {
            Log.error(e);
        }
        // Reached when the property is missing, unusable or threw; the result of mkdir is not
        // checked, and it creates only the last directory level.
        if (outputDir == null) {
            // No property set or set improperly. Use a default of <statshome> + "/reports".
            this.outputDir = new File(AbstractReportRunner.STATS_HOME, "reports");
            // Create the dir if needed.
            outputDir.mkdir();
        }

        // Defaults to true when the property is absent.
        this.enableUserReports = JiveGlobals.getJiveBooleanProperty(reportPropPrefix +
                "enableUserReports", true);
    }

    /**
     * Returns an array of classnames of predefined Reports. At startup, these classnames
     * will be added to the reportClasses property if and only if there are no allowed reports
     * in the system. ClassNames must be fully qualified.
     *
     * @return an array of predefined Report classnames.
     */
    protected abstract String[] getPredefinedReportClasses();

    /**
     * Returns the prefix used for all report property names.
     *
     * @return the report property prefix.
     */
    protected String getReportProp() {
        // Example: with this prefix the report count is stored under "stats.reports.reportCount".
        return "stats.";
    }

    /**
     * Returns the list of report classes the system is aware of. Those not
     * defined in the property value will not appear in the list.
     *
     * @return The list of report classes available in the system.
     */
    public Report[] getAvailableReports() {
        // availableReports is filled in the constructor, so this reload runs only if it is null;
        // the returned array is a snapshot, not a view.
        if (availableReports == null) {
            loadAvailableReports();
        }
        return (Report[])availableReports.toArray(new Report[availableReports.size()]);
    }

    public int getReportCount() {
        // Rebuilds reports from the store on every call, so the count reflects stored groups that
        // loaded, not unsaved in-memory changes.
        loadReports();
        if (reports == null) {
            return 0;
        }
        else {
            return reports.length;
        }
    }

    public void addReport(Report report) throws UnauthorizedException {
        if (reports == null) {
            // Start from the stored reports, which saveReports rewrites in full.
            loadReports();
        }
        if (report == null) {
            throw new IllegalArgumentException("Report parameter was null.");
        }
        // Works on a copy and replaces the array, then saveReports rewrites every stored group so
        // the new report takes the next index.
        List<Report> newReports = new ArrayList<Report>(Arrays.asList(reports));
        newReports.add(report);
        reports = newReports.toArray(new Report[newReports.size()]);
        saveReports();
    }

    public Report getReport(int index) {
        // Reloads from the store first, so the returned object is a fresh instance rather than one
        // handed to earlier callers.
        loadReports();
        if (reports == null || index < 0 || index > reports.length) {
            throw new IndexOutOfBoundsException();
        }
        return reports[index];
    }

    public Iterator getReports() {
        // loadReports always leaves reports non-null, possibly empty, so the loop needs no null
        // check; the iterator walks a separate list.
        loadReports();
        List<Report> reportList = new ArrayList<Report>();
        for (int i = 0; i < reports.length; i++) {
            reportList.add(reports[i]);
        }
        return reportList.iterator();
    }

    public void removeReport(int index) throws UnauthorizedException {
        if (reports == null) {
            loadReports();
        }
        // Valid indexes are 0 to length-1; removal shifts later reports down by one, and
        // saveReports renumbers the stored groups to match.
        if (index < 0 || index > reports.length-1) {
            throw new IndexOutOfBoundsException();
        }
        List<Report> newReports = new ArrayList<Report>(Arrays.asList(reports));
        newReports.remove(index);
        reports = newReports.toArray(new Report[newReports.size()]);
        saveReports();
    }

    public void removeReports(int[] indexes) throws UnauthorizedException {
        if (reports == null) {
            loadReports();
        }

        List<Report> newReports = new ArrayList<Report>(Arrays.asList(reports));
        // Objects are collected first and removed together, so earlier removals do not shift later
        // indexes. Example: reports [A,B,C] with indexes {2,0,5} collects [C,A], skips 5 and
        // leaves [B].
        List<Report> removeables = new ArrayList<Report>();
        for (int i=0; i<indexes.length; i++) {
            int index = indexes[i];
            // Out of range indexes are skipped.
            if (index >= 0 && index < reports.length) {
                removeables.add(newReports.get(index));
            }
        }
        // removeAll drops every element equal to a collected one, and a repeated index just
        // collects the same object twice.
        newReports.removeAll(removeables);
        reports = newReports.toArray(new Report[newReports.size()]);
        saveReports();
    }

    /**
     * Requires reports to be non-null, which the mutators ensure by loading first. Deleting the
     * whole reports subtree before writing leaves no stale groups when the list shrinks.
     */
    public synchronized void saveReports() {
        // Delete all of the old report configs.
        JiveGlobals.deleteJiveProperty(reportPropPrefix + "reports");

        // Create a map structure that can be used to store everything
        // as a set of JiveProperties.
        Map propertyMap = new HashMap();

        // Save report count if there are any reports defined.
        if (reports.length > 0) {
            // With no reports no count is written, and loadReports then defaults the count to 0.
            propertyMap.put(reportPropPrefix + "reports.reportCount", String.valueOf(reports.length));
        }
        // Save each report as an individual set of properties.
        for (int i = 0; i < reports.length; i++) {
            Report report = reports[i];
            // Example with prefix "stats.": the second report gets
            // "stats.reports.report1.className" plus "stats.reports.report1.properties.<name>" for
            // each bean property.
            String reportContext = reportPropPrefix + "reports.report" + i + ".";
            // Save the classname of the report.
            propertyMap.put(reportContext + "className", report.getClass().getName());
            // Get all of the report's bean properties.
            Map reportProps = BeanUtils.getProperties(report);
            // Convert to strings.
            Iterator iter = reportProps.keySet().iterator();
            while (iter.hasNext()) {
                String name = (String)iter.next();
                // The cast requires each value in the returned bean property map to be a String.
                String value = (String)reportProps.get(name);
                propertyMap.put(reportContext + "properties." + name, value);
            }
        }

        // Store all of the properties.
        JiveGlobals.setJiveProperties(propertyMap);
    }

    public Date getGlobalStartDate() {
        // Reads and parses only when the cache is empty; a blank or unparseable value is swallowed
        // and null returned, so the store is read again next time.
        if (globalStartDate == null) {
            String prop = JiveGlobals.getJiveProperty(reportPropPrefix +
                    "globalProperties.startDate");
            if (prop != null && !"".equals(prop.trim())) {
                try {
                    globalStartDate = dateFormatter.parse(prop);
                }
                catch (Exception ignored) { }
            }
        }
        return globalStartDate;
    }

    public void setGlobalStartDate(Date date) throws UnauthorizedException {
        if (date == null) {
            globalStartDate = null;
            JiveGlobals.deleteJiveProperty(reportPropPrefix +
                    "globalProperties.startDate");
        }
        else {
            // Stored as MM/dd/yyyy; the cache is cleared rather than set, so the next get returns
            // the stored day-only value.
            String saveValue = dateFormatter.format(date);
            JiveGlobals.setJiveProperty(reportPropPrefix +
                    "globalProperties.startDate", saveValue);
            globalStartDate = null;
        }
    }

    public Date getGlobalEndDate() {
        // Same caching and parsing rules as getGlobalStartDate, under the endDate key.
        if (globalEndDate == null) {
            String prop = JiveGlobals.getJiveProperty(reportPropPrefix +
                    "globalProperties.endDate");
            if (prop != null && !"".equals(prop.trim())) {
                try {
                    globalEndDate = dateFormatter.parse(prop);
                }
                catch (Exception ignored) { }
            }
        }
        return globalEndDate;
    }

    public void setGlobalEndDate(Date date) throws UnauthorizedException {
        if (date == null) {
            globalEndDate = null;
            JiveGlobals.deleteJiveProperty(reportPropPrefix +
                    "globalProperties.endDate");
        }
        else {
            // Mirrors setGlobalStartDate: the value is formatted and written under the endDate
            // key, then the cache is cleared.
            String saveValue = dateFormatter.format(date);
            JiveGlobals.setJiveProperty(reportPropPrefix +
                    "globalProperties.endDate", saveValue);
            globalEndDate = null;
        }
    }

    /**
     * Parses the comma-separated property into Long values, trimming each token and dropping any
     * that do not parse; an absent property gives an empty list. Example: "12, 7,abc" yields [12,
     * 7].
     */
    public List getExcludedObjectIDs() {
        List excludedIDs = new ArrayList(3);
        String objectIDExcludeProp = JiveGlobals.getJiveProperty(excludedObjectIDs);
        if (objectIDExcludeProp != null) {
            StringTokenizer tokenizer = new StringTokenizer(objectIDExcludeProp, ",");
            if (!tokenizer.hasMoreTokens()) {
                try {
                    long id = Long.parseLong(objectIDExcludeProp);
                    excludedIDs.add(new Long(id));
                }
                catch (Exception ignored) { }
            }
            while (tokenizer.hasMoreTokens()) {
                String tok = tokenizer.nextToken();
                try {
                    Long id = new Long(Long.parseLong(tok.trim()));
                    excludedIDs.add(id);
                }
                catch (Exception ignored) { }
            }
        }
        return excludedIDs;
    }

    public void addExcludedObjectID(long objectID) {
        List excludedObjectIDs = getExcludedObjectIDs();
        // Duplicates are not appended. Example: with no property the first ID is stored as "42,";
        // adding 7 gives "42,,7", and the tokenizer skips the empty token, reading [42, 7].
        if (!excludedObjectIDs.contains(new Long(objectID))) {
            String objectIDExcludeProp = JiveGlobals.getJiveProperty(this.excludedObjectIDs);
            if (objectIDExcludeProp == null) {
                objectIDExcludeProp = String.valueOf(objectID) + ",";
            }
            else {
                objectIDExcludeProp = objectIDExcludeProp + "," + String.valueOf(objectID);
            }
            JiveGlobals.setJiveProperty(this.excludedObjectIDs, objectIDExcludeProp);
        }
    }

    public void removeExcludeObjectID(long objectID) {
        // Rewrites from the parsed list, so unparseable entries and empty tokens in the stored
        // string are dropped. Example: stored "12,7,9" minus 7 becomes "12,9".
        List excludedIDs = getExcludedObjectIDs();
        excludedIDs.remove(new Long(objectID));
        // When the last ID goes the property is deleted, and the empty string built below is not
        // written back.
        if (excludedIDs.size() == 0) {
            JiveGlobals.deleteJiveProperty(excludedObjectIDs);
        }

        // The capacity is only a starting size; the buffer grows as needed.
        StringBuffer idList = new StringBuffer(excludedIDs.size()*3);
        for (int i=0; i<excludedIDs.size(); i++) {
            long id = ((Long)excludedIDs.get(i)).longValue();
            idList.append(id);
            if (i+1 < excludedIDs.size()) {
                idList.append(",");
            }
        }
        String value = idList.toString();
        if (value != null && !"".equals(value)) {
            JiveGlobals.setJiveProperty(this.excludedObjectIDs, value);
        }
    }

    public boolean isEnableUserReports() {
        return enableUserReports;
    }

    public void setEnableUserReports(boolean enableUserReports) {
        // The field and the store are updated together, so the value is picked up again at the
        // next construction.
        this.enableUserReports = enableUserReports;
        JiveGlobals.setJiveProperty(reportPropPrefix + "enableUserReports",
                String.valueOf(enableUserReports));
    }

    public File getOutputDir() {
        return outputDir;
    }

    public void setOutputDir(File outputDir) {
        // Unlike the constructor, this makes no check that the directory exists or is writable;
        // the argument must be non-null for toString.
        this.outputDir = outputDir;
        JiveGlobals.setJiveProperty(reportPropPrefix + "outputDir", outputDir.toString());
    }

    public void addReportClass(String className) throws UnauthorizedException, ClassNotFoundException {
        if (className == null || "".equals(className.trim())) {
            throw new IllegalArgumentException("Must specify a fully qualified class name.");
        }
        // A ClassNotFoundException from the lookup reaches the caller unchanged; instantiation
        // problems below are rethrown as IllegalArgumentException.
        Class newClass = ClassUtils.forName(className);

        try {
            // Needs an accessible no-argument constructor; the instance also becomes the catalogue
            // entry.
            Object newReport = newClass.newInstance();

            if (!(newReport instanceof Report)) {
                throw new IllegalArgumentException("Class is not an implementation of " +
                        Report.class.getName());
            }
            // Locking the catalogue list serializes this add-and-rewrite with other blocks that
            // lock the same list object.
            synchronized (availableReports) {
                availableReports.add(newReport);
                // Store report class names overwriting original list.
                JiveGlobals.deleteJiveProperty(reportPropPrefix + "reportClasses");
                // Stored names are renumbered 0..n-1 from the catalogue, matching how
                // loadAvailableReports reads them by index, so a stored name that failed to load
                // earlier is dropped from the store here.
                Report[] reports = (Report[])availableReports.toArray(new Report[0]);
                Map propertyMap = new HashMap(reports.length);
                for (int i=0; i<reports.length; i++) {
                    String cName = reports[i].getClass().getName();
                    propertyMap.put(reportPropPrefix + "reportClasses.report" + i, cName);
                }
                JiveGlobals.setJiveProperties(propertyMap);
            }
        }
        catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        catch (InstantiationException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public ReportTemplate[] getAvailableTemplates() {
        // availableTemplates is filled in the constructor, so this reload runs only if it is null;
        // the returned array is a snapshot.
        if (availableTemplates == null) {
            loadAvailableTemplates();
        }
        return (ReportTemplate[])availableTemplates.toArray(new ReportTemplate[availableTemplates.size()]);
    }


    public int getTemplateCount() {
        // templates is filled once in the constructor from stored template groups, and no method
        // in this class reloads it afterwards.
        if (templates == null) {
            return 0;
        }
        else {
            return templates.length;
        }
    }

    public ReportTemplate getTemplate(int index) {
        if (templates == null || index < 0 || index > templates.length) {
            throw new IndexOutOfBoundsException();
        }
        return templates[index];
    }

    public void removeTemplate(int index) throws UnauthorizedException { }

    public void addTemplateClass(String className) throws UnauthorizedException, ClassNotFoundException {
        if (className == null || "".equals(className.trim())) {
            throw new IllegalArgumentException("Must specify a fully qualified class name.");
        }
        Class newClass = ClassUtils.forName(className);

        try {
            Object newTemplate = newClass.newInstance();

            if (!(newTemplate instanceof ReportTemplate)) {
                throw new IllegalArgumentException("Class is not an implementation of " +
                        ReportTemplate.class.getName());
            }
            synchronized (availableTemplates) {
                // Same add, delete and renumber scheme as addReportClass, under
                // templateClasses.templateN keys.
                availableTemplates.add(newTemplate);
                // Store templates class names overwriting original list.
                JiveGlobals.deleteJiveProperty(reportPropPrefix + "templateClasses");
                ReportTemplate[] templates = (ReportTemplate[])availableTemplates.toArray(new ReportTemplate[0]);
                Map propertyMap = new HashMap(templates.length);
                for (int i=0; i<templates.length; i++) {
                    String cName = templates[i].getClass().getName();
                    propertyMap.put(reportPropPrefix + "templateClasses.template" + i, cName);
                }
                JiveGlobals.setJiveProperties(propertyMap);
            }
        }
        catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        catch (InstantiationException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public void save() throws UnauthorizedException { }

    private void loadReports() {
        // Reads stored groups 0..count-1 by index, so it depends on saveReports having written
        // them consecutively.
        int reportCount = JiveGlobals.getJiveIntProperty(reportPropPrefix +
                "reports.reportCount", 0);
        List reportList = new LinkedList();
        for (int i=0; i<reportCount; i++) {
            String elName = reportPropPrefix + "reports.report" + i;
            try {
                String className = JiveGlobals.getJiveProperty(elName + ".className");
                // Each report is a new instance of its stored class; any failure for this group,
                // such as a missing name, bad class or failed cast, is logged by the catch below
                // and the group is skipped.
                Report report = (Report)ClassUtils.forName(className).newInstance();
                // Populate the report's properties with stored values.
                Map reportProps = new HashMap();
                List propLists = new ArrayList(2);
                List globalPropsNames = JiveGlobals.getJivePropertyNames(reportPropPrefix +
                        "globalProperties");
                List propNames = JiveGlobals.getJivePropertyNames(elName + ".properties");
                // Global properties are added before the report's own, so a report value with the
                // same short name overwrites the global one. Example:
                // stats.globalProperties.startDate and stats.reports.report0.properties.startDate
                // both become startDate, and the report's value wins.
                propLists.add(globalPropsNames);
                propLists.add(propNames);
                for (int j=0; j<propLists.size(); j++) {
                    List list = (List)propLists.get(j);
                    for (int k=0; k<list.size(); k++) {
                        String fullPropName = (String)list.get(k);
                        // Only the part after the last dot is kept, so two full names ending in
                        // the same segment collapse to one map entry.
                        String propName = parsePropName(fullPropName);
                        String value = JiveGlobals.getJiveProperty(fullPropName);
                        if (value != null) {
                            reportProps.put(propName, value);
                        }
                    }
                }
                // Get BeanInfo for the report so that we can set the
                // Report's display name, description, etc.
                try {
                    // BeanInfo data is applied before BeanUtils.setProperties runs; an
                    // IntrospectionException is swallowed and the report is still added.
                    BeanDescriptor descriptor = Introspector.getBeanInfo(
                            report.getClass()).getBeanDescriptor();

                    report.setName(descriptor.getName());
                    report.setShortDescription(descriptor.getShortDescription());
                    if (descriptor.getValue("description") != null) {
                        report.setDescription(descriptor.getValue("description").toString());
                    }
                    if (descriptor.getValue("displayName") != null) {
                        report.setDisplayName(descriptor.getValue("displayName").toString());
                    }
                    // The remaining descriptor attributes are copied into the report's properties
                    // map; description and displayName go to their own setters instead.
                    Enumeration e = descriptor.attributeNames();
                    while (e.hasMoreElements()) {
                        String name = (String)e.nextElement();
                        Object value = descriptor.getValue(name);
                        if ("description".equals(name) || "displayName".equals(name)) {
                            // Already set.
                        }
                        else if (value != null) {
                            report.getProperties().put(name, value);
                        }
                    }
                }
                catch (IntrospectionException ignored) { }

                // Set populated properties on the report object.
                BeanUtils.setProperties(report, reportProps);
                reportList.add(report);
            }
            catch (Exception e) {
                Log.error("Error loading report " + i, e);
            }
        }
        // Now, allocate a new array and add the new Report objects to it.
        reports = (Report[])reportList.toArray(new Report[reportList.size()]);
    }

    /**
     * Parses full propert names into just the property. Property names are
     * expected to be dot-delimited, such as globalProperties.jive.enterprise.pageSize.
     * In the previous example, the property name of pageSize would
     * be returned. If no dots exist in the string, then the property name is
     * returned.
     *
     * @param propName the fully qualified property name to parse.
     * @return the property name that was parsed from the full name.
     */
    private static String parsePropName(String propName) {
        // Null or blank input is returned unchanged. Example: "stats.globalProperties.startDate"
        // gives "startDate", and "pageSize" with no dot stays "pageSize".
        if (propName == null || "".equals(propName.trim())) {
            return propName;
        }
        int pos = propName.lastIndexOf('.');
        if (pos > -1) {
            propName = propName.substring(pos+1, propName.length());
        }
        return propName;
    }

    private void loadTemplates() {
        // Get all of the templates. Loop throug all of them.
        int templateCount = JiveGlobals.getJiveIntProperty(reportPropPrefix +
                "templates.templateCount", 0);
        // Uses the same numbered-group layout as reports, read from templates.templateCount and
        // templates.templateN; a failing group is logged and skipped.
        List templateList = new LinkedList();
        for (int i=0; i<templateCount; i++) {
            String elName = reportPropPrefix + "templates.template" + i;
            try {
                String className = JiveGlobals.getJiveProperty(elName + ".className");
                ReportTemplate template =
                        (ReportTemplate)ClassUtils.forName(className).newInstance();

                // Populate the template's properties with stored values.
                List props = JiveGlobals.getJivePropertyNames(elName + ".properties");
                Map templateProps = new HashMap();
                for (int k=0; k<props.size(); k++) {
                    String propName = parsePropName((String)props.get(k));
                    // The value is looked up by rebuilding the key from the short name rather than
                    // by the listed full name.
                    templateProps.put(propName, JiveGlobals.getJiveProperty(
                            elName + ".properties." + propName));
                }
                // Set populated properties on the template object.
                BeanUtils.setProperties(template, templateProps);
                templateList.add(template);
            }
            catch (Exception e) {
                Log.error("Error loading template " + i, e);
            }
        }
        // Now, allocate a new array and add the new ReportTemplate objects to it.
        templates = (ReportTemplate[])templateList.toArray(new ReportTemplate[templateList.size()]);
    }

    private void loadAvailableReports() {
        // A fresh list replaces the catalogue, so calling this again discards earlier entries.
        availableReports = new ArrayList();

        List reportClassesList = JiveGlobals.getJiveProperties(reportPropPrefix +
                "reportClasses");
        // If the list is empty, store the predefined report class names.
        if (reportClassesList.isEmpty()) {
            // Seeding happens only when no report class names are stored, so an existing stored
            // list is never replaced by the predefined one.
            Map propMap = new HashMap();
            for (int i=0; i<predefinedReportClasses.length; i++) {
                propMap.put(reportPropPrefix + "reportClasses.report" + i,
                        predefinedReportClasses[i]);
            }
            JiveGlobals.setJiveProperties(propMap);
        }

        // Re-read so the count below includes any names just seeded.
        reportClassesList = JiveGlobals.getJiveProperties(reportPropPrefix +
                "reportClasses");

        for (int i=0; i<reportClassesList.size(); i++) {
            // Names are fetched by reportClasses.reportN key rather than from the list values, so
            // the stored indexes must run 0..n-1 for every name to be read.
            String reportClass = JiveGlobals.getJiveProperty(reportPropPrefix +
                "reportClasses.report" + i);
            try {
                Class rc = ClassUtils.forName(reportClass);
                // Load the report so that we know it's valid and present.
                Report report = (Report)rc.newInstance();
                availableReports.add(report);
            }
            catch (Exception e) {
                // The failing class is left out of the catalogue, and loading continues with the
                // next index.
                Log.error(e);
            }
        }
    }

    private void loadAvailableTemplates() {
        // Unlike loadAvailableReports, this takes class names from the list values directly rather
        // than by index key.
        availableTemplates = new ArrayList();

        List templateClassesList = JiveGlobals.getJiveProperties(reportPropPrefix + "templateClasses");

        // The old class name for the HTMLReportTemplate is no longer valid.
        // If it's still in the list, remove it.
        String invalidClassName = "com.cytaza.forum.stats.HTMLReportTemplate";
        if (templateClassesList.contains(invalidClassName)) {
            templateClassesList.remove(invalidClassName);
        }

        // If the list is empty, store the predefined template class names.
        if (templateClassesList.isEmpty()) {
            Map propMap = new HashMap();
            for (int i=0; i<predefinedTemplateClasses.length; i++) {
                propMap.put(reportPropPrefix + "templateClasses.template" + i,
                        predefinedTemplateClasses[i]);
            }
            JiveGlobals.setJiveProperties(propMap);
        }

        // Re-read after seeding so any newly stored predefined names are included.
        templateClassesList = JiveGlobals.getJiveProperties(reportPropPrefix + "templateClasses");

        for (int i=0; i<templateClassesList.size(); i++) {
            String templateClass = templateClassesList.get(i).toString();
            try {
                Class tc = ClassUtils.forName(templateClass);
                // Load the template so that we know it's valid and present.
                ReportTemplate template = (ReportTemplate)tc.newInstance();
                availableTemplates.add(template);
            }
            catch (Exception e) {
                // A template class that fails to load, instantiate or cast is left out of the
                // catalogue, and the loop moves on.
                Log.error(e);
            }
        }
    }
}
