package com.alrazo.csvimport;

import com.vaadin.server.ErrorMessage;
import com.vaadin.server.UserError;
import com.vaadin.ui.AbstractSingleSelect;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Grid;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Layout;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Composite Vaadin component for pasting CSV text, choosing how it is split and previewing the
 * parsed rows. Nothing is parsed until getValue() or the preview button runs.
 */
public class CsvImport extends CustomComponent {

    public static final String DEFAULT_COMPONENT_WIDTH = "100%";

    /**
     * Shared by every instance built with the no-argument constructor, so a change made to it
     * through its setters reaches all later default instances.
     */
    private static final CsvImportOptions DEFAULT_CSV_OPTIONS = new CsvImportOptions();

    private AbstractSingleSelect<SelectItem> columnsSeparatorsField;
    private LinkedHashMap<String, SelectItem> columnsSeparators;

    private AbstractSingleSelect<SelectItem> linesDelimitersField;
    private LinkedHashMap<String, SelectItem> linesDelimiters;

    private AbstractSingleSelect<Boolean> hasHeaderField;

    private Button previewButton;

    private AbstractTextField contentField;

    private Layout optionsLayout;

    private Supplier<CsvImportProcessor> importProcessorSupplier;
    /**
     * Holds the result of the last getValue() call and starts as an empty array rather than null.
     * It is overwritten on every call.
     */
    private Object[][] csvContent = new Object[0][];
    private String columnsSeparatorsFieldErrorMesg;
    private String linesDelimitersFieldErrorMsg;

    /**
     * Creates {@link CsvImport}
     */
    public CsvImport() {
        this(DEFAULT_CSV_OPTIONS);
    }

    /**
     * Creates {@link CsvImport}
     *
     * @param options for configuring the csv content; see {@link CsvImportOptions}
     */
    public CsvImport(CsvImportOptions options) {

        // The maps are built before the fields because each select is filled with the values of
        // its map.
        linesDelimiters = getLinesDelimitersItems();
        columnsSeparators = getColumnsSeparatorsItems();

        columnsSeparatorsField = buildColumnsSeparatorsField(
                options.getColumnsSeparatorsFieldCaption(), columnsSeparators.values());
        columnsSeparatorsField.setRequiredIndicatorVisible(true);
        linesDelimitersField = buildLinesDelimitersField(
                options.getLinesDelimitersFieldCaption(), linesDelimiters.values());
        linesDelimitersField.setRequiredIndicatorVisible(true);
        hasHeaderField = buildHasHeaderField(options.getHasHeaderFieldCaption());
        previewButton = buildPreviewButton(options.getPreviewButtonCaption(),
                options.getPreviewWindowCaption(), options.getCsvPreviewRowsNumber());
        optionsLayout = buildConfigurationLayout(hasHeaderField, linesDelimitersField,
                columnsSeparatorsField, previewButton);
        contentField = buildContentField(options.getContentFieldCaption());
        Component compositionRoot = buildCompositionRoot(optionsLayout, contentField);
        setCompositionRoot(compositionRoot);

        columnsSeparatorsFieldErrorMesg = options.getColumnsSeparatorsFieldErrorMesg();
        linesDelimitersFieldErrorMsg = options.getLinesDelimitersFieldErrorMsg();

        // importProcessor
        if (options.getImportProcessorProvider() == null) {
            // A fresh processor per getValue() call is needed because processors keep state; the
            // default one replaces its auto marker with the detected delimiter.
            importProcessorSupplier = () -> new CsvImportProcessorImpl();
        } else {
            importProcessorSupplier = options.getImportProcessorProvider();
        }

        // Defaults are applied only after every field exists. No columns separator is preselected,
        // so isValid() fails until the user picks one.
        setHasHeader(true);
        setLinesDelimiter(CsvImportProcessor.AUTO_LINES_DELIMITER);

    }

    public Boolean isHeaderPresent() {
        return this.hasHeaderField.getValue();
    }


    /**
     * Determines the validation state of the custom component
     *
     * @return true if value of this component is valid, false otherwise
     */
    public boolean isValid() {

        // The lines field is checked first. When both are empty only the lines field gets an
        // error, and a stale error on the other field stays until both have values.
        if (linesDelimitersField.getValue() == null) {
            ErrorMessage errMsg = new UserError(this.linesDelimitersFieldErrorMsg);
            linesDelimitersField.setComponentError(errMsg);
            return false;
        } else if (columnsSeparatorsField.getValue() == null) {
            ErrorMessage errMsg = new UserError(this.columnsSeparatorsFieldErrorMesg);
            columnsSeparatorsField.setComponentError(errMsg);
            return false;
        } else {
            // Errors are cleared only on this path, once both selects hold a value.
            columnsSeparatorsField.setComponentError(null);
            linesDelimitersField.setComponentError(null);
            return true;
        }
    }

    /**
     * Returns the imported csv values.
     * <p>
     * Each call processes the current content of the content field with the selected delimiters.
     *
     * @return the imported csv values
     */
    public Object[][] getValue() {
        String csvString = contentField.getValue();
        // Both selects must have a value or this throws a NullPointerException. Run isValid()
        // first, as the preview button does.
        String columnsSeparator = columnsSeparatorsField.getValue().getDelimiter();
        String linesDelimiter = linesDelimitersField.getValue().getDelimiter();
        CsvImportProcessor cip = importProcessorSupplier.get()
                .setColumnsSeparator(columnsSeparator)
                .setCsvString(csvString)
                .setLinesDelimiter(linesDelimiter)
                .setHasHeader(isHeaderPresent());
        csvContent = cip.process();
        return csvContent;
    }

    public void setLinesDelimiter(String delimiter) {
        // An unknown delimiter becomes an item captioned with itself. It is stored in the map so
        // that repeated calls reuse the same instance, which matters because SelectItem compares
        // by identity.
        SelectItem si = linesDelimiters.computeIfAbsent(delimiter, _delimiter -> new SelectItem(_delimiter, _delimiter));
        linesDelimitersField.setSelectedItem(si);
    }

    public void setColumnsSeparator(String separator) {
        SelectItem si = columnsSeparators.computeIfAbsent(separator, _separator -> new SelectItem(_separator, _separator));
        columnsSeparatorsField.setSelectedItem(si);
    }

    public void setHasHeader(Boolean hasHeader) {
        hasHeaderField.setSelectedItem(hasHeader);
    }

    // GETTERS
    // field accessors to enable override if needed

    public AbstractSingleSelect<SelectItem> getColumnsSeparatorsField() {
        return this.columnsSeparatorsField;
    }

    public AbstractSingleSelect<SelectItem> getLinesDelimitersField() {
        return this.linesDelimitersField;
    }

    public AbstractSingleSelect<Boolean> getHasHeaderField() {
        return this.hasHeaderField;
    }

    public AbstractTextField getContentField() {
        return this.contentField;
    }

    public Layout getOptionsLayout() {
        return this.optionsLayout;
    }


    // BUILDERS
    // these are configuration methods to facilitate overriding in some cases.

    /**
     * Builds the new map with the default options for {@link #columnsSeparatorsField}. Override this method for
     * configuring different options.
     *
     * @return the new map with the default options for {@link #columnsSeparatorsField}.
     */
    protected LinkedHashMap<String, SelectItem> getColumnsSeparatorsItems() {
        LinkedHashMap<String, SelectItem> lhs = new LinkedHashMap<>();
        lhs.put(",", new SelectItem(",", "Comma"));
        lhs.put(".", new SelectItem(".", "Period"));
        lhs.put(";", new SelectItem(";", "Semicolon"));
        lhs.put("\t", new SelectItem("\t", "Tab"));
        return lhs;
    }

    /**
     * Builds the new map with the default options for {@link #linesDelimitersField}. Override this method for
     * configuring different options.
     *
     * @return the new map with the default options for {@link #linesDelimitersField}.
     */
    protected LinkedHashMap<String, SelectItem> getLinesDelimitersItems() {
        LinkedHashMap<String, SelectItem> lhs = new LinkedHashMap<>();
        lhs.put(CsvImportProcessor.AUTO_LINES_DELIMITER, new SelectItem(CsvImportProcessor.AUTO_LINES_DELIMITER, "Auto"));
        lhs.put("\n", new SelectItem("\n", "Unix (LF)"));
        lhs.put("\r\n", new SelectItem("\r\n", "Windows (CRLF)"));
        lhs.put("\r", new SelectItem("\r", "CR - Carriage Return"));
        return lhs;
    }

    /**
     * Builds the compositionRoot layout for the custom component. The compositionRoot is set by the {@link
     * #setCompositionRoot(Component)} method in the constructor.
     * <p>Override this method for customizing the compositionRoot layout or its components. If you need to access the
     * components this method builds, just get them from invoking their respective accessors ie:
     * <code><pre>
     *
     *  public AbstractTextField getContentField() {
     *      return this.contentField;
     *  }
     *
     * </pre></code>
     * <p>
     *
     * @param optionsLayout The options layout
     * @param csvContent    The csv content field to import
     * @return The compositionRoot layout for this custom component.
     */
    protected Layout buildCompositionRoot(final Layout optionsLayout, final AbstractTextField csvContent) {

        VerticalLayout root = new VerticalLayout();
        root.setWidth(DEFAULT_COMPONENT_WIDTH);
        root.addComponents(optionsLayout);
        root.addComponents(csvContent);
        return root;
    }

    /**
     * Builds the csv options layout. Override this method for customizing the options layout or its components.
     * <p>
     * If you need to access the components this method builds, just get them from invoking their respective accessors ie:
     * <code><pre>
     *
     *  public AbstractSingleSelect<Boolean> getHasHeaderField() {
     *      return this.hasHeaderField;
     *  }
     *
     * </pre></code>
     * <p>
     *
     * @param hasHeader        The "hasHeader" field
     * @param linesDelimiters  The "linesDelimiters" field
     * @param columnSeparators The "columnSeparators" field
     * @param previewButton    The "previewButton" field
     * @return The options layout.
     */
    protected Layout buildConfigurationLayout(final AbstractSingleSelect<Boolean> hasHeader,
                                              final AbstractSingleSelect<SelectItem> linesDelimiters,
                                              final AbstractSingleSelect<SelectItem> columnSeparators,
                                              final Button previewButton) {

        HorizontalLayout configurationLayout = new HorizontalLayout();
        configurationLayout.setWidth(DEFAULT_COMPONENT_WIDTH);

        configurationLayout.addComponents(linesDelimiters, columnSeparators, hasHeader, previewButton);
        configurationLayout.setComponentAlignment(previewButton, Alignment.BOTTOM_LEFT);

        return configurationLayout;
    }

    /**
     * Builds the `lines delimiters field`. Override this method for customizing the `lines delimiters field`.
     *
     * @param caption caption provided on constructor
     * @param items   computed from the {@link #getLinesDelimitersItems()} method
     * @return The `lines delimiters field`
     */
    protected AbstractSingleSelect<SelectItem> buildLinesDelimitersField(final String caption,
                                                                         final Collection<SelectItem> items) {
        return buildComboBox(caption, items);
    }

    /**
     * Builds the `columns separators field`. Override this method for customizing the `columns separators field`.
     *
     * @param caption caption provided on constructor
     * @param items   computed from the {@link #getColumnsSeparatorsItems()} method
     * @return The `columns separators field`
     */
    protected AbstractSingleSelect<SelectItem> buildColumnsSeparatorsField(final String caption,
                                                                           final Collection<SelectItem> items) {
        return buildComboBox(caption, items);
    }

    /**
     * Builds a combo box field. Override this method for customizing the combo box.
     *
     * @param caption caption provided on constructor
     * @param options computed from the {@link #getLinesDelimitersItems()} for {@link #linesDelimitersField} &
     *                {@link #getColumnsSeparatorsItems()} for {@link #columnsSeparatorsField} method
     * @return A combo box
     */
    protected AbstractSingleSelect<SelectItem> buildComboBox(final String caption,
                                                             final Collection<SelectItem> options) {

        // This copies the collection so that items typed by the user can be appended without
        // changing the caller's collection.
        ArrayList<SelectItem> items = new ArrayList<>(options);
        ComboBox<SelectItem> cb = new ComboBox<>(caption, items);
        // Typed text becomes a new item whose delimiter and caption are that text. It is added to
        // this box's own copy of the list, not to the map behind
        // setLinesDelimiter/setColumnsSeparator.
        cb.setNewItemProvider(newItem -> {
            SelectItem newSelectItem = new SelectItem(newItem, newItem);
            items.add(newSelectItem);
            return Optional.of(newSelectItem);
        });

        cb.setItemCaptionGenerator(item -> item.getCaption());
        // Once a value is chosen it cannot be cleared back to empty. Before any choice, getValue()
        // can still return null.
        cb.setEmptySelectionAllowed(false);
        return cb;
    }

    /**
     * Builds the `hasHeader` field. Override this method for customizing the combo box.
     *
     * @param caption caption provided on constructor
     * @return The `hasHeader` field
     */
    protected AbstractSingleSelect<Boolean> buildHasHeaderField(final String caption) {
        // The list is in Yes, No order, and the constructor preselects Boolean.TRUE.
        Collection<Boolean> options = Arrays.asList(Boolean.TRUE, Boolean.FALSE);
        ComboBox<Boolean> cb = new ComboBox<>(caption, options);
        cb.setItemCaptionGenerator(item -> item ? "Yes" : "No");
        cb.setEmptySelectionAllowed(false);
        return cb;
    }

    /**
     * Builds the `content field`. Override this method for customizing the text area.
     *
     * @param caption caption provided on constructor
     * @return The `content field`
     */
    protected AbstractTextField buildContentField(final String caption) {
        AbstractTextField tf = new TextArea();
        tf.setCaption(caption);
        tf.setWidth(DEFAULT_COMPONENT_WIDTH);
        return tf;
    }

    /**
     * Builds the `preview button`.
     *
     * @param caption                  caption provided on constructor
     * @param previewWindowCaption     caption provided on constructor
     * @param numberOfRowsToPreview    max number of csv rows to show in the preview
     * @return The `preview button`
     */
    private Button buildPreviewButton(final String caption, final String previewWindowCaption,
                                      final int numberOfRowsToPreview) {

        Button button = new Button(caption);
        button.addClickListener(ce -> {

            if (!isValid()) {
                return;
            }

            Object[][] csv = getValue();

            // Clamped to the row count, so the default Integer.MAX_VALUE shows every row. For
            // example, a limit of 5 with 3 rows gives 3.
            int _numberOfRowsToPreview = (numberOfRowsToPreview < csv.length)
                    ? numberOfRowsToPreview : csv.length;

            // Unboxed; the constructor preselects a value and empty selection is disallowed.
            boolean hasHeader = hasHeaderField.getValue();
            Grid<Object[]> grid = buildPreviewGrid(csv, hasHeader, _numberOfRowsToPreview);

            Component gridContainer = buildPreviewGridContainer(grid);

            Window window = buildPreviewWindow(previewWindowCaption);
            window.setContent(gridContainer);
            window.setWidth("50%");
            window.setHeight("50%");
            // A new modal window opens on every click, and earlier windows are not reused.
            UI.getCurrent().addWindow(window);

        });
        return button;
    }

    /**
     * Builds the preview grid container
     * @param g the grid to be contained
     * @return the grid container to add in the preview {@link Window}
     */
    protected Component buildPreviewGridContainer(final Grid<Object[]> g) {
        VerticalLayout vl = new VerticalLayout();
        vl.addComponent(g);
        vl.setSizeFull();
        vl.setMargin(true);
        vl.setSpacing(true);
        return vl;
    }


    /**
     * Builds the preview {@link Grid}
     *
     * @param csv         the csv object to build the columns and rows
     * @param hasHeader   if csv has header
     * @param numberOfRowsToPreview max number of rows to preview
     * @return the grid for the preview
     */
    protected Grid<Object[]> buildPreviewGrid(final Object[][] csv, final boolean hasHeader, final int numberOfRowsToPreview) {

        Grid<Object[]> grid = new Grid<>();
        grid.setSizeFull();

        // With no rows, the grid has no columns and no items.
        if (csv.length < 1) {
            return grid;
        }

        // add column names and ValueProviders
        for (int i = 0; i < csv[0].length; i++) {
            // The lambda can only capture an effectively final variable, and the loop counter is
            // not one.
            int ndx = i; // this needs to be final
            Grid.Column<Object[], Object> column = grid.addColumn(line -> line[ndx]);
            if (hasHeader)
                column.setCaption((String) csv[0][i]);
        }

        int startIndex = hasHeader ? 1 : 0;

        // The end index is exclusive and counts the header row. For example, a limit of 5 with a
        // header shows rows 1 through 4, which is four data rows.
        Stream<Object[]> streamOfItems = Arrays.stream(csv, startIndex, numberOfRowsToPreview);

        // set items
        grid.setItems(streamOfItems);

        return grid;
    }

    /**
     * Builds the preview {@link Window}
     *
     * @param caption Caption provided on constructor
     * @return the window for the preview
     */
    protected Window buildPreviewWindow(final String caption) {
        Window window = new Window();
        window.setCaption(caption);
        window.setClosable(true);
        window.setResizable(true);
        window.setModal(true);
        return window;
    }

    // INNER STATIC CLASSES

    public static class SelectItem {

        private String delimiter;
        private String caption;

        public SelectItem(String delimiter, String caption) {
            this.delimiter = delimiter;
            this.caption = caption;
        }

        public String getDelimiter() {
            return delimiter;
        }

        public void setDelimiter(String delimiter) {
            this.delimiter = delimiter;
        }

        public String getCaption() {
            return caption;
        }

        public void setCaption(String caption) {
            this.caption = caption;
        }
    }

    /**
     * Csv options builder. Use this builder to customize field captions, error messages
     * and the import processor.
     */
    public static class CsvImportOptions {

        /**
         * Integer.MAX_VALUE means no limit, because the preview clamps the limit to the row count.
         */
        private int csvPreviewRowsNumber = Integer.MAX_VALUE;
        /**
         * If this is left null, CsvImport falls back to creating a CsvImportProcessorImpl.
         */
        private Supplier<CsvImportProcessor> importProcessorProvider;
        private String columnsSeparatorsFieldCaption = "Columns Separator";
        private String columnsSeparatorsFieldErrorMesg = "Field is required!";
        private String linesDelimitersFieldCaption = "Lines Delimiter";
        private String linesDelimitersFieldErrorMsg = "Field is required!";
        private String hasHeaderFieldCaption = "Header Included";
        private String previewButtonCaption = "Preview";
        private String previewWindowCaption = "Csv Preview";
        private String contentFieldCaption = "Csv Content";

        public int getCsvPreviewRowsNumber() {
            return csvPreviewRowsNumber;
        }

        /**
         * Set the max number of rows to show on preview. Default is MAX_VALUE (unlimited).
         *
         * @param csvPreviewRowsNumber max number of rows to show on preview
         * @return itself
         */
        public CsvImportOptions setCsvPreviewRowsNumber(int csvPreviewRowsNumber) {
            this.csvPreviewRowsNumber = csvPreviewRowsNumber;
            return this;
        }

        public Supplier<CsvImportProcessor> getImportProcessorProvider() {
            return importProcessorProvider;
        }

        /**
         * Provides the {@link CsvImport}'s method {@link CsvImport#getValue()} the method {@link CsvImportProcessor#process()}
         * to invoke. This supplier must provide a new instance of {@link CsvImportProcessor} each time invoked.
         * Example: <code>()-&gt;new CsvImportProcessorImpl()</code> or <code>CsvImportProcessorImpl::new</code>
         *
         * @param importProcessorProvider the factory method for instantiate import processors
         * @return itself
         */
        public CsvImportOptions setImportProcessorProvider(Supplier<CsvImportProcessor> importProcessorProvider) {
            this.importProcessorProvider = importProcessorProvider;
            return this;
        }

        public String getColumnsSeparatorsFieldCaption() {
            return columnsSeparatorsFieldCaption;
        }

        /**
         * Set the caption for the columns separators field. Default is: `Columns Separator`
         *
         * @param columnsSeparatorsFieldCaption the caption for the columns separators field
         * @return itself
         */
        public CsvImportOptions setColumnsSeparatorsFieldCaption(String columnsSeparatorsFieldCaption) {
            this.columnsSeparatorsFieldCaption = columnsSeparatorsFieldCaption;
            return this;
        }

        public String getLinesDelimitersFieldCaption() {
            return linesDelimitersFieldCaption;
        }

        /**
         * Set the caption for the lines delimiters field. Default is: `Lines Delimiter`
         *
         * @param linesDelimitersFieldCaption the caption for the lines delimiters field
         * @return itself
         */
        public CsvImportOptions setLinesDelimitersFieldCaption(String linesDelimitersFieldCaption) {
            this.linesDelimitersFieldCaption = linesDelimitersFieldCaption;
            return this;
        }

        public String getHasHeaderFieldCaption() {
            return hasHeaderFieldCaption;
        }

        /**
         * Set the caption for the has header field. Default is: `Header Included`
         *
         * @param hasHeaderFieldCaption the caption for the has header field
         * @return itself
         */
        public CsvImportOptions setHasHeaderFieldCaption(String hasHeaderFieldCaption) {
            this.hasHeaderFieldCaption = hasHeaderFieldCaption;
            return this;
        }

        public String getPreviewButtonCaption() {
            return previewButtonCaption;
        }

        /**
         * Set the caption for the preview button. Default is: `Preview`
         *
         * @param previewButtonCaption the caption for the preview button
         * @return itself
         */
        public CsvImportOptions setPreviewButtonCaption(String previewButtonCaption) {
            this.previewButtonCaption = previewButtonCaption;
            return this;
        }

        public String getPreviewWindowCaption() {
            return previewWindowCaption;
        }

        /**
         * Set the caption for the preview window. Default is: `Csv Preview`
         *
         * @param previewWindowCaption the caption for the preview window
         * @return itself
         */
        public CsvImportOptions setPreviewWindowCaption(String previewWindowCaption) {
            this.previewWindowCaption = previewWindowCaption;
            return this;
        }

        public String getContentFieldCaption() {
            return contentFieldCaption;
        }

        /**
         * Set the caption for the content field. Default is: `Csv Content`
         *
         * @param contentFieldCaption the caption for the content field
         * @return itself
         */
        public CsvImportOptions setContentFieldCaption(String contentFieldCaption) {
            this.contentFieldCaption = contentFieldCaption;
            return this;
        }

        public String getColumnsSeparatorsFieldErrorMesg() {
            return columnsSeparatorsFieldErrorMesg;
        }

        /**
         * Set the error message for the columns separators field. Default is: `Field is required!`
         *
         * @param columnsSeparatorsFieldErrorMesg the error message to display for columns separators field
         * @return itself
         */
        public CsvImportOptions setColumnsSeparatorsFieldErrorMesg(String columnsSeparatorsFieldErrorMesg) {
            this.columnsSeparatorsFieldErrorMesg = columnsSeparatorsFieldErrorMesg;
            return this;
        }

        public String getLinesDelimitersFieldErrorMsg() {
            return linesDelimitersFieldErrorMsg;
        }

        /**
         * Set the error message for the lines separators field. Default is: `Field is required!`
         *
         * @param linesDelimitersFieldErrorMsg the error message to display for the lines separators field
         * @return itself
         */
        public CsvImportOptions setLinesDelimitersFieldErrorMsg(String linesDelimitersFieldErrorMsg) {
            this.linesDelimitersFieldErrorMsg = linesDelimitersFieldErrorMsg;
            return this;
        }
    }

}
