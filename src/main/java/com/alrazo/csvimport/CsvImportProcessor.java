package com.alrazo.csvimport;

/**
 * The setters return the processor so calls can be chained. CsvImport creates one processor per
 * getValue() and calls process() once.
 */
public interface CsvImportProcessor {
    
    /**
     * This is a marker meaning the delimiter is detected from the content. It is compared by
     * equality and is replaced before splitting, so it cannot also serve as a real delimiter.
     */
    String AUTO_LINES_DELIMITER = "$";

    /**
     * Sets the csv text content
     * @param csvString the csv text content
     */
    CsvImportProcessor setCsvString(final String csvString);
    
    /**
     * Sets the delimiter used in the csv source for delimiting the columns content.
     * @param columnsSeparator the delimiter used in the csv source for delimiting
     * the columns content.
     */
    CsvImportProcessor setColumnsSeparator(final String columnsSeparator);
    
    /**
     * Sets the delimiter used in the csv source for delimiting the lines.
     * @param linesDelimiter the delimiter used in the csv source for delimiting 
     * the lines.
     */
    CsvImportProcessor setLinesDelimiter(final String linesDelimiter);
    
    /**
     * Sets whether the csv content has a header. If <code>true</code>, the first
     * row of the content will be considered the column names.
     * @param hasHeader whether the csv content has a header. If <code>true</code>, the first
     * row of the content will be considered the column names.
     */
    CsvImportProcessor setHasHeader(final boolean hasHeader);

    /**
     * Processes the csv content.
     * 
     * @return an array of object arrays with the processed csv content.
     */
    Object[][] process();
}
