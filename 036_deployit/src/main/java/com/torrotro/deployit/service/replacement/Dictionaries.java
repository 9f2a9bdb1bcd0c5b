/*
 * Holds a list of dictionaries plus an optional application and container to filter them by.
 * filterBy and withAdditionalEntries each return a new instance rather than changing this one.
 * consolidate keeps the dictionaries whose restrictions allow the chosen application and
 * container, then merges them in list order into a ConsolidatedDictionary.
 */
package com.torrotro.deployit.service.replacement;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Dictionary;
import com.torrotro.deployit.plugin.api.xld.BaseDictionary;
import com.torrotro.deployit.plugin.api.xld.Distribution;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Dictionaries {

    /**
     * The initial empty list is always replaced by the constructor's argument.
     */
    private List<? extends BaseDictionary> dictionaries = Lists.newArrayList();
    private Distribution application;
    private Container container;

    private Dictionaries(List<? extends BaseDictionary> dictionaries, Distribution application, Container container) {
        this.dictionaries = dictionaries;
        this.application = application;
        this.container = container;
    }

    public static Dictionaries of(List<? extends BaseDictionary> dictionaries) {
        // Application and container start as null and are passed to the restriction checks in
        // consolidate as they are.
        return new Dictionaries(dictionaries, null, null);
    }

    public Dictionaries filterBy(Distribution application) {
        return new Dictionaries(dictionaries, application, container);
    }

    public Dictionaries filterBy(Container container) {
        return new Dictionaries(dictionaries, application, container);
    }

    public Dictionaries withAdditionalEntries(Map<String, String> dictionaryEntries) {
        // The in-memory dictionary is placed first, and consolidation keeps the first value per
        // key, so these extra entries override the same keys in every other dictionary.
        return new Dictionaries(Lists.newArrayList(Iterables.concat(Collections.singleton(inMemoryDictionary(dictionaryEntries)), dictionaries)), application, container);
    }

    private static BaseDictionary inMemoryDictionary(Map<String, String> dictionaryEntries) {
        Dictionary dictionary = new Dictionary();
        dictionary.getEntries().putAll(dictionaryEntries);
        return dictionary;
    }

    public ConsolidatedDictionary consolidate() {
        List<BaseDictionary> filteredDictionaries = dictionaries.stream()
                .filter(input -> isApplicableTo(input, application, container))
                .collect(Collectors.toList());

        return ConsolidatedDictionary.create(filteredDictionaries);
    }

    private boolean isApplicableTo(BaseDictionary dict, Distribution app, Container container) {
        // An empty restriction matches anything. A dictionary restricted to application A is kept
        // when filtering by A and dropped for B; the same holds for containers, and both must
        // match.
        boolean appMatches = dict.getRestrictToDistributions().isEmpty() || dict.getRestrictToDistributions().contains(app);
        boolean containerMatches = dict.getRestrictToContainers().isEmpty() || dict.getRestrictToContainers().contains(container);
        return appMatches && containerMatches;
    }
}
