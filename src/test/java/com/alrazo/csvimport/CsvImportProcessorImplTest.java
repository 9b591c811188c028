/*
 * Checks CsvImportProcessorImpl on its own, without any UI. The process helper builds a processor,
 * sets content, column separator and a fixed LF line delimiter, then returns the split rows. The
 * tests cover three things: how columns are split, the messages thrown for null or empty setter
 * arguments, and how findLineDelimiter detects the line ending.
 */
package com.alrazo.csvimport;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class CsvImportProcessorImplTest {

    private static Object[][] process(String csv, String separator) {
        return new CsvImportProcessorImpl().setCsvString(csv).setColumnsSeparator(separator)
                .setLinesDelimiter("\n").process();
    }

    @Test
    public void splitsColumnsLiterallyAndKeepsTheEmptyLastCell() {
        // A trailing separator still yields a last cell, and the test expects that empty cell to
        // come back as a single space.
        assertArrayEquals(new Object[][]{{"a", "b", " "}}, process("a,b,", ","));
        // The separator is matched literally, not as a regular expression, so "." splits only at
        // the dot and "|" stays inside the cell.
        assertArrayEquals(new Object[][]{{"a", "b|c"}}, process("a.b|c", "."));
        assertArrayEquals(new Object[][]{{"a.b", "c"}}, process("a.b|c", "|"));
    }

    @Test
    public void rejectsNullAndEmptyArguments() {
        CsvImportProcessor processor = new CsvImportProcessorImpl();
        assertEquals("csvString must not be null",
                assertThrows(NullPointerException.class, () -> processor.setCsvString(null)).getMessage());
        assertEquals("columnsSeparator must not be null",
                assertThrows(NullPointerException.class, () -> processor.setColumnsSeparator(null)).getMessage());
        assertEquals("columnsSeparator must not be empty",
                assertThrows(IllegalArgumentException.class, () -> processor.setColumnsSeparator("")).getMessage());
        assertEquals("linesDelimiter must not be null",
                assertThrows(NullPointerException.class, () -> processor.setLinesDelimiter(null)).getMessage());
        assertEquals("linesDelimiter must not be empty",
                assertThrows(IllegalArgumentException.class, () -> processor.setLinesDelimiter("")).getMessage());
    }

    @Test
    public void findLineDelimiterNeedsAnLf() {
        assertEquals("\n", CsvImportProcessorImpl.findLineDelimiter("\na"));
        // A lone carriage return without any LF counts as no detectable delimiter and is rejected
        // with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> CsvImportProcessorImpl.findLineDelimiter("a\rb"));
    }
}
