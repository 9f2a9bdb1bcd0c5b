/*
 * Holds one banner message together with its kind, and is mapped to the XML root element
 * "banner-info" with "kind" and "content" child elements.
 */
package com.torrotro.deployit.core.api.dto;

import com.torrotro.deployit.engine.api.dto.AbstractDto;

import java.util.stream.Stream;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "banner-info")
public class BannerInfo extends AbstractDto {

    public enum BannerKind {
        MAINTENANCE, INFORMATION;

        /**
         * Matches enum names case-insensitively, so "maintenance" yields MAINTENANCE; any other
         * text, including null, throws IllegalArgumentException naming the value.
         */
        public static BannerKind fromValue(String value) {
            return Stream.of(BannerKind.values())
                    .filter(bannerKind -> bannerKind.name().equalsIgnoreCase(value))
                    .findAny()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown value " + value));
        }
    }

    private BannerKind kind;
    private String content;

    /**
     * JAXB needs a no-argument constructor to create the object before filling it through the
     * setters.
     */
    public BannerInfo() {
    }

    public BannerInfo(BannerKind kind, String content) {
        this.kind = kind;
        this.content = content;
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
