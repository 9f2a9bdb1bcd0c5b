// Stand-in for com.torrotro.xlplatform.XlRepositoryFactory of the maker's xl-platform library: makes the product's JCR repository.
package com.torrotro.xlplatform;

import javax.jcr.Repository;

public interface XlRepositoryFactory {
    Repository getObject();
}
