/*
 * Collects the settings for a firmware update (a picked zip file, a three-part version, a force
 * flag and an RSSI threshold) and starts MainActivity once they pass validation. A normal launch
 * waits three seconds, asks for location and storage permissions, and shows the form only if
 * location is on. A launch with Protocol.AGAIN set to 1 skips the permission step and refills the
 * form from the values saved through Utils. A picked file goes through the storage picker,
 * onActivityResult, a CursorLoader and a name check before the version fields unlock. Submit
 * passes the joined version to ConfigPresenterImpl, which answers through onSuccess or onError.
 */
package com.example.wblegacydfu.UI.ConfigPresenter;

import android.Manifest;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.example.wblegacydfu.Common.Protocol;
import com.example.wblegacydfu.Common.Sharedpreferences;
import com.example.wblegacydfu.Common.TextFile;
import com.example.wblegacydfu.Common.Utils;
import com.example.wblegacydfu.R;
import com.example.wblegacydfu.UI.BlePresenter.MainActivity;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;
import com.xw.repo.BubbleSeekBar;

import java.util.List;

public class ConfigActivity extends AppCompatActivity implements PermissionListener , TextWatcher,
        View.OnClickListener , ConfigView , LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Guard that lets onIntentNextScreen set up the form only once; it is cleared only by the
     * request-code-105 result.
     */
    private boolean isIntent = false;
    private CardView cardView;
    private TextView tvName, tvVersion, tvFileName, tvRssiValue;
    /**
     * URI of the chosen zip; set to null whenever a new pick starts or the picked name fails the
     * check, so a null here makes Submit fail validation.
     */
    private Uri uriFileName;
    private CheckBox checkForceDown;
    private EditText etVersion1, etVersion2, etVersion3;
    private String strVersionName, version;
    private String TAG = getClass().getSimpleName();
    /**
     * Stays null until onFileSelectIntent stores the chooser here. Passing it to
     * onIntentNextScreen therefore picks the restore branch of onGetUserDetail only after a pick
     * has been started.
     */
    private Intent intent = null;
    private Button btnSubmit;
    private ConfigPresenter configPresenter;
    /**
     * Starts at -110, the minimum of the seek bar range. It changes only when the user lifts off
     * the seek bar, and is saved only in onSuccess.
     */
    private int rssiProgress = -110;

    private BubbleSeekBar seekBarRSSI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);

        cardView = findViewById(R.id.ll);
        tvName = findViewById(R.id.tvName);
        tvVersion = findViewById(R.id.tvVersion);

        // Initialize the seekBar
        seekBarRSSI = findViewById(R.id.seekBarRSSI);
        // Label showing the RSSI value
        tvRssiValue = findViewById(R.id.tvRssiValue);
// Get app version and set on view
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
            tvVersion.setText(getString(R.string.version, version));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Set view
        tvName.setText(R.string.mestech);
        btnSubmit = findViewById(R.id.btnSubmit);
        // The presenter keeps this activity as its ConfigView, so validation results come back to
        // onSuccess and onError.
        configPresenter = new ConfigPresenterImpl(this);
// Check value from MainActivity
        int again = getIntent().getIntExtra(Protocol.AGAIN, 0);

        // A value of 1 means the caller is sending the user back to this screen, so the permission
        // prompt and its delay are skipped.
        if (again == 1) {
            onIntentNextScreen(getIntent());
        } else {
            checkPermission();
        }
    }

    // Allow app permission and set 3 second delay
    private void checkPermission() {
        // The form stays hidden for three seconds on a normal launch; the stored RSSI is reset
        // before permissions are requested.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // check permission and set RSSI Progress bar
                Utils.setRssiValue(rssiProgress , ConfigActivity.this);

                TedPermission.with(ConfigActivity.this)
                        .setPermissionListener(ConfigActivity.this)
                        .setRationaleTitle(R.string.rationale_title)
                        .setRationaleMessage(R.string.rationale_message)
                        .setDeniedTitle(R.string.permission_denied)
                        .setDeniedMessage(R.string.denied_message)
                        .setDeniedCloseButtonText(null)
                        .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .check();
            }
        }, 3000);
    }

    // Permission is granted, continue to the next screen
    @Override
    public void onPermissionGranted() {
        // On the first pass this.intent is null, so onGetUserDetail starts with the version fields
        // disabled.
        onIntentNextScreen(intent);
    }

    // Permission is denied
    @Override
    public void onPermissionDenied(List<String> deniedPermissions) {
        // A refusal schedules another delayed request, so the prompt repeats every three seconds
        // until access is granted.
        checkPermission();
    }

    // Show the config form once, if GPS is enabled
    private void onIntentNextScreen(Intent intent) {
        // Only the first call does anything, whether or not location is on; the flag is set in
        // both branches, so after the GPS alert only the 105 result can bring the form up.
        if (!isIntent) {
            // Check GPS status
            if (isLocationEnabled()) {
                cardView.setVisibility(View.VISIBLE);
                // Show view
                btnSubmit.setVisibility(View.VISIBLE);

                tvName.setText(R.string.app_name);
                // Get UserDetails
                onGetUserDetail(intent);
            } else {
                Utils.buildAlertMessageNoGps(this);
            }

            isIntent = true;
        }
    }

    // Check GPS status
    private boolean isLocationEnabled() {

        // Only when this Utils check returns true is the GPS provider queried; otherwise location
        // is treated as enabled.
        if (Utils.checkIfVersionIsNougatOrAbove()) {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // getting GPS status
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } else {
            return true;
        }
    }

    // After select FileManager.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Result from the document picker started in onFileSelectIntent.
            case 100:
                checkFileValidation(resultCode, data);
                break;
            // Clears the once-only guard after one second and reruns the form setup with
            // this.intent, which re-checks location.
            case 105:
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isIntent = false;
                            onIntentNextScreen(intent);
                        }
                    },1000);

                    break;
        }
    }

    // If get file data selected from FileManager
    private void checkFileValidation(int resultCode, Intent data) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                try {
                    Uri mFileStreamUri = data.getData();
                    Log.e(TAG, "checkFileValidation: " + mFileStreamUri);

                    // A null Intent from the picker fails at data.getData() and ends in the catch
                    // below without a toast.
                    if (mFileStreamUri != null && mFileStreamUri.getScheme() != null) {
                        // Only the read and write grant bits of the returned flags are kept,
                        // because takePersistableUriPermission accepts only those bits; keeping
                        // the grant lets the URI be read after this activity is gone.
                        final int takeFlags = data.getFlags()
                                & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        ContentResolver resolver = getContentResolver();
                        resolver.takePersistableUriPermission(mFileStreamUri, takeFlags);

                        // Only content URIs are stored and sent to the loader, which fills in the
                        // display name used for validation.
                        if (mFileStreamUri.getScheme().equals("content")) {
                            uriFileName = mFileStreamUri;

                            Bundle bundle = new Bundle();
                            bundle.putParcelable("URI", mFileStreamUri);
                            // Loader id 1 is restarted rather than initialised, so picking a
                            // second file queries the new URI instead of reusing the old cursor.
                            getLoaderManager().restartLoader(1, bundle, this);
                        }

                        Log.e(TAG, "uriFileName: " + uriFileName);
                        String str = uriFileName.toString();
                        Log.e(TAG, "checkFileValidation str :" + str.substring(str.lastIndexOf("/") + 1));
                    } else {
                        Toast.makeText(this, R.string.please_select_file_zip, Toast.LENGTH_SHORT).show();
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                break;

            case Activity.RESULT_CANCELED:
                Toast.makeText(this, R.string.please_select_file_zip, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    // Get UserDetails
    private void onGetUserDetail(Intent intent) {
        etVersion1 = findViewById(R.id.etVersion1);
        etVersion2 = findViewById(R.id.etVersion2);
        etVersion3 = findViewById(R.id.etVersion3);
        tvFileName = findViewById(R.id.tvFileName);
        Button btnSelectFile = findViewById(R.id.btnFileSelect);
        checkForceDown = findViewById(R.id.checkForceDown);

        // A null intent means a fresh session, so the version fields stay locked until
        // checkFileAndSetOnUI accepts a file name.
        if (intent == null) {
            etVersion1.setEnabled(false);
            etVersion2.setEnabled(false);
            etVersion3.setEnabled(false);
        } else {
            // The restore branch refills the file, the version and its three parts from what
            // onSuccess saved through Utils.
            uriFileName = Utils.getUriFileName();
            strVersionName = Utils.getVersionNo(this);

            // Set FileName on view
            tvFileName.setVisibility(View.VISIBLE);

            // The loader's display name is preferred; the raw URI string is shown only when no
            // name was saved.
            if (Utils.getUriFileNameLoad() != null && !Utils.getUriFileNameLoad().isEmpty()) {
                tvFileName.setText(Utils.getUriFileNameLoad());
            } else {
                tvFileName.setText(uriFileName.toString());
            }
            // Set version name
            etVersion1.setText(Utils.getSubstringVersion1(this));
            etVersion2.setText(Utils.getSubstringVersion2(this));
            etVersion3.setText(Utils.getSubstringVersion3(this));
        }
        // Set FileForceDown value
        if (Sharedpreferences.getBooleanPref(Protocol.IS_FORCE_DOWN, this)) {
            checkForceDown.setChecked(true);
        }

        // One watcher serves all three fields, so onTextChanged re-checks every field on each
        // keystroke in any of them.
        etVersion1.addTextChangedListener(this);
        etVersion2.addTextChangedListener(this);
        etVersion3.addTextChangedListener(this);
        btnSelectFile.setOnClickListener(this);
// set last progress value on seekBar
        rssiProgress = Utils.getRssiValue(this);
        setValueOnSeekBar(rssiProgress);
        tvRssiValue.setText(String.valueOf(rssiProgress));
        Log.e(TAG, "onGetUserDetail: " + rssiProgress );
        btnSubmit.setOnClickListener(this);
    }

    // currentIntent to display file manager
    private void onFileSelectIntent() {
        uriFileName = null;
        tvFileName.setVisibility(View.GONE);
        // The picker is limited to openable zip documents on the device, with a persistable grant
        // requested so checkFileValidation can keep access.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("application/zip");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The chooser is kept only in this.intent; the plain picker intent is what is started,
        // under request code 100.
        this.intent = Intent.createChooser(intent, "Choose a file");

        try {
           startActivityForResult(intent, 100);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Utils.toast(this, "Please Install File Manager");
            // Without a picker app the screen closes, because no file can be chosen.
            this.finish();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each field takes two digits. A full field unlocks and focuses the next one, and the
        // checks run in order, so if fields 1 and 2 both hold two digits, focus ends in field 3.
        if (etVersion1.getText().toString().trim().length() == 2) {
            etVersion2.setEnabled(true);
            etVersion2.requestFocus();
        }
        if (etVersion2.getText().toString().trim().length() == 2) {
            etVersion3.setEnabled(true);
            etVersion3.requestFocus();
        }
        if (etVersion3.getText().toString().trim().length() == 2) {
            Log.e(TAG, "onTextChanged: " + etVersion1.getText().toString().trim()
                    + ", " + etVersion2.getText().toString().trim() + ", "
                    + etVersion3.getText().toString().trim());
            hideSoftKeyboard(etVersion3);
        }
        // A blank field 2 or 3 is locked again only after it loses focus, so the field being typed
        // in is never disabled while empty.
        if (etVersion2.getText().toString().trim().length() == 0 && !etVersion2.hasFocus()) {
            etVersion2.setEnabled(false);
        }
        if (etVersion3.getText().toString().trim().length() == 0 && !etVersion3.hasFocus()) {
            etVersion3.setEnabled(false);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public void hideSoftKeyboard(EditText editText) {
        if (editText == null)
            return;

        // The call needs the field's window token, so it has no effect while the field is not
        // attached to a window.
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnFileSelect) {
            onFileSelectIntent();
        } else if (id == R.id.btnSubmit) {
            // The three parts are joined without separators; "01", "2", "03" gives "01203", five
            // characters, which the presenter rejects through onError.
            strVersionName = etVersion1.getText().toString().trim() + etVersion2.getText().toString().trim()
                    + etVersion3.getText().toString().trim();

            // All-zero versions are caught here with their own message; any other string, even one
            // containing letters, goes to the presenter, which checks only the file and the
            // length.
            if (!strVersionName.equals("000000")) {
                configPresenter.onValidate(uriFileName, strVersionName, checkForceDown);
            } else {
                Toast.makeText(this, R.string.please_fill_up_version, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finishAffinity also closes the other activities of this affinity below this one in the
        // task, so going back from here leaves the app.
        finishAffinity();
    }

    // Called when a file is selected and the version name has 6 digits
    @Override
    public void onSuccess() {
        // Set Fill value
        Utils.setUriFileName(uriFileName);
        // Everything is saved before MainActivity starts; these are the values a later return with
        // Protocol.AGAIN uses to refill the form.
        Utils.setVersionNo(strVersionName, this);
        Utils.setForceDown(checkForceDown.isChecked(), this);
        Utils.setRssiValue(rssiProgress, this);

        Log.e(TAG, "onCheckValidation: " + strVersionName);
        Log.e(TAG, "onCheckValidation: " + rssiProgress);
        Log.e(TAG, "onCheckValidation: " + checkForceDown.isChecked());

        // The data file is created before the first addData so the session log starts with the app
        // version and then the chosen settings.
        TextFile.createDatafile();
        TextFile.addData("Application version: " + version);
        TextFile.addData("uriFileName: " + uriFileName + "\nstrVersionName: "
                + strVersionName + "\ncheckForceDown: " + checkForceDown.isChecked() + "\n");
        // open MainActivity
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    // Called when the file is missing or the version name is invalid
    @Override
    public void onError() {
        Toast.makeText(this, R.string.please_fill_up, Toast.LENGTH_SHORT).show();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The bundle always comes from checkFileValidation, which stores the picked content URI
        // under the key "URI".
        Uri uri = args.getParcelable("URI");

        // A null projection asks for every column, so the optional "_data" column can also be read
        // when the provider offers it.
        return new CursorLoader(this, uri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Only the first row is read; a null or empty cursor leaves the name unchecked and the
        // version fields as they were.
        if (data != null && data.moveToNext()) {
            String fileName = data.getString(data.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            int fileSize = data.getInt(data.getColumnIndex(OpenableColumns.SIZE));

            // getColumnIndex returns -1 when the provider has no "_data" column, so the file path
            // stays null and is only logged.
            int dataIndex = data.getColumnIndex("_data");
            String filePath = null;
            Log.e(TAG, "onLoadFinished dataIndex : " + dataIndex);
            if (dataIndex != -1) {
                filePath = data.getString(dataIndex);
            }
            Log.e(TAG, "onLoadFinished: " + filePath);
            Log.e(TAG, "onLoadFinished fileName: " + fileName);
            Log.e(TAG, "onLoadFinished fileSize : " + fileSize);
            //  Check file validation, If file is not null
            checkFileAndSetOnUI(fileName);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private void checkFileAndSetOnUI(String fileName) {
        // A name must start with one of the three resource prefixes and end in ".zip"; both checks
        // are case-sensitive. Only then is the name saved and are the version fields unlocked;
        // otherwise the picked URI is dropped, so Submit fails validation.
        if (fileName.startsWith(getString(R.string.wb_06)) || fileName.startsWith(getString(R.string.wb_cr)) ||
                fileName.startsWith(getString(R.string.wb_0f))) {
            if (fileName.endsWith(".zip")) {
                Utils.setUriFileNameLoad(fileName);
                tvFileName.setVisibility(View.VISIBLE);
                tvFileName.setText(fileName);
                etVersion1.setEnabled(true);
                etVersion2.setEnabled(true);
                etVersion3.setEnabled(true);
            } else {
                uriFileName = null;
                Toast.makeText(this, R.string.please_select_valid_file_zip, Toast.LENGTH_SHORT).show();
            }
        } else {
            uriFileName = null;
            Toast.makeText(this, R.string.please_select_valid_file_zip, Toast.LENGTH_SHORT).show();
        }
    }

    private void setValueOnSeekBar(int progress) {
        // The range runs from -110 to 0 in 100 sections; touchToSeek lets a tap on the track move
        // the thumb.
        seekBarRSSI.getConfigBuilder()
                .min(-110)
                .max(0)
                .progress(progress)
                .sectionCount(100)
                .trackColor(ContextCompat.getColor(this, R.color.grey))
                .secondTrackColor(ContextCompat.getColor(this, R.color.colorAccent))
                .thumbColor(ContextCompat.getColor(this, R.color.colorAccent))
                .bubbleColor(ContextCompat.getColor(this, R.color.success_stroke_color))
                .bubbleTextSize(18)
                .thumbRadius(8)
                .touchToSeek()
                .autoAdjustSectionMark()
                .build();

        seekBarRSSI.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int i, float v) {
            }

            // Only lifting the finger updates rssiProgress and the label; intermediate moves are
            // ignored.
            @Override
            public void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float v) {
                // Handle progress action up here
                rssiProgress = progress;
                tvRssiValue.setText(String.valueOf(progress));
            }

            @Override
            public void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int i, float v) {
            }
        });
    }


}
