package com.cytaza.base.stats;

import com.cytaza.base.AuthToken;
import com.cytaza.base.JiveGlobals;
import com.cytaza.base.Log;
import com.cytaza.base.User;
import com.cytaza.base.UserManager;
import com.cytaza.base.database.ConnectionManager;
import com.cytaza.base.stats.model.DataTable;
import com.cytaza.base.stats.output.CSVWriter;
import com.cytaza.base.stats.util.DateFormatter;
import com.cytaza.base.stats.util.DecimalFormatter;
import com.cytaza.base.stats.util.NumberFormatter;
import com.cytaza.base.stats.util.TimeFormatter;
import com.cytaza.util.AbstractPollableRunnable;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * You extend this class to create your own statistics report runners. This
 * class handles all chart, template, and html rendering.
 */
public abstract class AbstractReportRunner extends AbstractPollableRunnable {

   /**
    * Resolved once at class load, so a later change to the Jive home directory is not picked up
    * here.
    */
   public static File STATS_HOME = new File(JiveGlobals.getJiveHome()
         , "stats");
   private static File templateDir = new File(STATS_HOME
         , "resources/templates");
   public static final String OUTPUT_DIR_PATTERN = "yyyy-MM-dd";
   protected int numTasks;
   protected int progressCount;
   protected File outputDir;
   protected AuthToken authToken;
   protected boolean preventFromRunning = false;

   protected AbstractReportRunner() {
      init();
   }

   protected AbstractReportRunner(AuthToken authToken) {
      this.authToken = authToken;
      init();
   }

   protected void init() {
      numTasks = 100;
      progressCount = 0;
      // Called from the constructor, so subclasses must be able to return a report manager before
      // their own fields are initialised.
      ReportManager reportManager = getReportManager();
      File outputDir = reportManager.getOutputDir();

      // Refuse to run if the output directory is missing
      try {
         // Any failed check blocks the run.
         if (!outputDir.exists() || !outputDir.canRead()
                  || !outputDir.canWrite()) {
            throw new IOException(
               "Stats output directory doesn't exist or isn't readable and " +
               "writeable: " + outputDir);
         }
      }
      catch (Exception ioe) {
         Log.error(ioe);
         // Construction still succeeds; doRun checks this flag and returns before creating any
         // output.
         preventFromRunning = true;
      }
      this.outputDir = outputDir;
   }

   public abstract ReportManager getReportManager();

   public File getStatsHome() {
      return STATS_HOME;
   }

   public File getTemplateDir() {
      return templateDir;
   }

   public int getTaskMaximum() {
      return numTasks;
   }

   public int getTaskValue() {
      return progressCount;
   }

   public AuthToken getAuthToken() {
      return authToken;
   }

   public void doRun() {
      if (preventFromRunning) {
         Log.error("Stats execution halted because of errors");
         return;
      }
      Log.debug("Beginning a run of the report runner...");
      File baseOutputDir = createNewOutputDir();
      ReportManager reportManager = getReportManager();
      List objects = getObjects();
      long executionTime = System.currentTimeMillis();
      List reports = new LinkedList();
      List descriptors = new LinkedList();

      int reportCount = 0;
      Iterator iter = reportManager.getReports();
      while (iter.hasNext()) {
         reportCount += 1;
         Report report = (Report)iter.next();
         // Get the bean descriptor so we can create an info/help link
         // in the template.
         try {
            BeanInfo info = Introspector.getBeanInfo(report.getClass());
            BeanDescriptor d = info.getBeanDescriptor();
            descriptors.add(d);
         }
         catch (IntrospectionException ie) {
            // Fall back to a placeholder object.
            descriptors.add(new Object());
         }
         try {
            report.setObjects(objects);
            report.execute();
            reports.add(report);
            // Only reports that executed without throwing are counted and kept, so later CSV,
            // chart and template steps never see failed reports.
            progressCount++;
         }
         catch (Exception ge) {
            Log.error(ge);
         }
      }
      // Add one more task for the report summary page.
      numTasks = reportCount + 1 + reportManager.getTemplateCount();

      Map context = new HashMap();
      // Create CSV files for images
      int csvCount = 0;
      iter = reports.iterator();
      while (iter.hasNext()) {
         Report report = (Report)iter.next();
         DataTable[] tables = report.getImageCSV();
         for (int i=0; i<tables.length; i++) {
            DataTable table = tables[i];
            if (table == null) {
               continue;
            }
            // csvCount indexes the successful reports, so the third report's second table becomes
            // "icsv_3_2.csv". Null tables are skipped, but the index still advances.
            String filename = "icsv_" + (csvCount+1) + "_" + (i+1) + ".csv";
            CSVWriter writer = null;
            try {
               writer = new CSVWriter(
                     new BufferedWriter(new FileWriter(new File(baseOutputDir
                           + File.separator + "csv", filename))));
               writer.writeCSV(table);
            }
            catch (Exception ioe) {
               ioe.printStackTrace();
            }
            finally {
               closeWriter(writer);
            }
         }
         // Create CSV files being used in chart data table for the report
         tables = report.getDataTableCSVs();
         for(int i=0; i<tables.length; i++) {
            DataTable table = tables[i];
            // Same numbering as the image CSVs under a "dcsv_" prefix. These tables are not
            // null-checked.
            String filename = "dcsv_" + (csvCount + 1) + "_" +
                              (i + 1) + ".csv";
            CSVWriter writer = null;
            try {
               writer = new CSVWriter(
                  new BufferedWriter(
                     new FileWriter(
                     new File(baseOutputDir + File.separator +"csv", filename))));
               writer.writeCSV(table);
            }
            catch(Exception ioe) {
               ioe.printStackTrace();
            }
            finally {
               closeWriter(writer);
            }
         }
         csvCount++;
      }

      // Create charts
      int imageCount = 0;
      Iterator reportIterator = reports.iterator();
      while (reportIterator.hasNext()) {
         Report report = (Report)reportIterator.next();
         Histogram[] histograms = report.getHistograms();
         Chart[] charts = report.getCharts();
         for (int i=0; i<charts.length; i++) {
            // Charts and histograms are paired by index, so a report must return at least as many
            // histograms as charts.
            ChartWriter.writeChart(report, charts[i], histograms[i]
                  , new File(baseOutputDir + File.separator + "images")
                  , "chart_" + (imageCount+1) + "_" + (i+1) + ".png");
         }
         // Advances once per report, so chart file names match the report numbering used for the
         // CSV files.
         imageCount++;
      }

      // Add custom objects/utility classes to the context.
      context.put("dateFormatter", new DateFormatter());
      context.put("decFormatter", new DecimalFormatter());
      context.put("numFormatter", new NumberFormatter());
      context.put("timeFormatter", new TimeFormatter());
      //put date into context so can be accessed via $date.now
      Map dateInfo = new HashMap();
      Date now = new Date();
      dateInfo.put("now", now);
      context.put("date", dateInfo);

      // Add report-related information to the context.
      Map reportInfo = new HashMap();
      // Set named of logged-in user who ran the report. "System" if no one.
      String name = "System";
      if(getAuthToken() != null) {
        UserManager userManager = getUserManager();
        try {
          User u = userManager.getUser(authToken.getUserID());
          // Only a visible, non-empty name replaces "System". Any lookup failure leaves the
          // default in place.
          if(u.isNameVisible() && !"".equals(u.getName())) {
            name = u.getName() + " (" + u.getUsername() + ")";
          }
        } catch(Exception ignored) {
        }
      }
      reportInfo.put("generatedBy", name);

      reportInfo.put("location", baseOutputDir.toString());
      // Add additional information as part of the report summary.
      Connection con = null;
      PreparedStatement pstmt = null;
      Map queryMap = new HashMap();
      addReportInfoQueries(queryMap);
      Iterator queryIter = queryMap.keySet().iterator();
      while(queryIter.hasNext()) {
         String queryName = (String)queryIter.next();
         String sql = (String)queryMap.get(queryName);
         try {
            // A new connection is opened per query and closed in finally, so one failing query
            // does not stop the others.
            con = ConnectionManager.getConnection();
            pstmt = con.prepareStatement(sql);
            ResultSet rs = pstmt.executeQuery();
            // Only the first column of the first row is kept, as an integer. A query with no rows
            // adds no entry.
            if(rs.next()) {
               reportInfo.put(queryName, new Integer(rs.getInt(1)));
            }
            rs.close();
         }
         catch(SQLException sqle) {
            Log.error(sqle);
         }
         finally {
            ConnectionManager.closeConnection(pstmt, con);
         }
      }
      context.put("report", reportInfo);

      // Add environment information to the context.
      Map envInfo = new HashMap();
      con = null;
      try {
         con = ConnectionManager.getConnection();
         DatabaseMetaData metaData = con.getMetaData();
         envInfo.put("database", metaData.getDatabaseProductName() + " "
                     + metaData.getDatabaseProductVersion());
      } catch (Exception e) {
      } finally {
         ConnectionManager.closeConnection(con);
      }
      envInfo.put("showSummary",
                  new Boolean(JiveGlobals.getJiveBooleanProperty(
                     "stats.showEnvSummary", true)));
      envInfo.put("java", "JDK " + System.getProperty("java.version") + " ("
                  + System.getProperty("java.vendor") + ")");
      envInfo.put("os", System.getProperty("os.name") + " " +
                  System.getProperty("os.version"));

      context.put("env", envInfo);
      // Add general objects to context.
      context.put("reports", reports);
      context.put("descriptors", descriptors);
      context.put("objects", objects);
      //add context vars
      updateContext(context);

      // Set the execution time. First, make sure that it is more than
      // 1 second so that graphs will still get drawn.
      executionTime = System.currentTimeMillis() - executionTime;
      // Runs under 1000 ms are reported as one second so the graphs still draw, for example 350 ms
      // becomes 1000.
      if (executionTime < 1000) {
         executionTime = 1000;
      }
      // Put into reportInfo after updateContext, so this value always overrides a subclass
      // setting.
      reportInfo.put("executionTime", TimeFormatter.format(executionTime));
      progressCount++;
      // Now time to render the templates.
      List templates = new LinkedList();
      ReportTemplate[] reportTemplates = reportManager.getAvailableTemplates();
      for (int i=0; i<reportTemplates.length; i++) {
         ReportTemplate template = reportTemplates[i];
         templates.add(template);
         try {
            template.setReports(reports);
            ((HTMLReportTemplate)template).setOutputDir(baseOutputDir);
            ((HTMLReportTemplate)template).setTemplateDir(getTemplateDir());
            template.render(context);
            // A template that fails leaves progressCount below numTasks.
            progressCount++;
         }
         catch (Exception e) {
            Log.error(e);
            e.printStackTrace();
            for(Throwable t=e.getCause(); t !=null; t = t.getCause()) {
               Log.error(t);
               t.printStackTrace();
            }
         }
         catch(Throwable t) {
            Log.error(t);
         }
      }
      Log.debug("...ending a run of the report runner.");
   }

   private static void closeWriter(CSVWriter writer) {
      if (writer != null) {
         try {
            writer.close();
         }
         catch (IOException ioe) {
            Log.error(ioe);
         }
      }
   }

   /**
    * Adds report relevant queries to the summary page.
    */
   protected abstract void addReportInfoQueries(Map queries);

   protected abstract void updateContext(Map context);

   /** Gets the user manager, if any, for this report runner. */
   protected abstract UserManager getUserManager();

   /** Returns a list of objects to pass to Reports */
   protected abstract List getObjects();

   /**
    * Creates a fresh directory named after today's date plus a two-digit counter, for example
    * 2-digit suffix "_01", then "_02" if that exists. The suffix is built into the
    * SimpleDateFormat pattern, so it is formatted as literal digits. Subdirectories "csv" and
    * "images" are created for the CSV and chart writers. The result of mkdir is ignored.
    */
   private File createNewOutputDir() {
      File currentDir = null;
      DecimalFormat formatter = new DecimalFormat("00");
      int counter = 1;
      SimpleDateFormat sdf =
            new SimpleDateFormat(OUTPUT_DIR_PATTERN + "_" +
                                 formatter.format(counter));
      String dirName = sdf.format(new Date());
      currentDir = new File(outputDir, dirName);
      // Check that the directory doesn't exist already. The convention
      // is that the next directory will have a name of date_01 for the
      // date and then date_02, etc. based on the number of reports
      // run for that day.
      while (currentDir.exists()) {
         counter++;
         sdf = new SimpleDateFormat(OUTPUT_DIR_PATTERN + "_" +
                                    formatter.format(counter));
         dirName = sdf.format(new Date());
         currentDir = new File(outputDir, dirName);
      }
      currentDir.mkdir();
      // Also create csv and image directories under current dir.
      new File(currentDir, "csv").mkdir();
      new File(currentDir, "images").mkdir();
      return currentDir;
   }
}
