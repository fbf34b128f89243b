/*
 * Callbacks MissChildrenDistancePresenter uses to update the list, plus the coordinates it reads
 * for each request.
 */
package org.drarira.warning.misschildren;

import java.util.ArrayList;

import org.drarira.Bean.Alert;

public interface MissChildrenDistanceView {

    void loadNewMissingChildren(ArrayList<Alert> mList);

    void loadMoreMissingChildren(ArrayList<Alert> mList);

    void loadMissingChilrenFaild();

    void showNoMoreData();

    double getLatitude();

    double getLongitude();

    void showMissingChildDetails(String id);

}
