/*
 * Robolectric tests of the config screen, driven through its views and the shadows of the main
 * looper, toasts, permissions and started activities. launch() builds the activity and moves the
 * paused looper past its 3 s delay and permission answer, and it sets the activity field that
 * view(), text(), pick() and submit() all read. pick() stands in for a file picker: it answers the
 * open-document request with a content URI that the Documents provider serves. It then waits until
 * the screen shows the chosen name or a toast. Later tests build on this to check the version
 * fields, the RSSI slider, submit checks, the hand-off to MainActivity and the reload when
 * MainActivity starts the screen again.
 */
package com.example.wblegacydfu.UI.ConfigPresenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.wblegacydfu.Common.Protocol;
import com.example.wblegacydfu.Common.Sharedpreferences;
import com.example.wblegacydfu.Common.Utils;
import com.example.wblegacydfu.R;
import com.example.wblegacydfu.UI.BlePresenter.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSeekBar;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {

    /** Serves a document whose display name is the URI's last segment, as a file picker's provider. */
    public static class Documents extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Always one row, so a query returns exactly one document, whose size is fixed at 1024
            // whatever the name.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{uri.getLastPathSegment(), 1024});
            return cursor;
        }

        /**
         * Only query returns data; these return null or 0, so writing through this provider
         * changes nothing.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private ConfigActivity activity;

    private static void idle(long millis) {
        // The main looper is paused under Robolectric, so delayed posts run only when the clock is
        // moved; idle(0) runs just the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private <T extends View> T view(int id) {
        // The return type is inferred at each call site, so asking for the wrong view type fails
        // there with ClassCastException.
        return activity.findViewById(id);
    }

    /** Launches the config screen as Android does and lets the 3 s delay and the permission answers pass. */
    private void launch(boolean allow) {
        // setup() takes the activity through create, start and resume, and the first idle lets its
        // delayed permission check run.
        activity = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        idle(3000);
        if (allow) {
            // Grants exactly what the screen last asked for; with no request made,
            // getLastRequestedPermission() is null and this throws. The second idle lets the
            // screen check again and see the grant.
            shadowOf(activity.getApplication()).grantPermissions(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
            idle(3000);
        }
    }

    private ShadowActivity.IntentForResult started(int requestCode) {
        ShadowActivity.IntentForResult started;
        // Skips started activities with other request codes; if none matches, the shadow returns
        // null and reading requestCode throws NullPointerException.
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started.requestCode != requestCode);
        return started;
    }

    private void pick(String name) throws Exception {
        // Cleared so the wait loop below reacts only to a toast caused by this pick.
        ShadowToast.reset();
        Robolectric.setupContentProvider(Documents.class, "docs");
        view(R.id.btnFileSelect).performClick();
        ShadowActivity.IntentForResult picker = started(100);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        Intent result = new Intent().setData(Uri.parse("content://docs/" + name))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
        // Up to 100 rounds of 20 ms, about 2 s in all. Sleeping lets work on other threads go on,
        // and idle(0) runs whatever was posted back to the main looper. The loop never fails by
        // itself; the caller's assertions do.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null && !name.equals(text(R.id.tvFileName)); i++) {
            Thread.sleep(20);
            idle(0);
        }
    }

    private String text(int id) {
        // EditText is a TextView, so this also reads the version fields.
        return ((TextView) view(id)).getText().toString();
    }

    private void version(String one, String two, String three) {
        ((EditText) view(R.id.etVersion1)).setText(one);
        ((EditText) view(R.id.etVersion2)).setText(two);
        ((EditText) view(R.id.etVersion3)).setText(three);
    }

    private String submit() {
        view(R.id.btnSubmit).performClick();
        // Toasts are not reset here, so if submit shows none, an earlier toast's text comes back.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void launchAsksAgainAfterDenialThenShowsTheForm() {
        launch(false);
        // A denial keeps the form hidden. Granting afterwards and waiting 3 s shows it, and the
        // first version field stays disabled while no file is picked.
        assertEquals(View.GONE, view(R.id.ll).getVisibility());
        shadowOf(activity.getApplication()).grantPermissions(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        idle(3000);
        assertEquals(View.VISIBLE, view(R.id.ll).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.btnSubmit).getVisibility());
        assertEquals(app.getString(R.string.app_name), text(R.id.tvName));
        assertFalse(view(R.id.etVersion1).isEnabled());
    }

    @Test
    public void locationOffShowsTheAlertAndItsSettingsResultShowsTheForm() {
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, the granted launch shows the alert rather than the form. Its positive
        // button asks for location settings with request code 105.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        launch(true);
        assertEquals(View.GONE, view(R.id.ll).getVisibility());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        ShadowActivity.IntentForResult settings = started(105);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());

        // GPS is turned back on before the result arrives, so the screen's re-check after 1 s
        // finds it enabled.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        idle(1000);
        assertEquals(View.VISIBLE, view(R.id.ll).getVisibility());
    }

    @Test
    public void pickedZipWithAPrefixIsShownAndUnlocksTheVersionFields() throws Exception {
        launch(true);
        pick("WBCR_1.zip");
        assertEquals("WBCR_1.zip", text(R.id.tvFileName));
        assertTrue(view(R.id.etVersion1).isEnabled());
        // The display name that the provider gives is what Utils keeps.
        assertEquals("WBCR_1.zip", Utils.getUriFileNameLoad());
    }

    @Test
    public void wrongNamesAndACancelledPickGiveToasts() throws Exception {
        launch(true);
        // One name differs only in its first letters, the other only in its extension. Each gives
        // the same invalid-file toast and leaves the version fields locked.
        for (String name : new String[]{"XXCR_1.zip", "WB0F_1.bin"}) {
            pick(name);
            assertEquals(app.getString(R.string.please_select_valid_file_zip), ShadowToast.getTextOfLatestToast());
            assertFalse(view(R.id.etVersion1).isEnabled());
        }
        // A cancelled result gives its own toast, which replaces the last invalid-file one.
        view(R.id.btnFileSelect).performClick();
        shadowOf(activity).receiveResult(started(100).intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.please_select_file_zip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noPickerGivesAToastAndClosesTheScreen() {
        launch(true);
        // Makes startActivity throw ActivityNotFoundException when nothing resolves the intent.
        // Nothing handles ACTION_OPEN_DOCUMENT here, so the picker cannot open.
        shadowOf(activity.getApplication()).checkActivities(true);
        view(R.id.btnFileSelect).performClick();
        assertEquals("Please Install File Manager", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFullVersionFieldEnablesAndFocusesTheNext() throws Exception {
        launch(true);
        pick("WB06_1.zip");
        // Disabled by hand so that any enabling seen below comes from typing. Two digits in field
        // 1 unlock and focus field 2 only, and two in field 2 do the same for field 3.
        view(R.id.etVersion2).setEnabled(false);
        view(R.id.etVersion3).setEnabled(false);
        ((EditText) view(R.id.etVersion1)).setText("01");
        assertTrue(view(R.id.etVersion2).isEnabled() && view(R.id.etVersion2).hasFocus());
        assertFalse(view(R.id.etVersion3).isEnabled());
        ((EditText) view(R.id.etVersion2)).setText("02");
        assertTrue(view(R.id.etVersion3).isEnabled() && view(R.id.etVersion3).hasFocus());
    }

    @Test
    public void sliderValueShowsWhenTheFingerLiftsAndForceDownIsRestored() {
        // Stored before launch so the screen reads it when it starts.
        Sharedpreferences.setBooleanPref(Protocol.IS_FORCE_DOWN, true, app);
        launch(true);
        assertTrue(((CheckBox) view(R.id.checkForceDown)).isChecked());
        SeekBar seekBar = view(R.id.seekBarRSSI);
        ShadowSeekBar slider = shadowOf(seekBar);
        // A change made from code leaves the label at -110. The value shows only on lift, where
        // the stub reports progress plus its minimum: 40 + (-110) = -70.
        seekBar.setProgress(40);
        assertEquals("-110", text(R.id.tvRssiValue));
        slider.getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals("-70", text(R.id.tvRssiValue));
    }

    @Test
    public void submitRejectsZerosAMissingFileAndShortVersions() throws Exception {
        launch(true);
        // The order of messages shows all-zero versions are rejected before the file is checked. A
        // full version without a valid file, or a valid file with an empty third field, both give
        // please_fill_up.
        version("00", "00", "00");
        assertEquals(app.getString(R.string.please_fill_up_version), submit());
        version("01", "02", "03");
        assertEquals(app.getString(R.string.please_fill_up), submit());
        pick("WB0F_1.zip");
        version("01", "02", "");
        assertEquals(app.getString(R.string.please_fill_up), submit());
        pick("XXCR_1.zip");
        version("01", "02", "03");
        assertEquals(app.getString(R.string.please_fill_up), submit());
        // Drains every started activity. Each has no component, so only implicit intents such as
        // the picker went out and MainActivity was never opened.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertEquals(null, started.getComponent());
        }
    }

    @Test
    public void validSubmitStoresTheFormStartsTheLogAndOpensTheMainScreen() throws Exception {
        launch(true);
        pick("WBCR_2.zip");
        version("01", "02", "03");
        ((CheckBox) view(R.id.checkForceDown)).setChecked(true);
        SeekBar seekBar = view(R.id.seekBarRSSI);
        seekBar.setProgress(30);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        submit();

        assertEquals(Uri.parse("content://docs/WBCR_2.zip"), Utils.getUriFileName());
        // The three fields are joined in order: "01" + "02" + "03" gives "010203". The slider
        // value is 30 + (-110) = -80.
        assertEquals("010203", Utils.getVersionNo(app));
        assertTrue(Utils.getForceDown(app));
        assertEquals(-80, Utils.getRssiValue(app));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        File[] logs = new File(android.os.Environment.getExternalStorageDirectory(), "WBLegacyDFU").listFiles();
        // Reads the last file listed in the WBLegacyDFU folder. (?s) lets .* cross lines, so the
        // version line may come anywhere after the first line.
        String log = new String(Files.readAllBytes(logs[logs.length - 1].toPath()));
        assertTrue(log, log.matches("(?s)\\d{4}-\\d\\d-\\d\\d [\\d:.]+: Application version: 1.0\n.*strVersionName: 010203\n.*"));
    }

    @Test
    public void startAgainReloadsTheStoredFormAndBackClosesTheApp() {
        // Seeds Utils as if an earlier session had submitted the form. MainActivity's start button
        // then finishes it and hands back the intent that reopens this screen.
        Utils.setUriFileName(Uri.parse("content://docs/WB06_3.zip"));
        Utils.setUriFileNameLoad("WB06_3.zip");
        Utils.setVersionNo("040506", app);
        Utils.setForceDown(true, app);
        Utils.setRssiValue(-60, app);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.btnStart).performClick();
        assertTrue(main.get().isFinishing());
        Intent again = shadowOf(main.get()).getNextStartedActivity();
        // The main screen is destroyed first, as after finish(), so only the new config screen is
        // live.
        main.destroy();
        // No launch() or idle follows, yet the form is already visible and filled. The stored
        // "040506" is split into pairs 04, 05 and 06.
        activity = Robolectric.buildActivity(ConfigActivity.class, again).setup().get();

        assertEquals(View.VISIBLE, view(R.id.ll).getVisibility());
        assertEquals("WB06_3.zip", text(R.id.tvFileName));
        assertEquals("04", text(R.id.etVersion1));
        assertEquals("05", text(R.id.etVersion2));
        assertEquals("06", text(R.id.etVersion3));
        assertTrue(((CheckBox) view(R.id.checkForceDown)).isChecked());
        assertEquals("-60", text(R.id.tvRssiValue));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
