/*
 * Contract between AlertDetialPresenter and its screen. The getters supply the alert id, clue type
 * and supplement text for requests, and the callbacks receive each request's outcome.
 */
package org.drarira.warning.AlertManger;

import java.util.ArrayList;

import org.drarira.Bean.AlertDetial;
import org.drarira.Bean.Clue;

public interface AlertDetialView {

    String getWid();
    String getctype();
    void getAlertDetiaSuccessed(AlertDetial alertDetial);
    void getAlertDetiaFailde();
    void ShowNoMoreClue();
    void LoadNewClueList(ArrayList<Clue> list);
    void LoadMoreClueList(ArrayList<Clue>list);
    void FollowFinish(String type);
    String getMend();
    void updatesuccessed();
    void closeAlertSuccessed();
    void ShowSomeError(String error);
}
