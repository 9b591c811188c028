package com.alrazo.csvimport;

import com.vaadin.annotations.VaadinServletConfiguration;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinServlet;
import com.vaadin.ui.Button;
import com.vaadin.ui.Notification;
import com.vaadin.ui.UI;
import com.vaadin.ui.VerticalLayout;

import javax.servlet.annotation.WebServlet;
import java.util.Arrays;

/**
 * Example UI, the start of this library: a {@link CsvImport} and an "Import" button that shows the
 * imported rows. Served by {@code mvn jetty:run} on http://localhost:8080/.
 */
public class CsvImportExampleUI extends UI {

    @Override
    protected void init(VaadinRequest request) {
        CsvImport csvImport = new CsvImport();
        Button importButton = new Button("Import", ce -> {
            if (csvImport.isValid()) {
                Notification.show(Arrays.deepToString(csvImport.getValue()));
            }
        });
        setContent(new VerticalLayout(csvImport, importButton));
    }

    @WebServlet(urlPatterns = "/*")
    @VaadinServletConfiguration(ui = CsvImportExampleUI.class, productionMode = false)
    public static class Servlet extends VaadinServlet {
    }
}
