/*
 * Describes a banner as a kind plus a text content, which JAXB writes as a banner-info root
 * element with kind and content child elements taken from the annotated getters. An instance is
 * filled either by the two-argument constructor or by the no-argument constructor followed by the
 * setters.
 */
package com.torrotro.deployit.core.api.dto;

import com.torrotro.deployit.engine.api.dto.AbstractDto;
import com.torrotro.xlplatform.documentation.PublicApiRef;

import java.util.stream.Stream;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "banner-info")
@PublicApiRef
public class BannerInfo extends AbstractDto {
    private BannerKind kind;
    private String content;

    @PublicApiRef
    public enum BannerKind {
        MAINTENANCE, INFORMATION;

        /**
         * Names are matched ignoring case, so "information" gives INFORMATION; a null or
         * unrecognized value matches nothing and throws IllegalArgumentException.
         */
        public static BannerKind fromValue(String value) {
            return Stream.of(BannerKind.values())
                    .filter(k -> k.name().equalsIgnoreCase(value))
                    .findAny()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown value " + value));
        }
    }

    public BannerInfo() {

    }

    public BannerInfo(BannerKind kind, String message) {
        this.kind = kind;
        this.content = message;
    }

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
