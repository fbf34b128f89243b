/*
 * Callbacks through which the presenter hands location results, guardians, alerts and the
 * child-count answer back to the fragment.
 */
package org.drarira.warning.earlywarnning;

import java.util.ArrayList;

import org.drarira.Bean.Alert;
import org.drarira.Bean.Protector;

public interface SendWarnningFragmentView {
    void getLocationSucceed(double mLatitude, double mLongitude, String city);
    void getLocationFaild();
    void getProtect(ArrayList<Protector> arrayList);
    void getChildren(ArrayList<Alert> alerts);
    void getChildrenNum(String num);
}
