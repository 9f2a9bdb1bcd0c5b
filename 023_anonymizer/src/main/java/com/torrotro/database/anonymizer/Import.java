/*
 * Loads a flat XML dump back into the repository database. start opens a connection through
 * DbUtil, parses the file and runs the vendor's clean-insert operation. On PostgreSQL only, it
 * then advances the sequences to follow the imported IDs. An opened connection is closed in every
 * case, and close errors are only logged.
 */
package com.torrotro.database.anonymizer;

import com.torrotro.database.anonymizer.utils.DbUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.dbunit.database.DatabaseConnection;
import org.dbunit.dataset.DataSetException;
import org.dbunit.dataset.xml.FlatXmlDataSet;
import org.dbunit.dataset.xml.FlatXmlDataSetBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.torrotro.database.anonymizer.AnonymizerContants.DEFAULT_FILE_NAME;

public class Import {
    private static final Logger logger = LoggerFactory.getLogger(Import.class);

    public static void start(String fileName) throws Exception {
        logger.info("Data import has been started. Please wait....");
        DatabaseConnection connection = null;
        try {
            connection = DbUtil.getDatabaseConnection();
            FlatXmlDataSet dataSet = getDataset(fileName);
            String databaseName = DbUtil.getDatabaseName(connection.getConnection());
            // CLEAN_INSERT first deletes all rows of the dataset's tables and then inserts the
            // file's rows, so existing data in those tables is lost.
            DbUtil.getDatabaseOperation(databaseName).execute(connection, dataSet);
            // This must follow the insert, because the sequence values are computed from the rows
            // just imported.
            resetDatabase(connection, databaseName);
            logger.info("Data import has been successfully finished");
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException exception) {
                    logger.error("Exception occurred while closing the connection ", exception);
                }
            }
        }
    }

    private static FlatXmlDataSet getDataset(String fileName) throws MalformedURLException, DataSetException {
        FlatXmlDataSetBuilder provider = new FlatXmlDataSetBuilder();
        // Column sensing collects columns from every row, so a column absent from a table's first
        // row is still loaded; case-sensitive names match the connection setting made in DbUtil.
        provider.setColumnSensing(true);
        provider.setCaseSensitiveTableNames(true);
        // A null name falls back to the default dump file in the working directory.
        fileName = fileName != null ? fileName : DEFAULT_FILE_NAME;
        return provider.build(new File(fileName));
    }

    // Moves each Postgres sequence past the highest imported ID of its table.
    private static void resetDatabase(DatabaseConnection connection, String databaseName) throws SQLException {
        // The product name is matched exactly, ignoring case, unlike the contains checks in
        // DbUtil.
        if (DatabaseName.POSTGRES.getName().equalsIgnoreCase(databaseName)) {
            Statement seqStmt = connection.getConnection().createStatement();
            seqStmt.closeOnCompletion();
            ResultSet rs = seqStmt.executeQuery("SELECT c.relname FROM pg_class c WHERE c.relkind = 'S';");
            while (rs.next()) {
                String sequence = rs.getString("relname");
                // The table name is the sequence name with "_ID_seq" removed, e.g. "ITEM_ID_seq"
                // gives "ITEM"; both are double-quoted in the query, so their case is kept.
                String table = sequence.replace("_ID_seq", "");
                Statement updStmt = connection.getConnection().createStatement();
                updStmt.closeOnCompletion();
                String query = "SELECT SETVAL('\"%s\"', (SELECT MAX(\"ID\")+1 FROM \"%s\"));";
                query = String.format(query, sequence, table);
                updStmt.executeQuery(query);
            }
        }
    }
}
