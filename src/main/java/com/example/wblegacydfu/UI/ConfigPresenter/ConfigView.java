/*
 * Callbacks the presenter uses to report validation results back.
 */
package com.example.wblegacydfu.UI.ConfigPresenter;

public interface ConfigView {
    // Callback interface.
    void onSuccess();

    void onError();
}
