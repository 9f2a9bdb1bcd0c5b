package com.torrotro.deployit.core.api.dto;

import com.google.common.collect.Multimap;
import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Property values of several configuration items side by side: one line per property, holding
 * the value of each compared item in order.
 */
@XmlRootElement(name = "comparison")
public class Comparison extends AbstractDTO {

    private List<Line> lines = new ArrayList<>();

    /** One line per key of the multimap, in its key order. */
    public static Comparison from(Multimap<String, String> valuesByProperty) {
        Comparison comparison = new Comparison();
        for (String property : valuesByProperty.keySet()) {
            Line line = new Line();
            line.name = property;
            line.values.addAll(valuesByProperty.get(property));
            comparison.lines.add(line);
        }
        return comparison;
    }

    @XmlElement(name = "line")
    public List<Line> getLines() {
        return lines;
    }

    public void setLines(List<Line> lines) {
        this.lines = lines;
    }

    public static class Line {
        @XmlAttribute
        public String name;
        @XmlElement(name = "value")
        public List<String> values = new ArrayList<>();
    }
}
