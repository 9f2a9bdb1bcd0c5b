package com.torrotro.deployit.plugin.api.flow;

import java.io.Serializable;

/** What a step will do, shown before it runs: usually a script and the file it comes from. */
public class Preview implements Serializable {
    private final String sourcePath;
    private final String contents;

    private Preview(String sourcePath, String contents) {
        this.sourcePath = sourcePath;
        this.contents = contents;
    }

    public static Preview withSourcePathAndContents(String sourcePath, String contents) {
        return new Preview(sourcePath, contents);
    }

    public static Preview withContents(String contents) {
        return new Preview(null, contents);
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public String getContents() {
        return contents;
    }
}
