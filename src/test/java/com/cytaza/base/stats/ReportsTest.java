/*
 * Checks that a report manager keeps its reports, classes, dates, exclusions and output folder,
 * and that a runner turns the manager's reports into a run folder of CSV files, chart images and
 * HTML pages. One static manager is built once, after the user store is set up and a test user is
 * added, and SampleRunner always hands that same manager to the runner. Each new
 * SampleReportManager reads what earlier instances stored, so each test that counts reports first
 * clears indexes 0 to 3.
 */
package com.cytaza.base.stats;

import com.cytaza.base.AuthToken;
import com.cytaza.base.TestDb;
import com.cytaza.base.UserManager;
import com.cytaza.base.UserManagerFactory;
import com.cytaza.base.stats.model.DataTable;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class ReportsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Shared by every test and returned by SampleRunner.getReportManager, so state left by one
     * test is still on this object in the next.
     */
    static ReportManager manager;

    @BeforeClass
    public static void setUp() throws Exception {
        UserManagerFactory.doInitialize();
        // Id 40 is the one the first test's AuthToken carries, and that test expects the index
        // page to show this user as "Zoe Zed (zoe)".
        TestDb.addUser(40, "zoe", "Zoe Zed", "pw");
        manager = new SampleReportManager();
    }

    @Test
    public void theRunnerWritesCsvChartsAndPages() throws Exception {
        manager.setOutputDir(folder.getRoot());
        // Clears whatever earlier tests stored; the test expects indexes past the end to be
        // skipped, as the removeReports call with index 5 later shows.
        manager.removeReports(new int[] { 0, 1, 2, 3 });
        manager.addReport(new SampleReport("Visits"));
        // The failing report sits between two good ones, and "Posts" must still reach the index,
        // so the run carries on after an execute that throws.
        manager.addReport(new FailingReport());
        manager.addReport(new SampleReport("Posts"));
        manager.addReport(new PartialReport());

        // The test expects exactly one folder for this run under the output directory, holding
        // everything below.
        new SampleRunner(new AuthToken(40)).run();

        File[] runs = folder.getRoot().listFiles();
        assertEquals(1, runs.length);
        File run = runs[0];
        assertTrue(new File(run, "csv/icsv_1_1.csv").exists());
        // Expected CSV: header row first, CRLF line ends, integers written plainly, and the value
        // a,b quoted because it holds a comma.
        assertEquals("day,visits\r\nMonday,3\r\n\"a,b\",4\r\n",
                Files.readString(new File(run, "csv/dcsv_2_1.csv").toPath()));
        assertTrue(new File(run, "images/chart_2_1.png").length() > 0);
        assertTrue(new File(run, "style.css").exists());
        String index = Files.readString(new File(run, "index.html").toPath());
        assertTrue(index.contains("Visits") && index.contains("Posts") && index.contains("r2.html"));
        assertTrue(index.contains("Zoe Zed (zoe)") && index.contains("H2"));
        // Four reports, one of which fails, are expected to give pages up to r3.html and no
        // r4.html.
        assertFalse(new File(run, "r4.html").exists());
        assertTrue(Files.readString(new File(run, "r2.html").toPath()).contains("images/chart_2_1.png"));
        // Every link and image of a page names a file the run wrote.
        Matcher links = Pattern.compile("(href|src)=\"([^\"]+)\"")
                .matcher(Files.readString(new File(run, "r3.html").toPath()));
        // PartialReport has a null table and a null chart at its first places, so its page must
        // leave those out rather than link to files that were never written; four links and images
        // is the expected total.
        int count = 0;
        for (; links.find(); count++) {
            assertTrue(links.group(2), new File(run, links.group(2)).exists());
        }
        // The loop increments count once per match, so this checks the page holds exactly four
        // href or src attributes.
        assertEquals(4, count);
    }

    @Test
    public void aMissingOutputFolderHaltsTheRun() throws Exception {
        File missing = new File(folder.getRoot(), "missing");
        // The folder is not created beforehand; the runner must return without throwing, without
        // creating it, and even with a null token.
        manager.setOutputDir(missing);
        new SampleRunner(null).run();
        assertFalse(missing.exists());
    }

    @Test
    public void reportsAreSavedWithTheirPropertiesAndReadBack() throws Exception {
        manager.removeReports(new int[] { 0, 1, 2, 3 });
        SampleReport report = new SampleReport("Weekly");
        report.setDays(7);
        manager.addReport(report);
        manager.addReport(new SampleReport("Daily"));
        manager.addReport(new SampleReport("Monthly"));
        // Removes "Daily", leaving Weekly then Monthly.
        manager.removeReport(1);
        // A manager that has not read the stored reports yet adds to them.
        new SampleReportManager().addReport(new SampleReport("Yearly"));

        ReportManager reloaded = new SampleReportManager();
        assertEquals(3, reloaded.getReportCount());
        // The days value of 7 must survive storing and reading back, so report properties are
        // saved, not only the class.
        assertEquals(7, ((SampleReport)reloaded.getReport(0)).getDays());
        assertEquals("Monthly", reloaded.getReport(1).getDisplayName());
        // Removes Weekly and ignores index 5; the older manager then sees Monthly at index 0 and a
        // count of 2, so it reads changes made through another instance.
        reloaded.removeReports(new int[] { 0, 5 });
        assertEquals("Monthly", manager.getReport(0).getDisplayName());
        assertEquals(2, manager.getReportCount());
    }

    @Test
    public void onlyReportAndTemplateClassesAreAccepted() throws Exception {
        // A blank name and a class that is not a report must both be refused by each of the two
        // add methods.
        String[] refused = { " ", "java.lang.String" };
        for (int i = 0; i < refused.length; i++) {
            try {
                manager.addReportClass(refused[i]);
                fail();
            }
            catch (IllegalArgumentException expected) {
            }
            try {
                manager.addTemplateClass(refused[i]);
                fail();
            }
            catch (IllegalArgumentException expected) {
            }
        }
        manager.addReportClass(FailingReport.class.getName());
        // The predefined SampleReport plus the added FailingReport gives 2, read back by a new
        // instance.
        assertEquals(2, new SampleReportManager().getAvailableReports().length);
    }

    @Test
    public void datesExclusionsAndOutputFolderAreKept() throws Exception {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2010, Calendar.MARCH, 5, 14, 30);
        // A start time of 14:30 is expected to come back as midnight of the same day with zero
        // seconds and milliseconds.
        manager.setGlobalStartDate(calendar.getTime());
        calendar.set(2010, Calendar.MARCH, 5, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        assertEquals(calendar.getTime(), manager.getGlobalStartDate());

        manager.addExcludedObjectID(12);
        manager.addExcludedObjectID(7);
        // 12 is added twice but removed once, and only 7 is expected to remain, so a second add of
        // the same id must not leave a copy behind.
        manager.addExcludedObjectID(12);
        manager.removeExcludeObjectID(12);
        assertEquals(List.of(new Long(7)), new SampleReportManager().getExcludedObjectIDs());
        manager.removeExcludeObjectID(7);
        assertTrue(manager.getExcludedObjectIDs().isEmpty());

        manager.setOutputDir(folder.getRoot());
        // The output folder is stored and read back by a new instance.
        assertEquals(folder.getRoot(), new SampleReportManager().getOutputDir());
    }

    /**
     * Its only predefined report class is SampleReport, which is why one available report is
     * counted before FailingReport is added.
     */
    public static class SampleReportManager extends AbstractReportManager {
        protected String[] getPredefinedReportClasses() {
            return new String[] { SampleReport.class.getName() };
        }
    }

    public static class SampleRunner extends AbstractReportRunner {
        public SampleRunner(AuthToken authToken) {
            super(authToken);
        }

        public ReportManager getReportManager() {
            return manager;
        }

        /**
         * Maps a query name to SQL text; this one counts the rows of jiveUser.
         */
        protected void addReportInfoQueries(Map queries) {
            queries.put("userCount", "SELECT count(*) FROM jiveUser");
        }

        /**
         * Adds nothing to the context.
         */
        protected void updateContext(Map context) {
        }

        protected UserManager getUserManager() {
            return UserManagerFactory.getInstance();
        }

        /**
         * A single object id; SampleReport.setObjects ignores it.
         */
        protected List getObjects() {
            return List.of(new Long(1));
        }
    }

    /**
     * Serves the same two-row table as both image CSV and data CSV, with a fixed two-bar histogram
     * and one chart titled with the display name.
     */
    public static class SampleReport implements Report {
        private String name;
        private String shortDescription;
        private String description;
        private String displayName;
        /**
         * Starts at 1; the storage test sets 7 and expects it back after reloading.
         */
        private int days = 1;
        private Map properties = new HashMap();
        private DataTable table;

        public SampleReport() {
        }

        public SampleReport(String displayName) {
            this.displayName = displayName;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getShortDescription() {
            return shortDescription;
        }

        public void setShortDescription(String shortDescription) {
            this.shortDescription = shortDescription;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public int getDays() {
            return days;
        }

        public void setDays(int days) {
            this.days = days;
        }

        public Map getProperties() {
            return properties;
        }

        public void setObjects(List objects) {
        }

        /**
         * Must run before getImageCSV or getDataTableCSVs, which otherwise return an array holding
         * null.
         */
        public void execute() throws Exception {
            table = new DataTable(new String[] { "day", "visits" });
            table.addRow(new Object[] { "Monday", new Integer(3) });
            table.addRow(new Object[] { "a,b", new Integer(4) });
        }

        public DataTable[] getImageCSV() {
            return new DataTable[] { table };
        }

        public DataTable[] getDataTableCSVs() {
            return new DataTable[] { table };
        }

        public Histogram[] getHistograms() {
            return new Histogram[] { new Histogram(new String[] { "Monday", "Tuesday" }, new double[] { 3, 4 }) };
        }

        public Chart[] getCharts() {
            return new Chart[] { new Chart(displayName, "Day", "Visits") };
        }
    }

    /** A report with no table and no chart at the first places. */
    public static class PartialReport extends SampleReport {
        public DataTable[] getImageCSV() {
            // Index 0 is null and the real table is at index 1.
            return new DataTable[] { null, super.getImageCSV()[0] };
        }

        public Chart[] getCharts() {
            // The only chart slot is null.
            return new Chart[] { null };
        }
    }

    public static class FailingReport extends SampleReport {
        public void execute() throws Exception {
            // Fails every run, so the runner's handling of a throwing report is exercised.
            throw new IllegalStateException("No data");
        }
    }
}
