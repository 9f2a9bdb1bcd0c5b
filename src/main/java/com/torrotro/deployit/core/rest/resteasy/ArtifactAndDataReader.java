/*
 * Turns a multipart upload into an ArtifactAndData. RESTEasy's multipart parser splits the body,
 * using the injected Providers. Each part is classified by its Content-Disposition header. A part
 * with a filename supplies the file name and raw bytes; any other part is unmarshalled as a
 * ConfigurationItem by whichever reader matches that part's own content type. The result requires
 * both an Artifact and file bytes.
 */
package com.torrotro.deployit.core.rest.resteasy;

import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.engine.api.dto.ArtifactAndData;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.artifact.Artifact;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.ws.rs.Consumes;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;
import javax.ws.rs.ext.Providers;

import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInputImpl;
import org.springframework.stereotype.Component;

/**
 * An artifact uploaded with its content (POST or PUT of /repository/ci/{id} as multipart/form-data): the part with a file
 * name is the content, the other part the artifact, XML or JSON as its content type says.
 */
@Component
@Provider
@Consumes(MediaType.MULTIPART_FORM_DATA)
public class ArtifactAndDataReader implements MessageBodyReader<ArtifactAndData> {
    /**
     * Captures the quoted filename value. For form-data; name="file"; filename="app.war", group 1
     * is app.war. An empty filename="" still marks a file part.
     */
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    /**
     * Injected by JAX-RS. The multipart parser uses it to find a reader for each part's body.
     */
    @Context
    private Providers providers;

    @Override
    public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return type == ArtifactAndData.class;
    }

    @Override
    public ArtifactAndData readFrom(Class<ArtifactAndData> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                                    MultivaluedMap<String, String> headers, InputStream in) throws IOException {
        MultipartFormDataInputImpl input = new MultipartFormDataInputImpl(mediaType, providers);
        input.parse(in);
        try {
            ConfigurationItem artifact = null;
            String filename = null;
            byte[] data = null;
            for (InputPart part : input.getParts()) {
                // String.valueOf turns a missing header into the text "null", which does not
                // match, so a part without Content-Disposition is read as the artifact.
                Matcher file = FILENAME.matcher(String.valueOf(part.getHeaders().getFirst("Content-Disposition")));
                if (file.find()) {
                    filename = file.group(1);
                    // The whole file is held in memory. When several parts match, the last one
                    // wins, and the same holds for the artifact branch.
                    data = part.getBody(InputStream.class, null).readAllBytes();
                } else {
                    artifact = part.getBody(ConfigurationItem.class, ConfigurationItem.class);
                }
            }
            // Fails when no non-file part was sent (artifact is null) or when it was a CI that is
            // not an artifact. Passing this check makes the getId call and the cast below valid.
            Checks.checkArgument(artifact instanceof Artifact, "The upload holds no artifact but [%s]", artifact);
            Checks.checkArgument(data != null, "The upload of [%s] holds no file", artifact.getId());
            return new ArtifactAndData((Artifact) artifact, filename, data);
        } finally {
            // Closing in finally releases the parsed parts even when a check throws.
            input.close();
        }
    }
}
