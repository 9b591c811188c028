/*
 * Exercises the CsvImport Vaadin field purely on the server side. setUp installs an empty UI as
 * the current one so preview windows can be inspected through ui.getWindows(), and tearDown clears
 * it. Each test drives the component through its setters, content field values, button clicks or a
 * combo-box RPC proxy. It then checks getValue, validation errors and the preview grid. Private
 * helpers dig the preview button, grid and items out of the component tree. RecordingProcessor
 * captures what the component passes to a custom processor.
 */
package com.alrazo.csvimport;

import com.vaadin.data.provider.ListDataProvider;
import com.vaadin.server.ServerRpcManager;
import com.vaadin.server.UserError;
import com.vaadin.server.VaadinRequest;
import com.vaadin.shared.ui.combobox.ComboBoxServerRpc;
import com.vaadin.ui.AbstractComponent;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Component;
import com.vaadin.ui.Grid;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class CsvImportTest {

    /**
     * One header line plus two data lines, separated by LF; ROWS is the expected comma split,
     * header row included.
     */
    private static final String CONTENT = "h1,h2\n1,2\n3,4";
    private static final Object[][] ROWS = {{"h1", "h2"}, {"1", "2"}, {"3", "4"}};

    private UI ui;

    @Before
    public void setUp() {
        // The UI is never given a request, so init has nothing to do.
        ui = new UI() {
            @Override
            protected void init(VaadinRequest request) {
            }
        };
        // CsvImport is never attached to this UI, yet the preview windows checked below end up in
        // ui.getWindows(); making it current is what ties them together.
        UI.setCurrent(ui);
    }

    @After
    public void tearDown() {
        // Clears the thread-local current UI so a later test cannot see this instance.
        UI.setCurrent(null);
    }

    @Test
    public void formHoldsPreselectedFieldsPreviewButtonAndContentArea() {
        CsvImport csvImport = new CsvImport();

        assertEquals("Auto", csvImport.getLinesDelimitersField().getValue().getCaption());
        assertEquals(CsvImportProcessor.AUTO_LINES_DELIMITER, csvImport.getLinesDelimitersField().getValue().getDelimiter());
        assertNull(csvImport.getColumnsSeparatorsField().getValue());
        assertEquals(Boolean.TRUE, csvImport.getHasHeaderField().getValue());
        assertEquals("Preview", previewButton(csvImport).getCaption());
        assertTrue(csvImport.getContentField() instanceof TextArea);
        Component root = csvImport.iterator().next();
        assertSame(root, csvImport.getOptionsLayout().getParent());
        assertSame(root, csvImport.getContentField().getParent());
    }

    @Test
    public void importSplitsRowsOnTheChosenDelimiters() {
        CsvImport csvImport = new CsvImport();
        csvImport.setColumnsSeparator(",");
        csvImport.getContentField().setValue(CONTENT);
        // The header row stays in getValue's result even though the header checkbox is on by
        // default; in these tests the flag only shapes the preview columns.
        assertArrayEquals(ROWS, csvImport.getValue());

        csvImport.getContentField().setValue(CONTENT.replace("\n", "\r\n"));
        // With the Auto delimiter, CRLF content splits into the same rows, so no stray carriage
        // return remains in any cell.
        assertArrayEquals("Auto finds CRLF", ROWS, csvImport.getValue());

        for (String delimiter : Arrays.asList("\n", "\r\n", "\r")) {
            // Each explicit delimiter is paired with content rewritten to use it, so every pass
            // expects identical rows.
            csvImport.setLinesDelimiter(delimiter);
            csvImport.getContentField().setValue(CONTENT.replace("\n", delimiter));
            assertArrayEquals(delimiter, ROWS, csvImport.getValue());
        }
    }

    @Test
    public void validationMarksTheEmptyField() {
        CsvImport csvImport = new CsvImport(new CsvImport.CsvImportOptions()
                .setColumnsSeparatorsFieldErrorMesg("SeparatorRequired")
                .setLinesDelimitersFieldErrorMsg("DelimiterRequired"));

        // With no column separator chosen, isValid fails and puts the configured message on that
        // combo box as a UserError.
        assertFalse(csvImport.isValid());
        assertEquals("SeparatorRequired", errorOf(csvImport.getColumnsSeparatorsField()));

        csvImport.setColumnsSeparator(";");
        assertTrue(csvImport.isValid());
        // Once the field is valid again, its component error is cleared.
        assertNull(csvImport.getColumnsSeparatorsField().getComponentError());

        // Clearing the preselected Auto delimiter is enough to make the form invalid again.
        csvImport.getLinesDelimitersField().setValue(null);
        assertFalse(csvImport.isValid());
        assertEquals("DelimiterRequired", errorOf(csvImport.getLinesDelimitersField()));
    }

    @Test
    public void previewOpensModalGridOfTheRows() {
        CsvImport csvImport = new CsvImport();
        csvImport.getContentField().setValue(CONTENT);
        previewButton(csvImport).click();
        // Preview without a separator opens no window at all.
        assertTrue("no separator, no window", ui.getWindows().isEmpty());

        csvImport.setColumnsSeparator(",");
        previewButton(csvImport).click();
        Window window = ui.getWindows().iterator().next();
        assertTrue(window.isModal());
        // With the header flag on, the first row becomes the column captions and only the two data
        // rows are grid items.
        Grid<Object[]> grid = previewGrid(window);
        assertEquals(Arrays.asList("h1", "h2"),
                grid.getColumns().stream().map(Grid.Column::getCaption).collect(Collectors.toList()));
        assertArrayEquals(new Object[][]{ROWS[1], ROWS[2]}, itemsOf(grid));

        csvImport.setHasHeader(false);
        previewButton(csvImport).click();
        // The earlier window is still open, so the new preview is read from the last window; with
        // the header off, all three rows are items.
        assertArrayEquals(ROWS, itemsOf(previewGrid(lastWindow())));
    }

    @Test
    public void previewRowsNumberLimitsTheRows() {
        // The limit counts the header line: with 2 and the header on, "h1,h2" becomes captions and
        // only {"1","2"} is shown.
        CsvImport csvImport = new CsvImport(new CsvImport.CsvImportOptions().setCsvPreviewRowsNumber(2));
        csvImport.setColumnsSeparator(",");
        csvImport.getContentField().setValue(CONTENT);
        previewButton(csvImport).click();
        assertArrayEquals(new Object[][]{ROWS[1]}, itemsOf(previewGrid(lastWindow())));
    }

    @Test
    public void typedDelimiterBecomesTheSelectedItem() {
        CsvImport csvImport = new CsvImport();
        // Simulates the browser submitting "#" as a new combo-box entry; the component turns it
        // into an item and selects it.
        ServerRpcManager.getRpcProxy(csvImport.getColumnsSeparatorsField(), ComboBoxServerRpc.class).createNewItem("#");
        assertEquals("#", csvImport.getColumnsSeparatorsField().getValue().getCaption());
        csvImport.getContentField().setValue("a#b\nc#d");
        assertArrayEquals(new Object[][]{{"a", "b"}, {"c", "d"}}, csvImport.getValue());
    }

    @Test
    public void settersSelectListedOrNewItems() {
        CsvImport csvImport = new CsvImport();
        // A separator that is already listed selects that item, here the one captioned Tab.
        csvImport.setColumnsSeparator("\t");
        assertEquals("Tab", csvImport.getColumnsSeparatorsField().getValue().getCaption());

        csvImport.setColumnsSeparator("|");
        CsvImport.SelectItem pipe = csvImport.getColumnsSeparatorsField().getValue();
        assertEquals("|", pipe.getCaption());
        csvImport.setColumnsSeparator(",");
        csvImport.setColumnsSeparator("|");
        // An unlisted separator creates an item once; selecting it again reuses the same instance
        // rather than adding a duplicate.
        assertSame(pipe, csvImport.getColumnsSeparatorsField().getValue());

        csvImport.setHasHeader(false);
        assertFalse(csvImport.isHeaderPresent());
    }

    @Test
    public void customProcessorGetsContentDelimitersAndHeaderFlag() {
        List<RecordingProcessor> processors = new ArrayList<>();
        // The provider is called on each getValue, so two calls give two processors; the second
        // one's inputs are checked.
        CsvImport csvImport = new CsvImport(new CsvImport.CsvImportOptions().setImportProcessorProvider(() -> {
            RecordingProcessor processor = new RecordingProcessor();
            processors.add(processor);
            return processor;
        }));
        csvImport.setColumnsSeparator(";");
        csvImport.setHasHeader(false);
        csvImport.getContentField().setValue("x");

        csvImport.getValue();
        csvImport.getValue();

        assertEquals(2, processors.size());
        // The slots are content, separator, delimiter and header flag; Auto is passed on as the
        // constant itself, not a detected delimiter.
        assertEquals(Arrays.asList("x", ";", CsvImportProcessor.AUTO_LINES_DELIMITER, false),
                processors.get(1).received);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void subclassOffersItsOwnColumnsSeparators() {
        CsvImport csvImport = new CsvImport() {
            @Override
            protected LinkedHashMap<String, SelectItem> getColumnsSeparatorsItems() {
                // The map key is what setColumnsSeparator matches; the SelectItem carries the
                // caption "Hash".
                LinkedHashMap<String, SelectItem> lhs = new LinkedHashMap<>();
                lhs.put("#", new SelectItem("#", "Hash"));
                return lhs;
            }
        };
        ComboBox<CsvImport.SelectItem> field = (ComboBox<CsvImport.SelectItem>) csvImport.getColumnsSeparatorsField();
        assertEquals(Arrays.asList("Hash"), ((ListDataProvider<CsvImport.SelectItem>) field.getDataProvider())
                .getItems().stream().map(CsvImport.SelectItem::getCaption).collect(Collectors.toList()));
        // "#" matches the subclass's entry, so the existing Hash item is selected instead of a new
        // one being created.
        csvImport.setColumnsSeparator("#");
        assertEquals("Hash", field.getValue().getCaption());
    }

    private static Button previewButton(CsvImport csvImport) {
        // Takes the first Button inside the options layout; another Button placed before it would
        // be picked instead.
        return (Button) StreamSupport.stream(csvImport.getOptionsLayout().spliterator(), false)
                .filter(c -> c instanceof Button).findFirst().get();
    }

    private static String errorOf(AbstractComponent field) {
        // Assumes the field's error is a UserError; the plain messages used here contain no
        // markup, so the formatted text equals them.
        return ((UserError) field.getComponentError()).getFormattedHtmlMessage();
    }

    private Window lastWindow() {
        // Copies the windows to a list so the one last in iteration order can be taken as the
        // newest.
        List<Window> windows = new ArrayList<>(ui.getWindows());
        return windows.get(windows.size() - 1);
    }

    @SuppressWarnings("unchecked")
    private static Grid<Object[]> previewGrid(Window window) {
        // Relies on the grid being the first child of the window's VerticalLayout.
        return (Grid<Object[]>) ((VerticalLayout) window.getContent()).getComponent(0);
    }

    @SuppressWarnings("unchecked")
    private static Object[][] itemsOf(Grid<Object[]> grid) {
        return ((ListDataProvider<Object[]>) grid.getDataProvider()).getItems().toArray(new Object[0][]);
    }

    private static class RecordingProcessor implements CsvImportProcessor {

        /**
         * Four slots, null until each setter runs; Arrays.asList allows set but not add, so the
         * size stays fixed.
         */
        private final List<Object> received = Arrays.asList(null, null, null, null);

        @Override
        public CsvImportProcessor setCsvString(String csvString) {
            received.set(0, csvString);
            return this;
        }

        @Override
        public CsvImportProcessor setColumnsSeparator(String columnsSeparator) {
            received.set(1, columnsSeparator);
            return this;
        }

        @Override
        public CsvImportProcessor setLinesDelimiter(String linesDelimiter) {
            received.set(2, linesDelimiter);
            return this;
        }

        @Override
        public CsvImportProcessor setHasHeader(boolean hasHeader) {
            received.set(3, hasHeader);
            return this;
        }

        @Override
        public Object[][] process() {
            // Returns no rows; the test only inspects the recorded inputs.
            return new Object[0][];
        }
    }
}
