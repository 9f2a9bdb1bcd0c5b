// Stand-in for com.torrotro.xlplatform.artifact.resolution.ArtifactResolverRegistry of the maker's xl-platform
// library: finds the resolver for an artifact's fileUri by its scheme; file, http and https are built in,
// plugins may register resolvers for other schemes.
package com.torrotro.xlplatform.artifact.resolution;

import com.torrotro.deployit.engine.spi.artifact.resolution.ArtifactResolver;
import com.torrotro.deployit.engine.spi.artifact.resolution.ResolvedArtifactFile;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ArtifactResolverRegistry {
    private static final Map<String, ArtifactResolver> RESOLVERS = new ConcurrentHashMap<>();

    static {
        register("file", new UrlResolver());
        register("http", new UrlResolver());
        register("https", new UrlResolver());
    }

    private ArtifactResolverRegistry() {
    }

    public static void register(String scheme, ArtifactResolver resolver) {
        RESOLVERS.put(scheme.toLowerCase(), resolver);
    }

    /** The resolver for the URI's scheme; IllegalArgumentException when there is none. */
    public static ArtifactResolver lookup(String fileUri) {
        String scheme = fileUri == null ? null : URI.create(fileUri).getScheme();
        ArtifactResolver resolver = scheme == null ? null : RESOLVERS.get(scheme.toLowerCase());
        if (resolver == null) {
            throw new IllegalArgumentException("No artifact resolver for fileUri [" + fileUri + "]");
        }
        return resolver;
    }

    public static ResolvedArtifactFile resolve(SourceArtifact artifact) {
        return lookup(artifact.getFileUri()).resolveLocation(artifact);
    }

    /** Opens file and http(s) URIs; the file name is the last path segment. */
    private static class UrlResolver implements ArtifactResolver {
        @Override
        public ResolvedArtifactFile resolveLocation(SourceArtifact artifact) {
            final URI uri = URI.create(artifact.getFileUri());
            return new ResolvedArtifactFile() {
                private InputStream opened;

                public InputStream openStream() throws IOException {
                    opened = "file".equalsIgnoreCase(uri.getScheme()) ? Files.newInputStream(Paths.get(uri)) : uri.toURL().openStream();
                    return opened;
                }

                public void close() throws IOException {
                    if (opened != null) {
                        opened.close();
                    }
                }

                public String getFileName() {
                    String path = uri.getPath();
                    return path.substring(path.lastIndexOf('/') + 1);
                }

                public long getFileSize() {
                    try {
                        if ("file".equalsIgnoreCase(uri.getScheme())) {
                            return Files.size(Paths.get(uri));
                        }
                        URLConnection c = uri.toURL().openConnection();
                        return c.getContentLengthLong();
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
            };
        }

        @Override
        public boolean validateCorrectness(SourceArtifact artifact) {
            try {
                URI uri = URI.create(artifact.getFileUri());
                return uri.getPath() != null && !uri.getPath().isEmpty() && !uri.getPath().endsWith("/");
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
    }
}
