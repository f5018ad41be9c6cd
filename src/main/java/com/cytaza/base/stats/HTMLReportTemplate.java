/*
 * Renders the caller's context map into HTML pages with a Velocity engine that reads templates
 * from templateDir, then copies the remaining resources from that directory beside the pages. One
 * render call writes index.html from default-report.vm, one rN.html per entry of the context's
 * "reports" list from report-detail.vm, and then the non-.vm files. Both directories must be set
 * before render, since the engine path and every output file are built from them.
 */
package com.cytaza.base.stats;

import com.cytaza.base.Log;
import com.cytaza.base.log.JiveLogImpl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * A Velocity-driven implementation of report templates.
 */
public class HTMLReportTemplate implements ReportTemplate {

    private File outputDir;
    private File templateDir;

    public String getName() {
        return "HTML Template";
    }

    /**
     * Ignores its argument; render takes the report list from the context map's "reports" entry
     * instead.
     */
    public void setReports(List reports) {

    }

    /** Gets the directory to output generated html pages. */
    public File getOutputDir() {
        return outputDir;
    }

    /** Sets the directory to output generated html pages. */
    public void setOutputDir(File outputDir) {
        this.outputDir = outputDir;
    }

    /** Gets the directory containing template files. */
    public File getTemplateDir() {
        return templateDir;
    }

    /** Sets the directory that hold template files. */
    public void setTemplateDir(File templateDir) {
        this.templateDir = templateDir;
    }

    /**
     * An exception while loading a template or writing a page ends the call, so later pages are
     * not written; a failure while copying a resource is only logged, and the copying goes on.
     */
    public void render(Map context) throws Exception {
        Log.debug("Running HTML report template...");
        VelocityEngine ve = new VelocityEngine();
        ve.setProperty("velocimacro.library", "");
        ve.setProperty("resource.loader", "file");
        ve.setProperty("file.resource.loader.class",
                "org.apache.velocity.runtime.resource.loader.FileResourceLoader");
        // Templates are found only under templateDir through the file loader, so both .vm names
        // must exist there.
        ve.setProperty("file.resource.loader.path",
                       templateDir.toString());
        // A new engine is built on every call, so this cache lasts only for one render.
        ve.setProperty("file.resource.loader.cache", "true");
        ve.setProperty("file.resource.loader.modificationCheckInterval", "0");
        // Use the Jive logger instead.
        ve.setProperty("runtime.log.logsystem.class", JiveLogImpl.class.getName());
        ve.init();

        // Wraps the caller's map, so every key put by the runner is visible to the template by the
        // same name.
        VelocityContext velContext = new VelocityContext(context);

        //write the summary report
        Template template = ve.getTemplate("default-report.vm");
        BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(new FileOutputStream(
                            new File(getOutputDir(), "index.html"))
                        , "utf-8"));
        try {
            template.merge(velContext, writer);
            writer.flush();
        }
        finally {
            writer.close();
        }

        //now write the detail reports
        template = ve.getTemplate("report-detail.vm");
        // A missing "reports" entry skips the detail pages, but index.html and the resource copy
        // are still produced.
        List reportList = (List)context.get("reports");
        if(reportList != null) {
            for(int i=0; i<reportList.size(); i++) {
                // Writes into the caller's map itself, so after render it still holds the last
                // report and count; with three reports the pages are r1.html to r3.html, with
                // reportCount 1 to 3.
                context.put("currentReport", reportList.get(i));
                context.put("reportCount", new Integer(i+1));
                // Rebuilt on each pass so the template sees the keys just updated for this report.
                velContext = new VelocityContext(context);

                writer = new BufferedWriter(
                                new OutputStreamWriter(new FileOutputStream(
                                    new File(getOutputDir(), "r" + (i+1) + ".html"))
                                , "utf-8"));
                try {
                    template.merge(velContext, writer);
                    writer.flush();
                }
                finally {
                    writer.close();
                }
            }
        }

        //copy templates/resources to the stats output dir
        //except don't copy over velocity template files
        File [] files = templateDir.listFiles(new FileFilter() {
            // Keeps every entry but Velocity sources, including subdirectories, whose stream open
            // then fails and is logged below.
            public boolean accept(File file) {
                if(file.getName().endsWith(".vm")) { return false; }
                else { return true; }
            }
        });
        for(int i=0; i < files.length; i++) {
            File fileToCopy = files[i];
            BufferedInputStream bin = null;
            BufferedOutputStream bout = null;
            try {
                bin = new BufferedInputStream(
                                                new FileInputStream(fileToCopy));
                bout = new BufferedOutputStream(
                                                new FileOutputStream(
                                                    new File(outputDir, fileToCopy.getName()))
                );
                int data = -1;
                // Copies one byte at a time through buffered streams. Streams are closed again in
                // finally if an exception is thrown mid-copy.
                while ((data = bin.read()) != -1) {
                    bout.write(data);
                }
                bout.close();
                bin.close();
            } catch(Exception ioe) {
                // Logged at debug level only; the loop moves on to the next file.
                Log.debug("Error copying resource " + fileToCopy +
                        " to stats output directory " + outputDir + ".");

            } finally {
                try {
                    if (bout != null) { bout.close(); }
                } catch(Exception ignored) { }
                try {
                    if (bin != null) { bin.close(); }
                } catch(Exception ignored) { }
            }
        }

        Log.debug("... ending HTML report template.");
    }
}
