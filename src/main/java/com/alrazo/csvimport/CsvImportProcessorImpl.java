/*
 * Turns CSV text into a jagged array of string rows, one inner array per line. The setters check
 * and store the text and both delimiters and return this for chaining. process() then resolves the
 * automatic line delimiter, splits the text into lines and splits each line into columns;
 * setCsvString must run before process().
 */
package com.alrazo.csvimport;

import java.util.Objects;
import java.util.regex.Pattern;

public class CsvImportProcessorImpl implements CsvImportProcessor {

    private String csvString;
    private String columnsSeparator = "";
    private String linesDelimiter = "\r\n";

    @Override
    public CsvImportProcessor setCsvString(String csvString) {
        Objects.requireNonNull(csvString, "csvString must not be null");
        this.csvString = csvString;
        return this;
    }

    @Override
    public CsvImportProcessor setColumnsSeparator(String columnsSeparator) {
        Objects.requireNonNull(columnsSeparator, "columnsSeparator must not be null");
        if (columnsSeparator.isEmpty()) {
            throw new IllegalArgumentException("columnsSeparator must not be empty");
        }
        this.columnsSeparator = columnsSeparator;
        return this;
    }

    @Override
    public CsvImportProcessor setLinesDelimiter(String linesDelimiter) {
        Objects.requireNonNull(linesDelimiter, "linesDelimiter must not be null");
        if (linesDelimiter.isEmpty()) {
            throw new IllegalArgumentException("linesDelimiter must not be empty");
        }
        this.linesDelimiter = linesDelimiter;
        return this;
    }

    /**
     * The flag is ignored, so a header line is returned as the first row like any other.
     */
    @Override
    public CsvImportProcessor setHasHeader(boolean hasHeader) {
        // not used
        return this;
    }

    @Override
    public Object[][] process() {

        // The detected delimiter replaces the field, so later process() calls reuse it instead of
        // detecting again.
        if (linesDelimiter.equals(AUTO_LINES_DELIMITER)) {
            linesDelimiter = findLineDelimiter(csvString);
        }

        Pattern lineSplitPattern = Pattern.compile(linesDelimiter);
        // The delimiter is used as a regex without quoting. Split drops trailing empty strings, so
        // "a\nb\n" yields two lines.
        String[] lines = lineSplitPattern.split(this.csvString);
        // Quoting makes "." split on a literal period.
        Pattern columnSplitPattern = Pattern.compile(Pattern.quote(this.columnsSeparator));

        Object[][] csv = new Object[lines.length][];
        int index = 0;
        for (String line : lines) {
            // Keeps a trailing empty column that split would drop: "a,b," becomes "a,b, " and
            // gives ["a","b"," "].
            if (line.endsWith(this.columnsSeparator)) {
                line += " ";
            }
            String[] columns = columnSplitPattern.split(line);
            csv[index++] = columns;
        }

        return csv;
    }

    /**
     * Detects whether the input uses LF or CRLF line endings.
     *
     * @return the delimiter used on this input
     */
    public static String findLineDelimiter(String csvString) {
        int lfNdx = csvString.indexOf('\n');
        if (lfNdx < 0) {
            throw new IllegalArgumentException("Line delimiter could not be resolved.");
        }
        String delimiter = "\n";
        // The lfNdx > 0 check avoids reading index -1 when the text starts with LF.
        if (lfNdx > 0 && csvString.charAt(lfNdx - 1) == '\r') {
            delimiter = "\r\n";
        }
        return delimiter;
    }

}
