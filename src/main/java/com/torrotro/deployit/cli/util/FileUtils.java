package com.torrotro.deployit.cli.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Reading and writing the local files of Deployfile commands. */
public class FileUtils {
    public static void writeFile(String content, File file) throws IOException {
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    public static String readFile(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The named files, relative to folder unless absolute; a missing one is an error. */
    public static List<File> readFiles(List<String> names, String folder) throws IOException {
        List<File> files = new ArrayList<>();
        for (String name : names) {
            File file = new File(name).isAbsolute() ? new File(name) : new File(folder, name);
            if (!file.isFile()) {
                throw new FileNotFoundException("File " + file + " referenced by the Deployfile does not exist");
            }
            files.add(file);
        }
        return files;
    }
}
