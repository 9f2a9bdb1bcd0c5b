/*
 * Narrows dbUnit's dependency-ordered table list by dropping every table named in the rules'
 * not-to-export list. Names are compared case-insensitively, and a schema-qualified table name is
 * compared only by its part after the last dot. For example, "PUBLIC.USERS" is removed by an entry
 * "users".
 */
package com.torrotro.database.anonymizer.filter;

import com.torrotro.database.anonymizer.model.AnonymizerRules;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.dbunit.database.DatabaseSequenceFilter;
import org.dbunit.database.IDatabaseConnection;
import org.dbunit.dataset.DataSetException;
import org.dbunit.dataset.IDataSet;

public class AnonymizerDatabaseSequenceFilter extends DatabaseSequenceFilter {

    private final AnonymizerRules anonymizerRules;

    public AnonymizerDatabaseSequenceFilter(AnonymizerRules anonymizerRules, IDatabaseConnection connection) throws DataSetException, SQLException {
        super(connection);
        this.anonymizerRules = anonymizerRules;
    }

    /**
     * Because only the last token of a qualified name is compared, an exclusion entry that itself
     * holds a schema prefix never matches a qualified name.
     */
    private Boolean tableNameIs(String tableNameWithSchema, List<String> excludedTables) {
        String lowerCasedName = tableNameWithSchema.toLowerCase();

        List<String> insensitiveTableNames = excludedTables.stream().map(String::toLowerCase).collect(Collectors.toList());

        if (lowerCasedName.contains(".")) {
            String[] tokens = lowerCasedName.split("\\.");
            String tableName = tokens[tokens.length - 1].toLowerCase();

            return insensitiveTableNames.contains(tableName);
        }
        return insensitiveTableNames.contains(lowerCasedName);
    }

    @Override
    public String[] getTableNames(IDataSet dataSet) throws DataSetException {
        String[] tableNames = super.getTableNames(dataSet);
        // Remaining tables keep the order the superclass returned.
        return Arrays.stream(tableNames).filter(tableName -> !tableNameIs(tableName, anonymizerRules.getTablesToNotExport())).toArray(String[]::new);
    }
}
