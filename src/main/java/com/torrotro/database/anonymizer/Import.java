/*
 * Loads a flat XML dump into the repository or reporting database through DbUnit. The file is the
 * one given in the options, else the export's default name for the chosen database. The DbUnit
 * operation is picked by database name and the refresh flag. After it runs, PostgreSQL sequences
 * are moved past the imported IDs.
 */
package com.torrotro.database.anonymizer;

import com.torrotro.database.anonymizer.utils.DbUtil;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.dbunit.database.DatabaseConnection;
import org.dbunit.dataset.xml.FlatXmlDataSetBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.torrotro.database.anonymizer.AnonymizerContants.DEFAULT_FILE_NAME;
import static com.torrotro.database.anonymizer.AnonymizerContants.DEFAULT_REPORTING_FILE_NAME;

/**
 * Loads a dump into the database: inserted into empty tables, or with -refresh each row updated
 * or inserted. A batch size of 0 turns batching off.
 */
public class Import {
    private static final Logger logger = LoggerFactory.getLogger(Import.class);

    public static void start(AnonymizerOptions options) throws Exception {
        logger.info("Data import has been started. Please wait....");
        String fileName = options.getSourceFileName() != null ? options.getSourceFileName()
                : options.isReportingDb() ? DEFAULT_REPORTING_FILE_NAME : DEFAULT_FILE_NAME;
        DatabaseConnection connection = DbUtil.getDatabaseConnection(options.isReportingDb());
        try {
            // A batch size of 0 or below leaves the connection's statement handling as it is.
            if (options.getBatchSize() > 0) {
                DbUtil.enableBatchProcessing(connection, options.getBatchSize());
            }
            FlatXmlDataSetBuilder builder = new FlatXmlDataSetBuilder();
            // Column sensing reads the columns of every row rather than of the first row only, so
            // rows that leave out null columns still load the columns other rows carry. Table
            // names keep their case.
            builder.setColumnSensing(true);
            builder.setCaseSensitiveTableNames(true);
            String databaseName = DbUtil.getDatabaseName(connection.getConnection());
            DbUtil.getDatabaseOperation(databaseName, options.isDbRefresh()).execute(connection, builder.build(new File(fileName)));
            // Runs after the data is in, so each sequence sees the final highest ID of its table.
            resetSequences(connection, databaseName);
            logger.info("Data import has been successfully finished");
        } finally {
            // A failure on close is logged, not thrown, so it cannot hide an exception from the
            // import itself.
            try {
                connection.close();
            } catch (SQLException e) {
                logger.error("Exception occurred while closing the connection ", e);
            }
        }
    }

    /** Moves each PostgreSQL sequence "TABLE_ID_seq" past the highest imported ID of its table. */
    private static void resetSequences(DatabaseConnection connection, String databaseName) throws SQLException {
        // Only a database name equal to postgresql, ignoring case, goes on past this check.
        if (!DatabaseName.POSTGRES.getName().equalsIgnoreCase(databaseName)) {
            return;
        }
        try (Statement sequences = connection.getConnection().createStatement();
             ResultSet rs = sequences.executeQuery("SELECT c.relname FROM pg_class c WHERE c.relkind = 'S'")) {
            while (rs.next()) {
                String sequence = rs.getString("relname");
                try (PreparedStatement update = connection.getConnection().prepareStatement(
                        "SELECT SETVAL(?, (SELECT MAX(\"ID\")+1 FROM \"" + sequence.replace("_ID_seq", "") + "\"))")) {
                    update.setString(1, "\"" + sequence + "\"");
                    update.executeQuery().close();
                }
            }
        }
    }
}
