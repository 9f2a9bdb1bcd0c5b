/*
 * Does the same as the default variant, for Spring's nested-group populator. The group searches
 * run through a paged CustomLdapTemplate, and a SearchControls instance shared with that template
 * follows setSearchSubtree. The ignore flags are forwarded to the custom template.
 */
package com.torrotro.deployit.security.authentication;

import javax.naming.directory.SearchControls;

import org.springframework.ldap.core.ContextSource;
import org.springframework.security.ldap.SpringSecurityLdapTemplate;
import org.springframework.security.ldap.userdetails.NestedLdapAuthoritiesPopulator;

public class CustomNestedLdapAuthoritiesPopulator extends NestedLdapAuthoritiesPopulator {

    private final CustomLdapTemplate customLdapTemplate;
    private final SearchControls searchControls = new SearchControls();

    public CustomNestedLdapAuthoritiesPopulator(ContextSource contextSource, String groupSearchBase) {
        // Falls back to a page size of 100.
        this(contextSource, groupSearchBase, 100);
    }

    /**
     * @param contextSource source for connection to LDAP server
     * @param groupSearchBase LDAP query base for searching group membership
     * @param pagesize page size used by the LDAP template for group searches
     */
    public CustomNestedLdapAuthoritiesPopulator(ContextSource contextSource, String groupSearchBase, int pagesize) {
        super(contextSource, groupSearchBase);

        customLdapTemplate = new CustomLdapTemplate(contextSource, pagesize);
        // Runs after the field is assigned, so the override already returns the custom template
        // here.
        getLdapTemplate().setSearchControls(getSearchControls());
    }

    @Override
    protected SpringSecurityLdapTemplate getLdapTemplate() {
        // Returns the parent's template only during superclass construction, while this field is
        // still unassigned.
        if (null == customLdapTemplate) {
            return super.getLdapTemplate();
        } else {
            return customLdapTemplate;
        }
    }

    @Override
    public void setSearchSubtree(boolean searchSubtree) {
        super.setSearchSubtree(searchSubtree);
        // Maps true to subtree scope (2) and false to one-level scope (1) on the controls held by
        // the custom template.
        final int searchScope = searchSubtree ? 2 : 1; // fix the search scope itself
        searchControls.setSearchScope(searchScope);
    }

    public void setIgnoreSizeLimitExceededException(boolean ignore) {
        getLdapTemplate().setIgnoreSizeLimitExceededException(ignore);
    }

    public void setIgnoreNameNotFoundException(boolean ignore) {
        // Applies the flag to the custom template, not the parent's one.
        getLdapTemplate().setIgnoreNameNotFoundException(ignore);
    }

    private SearchControls getSearchControls() {
        return searchControls;
    }

}
