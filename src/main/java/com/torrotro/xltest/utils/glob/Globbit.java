package com.torrotro.xltest.utils.glob;

import com.torrotro.overthere.OverthereFile;

import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

/** Finds the files (or directories) under a root whose path relative to it matches a glob. */
public final class Globbit {
    public enum GlobMode { FILES, DIRECTORIES }

    private Globbit() {
    }

    /** Sorted by path; empty when the root is missing or no directory. */
    public static SortedSet<OverthereFile> find(OverthereFile root, FileMatcher matcher, GlobMode mode) {
        SortedSet<OverthereFile> found = new TreeSet<>(Comparator.comparing(OverthereFile::getPath));
        if (root != null && root.isDirectory()) {
            walk(root, "", matcher, mode, found);
        }
        return found;
    }

    private static void walk(OverthereFile dir, String prefix, FileMatcher matcher, GlobMode mode, SortedSet<OverthereFile> found) {
        for (OverthereFile f : dir.listFiles()) {
            String path = prefix + f.getName();
            if ((mode == GlobMode.FILES ? f.isFile() : f.isDirectory()) && matcher.matches(path)) {
                found.add(f);
            }
            if (f.isDirectory()) {
                walk(f, path + "/", matcher, mode, found);
            }
        }
    }
}
