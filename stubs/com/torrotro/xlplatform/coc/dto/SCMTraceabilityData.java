// Stand-in for the maker's configuration-as-code library (xlplatform.coc): where a change to the
// repository came from in source control (kind of SCM, commit, author, date, message, remote, file).
package com.torrotro.xlplatform.coc.dto;

import org.joda.time.DateTime;

public class SCMTraceabilityData {
    private final String kind;
    private final String commit;
    private final String author;
    private final DateTime date;
    private final String message;
    private final String remote;
    private final String fileName;

    public SCMTraceabilityData(String kind, String commit, String author, DateTime date, String message, String remote, String fileName) {
        this.kind = kind;
        this.commit = commit;
        this.author = author;
        this.date = date;
        this.message = message;
        this.remote = remote;
        this.fileName = fileName;
    }

    public String getKind() { return kind; }
    public String getCommit() { return commit; }
    public String getAuthor() { return author; }
    public DateTime getDate() { return date; }
    public String getMessage() { return message; }
    public String getRemote() { return remote; }
    public String getFileName() { return fileName; }
}
