/*
 * Callbacks through which LocationPresenter reports each fix or failure to a registered screen.
 */
package org.drarira.warning;

/**
 * 接收定位结果的界面
 */
public interface ILocationView {
    void getLocationSucceed(double lat, double lon);

    void getLocationFaild();
}
