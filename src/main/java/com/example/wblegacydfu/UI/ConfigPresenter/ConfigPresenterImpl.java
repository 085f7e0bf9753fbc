package com.example.wblegacydfu.UI.ConfigPresenter;

import android.net.Uri;
import android.widget.CheckBox;

public class ConfigPresenterImpl implements ConfigPresenter {

    private ConfigView view;

    ConfigPresenterImpl (ConfigView view) {
        this.view = view;
    }

    // Valid if a file is selected and the version name has 6 characters
    @Override
    public void onValidate(Uri uri,  String versionName, CheckBox checkBox) {
        // Only the URI and the length are checked, so digits and "000000" pass here. The checkbox
        // is not read.
        if (uri != null && versionName != null
                && versionName.length() == 6) {
            view.onSuccess();
        } else {
            view.onError();
        }
    }
}
