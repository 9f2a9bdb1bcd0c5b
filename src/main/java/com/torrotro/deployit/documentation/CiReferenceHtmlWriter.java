package com.torrotro.deployit.documentation;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.List;

/** Writes the HTML CI reference of the booted type system into the document being generated. */
public class CiReferenceHtmlWriter extends PrintWriter {

    public CiReferenceHtmlWriter(Writer out) {
        super(out);
    }

    /** Writes the reference for the types with one of the prefixes (all types when empty). */
    public void writeReference(List<String> prefixes) {
        new CiReferenceHtmlGenerator(prefixes, this).generate();
        flush();
    }
}
