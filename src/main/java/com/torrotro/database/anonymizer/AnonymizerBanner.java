package com.torrotro.database.anonymizer;

import com.torrotro.deployit.ReleaseInfo;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.boot.Banner;
import org.springframework.core.env.Environment;

public class AnonymizerBanner implements Banner {

    @Override
    public void printBanner(Environment environment, Class<?> sourceClass, PrintStream out) {
        ReleaseInfo releaseInfo = ReleaseInfo.getReleaseInfo();

        out.printf("Acme Deploy anonymizer version %s (built at %s)%n", releaseInfo.getVersion(), releaseInfo.getDate());
        // The year comes from the clock at print time, and this printf adds no line separator.
        out.printf("(c) 2008-%s Acme", new SimpleDateFormat("yyyy").format(new Date()));
    }
}
