/*
 * Serves the revision history of configuration items: listing revisions, reading one, and
 * comparing several. Each public method first requires a non-null id that exists in the live
 * repository, so an unknown id fails early with an IncorrectArgumentException. The revision name
 * "current" resolves to the live item instead of history. This lets reads and comparisons mix the
 * present state with stored revisions. A comparison takes the first named revision as the baseline
 * and hands the rest to the comparator, whose multimap result becomes a Comparison.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.api.InternalHistoryProxy;
import com.torrotro.deployit.core.api.dto.Comparison;
import com.torrotro.deployit.core.api.dto.Revision;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.ConfigurationItemRevision;
import com.torrotro.deployit.repository.HistoryService;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.service.comparison.Comparator;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class HistoryResource implements InternalHistoryProxy {

    @Autowired
    private HistoryService historyService;

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private Comparator comparator;


    public List<Revision> readRevisions(String id) {
        // throws IAE if ID not found
        checkId(id);
        List<ConfigurationItemRevision> versionRevisions = historyService.getVersionRevisions(id);
        // Lists.transform is a lazy view, so it is copied to give callers a detached list.
        return Lists.newArrayList(Lists.transform(versionRevisions, new Function<ConfigurationItemRevision, Revision>() {
            @Override
            public Revision apply(ConfigurationItemRevision input) {
                return new Revision(input.getRevisionId(), input.getCreatedAt(), input.getUsername());
            }
        }));
    }

    public ConfigurationItem readRevision(String id, String revisionName) {
        // throws IAE if ID not found
        checkId(id);
        return _readRevision(id, revisionName);
    }

    public Comparison compare(final String id, List<String> revisionNames) {
        // throws IAE if ID not found
        checkId(id);
        // At least two names are required. For example, ["current", "1.0"] compares the live item
        // against revision 1.0.
        Checks.checkArgument(revisionNames.size() > 1, "Need two revisions to compare.");
        String firstRevision = revisionNames.get(0);
        final ConfigurationItem configurationItem = _readRevision(id, firstRevision);
        // Copying into a list reads every other revision before the comparator runs. A missing
        // revision therefore fails before any comparison.
        ListMultimap<String, String> multimap = comparator.compare(configurationItem, Lists.newArrayList(Iterables.transform(Iterables.skip(revisionNames, 1),
                new Function<String, ConfigurationItem>() {
                    @Override
                    public ConfigurationItem apply(String input) {
                        return _readRevision(id, input);
                    }
                })));
        return Comparison.from(multimap);
    }

    private ConfigurationItem _readRevision(String id, String revisionName) {
        // "current" is matched exactly and case-sensitively. Any other name is looked up in
        // history.
        if (revisionName.equals("current")) {
            return repositoryService.read(id);
        }
        return historyService.readRevision(id, revisionName);
    }

    private void checkId(String id) {
        Checks.checkNotNull(id, "id");
        if (!repositoryService.exists(id)) {
            throw new Checks.IncorrectArgumentException("The id [%s] does not exist.", id);
        }
    }
}
