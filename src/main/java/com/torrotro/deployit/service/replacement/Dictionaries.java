package com.torrotro.deployit.service.replacement;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.plugin.api.udm.Application;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Dictionary;
import com.torrotro.deployit.plugin.api.udm.Environment;
import com.torrotro.deployit.plugin.api.udm.Version;

import java.util.List;
import java.util.Map;

/**
 * A filtered list of {@link Dictionary} instances.
 * If application and/or container are given to filter by, then only the Dictionaries that are unrestricted or restricted to that application and/or container are retained.
 */
public class Dictionaries {
    private List<Dictionary> dictionaries = Lists.newArrayList();
    private Application application;
    private Container container;

    private Dictionaries(List<Dictionary> dictionaries, Application application, Container container) {
        this.dictionaries = dictionaries;
        this.application = application;
        this.container = container;
    }

    public static Dictionaries of(List<Dictionary> dictionaries) {
        return new Dictionaries(dictionaries, null, null);
    }

    public static Dictionaries of(Environment environment) {
        return of(environment.getDictionaries());
    }

    public Dictionaries filterBy(Version version) {
        return filterBy(version.getApplication());
    }

    /** The given entries come first, so they win over every dictionary of the list. */
    public Dictionaries withAdditionalEntries(Map<String, String> entries) {
        Dictionary first = new Dictionary();
        first.setEntries(entries);
        return new Dictionaries(Lists.newArrayList(Iterables.concat(Lists.newArrayList(first), dictionaries)), application, container);
    }


    /**
     * Returns a new instance that keeps the current container filter; this instance is unchanged.
     */
    public Dictionaries filterBy(Application application) {
        return new Dictionaries(dictionaries, application, container);
    }

    /**
     * Returns a new instance that keeps the current application filter; this instance is
     * unchanged.
     */
    public Dictionaries filterBy(Container container) {
        return new Dictionaries(dictionaries, application, container);
    }


    /**
     * Consolidate the applicable dictionaries, expanding placeholders in all their entries.
     *
     * @return a new instance of {@link ConsolidatedDictionary}.
     */
    public ConsolidatedDictionary consolidate() {
        // An application filter is required; the container filter is optional.
        Checks.checkNotNull(application, "application");
        // The filter keeps list order, which decides key precedence in
        // ConsolidatedDictionary.create.
        return ConsolidatedDictionary.create(Lists.newArrayList(Iterables.filter(dictionaries, new Predicate<Dictionary>() {
            @Override
            public boolean apply(Dictionary input) {
                return isApplicableTo(input, application, container);
            }
        })));
    }

    private boolean isApplicableTo(Dictionary dict, Application app, Container container) {
        // An empty restriction list means the dictionary applies to every application.
        boolean appMatches = dict.getRestrictToApplications().isEmpty() || dict.getRestrictToApplications().contains(app);
        // Without a container, only dictionaries with no container restriction match.
        boolean containerMatches = dict.getRestrictToContainers().isEmpty() || (container!= null && dict.getRestrictToContainers().contains(container));
        return appMatches && containerMatches;
    }
}
