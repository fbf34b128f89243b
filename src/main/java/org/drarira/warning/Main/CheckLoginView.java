/*
 * Single callback that CheckLoginPresenter fires when the server answers "40000" to a location
 * report.
 */
package org.drarira.warning.Main;

public interface CheckLoginView {
    public void LoginFailed();
}
