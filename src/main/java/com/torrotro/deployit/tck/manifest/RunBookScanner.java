/*
 * Selects classes assignable to RunBook, including its subtypes.
 */
package com.torrotro.deployit.tck.manifest;

import com.torrotro.deployit.RunBook;

import org.springframework.core.type.filter.AssignableTypeFilter;

public class RunBookScanner extends ComponentClassScanner<RunBook> {
    {
        // Registered at construction; RunBook itself also matches.
        addIncludeFilter(new AssignableTypeFilter(RunBook.class));
    }
}
