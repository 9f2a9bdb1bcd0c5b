/*
 * Exports the repository database to a flat XML file, anonymizing values as they are written.
 * start opens a connection through DbUtil. getReplacementDataset loads the rules, builds a
 * filtered dataset from the connection and wraps it so that configured substrings and table values
 * are replaced. The result is written to DEFAULT_FILE_NAME. Rules come from the classpath resource
 * CONFIG_FILE_NAME when it is present, and otherwise from the AnonymizerRules defaults.
 */
package com.torrotro.database.anonymizer;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.database.anonymizer.dataset.XldReplacementDataSet;
import com.torrotro.database.anonymizer.filter.AnonymizerDatabaseSequenceFilter;
import com.torrotro.database.anonymizer.model.AnonymizerRules;
import com.torrotro.database.anonymizer.model.ContentToAnonymize;
import com.torrotro.database.anonymizer.utils.DbUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;

import org.dbunit.DatabaseUnitException;
import org.dbunit.database.DatabaseConnection;
import org.dbunit.dataset.DataSetException;
import org.dbunit.dataset.FilteredDataSet;
import org.dbunit.dataset.IDataSet;
import org.dbunit.dataset.filter.ITableFilter;
import org.dbunit.dataset.xml.FlatXmlDataSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.torrotro.database.anonymizer.AnonymizerContants.CONFIG_FILE_NAME;
import static com.torrotro.database.anonymizer.AnonymizerContants.DEFAULT_FILE_NAME;

public class Export {
    private static final Logger logger = LoggerFactory.getLogger(Export.class);

    public static void start() throws ClassNotFoundException, SQLException, DatabaseUnitException, InstantiationException, IllegalAccessException, IOException {
        logger.info("Data export has been started. Please wait....");
        DatabaseConnection connection = null;
        try {
            connection = DbUtil.getDatabaseConnection();
            XldReplacementDataSet replacementDataSet = getReplacementDataset(connection);
            // The relative path resolves against the process working directory, and an existing
            // file of that name is overwritten; the writer is closed before the connection.
            try (FileWriter writer = new FileWriter(new File(DEFAULT_FILE_NAME))) {
                FlatXmlDataSet.write(replacementDataSet, writer);
            }
            logger.info("Data export has been successfully finished. You can find {} in the server home directory", DEFAULT_FILE_NAME);
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    private static XldReplacementDataSet getReplacementDataset(DatabaseConnection connection) throws SQLException, DataSetException, IOException {
        AnonymizerRules rules = getAnonymizerRules();
        // The filter needs the live connection as well as the rules; FilteredDataSet exposes only
        // the tables the filter accepts, in the filter's order.
        ITableFilter filter = new AnonymizerDatabaseSequenceFilter(rules, connection);
        IDataSet dataset = new FilteredDataSet(filter, connection.createDataSet());
        XldReplacementDataSet replacementDataSet = new XldReplacementDataSet(dataset);
        // Each rule item registers one substring replacement, from its key to its value.
        for (ContentToAnonymize item : rules.getReplacementItems()) {
            replacementDataSet.addReplacementSubstring(item.getKey(), item.getValue());
        }
        replacementDataSet.addReplacementTablesInput(rules.getTableValueReplacements());
        return replacementDataSet;
    }

    private static AnonymizerRules getAnonymizerRules() throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        DefaultPrettyPrinter defaultPrettyPrinter = new DefaultPrettyPrinter();
        defaultPrettyPrinter.indentArraysWith(DefaultIndenter.SYSTEM_LINEFEED_INSTANCE);
        defaultPrettyPrinter.indentObjectsWith(DefaultIndenter.SYSTEM_LINEFEED_INSTANCE);
        objectMapper.setDefaultPrettyPrinter(defaultPrettyPrinter);
        URL anonymizerConfiguration = DbUtil.class.getClassLoader().getResource(CONFIG_FILE_NAME);
        // The defaults are kept only when the resource is missing; a present file replaces them
        // entirely rather than being merged in, so it must list every rule wanted.
        AnonymizerRules anonymizerRules = AnonymizerRules.createDefault();
        if (anonymizerConfiguration == null) {
            logger.info("Default configuration for anonymizer not found.");
        } else {
            // The resource is read directly through its URL.
            anonymizerRules = objectMapper.readValue(anonymizerConfiguration, new TypeReference<AnonymizerRules>() {
            });
        }
        return anonymizerRules;
    }
}
