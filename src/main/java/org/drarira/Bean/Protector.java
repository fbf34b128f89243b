/*
 * A nearby guardian's position, with latitude and longitude kept as the strings received.
 */
package org.drarira.Bean;

/**
 * 附近的守护者
 */
public class Protector {
    String lat;
    String lon;

    public String getLat() {
        return lat;
    }

    public String getLon() {
        return lon;
    }
}
