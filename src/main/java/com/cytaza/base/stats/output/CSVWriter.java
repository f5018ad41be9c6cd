package com.cytaza.base.stats.output;

import com.cytaza.base.stats.model.DataTable;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

/**
 * Writes DataTables as comma-separated values: a header line, then a line a row. Values that
 * hold a comma, a quote or a line break are quoted.
 */
public class CSVWriter {

    private final Writer writer;

    public CSVWriter(Writer writer) {
        this.writer = writer;
    }

    public void writeCSV(DataTable table) throws IOException {
        writeLine(table.getColumnNames());
        for (Iterator i = table.getRows().iterator(); i.hasNext();) {
            writeLine((Object[])i.next());
        }
        // Flushed, not closed, so more can follow on the same writer; close() ends it.
        writer.flush();
    }

    public void close() throws IOException {
        writer.close();
    }

    private void writeLine(Object[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                writer.write(',');
            }
            // A null value becomes an empty field.
            String value = values[i] == null ? "" : values[i].toString();
            if (value.indexOf(',') != -1 || value.indexOf('"') != -1
                    || value.indexOf('\n') != -1 || value.indexOf('\r') != -1)
            {
                // Quotes inside are doubled: a"b is written as "a""b".
                value = "\"" + value.replaceAll("\"", "\"\"") + "\"";
            }
            writer.write(value);
        }
        // Every line, the last included, ends with CR LF.
        writer.write("\r\n");
    }
}
