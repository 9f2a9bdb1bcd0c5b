/*
 * Overrides the four-argument search of SpringSecurityLdapTemplate to fetch results page by page
 * with a PagedResultsDirContextProcessor and join them into one list. The ignore flag is copied
 * into a field because doWithSingleContext takes it as an argument.
 */
package com.torrotro.deployit.security.authentication;

import java.util.ArrayList;
import java.util.List;

import javax.naming.directory.SearchControls;

import org.springframework.ldap.control.PagedResultsDirContextProcessor;
import org.springframework.ldap.core.ContextMapper;
import org.springframework.ldap.core.ContextSource;
import org.springframework.ldap.core.support.SingleContextSource;
import org.springframework.security.ldap.SpringSecurityLdapTemplate;

/**
 * Runs the attribute searches of the authorities populators as paged searches, pageSize entries a
 * page, so a directory's size limit does not cut group lists short. All pages are read over one
 * connection.
 */
public class CustomLdapTemplate extends SpringSecurityLdapTemplate {

    private final ContextSource contextSource;
    private final int pageSize;
    /**
     * This is false until the setter runs, and it is kept in step with the superclass setting.
     */
    private boolean ignoreNameNotFoundException;

    public CustomLdapTemplate(ContextSource contextSource, int pageSize) {
        super(contextSource);
        this.contextSource = contextSource;
        this.pageSize = pageSize;
    }

    @Override
    public void setIgnoreNameNotFoundException(boolean ignore) {
        super.setIgnoreNameNotFoundException(ignore);
        this.ignoreNameNotFoundException = ignore;
    }

    @Override
    public <T> List<T> search(String base, String filter, SearchControls controls, ContextMapper<T> mapper) {
        // A new processor for each search keeps its paging cookie tied to that search alone.
        PagedResultsDirContextProcessor processor = new PagedResultsDirContextProcessor(pageSize);
        // A single context keeps every page on one connection, because a server's paging cookie
        // holds only on the connection that issued it.
        return SingleContextSource.doWithSingleContext(contextSource, operations -> {
            List<T> result = new ArrayList<>();
            // The first page is always fetched. Example: with 2500 matches and a pageSize of 1000
            // there are three searches returning 1000, 1000 and 500, after which hasMore is false.
            do {
                result.addAll(operations.search(base, filter, controls, mapper, processor));
            } while (processor.hasMore());
            // This asks for a read-write context and does not ignore partial-result exceptions.
            return result;
        }, false, false, ignoreNameNotFoundException);
    }
}
