// Stand-in for the maker's plugin loader (com.torrotro.plugin): puts the plugin archives
// (*.<extension> and *.jar) of the plugin folders and their repository subfolders (plugins/__local__, ...) and the ext folders on a plugin class loader that becomes
// the thread's context class loader, which the booter scans.
package com.torrotro.plugin;

import com.torrotro.plugin.classloader.PluginClassLoader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class Xlp {

    private Xlp() {
    }

    public static void init(String extension, List<File> pluginFolders, List<File> extFolders) {
        List<URL> urls = new ArrayList<>();
        try {
            for (File folder : extFolders) {
                if (folder.isDirectory()) {
                    urls.add(folder.toURI().toURL());
                }
            }
            List<File> folders = new ArrayList<>(pluginFolders);
            for (File folder : pluginFolders) {
                File[] subfolders = folder.listFiles(File::isDirectory);
                folders.addAll(java.util.Arrays.asList(subfolders == null ? new File[0] : subfolders));
            }
            for (File folder : folders) {
                File[] files = folder.listFiles((dir, name) -> name.endsWith("." + extension) || name.endsWith(".jar"));
                for (File file : files == null ? new File[0] : files) {
                    urls.add(file.toURI().toURL());
                }
            }
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
        Thread thread = Thread.currentThread();
        thread.setContextClassLoader(new PluginClassLoader(urls.toArray(new URL[0]), thread.getContextClassLoader()));
    }
}
