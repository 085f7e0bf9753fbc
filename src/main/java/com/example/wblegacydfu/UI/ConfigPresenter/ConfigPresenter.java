/*
 * Validation contract for the config screen's chosen file and version.
 */
package com.example.wblegacydfu.UI.ConfigPresenter;

import android.net.Uri;
import android.widget.CheckBox;

public interface ConfigPresenter {
    void onValidate(Uri uri, String versionName, CheckBox checkBox);
}
