/*
 * Maps the plugin-manager REST calls onto plugin files on disk. Listing and searching scan the
 * plugins root and its direct subfolders, install writes the first multipart part into the
 * __local__ subfolder, and uninstall deletes one file from a named subfolder. The PLUGIN pattern
 * is shared by every path: it decides which file names count as plugins and splits a name into
 * artifact id and version for the maps that info builds. The calls for a named repository answer
 * with an empty list or a not-found error.
 */
package com.torrotro.plugin.manager.rest.api;

import com.torrotro.deployit.XldServerPaths;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.security.permission.PlatformPermissions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.Response;

import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;
import org.springframework.stereotype.Controller;

/**
 * The plugin manager over the server's plugin folders: plugins/&lt;repository&gt;/&lt;artifactId&gt;[-&lt;version&gt;].xldp|jar,
 * uploads going to plugins/__local__; the server loads them at its next start. No remote plugin repository is configured
 * anywhere, so the repository routes know none. Installing and removing plugins needs ADMIN.
 */
@Controller
public class PluginResourceImpl extends AbstractSecuredResource implements PluginResource {
    /**
     * The artifact group is reluctant and the version must start with a digit after '-':
     * "foo-bar-1.2.xldp" gives artifactId "foo-bar" and version "1.2", while "foo.jar" gives
     * version null.
     */
    private static final Pattern PLUGIN = Pattern.compile("(\\w[\\w.-]*?)(?:-(\\d[\\w.-]*))?\\.(xldp|jar)");
    /**
     * Word characters, dots and hyphens only, starting with a word character, so a repository id
     * or base name that passes cannot contain '/' or begin with a dot.
     */
    private static final Pattern NAME = Pattern.compile("\\w[\\w.-]*");

    private final File root = XldServerPaths.XL_PLUGINS_FOLDER;

    @Override
    public Response list() {
        return Response.ok(installed("")).build();
    }

    @Override
    public Response search(String query) {
        // The query is lower-cased, and so are file names in installed, so search ignores case;
        // list passes "", which every name contains.
        return Response.ok(installed(query.toLowerCase(Locale.ROOT))).build();
    }

    @Override
    public Response install(MultipartFormDataInput input, String pluginId) {
        checkPermission(PlatformPermissions.ADMIN);
        List<InputPart> parts = input.getParts();
        if (parts.isEmpty()) {
            throw new Checks.IncorrectArgumentException("No plugin file in the request");
        }
        // A pluginId that is not already a plugin file name gets ".xldp" appended ("myplugin-1.0"
        // becomes "myplugin-1.0.xldp"). A matching pluginId is used as is. Without a pluginId, the
        // name comes from the first part's Content-Disposition header.
        String name = pluginId != null && !PLUGIN.matcher(pluginId).matches() ? pluginId + ".xldp"
                : pluginId != null ? pluginId : fileName(parts.get(0).getHeaders().getFirst("Content-Disposition"));
        // Checked again because an appended or header-supplied name can still fail, e.g. "my
        // plugin.xldp" with a space.
        if (name == null || !PLUGIN.matcher(name).matches()) {
            throw new Checks.IncorrectArgumentException("Not a plugin file name: %s", name);
        }
        // Uploads always land in __local__, so removing them later needs repositoryId "__local__".
        File file = new File(new File(root, "__local__"), name);
        try (InputStream in = parts.get(0).getBody(InputStream.class, null)) {
            // Creates __local__ on the first upload; a file of the same name is overwritten.
            Files.createDirectories(file.getParentFile().toPath());
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot store plugin " + name, e);
        }
        return Response.ok(info(file)).build();
    }

    @Override
    public Response uninstall(String repositoryId, String groupId, String artifactId, String version) {
        checkPermission(PlatformPermissions.ADMIN);
        // The first character of a non-empty version is dropped before '-' joins it; an empty
        // version leaves only the artifactId, e.g. "foo".
        String base = artifactId + (version.isEmpty() ? "" : "-" + version.substring(1));
        if (NAME.matcher(repositoryId).matches() && NAME.matcher(base).matches()) {
            // .xldp is tried first and the method returns after the first successful delete, so a
            // .jar with the same base name stays.
            for (String extension : Arrays.asList(".xldp", ".jar")) {
                File file = new File(new File(root, repositoryId), base + extension);
                if (file.delete()) {
                    return Response.noContent().build();
                }
            }
        }
        // Also reached when either name fails the NAME pattern, so an invalid name and an absent
        // file give the same answer.
        throw new NotFoundException("No plugin %s installed from %s", base, repositoryId);
    }

    @Override
    public Response listRepositories() {
        return Response.ok(Collections.emptyList()).build();
    }

    @Override
    public Response listRepository(String repositoryId) {
        throw unknown(repositoryId);
    }

    @Override
    public Response installFromRepository(String repositoryId, String groupId, String artifactId, String version) {
        throw unknown(repositoryId);
    }

    @Override
    public Date updateRepository(String repositoryId) {
        throw unknown(repositoryId);
    }

    @Override
    public Response getLogo(String repositoryId, String groupId, String artifactId) {
        throw unknown(repositoryId);
    }

    /**
     * Returned rather than thrown so that callers can write "throw unknown(...)" as the method's
     * exit.
     */
    private static NotFoundException unknown(String repositoryId) {
        return new NotFoundException("No plugin repository %s", repositoryId);
    }

    /** The plugins in the plugins folder and its repository subfolders whose file name contains the query. */
    private List<Map<String, String>> installed(String query) {
        // The root comes first, then its direct subfolders; deeper levels are not scanned.
        List<File> folders = new ArrayList<>(Collections.singletonList(root));
        File[] repositories = root.listFiles(File::isDirectory);
        folders.addAll(Arrays.asList(repositories == null ? new File[0] : repositories));
        List<Map<String, String>> found = new ArrayList<>();
        for (File folder : folders) {
            // listFiles gives null for a missing or unreadable folder, which is treated as empty
            // below.
            File[] files = folder.listFiles(f -> PLUGIN.matcher(f.getName()).matches() && f.getName().toLowerCase(Locale.ROOT).contains(query));
            for (File file : files == null ? new File[0] : files) {
                found.add(info(file));
            }
        }
        // Sorted by file name only; equal names from different folders keep scan order because
        // List.sort is stable.
        found.sort(Comparator.comparing(m -> m.get("file")));
        return found;
    }

    private Map<String, String> info(File file) {
        Matcher m = PLUGIN.matcher(file.getName());
        // matches() must run before group() can be read; every file reaching here already passed
        // PLUGIN.
        m.matches();
        Map<String, String> info = new LinkedHashMap<>();
        // Files directly in the root have a null repositoryId.
        info.put("repositoryId", file.getParentFile().equals(root) ? null : file.getParentFile().getName());
        info.put("artifactId", m.group(1));
        info.put("version", m.group(2));
        info.put("file", file.getName());
        return info;
    }

    private static String fileName(String contentDisposition) {
        // Takes the text after filename=, up to a quote or semicolon; getName drops a directory
        // part, so "dir/x-1.0.xldp" becomes "x-1.0.xldp".
        Matcher m = Pattern.compile("filename=\"?([^\";]+)").matcher(contentDisposition == null ? "" : contentDisposition);
        return m.find() ? new File(m.group(1)).getName() : null;
    }
}
