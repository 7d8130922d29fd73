package com.elnorix.dara.compass;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;

/**
 * Writes rows of comma-separated values. A value holding a comma, a quote or a line break is
 * quoted, with its quotes doubled; a null value is written empty.
 */
class CsvWriter implements Closeable {

    private final Writer writer;

    public CsvWriter(Writer writer) {
        this.writer = writer;
    }

    public void writeNext(String[] row) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < row.length; i++) {
            if (i > 0) line.append(',');
            String value = row[i] == null ? "" : row[i];
            if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
                value = "\"" + value.replace("\"", "\"\"") + "\"";
            }
            line.append(value);
        }
        writer.write(line.append('\n').toString());
    }

    public void close() throws IOException {
        writer.close();
    }
}
