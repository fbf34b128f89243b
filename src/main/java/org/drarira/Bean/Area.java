/*
 * A province or region row from the address API; CascadingMenuPopWindow lists getName and sends
 * getId as pid when it asks for the next level down.
 */
package org.drarira.Bean;

/**
 * 省份/地区
 */
public class Area {
    String id;
    String name;
    String pid;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }
}
