/*
 * Dumps the repository or reporting database, chosen by the flag, to a flat XML file and a DTD
 * file. The names of both come from the anonymizer constants. The rules are read once from the
 * classpath, or defaulted, and they shape the data set in three ways: a filter picks the tables,
 * substring replacements apply to every value, and column replacements apply to named tables. The
 * DTD is written first and the XML names it as its doctype, so both describe the same data set.
 * The connection is closed whatever fails.
 */
package com.torrotro.database.anonymizer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.torrotro.database.anonymizer.dataset.XldReplacementDataSet;
import com.torrotro.database.anonymizer.filter.AnonymizerDatabaseSequenceFilter;
import com.torrotro.database.anonymizer.model.AnonymizerRules;
import com.torrotro.database.anonymizer.model.ContentToAnonymize;
import com.torrotro.database.anonymizer.utils.DbUtil;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.sql.SQLException;

import org.dbunit.database.DatabaseConnection;
import org.dbunit.dataset.DataSetException;
import org.dbunit.dataset.FilteredDataSet;
import org.dbunit.dataset.xml.FlatDtdDataSet;
import org.dbunit.dataset.xml.FlatXmlWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.torrotro.database.anonymizer.AnonymizerContants.*;

/**
 * Writes the repository (or reporting) database to a flat XML dump in the working directory,
 * with a DTD beside it that keeps every column, anonymized by the rules in db-anonymize.json.
 */
public class Export {
    private static final Logger logger = LoggerFactory.getLogger(Export.class);

    public static void start(boolean isReportingDb) throws Exception {
        logger.info("Data export has been started. Please wait....");
        // Both file names follow the flag, so a reporting export never overwrites the repository
        // dump.
        String fileName = isReportingDb ? DEFAULT_REPORTING_FILE_NAME : DEFAULT_FILE_NAME;
        String dtdFileName = isReportingDb ? REPORTING_DTD_FILE_NAME : DTD_FILE_NAME;
        DatabaseConnection connection = DbUtil.getDatabaseConnection(isReportingDb);
        try {
            XldReplacementDataSet dataSet = getReplacementDataset(connection);
            // Each writer is closed by try-with-resources before the next file is opened. An
            // exception from either one still reaches the finally below, which closes the
            // connection.
            try (Writer dtd = new FileWriter(dtdFileName)) {
                FlatDtdDataSet.write(dataSet, dtd);
            }
            try (Writer xml = new FileWriter(fileName)) {
                FlatXmlWriter writer = new FlatXmlWriter(xml);
                // The XML points at the DTD by the name it was just written under.
                writer.setDocType(dtdFileName);
                writer.write(dataSet);
            }
            logger.info("Data export has been successfully finished. You can find {} in the server home directory", fileName);
        } finally {
            connection.close();
        }
    }

    private static XldReplacementDataSet getReplacementDataset(DatabaseConnection connection) throws SQLException, DataSetException, IOException {
        AnonymizerRules rules = getAnonymizerRules();
        // The filter wraps the live data set from the connection, and the replacement data set
        // wraps that, so replacements are applied as rows are read for writing.
        XldReplacementDataSet dataSet = new XldReplacementDataSet(
                new FilteredDataSet(new AnonymizerDatabaseSequenceFilter(rules, connection), connection.createDataSet()));
        for (ContentToAnonymize item : rules.getReplacementItems()) {
            dataSet.addReplacementSubstring(item.getKey(), item.getValue());
        }
        dataSet.addReplacementTablesInput(rules.getTableValueReplacements());
        return dataSet;
    }

    /** The rules resource on the classpath; without one nothing is anonymized. */
    private static AnonymizerRules getAnonymizerRules() throws IOException {
        URL rules = Export.class.getClassLoader().getResource(CONFIG_FILE_NAME);
        if (rules == null) {
            logger.info("Default configuration for anonymizer not found.");
            return AnonymizerRules.createDefault();
        }
        // Jackson maps the JSON onto the rules. A malformed file fails the export with an
        // IOException before either output file is opened, because the data set is built first.
        return new ObjectMapper().readValue(rules, AnonymizerRules.class);
    }
}
