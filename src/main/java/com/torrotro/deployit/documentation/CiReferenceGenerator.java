package com.torrotro.deployit.documentation;

import com.torrotro.deployit.booter.local.LocalBooter;

import java.util.List;

/**
 * Generates the CI reference of the types registered in the DescriptorRegistry, booting the type
 * system from the classpath first.
 */
public class CiReferenceGenerator {
    private final List<String> prefixes;
    private final CiReferenceHtmlWriter writer;

    public CiReferenceGenerator(List<String> prefixes, CiReferenceHtmlWriter writer) {
        this.prefixes = prefixes;
        this.writer = writer;
    }

    public void generateCiReference() {
        LocalBooter.bootWithoutGlobalContext();
        writer.writeReference(prefixes);
    }
}
