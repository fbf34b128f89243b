/*
 * Contract through which the comment screen supplies the alert id, text and photo files, and
 * receives submission progress and results.
 */
package org.drarira.warning.AlertManger;

import java.io.File;
import java.util.ArrayList;

public interface CommentView {




    String getWid();
    String getContent();
    ArrayList<File> getPhotos();
    void SendClueSucceed();
    void SendClueFaild(String reason);
    void ShowErrorMessage(int resId);
    void StrarProgress();
    void StopProgress();



}
