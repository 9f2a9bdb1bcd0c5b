// Stand-in for com.torrotro.xlplatform.repository.XlJcrRepositoryInitializer of the maker's xl-platform library:
// prepares a started JCR repository for the product (its namespace and node types).
package com.torrotro.xlplatform.repository;

import javax.jcr.Repository;

public interface XlJcrRepositoryInitializer {
    void init(Repository repository);
}
