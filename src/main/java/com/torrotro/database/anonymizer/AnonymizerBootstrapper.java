/*
 * Starts the anonymizer as a non-web Spring Boot application and, once the context is up, runs a
 * single import or export pass chosen by the command-line options. The JVM then ends with status 0
 * on success or 1 on any exception, after its stack trace is printed.
 */
package com.torrotro.database.anonymizer;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@ComponentScan(
        basePackages = {"com.torrotro.database.anonymizer"}
)
@Configuration
public class AnonymizerBootstrapper implements CommandLineRunner {

    public static void main(String[] args) {
        SpringApplication springApplication = new SpringApplication(AnonymizerBootstrapper.class);
        // No web server is started, so the context only hosts this runner.
        springApplication.setWebApplicationType(WebApplicationType.NONE);
        springApplication.setBanner(new AnonymizerBanner());
        springApplication.run(args);
    }

    @Override
    public void run(String... args) {
        try {
            AnonymizerOptions options = AnonymizerOptions.parse(args);
            if (options.isDbImport()) {
                Import.start(options);
            } else {
                // Export receives only the reporting flag, so the source file, refresh and batch
                // size options do not reach it.
                Export.start(options.isReportingDb());
            }
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }
}
