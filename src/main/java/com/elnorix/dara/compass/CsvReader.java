/*
 * Loads the whole file into memory and splits it into rows of fields in one pass. The quoted flag
 * decides whether a comma or line break ends a field or belongs to it. Fields of a row collect in
 * row and are flushed into rows at each line break.
 */
package com.elnorix.dara.compass;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the comma-separated file at a path, as CsvWriter writes it: a quoted value may hold
 * commas, line breaks and doubled quotes.
 */
class CsvReader {

    private final String path;

    public CsvReader(String path) {
        this.path = path;
    }

    /**
     * Every row of the file, in order; blank lines are skipped.
     */
    public List<String[]> readAll() throws IOException {
        StringBuilder text = new StringBuilder();
        try (Reader reader = new FileReader(path)) {
            char[] buffer = new char[4096];
            int n;
            while ((n = reader.read(buffer)) != -1) text.append(buffer, 0, n);
        }
        List<String[]> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        // The loop runs one step past the end and feeds a '\n' there, so a last row without a
        // trailing line break is still flushed.
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (quoted) {
                if (c != '"') {
                    value.append(c);
                } else if (i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    value.append(text.charAt(++i));
                } else {
                    quoted = false;
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                // A comma always ends a field, even an empty one, so a,,b gives three fields with
                // an empty middle.
                row.add(value.toString());
                value.setLength(0);
            } else if (c == '\n' || c == '\r') {
                // A row is kept only if it already has a field or text. So the second break of
                // \r\n and blank lines add nothing, and a line holding just "" is dropped as well.
                if (!row.isEmpty() || value.length() > 0) {
                    row.add(value.toString());
                    rows.add(row.toArray(new String[0]));
                }
                row = new ArrayList<>();
                value.setLength(0);
            } else {
                value.append(c);
            }
        }
        return rows;
    }
}
