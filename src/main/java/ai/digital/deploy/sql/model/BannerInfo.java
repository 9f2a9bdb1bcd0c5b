package ai.digital.deploy.sql.model;

import com.torrotro.deployit.engine.api.dto.AbstractDto;
import com.torrotro.xlplatform.documentation.PublicApiRef;

import java.util.stream.Stream;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * {@code BannerInfo} represents a banner to be displayed. Its
 * {@link #getKind() kind} indicates what topic the
 * {@link #getContent() message} is about, like {@link BannerKind#MAINTENANCE
 * Maintenance}. The kind can be used to drive the style of the banner
 * or the text can be couched accordingly.
 */
@XmlRootElement(name = "banner-info")
@PublicApiRef
public class BannerInfo extends AbstractDto {
    /**
     * The topic of a banner; {@link #fromValue(String)} matches names case-insensitively.
     */
    @PublicApiRef
    public enum BannerKind {
        MAINTENANCE, INFORMATION;

        /**
         * A null or unmatched value throws IllegalArgumentException, because equalsIgnoreCase
         * never matches null; "maintenance" and "Maintenance" both give MAINTENANCE.
         */
        public static BannerKind fromValue(String value) {
            return Stream.of(values())
                .filter(k -> k.name().equalsIgnoreCase(value))
                .findAny()
                .orElseThrow(() -> new IllegalArgumentException("Unknown value " + value));
        }
    }

    private BannerKind kind;
    private String content;

    /**
     * No-argument constructor, as required by JAXB.
     */
    public BannerInfo() {
    }

    /**
     * This constructor is used when creating a BannerInfo instance.
     *
     * @param kind the BannerKind of the banner to be displayed.
     * @param content the text to display in the banner.
     *
     * @see BannerKind
     */
    public BannerInfo(BannerKind kind, String content) {
        // Neither argument is checked, so kind and content may be null.
        this.kind = kind;
        this.content = content;
    }

    /**
     * JAXB binds through this getter and its setter, so renaming either one changes or breaks the
     * mapping of the "kind" element.
     */
    @XmlElement(name = "kind")
    public BannerKind getKind() {
        return kind;
    }

    public void setKind(BannerKind kind) {
        this.kind = kind;
    }

    @XmlElement(name = "content")
    public String getContent() {
        return content;
    }

    public void setContent(String message) {
        this.content = message;
    }

}
