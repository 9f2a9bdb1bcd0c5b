package com.torrotro.deployit.core.api.jaxb;

import java.util.HashMap;
import java.util.Map;

/**
 * A map-valued property inside a property map.
 */
public class MapMapElement {

    private Map<String, String> map = new HashMap<>();

    public MapMapElement() {
    }

    public MapMapElement(Map<String, String> map) {
        this.map = map;
    }

    public Map<String, String> getMap() {
        return map;
    }

    public void setMap(Map<String, String> map) {
        this.map = map;
    }
}
