/*
 * Callbacks MissChildrenAddressPresenter uses to update the region-filtered list screen.
 */
package org.drarira.warning.misschildren;

import java.util.ArrayList;

import org.drarira.Bean.Alert;

public interface MissChildrenAddressView {

    void loadNewMissingChildren(ArrayList<Alert> mList);

    void loadMoreMissingChildren(ArrayList<Alert> mList);

    void loadMissingChilrenFaild();

    void showNoMoreData();

    /**
     * The presenter reads this for the place parameter on every request.
     */
    String getPid();

    void getLocationSucceed(String city, String pid);

    void getLocationFaild();

    void showMissingChildDetails(String id);

}
