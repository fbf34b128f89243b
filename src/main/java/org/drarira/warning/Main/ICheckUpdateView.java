/*
 * Callback ChechUpatePresenter uses to pass on the download link when an update is reported.
 */
package org.drarira.warning.Main;

public interface ICheckUpdateView {
    public void needUpdate(String path);
}
