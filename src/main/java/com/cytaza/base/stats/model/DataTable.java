package com.cytaza.base.stats.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of report data: column names and rows of values.
 */
public class DataTable {

    private final String[] columnNames;
    /**
     * Each row is an Object[] with one value a column; addRow enforces the length.
     */
    private final List rows = new ArrayList();

    public DataTable(String[] columnNames) {
        this.columnNames = columnNames;
    }

    public String[] getColumnNames() {
        return columnNames;
    }

    /**
     * Adds a row, one value a column.
     */
    public void addRow(Object[] row) {
        // A row of the wrong length is refused here, so every row lines up with the header when
        // written.
        if (row.length != columnNames.length) {
            throw new IllegalArgumentException("A row needs " + columnNames.length + " values.");
        }
        rows.add(row);
    }

    /**
     * Returns the rows, each an Object[].
     */
    public List getRows() {
        // The live list: rows added later show through it, and changes to it reach the table.
        return rows;
    }
}
