/*
 * Makes the standard LDAP group-membership populator search through a CustomLdapTemplate built
 * with a page size, instead of the template its parent creates. A SearchControls instance owned by
 * this object is handed to that template, and setSearchSubtree updates its scope together with the
 * parent's own setting. The ignore flags are forwarded to the same custom template.
 */
package com.torrotro.deployit.security.authentication;

import javax.naming.directory.SearchControls;

import org.springframework.ldap.core.ContextSource;
import org.springframework.security.ldap.SpringSecurityLdapTemplate;
import org.springframework.security.ldap.userdetails.DefaultLdapAuthoritiesPopulator;

public class CustomDefaultLdapAuthoritiesPopulator extends DefaultLdapAuthoritiesPopulator {

    private final CustomLdapTemplate customLdapTemplate;
    private final SearchControls searchControls = new SearchControls();

    public CustomDefaultLdapAuthoritiesPopulator(ContextSource contextSource, String groupSearchBase) {
        // Uses a page size of 100 when none is given.
        this(contextSource, groupSearchBase, 100);
    }

    /**
     * @param contextSource source for connection to LDAP server
     * @param groupSearchBase LDAP query base for searching group membership
     * @param pagesize page size used by the LDAP template for group searches
     */
    public CustomDefaultLdapAuthoritiesPopulator(ContextSource contextSource, String groupSearchBase, int pagesize) {
        super(contextSource, groupSearchBase);

        // The superclass constructor has already finished, so from here on getLdapTemplate returns
        // the custom template.
        customLdapTemplate = new CustomLdapTemplate(contextSource, pagesize);
        getLdapTemplate().setSearchControls(getSearchControls());
    }

    @Override
    protected SpringSecurityLdapTemplate getLdapTemplate() {
        // While the superclass constructor runs, this final field is still null, so any call made
        // during that time gets the parent's template instead.
        if (null == customLdapTemplate) {
            return super.getLdapTemplate();
        } else {
            return customLdapTemplate;
        }
    }

    @Override
    public void setSearchSubtree(boolean searchSubtree) {
        super.setSearchSubtree(searchSubtree);
        // 2 and 1 are the JNDI subtree and one-level scopes, set on the same controls instance
        // that was handed to the custom template.
        final int searchScope = searchSubtree ? 2 : 1; // fix the search scope itself
        searchControls.setSearchScope(searchScope);
    }

    public void setIgnoreSizeLimitExceededException(boolean ignore) {
        // Applies to the custom template, because it is called after construction.
        getLdapTemplate().setIgnoreSizeLimitExceededException(ignore);
    }

    public void setIgnoreNameNotFoundException(boolean ignore) {
        getLdapTemplate().setIgnoreNameNotFoundException(ignore);
    }

    private SearchControls getSearchControls() {
        return searchControls;
    }

}
