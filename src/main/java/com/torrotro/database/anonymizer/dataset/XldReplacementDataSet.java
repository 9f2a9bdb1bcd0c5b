/*
 * Extends DbUnit's replacement data set so that each table it hands out is checked against the
 * column rules. The iterator is wrapped and only getTable changes. The parent's table already
 * carries the substring replacements, so a matching column rule then replaces the whole value.
 */
package com.torrotro.database.anonymizer.dataset;

import com.torrotro.database.anonymizer.model.ValuesToAnonymize;

import java.util.ArrayList;
import java.util.List;

import org.dbunit.dataset.DataSetException;
import org.dbunit.dataset.IDataSet;
import org.dbunit.dataset.ITable;
import org.dbunit.dataset.ITableIterator;
import org.dbunit.dataset.ITableMetaData;
import org.dbunit.dataset.ReplacementDataSet;

/**
 * DbUnit's replacement data set (substrings in all values) that also replaces whole columns of
 * the named tables. Table and column names match without case and schema.
 */
public class XldReplacementDataSet extends ReplacementDataSet {
    /**
     * Column rules from every addReplacementTablesInput call, kept in order, duplicates included.
     */
    private final List<ValuesToAnonymize> tableValues = new ArrayList<>();

    public XldReplacementDataSet(IDataSet dataSet) {
        super(dataSet);
    }

    public void addReplacementTablesInput(List<ValuesToAnonymize> values) {
        tableValues.addAll(values);
    }

    @Override
    protected ITableIterator createIterator(boolean reversed) throws DataSetException {
        ITableIterator tables = super.createIterator(reversed);
        return new ITableIterator() {
            public boolean next() throws DataSetException {
                return tables.next();
            }

            public ITableMetaData getTableMetaData() throws DataSetException {
                return tables.getTableMetaData();
            }

            public ITable getTable() throws DataSetException {
                return withTableValues(tables.getTable());
            }
        };
    }

    private ITable withTableValues(ITable table) {
        String name = table.getTableMetaData().getTableName();
        // Drops a schema prefix, so PUBLIC.USERS becomes USERS. A name without a dot stays whole,
        // because lastIndexOf gives -1 and the substring starts at 0.
        String plainName = name.substring(name.lastIndexOf('.') + 1);
        List<ValuesToAnonymize> values = new ArrayList<>();
        for (ValuesToAnonymize value : tableValues) {
            if (value.getTable().equalsIgnoreCase(plainName)) {
                values.add(value);
            }
        }
        // With no rule for this table, the parent's table is returned unwrapped.
        if (values.isEmpty()) {
            return table;
        }
        return new ITable() {
            public ITableMetaData getTableMetaData() {
                return table.getTableMetaData();
            }

            public int getRowCount() {
                return table.getRowCount();
            }

            // The first rule whose column matches wins. A null cell stays null, so an empty value
            // is not filled in.
            public Object getValue(int row, String column) throws DataSetException {
                Object original = table.getValue(row, column);
                for (ValuesToAnonymize value : values) {
                    if (original != null && value.getColumn().equalsIgnoreCase(column)) {
                        return value.getValue();
                    }
                }
                return original;
            }
        };
    }
}
