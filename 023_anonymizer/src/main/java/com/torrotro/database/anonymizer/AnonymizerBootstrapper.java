/*
 * Parses the arguments, prints a banner, then runs either an import from a file or an export; the
 * exit status is 0 on success and 1 on any exception.
 */
package com.torrotro.database.anonymizer;

public class AnonymizerBootstrapper {
    public static void main(String[] args) {
        try {
            AnonymizerOptions options = AnonymizerOptions.parse(args);
            new AnonymizerBanner().printBanner(System.out);
            if (options.isDbImport()) {
                Import.start(options.getSourceFileName());
            } else {
                Export.start();
            }

            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
}
