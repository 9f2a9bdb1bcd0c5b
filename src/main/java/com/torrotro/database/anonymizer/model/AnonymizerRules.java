/*
 * Holds anonymization rules read from JSON: value replacements per table, tables to leave out of
 * export, and specific content replacements. The JSON constructor copies each list into its own
 * final list. The default instance has all three lists empty.
 */
package com.torrotro.database.anonymizer.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public final class AnonymizerRules {

    private final List<ValuesToAnonymize> tableValueReplacements = new ArrayList<>();
    private final List<String> tablesToNotExport = new ArrayList<>();
    private final List<ContentToAnonymize> specificValueReplacements = new ArrayList<>();

    AnonymizerRules() {
    }

    AnonymizerRules(
            @JsonProperty("tables-to-anonymize") List<ValuesToAnonymize> tablesToAnonymize,
            @JsonProperty("tables-to-not-export") List<String> tablesToNotExport,
            @JsonProperty("content-to-anonymize") List<ContentToAnonymize> specificValueReplacements) {
        // Each of the three JSON properties must be present, since addAll on a null list throws
        // NullPointerException.
        this.tableValueReplacements.addAll(tablesToAnonymize);
        this.specificValueReplacements.addAll(specificValueReplacements);
        this.tablesToNotExport.addAll(tablesToNotExport);
    }

    public List<ValuesToAnonymize> getTableValueReplacements() {
        return new ArrayList<>(tableValueReplacements);
    }

    public List<ContentToAnonymize> getReplacementItems() {
        return new ArrayList<>(specificValueReplacements);
    }

    /**
     * Unlike the other getters, this returns the internal list itself, so a caller's changes
     * affect these rules.
     */
    public List<String> getTablesToNotExport() {
        return tablesToNotExport;
    }

    public static AnonymizerRules createDefault() {
        return new AnonymizerRules();
    }

}
