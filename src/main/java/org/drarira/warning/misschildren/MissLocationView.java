/*
 * Receives the outcome of a location lookup: coordinates and city, or failure.
 */
package org.drarira.warning.misschildren;

public interface MissLocationView {
    void getLocationSucceed(double latitude, double longitude, String city);

    void getLocationFaild();
}
