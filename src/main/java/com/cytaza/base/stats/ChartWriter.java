/*
 * Draws one chart as a 600 by 400 bar chart and writes it as a PNG file in the given folder. The
 * Chart supplies the title and axis labels, the Histogram supplies one bar per label, and the
 * Report is used only for its name in the error log. Exceptions are logged rather than thrown.
 */
package com.cytaza.base.stats;

import com.cytaza.base.Log;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Draws the histogram of a chart as a bar chart in a PNG file.
 */
public class ChartWriter {

    private static final int WIDTH = 600;
    private static final int HEIGHT = 400;
    /**
     * Border around the plot; the axes lie on it, which leaves a 480 by 280 plot area.
     */
    private static final int MARGIN = 60;

    private ChartWriter() {
    }

    public static void writeChart(Report report, Chart chart, Histogram histogram, File dir,
            String fileName)
    {
        // Lets AWT draw into the image without a display.
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, WIDTH, HEIGHT);
            g.setColor(Color.BLACK);
            FontMetrics metrics = g.getFontMetrics();
            drawCentered(g, chart.getTitle(), WIDTH / 2, MARGIN / 2);
            drawCentered(g, chart.getXAxisLabel(), WIDTH / 2, HEIGHT - 10);
            if (chart.getYAxisLabel() != null) {
                g.drawString(chart.getYAxisLabel(), 5, MARGIN - 10);
            }
            int plotHeight = HEIGHT - 2 * MARGIN;
            int plotWidth = WIDTH - 2 * MARGIN;
            g.setStroke(new BasicStroke(1));
            g.drawLine(MARGIN, HEIGHT - MARGIN, WIDTH - MARGIN, HEIGHT - MARGIN);
            g.drawLine(MARGIN, MARGIN, MARGIN, HEIGHT - MARGIN);

            double[] values = histogram.getValues();
            String[] labels = histogram.getLabels();
            double max = 0;
            for (int i = 0; i < values.length; i++) {
                max = Math.max(max, values[i]);
            }
            g.drawString(format(max), 5, MARGIN + metrics.getAscent() / 2);
            if (values.length > 0) {
                // Each value gets an equal slot, so 6 values give 480 / 6 = 80 pixels each.
                int slot = plotWidth / values.length;
                for (int i = 0; i < values.length; i++) {
                    // Bars scale to the largest value: with max 40, a value of 10 is 280 * 10 / 40
                    // = 70 pixels tall. A max of 0 gives flat bars instead of dividing by zero.
                    int barHeight = max > 0 ? (int)(plotHeight * values[i] / max) : 0;
                    // The bar fills the middle two thirds of its slot: an 80 pixel slot starts it
                    // 13 pixels in, and it is 53 pixels wide.
                    int x = MARGIN + i * slot + slot / 6;
                    g.setColor(new Color(70, 110, 170));
                    g.fillRect(x, HEIGHT - MARGIN - barHeight, slot * 2 / 3, barHeight);
                    g.setColor(Color.BLACK);
                    drawCentered(g, labels[i], MARGIN + i * slot + slot / 2,
                            HEIGHT - MARGIN + metrics.getHeight());
                }
            }
            ImageIO.write(image, "png", new File(dir, fileName));
        }
        catch (Exception e) {
            Log.error("Error writing chart " + fileName + " of report " + report.getName(), e);
        }
        finally {
            g.dispose();
        }
    }

    private static void drawCentered(Graphics2D g, String text, int x, int y) {
        if (text != null) {
            g.drawString(text, x - g.getFontMetrics().stringWidth(text) / 2, y);
        }
    }

    /**
     * Whole values print without a decimal point, so 40.0 shows as 40 and 2.5 stays 2.5.
     */
    private static String format(double value) {
        return value == Math.floor(value) ? String.valueOf((long)value) : String.valueOf(value);
    }
}
