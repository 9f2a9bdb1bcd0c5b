package com.torrotro.deployit.service.importer;

import de.schlichtherle.truezip.file.TFile;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** Finds the packages in a directory: archives or directories holding a manifest. */
public final class PackageScanner {
    private PackageScanner() {
    }

    /** The names of the files in the directory that are packages, sorted. */
    public static List<String> scan(File directory, Predicate<File> isPackage) {
        File[] files = directory.listFiles();
        return files == null ? List.of() : Arrays.stream(files).filter(isPackage).map(File::getName).sorted().collect(Collectors.toList());
    }

    public static boolean isXmlManifestPackage(File file) {
        return new TFile(file, "deployit-manifest.xml").isFile();
    }
}
