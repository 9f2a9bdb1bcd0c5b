/*
 * Collects the command-line options through args4j annotations on fields, and each field keeps its
 * default when its flag is absent. parse fills a fresh instance from the arguments. On -help it
 * prints usage to standard error and exits with status 1. On a parse error it prints the message
 * to standard error and the usage to standard output, then exits with status 1. The setters let
 * callers change values after parsing.
 */
package com.torrotro.database.anonymizer;

import java.io.PrintStream;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class AnonymizerOptions {

    @Option(name="-f", usage="Imports a specified data file", aliases = "-source")
    private String sourceFileName = null;

    @Option(name="-help", usage="Prints this usage message")
    private boolean printUsage = false;

    @Option(name="-import", usage="Imports data to empty database")
    private boolean dbImport = false;

    @Option(name="-refresh", usage="Refreshes data in the database. " +
            "(Every record will be verified prior to inserting. Therefore the import time increases)")
    private boolean dbRefresh = false;

    @Option(name = "-batchSize", usage = "Specifies the maximum number of commands in a batch. " +
            "Optimal batch size is different for each specific case and DBMS. However the default value " +
            "100 provides good enough results in the most cases. If you want to disable batch " +
            "processing then set the value to '0'")
    private int batchSize = 100;

    @Option(name="-reports", usage="Performs import/export on the reporting database")
    private boolean reportingDb = false;

    public void setSourceFileName(String sourceFileName) {
        this.sourceFileName = sourceFileName;
    }

    public String getSourceFileName() {
        return sourceFileName;
    }

    public boolean isDbImport() {
        return dbImport;
    }

    public void setDbImport(boolean dbImport) {
        this.dbImport = dbImport;
    }

    public boolean isDbRefresh() {
        return dbRefresh;
    }

    public void setDbRefresh(boolean dbRefresh) {
        this.dbRefresh = dbRefresh;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public boolean isPrintUsage() {
        return printUsage;
    }

    public void setPrintUsage(boolean printUsage) {
        this.printUsage = printUsage;
    }

    public boolean isReportingDb() {
        return reportingDb;
    }

    public void setReportingDb(boolean reportingDb) {
        this.reportingDb = reportingDb;
    }

    static AnonymizerOptions parse(String... args) {
        AnonymizerOptions options = new AnonymizerOptions();
        CmdLineParser parser = new CmdLineParser(options);
        try {
            parser.parseArgument(args);
            if (options.isPrintUsage()) {
                printUsage(parser, System.err);
                // Help also exits with status 1, as an error does, so a run with -help never
                // reaches the import or export.
                System.exit(1);
            }
        } catch (CmdLineException e) {
            System.err.println(e.getMessage());
            printUsage(parser, System.out);
            System.exit(1);
        }
        return options;
    }

    private static void printUsage(CmdLineParser parser, PrintStream stream) {
        // The script suffix is cmd when the os.name property contains "windows" in any letter
        // case, otherwise sh.
        stream.println("Usage: ./db-anonymizer."
                + (System.getProperty("os.name").matches("(?i).*windows.*") ? "cmd" : "sh") + " [options] [[--] arguments]\n");
        stream.println("Options:\n");
        parser.printUsage(stream);
    }
}
