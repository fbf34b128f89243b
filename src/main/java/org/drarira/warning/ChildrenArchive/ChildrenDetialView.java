/*
 * Callbacks that ChildrenDetialPresenter uses to read the child id, edited name, photo files and
 * removed photos from the screen, and to report load and save results.
 */
package org.drarira.warning.ChildrenArchive;

import java.io.File;
import java.util.ArrayList;

import org.drarira.Bean.Children;

public interface ChildrenDetialView {

    public void doload(Children childrenArchive);

    public String getChldid();

    public String getName();

    public ArrayList<File> getPhotos();

    public ArrayList<String> getDelPhotos();

    public void ChangeSuccessed();

    public void ChangeFailed(String message);

    public void StartProgress();

    public void StopProgress();
}
