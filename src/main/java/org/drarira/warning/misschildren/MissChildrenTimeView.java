/*
 * Callbacks that MissChildrenTimePresenter uses to update the list screen and to read the location
 * for each request.
 */
package org.drarira.warning.misschildren;

import java.util.ArrayList;

import org.drarira.Bean.Alert;

public interface MissChildrenTimeView {

    void loadNewMissingChildren(ArrayList<Alert> list);

    void loadMissingChilrenFaild();

    void loadMoreMissingChildren(ArrayList<Alert> list);

    void showNoMoreData();

    void showMissingChildDetails(String wid);

    float getLatitude();

    float getLongitude();

}
