/*
 * Wraps a String map so it can be put into a Bundle as Serializable. Serialization succeeds only
 * if the map set is itself serializable, such as a HashMap.
 */
package org.drarira.view;

import java.io.Serializable;
import java.util.Map;

/**
 * 可放入Bundle传递的Map
 */
public class SerializableMap implements Serializable {

    private Map<String, String> map;

    public Map<String, String> getMap() {
        return map;
    }

    public void setMap(Map<String, String> map) {
        this.map = map;
    }
}
